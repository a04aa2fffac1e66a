/*
 * Loads the user's recharge history from the server in growing pages and shows it through
 * RechargeHistoryAdapter. onCreate reads the login values from MyPref and the filters from the
 * intent, then makes the first request. Each later page starts when the adapter calls onLoadMore,
 * which adds a null loading row, raises recordLimit by 20 and calls loadHistory again. Each reply
 * is decrypted, its rows are appended to historyItems, and the adapter is reset so it can ask for
 * the next page. Reply codes other than 0 and 1 send the user to FakeActivity.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// the recharge history, 20 rows a page, with the number, date and service filters it was opened with ("" = none)
public class HistoryFlexiActivity extends AppCompatActivity {

    // read by RechargeHistoryAdapter
    public static String userKey;
    /**
     * encryptedData is filled by loadHistory just before the request is queued and read by
     * getParams when Volley sends it; if encryption fails, it keeps its last value.
     */
    private String deviceId, userName, baseUrl, number, from, to, service, encryptedData = "";
    private int userLevel;
    /**
     * The total number of rows to ask for, not a page size: 20 at first, then 40, 60 and so on
     * after each load-more.
     */
    private int recordLimit = 20;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private RechargeHistoryAdapter adapter;
    /**
     * Shared with the adapter by reference; a null entry stands for the loading row at the end.
     */
    private final ArrayList<HistoryItem3> historyItems = new ArrayList<>();
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_flexi);
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userName = settings.getString("KEY_userName", "");
        // Stored as an int under KEY_type and sent as KEY_USERLEVEL text; it is 0 when never
        // saved.
        userLevel = settings.getInt("KEY_type", 0);
        deviceId = settings.getString("KEY_deviceId", "");
        baseUrl = settings.getString("KEY_url", "");
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        // Missing extras come back null and are put into the request map as null.
        number = intent.getStringExtra("KEY_number");
        from = intent.getStringExtra("KEY_from");
        to = intent.getStringExtra("KEY_to");
        service = intent.getStringExtra("KEY_service");
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("Recharge History");
        setSupportActionBar(toolbar);
        new SessionTracker(this, userKey);
        // The dialog covers only the first load; later pages show the loading row instead.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        recyclerView = findViewById(R.id.recycler_view_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RechargeHistoryAdapter(this, historyItems, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // the first page is not in yet; its reply lets the adapter ask again
                if (historyItems.isEmpty()) return;
                // RecyclerView forbids changing its items from inside a scroll callback, so the
                // insert is posted to run after the current pass.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        historyItems.add(null);
                        adapter.notifyItemInserted(historyItems.size() - 1);
                        // Raised before the request, so KEY_LIMIT asks for 20 more rows than last
                        // time.
                        recordLimit += 20;
                        loadHistory();
                    }
                });
            }
        });
        // With no connection, nothing is requested and the list stays empty.
        if (new NetworkChecker(this).isConnected()) {
            progressDialog.show();
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadHistory() {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("KEY_USERNAME", userName);
        dataMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataMap.put("KEY_LIMIT", String.valueOf(recordLimit));
        dataMap.put("KEY_CAT", "1");
        dataMap.put("KEY_NUMBER", number);
        dataMap.put("KEY_FROM", from);
        dataMap.put("KEY_TO", to);
        dataMap.put("KEY_SERVICE", service);
        try {
            // The map's toString text, in {key=value, ...} form with no fixed key order, is what
            // gets encrypted and Base64-encoded.
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(dataMap.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing is harmless when the dialog is not showing, as on later pages.
                progressDialog.dismiss();
                // the loading row of a next page goes before the page's rows come in
                if (!historyItems.isEmpty() && historyItems.get(historyItems.size() - 1) == null) {
                    historyItems.remove(historyItems.size() - 1);
                    adapter.notifyItemRemoved(historyItems.size());
                }
                try {
                    // The body is Base64 ciphertext; the decrypted bytes become text in the
                    // platform default charset before JSON parsing.
                    JSONObject reply = new JSONObject(new String(new CryptoHelper().decrypt(response)));
                    int success = reply.getInt("success");
                    if (success == 1) {
                        // Rows are read only when data is 1; success 1 with any other data value
                        // adds nothing.
                        if (reply.getInt("data") == 1) {
                            JSONArray rows = reply.getJSONArray("history");
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.getJSONObject(i);
                                // getString and getInt throw if a key is missing, which ends the
                                // loop and lands in the catch below.
                                historyItems.add(new HistoryItem3(row.getString("id"), row.getInt("service_id"), row.getString("service"),
                                        row.getString("cat_id"), row.getString("number"), row.getString("amount"), row.getString("cost"),
                                        row.getString("bal"), row.getString("type_name"), row.getString("country"),
                                        row.getString("country_name"), row.getString("operator"), row.getString("oname"),
                                        row.getString("sender"), row.getInt("status"), row.getString("trx_id"), row.getString("req_time"),
                                        row.getString("update_time"), row.getString("ip"), row.getString("pos_id")));
                            }
                            adapter.notifyDataSetChanged();
                            // Calling resetLoading after the notify lets the adapter call
                            // onLoadMore again when the user next reaches the end.
                            adapter.resetLoading();
                        }
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Every code other than 0 and 1 ends here: 3 reads as a blocked IP, any
                        // other as a timeout, and both open FakeActivity.
                        Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! " : " Time Out. ",
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                        // These flags clear the task so Back cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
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
        // One queue is created on first use and reused for every page.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120-second timeout with one retry, so a slow reply can cause the request to be sent
        // twice.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue stops its dispatcher threads, so queued requests are no longer
        // processed.
        if (requestQueue != null) requestQueue.stop();
    }
}
