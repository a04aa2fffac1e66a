/*
 * On start it checks the network, then posts the saved user name and level, encrypted, to baseUrl
 * + "/resellers". The decrypted reply fills three parallel lists, one of which backs the ListView.
 * Tapping a row opens a dialog of ACTIONS, and open() maps the choice to a screen, passing the
 * row's id and name read from the same position. A success code other than 0 or 1 sends the user
 * to FakeActivity in a fresh task.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// the user's sub-resellers: a row opens its edit, rates, payments or report screen; a button adds one
public class ResellersActivity extends AppCompatActivity {

    /**
     * The order matters: open() maps index 0 to Edit, 1 to Rates and 2 to Payment History, and any
     * other index opens the report.
     */
    private static final String[] ACTIONS = {"Edit", "Rates", "Payment History", "Report"};

    private String userKey, deviceId, baseUrl, encryptedData;
    private ProgressDialog progressDialog;
    /**
     * ids, names and rows grow together, one entry per reseller in reply order, so one list
     * position picks the same reseller in all three.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * rows is the ArrayAdapter's own backing list; adding to it and calling notifyDataSetChanged
     * is how new rows appear.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resellers);
        // Passed on to every screen this one opens, and sent as KEY_USERKEY.
        userKey = getIntent().getStringExtra("KEY_userKey");
        new SessionTracker(this, userKey);
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Unlike RegisterActivity, the device id here is the one saved under KEY_deviceId, and it
        // is null if absent.
        deviceId = settings.getString("KEY_deviceId", null);
        baseUrl = settings.getString("KEY_url", null);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(settings.getString("KEY_brand", null));
        toolbar.setSubtitle("Resellers");
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        ListView list = findViewById(R.id.list_resellers);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final so the dialog's listener, which runs later, can still look up
                // this row.
                new AlertDialog.Builder(ResellersActivity.this).setTitle(names.get(position))
                        .setItems(ACTIONS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                open(which, ids.get(position), names.get(position));
                            }
                        }).show();
            }
        });
        findViewById(R.id.btn_add_reseller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading runs only in onCreate, so a reseller added there shows here after this
                // screen is created again.
                startActivity(new Intent(ResellersActivity.this, ResellerAddActivity.class).putExtra("KEY_userKey", userKey));
            }
        });
        // With no network nothing is requested and the list stays empty.
        if (new NetworkChecker(getApplicationContext()).isConnected()) {
            loadResellers();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    // each screen with the extras it reads
    private void open(int action, String rsId, String rsName) {
        Intent intent;
        if (action == 0) {
            intent = new Intent(this, ResellerEditActivity.class).putExtra("KEY_rsId", rsId).putExtra("KEY_rsName", rsName);
        } else if (action == 1) {
            intent = new Intent(this, ResellerRateEditActivity.class).putExtra("KEY_rsId", rsId).putExtra("KEY_rsName", rsName);
        } else if (action == 2) {
            // Payment history opens with KEY_payment_type "0", as SecondActivity's payment screens
            // do.
            intent = new Intent(this, ResellerPaymentHistoryActivity.class).putExtra("KEY_rsId", rsId).putExtra("KEY_rsName", rsName)
                    .putExtra("KEY_payment_type", "0");
        } else {
            // The report screen is keyed by user name, not by id.
            intent = new Intent(this, ReportResellerActivity.class).putExtra("KEY_subUserName", rsName);
        }
        startActivity(intent.putExtra("KEY_userKey", userKey));
    }

    private void loadResellers() {
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        Map<String, String> dataMap = new HashMap<>();
        // The saved user name (empty if missing) and numeric level (0 if missing) form the
        // request; a level of 2 is sent as the text "2".
        dataMap.put("KEY_USERNAME", settings.getString("KEY_userName", ""));
        dataMap.put("KEY_USERLEVEL", String.valueOf(settings.getInt("KEY_type", 0)));
        try {
            // An encryption failure is toasted and no request is sent, leaving the list empty.
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(dataMap.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, baseUrl + "/resellers", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();
                try {
                    // The reply is decrypted before parsing; a bad body or a missing field falls
                    // to the catch and is toasted.
                    JSONObject jsonObject = new JSONObject(new String(new CryptoHelper().decrypt(s)));
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        JSONArray resellers = jsonObject.getJSONArray("resellers");
                        for (int i = 0; i < resellers.length(); i++) {
                            JSONObject reseller = resellers.getJSONObject(i);
                            ids.add(reseller.getString("id"));
                            names.add(reseller.getString("username"));
                            // For example, username u1, fullname A B and balance 50 give "u1 (A B)
                            // Balance: 50".
                            rows.add(reseller.getString("username") + " (" + reseller.getString("fullname") + ")  Balance: "
                                    + reseller.getString("balance"));
                        }
                        // Called once after the loop, so all rows appear together.
                        adapter.notifyDataSetChanged();
                    } else if (success == 0) {
                        // With 0 the "error" text is shown and the list stays empty.
                        Toast.makeText(getApplicationContext(), jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Code 3 gets the blocked-IP message and any other code gets the time-out
                        // one; both then leave this screen.
                        Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! " : " Time Out. ",
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellersActivity.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return
                        // to this screen or earlier ones.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The user key and device id travel unencrypted beside the encrypted data.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // One attempt with a 120 s timeout and one retry, as in RegisterActivity.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(this).add(request);
    }
}
