/*
 * Shows the user's bill-payment history in a paged, pull-to-refresh list on the first of two tabs,
 * loaded from the server's history path. onCreate reads the session values from shared preferences
 * and the launching intent, builds the list and posts the first loadHistory once the view is laid
 * out. loadHistory sends an encrypted query (user, level, record limit, category) by POST,
 * decrypts the reply and adds the parsed rows to historyItems, which the adapter holds as well.
 * pageNumber, recordLimit and refreshing are shared by the load-more path, onRefresh and the
 * response handler, which reads them when the reply arrives rather than when the request was sent.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the swipe listener lets swipeRefresh call onRefresh below on a pull-down.
 */
public class HistoryBillActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Toolbar toolbar;
    /**
     * Session values read once in onCreate from the MyPref preferences; each defaults to null when
     * its key was never stored, and baseUrl is the prefix of the request path.
     */
    private String deviceId, brand, userName, baseUrl;
    /**
     * userLevel is sent as KEY_USERLEVEL; a lockState of 1 selects the secure toolbar icon, and
     * any other value selects the other icon.
     */
    private int userLevel, lockState;
    /**
     * Taken from the launching intent, sent as KEY_USERKEY with every request and passed back to
     * SecondActivity by the toolbar's home button.
     */
    public static String userKey;
    NetworkChecker networkChecker;
    Boolean connected = false;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private BillHistoryAdapter billAdapter;
    private RequestQueue requestQueue;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The same list object is given to the adapter, so every change made here must be followed by
     * a notify call; a null entry is the loading row added by load-more.
     */
    private ArrayList<HistoryItem4> historyItems;
    protected Handler handler;
    /**
     * Set to 1 in onCreate; a value below 2 selects the first-page branches (progress dialog shown
     * and dismissed), and a value above 1 means the trailing placeholder must be removed from the
     * list.
     */
    private int pageNumber = 0;
    /**
     * Upper bound of rows asked for; onRefresh puts it back to 20.
     */
    private int recordLimit = 20;
    /**
     * Rebuilt on each successful reply and sized to that reply's history array; row i of the reply
     * fills slot i of each array before becoming one HistoryItem4.
     */
    private String[] ids, senders, senderNames, optNames, myCosts, balances, refIds, times, receivers, acTitles, amounts, acAreas, refNumbers, lastUpdates, ips, services;
    private int[] statuses;
    /**
     * True from onRefresh until the next load-more sets it false; while true no progress dialog is
     * shown and a reply replaces the list instead of adding to it.
     */
    private Boolean refreshing = false;
    /**
     * Holds the query encoded by the most recent loadHistory.
     */
    private String encryptedData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bill);
        DatabaseHelper db = new DatabaseHelper(this);
        handler = new Handler();

        historyItems = new ArrayList<HistoryItem4>();
        // Starting at 1 makes the first loadHistory take the first-page branches in both the
        // request and the response.
        pageNumber = 1;

        TabHost host = (TabHost)findViewById(R.id.tabHost);

        // setup() must run before addTab, because this TabHost is looked up by id instead of being
        // hosted by a TabActivity.
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec("BillPay History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("BillPay History");

        host.addTab(spec);

        TabHost.TabSpec spec1 = host.newTabSpec("Reports");
        spec1.setContent(R.id.tab2);
        spec1.setIndicator("Reports");

        host.addTab(spec1);

        // Keys are read from the private MyPref file; ints default to 0, so a missing KEY_lock
        // shows the no-security icon.
        final SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent i = getIntent();
        userKey = i.getStringExtra("KEY_userKey");

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView iv_secure=(ImageView)toolbar.findViewById(R.id.image_view_secure);
        if (lockState==1) iv_secure.setImageResource(R.drawable.secure);
        else iv_secure.setImageResource(R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HistoryBillActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                // NEW_TASK together with CLEAR_TASK ends the current task, so Back from
                // SecondActivity does not return to this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        //Initialize Progress Dialog properties
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is sampled here for the first load. A refresh and a load-more check it
        // again when they run.
        connected = networkChecker.isConnected();

        SessionTracker tracker = new SessionTracker(this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bill_history);
        // Allowed because the list's own size does not change with the number of items it shows.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        /**
         * Set the adapter
         * */
        billAdapter = new BillHistoryAdapter(this, historyItems, recyclerView);
        recyclerView.setAdapter(billAdapter);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_bill_history);
        swipeRefresh.setOnRefreshListener(this);
        // Posting to the RecyclerView runs the first load on the main thread after the view is
        // attached, when the progress dialog can be shown.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) loadHistory();
                else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        });

        billAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry is appended as the loading row and announced at its index, size
                // minus one; the response or an offline check removes it again.
                historyItems.add(null);
                billAdapter.notifyItemInserted(historyItems.size() - 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the first page pageNumber is 1, so the first load-more makes it 2
                        // and its reply takes the placeholder-removal and setLoaded branches.
                        pageNumber++;
                        // The request sends the end of the page as its limit, not an offset. The
                        // first load asks for rows up to 20, the first load-more for rows 20 to 40,
                        // and so on.
                        recordLimit+=20;
                        // Cleared so that a reply arriving after a pull-to-refresh adds this page
                        // to the list instead of clearing it.
                        refreshing = false;
                        if (networkChecker.isConnected()) loadHistory();
                        else {
                            // Offline, the loading row goes as after a failed page
                            billAdapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    private void loadHistory(){
        Map<String, String> mapEncrypt = new HashMap<String, String>();
        // The map's toString form, entries in the HashMap's own order, is the plain text that is
        // encrypted and then encoded.
        mapEncrypt.put("KEY_USERNAME", userName);
        mapEncrypt.put("KEY_USERLEVEL", String.valueOf(userLevel));
        mapEncrypt.put("KEY_LIMIT", String.valueOf(recordLimit));
        mapEncrypt.put("KEY_CAT", "8");
        try {
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(mapEncrypt.toString()));
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        /**
         * Progress Dialog for User Interaction
         */
        if (pageNumber<2 && !refreshing) progressDialog.show();
        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        // The body is sent as form parameters to baseUrl plus "/history"; both listeners run on
        // the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                /**
                 * Checking response
                 */
                if (pageNumber<2) progressDialog.dismiss();
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    // The reply body is the encrypted JSON, so it is decrypted before parsing; a
                    // failure here goes to the catch block.
                    String jsonString = new String(crypto.decrypt(s));
                    System.out.println("jsonString===>>> " + jsonString);
                    JSONObject jObj = new JSONObject(jsonString);
                    // success 1 carries a data flag, where data 1 means a history array is present
                    // and data 0 means no rows.
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        int data = jObj.getInt("data");
                        if (data == 1) {
                            JSONArray itemArray = jObj.getJSONArray("history");
                            ids = new String[itemArray.length()];
                            senders = new String[itemArray.length()];
                            senderNames = new String[itemArray.length()];
                            receivers = new String[itemArray.length()];
                            acTitles = new String[itemArray.length()];
                            amounts = new String[itemArray.length()];
                            acAreas = new String[itemArray.length()];
                            optNames = new String[itemArray.length()];
                            myCosts = new String[itemArray.length()];
                            balances = new String[itemArray.length()];
                            refIds = new String[itemArray.length()];
                            refNumbers = new String[itemArray.length()];
                            lastUpdates = new String[itemArray.length()];
                            times = new String[itemArray.length()];
                            ips = new String[itemArray.length()];
                            statuses = new int[itemArray.length()];
                            services = new String[itemArray.length()];
                            // The placeholder is removed before the new rows are added. With 20
                            // rows and the null at index 20, removing it leaves size 20, which is
                            // the index passed to notifyItemRemoved.
                            if (pageNumber>1) {
                                historyItems.remove(historyItems.size() - 1);
                                billAdapter.notifyItemRemoved(historyItems.size());
                            }
                            // A refresh empties the list so that the newly loaded first page
                            // replaces the old rows instead of following them.
                            if (refreshing){
                                historyItems.clear();
                            }
                            for (int i = 0; i < itemArray.length(); i++) {
                                JSONObject jsonObject = itemArray.getJSONObject(i);
                                // getString and getInt throw JSONException for a missing key,
                                // which ends the loop early and lands in the catch block with the
                                // rows added so far kept.
                                ids[i] = jsonObject.getString("id");
                                senders[i] = jsonObject.getString("sender");
                                senderNames[i] = jsonObject.getString("sender_name");
                                receivers[i] = jsonObject.getString("receiver");
                                acTitles[i] = jsonObject.getString("ac_title");
                                amounts[i] = jsonObject.getString("amount");
                                acAreas[i] = jsonObject.getString("ac_area");
                                optNames[i] = jsonObject.getString("opt_name");
                                myCosts[i] = jsonObject.getString("mycost");
                                balances[i] = jsonObject.getString("bal");
                                refIds[i] = jsonObject.getString("ref_id");
                                refNumbers[i] = jsonObject.getString("ref_number");
                                lastUpdates[i] = jsonObject.getString("last_update");
                                times[i] = jsonObject.getString("time");
                                ips[i] = jsonObject.getString("ip");
                                statuses[i] = jsonObject.getInt("status");
                                services[i] = jsonObject.getString("service");
                                historyItems.add(new HistoryItem4(ids[i], senders[i], senderNames[i], optNames[i], amounts[i], myCosts[i], balances[i], refIds[i], times[i], receivers[i], acTitles[i], acAreas[i], refNumbers[i], lastUpdates[i], ips[i], statuses[i], services[i]));
                                if (pageNumber>1) billAdapter.notifyItemInserted(historyItems.size());
                            }
                            // Redraws the whole list whatever per-item notifications were sent
                            // before it.
                            billAdapter.notifyDataSetChanged();
                            // setLoaded is called only after a later page, once its rows are in
                            // the list.
                            if (pageNumber>1) billAdapter.setLoaded();
                        } else if (data == 0) {
                            // An empty result drops the last entry only when it is the load-more
                            // placeholder, so a refresh keeps the rows it shows.
                            billAdapter.removeLoadingRow();
                        }
                    } else if (success == 0) {
                        // A failure code is handled like an empty page: a trailing placeholder is
                        // removed so it does not stay on screen.
                        billAdapter.removeLoadingRow();
                    } else if (success == 2) {
                        // Code 2, and any code other than 0 to 3, shows the same time-out toast
                        // and opens FakeActivity with the task cleared; code 3 differs only in its
                        // message.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(HistoryBillActivity.this ,FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (success==3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(HistoryBillActivity.this ,FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(HistoryBillActivity.this ,FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    // Mirrors the dialog rule of the success path, so a parse or decryption error
                    // on the first page does not leave the dialog open.
                    if (pageNumber<2) progressDialog.dismiss();
                    // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                    if (pageNumber>1) billAdapter.removeLoadingRow();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts get the same handling as the catch block above:
                // close the dialog on the first page, drop the loading row on later pages, show
                // the error.
                if (pageNumber<2) progressDialog.dismiss();
                if (pageNumber>1) billAdapter.removeLoadingRow();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", keyData);
                return params;
            }
        };
        // One queue is created on first use and reused by every later load; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120-second timeout with one retry, so a request that times out can reach the server a
        // second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // A refresh starts again from the first 20 rows and marks the reply as a replacement of
        // the list.
        recordLimit = 20;
        refreshing = true;
        swipeRefresh.setRefreshing(true);
        if (networkChecker.isConnected()) loadHistory();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        // loadHistory only queues the request, so the spinner is turned off at once, not when the
        // reply arrives.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so queued requests are not sent after the
        // activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
