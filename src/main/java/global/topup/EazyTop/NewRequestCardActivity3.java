/*
 * Runs a screen for buying a prepaid card: it fetches the amounts offered for one operator, lets
 * the user pick an amount, a card type and a PIN, posts the purchase, and then shows, shares or
 * prints the card the server returns. Session values are read from shared preferences and from the
 * launching intent in onCreate, and they stay in fields that later requests read. Both requests
 * encrypt a map of fields with CryptoHelper and send it as one form value next to the user key and
 * device id. Each reply is decrypted before its numeric success code is read. A Bluetooth printer
 * link is opened off the main thread at start, and printReceipt writes to the output stream it
 * leaves behind.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all purchase state in fields, filled in this order: values read in onCreate, then the
 * amount tapped in the grid, then the type and PIN from the dialog, then the card fields from the
 * buy reply. Each later step reads what the earlier ones stored.
 */
public class NewRequestCardActivity3 extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Name of the shared preferences file that holds the session, the server url, the printer
     * choice and the company details read below.
     */
    private String prefName = "MyPref";

    private String brand = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serviceName = "";
    private String countryName = "";
    private String opName = "";
    /**
     * Base server address from preferences; endpoint paths such as /getcardAmount are appended to
     * it.
     */
    private String url = "";
    /**
     * Encrypted payload of the latest request. getParams reads this field rather than a local
     * copy, so it sends whatever loadAmounts or buyCard stored last.
     */
    private String encryptedData = "";
    /**
     * Operator id sent as KEY_OPERATOR; onCreate replaces this default with the intent extra.
     */
    private String operatorId = "0";
    /**
     * Server id of the amount tapped in the grid, taken from amountIds at the same position;
     * buyCard sends this id rather than the displayed value.
     */
    private String selectedAmountId;
    /**
     * PIN the user types in the dialog, sent as KEY_PIN with the purchase.
     */
    private String pin;
    private String operator = "";
    private String amount = "";
    private String serial = "";
    /**
     * PIN of the purchased card as returned by the server, kept apart from pin, which holds the
     * user's own entry.
     */
    private String cardPin = "";
    private String buyDate = "";
    private String expireDate = "";
    private String usageDesc = "";
    /**
     * Label of the checked radio button, shown in the card dialog; the server receives the button
     * id instead.
     */
    private String typeName;

    private EditText pinEditText;
    private ProgressDialog progressDialog;
    private TextInputLayout pinLayout;
    private NetworkChecker networkChecker;
    private Boolean isConnected = false;
    private int userType;
    private int posId;
    /**
     * A value of 1 shows the secure icon in the toolbar; any other value shows the no-security
     * icon.
     */
    private int lockStatus;
    private int serviceId;

    private SharedPreferences prefs;
    private GridLayoutManager gridLayoutManager;

    private RecyclerView amountRecycler;
    private ArrayList<RechargeAmountItem> amountItems;
    /**
     * Runs parallel to amountValues and amountItems: index i of each comes from the same JSON
     * entry, so a grid position maps straight to a server id.
     */
    private String[] amountIds;
    private String[] amountValues;
    private RechargeAmountAdapter amountAdapter;

    private RadioGroup typeRadioGroup;
    private AlertDialog pinDialog;
    /**
     * Id of the checked radio button, which is a type id from the local database, or -1 when
     * nothing is checked.
     */
    private int selectedRadioId;
    /**
     * Type ids and names read from the database for serviceId, kept in matching order. Both lists
     * are cleared each time the dialog opens, so types are not repeated.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private List<String> selectedNames = new ArrayList<>();
    /**
     * Array copies of selectedIds and selectedNames, used to build the radio buttons.
     */
    private Integer[] radioIds;
    private String[] radioNames;

    private DatabaseHelper dbHelper;

    /**
     * Company name printed at the top of the receipt and placed at the top of the shared text.
     */
    private String serverBrand="";
    private String address = "";
    private String fullName="";

    //for printer
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;
    /**
     * Stream to the printer. It stays null when no printer is saved, Bluetooth is off or the
     * connection fails, and printReceipt treats null as no printer set.
     */
    private OutputStream outputStream;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session comes from preferences and the chosen service and operator come from the
        // intent; both must be in place before loadAmounts and the dialogs run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_card_3);

        dbHelper = new DatabaseHelper(this);
        amountItems = new ArrayList<>();

        getSharedPreferences(prefName, MODE_PRIVATE).edit();
        prefs = getSharedPreferences(prefName, MODE_PRIVATE);

        // When a key is absent, posId falls back to 0 and the string values without a default fall
        // back to null.
        posId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        url = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);
        serverBrand = prefs.getString("KEY_server_brand", "");
        address = prefs.getString("KEY_address", "");
        fullName = prefs.getString("KEY_fullName", "");

        Intent intent = getIntent();
        // userKey is passed on to SessionTracker, ActivityLogger, every request body and the home
        // intent.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        operatorId = intent.getStringExtra("KEY_opId");
        countryName = intent.getStringExtra("KEY_countryName");
        opName = intent.getStringExtra("KEY_opName");


        // Builds two tabs: the first shows the purchase content under the service name, the second
        // a reports panel.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(serviceName);
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(serviceName);
        tabHost.addTab(tabSpec);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabHost.addTab(tabSpec2);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView image = toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus == 1) {
            image.setImageResource(R.drawable.secure);
        } else {
            image.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The up arrow goes to the home screen through backButton instead of simply finishing this
        // activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton();
            }
        });

        // A single non-cancelable progress dialog is shared by both requests; every response and
        // error path dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Connectivity is checked once here; showPinDialog checks it again each time it opens.
        networkChecker = new NetworkChecker(getApplicationContext());
        isConnected = networkChecker.isConnected();

        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        // Amounts appear as a grid of three columns.
        gridLayoutManager = new GridLayoutManager(this, 3);
        amountRecycler = findViewById(R.id.recycler_view_card_amount);
        amountRecycler.setHasFixedSize(true);
        amountRecycler.setLayoutManager(gridLayoutManager);

        // Without a connection the grid stays empty, so no amount can be tapped and no purchase
        // can start.
        if (isConnected) {
            loadAmounts();

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        amountRecycler.addOnItemTouchListener(new RecyclerClickHelper(this, new RecyclerClickHelper.ClickCallback() {
            @Override
            public void onItemClick(View v, final int position) {
                // The tapped position indexes amountIds, which holds the id of the amount shown at
                // that same grid position.
                selectedAmountId = amountIds[position];
                showPinDialog();
            }
        }));

        // The printer connects in the background because opening a Bluetooth socket blocks until
        // it links or fails.
        new PrinterInitTask().execute();


    }

    /**
     * Closing the socket also closes its output stream and lets go of the printer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the home screen as the only activity in a new task, passing the user key on to it.
     */
    private void backButton(){
        Intent callHome = new Intent(NewRequestCardActivity3.this, SecondActivity.class);
        callHome.putExtra("KEY_userKey", userKey);
        callHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(callHome);
    }

    /**
     * Fetches the amounts for operatorId and fills the grid. For example, a reply with success 1
     * and amounts [{id "7", amount "10"}, {id "9", amount "20"}] gives amountIds {"7","9"},
     * amountValues {"10","20"} and two grid cells, so tapping the second cell selects id "9".
     */
    private void loadAmounts() {

        // What gets encrypted is the map's toString form (braces around key=value pairs), not
        // JSON.
        Map<String, String> obj = new HashMap<>();
        obj.put("KEY_USERNAME", userName);
        obj.put("KEY_OPERATOR", operatorId);

        try {
            CryptoHelper crypto = new CryptoHelper();
            byte[] encryptedBytes = crypto.encrypt(obj.toString());
            encryptedData = CryptoHelper.encode(encryptedBytes);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        String postUrl = url + "/getcardAmount";

        // The reply body is an encrypted string; it is decrypted and parsed as a JSON object that
        // holds an integer success field.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, postUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    CryptoHelper crypto = new CryptoHelper();
                    byte[] decryptedData = crypto.decrypt(response);
                    String decryptedMessage = new String(decryptedData);
                    JSONObject jsonObject = new JSONObject(decryptedMessage);

                    int success = jsonObject.getInt("success");

                    // A success value of 1 carries an amount array of objects, each with id and
                    // amount strings.
                    if (success == 1) {
                        JSONArray result = jsonObject.getJSONArray("amount");

                        // The arrays are sized to the reply, while amountItems is appended to;
                        // loadAmounts runs once from onCreate, so that list starts empty.
                        amountIds = new String[result.length()];
                        amountValues = new String[result.length()];

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject amountObj = result.getJSONObject(i);
                            amountIds[i] = amountObj.getString("id");
                            amountValues[i] = amountObj.getString("amount");
                            // Only the display value goes into the grid item; the matching id
                            // stays in amountIds.
                            amountItems.add(new RechargeAmountItem(amountValues[i]));
                        }

                        amountAdapter = new RechargeAmountAdapter(NewRequestCardActivity3.this, amountItems);
                        amountRecycler.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();


                        TextView tvAmount = findViewById(R.id.tv_amount);
                        // The title reads "country > operator > Choose Amount:" when the country
                        // name is usable. A null, blank or literal "null" country drops that
                        // prefix and leaves "operator > Choose Amount:".
                        String titleText = isValidText(countryName)
                                ? countryName + " > " + opName + " > Choose Amount:" : opName + " > Choose Amount:";
                        tvAmount.setText(titleText);

                    } else if (success == 0) {
                        // For success 0, the server's error text is shown and the screen stays
                        // open.
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {
                        // Codes 2 and 3 and any unknown value send the user to FakeActivity in a
                        // fresh task, which clears this screen; code 3 differs only in its toast
                        // text.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A failure to decrypt, to parse JSON or to find a key lands here and shows
                    // the exception text.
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
                // The form body holds the user key and device id in plain form, plus the encrypted
                // payload.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Timeout is 120000 ms with one retry. With Volley's default backoff multiplier of 1, the
        // retry waits up to 240000 ms, so a silent server can keep the progress dialog up for
        // about six minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds and shows the dialog for choosing a card type and entering the PIN. Both the Yes
     * button and the keyboard Done action validate the input, store pin, selectedRadioId and
     * typeName, close the dialog and call buyCard.
     */
    private void showPinDialog() {
        networkChecker = new NetworkChecker(getApplicationContext());
        isConnected = networkChecker.isConnected();
        LayoutInflater inflater;
        selectedIds.clear();
        selectedNames.clear();

        // Types come from the local database for the current service; column 0 holds the id and
        // column 1 the display name.
        Cursor cursor = dbHelper.getTypes(String.valueOf(serviceId));

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);

                selectedIds.add(id);
                selectedNames.add(name);
            }
        }
        cursor.close();

        if (isConnected) {
            inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_card_pin, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(dialogView);

            alertDialogBuilder.setCancelable(false);

            typeRadioGroup = dialogView.findViewById(R.id.radiogroup);

            if (selectedIds.size() > 0) {
                radioIds = selectedIds.toArray(new Integer[selectedIds.size()]);
                radioNames = selectedNames.toArray(new String[selectedNames.size()]);

                for (int i = 0; i < radioIds.length; i++) {
                    RadioButton radioButton = new RadioButton(NewRequestCardActivity3.this);
                    // The button id is set to the type id, so the group's checked id is the type
                    // that is later sent to the server.
                    radioButton.setId(radioIds[i]);
                    radioButton.setText(radioNames[i]);
                    // Type id 1 is checked by default when present, else the first type (after
                    // the loop).
                    if (radioIds[i] == 1) {
                        radioButton.setChecked(true);
                    } else {
                        radioButton.setChecked(false);
                    }

                    // A single type is forced on and locked, so the user cannot uncheck the only
                    // choice.
                    if (radioIds.length == 1) {
                        radioButton.setChecked(true);
                        radioButton.setEnabled(false);
                    }

                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    // A right margin of 20 pixels spaces out the buttons placed side by side.
                    params.setMargins(0, 0, 20, 0);
                    typeRadioGroup.addView(radioButton, params);
                }
                // RadioGroup returns -1 when no button is checked. With only types 3 and 5
                // present, neither has id 1, so type 3 gets checked here.
                if (typeRadioGroup.getCheckedRadioButtonId() == -1) {
                    typeRadioGroup.check(radioIds[0]);
                }
            }

            pinEditText = dialogView.findViewById(R.id.et_pin);
            pinLayout = dialogView.findViewById(R.id.input_layout_pin);

            // Validates on every edit, so the error appears as soon as the field is emptied and
            // clears at the first non-blank character.
            pinEditText.addTextChangedListener(new PinTextWatcher(pinEditText));

            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // closed the dialog box and do nothing
                            pinDialog.cancel();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        }
                    });

            // This empty listener only makes the dialog create the button. The real handler is
            // attached after show, so that a failed check can keep the dialog open.
            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            //required for keyboard popping up
            pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Posting defers the keyboard request until after the current layout pass,
                    // once the field is attached and focused.
                    pinEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            pinEditText.requestFocus();

            pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is handled; any other action returns false so the
                    // system applies its default.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!validatePin()) {
                            // Returning false on a blank PIN leaves the dialog open with the error
                            // shown.
                            return false;
                        }
                        pin = pinEditText.getText().toString();
                        pinDialog.cancel();

                        selectedRadioId = typeRadioGroup.getCheckedRadioButtonId();
                        if (selectedRadioId == -1) {
                            Toast.makeText(getApplicationContext(), "Select Type.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // The button is looked up in the dialog's view, where it was created with
                        // the type id.
                        RadioButton selectedRadioButton = dialogView.findViewById(selectedRadioId);
                        typeName = selectedRadioButton.getText().toString();

                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        if (isConnected) {
                            buyCard();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }

                        handled = true;
                    }
                    return handled;
                }
            });

            // create alert dialog
            pinDialog = alertDialogBuilder.create();

            // show it
            pinDialog.show();
            // getButton returns the button only after show, which is why this handler is attached
            // here. Unlike the builder's listener, it does not close the dialog on its own.
            pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!validatePin()) {
                        return;
                    }

                    selectedRadioId = typeRadioGroup.getCheckedRadioButtonId();
                    // With no types in the database the group is empty, so -1 comes back and the
                    // dialog stays open with a prompt.
                    if (selectedRadioId == -1) {
                        Toast.makeText(getApplicationContext(), "Select Type.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RadioButton selectedRadioButton = dialogView.findViewById(selectedRadioId);
                    typeName = selectedRadioButton.getText().toString();

                    pin = pinEditText.getText().toString();
                    // The dialog closes only after both the PIN and the type have passed.
                    pinDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // isConnected holds the value read when the dialog opened, not at this click.
                    if (isConnected) {
                        buyCard();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });


        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false for an empty or whitespace-only PIN, shows the error and puts focus back in
     * the field; otherwise it clears the error. For example, "  " fails, while " 12" passes, and
     * the untrimmed text is what gets stored in pin.
     */
    private boolean validatePin() {
        if (pinEditText.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            requestFocusAndShowKeyboard(pinEditText);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Posts the purchase for the chosen amount id, type id and PIN. On success it stores the
     * returned card in fields and shows it in a dialog with OK, Print and Send actions.
     */
    private void buyCard() {

        Map<String, String> obj = new HashMap<>();
        obj.put("KEY_USERNAME", userName);
        // Numbers are sent as decimal text, because every value in the payload map is a string.
        obj.put("KEY_USERLEVEL", String.valueOf(userType));
        obj.put("KEY_SERVICE", String.valueOf(serviceId));
        obj.put("KEY_OPERATOR", operatorId);
        obj.put("KEY_AMOUNT", selectedAmountId);
        // KEY_TYPE carries the checked button id and KEY_AMOUNT the server's amount id, not the
        // displayed amount.
        obj.put("KEY_TYPE", String.valueOf(selectedRadioId));
        obj.put("KEY_PIN", pin);

        try {
            CryptoHelper crypto = new CryptoHelper();
            byte[] encryptedBytes = crypto.encrypt(obj.toString());
            encryptedData = CryptoHelper.encode(encryptedBytes);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        // Uses the same body layout, progress dialog and status handling as loadAmounts.
        String postUrl = url + "/buyCard";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, postUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    CryptoHelper crypto = new CryptoHelper();
                    byte[] decryptedData = crypto.decrypt(response);
                    // The decrypted bytes become text through the platform default charset.
                    String decryptedMessage = new String(decryptedData);
                    JSONObject jsonObject = new JSONObject(decryptedMessage);

                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        // A success value of 1 carries a card object. Its seven string fields are
                        // copied into activity fields, which printReceipt and shareCard read
                        // later.
                        JSONObject card = jsonObject.optJSONObject("card");

                            operator = card.getString("operator");
                            amount = card.getString("amount");
                            serial = card.getString("serial");
                            cardPin = card.getString("pin");
                            buyDate = card.getString("buy_date");
                            expireDate = card.getString("expire_date");
                            usageDesc = card.getString("usage_desc");

                        Toast.makeText(getApplicationContext(), "Buy card successfully", Toast.LENGTH_SHORT).show();

                        // The card dialog cannot be closed by back or an outside touch; each of
                        // its three buttons closes it.
                        final Dialog dialog = new Dialog(NewRequestCardActivity3.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_prepaidcard);
                        dialog.setCancelable(false);

                        dialog.show();

                        TextView tvOperator = dialog.findViewById(R.id.text_operator);
                        TextView tvType = dialog.findViewById(R.id.text_type);
                        TextView tvAmount = dialog.findViewById(R.id.text_amount);
                        TextView tvSerial = dialog.findViewById(R.id.text_serial);
                        TextView tvPin = dialog.findViewById(R.id.text_pin);
                        TextView tvExpireDate = dialog.findViewById(R.id.tv_expire_date);
                        TextView tvUse = dialog.findViewById(R.id.tv_use);

                        tvOperator.setText(operator);
                        // The type label comes from the dialog choice, not from the reply.
                        tvType.setText(typeName);
                        tvAmount.setText(amount);
                        tvSerial.setText(serial);
                        tvPin.setText(cardPin);
                        tvExpireDate.setText(expireDate);
                        tvUse.setText(usageDesc);

                        final Button okButton = dialog.findViewById(R.id.btn_ok);
                        final Button printButton = dialog.findViewById(R.id.btn_print);
                        final Button sendButton = dialog.findViewById(R.id.btn_send);

                        SharedPreferences company = getSharedPreferences(prefName, MODE_PRIVATE);
                        company.getString("KEY_server_brand", "");
                        company.getString("KEY_address", "");


                        // OK returns to the home screen in a new task, which removes this screen.
                        okButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                Intent callTop = new Intent(NewRequestCardActivity3.this, SecondActivity.class);
                                callTop.putExtra("KEY_userKey", userKey);
                                callTop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(callTop);

                            }
                        });
                        // Print and Send close the dialog but leave the user on this screen, with
                        // the card fields still set.
                        printButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                printReceipt();

                            }
                        });
                        sendButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                shareCard();

                            }
                        });


                    } else if (success == 0) {
                        // Status codes are handled as in loadAmounts: 0 shows the server text,
                        // while 2, 3 and unknown codes move the user to FakeActivity.
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A reply without a card object, or missing any of the seven keys, fails here
                    // and shows the exception; no card dialog opens.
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
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms as in loadAmounts, but no retry: a resent POST could buy a second card.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Builds a plain-text summary of the last bought card, including its PIN, and offers it
     * through the system chooser to any app that accepts text.
     */
    private void shareCard() {

        String shareBody = serverBrand + "\n" +
                "Operator: " + operator + "\n" +
                "Amount: " + amount + "\n" +
                "Refer ID: " + serial + "\n" +
                "PIN: " + cardPin + "\n" +
                "Ex Date: " + expireDate + "\n" +
                "Buy Date: " + buyDate + "\n" +
                "Use: " + usageDesc;

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Runs validatePin again after each change to the PIN field. The switch on the view id ties it
     * to et_pin, so it does nothing when attached to any other view.
     */
    private class PinTextWatcher implements TextWatcher {

        private View targetView;

        private PinTextWatcher(View view) {
            this.targetView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (targetView.getId()) {
                case R.id.et_pin:
                    validatePin();
                    break;
            }
        }
    }

    /**
     * Asks for the keyboard to stay visible for this window, but only when the view accepted
     * focus.
     */
    private void requestFocusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

// for printer implementation functions

    private void connectPairedPrinter(String printerId,String printerName) {
        // Searches the paired devices for one whose string form equals printerId and whose name
        // equals printerName, then connects to the first match. For BluetoothDevice that string
        // form is the hardware address. Any exception is dropped, leaving outputStream as it was.
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size()>0){
                for (BluetoothDevice pDevice:pairedDevices){
                    // Both the stored id and the stored name must match, so a paired printer whose
                    // name has changed is not picked.
                    if (String.valueOf(pDevice).equals(printerId) && pDevice.getName().equals(printerName)) {
                        bluetoothDevice=pDevice;
                        connectToDevice(bluetoothDevice);
                        break;
                    }
                }
            }
        }catch (Exception ignored){}
    }

    /**
     * Opens an RFCOMM socket to the device for the fixed service UUID. connect blocks until the
     * link is made or fails, which is why this runs on the background task.
     */
    private void connectToDevice(BluetoothDevice bDevice) {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            bluetoothSocket = bDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
        } catch (Exception e) {
            // On failure the stream is set to null, so printReceipt reports that no printer is
            // set.
            outputStream = null;
        }
    }

    /**
     * Returns true only for text that is non-null, not blank and not the literal word "null". For
     * example, " " and "null" give false, and "Main St" gives true.
     */
    private boolean isValidText(String str) {
        return !(str == null || str.trim().isEmpty() || str.trim().length() <= 0 || str.equals("null"));
    }

    /**
     * Connects only when both printer keys are saved and the device has a Bluetooth adapter that
     * is switched on; otherwise it returns and leaves outputStream null.
     */
    private void initPrinter() {
        if (prefs.contains("printer_id") && prefs.contains("printer_name")) {
            String printerId = prefs.getString("printer_id", "");
            String printerName = prefs.getString("printer_name", "");

            // getDefaultAdapter returns null on hardware without Bluetooth.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
                if (bluetoothAdapter.isEnabled())
                    connectPairedPrinter(printerId,printerName);

        }
    }

    /**
     * Calls initPrinter on a worker thread. The stream it sets there is read later on the main
     * thread when the user prints.
     */
    private class PrinterInitTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            initPrinter();
            return "ok";
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

    /**
     * Writes the receipt for the last bought card to the printer stream, line by line: the company
     * name in large centered text, the address if usable, the date, POS id and operator name, then
     * the card details. PrinterCommands alignment and size bytes precede each line.
     */
    private void printReceipt() {
        if (outputStream != null) {
            Toast.makeText(NewRequestCardActivity3.this, "Printing...", Toast.LENGTH_SHORT).show();
            // Formats the date as day/month/four-digit year with a 12-hour clock and an AM/PM
            // marker. The time is taken at print time, not at purchase.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            Date date = new Date();
            try {
                // String bytes use the platform default charset, which is UTF-8 on Android.
                outputStream.write("\n".getBytes());
                outputStream.write(PrinterCommands.ALIGN_CENTER);
                outputStream.write(PrinterCommands.TEXT_LARGE);
                outputStream.write(serverBrand.getBytes());
                outputStream.write("\n".getBytes());

                // The address line is skipped when the address is blank, missing or the text
                // "null".
                if (isValidText(address)) {
                    outputStream.write(PrinterCommands.ALIGN_CENTER);
                    outputStream.write(PrinterCommands.TEXT_NORMAL);
                    outputStream.write(address.getBytes());
                    outputStream.write("\n".getBytes());
                }

                //line break
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                outputStream.write("\n".getBytes());
                //date&time
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Date & Time: " + dateFormat.format(date)).getBytes());
                outputStream.write("\n".getBytes());
                //posId
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                // posId is the int stored under KEY_id, or 0 when that key is absent.
                outputStream.write(("POS ID: " + posId).getBytes());
                outputStream.write("\n".getBytes());
                //operator name
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                // This line shows fullName from preferences; the card's own operator follows
                // later, under Details.
                outputStream.write(("Operator Name: " + fullName).getBytes());
                outputStream.write("\n".getBytes());
                //line break
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                outputStream.write("\n".getBytes());
                //details
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write("Details".getBytes());
                outputStream.write("\n".getBytes());
                //line break
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                outputStream.write("\n".getBytes());
                //operator
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                // The card's operator is printed on its own line, without a label.
                outputStream.write(operator.getBytes());
                outputStream.write("\n".getBytes());
                //pin
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("PIN: " + cardPin).getBytes());
                outputStream.write("\n".getBytes());
                //amount
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Amount: " + amount).getBytes());
                outputStream.write("\n".getBytes());
                //serial
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Refer ID: " + serial).getBytes());
                outputStream.write("\n".getBytes());
                //expire
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Ex Date: " + expireDate).getBytes());
                outputStream.write("\n".getBytes());
                //buy date
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Buy Date: " + buyDate).getBytes());
                outputStream.write("\n".getBytes());
                //line break
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                outputStream.write("\n".getBytes());
                //description
                outputStream.write(PrinterCommands.ALIGN_LEFT);
                outputStream.write(PrinterCommands.TEXT_NORMAL);
                outputStream.write(("Use: " + usageDesc).getBytes());
                outputStream.write("\n".getBytes());
                // Trailing blank lines advance the paper after the last line of text.
                outputStream.write("\n".getBytes());

                outputStream.write("\n".getBytes());
            } catch (Exception e) {
                // A write failure shows the same message as a missing printer; any lines already
                // written stay printed.
                Toast.makeText(NewRequestCardActivity3.this, "Please Set Printer", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(NewRequestCardActivity3.this, "Please Set Printer", Toast.LENGTH_SHORT).show();
        }
    }

}
