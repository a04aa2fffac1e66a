/*
 * Lets a logged-in user view and change one reseller account: the profile, the active flag, an
 * optional new password and PIN, and the set of services the reseller may use. onCreate reads the
 * session from shared preferences and the target reseller from the launching intent, then calls
 * loadResellerDetails if a connection was found. That response fills the form and builds one check
 * box per service row in the local SQLite table, ticking those the server lists. editReseller
 * later sums the ticked box ids into a permission value, checks password and PIN length, and calls
 * updateReseller. Both requests send the same encrypted KEY_DATA field and handle the same success
 * codes.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen with two tabs; only the "Edit Reseller" tab gets views wired up in this class.
 */
public class ResellerEditActivity extends AppCompatActivity {

    /**
     * Gives loadResellerDetails the service rows (name, id, availability) used to build the
     * permission check boxes.
     */
    private DatabaseHelper myDb;
    /**
     * encryptedData is written just before each request is queued and read later by that request's
     * getParams, so each request carries the payload built for it.
     */
    private String brand,userKey,userName,serverUrl,deviceId,rsId,rsName,encryptedData;
    /**
     * pinLength stays 0 until the details response arrives, so validatePin accepts any PIN length
     * before then. status is 1 for active and 0 for inactive.
     */
    private int userLevel,lockState,permission,pinLength,status;
    private String password = "",pin = "",fullName = "",mobile = "",email = "",note = "";
    /**
     * Replaced by the SQLite service names when the details load; the check boxes take their
     * labels from the loaded array.
     */
    private String[] serviceNames = new String[]{"History","SMS","Prepaid","BillPay","Report"};
    /**
     * serviceIds starts empty, so editReseller's loop does nothing and the permission stays 0
     * until the check boxes have been built.
     */
    private Integer[] serviceIds = new Integer[0],serviceAvailable;
    private CheckBox activeCheckBox;

    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private TextView textViewRsUserName;
    private EditText editTextPass,editTextPin,editTextName,editTextMobile,editTextEmail,editTextNote;
    private TextInputLayout inputLayoutPass,inputLayoutPin;

    /**
     * Service ids the server reports as already granted to this reseller, read from each "type"
     * field of the response's "service" array.
     */
    private int[] checkedValue;
    /**
     * Parallel to serviceIds: checkBox[l] has serviceIds[l] as its view id and serviceNames[l] as
     * its label.
     */
    private AppCompatCheckBox [] checkBox;
    private NetworkChecker networkChecker;
    /**
     * Set once in onCreate; neither button checks the connection again later.
     */
    private Boolean isInternetPresent = false;

    /**
     * These lists only grow. They are filled in loadResellerDetails, which only onCreate calls,
     * and then copied into the arrays above.
     */
    private List<String> serviceNamesList = new ArrayList<String>();
    private List<Integer> serviceIdList = new ArrayList<Integer>();
    private List<Integer> serviceAvailableList = new ArrayList<Integer>();

    /**
     * Cancel button handler: closes the screen without sending anything.
     */
    public void cancelAdd(View v){
        finish();
    }

