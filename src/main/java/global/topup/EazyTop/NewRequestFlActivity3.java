/*
 * Shows the amount choices for one country and operator, and sends a top-up request for the amount
 * the user picks. onCreate reads the signed-in user from shared preferences and the service,
 * country and operator from the launching intent, then loadAmountList posts an encrypted query and
 * fills the Special, Package and Recharge grids from the decrypted reply. Tapping a grid item
 * opens a number dialog whose type choices come from the local database. Its OK button runs
 * processRechargeSubmit or processPackageSubmit, which validate the input, look up a rate and open
 * a confirm dialog. That dialog calls sendRechargeRequest directly, or first opens a PIN/ID/sender
 * dialog. The steps pass their state through shared fields such as amount, typeCode, number, the
 * flag ints and the views of the dialog built most recently.
 */
package global.topup.EazyTop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.ArrayUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener only so the type spinner can take this activity as its
 * listener. Both callbacks are empty, so the submit methods read the spinner position directly.
 */
public class NewRequestFlActivity3 extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    TabHost mainTabHost, amountTabHost;
    Toolbar toolbar;
    /**
     * Items behind the three adapters, appended in reply order so grid position i matches index i
     * of the parallel id/amount arrays below.
     */
    ArrayList<PackageAmountItem> specialItems ;
    ArrayList<PackageAmountItem> packageItems ;
    ArrayList<RechargeAmountItem> rechargeItems ;
    NetworkChecker networkChecker;
    ProgressDialog progressDialog;
    /**
     * Connectivity is sampled once in onCreate. The confirm dialogs test this snapshot instead of
     * checking again when the user confirms.
     */
    Boolean isOnline;
    DatabaseHelper databaseHelper;
    GridLayoutManager specialLayoutManager,packageLayoutManager, rechargeLayoutManager;
    /**
     * Holds the number dialog shown last. The submit methods and the Cancel buttons close it
     * through this field, so it is assigned before any of those can run.
     */
    android.app.AlertDialog numberDialog;
    /**
     * Assigned only when a recharge dialog is built; the package submit path never reads it.
     */
    EditText amountInput ;
    /**
     * Reassigned every time a number dialog is inflated, so these always refer to the views of the
     * most recent dialog; processRechargeSubmit and processPackageSubmit read the selected type
     * from them.
     */
    LinearLayout radioLayout,springLayout;
    RadioGroup typeRadioGroup;
    RadioButton radioButton;
    Spinner typeSpinner;
    RecyclerView specialRecycler, packageRecycler, rechargeRecycler;
    PackageAmountAdapter specialAdapter;
    PackageAmountAdapter packageAdapter;
    RechargeAmountAdapter rechargeAdapter;
    AutoCompleteTextView numberInput;
    TextInputLayout numberLayout, amountLayout;
    LinearLayout specialLayout, packageLayout;
    View dialogView;

    /**
     * amount holds the tapped item's amount as text, replaced by the typed value on the recharge
     * path. discount is the item's percentage text and cost the formatted package price.
     */
    String countryId ="", amount ="", discount ="", cost ="";
    /**
     * Collected across the dialogs and read by sendRechargeRequest. pin, nid and senderName start
     * empty and change only when the PIN dialog shows the matching field.
     */
    String number ="", typeLabel ="", typeCode ="", pin ="", nid ="", senderName ="";
    /**
     * "-1" for any country other than "-2", otherwise the prefix found by the prefix search, or
     * empty when none matches.
     */
    String matchedPrefix ="";
    String baseUrl = "", userName,userKey, serviceName, countryName, operatorName, brand, currency,
            typeName, requestPayload, operatorCode, amountListPayload, serviceConfig ="", deviceId;
    String rulesJson ="";
    /**
     * minLength starts at 1 and is reset from each number rule. minAmount, maxAmount and
     * maxNumberLength keep their last values when a config or rule lacks the key; they start at 0,
     * which switches the validators to a plain non-empty check.
     */
    int userId, serviceId, pinFlag, nidFlag, nameFlag, maxAmount, minAmount, lockState,
            userLevel, maxNumberLength, minLength=1, selectedTypeId,recentNumberCount=0;
    /**
     * Unrounded recharge price; it is formatted only when the confirm dialog shows it.
     */
    double totalCost;
    /**
     * Parallel arrays filled from the amount-list reply; each grid click listener indexes them
     * with the adapter position.
     */
    String[]
            prefixNumbers,
            savedNumbers,
            recentNumbers,
            specialIds,
            specialAmounts,
            specialDescriptions,
            specialDiscounts,
            packageIds,
            packageAmounts,
            packageDescriptions,
            packageDiscounts,
            rechargeIds,
            rechargeAmounts;
    List<String> prefixList = new ArrayList<String>();
    List<String> savedNumberList = new ArrayList<String>();
    List<String> recentNumberList = new ArrayList<String>();
    List<Integer> typeIdList = new ArrayList<Integer>();
    List<String> typeNameList = new ArrayList<String>();
    /**
     * Array copies of typeIdList/typeNameList made when a dialog is built; spinner position i maps
     * to typeIds[i] and typeNames[i].
     */
    Integer[] typeIds;
    String[] typeNames;
    String payload,decryptedResponse;
    /**
     * Created by the first request and reused after that; onDestroy stops it.
     */
    private RequestQueue requestQueue;

    /**
     * Refreshes the number field's hint with the number's current length. The constructor ignores
     * its view argument, so every instance behaves the same.
     */
    private class CountWatcher implements TextWatcher {

        private CountWatcher(View view) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Reads numberInput rather than s, so the watcher attached to the amount field also
            // refreshes the number hint. For example, typing "01712" shows the count 5.
            numberLayout.setHint("Mobile Number         "+String.valueOf(numberInput.getText().toString().length()));

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }


    }

    /**
     * Stops the Volley queue's dispatchers when the activity is destroyed. If no request was ever
     * made, the queue is null and nothing happens.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Shows the soft keyboard only when the view accepts focus; validators call this so the user
     * lands on the field in error.
     */
    private void focusInput(View inputText) {

        if (inputText.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    /**
     * True only for text that is non-null, has at least one non-whitespace character and is not
     * the literal "null". For example, "  " and "null" give false, while "0" gives true.
     */
    private boolean isValidText(String value){
        if(value != null && !value.isEmpty() && value.trim().length() > 0 && !value.equals("null") && !value.equals("")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Upper-bound check used by the recharge path. When a minimum is configured, an empty field
     * counts as 0 and passes here, because validateMinAmount runs first and rejects it.
     */
    private  boolean validateAmount() {

        if (minAmount>0) {

            // Example: maxAmount 500 and input "600" set the error "Maximum Amount 500". Input of
            // more than ten digits exceeds int range and makes parseInt throw
            // NumberFormatException.
            int enteredAmount = (isValidText(amountInput.getText().toString().trim()))? Integer.parseInt(amountInput.getText().toString()):0;
            if (enteredAmount > maxAmount) {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusInput(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                focusInput(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Length ceiling for the recharge dialog's number. With no max_len rule loaded,
     * maxNumberLength is 0 and only a non-empty number is required.
     */
    private  boolean validateMaxDigits() {

        if (maxNumberLength>0) {

            // Example: max_len 11 and a 12-digit number give "Maximum 11 digit" and keep the
            // dialog open.
            if (numberInput.getText().toString().length() > maxNumberLength) {
                numberLayout.setError("Maximum " + maxNumberLength + " digit");
                focusInput(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusInput(numberInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Same check as validateMaxDigits, called on the package path by processPackageSubmit.
     */
    private  boolean validateMaxNumberLength() {

        if (maxNumberLength>0) {

            if (numberInput.getText().toString().length() > maxNumberLength) {
                numberLayout.setError("Maximum " + maxNumberLength + " digit");
                focusInput(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusInput(numberInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Lower-bound check run before validateAmount. An empty field counts as 0, so with minAmount
     * 10 a blank amount gives "Minimum Amount 10".
     */
    private  boolean validateMinAmount() {

        if (minAmount>0) {

            int enteredAmount = (isValidText(amountInput.getText().toString()))? Integer.parseInt(amountInput.getText().toString()):0;
            if (enteredAmount < minAmount) {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusInput(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(amountInput.getText().toString())) {
                amountLayout.setError("Enter valid Amount");
                focusInput(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Minimum-length check for the recharge number. minLength defaults to 1, so an empty field
     * fails with "Minimum 1 digit" unless a rule sets min_len to 0 or less, which falls back to
     * the non-empty test.
     */
    private  boolean validateMinDigits() {

        if (minLength>0) {

            if (numberInput.getText().toString().length() < minLength) {
                numberLayout.setError("Minimum " + minLength + " digit");
                focusInput(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusInput(numberInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Same check as validateMinDigits, used by processPackageSubmit.
     */
    private  boolean validateMinNumberLength() {

        if (minLength>0) {

            if (numberInput.getText().toString().length() < minLength) {
                numberLayout.setError("Minimum " + minLength + " digit");
                focusInput(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }
        }else {

            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusInput(numberInput);
                return false;
            }
        }

        return true;
    }


    /**
     * Wires the screen: session values, tabs, toolbar, the three grids, the first network load,
     * and one click listener per grid. The grids must have layout managers before loadAmountList
     * attaches adapters to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_fl_3);

        databaseHelper = new DatabaseHelper(this);

        specialItems = new ArrayList<>();
        packageItems = new ArrayList<>();
        rechargeItems = new ArrayList<>();

        // Values stored at sign-in. userName, deviceId, brand and baseUrl are null if missing, and
        // baseUrl forms the prefix of every request URL.
        SharedPreferences sp =  getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sp.getInt("KEY_id", 0);
        userName = sp.getString("KEY_userName", null);
        userLevel = sp.getInt("KEY_type",0);
        deviceId = sp.getString("KEY_deviceId", null);
        brand = sp.getString("KEY_brand", null);
        sp.getString("KEY_balance", null);
        baseUrl = sp.getString("KEY_url", null);
        lockState = sp.getInt("KEY_lock",0);
        currency = sp.getString("KEY_currency","");

        // Extras from the launching screen name the service, country and operator; countryId is
        // later compared with "-2" to pick the prefix search.
        Intent i = getIntent();
        userKey = i.getStringExtra("KEY_userKey");
        serviceId = i.getIntExtra("KEY_serviceId",0);
        serviceName = i.getStringExtra("KEY_serviceName");
        countryId = i.getStringExtra("KEY_countryId");
        countryName = i.getStringExtra("KEY_countryName");
        operatorCode = i.getStringExtra("KEY_operatorCode");
        operatorName = i.getStringExtra("KEY_operatorName");
        i.getStringExtra("KEY_pId");

        // setup() must run before addTab on a TabHost found with findViewById. The first tab is
        // labelled with the service name and the second is "Reports".
        mainTabHost = (TabHost)findViewById(R.id.tabHost1);
        mainTabHost.setup();

        TabHost.TabSpec mainTabSpec = mainTabHost.newTabSpec(serviceName);
        mainTabSpec.setContent(R.id.tab1);
        mainTabSpec.setIndicator(serviceName);
        mainTabHost.addTab(mainTabSpec);
        mainTabSpec = mainTabHost.newTabSpec("Reports");
        mainTabSpec.setContent(R.id.tab2);
        mainTabSpec.setIndicator("Reports");
        mainTabHost.addTab(mainTabSpec);

        // Set up now, but tabs are added only in loadAmountList, once a reply list turns out
        // non-empty.
        amountTabHost = (TabHost)findViewById(R.id.tabHost2);
        amountTabHost.setup();

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // Setting ToolBar as ActionBar
        setSupportActionBar(toolbar);
        ImageView IVLocker = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The toolbar icon reflects the stored lock state: 1 shows the secure image and any other
        // value the other one.
        IVLocker.setImageResource((lockState == 1)? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow restarts SecondActivity as a new task with userKey, clearing this
        // activity from the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(NewRequestFlActivity3.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });

        // Non-cancelable, so the user cannot interact while a request is pending; every response,
        // error and exception path dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();

        // Constructed for their side effects only; no reference is kept.
        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        // Two columns for special and package items, three for plain recharge amounts.
        specialLayoutManager = new GridLayoutManager(this, 2);
        specialRecycler = (RecyclerView) findViewById(R.id.recycler_view_special_amount);
        specialRecycler.setHasFixedSize(true);
        specialRecycler.setLayoutManager(specialLayoutManager);

        packageLayoutManager = new GridLayoutManager(this, 2);
        packageRecycler = (RecyclerView) findViewById(R.id.recycler_view_package_amount);
        packageRecycler.setHasFixedSize(true);
        packageRecycler.setLayoutManager(packageLayoutManager);

        rechargeLayoutManager = new GridLayoutManager(this, 3);
        rechargeRecycler = (RecyclerView) findViewById(R.id.recycler_view_recharge_amount);
        rechargeRecycler.setHasFixedSize(true);
        rechargeRecycler.setLayoutManager(rechargeLayoutManager);

        // Without a connection the grids stay empty and no amount tabs are added.
        if (isOnline) {

            loadAmountList();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }


        // Recharge amount tapped: loads the service's types and builds a number-and-amount dialog.
        // The position indexes rechargeAmounts, filled in the same order as rechargeItems.
        rechargeRecycler.addOnItemTouchListener(new RecyclerClickHelper(this, new RecyclerClickHelper.ClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                amount = rechargeAmounts[position];
                // Cleared on every tap so the lists hold only the types of this service;
                // processRechargeSubmit decides between radio and spinner from their size.
                typeIdList.clear();
                typeNameList.clear();

                // Column 0 is the type id and column 1 its display name.
                Cursor types = databaseHelper.getTypes(String.valueOf(serviceId));

                if (types.getCount() > 0) {

                    while (types.moveToNext()) {

                        int id = types.getInt(0);
                        String name = types.getString(1);
                        typeIdList.add(id);
                        typeNameList.add(name);

                    }
                }
                types.close();

                LayoutInflater inflater = getLayoutInflater();
                // A fresh view each tap, so the shared view fields below always refer to the new
                // dialog.
                dialogView = inflater.inflate(R.layout.dialog_number_recharge, null);
                android.app.AlertDialog.Builder c_builder = new android.app.AlertDialog.Builder(NewRequestFlActivity3.this);
                c_builder.setView(dialogView);
                c_builder.setCancelable(false);
                TextView optName = (TextView) dialogView.findViewById(R.id.opt_name);
                optName.setText(countryName+" > "+operatorName);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);



                // One to three types use radio buttons and four or more a spinner. With no types
                // neither branch runs, and the submit step leaves typeCode and typeLabel as they
                // were.
                if (typeIdList.size() > 0 && typeIdList.size()<4) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);

                    for (int i = 0; i<typeIds.length; i++) {

                        radioButton = new RadioButton(NewRequestFlActivity3.this);
                        radioButton.setTextSize(11);
                        radioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        // The button id is the type id itself, so getCheckedRadioButtonId in
                        // processRechargeSubmit yields the type id directly.
                        radioButton.setId(typeIds[i]);
                        radioButton.setText(typeNames[i]);
                        // Type id 1 starts checked, else the first type (after the loop). A single
                        // type is checked and disabled, so the only choice is always selected.
                        if (typeIds[i]==1) {
                            radioButton.setChecked(true);
                        }else {
                            radioButton.setChecked(false);
                        }
                        if(typeIds.length==1) {

                            radioButton.setChecked(true);
                            radioButton.setEnabled(false);
                        }

                        RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        param.setMargins(0,0,20,0);
                        typeRadioGroup.addView(radioButton,param);
                    }
                    // -1 means nothing is checked, which happens when no type has id 1; the first
                    // type is then checked.
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) {
                        typeRadioGroup.check(typeIds[0]);
                    }

                }else if (typeIdList.size() > 3) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);

                    // The radio row is hidden and the spinner row shown, so only the spinner is
                    // used for these services.
                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNames);

                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(dataAdapter);

                    // Picks the entry labelled "Prepaid" through the adapter's position lookup.
                    typeSpinner.setSelection(dataAdapter.getPosition("Prepaid"));
                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberInput.addTextChangedListener(new CountWatcher(numberInput));
                // Digits-only key listener, with no sign and no decimal point, so parseInt in the
                // validators sees only digits.
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);
                amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                amountInput.addTextChangedListener(new CountWatcher(amountInput));
                amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                TextView customAmountNote = (TextView) dialogView.findViewById(R.id.tv_custom_amount_note);

                // An item amount of "0" opens a free amount field: it is cleared and enabled, Done
                // on the number moves focus to it, and Done on the amount submits. Any other
                // amount is locked into the field, and Done on the number submits.
                if (amount.equals("0")) {

                    amountInput.setEnabled(true);
                    amountInput.setText("");
                    customAmountNote.setText("[ Make sure given amount is valid. ]");
                    numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                                amountInput.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                    amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                                processRechargeSubmit();
                                return true;
                            }
                            return false;
                        }
                    });
                } else {

                    amountInput.setEnabled(false);
                    amountInput.setText(amount);
                    customAmountNote.setText("");

                    numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                                processRechargeSubmit();
                                return true;
                            }
                            return false;
                        }
                    });
                }

                // Shown until the first edit, when CountWatcher replaces it with the length hint.
                numberLayout.setHint("Number");

                // Autocomplete from the saved numbers; with a threshold of 5, suggestions appear
                // after five typed characters. savedNumbers is also used after a successful send
                // to remove the number before it is saved again.
                savedNumberList.clear();

                Cursor saved = databaseHelper.getSavedNumbers();

                if (saved.getCount() > 0) {
                    while (saved.moveToNext()) {
                        savedNumberList.add(saved.getString(0));
                    }

                    if(savedNumberList !=null) {

                        savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumbers);
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }
                saved.close();

                // Registered with an empty handler so the dialog creates an OK button; the real
                // handler is attached after show().
                c_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

                c_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Closes the dialog and hides the soft keyboard that focusInput may have
                        // forced visible.
                        numberDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


                    }
                });

                numberDialog = c_builder.create();
                numberDialog.show();

                // getButton returns the button only after show(). Replacing its click listener
                // stops AlertDialog from closing itself on OK, so a failed validation keeps the
                // dialog open.
                Button okButton = numberDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        processRechargeSubmit();

                    }
                });

            }
        }));

        // Special item tapped: same flow as a recharge tap, but it also captures the discount and
        // description and uses the package layout, which has no amount field.
        specialRecycler.addOnItemTouchListener(new RecyclerClickHelper(this, new RecyclerClickHelper.ClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                amount = specialAmounts[position];
                discount = specialDiscounts[position];
                String desc = specialDescriptions[position];
                typeIdList.clear();
                typeNameList.clear();

                Cursor types = databaseHelper.getTypes(String.valueOf(serviceId));

                if (types.getCount() > 0) {

                    while (types.moveToNext()) {

                        int id = types.getInt(0);
                        String name = types.getString(1);
                        typeIdList.add(id);
                        typeNameList.add(name);

                    }
                }
                types.close();

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.dialog_number_special_package, null);
                android.app.AlertDialog.Builder c_builder = new android.app.AlertDialog.Builder(NewRequestFlActivity3.this);
                c_builder.setView(dialogView);
                c_builder.setCancelable(false);
                TextView optName = (TextView) dialogView.findViewById(R.id.opt_name);
                // The fixed amount is shown in the title because the package dialog has no amount
                // input.
                optName.setText(operatorName+" > Amount: " + amount);
                TextView optDesc = (TextView) dialogView.findViewById(R.id.desc);
                optDesc.setText(desc);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);



                if (typeIdList.size() > 0 && typeIdList.size()<4) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);

                    // For special and package items, type id 4 is preselected when the service
                    // offers it; otherwise type id 1 is, and without either the first type.
                    boolean exists = ArrayUtils.contains(typeIds, 4);
                    for (int i = 0; i<typeIds.length; i++) {

                        radioButton = new RadioButton(NewRequestFlActivity3.this);
                        radioButton.setTextSize(11);
                        radioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        radioButton.setId(typeIds[i]);
                        radioButton.setText(typeNames[i]);
                        if (exists == false) {

                            if (typeIds[i]==1) {
                                radioButton.setChecked(true);
                            }else {
                                radioButton.setChecked(false);
                            }
                        } else {

                            if (typeIds[i]==4) {
                                radioButton.setChecked(true);
                            }else {
                                radioButton.setChecked(false);
                            }

                        }

                        if(typeIds.length==1) {

                            radioButton.setChecked(true);
                            radioButton.setEnabled(false);
                        }

                        RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        param.setMargins(0,0,20,0);
                        typeRadioGroup.addView(radioButton,param);
                    }
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) {
                        typeRadioGroup.check(typeIds[0]);
                    }

                }else if (typeIdList.size() > 3) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);

                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNames);

                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(dataAdapter);
                    if (ArrayUtils.contains(typeIds, 4)) {

                        typeSpinner.setSelection(dataAdapter.getPosition("Package"));
                    } else {
                        typeSpinner.setSelection(dataAdapter.getPosition("Prepaid"));
                    }


                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                // Only the digits-only key listener is set here, without the numeric input type
                // used in the recharge dialog.
                numberInput.addTextChangedListener(new CountWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                numberLayout.setHint("Number");

                savedNumberList.clear();

                Cursor saved = databaseHelper.getSavedNumbers();

                if (saved.getCount() > 0) {
                    while (saved.moveToNext()) {
                        savedNumberList.add(saved.getString(0));
                    }

                    if(savedNumberList !=null) {

                        savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumbers);
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }
                saved.close();

                // Done on the number submits through processPackageSubmit, the same path as the OK
                // button.
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            processPackageSubmit();
                            return true;
                        }
                        return false;
                    }
                });

                c_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        numberDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


                    }
                });

                c_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                numberDialog = c_builder.create();
                numberDialog.show();

                // The OK handler is replaced after show() for the same reason as in the recharge
                // dialog: a failed check must not close the dialog.
                Button okButton = numberDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        processPackageSubmit();

                    }
                });

            }
        }));

        // Package item tapped: identical to the special flow but reads the package arrays at this
        // position.
        packageRecycler.addOnItemTouchListener(new RecyclerClickHelper(this, new RecyclerClickHelper.ClickCallback() {
            @Override
            public void onItemClick(View view, int position) {

                amount = packageAmounts[position];
                discount = packageDiscounts[position];
                String desc = packageDescriptions[position];
                typeIdList.clear();
                typeNameList.clear();

                Cursor types = databaseHelper.getTypes(String.valueOf(serviceId));

                if (types.getCount() > 0) {

                    while (types.moveToNext()) {

                        int id = types.getInt(0);
                        String name = types.getString(1);
                        typeIdList.add(id);
                        typeNameList.add(name);

                    }
                }
                types.close();

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.dialog_number_special_package, null);
                android.app.AlertDialog.Builder c_builder = new android.app.AlertDialog.Builder(NewRequestFlActivity3.this);
                c_builder.setView(dialogView);
                c_builder.setCancelable(false);
                TextView optName = (TextView) dialogView.findViewById(R.id.opt_name);
                optName.setText(operatorName+" > Amount: " + amount);
                TextView optDesc = (TextView) dialogView.findViewById(R.id.desc);
                optDesc.setText(desc);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);



                if (typeIdList.size() > 0 && typeIdList.size()<4) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);
                    // When type id 4 exists it is preselected, otherwise type id 1; the check
                    // after the loop covers lists with neither.
                    boolean exists = ArrayUtils.contains(typeIds, 4);
                    for (int i = 0; i<typeIds.length; i++) {

                        radioButton = new RadioButton(NewRequestFlActivity3.this);
                        radioButton.setTextSize(11);
                        radioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        radioButton.setId(typeIds[i]);
                        radioButton.setText(typeNames[i]);
                        if (exists == false) {

                            if (typeIds[i]==1) {
                                radioButton.setChecked(true);
                            }else {
                                radioButton.setChecked(false);
                            }
                        } else {

                            if (typeIds[i]==4) {
                                radioButton.setChecked(true);
                            }else {
                                radioButton.setChecked(false);
                            }

                        }

                        if(typeIds.length==1) {

                            radioButton.setChecked(true);
                            radioButton.setEnabled(false);
                        }

                        RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        param.setMargins(0,0,20,0);
                        typeRadioGroup.addView(radioButton,param);
                    }
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) {
                        typeRadioGroup.check(typeIds[0]);
                    }

                }else if (typeIdList.size() > 3) {

                    typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                    typeNames = typeNameList.toArray(new String[typeNameList.size()]);

                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNames);

                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(dataAdapter);
                    // The spinner selection mirrors the radio rule: "Package" when type id 4 is
                    // present, else "Prepaid".
                    if (ArrayUtils.contains(typeIds, 4)) {

                        typeSpinner.setSelection(dataAdapter.getPosition("Package"));
                    } else {
                        typeSpinner.setSelection(dataAdapter.getPosition("Prepaid"));
                    }


                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                numberInput.addTextChangedListener(new CountWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                numberLayout.setHint("Number");

                savedNumberList.clear();

                Cursor saved = databaseHelper.getSavedNumbers();

                if (saved.getCount() > 0) {
                    while (saved.moveToNext()) {
                        savedNumberList.add(saved.getString(0));
                    }

                    if(savedNumberList !=null) {

                        savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumbers);
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }
                saved.close();

                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            processPackageSubmit();
                            return true;
                        }
                        return false;
                    }
                });

                c_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        numberDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


                    }
                });

                c_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

                numberDialog = c_builder.create();
                numberDialog.show();

                Button okButton = numberDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        processPackageSubmit();

                    }
                });

            }
        }));



    }

    /**
     * Fetches the operator's amount lists and fills the tabs. The query map is turned into text,
     * encrypted and encoded into amountListPayload, which getParams sends along with the user key
     * and device id.
     */
    private void loadAmountList() {


        Map<String, String> Params = new HashMap<String, String>();

        Params.put("KEY_USERNAME", String.valueOf(userName));
        Params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        Params.put("KEY_COUNTRY", countryId);
        Params.put("KEY_OPARATOR", operatorCode);

        try {
            // The payload is the map's toString text, for example "{KEY_COUNTRY=...,
            // KEY_USERNAME=...}", in HashMap iteration order.
            payload = Params.toString();
            amountListPayload = CryptoHelper.encode(new CryptoHelper().encrypt(payload));

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before the request is queued; each callback path below dismisses it.
        progressDialog.show();

        final StringRequest amountRequest = new StringRequest(Request.Method.POST, baseUrl+"/intAmountList", new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {

                // Dismissed before parsing, so a parse failure never leaves the blocking dialog
                // up.
                progressDialog.dismiss();
                try {

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The reply body is encrypted too; it is decrypted before being parsed as
                    // JSON.
                    decryptedResponse = new String(cryptoHelper.decrypt(responseStr));

                    JSONObject responseJson = new JSONObject(decryptedResponse);
                    // 1 means data follows. 0 only dismisses the dialog. 2, 3 and any other value
                    // show a toast and restart into FakeActivity with the task cleared.
                    int success = responseJson.getInt("success");

                    if(success==1) {


                        // Holds up to three arrays. Each one adds its tab only when non-empty, so
                        // tabs appear in the order Special, Package, Recharge.
                        JSONObject opt_amounts = responseJson.getJSONObject("opt_amounts");

                        if(opt_amounts.has("Special")) {

                            JSONArray s_packages = opt_amounts.getJSONArray("Special");

                            if(s_packages.length()>0) {

                                specialLayout = (LinearLayout) findViewById(R.id.tab2_1);
                                specialLayout.setVisibility(View.VISIBLE);

                                TabHost.TabSpec amountTabSpec = amountTabHost.newTabSpec("Special");
                                amountTabSpec.setContent(R.id.tab2_1);
                                amountTabSpec.setIndicator("Special");
                                amountTabHost.addTab(amountTabSpec);


                                // Sized to the reply so grid position j maps to index j in each
                                // array.
                                specialIds = new String[s_packages.length()];
                                specialAmounts = new String[s_packages.length()];
                                specialDescriptions = new String[s_packages.length()];
                                specialDiscounts = new String[s_packages.length()];

                                double basecost = 0.0;
                                double commission = 0.0;
                                double sellercharge = 0.0;
                                double amountValue =0.0;

                                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                                // List prices use type "4" and prefix "-1" whatever type the user
                                // later picks. The loop keeps the last row's values; with no row,
                                // basecost stays 0 and every price shows as "0".
                                Cursor rateCursor = databaseHelper.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                if (rateCursor.getCount() > 0) {

                                    while (rateCursor.moveToNext()) {

                                        basecost = rateCursor.getDouble(0);
                                        commission = rateCursor.getDouble(1);
                                        sellercharge = rateCursor.getDouble(2);

                                    }
                                }


                                for (int j = 0; j < s_packages.length(); j++) {

                                    JSONObject package_obj = s_packages.getJSONObject(j);
                                    specialIds[j] = package_obj.getString("id");
                                    specialAmounts[j] = package_obj.getString("amount");
                                    specialDescriptions[j] = package_obj.getString("p_desc");
                                    specialDiscounts[j] = package_obj.getString("p_disc");

                                    // Amounts must be integer text; anything else throws, and the
                                    // outer catch shows the exception as a toast.
                                    amountValue = Integer.parseInt(specialAmounts[j]);

                                    // Price per item is total = amount × basecost, then minus the
                                    // commission percentage, plus the sellercharge percentage, then
                                    // minus the item's p_disc percentage. Example: amount 100,
                                    // basecost 0.5, commission 2, sellercharge 1 and p_disc 10 give
                                    // total 50 and netCost 50 − 1 + 0.5 = 49.5. The discount then
                                    // gives 49.5 − 4.95 = 44.55, shown as "44.55".
                                    double total= amountValue* (basecost);
                                    double netCost = total-((total*commission)/100)+((total*sellercharge)/100);
                                    String itemCost = decimalFormat.format(netCost-(Double.parseDouble(specialDiscounts[j])/100)*netCost);


                                    specialItems.add(new PackageAmountItem(specialAmounts[j], specialDescriptions[j], itemCost));
                                }

                                // A new adapter is attached each time; notifyDataSetChanged
                                // refreshes it with the items just added.
                                specialAdapter = new PackageAmountAdapter(NewRequestFlActivity3.this, specialItems);
                                specialRecycler.setAdapter(specialAdapter);

                                specialAdapter.notifyDataSetChanged();
                            }

                        }

                        // The reply's "Data" array fills the Package tab, priced with the same
                        // rate lookup and formula as the specials.
                        if(opt_amounts.has("Data")) {

                            JSONArray d_packages = opt_amounts.getJSONArray("Data");

                            if(d_packages.length()>0) {

                                packageLayout = (LinearLayout) findViewById(R.id.tab2_2);
                                packageLayout.setVisibility(View.VISIBLE);
                                TabHost.TabSpec amountTabSpec = amountTabHost.newTabSpec("Package");
                                amountTabSpec.setContent(R.id.tab2_2);
                                amountTabSpec.setIndicator("Package");
                                amountTabHost.addTab(amountTabSpec);


                                packageIds = new String[d_packages.length()];
                                packageAmounts = new String[d_packages.length()];
                                packageDescriptions = new String[d_packages.length()];
                                packageDiscounts = new String[d_packages.length()];

                                double basecost = 0.0;
                                double commission = 0.0;
                                double sellercharge = 0.0;
                                double amountValue =0.0;

                                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                                // Same fixed type "4" and prefix "-1" lookup as for the specials,
                                // again keeping the last row.
                                Cursor rateCursor = databaseHelper.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                if (rateCursor.getCount() > 0) {

                                    while (rateCursor.moveToNext()) {

                                        basecost = rateCursor.getDouble(0);
                                        commission = rateCursor.getDouble(1);
                                        sellercharge = rateCursor.getDouble(2);

                                    }
                                }

                                for (int i = 0; i < d_packages.length(); i++) {

                                    JSONObject package_obj = d_packages.getJSONObject(i);
                                    packageIds[i] = package_obj.getString("id");
                                    packageAmounts[i] = package_obj.getString("amount");
                                    packageDescriptions[i] = package_obj.getString("p_desc");
                                    packageDiscounts[i] = package_obj.getString("p_disc");

                                    amountValue = Integer.parseInt(packageAmounts[i]);
                                    double total= amountValue* (basecost);
                                    double netCost = total-((total*commission)/100)+((total*sellercharge)/100);
                                    // Same pricing as the specials. For example, amount 20,
                                    // basecost 3, commission 0, sellercharge 0 and p_disc 5 give
                                    // 60 − 3 = 57, shown as "57".
                                    String itemCost = decimalFormat.format(netCost-(Double.parseDouble(packageDiscounts[i])/100)*netCost);

                                    packageItems.add(new PackageAmountItem(packageAmounts[i], packageDescriptions[i], itemCost));
                                }

                                packageAdapter = new PackageAmountAdapter(NewRequestFlActivity3.this, packageItems);
                                packageRecycler.setAdapter(packageAdapter);

                                packageAdapter.notifyDataSetChanged();
                            }

                        }

                        // The reply's "Voice" array fills the Recharge tab. These items carry only
                        // id and amount, and no price is computed for them.
                        if(opt_amounts.has("Voice")) {

                            JSONArray r_amounts = opt_amounts.getJSONArray("Voice");

                            if(r_amounts.length()>0) {

                                // The field is reused to make tab2_3 visible; the view is only
                                // shown here, not kept.
                                packageLayout = (LinearLayout) findViewById(R.id.tab2_3);
                                packageLayout.setVisibility(View.VISIBLE);
                                TabHost.TabSpec amountTabSpec = amountTabHost.newTabSpec("Recharge");
                                amountTabSpec.setContent(R.id.tab2_3);
                                amountTabSpec.setIndicator("Recharge");
                                amountTabHost.addTab(amountTabSpec);


                                rechargeIds = new String[r_amounts.length()];
                                rechargeAmounts = new String[r_amounts.length()];

                                for (int i = 0; i < r_amounts.length(); i++) {

                                    JSONObject amount_obj = r_amounts.getJSONObject(i);
                                    rechargeIds[i] = amount_obj.getString("id");
                                    rechargeAmounts[i] = amount_obj.getString("amount");

                                    rechargeItems.add(new RechargeAmountItem(rechargeAmounts[i]));
                                }

                                rechargeAdapter = new RechargeAmountAdapter(NewRequestFlActivity3.this, rechargeItems);
                                rechargeRecycler.setAdapter(rechargeAdapter);

                                rechargeAdapter.notifyDataSetChanged();


                                TextView amountTitle = findViewById(R.id.tv_amount);
                                // Puts the country before the operator only when countryName is
                                // valid text, for example "Country > Operator > Choose Amount:".
                                amountTitle.setText(((isValidText(countryName)) ? countryName + " > " + operatorName + " > Choose Amount:" : operatorName + " > Choose Amount:"));
                            }

                        }


                    }else if (success==0) {

                        // For status 0 the dialog is dismissed again and nothing else is shown.
                        progressDialog.dismiss();

                    }else if (success==2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        // The task is cleared, so the user cannot go back to this screen.
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    }else if (success==3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    }else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    }

                } catch (Exception ex) {
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestFlActivity3.this, ex.toString(), Toast.LENGTH_SHORT).show();
                    System.out.println("Exception =========== >>> "+ex);
                }
                
            }
        }, new Response.ErrorListener() {
            // Transport errors, including the 120 s timeout, only dismiss the dialog and show the
            // error.
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                Toast.makeText(NewRequestFlActivity3.this, error.toString(), Toast.LENGTH_SHORT).show();
                System.out.println("VolleyError =========== >>> "+error);

            }
        }){
            // Volley calls this when it builds the body, so the values these fields hold at send
            // time are posted.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", amountListPayload);

                return params;
            }
        };

        // Created by the first request; later requests reuse the same queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(NewRequestFlActivity3.this);
        // 120 s per attempt with Volley's default retry count and backoff, so a slow reply may
        // cause the list request to be sent again.
        amountRequest.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(amountRequest);

    }

    /**
     * Posts the top-up for both the recharge and the package paths, using the values the earlier
     * dialogs left in the shared fields.
     */
    private void sendRechargeRequest() {

        Map<String, String> Params = new HashMap<String, String>();

        Params.put("KEY_USERID", String.valueOf(userId));
        Params.put("KEY_USERNAME", userName);
        Params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        Params.put("KEY_SERVICE", String.valueOf(serviceId));
        Params.put("KEY_NUMBER", number);
        Params.put("KEY_AMOUNT", amount);
        Params.put("KEY_TYPE", typeCode);
        Params.put("KEY_COUNTRY", countryId);
        Params.put("KEY_OPERATOR", operatorCode);
        Params.put("KEY_PIN", pin);
        Params.put("KEY_NID", nid);
        Params.put("KEY_SENDER", senderName);

        try {
            // Same encoding as the amount list: the map's text is encrypted, then encoded into
            // requestPayload.
            payload = Params.toString();
            requestPayload = CryptoHelper.encode(new CryptoHelper().encrypt(payload));

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        // Results are handled like the amount list, except that status 0 keeps the user on this
        // screen with the reply's message.
        final StringRequest rechargeRq = new StringRequest(Request.Method.POST, baseUrl + "/request", new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {

                progressDialog.dismiss();

                try {

                    String msg;
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    decryptedResponse = new String(cryptoHelper.decrypt(responseStr));

                    JSONObject response = new JSONObject(decryptedResponse);
                    int success = response.getInt("success");

                    if(success==1) {

                        // On success the reply's "error" field carries the message shown to the
                        // user.
                        msg = response.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                        // savedNumbers comes from the last dialog's autocomplete list and is null
                        // if no saved numbers existed then; a matching entry is deleted so the
                        // number is not stored twice.
                        if(savedNumbers !=null) {

                            for (String sNumber:savedNumbers) {

                                if (sNumber.equals(number)) {

                                    databaseHelper.deleteNumber(sNumber);
                                }
                            }
                        }

                        // Counts the saved numbers after the deletion. For example, with 50 stored
                        // the count is 50 > 49, so recentNumbers[0] is deleted before the new
                        // number is saved.
                        Cursor rNumbers = databaseHelper.getSavedNumbers();

                        if (rNumbers.getCount() > 0) {

                            while (rNumbers.moveToNext()) {

                                recentNumberList.add(rNumbers.getString(0));
                            }

                            recentNumbers = recentNumberList.toArray(new String[recentNumberList.size()]);

                            recentNumberCount = recentNumbers.length;
                        }

                        if (recentNumberCount > 49){

                            databaseHelper.deleteNumber(recentNumbers[0]);
                        }


                        // The number just sent is stored, which feeds the autocomplete in later
                        // dialogs.
                        databaseHelper.saveNumber(number);


                        // After success the app returns to SecondActivity with the task cleared,
                        // passing userKey on.
                        Intent i = new Intent(NewRequestFlActivity3.this, SecondActivity.class);
                        i.putExtra("KEY_userKey", userKey);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    }else if (success==0) {

                        // Status 0 shows the reply's message and leaves the activity as it is.
                        msg = response.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();



                    }else if (success==2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);


                    }else if (success==3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);


                    }else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);


                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestPayload);

                return params;
            }

        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(NewRequestFlActivity3.this);
        // Zero retries: a top-up that times out after 120 s is not posted a second time, unlike
        // the amount list.
        rechargeRq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(rechargeRq);


    }

    /**
     * Validates a recharge and prices it. The order is: read the selected type, load the service
     * flags and config, load the number rules, validate, close the dialog, resolve the prefix,
     * look up a rate, then show the confirm dialog.
     */
    private void processRechargeSubmit() {

        if (typeIdList.size() > 0 && typeIdList.size() <4) {


            // The checked radio button's id is the type id assigned when the dialog was built.
            selectedTypeId = typeRadioGroup.getCheckedRadioButtonId();
            typeName = ((RadioButton)radioLayout.findViewById(selectedTypeId)).getText().toString();
            typeCode = String.valueOf(selectedTypeId);
            typeLabel = typeName;


        }else if (typeIdList.size() > 3) {

            // Spinner positions line up with typeIds/typeNames, which were built from the same
            // lists as the adapter.
            int index = typeSpinner.getSelectedItemPosition();
            selectedTypeId = typeIds[index];
            typeName = typeNames[index];
            typeCode = String.valueOf(selectedTypeId);
            typeLabel = typeName;

        }

        // Flags come from the last service-options row. Without one, the "Service Not Available."
        // toast stops the submit.
        Cursor pOption = databaseHelper.getServiceOptions(String.valueOf(serviceId));

        // Only the last row's values are kept when the query returns several rows.
        if (pOption.getCount() > 0) {

            while (pOption.moveToNext()) {

                pinFlag = pOption.getInt(0);
                nidFlag = pOption.getInt(1);
                nameFlag = pOption.getInt(2);
                serviceConfig = pOption.getString(3);
            }
        }else {

            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
            pOption.close();
            return;
        }
        pOption.close();

        // A config longer than four characters is parsed as JSON keyed by type id, with "-1" as
        // the fallback key. For example, {"1":{"min":10,"max":500}} with type 1 sets the range 10
        // to 500. Any parse error is printed and the previous range is kept.
        if (serviceConfig.length()>4) {

            try {
                JSONObject configData = new JSONObject(serviceConfig);

                if (configData.has(String.valueOf(selectedTypeId))) {

                    JSONObject configType = configData.optJSONObject(String.valueOf(selectedTypeId));

                    if(configType.has("min") && configType.has("max")) {

                        minAmount =configType.getInt("min");
                        maxAmount =configType.getInt("max");

                    }

                }else if (configData.has("-1")){

                    JSONObject configType = configData.optJSONObject("-1");

                    if(configType.has("min") && configType.has("max")) {

                        minAmount =configType.getInt("min");
                        maxAmount =configType.getInt("max");
                    }
                }
            } catch (Throwable t) {

                System.out.println("Throwable =================>>> "+t);
            }

        }else {

            // A short config only shows this toast; submission goes on with the previous amount
            // range.
            Toast.makeText(getApplicationContext(), "Service Configuration Wrong ", Toast.LENGTH_SHORT).show();
        }

        // min_len resets to 1 when absent, but max_len keeps its previous value when absent. Parse
        // errors are swallowed and the previous limits stay.
        Cursor rulesCursor = databaseHelper.getNumberRules(String.valueOf(serviceId));

        if (rulesCursor.getCount() > 0) {

            while (rulesCursor.moveToNext()) {

                rulesJson = rulesCursor.getString(0);
                if (rulesJson.length()>4) {

                    try {
                        JSONObject rulesData = new JSONObject(rulesJson);

                        if(rulesData.has("min_len")) {

                            minLength = rulesData.getInt("min_len");
                        }else {

                            minLength = 1;
                        }

                        if(rulesData.has("max_len")) {

                            maxNumberLength =rulesData.getInt("max_len");

                        }


                    } catch (Throwable t) {

                    }
                }
            }
        }
        rulesCursor.close();

        // The first failing check sets its error, focuses the field and returns, leaving the
        // dialog open. The checks run min length, max length, min amount, then max amount.
        if (!validateMinDigits()) {

            return;
        }

        if (!validateMaxDigits()) {

            return;
        }

        if (!validateMinAmount()) {

            return;
        }

        if (!validateAmount()) {

            return;
        }

        // Read only after validation, so the typed amount (or the locked item amount) replaces the
        // tapped value.
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();

        // The dialog is closed before pricing, so "Rate Not Available." appears with the dialog
        // already gone.
        numberDialog.cancel();

        if (countryId.equals("-2")) {


            matchedPrefix = "";
            // Prefixes are loaded for this service and the selected type only.
            Cursor prefixes = databaseHelper.getPrefixes(String.valueOf(serviceId), typeCode);

            if(prefixes.getCount()>0) {
                prefixList.clear();

                while (prefixes.moveToNext()) {

                    String prefix = prefixes.getString(0);
                    prefixList.add(prefix);
                }


                prefixNumbers = prefixList.toArray(new String[prefixList.size()]);


                // search longest prefix by removing last digit
                int maxi = number.length();
                String numberStr = number;
                boolean  found = false;
                // The full number is never compared, because a digit is removed before each check.
                // For example, "8801712345678" against prefixes {"88017"} shortens one digit at a
                // time until "88017" matches, which sets matchedPrefix. With no match,
                // matchedPrefix stays empty.
                for (int i = 0; i < maxi; ++i) {

                    if (found == true) {
                        break;
                    }
                    numberStr = numberStr.substring(0, numberStr.length() - 1);

                    for (int m = 0; m < prefixNumbers.length; ++m) {

                        if(prefixNumbers[m].equals(numberStr)) {

                            found = true;

                            matchedPrefix = numberStr;

                            break;

                        }else {

                            continue;


                        }

                    }

                }


            }
            prefixes.close();

        }else {

            matchedPrefix = "-1";
        }


        // The rate depends on the selected type and the matched prefix; when several rows come
        // back, the last one sets totalCost.
        Cursor rateCursor = databaseHelper.getRates(String.valueOf(serviceId), typeCode, matchedPrefix, countryId, operatorCode);

        if (rateCursor.getCount() > 0) {

            while (rateCursor.moveToNext()) {

                double basecost = rateCursor.getDouble(0);
                double commission = rateCursor.getDouble(1);
                double sellercharge = rateCursor.getDouble(2);
                rateCursor.getInt(3);

                // The amount passed the digits-only filter and the validators, so it parses unless
                // it exceeds int range.
                double amountValue = Integer.parseInt(amount);
                double total= amountValue* (basecost);
                // Same fee formula as the list, without a discount. Example: amount 200, basecost
                // 1.2, commission 3 and sellercharge 0.5 give total 240, then 240 − 7.2 + 1.2 =
                // 234.0. showRechargeConfirmDialog prints this as "234".
                totalCost = total-((total*commission)/100)+((total*sellercharge)/100);

            }

            showRechargeConfirmDialog();
        }else {

            Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
        }
        rateCursor.close();

    }

    /**
     * Package counterpart of processRechargeSubmit. The amount is fixed by the tapped item, so no
     * amount range is checked and the service config column is not read.
     */
    private void processPackageSubmit() {

        if (typeIdList.size() > 0 && typeIdList.size() <4) {


            selectedTypeId = typeRadioGroup.getCheckedRadioButtonId();
            typeName = ((RadioButton)radioLayout.findViewById(selectedTypeId)).getText().toString();
            typeCode = String.valueOf(selectedTypeId);
            typeLabel = typeName;


        }else if (typeIdList.size() > 3) {

            int index = typeSpinner.getSelectedItemPosition();
            selectedTypeId = typeIds[index];
            typeName = typeNames[index];
            typeCode = String.valueOf(selectedTypeId);
            typeLabel = typeName;

        }


        Cursor pOption = databaseHelper.getServiceOptions(String.valueOf(serviceId));

        if (pOption.getCount() > 0) {

            while (pOption.moveToNext()) {

                // Same flags as the recharge path, which decide whether the PIN dialog follows the
                // confirm step.
                pinFlag = pOption.getInt(0);
                nidFlag = pOption.getInt(1);
                nameFlag = pOption.getInt(2);
            }
        }else {

            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
            pOption.close();
            return;
        }
        pOption.close();

        Cursor rulesCursor = databaseHelper.getNumberRules(String.valueOf(serviceId));

        if (rulesCursor.getCount() > 0) {

            while (rulesCursor.moveToNext()) {

                rulesJson = rulesCursor.getString(0);
                if (rulesJson.length()>4) {

                    try {
                        JSONObject rulesData = new JSONObject(rulesJson);


                        if(rulesData.has("min_len")) {

                            minLength = rulesData.getInt("min_len");
                        }else {

                            minLength = 1;
                        }

                        if(rulesData.has("max_len")) {

                            maxNumberLength =rulesData.getInt("max_len");

                        }


                    } catch (Throwable t) {

                    }
                }
            }
        }
        rulesCursor.close();

        // Only the number length is validated; a failure keeps the dialog open with the error
        // shown.
        if (!validateMinNumberLength()) {

            return;
        }

        if (!validateMaxNumberLength()) {

            return;
        }

        number = numberInput.getText().toString();
        // Closed once the number is accepted; any later missing-rate toast appears without the
        // dialog.
        numberDialog.cancel();

        if (countryId.equals("-2")) {


            matchedPrefix = "";
            // Same prefix search as the recharge path, restricted to the selected type.
            Cursor prefixes = databaseHelper.getPrefixes(String.valueOf(serviceId), typeCode);

            if(prefixes.getCount()>0) {
                prefixList.clear();

                while (prefixes.moveToNext()) {

                    String prefix = prefixes.getString(0);
                    prefixList.add(prefix);
                }


                prefixNumbers = prefixList.toArray(new String[prefixList.size()]);


                // search longest prefix by removing last digit
                int maxi = number.length();
                String numberStr = number;
                boolean  found = false;
                for (int i = 0; i < maxi; ++i) {

                    if (found == true) {
                        break;
                    }
                    numberStr = numberStr.substring(0, numberStr.length() - 1);

                    for (int m = 0; m < prefixNumbers.length; ++m) {

                        if(prefixNumbers[m].equals(numberStr)) {

                            found = true;

                            matchedPrefix = numberStr;

                            break;

                        }else {

                            continue;


                        }

                    }

                }


            }
            prefixes.close();

        }else {

            // Any country other than "-2" uses the "-1" prefix for the rate lookup.
            matchedPrefix = "-1";
        }



        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // Unlike the list prices, this lookup uses the selected type and matched prefix, so the
        // confirmed cost can differ from the price shown in the grid.
        Cursor rateCursor = databaseHelper.getRates(String.valueOf(serviceId), typeCode, matchedPrefix, countryId, operatorCode);

        if (rateCursor.getCount() > 0) {

            while (rateCursor.moveToNext()) {

                double basecost = rateCursor.getDouble(0);
                double commission = rateCursor.getDouble(1);
                double sellercharge = rateCursor.getDouble(2);
                rateCursor.getInt(3);

                double amountValue = Integer.parseInt(amount);
                double total= amountValue* (basecost);
                double netCost = total-((total*commission)/100)+((total*sellercharge)/100);
                // Example: amount 50, basecost 2, commission 5, sellercharge 0 and discount "10"
                // give total 100, netCost 95, then 95 − 9.5 = 85.5, stored as "85.5".
                cost = decimalFormat.format(netCost-(Double.parseDouble(discount)/100)*netCost);


            }

            showPackageConfirmDialog();
        }else {

            Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
        }
        rateCursor.close();


    }

    /**
     * Summarises the recharge before it is sent; the cost uses up to two decimals, so 7.5 shows as
     * "7.5 " followed by the currency.
     */
    private void showRechargeConfirmDialog() {

        DecimalFormat decimalFormat = new DecimalFormat("#.##");


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_international);
        dialog.setCancelable(false);
        dialog.show();
        final TextView tvCountry = (TextView) dialog.findViewById(R.id.text_country);
        final TextView tvOperator = (TextView) dialog.findViewById(R.id.text_operator);
        final TextView tvAmount = (TextView) dialog.findViewById(R.id.text_amount);
        final TextView tvType = (TextView) dialog.findViewById(R.id.text_type);
        final TextView tvCost = (TextView) dialog.findViewById(R.id.text_cost);
        final TextView tvNumber = (TextView) dialog.findViewById(R.id.text_number);


        tvCountry.setText(countryName);
        tvOperator.setText(operatorName);
        tvAmount.setText(amount);
        tvType.setText(typeLabel);
        tvNumber.setText(number);
        tvCost.setText(decimalFormat.format(totalCost)+" "+currency);
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // When any of the PIN, ID or name flags is 1, the button reads "Next" and opens the PIN
        // dialog instead of sending.
        if (pinFlag==1 || nidFlag ==1 || nameFlag ==1)
            btnConfirm.setText("Next");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (pinFlag==1 || nidFlag ==1 || nameFlag ==1) {

                    showRechargePinDialog();

                } else {

                    // Uses the connectivity snapshot from onCreate; when it was offline, only a
                    // toast is shown.
                    if (isOnline){

                        sendRechargeRequest();
                    }else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Collects the PIN and, for amounts above 4999, the ID and sender name, as the service flags
     * require. For example, pinFlag 1, nidFlag 1 and amount "6000" show PIN and ID, while amount
     * "4000" shows only the PIN. With pinFlag 0 and a small amount, no field is shown and Confirm
     * sends at once.
     */
    private void showRechargePinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        final LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout senderNameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameInput = (EditText) dialog.findViewById(R.id.et_NID_name);

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // PIN and ID fields accept digits only; the sender name field keeps its layout input type.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        // The amount text was validated or fixed earlier, so it is parsed as an int once and used
        // for every threshold check in this dialog.
        int amountInteger = Integer.parseInt(amount);
        if (pinFlag==1) {


            pinLayout.setVisibility(View.VISIBLE);
            // & on two booleans gives the same truth value as &&, with both sides evaluated. When
            // the ID field will be shown, Done on the PIN moves to it; otherwise Done confirms.
            if(amountInteger > 4999 & nidFlag ==1) {

                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            nidInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }else {
                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            btnConfirm.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // The ID field shows only for amounts above 4999. Its Done moves to the sender name when
        // that field is also shown, otherwise it confirms.
        if(amountInteger > 4999 & nidFlag ==1) {

            nidLayout.setVisibility(View.VISIBLE);
            if(amountInteger > 4999 & nameFlag ==1) {

                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            senderNameInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }else {
                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            btnConfirm.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // The sender name is the last field in the chain, so its Done always confirms.
        if(amountInteger > 4999 & nameFlag ==1) {

            senderNameLayout.setVisibility(View.VISIBLE);

            senderNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Reads only the fields this dialog showed; the others keep the values they had before the
        // dialog.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pinFlag==1) {

                    pin=pinInput.getText().toString();
                }
                if (amountInteger > 4999 & nidFlag ==1) {

                    nid=nidInput.getText().toString();
                }
                if (amountInteger > 4999 & nameFlag ==1) {

                    senderName=senderNameInput.getText().toString();
                }


                dialog.dismiss();
                sendRechargeRequest();
            }
        });

        // Cancel only dismisses the dialog; nothing is sent, and the number dialog is already
        // closed.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Summarises the package with the discounted cost string computed in processPackageSubmit; the
     * layout has no country row.
     */
    private void showPackageConfirmDialog() {


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();

        final TextView tvOperator = (TextView) dialog.findViewById(R.id.text_operator);
        final TextView tvAmount = (TextView) dialog.findViewById(R.id.text_amount);
        final TextView tvType = (TextView) dialog.findViewById(R.id.text_type);
        final TextView tvCost = (TextView) dialog.findViewById(R.id.text_cost);
        final TextView tvNumber = (TextView) dialog.findViewById(R.id.text_number);

        tvOperator.setText(operatorName);
        tvAmount.setText(amount);
        tvType.setText(typeLabel);
        tvNumber.setText(number);
        tvCost.setText(cost+" "+currency);

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        if (pinFlag==1 || nidFlag ==1 || nameFlag ==1)
            btnConfirm.setText("Next");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // Same rule as the recharge confirm: any set flag leads to the PIN dialog,
                // otherwise the request is sent if the onCreate snapshot was online.
                if (pinFlag==1 || nidFlag ==1 || nameFlag ==1) {

                    showPackagePinDialog();

                } else {

                    if (isOnline){

                        // Packages go through the same sendRechargeRequest, posting the package
                        // amount and selected type code.
                        sendRechargeRequest();
                    }else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Same field and focus chain as showRechargePinDialog, shown after the package confirm dialog;
     * for example, amount "5000" with nameFlag 1 shows the sender name field.
     */
    private void showPackagePinDialog() {


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        final LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout senderNameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameInput = (EditText) dialog.findViewById(R.id.et_NID_name);

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        // Package amounts come from the reply and passed parseInt when the list was built, so
        // parsing here repeats that conversion.
        int amountInteger = Integer.parseInt(amount);
        if (pinFlag==1) {


            pinLayout.setVisibility(View.VISIBLE);
            if(amountInteger > 4999 & nidFlag ==1) {

                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            nidInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }else {
                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            btnConfirm.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        if(amountInteger > 4999 & nidFlag ==1) {

            nidLayout.setVisibility(View.VISIBLE);
            if(amountInteger > 4999 & nameFlag ==1) {

                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            senderNameInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }else {
                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            btnConfirm.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        if(amountInteger > 4999 & nameFlag ==1) {

            senderNameLayout.setVisibility(View.VISIBLE);

            senderNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Stores only the values of the fields shown, then dismisses the dialog and sends the
        // request.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pinFlag==1) {

                    pin=pinInput.getText().toString();
                }
                if (amountInteger > 4999 & nidFlag ==1) {

                    nid=nidInput.getText().toString();
                }
                if (amountInteger > 4999 & nameFlag ==1) {

                    senderName=senderNameInput.getText().toString();
                }


                dialog.dismiss();
                sendRechargeRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Left empty because processRechargeSubmit and processPackageSubmit read
     * getSelectedItemPosition when the user submits.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
