/*
 * Screen for placing a top-up request for one service. The user enters a number and an amount,
 * picks a type, sees a computed cost, may add a PIN, NID and sender name, and the request is then
 * posted encrypted to the server. onCreate reads the session from shared preferences and the
 * service from the launching Intent, then fills the number suggestions and the type picker from
 * the local DatabaseHelper. The button runs prepareRequest, which loads the service's options and
 * rules, validates the input, finds the operator prefix and rate, and opens showConfirmDialog;
 * that dialog either submits directly or passes through showPinDialog first. Most state lives in
 * fields that one step sets and the next reads, so these methods depend on running in that order.
 */
package global.topup.EazyTop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that also listens to the type spinner; its selection callbacks do nothing, and the
 * chosen position is read later in prepareRequest.
 */
public class NewRequestFlActivity0 extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * The required flags count as set only when equal to 1. minAmount and maxAmount come from the
     * service's amount ranges and stay 0 when no range applies, which turns off the range checks.
     */
    private int userId, userLevel, serviceId, minAmount, maxAmount, pinRequired, nidRequired, senderRequired, typeId;
    private TextInputLayout numberLayout, amountLayout;
    private EditText amountInput;
    private AutoCompleteTextView numberInput;
    private Button flexiButton;
    private Spinner typeSpinner;
    /**
     * number and amount are copied from the inputs only after validation passes, and the dialogs
     * and submitRequest read these copies. pin, nid and senderName are filled by showPinDialog.
     */
    private String brand = "", userKey = "", deviceId = "", url = "", userName = "", number, amount = "", typeCode = "", countryId = "", operatorPrefix = "", serviceName = "", senderName = "", nid = "", pin = "", typeName = "", typeLabel = "", encryptedData = "", amountRanges = "";
    /**
     * minDigits falls back to 1 when the rules give no min_len. maxDigits stays 0 without a
     * max_len, and validateMaxDigits then skips the check.
     */
    private int minDigits = 1, maxDigits, lockState, recentCount = 0;
    private Toolbar toolbar;
    private double cost;
    /**
     * Set once in onCreate from NetworkChecker and not refreshed later, so every online check in
     * this class uses that first reading.
     */
    private Boolean online = false;
    private DatabaseHelper database;
    private NetworkChecker connectionChecker;
    /**
     * Reused buffers for database rows. prefixList is cleared before each fill; recentList is not
     * cleared in this class.
     */
    private List<String> prefixList = new ArrayList<>();
    private List<String> recentList = new ArrayList<>();
    private List<String> numberList = new ArrayList<>();
    /**
     * Parallel lists of type ids and names from getTypes, with matching indexes. Their size picks
     * the picker: 1 to 3 types give radio buttons, 4 or more give the spinner.
     */
    private List<Integer> typeIdList = new ArrayList<>();
    private List<String> typeNameList = new ArrayList<>();
    private String[] prefixes, knownNumbers, typeNames, recentNumbers;
    private Integer[] typeIds;
    private ProgressDialog progressDialog;
    private LinearLayout radioLayout, springLayout;
    private RadioGroup typeRadioGroup;
    private String digitRules = "";
    /**
     * Created lazily on the first submit and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen and loads its data: session values, the service from the Intent, the
        // tabs, the toolbar, saved numbers and the type picker. The submit button is wired up
        // last.
        setContentView(R.layout.activity_new_request_fl_0);

        database = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Session values saved elsewhere under these keys. Each missing string reads as null, and
        // each missing int reads as 0.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = preferences.getInt("KEY_id", 0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        brand = preferences.getString("KEY_brand", null);
        url = preferences.getString("KEY_url", null);
        lockState = preferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");

        // Two tabs: the first is labelled with the service name and holds the form, the second is
        // titled Reports.
        TabHost host = findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        host.addTab(spec);
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        int imgLock;
        // A lock state of 1 shows the secure icon, and any other value shows the no-security icon.
        if (lockState == 1) {
            imgLock = R.drawable.secure;
        } else {
            imgLock = R.drawable.no_security;
        }
        ImageView imageViewLock = toolbar.findViewById(R.id.image_view_secure);
        imageViewLock.setImageResource(imgLock);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow opens SecondActivity in a cleared task, so this screen is not kept on the
        // back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRequestFlActivity0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        connectionChecker = new NetworkChecker(getApplicationContext());
        online = connectionChecker.isConnected();
        // Both are constructed with this activity and the user key, and no reference to either is
        // kept here.
        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        radioLayout = findViewById(R.id.layout_radio);
        springLayout = findViewById(R.id.layout_spring);
        typeSpinner = findViewById(R.id.spinnerType);
        typeRadioGroup = findViewById(R.id.radioGroupType);
        numberLayout = findViewById(R.id.input_layout_number);
        amountLayout = findViewById(R.id.input_layout_amount);
        numberInput = findViewById(R.id.input_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = findViewById(R.id.input_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        flexiButton = findViewById(R.id.btn_flexi);

        numberLayout.setHint("Number");

        // Both watchers refresh the number field's hint with the number's length, so typing in the
        // amount field also updates that hint.
        numberInput.addTextChangedListener(new MobileHintWatcher(numberInput));
        amountInput.addTextChangedListener(new MobileHintWatcher(amountInput));

        // Done or Next on the number keyboard moves focus to the amount field.
        numberInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    amountInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Done or Next on the amount keyboard acts like pressing the submit button.
        amountInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    flexiButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Saved numbers become autocomplete suggestions, which appear once 5 characters are typed.
        // knownNumbers is also used after a successful request to remove this number before it is
        // saved again.
        Cursor recentCursor= database.getSavedNumbers();
        if(recentCursor.getCount()> 0){
            while (recentCursor.moveToNext()) {
                numberList.add(recentCursor.getString(0));
            }
            if(numberList!= null){
                knownNumbers = numberList.toArray(new String[numberList.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, knownNumbers);
                numberInput.setThreshold(5);
                numberInput.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
            }
        }

        // Loads the types for this service, with column 0 as the id and column 1 as the name.
        typeIdList.clear();
        typeNameList.clear();
        Cursor typeCursor = database.getTypes(String.valueOf(serviceId));
        if (typeCursor.getCount() > 0) {
            while (typeCursor.moveToNext()) {
                int typeId = typeCursor.getInt(0);
                String typeName = typeCursor.getString(1);
                typeIdList.add(typeId);
                typeNameList.add(typeName);
            }
        }
        // With 1 to 3 types, each becomes a radio button whose view id is the type id, so
        // prepareRequest can use the checked id as the type id directly.
        if (typeIdList.size() > 0 && typeIdList.size() < 4){
            typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
            typeNames = typeNameList.toArray(new String[typeNameList.size()]);
            for (int i = 0; i < typeIds.length; i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(typeIds[i]);
                radioButton.setText(typeNames[i]);
                // Type id 1 starts checked when present, else the first type (after the loop).
                if (typeIds[i] == 1){
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }
                // A lone type is checked and disabled, so the user cannot change it.
                if (typeIds.length == 1){
                    radioButton.setChecked(true);
                    radioButton.setEnabled(false);
                }
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                // A 20-pixel right margin spaces the buttons out in a row.
                params.setMargins(0, 0, 20, 0);
                typeRadioGroup.addView(radioButton, params);
            }
            // Nothing checked means no type has id 1, so the first type is checked.
            if (typeRadioGroup.getCheckedRadioButtonId() == -1) {
                typeRadioGroup.check(typeIds[0]);
            }

        } else if (typeIdList.size() > 3){
            typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
            typeNames = typeNameList.toArray(new String[typeNameList.size()]);
            // With 4 or more types the radio row is hidden and the spinner is shown instead, with
            // the entry named Prepaid preselected.
            radioLayout.setVisibility(View.GONE);
            springLayout.setVisibility(View.VISIBLE);
            typeSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, typeNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(dataAdapter);
            int spinnerPosition = dataAdapter.getPosition("Prepaid");
            typeSpinner.setSelection(spinnerPosition);
        }

        flexiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the connectivity read in onCreate. When offline, only a toast is shown and
                // nothing is validated.
                if (online){
                    prepareRequest();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Moves focus to a field that failed validation and, if the focus request succeeds, asks for
     * the soft keyboard to be shown.
     */
    private void focusView(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks the raw text length against minDigits. For example, with min_len 11, a 10-digit entry
     * fails. On failure it sets the layout error and focuses the field; on success it clears the
     * error.
     */
    private boolean validateMinDigits() {
        if (numberInput.getText().toString().length() < minDigits) {
            numberLayout.setError("Minimum "+minDigits+" digit");
            focusView(numberInput);
            return false;
        }
        numberLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * True only for text that is non-null, not blank, and not the literal word null.
     */
    private boolean isFilled(String input){
        return input != null && !input.trim().isEmpty()
                && input.trim().length() > 0 && !input.equals("null");
    }

    /**
     * Runs only when maxDigits is positive. For example, with max_len 11, a 12-digit entry shows
     * "Maximum 11 digit".
     */
    private boolean validateMaxDigits() {
        if (maxDigits > 0) {
            if (numberInput.getText().toString().length() > maxDigits) {
                numberLayout.setError("Maximum "+maxDigits+" digit");
                focusView(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
                return true;
            }
        }
        return true;
    }

    /**
     * With a minimum set, empty input counts as 0 and fails. For example, with min 10, both an
     * empty field and 5 fail, while 10 passes. With no minimum, any filled amount above 0 passes.
     * Text beyond the int range makes parseInt throw.
     */
    private boolean validateMinAmount() {
        if (minAmount > 0) {
            int amount = 0;
            if (isFilled(amountInput.getText().toString().trim())){
                amount = Integer.parseInt(amountInput.getText().toString());
            }
            if (amount < minAmount) {
                amountLayout.setError("Minimum Amount "+minAmount);
                focusView(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
                return true;
            }
        }
        if (isFilled(amountInput.getText().toString().trim()) && Integer.parseInt(amountInput.getText().toString()) > 0) {
            return true;
        }
        amountLayout.setError("Enter valid Amount");
        focusView(amountInput);
        return false;
    }

    /**
     * Enforces maxAmount only when minAmount is positive, as the condition is written. For
     * example, with min 10 and max 1000, 1001 fails. Otherwise any filled amount passes.
     */
    private boolean validateMaxAmount() {
        if (minAmount > 0) {
            int amount = 0;
            if (isFilled(amountInput.getText().toString().trim())){
                amount = Integer.parseInt(amountInput.getText().toString());
            }
            if (amount > maxAmount) {
                amountLayout.setError("Maximum Amount "+maxAmount);
                focusView(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
                return true;
            }
        }
        if (isFilled(amountInput.getText().toString().trim())) {
            return true;
        }
        amountLayout.setError("Enter valid Amount");
        focusView(amountInput);
        return false;
    }

    /**
     * Sends the request. The fields are gathered into a map, its string form is encrypted and
     * encoded into encryptedData, and the result is posted as form parameters. The operator is
     * always sent as -2.
     */
    private void submitRequest() {
        Map<String, String> data = new HashMap<String,String>();
        data.put("KEY_USERID", String.valueOf(userId));
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_SERVICE", String.valueOf(serviceId));
        data.put("KEY_NUMBER", number);
        data.put("KEY_AMOUNT", amount);
        data.put("KEY_TYPE", typeCode);
        data.put("KEY_COUNTRY", countryId);
        data.put("KEY_OPERATOR", "-2");
        data.put("KEY_PIN", pin);
        data.put("KEY_NID", nid);
        data.put("KEY_SENDER", senderName);

        // If encryption throws, the error is shown as a toast, but the request is still posted
        // afterwards with whatever encryptedData holds.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
            toast.show();
        }

        // The dialog cannot be cancelled, and each response path below dismisses it.
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url+"/request",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The response body is expected to be encrypted. Decryption or JSON
                            // failures land in the catch block below.
                            String plainText = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(plainText);
                            int status = jsonObject.getInt("success");
                            Intent intent;
                            // On a success code of 1, the message is read from the error field and
                            // shown, and the saved-number list is updated before returning home.
                            if (status == 1) {
                                String message = jsonObject.getString("error");
                                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                                toast.show();

                                // The number is deleted from the saved list if it is already
                                // there, so the save below does not create a duplicate.
                                if (knownNumbers!= null) {
                                    for (String knownNo : knownNumbers) {
                                        if (knownNo.equals(number)) {
                                            database.deleteNumber(knownNo);
                                        }
                                    }
                                }

                                Cursor recentCursor= database.getSavedNumbers();
                                if(recentCursor.getCount()> 0){
                                    while (recentCursor.moveToNext()) {
                                        recentList.add(recentCursor.getString(0));
                                    }
                                    recentNumbers = recentList.toArray(new String[recentList.size()]);
                                    recentCount = recentNumbers.length;
                                }
                                // With 50 or more saved rows, the first row returned by
                                // getSavedNumbers is deleted before the new number is saved, which
                                // keeps the list at about 50.
                                if (recentCount > 49){
                                    database.deleteNumber(recentNumbers[0]);
                                }
                                database.saveNumber(number);

                                // Returns to SecondActivity in a cleared task, with the user key
                                // passed along.
                                intent = new Intent(NewRequestFlActivity0.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (status == 0) {
                                String error = jsonObject.getString("error");
                                Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
                                toast.show();
                            } else if (status == 2) {
                                Toast toast = Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG);
                                toast.show();
                                intent = new Intent(NewRequestFlActivity0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if(status== 3){
                                Toast toast = Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG);
                                toast.show();
                                intent = new Intent(NewRequestFlActivity0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG);
                                toast.show();
                                intent = new Intent(NewRequestFlActivity0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Allows up to 120 seconds for a reply, with 0 retries, so the request is never sent again
        // automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the validated number, amount, type label and computed cost for the user to confirm.
     * The dialog can be closed only with its buttons.
     */
    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        TextView number_tv = dialog.findViewById(R.id.text_number);
        TextView amount_tv = dialog.findViewById(R.id.text_amount);
        TextView type_tv = dialog.findViewById(R.id.text_type);
        TextView cost_tv = dialog.findViewById(R.id.text_cost);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);

        number_tv.setText(number);
        amount_tv.setText(amount);
        type_tv.setText(typeLabel);
        cost_tv.setText(String.valueOf(cost));

        // If any extra detail is required, the confirm button reads Next and leads to
        // showPinDialog instead of submitting.
        if (pinRequired== 1 || nidRequired== 1 || senderRequired==1){
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pinRequired== 1 || nidRequired== 1 || senderRequired==1) {
                    showPinDialog();
                } else if (online){
                    submitRequest();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG);
                    toast.show();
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
     * Collects the PIN, NID and sender name that the service options require, then submits. NID
     * and sender fields apply only to amounts above 4999.
     */
    private void showPinDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pinLayout = dialog.findViewById(R.id.ll_pin);
        LinearLayout nidLayout = dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderLayout = dialog.findViewById(R.id.ll_sender_name);
        EditText pin_et = dialog.findViewById(R.id.et_pinRequired);
        EditText nid_et = dialog.findViewById(R.id.et_NID);
        EditText sender_et = dialog.findViewById(R.id.et_NID_name);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);

        // The PIN and NID fields accept digits only, with no sign and no decimal point.
        pin_et.setInputType(InputType.TYPE_CLASS_NUMBER);
        pin_et.setKeyListener(DigitsKeyListener.getInstance(false,false));
        nid_et.setInputType(InputType.TYPE_CLASS_NUMBER);
        nid_et.setKeyListener(DigitsKeyListener.getInstance(false,false));
        pin_et.requestFocus();

        // Safe to parse here because the amount already passed validation in prepareRequest.
        final int amount = Integer.parseInt(this.amount);

        // The PIN row is shown whenever a PIN is required. Its keyboard action goes to the NID
        // field if that field will be shown, and otherwise presses Confirm.
        if (pinRequired== 1) {
            pinLayout.setVisibility(View.VISIBLE);
            final boolean nidNeeded = amount > 4999 & nidRequired==1;
            if (nidNeeded){
                pin_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            nid_et.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                pin_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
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
        // NID is asked only when required and the amount is at least 5000. For example, 5000 shows
        // the field and 4999 hides it. Its action goes to the sender field when that field is
        // shown.
        final boolean nidNeeded = amount > 4999 & nidRequired==1;
        if (nidNeeded) {
            nidLayout.setVisibility(View.VISIBLE);
            if (amount > 4999 & senderRequired==1){
                nid_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            sender_et.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                nid_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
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
        // The sender name follows the same 5000 threshold. Its keyboard action presses Confirm.
        if (amount > 4999 & senderRequired==1) {
            senderLayout.setVisibility(View.VISIBLE);
            sender_et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Copies only the fields that were shown into the request fields, using the same
        // conditions as above. If no field was shown, for example when NID is required but the
        // amount is 3000, Confirm submits straight away.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinRequired== 1) {
                    pin = pin_et.getText().toString();
                }
                if (amount > 4999 & nidRequired==1) {
                    nid = nid_et.getText().toString();
                }
                if (amount > 4999 & senderRequired==1) {
                    senderName = sender_et.getText().toString();
                }
                dialog.dismiss();
                if (online){
                    submitRequest();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG);
                    toast.show();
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
     * Runs when the button is pressed. It resolves the selected type, loads the service's options
     * and rules from the database, validates the input, finds the operator prefix and the rate,
     * computes the cost, and opens the confirm dialog. Each failure stops the flow early with an
     * error or a toast.
     */
    private void prepareRequest() {
        // In radio mode, the checked button's id is the type id, and the button is found under
        // radioLayout to read its label. In spinner mode, the position indexes the parallel id and
        // name arrays. With no types, neither branch runs and the type fields keep their earlier
        // values.
        if (typeIdList.size() > 0 && typeIdList.size() < 4) {
            typeId = typeRadioGroup.getCheckedRadioButtonId();
            RadioButton rb = radioLayout.findViewById(typeId);
            typeName = rb.getText().toString();
            typeLabel = typeName;
            typeCode = String.valueOf(typeId);
        } else if (typeIdList.size() > 3) {
            int position = typeSpinner.getSelectedItemPosition();
            typeId = typeIds[position];
            typeName = typeNames[position];
            typeLabel = typeName;
            typeCode = String.valueOf(typeId);
        }

        // Only the last row's options are kept. With no rows the toast is shown and the request
        // stops there.
        Cursor extraCursor= database.getServiceOptions(String.valueOf(serviceId));
        if(extraCursor.getCount() > 0){
            while (extraCursor.moveToNext()) {
                pinRequired= extraCursor.getInt(0);
                nidRequired= extraCursor.getInt(1);
                senderRequired= extraCursor.getInt(2);
                amountRanges= extraCursor.getString(3);
            }
        } else {
            Toast toast= Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Ranges are JSON keyed by type id, with "-1" as the fallback for all types. For example,
        // {"1":{"min":10,"max":1000}} with type 1 gives min 10 and max 1000. Both bounds must be
        // present; otherwise the earlier values stay. Parse errors are only printed.
        if (amountRanges.length() > 4){
            try{
                JSONObject json = new JSONObject(amountRanges);
                if (json.has(String.valueOf(typeId))) {
                    JSONObject amountRangesObjects = json.optJSONObject(String.valueOf(typeId));
                    if (amountRangesObjects.has("min") && amountRangesObjects.has("max")) {
                        minAmount = amountRangesObjects.getInt("min");
                        maxAmount = amountRangesObjects.getInt("max");
                    }
                } else if (json.has("-1")) {
                    JSONObject amountRangesObjects = json.optJSONObject("-1");
                    if (amountRangesObjects.has("min") && amountRangesObjects.has("max")) {
                        minAmount = amountRangesObjects.getInt("min");
                        maxAmount = amountRangesObjects.getInt("max");
                    }
                }
            }catch (Throwable t) {
                System.out.println("Throwable =================>>> " + t);
            }
        }

        // Each rule row is parsed in turn, so a later row overrides the values of an earlier one.
        // A missing min_len resets minDigits to 1, while a missing max_len leaves maxDigits
        // unchanged. Parse errors are ignored.
        Cursor digitCursor= database.getNumberRules(String.valueOf(serviceId));
        if(digitCursor.getCount()> 0){
            while (digitCursor.moveToNext()) {
                digitRules= digitCursor.getString(0);
                if (digitRules.length() > 4){
                    try{
                        JSONObject json = new JSONObject(digitRules);
                        if (json.has("min_len")) {
                            minDigits= json.getInt("min_len");
                        } else {
                            minDigits= 1;
                        }
                        if (json.has("max_len")) {
                            maxDigits= json.getInt("max_len");
                        }
                    }catch (Throwable t) {}
                }
            }
        }

        // The checks run in this order and stop at the first failure, so only one field shows an
        // error at a time.
        if (!validateMinDigits()) {
            return;
        }
        if (!validateMaxDigits()) {
            return;
        }
        if (!validateMinAmount()) {
            return;
        }
        if (!validateMaxAmount()) {
            return;
        }

        // Captured only after validation, and read later by the dialogs and by submitRequest.
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();

        // Country -2 needs an operator prefix, taken from the typed number. Every other country
        // uses the -1 prefix when looking up rates.
        if (countryId.equals("-2")){
            operatorPrefix = "";
            Cursor prefixCursor= database.getPrefixes(String.valueOf(serviceId), typeCode);
            if(prefixCursor.getCount()> 0){
                prefixList.clear();
                while (prefixCursor.moveToNext()) {
                    prefixList.add(prefixCursor.getString(0));
                }
                prefixes = prefixList.toArray(new String[prefixList.size()]);

                System.out.println("prefixArray =================>>> "+Arrays.toString(prefixes));

                // The longest matching prefix wins, since digits come off the end one at a time.
                // The full number itself is never compared. Example: 01712345678 with prefix "017"
                // is cut to 0171234567, 017123456 and so on, matching at 017. With no match,
                // operatorPrefix stays empty and no rate is found.
                boolean breakPrefix = false;
                String substring = number;
                int length = number.length();

                // Drop trailing digits one by one until the rest matches a known operator prefix
                for (int i = 0; i < length && !breakPrefix; i++) {
                    substring = substring.substring(0, substring.length()-1);
                    for (int j = 0; j < prefixes.length; j++) {
                        if (prefixes[j].equals(substring)) {
                            breakPrefix = true;
                            operatorPrefix = substring;
                            break;
                        }
                    }
                }
            }
        } else {
            operatorPrefix = "-1";
        }

        // Rates are looked up by service, type, prefix and country. If several rows match, the
        // last one sets the cost.
        Cursor rateCursor= database.getRates(String.valueOf(serviceId), typeCode, operatorPrefix, countryId, "-2");
        if(rateCursor.getCount()> 0){
            while (rateCursor.moveToNext()) {
                double rate= rateCursor.getDouble(0);
                double commission= rateCursor.getDouble(1);
                double discount= rateCursor.getDouble(2);
                rateCursor.getInt(3);
                int amountValue = Integer.parseInt(amount);
                // Cost is the amount times the rate, minus the commission percent, plus the
                // discount percent. For example, amount 100, rate 1.0, commission 2 and discount 1
                // give 100 - 2 + 1 = 99.
                cost = (amountValue * rate) - (amountValue * rate * commission / 100) + (amountValue * rate * discount / 100);
            }
            showConfirmDialog();
        } else {
            // With no matching rate, the user is told, and no dialog or request follows.
            Toast toast= Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Text watcher that rewrites the number field's hint to show how many digits the number holds.
     * Text changes in the amount field trigger it too, since it is attached to both inputs.
     */
    private class MobileHintWatcher implements TextWatcher {

        private MobileHintWatcher(View view) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            numberLayout.setHint("Mobile Number         " + numberInput.getText().toString().length());
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
