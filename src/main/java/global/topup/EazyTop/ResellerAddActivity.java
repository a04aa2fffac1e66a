/*
 * Collects a new reseller's login, starting balance, active flag and service permissions, then
 * posts them encrypted to the server. onCreate reads session values from shared preferences and
 * the launching intent, builds one check box per service row from the local database and attaches
 * live field validators, then, if online, calls loadOptions to fetch the PIN length and prefill a
 * random password and PIN. addReseller validates the form, sums the checked box ids and calls
 * submitReseller, which packs every value into one encrypted field and opens the resellers list on
 * success. personalInfo fills the optional name, mobile, email and note values through a dialog
 * beforehand.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResellerAddActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * username, deviceId and baseUrl come from shared preferences in onCreate, and userKey from
     * the launching intent; baseUrl is the prefix of both endpoints.
     */
    private String username = "", brand, userKey, deviceId, baseUrl;
    /**
     * lockState picks the toolbar icon, where 1 shows the secure image.
     */
    private int userLevel, lockState;
    private ProgressDialog progressDialog;
    private NetworkChecker checker;
    /**
     * Set once in onCreate and not checked again, so addReseller relies on the connectivity seen
     * at startup.
     */
    private Boolean hasInternet = false;
    /**
     * Default labels, replaced in onCreate by the service names from the database when any rows
     * exist.
     */
    private String[] names = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private List<String> nameList = new ArrayList<>();
    private List<Integer> idList = new ArrayList<>();
    private List<Integer> statusList = new ArrayList<>();
    /**
     * permissionIds, permissionEnabled and permissionBoxes are parallel arrays sharing one index.
     * permissionEnabled stays null when the service table is empty, but the box loop then runs
     * zero times and never reads it.
     */
    private Integer[] permissionIds;
    private Integer[] permissionEnabled;
    private AppCompatCheckBox[] permissionBoxes;
    /**
     * Values sent by submitReseller. The four personal fields stay empty unless the personalInfo
     * dialog is submitted, and balance's default is written into the balance field by loadOptions.
     */
    private String resellerUsername = "", resellerPassword = "", resellerPin = "", balance = "0.00", fullName = "", mobile = "", email = "", note = "", encryptedData;
    /**
     * pinLength is 0 until loadOptions succeeds, so before then validatePin accepts any non-empty
     * PIN.
     */
    private int resellerStatus = 0, pinLength, permission = 0;
    private TextInputLayout userLayout, passLayout, pinLayout, balanceLayout;
    private EditText userInput, passInput, pinInput, balanceInput;
    private CheckBox activeCheckBox;
    private DatabaseHelper database;

    /**
     * The keyboard is forced visible only when the view actually takes focus.
     */
    private void focusInput(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Takes a View so it can be bound as a click handler. Validators run in field order and the
     * method returns at the first failure, so only that field shows its error and gets focus.
     */
    public void addReseller(View view) {
        if (activeCheckBox.isChecked())
            resellerStatus = 1;
        else resellerStatus = 0;
        // permission is the sum of the ids of all checked boxes
        permission = 0;
        // Box ids were set to the service ids in onCreate, so, for example, checked boxes with ids
        // 1 and 4 give permission 5.
        for (int i = 0; i < permissionIds.length; i++) {
            if (permissionBoxes[i].isChecked()) {
                int permId = permissionBoxes[i].getId();
                permission += permId;
            }
        }
        // A total of zero or less, which includes no box checked, stops here with a toast before
        // any field is validated.
        if (permission > 0) {
            if (!validateUserName())
                return;
            if (!validatePassword())
                return;
            if (!validatePin())
                return;
            if (!validateBalance())
                return;

            // Values are read untrimmed even though the validators measure trimmed text.
            resellerUsername = userInput.getText().toString();
            resellerPassword = passInput.getText().toString();
            resellerPin = pinInput.getText().toString();
            balance = balanceInput.getText().toString();

            if (hasInternet)
                submitReseller();
            else
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getApplicationContext(), "Please Select Permission. ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every value goes into one map whose toString form, "{KEY=value, ...}" in HashMap order, is
     * encrypted and encoded into encryptedData. Only the session key, device id and that blob
     * travel as POST fields.
     */
    private void submitReseller() {
        String TAG_SUCCESS = "success";
        // The server puts its message under the "error" key for both success and failure replies.
        String TAG_MESSAGE = "error";
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", username);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("RSUSERNAME", resellerUsername);
        params.put("PASSWORD", resellerPassword);
        params.put("FULLNAME", fullName);
        params.put("MOBILE", mobile);
        params.put("EMAIL", email);
        params.put("NOTE", note);
        params.put("BALANCE", balance);
        params.put("PIN", resellerPin);
        params.put("STATUS", String.valueOf(resellerStatus));
        params.put("PER", String.valueOf(permission));
        try {
            CryptoHelper helper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(helper.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // The reply body is decrypted with CryptoHelper before it is parsed as JSON.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/resellerAdd", new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                progressDialog.dismiss();
                // Reset so a later addReseller starts the sum again from zero.
                permission = 0;
                try {
                    CryptoHelper helper = new CryptoHelper();
                    JSONObject jsonObj = new JSONObject(new String(helper.decrypt(json)));

                    // Success opens the resellers list with the same userKey and finishes this
                    // screen, so Back does not return to the filled form.
                    if (jsonObj.getInt(TAG_SUCCESS) == 1) {
                        String message = jsonObj.getString(TAG_MESSAGE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, ResellersActivity.class);
                        mainIntent.putExtra("KEY_userKey", userKey);
                        startActivity(mainIntent);
                        finish();
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 0) {
                        progressDialog.dismiss();
                        String message = jsonObj.getString(TAG_MESSAGE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    String message = e.toString();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Not add reseller something is error please try again.", Toast.LENGTH_SHORT).show();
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
        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Two-minute timeout with one retry and the default backoff multiplier.
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * Closes the screen without sending anything.
     */
    public void cancelAdd(View view) {
        finish();
    }

    /**
     * Re-runs the matching validator after every edit, so a field's error appears or clears as the
     * user types. The view is stored so one class can serve all four inputs.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;
        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Dispatch is on the watched view's id; a view with another id is ignored.
            switch (view.getId()) {
                case R.id.input_user:
                    validateUserName();
                    break;
                case R.id.input_pass:
                    validatePassword();
                    break;
                case R.id.input_pin:
                    validatePin();
                    break;
                case R.id.input_balance:
                    validateBalance();
                    break;
            }
        }
    }
    /**
     * Asks the server for the "pin_len" option and, on success, prefills the password, PIN and
     * balance fields. Those fields already have watchers, so each prefill also runs its validator.
     */
    private void loadOptions() {
        String TAG_SUCCESS = "success";
        String TAG_MESSAGE = "error";
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/options", new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    JSONObject jsonObj = new JSONObject(new String(helper.decrypt(json)));

                    if (jsonObj.getInt(TAG_SUCCESS) == 1) {
                        // The length returned here is used both for the generated PIN and by
                        // validatePin.
                        pinLength = jsonObj.getInt("options");

                        // PIN of the server-given length, first digit never 0
                        SecureRandom r = new SecureRandom();
                        // A pinLength below 1 makes this allocation or the next line throw, and
                        // the catch below reports it as a toast.
                        char[] tmpPin = new char[pinLength];
                        // 49 is the character code of '1', so nextInt(9) giving 0 to 8 yields '1'
                        // to '9'; the following digits use 48, '0', giving '0' to '9'.
                        tmpPin[0] = (char)(r.nextInt(9) + 49);
                        for (int i = 1; i < pinLength; i++) {
                            tmpPin[i] = (char)(r.nextInt(10) + 48);
                        }

                        // 8-character password of letters, digits and a few symbols
                        SecureRandom rnd = new SecureRandom();
                        int len = 8;
                        StringBuilder sb = new StringBuilder(len);
                        while (sb.length() < len) {
                            // Draws any character code from 0 to 65534 and keeps it only if it is
                            // a letter, a digit or one of the listed symbols. Most draws are
                            // rejected and the loop repeats until eight characters are kept.
                            char x = (char)rnd.nextInt(Character.MAX_VALUE);
                            if (('a' <= x && x <= 'z') || ('A' <= x && x <= 'Z') || ('0' <= x && x <= '9') || ("!#&*()_-+=".contains(String.valueOf(x))))
                                sb.append(x);
                        }

                        passInput.setText(sb.toString());
                        pinInput.setText(new String(tmpPin));
                        // Writes the default "0.00" unless balance has been changed.
                        balanceInput.setText(balance);
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 0) {
                        String message = jsonObj.getString(TAG_MESSAGE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else if (jsonObj.getInt(TAG_SUCCESS) == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    String message = e.toString();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the raw VolleyError text, unlike submitReseller's fixed message.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_OPTION", "pin_len");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy((new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        queue.add(stringRequest);
    }

    /**
     * Checks only that the trimmed text is not empty; anything else is accepted here.
     */
    private boolean validateBalance() {
        String bal = balanceInput.getText().toString().trim();
        if (bal.isEmpty()) {
            balanceLayout.setError("Enter Starting Balance");
            focusInput(balanceInput);
            return false;
        } else {
            balanceLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Trimmed length must be at least 5: "abcd" fails and "abcde" passes. The generated
     * eight-character password always passes.
     */
    private boolean validatePassword() {
        if (passInput.getText().toString().trim().isEmpty()) {
            passLayout.setError("Enter Password");
            focusInput(passInput);
            return false;
        } else if (passInput.getText().toString().trim().length() < 5) {
            passLayout.setError("Minimum Length 5 character.");
            focusInput(passInput);
            return false;
        } else {
            passLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * With pinLength 4, "123" fails and "1234" passes; longer PINs are accepted.
     */
    private boolean validatePin() {
        if (pinInput.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusInput(pinInput);
            return false;
        } else if (pinInput.getText().toString().trim().length() < pinLength) {
            pinLayout.setError("Minimum Length " + String.valueOf(pinLength) + " character.");
            focusInput(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same rule as the password: a trimmed length of at least 5, so "ab12" fails.
     */
    private boolean validateUserName() {
        String userName = userInput.getText().toString().trim();
        if (userName.isEmpty()) {
            userLayout.setError("Enter User Name");
            focusInput(userInput);
            return false;
        } else if (userName.length() < 5) {
            userLayout.setError("Minimum Length 5 character.");
            focusInput(userInput);
            return false;
        } else {
            userLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_add);

        database = new DatabaseHelper(this);
        // Two tabs share this screen: tab1 holds the add form and tab2 the reports content.
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Add Reseller");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Add Reseller");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Values missing from preferences come back as null strings or 0.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        username = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // The session key is passed on to every request and to the next activities.
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home clears the task and opens SecondActivity with the same session key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(ResellerAddActivity.this,SecondActivity.class);
                mainIntent.putExtra("KEY_userKey", userKey);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a request is in flight; each
        // response path dismisses it.
        progressDialog.setCancelable(false);
        checker = new NetworkChecker(getApplicationContext());
        hasInternet = checker.isConnected();
        // Constructed only for its constructor's work; the reference is not kept.
        new SessionTracker(this, userKey);

        userLayout = (TextInputLayout) findViewById(R.id.input_layout_user);
        passLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        balanceLayout = (TextInputLayout) findViewById(R.id.input_layout_balance);
        userInput = (EditText) findViewById(R.id.input_user);
        passInput = (EditText) findViewById(R.id.input_pass);
        pinInput = (EditText) findViewById(R.id.input_pin);
        balanceInput = (EditText) findViewById(R.id.input_balance);
        activeCheckBox = (CheckBox) findViewById(R.id.checkBox_active);

        // Columns read by position: 0 is the service name, 1 its id, 2 its status.
        Cursor buffer = database.getServices();
        if(buffer.getCount() > 0) {
            while (buffer.moveToNext()) {
                String name = buffer.getString(0);
                int id = buffer.getInt(1);
                int status = buffer.getInt(2);
                nameList.add(name);
                idList.add(id);
                statusList.add(status);
            }
            // Rebuilt from the lists so names, ids and statuses keep one shared index.
            names = nameList.toArray(new String[nameList.size()]);
            permissionIds = idList.toArray(new Integer[idList.size()]);
            permissionEnabled = statusList.toArray(new Integer[statusList.size()]);
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
            permissionIds = new Integer[0];
        }
        buffer.close();

        ViewGroup checkBoxes = (ViewGroup) findViewById(R.id.checkbox_container);
        // One box per service. The service id becomes the view id so addReseller can sum the ids
        // of checked boxes.
        permissionBoxes = new AppCompatCheckBox[permissionIds.length];
        for (int i = 0; i < permissionIds.length; i++) {
            permissionBoxes[i] = new AppCompatCheckBox(this);
            permissionBoxes[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            permissionBoxes[i].setText(names[i]);
            permissionBoxes[i].setId(permissionIds[i]);
            // A positive status enables the box and pre-checks it; otherwise it is disabled and
            // unchecked, so that service cannot be granted.
            if (permissionEnabled[i] > 0) {
                permissionBoxes[i].setEnabled(true);
                permissionBoxes[i].setChecked(true);
            } else {
                permissionBoxes[i].setEnabled(false);
                permissionBoxes[i].setChecked(false);
            }
            checkBoxes.addView(permissionBoxes[i]);
        }
        userInput.addTextChangedListener(new FieldWatcher(userInput));
        passInput.addTextChangedListener(new FieldWatcher(passInput));
        pinInput.addTextChangedListener(new FieldWatcher(pinInput));
        balanceInput.addTextChangedListener(new FieldWatcher(balanceInput));

        if (hasInternet)
            loadOptions();
        else
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog fields start empty each time. Values are stored only when Submit is pressed, so
     * Cancel keeps whatever was saved before, and a later Submit overwrites all four.
     */
    public void personalInfo(View view) {
        LayoutInflater li = getLayoutInflater();
        View dialogView = li.inflate(R.layout.dialog_personal_data, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.et_name);
        final EditText mobileInput = (EditText) dialogView.findViewById(R.id.et_mobile);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.et_email);
        final EditText noteInput = (EditText) dialogView.findViewById(R.id.et_note);
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                fullName = nameInput.getText().toString();
                mobile = mobileInput.getText().toString();
                email = emailInput.getText().toString();
                note = noteInput.getText().toString();
                // Closes the dialog once the four values are copied into the activity's fields.
                dialog.cancel();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
