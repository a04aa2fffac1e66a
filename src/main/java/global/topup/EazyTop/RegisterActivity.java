/*
 * Collects the sign-up form, then checks the three required fields and the network. It posts all
 * fields to baseUrl + "/register" as one encrypted KEY_DATA parameter next to the device id. The
 * reply is decrypted, parsed as JSON and its message toasted, and the screen closes only when
 * success is 1. Volley runs the request off the main thread and calls both listeners back on it.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// sign-up: the new account is created on the server and then logs in on the login screen
public class RegisterActivity extends AppCompatActivity {

    private EditText userInput, passwordInput, pinInput, nameInput, mobileInput, emailInput;
    private TextInputLayout userLayout, passwordLayout, pinLayout;
    private ProgressDialog progressDialog;
    /**
     * encryptedData is a field because getParams reads it later, when Volley builds the request
     * body.
     */
    private String baseUrl, deviceId, encryptedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // This is the server root saved under KEY_url; with nothing saved it is null and the url
        // becomes "null/register".
        baseUrl = settings.getString("KEY_url", null);
        // The platform's per-device ANDROID_ID, sent as KEY_DEVICE beside the data.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("Registration");
        setSupportActionBar(toolbar);
        userLayout = findViewById(R.id.input_layout_user);
        passwordLayout = findViewById(R.id.input_layout_pass);
        pinLayout = findViewById(R.id.input_layout_pin);
        userInput = findViewById(R.id.input_user);
        passwordInput = findViewById(R.id.input_pass);
        pinInput = findViewById(R.id.input_pin);
        nameInput = findViewById(R.id.et_name);
        mobileInput = findViewById(R.id.et_mobile);
        emailInput = findViewById(R.id.et_email);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
    }

    /**
     * A blank or spaces-only field gets the error and focus, and the method returns false; a
     * filled field has its error cleared.
     */
    private boolean validate(EditText input, TextInputLayout layout, String error) {
        if (input.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            input.requestFocus();
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    public void register(View view) {
        // The || chain stops at the first empty field, checked in user, password, pin order, so
        // only that one field is flagged.
        if (!validate(userInput, userLayout, "Enter user name") || !validate(passwordInput, passwordLayout, "Enter password")
                || !validate(pinInput, pinLayout, "Enter pin")) {
            return;
        }
        if (!new NetworkChecker(getApplicationContext()).isConnected()) {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Name, mobile and email are not checked and go out as empty strings when blank; every
        // value is trimmed.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("USERNAME", userInput.getText().toString().trim());
        dataMap.put("PASSWORD", passwordInput.getText().toString().trim());
        dataMap.put("PIN", pinInput.getText().toString().trim());
        dataMap.put("FULLNAME", nameInput.getText().toString().trim());
        dataMap.put("MOBILE", mobileInput.getText().toString().trim());
        dataMap.put("EMAIL", emailInput.getText().toString().trim());
        try {
            // The map is encrypted as its toString text, braces around key=value pairs in HashMap
            // order, then passed through CryptoHelper.encode; a failure is toasted and nothing is
            // sent.
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(dataMap.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog cannot be cancelled by the user, so both listeners below must dismiss it.
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, baseUrl + "/register", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                try {
                    // The body is decrypted before JSON parsing; a bad body or a missing key lands
                    // in the catch and is toasted.
                    JSONObject jsonObject = new JSONObject(new String(new CryptoHelper().decrypt(s)));
                    // The "error" text is toasted before success is checked, so it shows on
                    // success as well.
                    Toast.makeText(RegisterActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    if (jsonObject.getInt("success") == 1) {
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(RegisterActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // One attempt with a 120 s timeout plus one retry, the timeout growing by Volley's default
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