    /**
     * Save button handler. It builds status and permission from the check boxes, stops if no
     * permission is ticked or a field is too short, then copies the form into fields for
     * updateReseller.
     */
    public void editReseller(View v){
        if (activeCheckBox.isChecked()){
            status = 1;
        }else {
            status = 0;
        }

        // The permission is the sum of the ids of the ticked service boxes. For example, with
        // boxes of id 1, 2 and 4 and only 1 and 4 ticked, it is 1 + 4 = 5.
        permission = 0;
        for (int l = 0;l<serviceIds.length;l++){
            if (checkBox[l].isChecked()){
                int selectedId = checkBox[l].getId();
                permission = permission + selectedId;
            }
        }

        // Zero means no box is ticked, or that the boxes have not been built yet.
        if (permission == 0 || permission < 0){
            Toast.makeText(getApplicationContext(), "Please Select Permission. ", Toast.LENGTH_SHORT).show();
        }else {
            // Each validator shows its own error and moves focus to the field, so returning here
            // is enough.
            if (!validatePassword()) {
                return;
            }
            if (!validatePin()) {
                return;
            }
            // An empty password or PIN passes validation and is sent as an empty string.
            password = editTextPass.getText().toString();
            pin = editTextPin.getText().toString();
            fullName = editTextName.getText().toString();
            mobile = editTextMobile.getText().toString();
            email = editTextEmail.getText().toString();
            note = editTextNote.getText().toString();

            if (isInternetPresent){
                updateReseller();
            }else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the session and reseller identity, sets up the tabs, toolbar and form, and starts
     * loading the details when online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_edit);

        myDb = new DatabaseHelper(this);

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Edit Reseller");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Edit Reseller");
        host.addTab(spec);
        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Session values stored under these keys; a missing key gives null, or 0 for the int keys.
        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sp.getString("KEY_brand", null);
        userName = sp.getString("KEY_userName", null);
        userLevel = sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null);
        serverUrl = sp.getString("KEY_url", null);
        lockState = sp.getInt("KEY_lock", 0);

        // Identifies the reseller being edited; both requests send rsId and rsName.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        rsId = intent.getStringExtra("KEY_rsId");
        rsName = intent.getStringExtra("KEY_rsName");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView)toolbar.findViewById(R.id.image_view_secure);
        // The toolbar icon reflects the stored lock flag: 1 shows the secure image, any other
        // value the other image.
        int imgRes = (lockState == 1) ? R.drawable.secure : R.drawable.no_security;
        imageView.setImageResource(imgRes);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home navigation starts SecondActivity in a fresh task, clearing this screen and the rest
        // of the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editIntent = new Intent(ResellerEditActivity.this, SecondActivity.class);
                editIntent.putExtra("KEY_userKey", userKey);
                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(editIntent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked only here; the result gates both loadResellerDetails and updateReseller.
        isInternetPresent = networkChecker.isConnected();
        new SessionTracker(this, userKey);

        inputLayoutPass = (TextInputLayout) findViewById(R.id.input_layout_pass);
        inputLayoutPin = (TextInputLayout) findViewById(R.id.input_layout_pin);

        textViewRsUserName = (TextView)findViewById(R.id.tv_rsUserName);
        editTextPass = (EditText) findViewById(R.id.input_pass);
        editTextPin = (EditText) findViewById(R.id.input_pin);
        editTextName = (EditText) findViewById(R.id.et_name);
        editTextMobile = (EditText) findViewById(R.id.et_mobile);
        editTextEmail = (EditText) findViewById(R.id.et_email);
        editTextNote = (EditText) findViewById(R.id.et_note);
        activeCheckBox = (CheckBox) findViewById(R.id.checkBox_active);

        // Validate the password and pin fields while they are edited
        editTextPass.addTextChangedListener(new InputWatcher(editTextPass));
        // Each watcher re-runs the matching validator after every edit, so length errors appear
        // and clear as the user types.
        editTextPin.addTextChangedListener(new InputWatcher(editTextPin));

        if (isInternetPresent){
            loadResellerDetails();
        }else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The soft input mode is set only when the view actually takes focus.
     */
    private void requestFocusAndShowKeyboard(View view){
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Sends the edited values to the "/rsUpdate" endpoint. The field map is turned into a string,
     * encrypted, encoded, and put in KEY_DATA beside the user key and device id.
     */
    private void updateReseller(){
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("RSID", rsId);
        params.put("RSUSERNAME", rsName);
        params.put("PASSWORD", password);
        params.put("PIN", pin);
        params.put("FULLNAME", fullName);
        params.put("MOBILE", mobile);
        params.put("EMAIL", email);
        params.put("NOTE", note);
        params.put("STATUS", String.valueOf(status));
        params.put("PER", String.valueOf(permission));

        // If encryption throws, a toast shows the exception and the request is still sent with
        // whatever encryptedData already holds.
        try {
            CryptoHelper secured = new CryptoHelper();
            byte[] cipher = secured.encrypt(params.toString());
            encryptedData = CryptoHelper.encode(cipher);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        String url = serverUrl+"/rsUpdate";

        // The response body is decrypted and parsed as JSON. Its "success" code picks the branch:
        // 1 saved, 0 rejected with a message, 2 or 3 or any other value leaves for FakeActivity.
        Request<String> reSellerReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Reset on every response, so the next save recomputes the permission from
                        // the check boxes.
                        permission = 0;
                        String message, rsMessage;

                        try {
                            CryptoHelper secured = new CryptoHelper();

                            byte[] result = secured.decrypt(response);
                            rsMessage = new String(result);

                            JSONObject jObj = new JSONObject(rsMessage);
                            int success = jObj.getInt("success");

                            // On success the server's text is in the "error" field. The reseller
                            // list is opened again with the user key, clearing the task.
                            if (success == 1) {
                                message = jObj.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                Intent after = new Intent(ResellerEditActivity.this,ResellersActivity.class);
                                after.putExtra("KEY_userKey",userKey);
                                after.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(after);
                            } else {
                                if (success == 0) {
                                    progressDialog.dismiss();
                                    message = jObj.getString("error");
                                    Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();

                                }else if (success == 2){
                                    Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }else if (success == 3){
                                    Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }else {
                                    Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: only a toast is shown, and the form keeps its input so
                // the user can retry.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),"Not add reseller something is error please try again.",Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Form fields of the POST. KEY_DATA is read here, when Volley builds the request
                // body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Allows 120000 ms (two minutes) per attempt with one retry, using Volley's default
        // backoff multiplier.
        reSellerReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reSellerReq);
    }

    /**
     * Fetches the reseller's profile, PIN length and granted services from "/rsDetails", then
     * fills the form and builds the permission check boxes.
     */
    private void loadResellerDetails(){
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("RSID", rsId);
        params.put("RSUSERNAME", rsName);

        try {
            CryptoHelper secured = new CryptoHelper();
            byte[] cipher = secured.encrypt(params.toString());
            encryptedData = CryptoHelper.encode(cipher);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
        // The dialog cannot be cancelled, so it blocks the screen until a response or error
        // dismisses it.
        progressDialog.show();
        String url = serverUrl+"/rsDetails";
        Request<String> reSellerReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        String rsMessage;

                        try {
                            CryptoHelper secured = new CryptoHelper();
                            byte[] result = secured.decrypt(response);
                            rsMessage = new String(result);

                            JSONObject jObj = new JSONObject(rsMessage);
                            int success = jObj.getInt("success");

                            // Only code 1 fills the form. Code 0 shows "No record is found." and
                            // codes 2, 3 and others go to FakeActivity as in updateReseller.
                            if (success == 1) {

                                // Minimum PIN length later enforced by validatePin.
                                pinLength = jObj.getInt("pin_len");
                                final JSONObject details = jObj.getJSONObject("details");

                                fullName = details.getString("fullname");
                                mobile = details.getString("mobile");
                                email = details.getString("email");
                                note = details.getString("note");
                                status = details.getInt("status");

                                textViewRsUserName.setText(rsName);
                                editTextName.setText(fullName);
                                editTextMobile.setText(mobile);
                                editTextEmail.setText(email);
                                editTextNote.setText(note);

                                // Only a status of exactly 1 ticks the active box.
                                if (status == 1){
                                    activeCheckBox.setChecked(true);
                                }else {activeCheckBox.setChecked(false);}

                                //Fetch Data From SQLite
                                Cursor cursor = myDb.getServices();
                                // Columns are read by position: 0 name, 1 service id, 2
                                // availability.
                                if (cursor.getCount() > 0){
                                    while (cursor.moveToNext()){
                                        String name = cursor.getString(0);
                                        int id = cursor.getInt(1);
                                        int available = cursor.getInt(2);

                                        serviceNamesList.add(name);
                                        serviceIdList.add(id);
                                        serviceAvailableList.add(available);

                                    }

                                    // With no rows these arrays are left as they were, and
                                    // serviceIds stays empty, so no check boxes are built.
                                    serviceNames = serviceNamesList.toArray(new String[serviceNamesList.size()]);
                                    serviceIds = serviceIdList.toArray(new Integer[serviceIdList.size()]);
                                    serviceAvailable = serviceAvailableList.toArray(new Integer[serviceAvailableList.size()]);
                                }else {
                                    Toast.makeText(getApplicationContext(),"Service Not Available.",Toast.LENGTH_SHORT).show();
                                }
                                // Closed on both paths, after the rows have been copied into the
                                // lists.
                                cursor.close();

                                // Container to which the service check boxes are added

                                ViewGroup linearLayout=(ViewGroup)findViewById(R.id.checkbox_container);
                                // Sized by the local service count, not by the server's service
                                // array.
                                checkBox = new AppCompatCheckBox[serviceIds.length];

                                final JSONArray service = jObj.getJSONArray("service");
                                // For example, a "service" array with types 2 and 5 gives
                                // checkedValue {2, 5}, so the boxes with ids 2 and 5 start ticked.
                                checkedValue = new int[service.length()];

                                for (int a = 0; a< service.length(); a++){
                                    final JSONObject obj = service.getJSONObject(a);
                                    checkedValue[a] = obj.getInt("type");
                                }


                                // Builds one box per local service, in cursor order, and adds each
                                // to the container.
                                for(int l = 0;l<serviceIds.length;l++){
                                    //dynamically generating CheckBox.
                                    checkBox[l] = new AppCompatCheckBox(ResellerEditActivity.this);
                                    checkBox[l].setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, // width
                                            ViewGroup.LayoutParams.WRAP_CONTENT // height
                                    ));
                                    checkBox[l].setText(serviceNames[l]);
                                    // The view id holds the service id, which editReseller adds up
                                    // to form the permission.
                                    checkBox[l].setId(serviceIds[l]);

                                    // A box is ticked when any granted type equals its service id.
                                    // Ids with no match stay unticked.
                                    for (int s : checkedValue) {
                                        if (s == serviceIds[l]) {
                                            checkBox[l].setChecked(true);
                                        }
                                    }
                                    // Services with availability 0 or less are shown but disabled,
                                    // so the user cannot change them. A ticked disabled box still
                                    // counts toward the permission.
                                    if (serviceAvailable[l] > 0){
                                        checkBox[l].setEnabled(true);
                                    }else {
                                        checkBox[l].setEnabled(false);
                                    }
                                    // Add complete CheckBox view to dynamic layout or on the container.
                                    linearLayout.addView(checkBox[l]);
                                }

                            } else {
                                if (success == 0) {
                                    Toast.makeText(getApplicationContext(),"No record is found.",Toast.LENGTH_SHORT).show();
                                }else if (success == 2){
                                    Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }else if (success == 3){
                                    Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }else {
                                    Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        reSellerReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reSellerReq);
    }

    /**
     * Returns false only for a non-empty password shorter than 5 characters after trimming. An
     * empty field is accepted and clears the error.
     */
    private boolean validatePassword() {
        String pass = editTextPass.getText().toString().trim();

        // For example, "abc" (3) fails, while "" (0) and "abcde" (5) pass.
        if ((pass.length() < 5) && (pass.length()>0)) {
            inputLayoutPass.setError("Minimum Length 5 character.");
            requestFocusAndShowKeyboard(editTextPass);
            return false;
        } else {
            inputLayoutPass.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same rule as validatePassword, with the minimum set by pinLength from the details response.
     */
    private boolean validatePin() {
        String pin = editTextPin.getText().toString().trim();

        // With pinLength 4, "12" fails and "" or "1234" passes. While pinLength is still 0, no
        // input fails.
        if ((pin.length() < pinLength) && (pin.length()>0)) {
            inputLayoutPin.setError("Minimum Length "+String.valueOf(pinLength)+" character.");
            requestFocusAndShowKeyboard(editTextPin);
            return false;
        } else {
            inputLayoutPin.setErrorEnabled(false);
        }

        return true;
    }

    // Define input watcher
    private class InputWatcher implements TextWatcher {
        /**
         * The field being watched; its view id picks which validator runs.
         */
        private View view;

        private InputWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * Runs after every change to the field. Ids other than the two input fields do nothing.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()){
                case R.id.input_pass:
                    validatePassword();
                    break;
                case R.id.input_pin:
                    validatePin();
                    break;
            }
        }
    }
}
