/*
 * Runs a login screen: the user types a name and password, confirms a numeric pin in a modal
 * dialog, and the activity posts these with the device's ANDROID_ID and coordinates to the
 * configured server. attemptLogin validates and captures the two fields, showPinDialog starts a
 * location fetch and collects the pin, and login encrypts everything, sends it through a Volley
 * queue and, on success, rebuilds the local service, mode and rate tables and the stored profile
 * before opening SecondActivity. Credentials, pin and coordinates are fields shared across these
 * steps, and onCreate must run first because it creates the database, location client, progress
 * dialog and network flag the others read.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Button loginButton;
    private EditText nameInput, passwordInput, pinInput;
    private TextInputLayout nameLayout, passwordLayout, pinLayout;
    /**
     * userName, password and deviceId are captured in attemptLogin and pin in the pin dialog;
     * login reads all four, so they must be set before it runs.
     */
    private String userName, password, pin, deviceId;
    /**
     * Built in login and read later by getParams when Volley builds the request body.
     */
    private String encryptedData;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private NetworkChecker networkChecker;
    /**
     * Computed once in onCreate and never refreshed, so a connection that drops or returns later
     * is not noticed.
     */
    private Boolean internetAvailable = false;
    /**
     * baseUrl and brand come from preferences in onCreate, falling back to string resources.
     */
    private String savedLoginName, savedPassword, baseUrl, brand;
    private DatabaseHelper db;
    private AlertDialog pinDialog;
    private Toolbar toolbar;
    private CheckBox savePasswordBox;
    private TextView loginNameView;
    private FusedLocationProviderClient locationClient;
    /**
     * Empty until a location fix arrives. If no fix has come by the time login builds its map,
     * empty strings are sent for both coordinates.
     */
    private String latitude="";
    private String longitude="";

    /**
     * Switches the window to an always-visible keyboard only when the view actually accepted
     * focus, so a failed focus request leaves the input mode alone.
     */
    private void focusWithSoftInput(View view){
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Re-runs the validator that matches the watched view after every edit, so an error message
     * set on a failed submit clears as soon as the field gets content. Views whose id is not
     * listed are ignored.
     */
    private class ValidationWatcher implements TextWatcher{
        private View view;

        private ValidationWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()){
                case R.id.input_name:
                    validateName();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;
                case R.id.et_pin:
                    validatePin();
                    break;
            }
        }
    }
    /**
     * Multiplies block size by available blocks as longs, then divides by 1048576 as a float. For
     * example, 4096-byte blocks with 2560 free give 10485760 bytes, which is 10.0 MB.
     */
    private float getFreeStorageMb(){
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long freeBlocks, blockSize;
        // The long-returning getters exist only from API 18. Older devices use the int variants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize=statFs.getBlockSizeLong();
            freeBlocks=statFs.getAvailableBlocksLong();
        } else {
            blockSize=statFs.getBlockSize();
            freeBlocks=statFs.getAvailableBlocks();
        }
        return blockSize * freeBlocks / (1024F * 1024F);
    }

    /**
     * Shows a low-memory toast below 5 MB but still goes on to create the directory.
     */
    private void ensureImageDirectory(){
        if(getFreeStorageMb()<5){
            Toast.makeText(getApplicationContext(),"Your Phone Memory Low", Toast.LENGTH_SHORT).show();
        }
        // Path is the external storage root plus /Android/data/<package>/images. mkdirs also
        // creates any missing parent directories.
        String imageDirectory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+this.getApplicationContext().getPackageName()+"/images";
        File directory = new File(imageDirectory);
        if(!directory.exists()){
            directory.mkdirs();
        }
    }

    /**
     * Prefers the cached last location and falls back to a one-shot fresh request when none is
     * cached. If neither GPS nor network location is on, it opens the location settings screen and
     * leaves the coordinates as they were.
     */
    private void fetchLocation(){
        if(isLocationEnabled()){
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    Location location = task.getResult();
                    if(location == null){
                        // no cached fix yet, ask for a fresh one
                        requestLocationUpdates();
                    }else{
                        latitude=String.valueOf(location.getLatitude());
                        longitude=String.valueOf(location.getLongitude());
                    }
                }
            });
        }else {
            Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Either provider being enabled counts as location being on.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Runs only after the pin dialog has stored the pin. The request itself carries just two form
     * fields, the device id and the encrypted blob. Every reply closes the progress dialog except
     * status 2, status 3 and any other unlisted status.
     */
    private void login(){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("KEY_USERNAME", userName);
        dataMap.put("KEY_PASSWORD", password);
        dataMap.put("KEY_USERPIN", pin);
        dataMap.put("KEY_LATI", latitude);
        dataMap.put("KEY_LOGI", longitude);
        try{
            // the credentials travel encrypted in KEY_DATA
            CryptoHelper crypt = new CryptoHelper();
            // The encrypted text is the map's AbstractMap string form, braces around key=value
            // pairs joined by comma and space, with HashMap order not fixed. If encryption throws,
            // only a toast is shown and the request is still built with whatever encryptedData
            // already holds.
            encryptedData= CryptoHelper.encode(crypt.encrypt(dataMap.toString()));
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog was made non-cancelable in onCreate, so it blocks the screen until a listener
        // dismisses it.
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, baseUrl + "/login"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                // Both input fields are cleared as soon as any reply arrives, whatever its status.
                nameInput.setText("");
                passwordInput.setText("");
                try{CryptoHelper crypt = new CryptoHelper();
                    // The response body is itself encrypted. Decryption and JSON parsing failures
                    // both fall through to the catch below.
                    String responseBody = new String(crypt.decrypt(s));
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // 1 = logged in, 0 = rejected with a message, anything else leaves the app
                    Integer status = jsonObject.getInt("success");
                    if(status==1){
                        // All four tables are emptied before refilling so rows from a previous
                        // session never mix with the new ones. If a later getString throws, the
                        // tables stay partly filled.
                        db.clearServices();
                        db.clearServiceModes();
                        db.clearRates();
                        db.clearOtherData();
                        // optJSONObject returns null when "login" is missing. The following
                        // getString then throws, and the catch shows that as a toast.
                        JSONObject jsonLogin = jsonObject.optJSONObject("login");
                        String balance= jsonLogin.getString("balance");
                        String name= jsonLogin.getString("username");
                        String fullName= jsonLogin.getString("fullname");
                        String email= jsonLogin.getString("email");
                        String mobile= jsonLogin.getString("mobile");
                        String key= jsonLogin.getString("key");
                        int id = jsonLogin.getInt("id");
                        int type = jsonLogin.getInt("type");
                        int parent = jsonLogin.getInt("user_parent");
                        int lock = jsonLogin.getInt("lock");
                        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("KEY_fullName", fullName);
                        editor.putString("KEY_mobile", mobile);
                        editor.putString("KEY_email", email);
                        editor.putString("KEY_balance", balance);
                        editor.putString("KEY_deviceId", deviceId);
                        editor.putInt("KEY_id", id);
                        editor.putInt("KEY_type", type);
                        editor.putInt("KEY_Parent", parent);
                        editor.putInt("KEY_lock", lock);
                        // These four dialog flags are reset to 1 on every successful login.
                        editor.putInt("dialog_device", 1);
                        editor.putInt("dialog_pass", 1);
                        editor.putInt("dialog_pin", 1);
                        editor.putInt("dialog_notice", 1);
                        editor.putString("KEY_userName", name);
                        // The password is stored only when the box is ticked. Otherwise it is
                        // removed, so the prefill in onCreate starts empty next time.
                        if (savePasswordBox.isChecked()) {
                            editor.putString("KEY_password",password);}
                        else{
                            editor.remove("KEY_password").apply();
                        }
                        // commit writes synchronously, so the profile is on disk before the tables
                        // are filled and the next activity starts.
                        editor.commit();
                        // Each service object must contain every key read below, or a
                        // JSONException stops the loop and the remaining arrays are not inserted.
                        JSONArray jsonArray = jsonObject.getJSONArray("services");
                        for(int i=0;i<jsonArray.length();i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            String title=jo.getString("title");
                            String serviceType=jo.getString("type");
                            String enable=jo.getString("enable");
                            String req_pin=jo.getString("require_pin");
                            String req_id=jo.getString("req_id");
                            String req_idname=jo.getString("req_idname");
                            String country_id=jo.getString("country_id");
                            String cat_id=jo.getString("cat_id");
                            String a_set=jo.getString("a_set");
                            String op_type=jo.getString("opt_type");
                            String len_num=jo.getString("num_len");
                            // The two "0" arguments are fixed values for every inserted service.
                            db.insertService(title, serviceType, enable, "0", "0", req_pin, req_id, req_idname, country_id, cat_id, a_set, op_type, len_num);
                        }
                        JSONArray modeArray = jsonObject.getJSONArray("service_modes");
                        for(int i=0;i<modeArray.length();i++) {
                            JSONObject jo = modeArray.getJSONObject(i);
                            String mode_id=jo.getString("mode_id");
                            String mode_name=jo.getString("mode_name");
                            String srv_id=jo.getString("srv_id");
                            db.insertServiceMode(mode_id, mode_name, srv_id);
                        }
                        JSONArray rateArray = jsonObject.getJSONArray("rates");
                        for(int i=0;i<rateArray.length();i++) {
                            JSONObject jo = rateArray.getJSONObject(i);
                            String service_id=jo.getString("service_id");
                            String rateType=jo.getString("type");
                            String prefix=jo.getString("prefix");
                            String rate=jo.getString("rate");
                            String comm=jo.getString("commision");
                            String charge=jo.getString("charge");
                            String enable=jo.getString("enable");
                            String title=jo.getString("title");
                            String r_cnt=jo.getString("r_cnt");
                            String r_opt=jo.getString("r_opt");
                            String oname=jo.getString("oname");
                            String type_name=jo.getString("type_name");
                            db.insertRate(service_id, rateType, prefix, rate, comm, charge, enable, title, r_cnt, r_opt, oname, type_name);
                        }

                        // The server's key is passed as an extra rather than stored. finish
                        // removes the login screen from the back stack.
                        startActivity(new Intent(MainActivity.this, SecondActivity.class).putExtra("KEY_userKey",key));
                        finish();
                    }else if(status==0){
                        // A rejection shows the server's error text and keeps the user on this
                        // screen to retry.
                        String error= jsonObject.getString("error");
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        progressDialog.dismiss();
                        Toast.makeText( MainActivity.this,error, Toast.LENGTH_SHORT).show();
                    }else if(status==2) {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK wipes the task's back stack, so Back
                        // cannot return to the login screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(status==3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    progressDialog.dismiss();
                    Toast.makeText( MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText( MainActivity.this, volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }){

            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // The queue is created lazily and reused across attempts. onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // The first attempt waits 120000 ms, and one retry is allowed. With the default backoff
        // multiplier of 1 the retry's timeout doubles to 240000 ms, so a silent server can keep
        // the dialog up for about six minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void showPinDialog() {
        // Location is requested here so a fix can arrive while the user types the pin.
        fetchLocation();
        View mView = getLayoutInflater().inflate(R.layout.dialog_pin,null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        loginNameView=mView.findViewById(R.id.login_name);
        loginNameView.setText("for "+ userName);
        pinInput = mView.findViewById(R.id.et_pin);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinLayout = mView.findViewById(R.id.input_layout_pin);
        pinInput.addTextChangedListener(new ValidationWatcher(pinInput));
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
        // showSoftInput is posted to run after the view is laid out, because a direct call on a
        // view not yet attached can be ignored.
        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                pinInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        pinInput.requestFocus();
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done or Next on the keyboard submits exactly like the Yes button. Returning
                // false lets the IME's default handling continue.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT) {
                    if (!validatePin()) {
                        return false;
                    }
                    pin= pinInput.getText().toString();
                    pinDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Uses the flag captured in onCreate, not a fresh connectivity check.
                    if((internetAvailable)) {
                        login();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
                return false;
            }
        });
        mBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pinDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        // replaced below so that an invalid pin keeps the dialog open
        mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }});
        pinDialog = mBuilder.create();
        pinDialog.show();
        // getButton returns the button only after show(), so this listener is installed after the
        // dialog is displayed. Unlike the builder's listener it does not close the dialog by
        // itself.
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty pin returns without cancelling, leaving the dialog open with the error
                // shown.
                if(!validatePin()){
                    return;}
                pin= pinInput.getText().toString();
                pinDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if((internetAvailable)) {
                    login();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }}));
    }

    /**
     * Asks for one high-accuracy fix as soon as possible with zero intervals and a single update.
     * It replaces the client built in onCreate, and the callback runs on the calling thread's
     * looper.
     */
    private void requestLocationUpdates(){
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0L);
        locationRequest.setFastestInterval(0L);
        locationRequest.setNumUpdates(1);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Overwrites both coordinates with the newest fix. Because login reads the fields when it
     * runs, a fix arriving after that is not sent.
     */
    private LocationCallback locationCallback= new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            latitude=String.valueOf(location.getLatitude());
            longitude=String.valueOf(location.getLongitude());
        }
    };

    /**
     * The name is checked before the password, so focus and the error land on the first empty
     * field. Only when both pass are the values captured and the pin dialog opened.
     */
    private void attemptLogin(){
        if (!validateName()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        userName = nameInput.getText().toString();
        password= passwordInput.getText().toString();
        // ANDROID_ID is read fresh on each attempt and later saved as KEY_deviceId on success.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        showPinDialog();
    }

    /**
     * A whitespace-only entry counts as empty, but the untrimmed text is what attemptLogin
     * captures.
     */
    private boolean validateName() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_name));
            focusWithSoftInput(nameInput);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }
    private boolean validatePassword() {
        if (passwordInput.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.err_msg_password));
            focusWithSoftInput(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * pinInput and pinLayout are assigned only in showPinDialog, so this must not run before that
     * dialog has been built.
     */
    private boolean validatePin() {
        if (pinInput.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter you pin");
            focusWithSoftInput(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);}
        return true;
    }
    /**
     * Builds three tabs, loads brand, server URL and saved credentials from preferences, wires the
     * fields and buttons, and creates the shared objects the login flow uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db=new DatabaseHelper(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        TabHost host = findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Login");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Login");
        host.addTab(spec);
        spec = host.newTabSpec("eCard");
        spec.setContent(R.id.tab2);
        spec.setIndicator("eCard");
        host.addTab(spec);
        spec = host.newTabSpec("Contact");
        spec.setContent(R.id.tab3);
        spec.setIndicator("Contact");
        host.addTab(spec);

        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand= settings.getString("KEY_brand", getString(R.string.app_name));
        baseUrl= settings.getString("KEY_url", getString(R.string.server_url));
        // The values just read, defaults included, are written back so both keys always exist in
        // preferences afterwards.
        settings.edit().putString("KEY_brand", brand).putString("KEY_url", baseUrl).apply();
        // Missing saved values become empty strings so setText below always gets a non-null value.
        savedLoginName = settings.getString("KEY_userName", null);
        savedPassword = settings.getString("KEY_password", null);
        if (savedLoginName == null) {
            savedLoginName = "";}
        if (savedPassword == null) {
            savedPassword = "";}
        toolbar = findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        nameLayout = findViewById(R.id.input_layout_name);
        passwordLayout = findViewById(R.id.input_layout_password);
        nameInput = findViewById(R.id.input_name);
        passwordInput = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.btn_login);
        savePasswordBox=findViewById(R.id.save_password);
        nameInput.setText(savedLoginName);
        passwordInput.setText(savedPassword);
        // Watchers are attached after the prefill so setting the saved text does not trigger
        // validation.
        nameInput.addTextChangedListener(new ValidationWatcher(nameInput));
        passwordInput.addTextChangedListener(new ValidationWatcher(passwordInput));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        internetAvailable = networkChecker.isConnected();
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT){
                    passwordInput.requestFocus();
                    return true;}
                return  false;
            }
        });
        // Done or Next on the password field submits through the login button, giving the same
        // path as a tap.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT){
                    passwordInput.clearFocus();
                    loginButton.performClick();
                    return true;}
                return  false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { attemptLogin(); }});
        ensureImageDirectory();
        // Neither instance is kept in a field. Whatever they do starts from their constructors.
        new DeviceReporter(this);
        new AppUpdater(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are not sent after the activity is
        // gone.
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * The public method with a single View parameter has the signature an XML onClick handler
     * needs. It opens RegisterActivity without finishing this screen.
     */
    public void registration(View view){
        Intent intent =new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }
}
