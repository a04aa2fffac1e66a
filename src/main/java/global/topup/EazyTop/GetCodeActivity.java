/*
 * Shows a one-time code fetched from the server for the current user. onCreate reads the user
 * name, device id, brand title, base URL and lock flag from the "MyPref" preferences and the user
 * key from the launching intent. It then sets up two tabs and the toolbar, and calls requestCode
 * once if a connection was found. requestCode posts to the server, decrypts the reply into JSON
 * and branches on its integer "success": 1 shows the code, 0 shows the error message, and any
 * other value shows a toast and restarts into FakeActivity in a cleared task. copyCode and reload
 * act on the shown code and on this screen.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONObject;

public class GetCodeActivity extends AppCompatActivity {
    private TextView codeText;
    private LinearLayout codeLayout;

    private Button reloadButton;
    private TextView errorText;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private NetworkChecker connectionChecker;
    private Toolbar toolbar;
    /**
     * userKey comes from the intent extra and the rest from preferences. A missing url stays null,
     * and the request then goes to "null/getCode" because Java string concatenation writes null as
     * "null".
     */
    private String userKey, userName, deviceId, brand, url;
    /**
     * A value of 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects the other icon.
     */
    private int lock;
    /**
     * Set once in onCreate; nothing here checks the network again later.
     */
    private Boolean connected = false;

    /**
     * Posts to url + "/getCode". The form fields sent come from getParams() below: user key, device id and
     * user name, in plain form.
     */
    private void requestCode() {
        // The dialog is not cancelable, so it stays up until one of the listeners below dismisses
        // it.
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url + "/getCode",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // The server answers with an encrypted JSON body
                            CryptoHelper crypt = new CryptoHelper();
                            String jsonString = new String(crypt.decrypt(response));
                            JSONObject responseJSONObject = new JSONObject(jsonString);
                            String messageServer;
                            // getInt throws if "success" is missing or not a number, and the catch
                            // below then shows the exception text.
                            int success = responseJSONObject.getInt("success");
                            // Only this branch makes the code row and reload button visible and
                            // puts the "otpCode" value into codeText, which copyCode later reads.
                            if (success == 1) {
                                codeLayout.setVisibility(View.VISIBLE);
                                reloadButton.setVisibility(View.VISIBLE);
                                messageServer = responseJSONObject.getString("otpCode");
                                codeText.setText(messageServer);
                            } else if (success == 0) {
                                // For 0, the server's "error" string goes both to a toast and to
                                // errorText, which is made visible.
                                errorText.setVisibility(View.VISIBLE);
                                messageServer = responseJSONObject.getString("error");
                                Toast.makeText(getApplicationContext(), messageServer, Toast.LENGTH_SHORT).show();
                                errorText.setText(messageServer);
                            } else if (success == 2) {
                                // Values 2, 3 and any other value all leave for FakeActivity, and
                                // only the toast text for 3 differs. NEW_TASK together with
                                // CLEAR_TASK empties the existing task first, so Back does not
                                // return here.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(GetCodeActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(GetCodeActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(GetCodeActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            // This runs when decryption, JSON parsing or a missing key fails, and
                            // it shows the raw exception text.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for network failures and for a timeout once the single retry is
                        // used up.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the fields are read at send
                // time, not when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }
        };
        // The first try gets 120000 ms, which is two minutes. With one retry and the default
        // multiplier of 1, Volley doubles the timeout, so the retry waits 240000 ms.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Created on the first request and reused afterwards; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    public void copyCode(View view) {
        // Copies whatever codeText holds at the time, even if no code has arrived.
        String code = codeText.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", code);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Code Copied", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_code);
        // The new instance is not kept; only its constructor runs.
        new DatabaseHelper(this);
        // Built before requestCode can run, because requestCode shows the dialog at once.
        progressDialog = new ProgressDialog(GetCodeActivity.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();
        TabHost.TabSpec tab1 = tabs.newTabSpec("Get Code");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Get Code");
        tabs.addTab(tab1);

        TabHost.TabSpec tab2 = tabs.newTabSpec("Reports");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("Reports");
        tabs.addTab(tab2);

        // A missing string comes back null, and a missing lock comes back as 0.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = prefs.getString("KEY_userName", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        url = prefs.getString("KEY_url", null);
        lock = prefs.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView image = toolbar.findViewById(R.id.image_view_secure);
        if(lock == 1) {
            image.setImageResource(R.drawable.secure);
        }
        else image.setImageResource(R.drawable.no_security);

        // These calls rely on setSupportActionBar above, which makes the toolbar the action bar
        // that getSupportActionBar returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // set navigation icon
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home icon opens SecondActivity with the same user key and clears the task, so this
        // screen is removed along with it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GetCodeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        connectionChecker = new NetworkChecker(getApplicationContext());
        connected = connectionChecker.isConnected();

        // Both objects are constructed with the user key and are not kept.
        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);
        // These views are looked up before requestCode, so the response listener finds them set.
        codeText = findViewById(R.id.tv_code);
        codeLayout = findViewById(R.id.my_ll);
        reloadButton = findViewById(R.id.btn_reload);
        errorText = findViewById(R.id.tv_error);
        // Without a connection only a toast is shown, and no code is fetched until reload starts
        // this screen again.
        if (connected) {
            requestCode();
        }
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing keeps the dialog window from outliving the activity, and stopping the queue
        // halts its dispatchers.
        progressDialog.dismiss();
        if (requestQueue != null) requestQueue.stop();
    }

    public void reload(View view) {
        // Starts a fresh instance with the same user key, with no flags and without finishing this
        // one, so its onCreate requests a new code.
        Intent intent = new Intent(GetCodeActivity.this, GetCodeActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        startActivity(intent);
    }
}
