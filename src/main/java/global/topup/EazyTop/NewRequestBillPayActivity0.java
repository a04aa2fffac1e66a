/*
 * Collects a bill payment for one service and provider, checks it against amount limits stored on
 * the device, confirms it in one or two dialogs, and posts it encrypted to the server. onCreate
 * reads session values from SharedPreferences and the launching intent, and service options from
 * the local database. It then either shows the provider passed in or fetches one with
 * loadProviders. The pay button, or the done/next key on the customer field, runs
 * validateAndConfirm, then showConfirmDialog, then showPinDialog when a PIN, NID or sender is
 * needed, and finally submitBillPay. Both network calls write the shared encryptedData field just
 * before queuing, and getParams reads it when Volley builds the body.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestBillPayActivity0 extends AppCompatActivity {

    private TextInputLayout accNoLayout;
    private TextInputLayout accNameLayout;
    private TextInputLayout areaNameLayout;
    private TextInputLayout amountLayout;
    private EditText accNoInput;
    private EditText accNameInput;
    private EditText areaNameInput;
    private EditText amountInput;
    private EditText descInput;
    private EditText customerInput;
    private Button payButton;
    private String brand = "", userKey = "", userName = "", deviceId = "";
    private String serviceName = "", baseUrl = "";
    private String providerId = "", providerName = "", nid = "", senderName = "";
    private String pin = "", accountName = "", accountNumber = "";
    /**
     * Filled from the form by validateAndConfirm and sent by submitBillPay; an optional field that
     * is off or left blank is sent as "N/A".
     */
    private String areaName = "", amount = "", note = "",mobile="";
    /**
     * serviceLimits is a JSON object keyed by type id, with "-1" as the fallback key. reqFields is
     * a JSON object whose "ac_name" and "area_name" values switch on the optional form fields.
     */
    private String serviceLimits = "", reqFields = "";
    private int userId = 0, userLevel = 0, serviceId = 0;
    /**
     * Both stay 0 until a limits entry with both "min" and "max" is found. At 0, the bound check
     * gives way to the simpler amount checks in validateMinAmount and validateMaxAmount.
     */
    private int minAmount=0, maxAmount=0;
    /**
     * The PIN, NID and sender flags are tested with == 1, while the account-name and area-name
     * flags are tested with > 0.
     */
    private int pinRequired = 0, nidRequired = 0, senderRequired = 0, lockFlag = 0,
            accNameRequired = 0, areaNameRequired = 0;
    private Toolbar toolbar;
    private NetworkChecker connectionChecker;
    private ProgressDialog progressDialog;
    /**
     * Holds the encoded ciphertext of the current request. It is overwritten by each of
     * submitBillPay and loadProviders before they queue their request.
     */
    private String encryptedData = "";
    /**
     * Checked once in onCreate and not updated later, so the pay button acts on the connection
     * state from when the screen opened.
     */
    private Boolean isOnline = false;
    private DatabaseHelper dbHelper;
    private String[] providerNames, providerCodes;

    /**
     * Wires up the screen. The service option row must be read here, before any click, because
     * validateAndConfirm and the dialogs depend on the flags and limits it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_bill_pay_0);

        dbHelper = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        // Missing string keys come back null and missing int keys come back 0.
        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sp.getInt("KEY_id", 0);
        userName = sp.getString("KEY_userName", null);
        userLevel = sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null);
        brand = sp.getString("KEY_brand", null);
        sp.getString("KEY_balance", null);
        // Prefixed to "/billPayReq" and "/billProviders" to form both request URLs.
        baseUrl = sp.getString("KEY_url", null);
        lockFlag = sp.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Sent as KEY_USERKEY on every request and passed back to SecondActivity when navigating
        // home.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        providerId = intent.getStringExtra("KEY_providerId");
        providerName = intent.getStringExtra("KEY_providerName");


        // The TabHost is found with findViewById, so setup() must run before addTab or adding tabs
        // fails.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        final TabHost.TabSpec spec1 = tabHost.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
        tabHost.addTab(spec1);

        final TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        // installs the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView iconsImgView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A KEY_lock value of 1 shows the secure icon; any other value shows the no-security icon.
        iconsImgView.setImageResource(lockFlag == 1 ? R.drawable.secure : R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Clears the task and starts SecondActivity fresh, so pressing back from there cannot
        // return to this form.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRequestBillPayActivity0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        accNoLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_no);
        accNameLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_name);
        areaNameLayout = (TextInputLayout) findViewById(R.id.input_layout_area_name);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        TextInputLayout descLayout = (TextInputLayout) findViewById(R.id.input_layout_desc);

        accNoInput = (EditText) findViewById(R.id.input_acc_no);
        accNameInput = (EditText) findViewById(R.id.input_acc_name);
        areaNameInput = (EditText) findViewById(R.id.input_area_name);
        amountInput = (EditText) findViewById(R.id.input_amount);
        descInput = (EditText) findViewById(R.id.input_desc);
        customerInput = (EditText) findViewById(R.id.input_customer);
        payButton = (Button) findViewById(R.id.btn_bill_pay);

        accNoInput.addTextChangedListener(new RequiredFieldWatcher(accNoInput));
        accNameInput.addTextChangedListener(new RequiredFieldWatcher(accNameInput));
        areaNameInput.addTextChangedListener(new RequiredFieldWatcher(areaNameInput));
        amountInput.addTextChangedListener(new RequiredFieldWatcher(amountInput));

        // Both objects are built with this activity and the user key, and no reference to either
        // is kept.
        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        // Columns 0 to 3 are read as the PIN flag, NID flag, sender flag and limits JSON. If
        // several rows come back, the last row's values win. With no row, the flags stay 0 and
        // serviceLimits stays "", so no extra dialog appears and no limits are applied.
        Cursor transInfo = dbHelper.getServiceOptions(String.valueOf(serviceId));
        if (transInfo.getCount() > 0) {

            while (transInfo.moveToNext()) {
                pinRequired = transInfo.getInt(0);
                nidRequired = transInfo.getInt(1);
                senderRequired = transInfo.getInt(2);
                serviceLimits = transInfo.getString(3);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        // Closed on both branches, after the values have been copied out.
        transInfo.close();

        // Lets the keyboard's done or next key on the last field submit the form through the same
        // button path, including its online check.
        customerInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {

                    payButton.performClick();
                    return true;
                }
                return false;
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isOnline) {
                    validateAndConfirm();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When both extras contain "no", no provider was passed in and one is fetched from the
        // server. Otherwise the passed provider is shown, and its KEY_reqFields extra decides
        // which optional fields appear.
        if (providerId.contains("no") && providerName.contains("no")) {

            if (isOnline) {
                loadProviders();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } else {

            TextView providerContainer = (TextView) findViewById(R.id.tv_provider);
            providerContainer.setText("Provider Name: " + providerName);

            // For example, {"ac_name":1,"area_name":0} sets accNameRequired to 1 and shows the
            // account-name field. The area field keeps whatever visibility the layout gives it,
            // because only values > 0 change it.
            reqFields = intent.getStringExtra("KEY_reqFields");

            if (isNotNullOrEmpty(reqFields)) {

                try {

                        // If the JSON is malformed, the error is printed and both flags keep their
                        // current values.
                        JSONObject jsonObject = new JSONObject(reqFields);

                        if (jsonObject.has("ac_name")) {
                            accNameRequired = jsonObject.getInt("ac_name");
                        }

                        if (jsonObject.has("area_name")) {
                            areaNameRequired = jsonObject.getInt("area_name");
                        }
                    } catch (Throwable e) {
                        System.out.println("Throwable =================>>> " + e);
                    }

                    if (accNameRequired > 0) {
                        accNameLayout.setVisibility(View.VISIBLE);
                    }

                    if (areaNameRequired > 0) {
                        areaNameLayout.setVisibility(View.VISIBLE);
                    }

            } else {

                // An empty, blank or "null" reqFields hides both optional fields.
                accNameLayout.setVisibility(View.GONE);
                areaNameLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Moves focus to the field that failed validation. It asks the window to keep the soft
     * keyboard visible only if the view actually took focus.
     */
    private void requestFocusAndShowKeyboard(View view) {

        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Whitespace-only input counts as empty. When the field passes, setErrorEnabled(false) clears
     * any error left from an earlier attempt.
     */
    private boolean validateAccountNumber() {

        if (accNoInput.getText().toString().trim().isEmpty()) {
            accNoLayout.setError("Enter Account Number/ID");
            requestFocusAndShowKeyboard(accNoInput);
            return false;
        } else {
            accNoLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Returns true only for a non-null, non-blank string that is not exactly "null". For example,
     * " " gives false and "null" gives false, but " null" gives true because the "null" comparison
     * uses the untrimmed string.
     */
    private boolean isNotNullOrEmpty(String str) {

        if (str != null && !str.trim().isEmpty() && str.trim().length() > 0 && !str.equals("null")) {
            return true;
        }

        return false;
    }

    /**
     * With a minimum set, blank input counts as 0 and fails. For example, with min 50, "30" fails
     * and "50" passes. Without a minimum, the amount must be non-blank and above 0. In both cases
     * the text must parse as an int, since parseInt throws otherwise.
     */
    private boolean validateMinAmount() {

        if (minAmount > 0) {

            int amount = 0;
            if (isNotNullOrEmpty(amountInput.getText().toString().trim())){
                amount = Integer.parseInt(amountInput.getText().toString());
            }

            if (amount >= minAmount) {
                amountLayout.setErrorEnabled(false);
            } else {
                amountLayout.setError("Minimum Amount " + minAmount);
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }

        } else {

            if (!(isNotNullOrEmpty(amountInput.getText().toString().trim())  && Integer.parseInt(amountInput.getText().toString()) > 0)) {
                amountLayout.setError("Enter valid Amount1");
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * With a maximum set, the amount must not exceed it; for example, with max 5000, "6000" fails
     * and "5000" passes. Without a maximum, only a non-blank amount is required. It runs after
     * validateMinAmount, so a positive amount has already been checked when no minimum is set.
     */
    private boolean validateMaxAmount() {

        if (maxAmount > 0) {

            int amount = 0;
            if (isNotNullOrEmpty(amountInput.getText().toString().trim())){
                amount = Integer.parseInt(amountInput.getText().toString());
            }

            if (amount <= maxAmount) {
                amountLayout.setErrorEnabled(false);
            } else {
                amountLayout.setError("Maximum Amount " + maxAmount);
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }

        } else {

            if (!isNotNullOrEmpty(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Called only when areaNameRequired > 0; whitespace-only input counts as empty.
     */
    private boolean validateAreaName() {

        if (areaNameInput.getText().toString().trim().isEmpty()) {
            areaNameLayout.setError("Enter Area Name");
            requestFocusAndShowKeyboard(areaNameInput);
            return false;
        } else {
            areaNameLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Called only when accNameRequired > 0; whitespace-only input counts as empty.
     */
    private boolean validateAccountName() {

        if (accNameInput.getText().toString().trim().isEmpty()) {
            accNameLayout.setError("Enter Account Name");
            requestFocusAndShowKeyboard(accNameInput);
            return false;
        } else {
            accNameLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Closes the form without submitting anything. The (View) parameter matches the form
     * android:onClick handlers take.
     */
    public void cancelBillPay(View view) {

        finish();
    }

    /**
     * Sets the amount limits first, then checks the form in a fixed order, stopping at the first
     * failure so focus lands on that field. Then it copies the input into fields and opens the
     * confirmation dialog.
     */
    public void validateAndConfirm() {

        // For each type id of the service, the limits come from that id's entry or from "-1". For
        // example, with {"3":{"min":10,"max":500},"-1":{"min":20,"max":1000}}, type 3 gives 10/500
        // and type 7 gives 20/1000. If several rows match, the last one wins. With no match,
        // minAmount and maxAmount keep their earlier values.
        Cursor typeCursor = dbHelper.getTypes(String.valueOf(serviceId));
        if (typeCursor.getCount() > 0) {
            while (typeCursor.moveToNext()) {
                int id = typeCursor.getInt(0);

                // Strings of four characters or fewer, such as "", "{}" or "null", are skipped
                // without parsing.
                if (serviceLimits.length() > 4) {
                    try {

                        JSONObject limits = new JSONObject(serviceLimits);

                        // limits for this id, else the "-1" default entry
                        if (limits.has(String.valueOf(id))) {

                            JSONObject innerObj = limits.optJSONObject(String.valueOf(id));

                            if ( innerObj.has("min") && innerObj.has("max")) {
                                minAmount = innerObj.getInt("min");
                                maxAmount = innerObj.getInt("max");
                            }

                        } else if(limits.has("-1")){

                            JSONObject innerObj = limits.optJSONObject("-1");

                            if ( innerObj.has("min") && innerObj.has("max")) {
                                minAmount = innerObj.getInt("min");
                                maxAmount = innerObj.getInt("max");
                            }
                        }


                    } catch (Throwable e) {
                        System.out.println("Throwable =================>>> " + e);
                    }
                }
            }
        }

        // providerId must be all digits and at least 1. For example, "no" stops here, and so does
        // "0".
        if (!providerId.matches("\\d+") || Integer.parseInt(providerId) < 1) {
            Toast.makeText(getApplicationContext(), "No Provider.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Account number comes first, then the minimum and maximum amount checks, then the
        // optional name and area fields, but only when they are switched on.
        if (!validateAccountNumber()) {
            return;
        }

        if (!validateMinAmount()) {
            return;
        }

        if (!validateMaxAmount()) {
            return;
        }

        if (accNameRequired > 0) {
            if (!validateAccountName()) {
                return;
            }
        }

        if (areaNameRequired > 0) {
            if (!validateAreaName()) {
                return;
            }
        }

        // These copies are what showConfirmDialog displays and submitBillPay sends, so later edits
        // to the form have no effect until the next validation.
        accountNumber = accNoInput.getText().toString();
        amount = amountInput.getText().toString();
        note = descInput.getText().toString();
        mobile = customerInput.getText().toString();

        if (accNameRequired > 0) {
            accountName = accNameInput.getText().toString();
        }else{
            accountName = "N/A";
        }

        if (areaNameRequired > 0) {
            areaName = areaNameInput.getText().toString();
        }else{
            areaName = "N/A";
        }

        // An empty customer mobile is sent as "N/A", the same as the optional account and area
        // fields.
        if (mobile.length()<1){
            mobile = "N/A";
        }

        showConfirmDialog();
    }

    /**
     * Shows the values captured by validateAndConfirm. The dialog is not cancelable, so only its
     * two buttons close it. Cancel leaves the form as it was for editing.
     */
    private void showConfirmDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_bill_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        TextView providerContainer = (TextView)dialog.findViewById(R.id.text_provider) ;
        TextView accNumberContainer = (TextView)dialog.findViewById(R.id.text_acc_number) ;
        TextView accNameContainer = (TextView)dialog.findViewById(R.id.text_acc_name) ;
        TextView areaNameContainer = (TextView)dialog.findViewById(R.id.text_area_name) ;
        TextView amountContainer = (TextView)dialog.findViewById(R.id.text_amount) ;
        TextView descContainer = (TextView)dialog.findViewById(R.id.text_desc) ;
        TextView customerContainer = (TextView)dialog.findViewById(R.id.text_mobile) ;

        Button okBtn = (Button)dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = (Button)dialog.findViewById(R.id.btn_cancel);

        providerContainer.setText(providerName);
        accNumberContainer.setText(accountNumber);
        accNameContainer.setText(accountName);
        areaNameContainer.setText(areaName);
        amountContainer.setText(amount);
        descContainer.setText(note);
        customerContainer.setText(mobile);

        // When any extra credential is needed, the button reads "Next" because confirming opens
        // the PIN dialog instead of submitting.
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            okBtn.setText("Next");
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissed before the next step, so only one dialog is shown at a time.
                dialog.dismiss();

                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else {
                    submitBillPay();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows only the sections whose flag is 1 and restricts the PIN and NID fields to digits. OK
     * copies the shown values into pin, nid and senderName and submits. Values that are not
     * required keep their previous contents, initially "", and no emptiness check is made before
     * submitting.
     */
    private void showPinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout vidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText vidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderInput = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button okBtn = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // getInstance(false, false) allows neither a sign nor a decimal point, so only 0 to 9 can
        // be typed.
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        vidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        vidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        if (pinRequired == 1) {
            pinLayout.setVisibility(View.VISIBLE);
        }

        if (nidRequired == 1) {
            vidLayout.setVisibility(View.VISIBLE);
        }

        if (senderRequired == 1) {
            senderLayout.setVisibility(View.VISIBLE);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pinRequired == 1) {
                    pin = pinInput.getText().toString();
                }

                if (nidRequired == 1) {
                    nid = vidInput.getText().toString();
                }

                if (senderRequired == 1) {
                    senderName = senderInput.getText().toString();
                }
                dialog.dismiss();

                submitBillPay();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private class RequiredFieldWatcher implements TextWatcher {
        private View view;

        private RequiredFieldWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {

            view.getId();
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }


    /**
     * Builds the payment map, encrypts it into encryptedData, and posts it with the user key and
     * device id. A success response navigates home, a status of 0 shows the server's message, and
     * any other status leads to FakeActivity.
     */
    private void submitBillPay() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_PROVIDER", providerId);
        params.put("KEY_AC_TITLE", accountName);
        params.put("KEY_AC_AREA", areaName);
        params.put("KEY_RECEIVER", accountNumber);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_NOTE", note);
        params.put("KEY_MOBILE", mobile);
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", senderName);

        try {
            CryptoHelper crypto = new CryptoHelper();
            // The text that is encrypted is the map's toString form, {KEY=value, ...}, in HashMap
            // iteration order, not JSON.
            encryptedData = CryptoHelper.encode(crypto.encrypt(params.toString()));
        } catch (Exception exp){
            Toast.makeText(getApplicationContext(), exp.toString(), Toast.LENGTH_LONG).show();
        }

        // The progress dialog was made non-cancelable in onCreate, so it stays up until one of the
        // listeners below dismisses it.
        progressDialog.show();

        Request<String> strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/billPayReq", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    CryptoHelper crypto = new CryptoHelper();
                    byte[] decryptedData = crypto.decrypt(response);
                    String data = new String(decryptedData);

                    JSONObject jObj = new JSONObject(data);
                    int status = jObj.getInt("success");

                    // Status 1 means the payment went through: the server's message is shown and
                    // the task is cleared back to SecondActivity, so this form cannot be returned
                    // to.
                    if (status == 1) {

                        String msg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(NewRequestBillPayActivity0.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else if (status == 0) {

                        String msg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                    }else if(status == 2){

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else if(status == 3){

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else{

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }

                } catch (Exception e) {

                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls this when building the POST body, so it sends whatever encryptedData
            // holds at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new request queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000; //120 seconds
        // With a 120-second timeout and 0 retries, Volley sends the payment request once and does
        // not resend it after a timeout.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);
        requestQueue.add(strReq);
    }


    /**
     * Fetches the provider for this service when none was passed in. It shows that provider and
     * applies its required fields the same way onCreate does for a passed provider.
     */
    private void loadProviders() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));

        try {
            CryptoHelper crypto = new CryptoHelper();
            encryptedData = CryptoHelper.encode(crypto.encrypt(params.toString()));
        } catch (Exception exp) {
            Toast.makeText(getApplicationContext(), exp.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        Request<String> strReq = new StringRequest(Request.Method.POST,
                baseUrl + "/billProviders", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                try {

                    CryptoHelper crypto = new CryptoHelper();
                    byte[] decryptedData = crypto.decrypt(response);
                    String data = new String(decryptedData);

                    JSONObject jObj = new JSONObject(data);
                    int status = jObj.getInt("success");

                    if (status == 1) {

                        // Each array entry overwrites providerId, providerName and reqFields, so
                        // the last entry's values are the ones kept. An empty array leaves them as
                        // they were.
                        JSONArray jsonArray = jObj.getJSONArray("billPay");

                        providerNames = new String[jsonArray.length()];
                        providerCodes = new String[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            providerId = jsonObject.getString("comCode");
                            providerName = jsonObject.getString("operator");
                            reqFields = jsonObject.getString("req_fields");
                        }

                        TextView providerContainer = (TextView) findViewById(R.id.tv_provider);
                        providerContainer.setText("Provider Name: " + providerName);


                        // This is the same handling as in onCreate: a flag > 0 shows its field,
                        // and an empty or "null" reqFields hides both.
                        if (isNotNullOrEmpty(reqFields)) {

                            try {

                                JSONObject jsonObject = new JSONObject(reqFields);

                                if (jsonObject.has("ac_name")) {
                                    accNameRequired = jsonObject.getInt("ac_name");
                                }

                                if (jsonObject.has("area_name")) {
                                    areaNameRequired = jsonObject.getInt("area_name");
                                }
                            } catch (Throwable e) {
                                System.out.println("Throwable =================>>> " + e);
                            }

                            if (accNameRequired > 0) {
                                accNameLayout.setVisibility(View.VISIBLE);
                            }

                            if (areaNameRequired > 0) {
                                areaNameLayout.setVisibility(View.VISIBLE);
                            }
                        }else {

                            accNameLayout.setVisibility(View.GONE);
                            areaNameLayout.setVisibility(View.GONE);
                        }


                    } else if (status == 0) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                    }else if(status == 2){

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else if(status == 3){

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else{

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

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
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000; //120 seconds
        // Unlike the payment request, this read allows one retry after the 120-second timeout.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);
        requestQueue.add(strReq);

    }

}
