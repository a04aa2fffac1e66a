/*
 * Lists the user's balance card history in a RecyclerView that pages on scroll and reloads on a
 * pull. loadBalanceCards encrypts the user name, level and limit into KEY_DATA and posts it with
 * the user key and device id to url + "/balanceCards". It then decrypts the reply and appends one
 * BalanceCard per row to balanceCards, the list HistoryAdapter shows. Three fields steer each
 * reply: page (1 at first, raised by each load-more), limit, and reset, which a pull sets so the
 * reply replaces the list. A load-more adds a null loading row, which replies with status 0 or 1
 * and failures remove.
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

public class HistoryBalanceCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so it is shared by every instance of this class and overwritten by each onCreate.
     */
    public static  String userKey;
    private RecyclerView recyclerView;
    /**
     * This list object is handed to HistoryAdapter, so the changes made here are what the adapter
     * shows. A null entry is a loading row.
     */
    private ArrayList<BalanceCard> balanceCards;
    private NetworkChecker connectionChecker;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    private HistoryAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * These parallel arrays are rebuilt for each reply, sized to its "bCards" array, and only feed
     * the BalanceCard constructor.
     */
    private String[] createdBy;
    private String[] recipientPhones;
    private String[] amounts;
    private String[] costs;
    private String[] serials;
    private String[] pins;
    private String[] createDates;
    private String[] usedDates;
    private String[] statuses;
    /**
     * limit starts at 20 and grows by 20 with each load-more. It is the end of the page sent to
     * the server as KEY_LIMIT, which answers the 20 rows before it.
     */
    private int limit = 20, lock;
    /**
     * encryptedData holds the latest encrypted params and keeps its old value if encryption fails.
     */
    private String userName, deviceId, brand,url, encryptedData;
    /**
     * Created in onCreate with no looper argument, so the delayed load-more runs on the main
     * thread.
     */
    protected Handler handler;
    /**
     * userLevel comes from the KEY_type preference. page is 0 until onCreate sets it to 1; 0 or 1
     * marks the first load, and above 1 marks a load-more reply.
     */
    private int userLevel, page = 0;
    private Toolbar toolbar;
    /**
     * A pull sets reset and a load-more clears it. While it is true, the first-load dialog is
     * skipped and the reply clears the list before adding rows.
     */
    private Boolean connected = false, reset= false;

    private void loadBalanceCards() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // For example, after two load-mores limit is 60 and goes out as "60".
        params.put("KEY_LIMIT", String.valueOf(limit));
        try {
            CryptoHelper crypt = new CryptoHelper();
            // params.toString() gives HashMap's "{key=value, ...}" text in no fixed key order, and
            // that text is what gets encrypted. On failure only a toast is shown, and the request
            // still goes out with the previous encryptedData, which is null the first time.
            encryptedData = CryptoHelper.encode(crypt.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The blocking dialog covers only the first load (page 0 or 1) and never a pull, which has
        // its own spinner.
        if(page<2 && !reset) progressDialog.show();
        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url + "/balanceCards",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed under the same page test; dismissing a dialog that is not
                        // showing has no effect.
                        if(page<2)  progressDialog.dismiss();
                        try {
                            CryptoHelper crypt = new CryptoHelper();
                            String jsonString = new String(crypt.decrypt(response));
                            JSONObject responseJSONObject = new JSONObject(jsonString);
                            JSONArray cardArray;
                            JSONObject balanceCardObject;
                            // A missing "success" or "data" key throws and lands in the catch.
                            int success = responseJSONObject.getInt("success");
                            if (success == 1) {
                                // The nested "data" flag decides the result. 1 means a "bCards"
                                // array is present, and 0 means there are no rows, so only the
                                // trailing loading row is removed.
                                int data = responseJSONObject.getInt("data");
                                if (data == 1) {
                                    cardArray = responseJSONObject.getJSONArray("bCards");
                                    // The arrays are sized to the reply's row count.
                                    createdBy = new String[cardArray.length()];
                                    recipientPhones = new String[cardArray.length()];
                                    amounts = new String[cardArray.length()];
                                    costs = new String[cardArray.length()];
                                    serials = new String[cardArray.length()];
                                    pins = new String[cardArray.length()];
                                    createDates = new String[cardArray.length()];
                                    usedDates = new String[cardArray.length()];
                                    statuses = new String[cardArray.length()];
                                    // Drop the loading placeholder added by the load-more listener
                                    if (page>1){
                                        balanceCards.remove(balanceCards.size() - 1);
                                        // After the removal, size equals the removed row's index.
                                        // With 20 cards plus the loading row, size drops from 21
                                        // to 20 and position 20 is reported.
                                        adapter.notifyItemRemoved(balanceCards.size());
                                    }
                                    // On a pull, the old rows go only after the loading-row step
                                    // and are then refilled from this reply alone.
                                    if(reset) balanceCards.clear();
                                    // A missing field throws part way through; rows added before
                                    // it stay in the list, and the catch runs.
                                    for (int i = 0; i < cardArray.length(); i++) {
                                        balanceCardObject = cardArray.getJSONObject(i);
                                        createdBy[i] = balanceCardObject.getString("create_by");
                                        recipientPhones[i] = balanceCardObject.getString("recipient_ph");
                                        amounts[i] = balanceCardObject.getString("amount");
                                        costs[i] = balanceCardObject.getString("cost");
                                        serials[i] = balanceCardObject.getString("serial");
                                        pins[i] = balanceCardObject.getString("pin");
                                        createDates[i] = balanceCardObject.getString("createdate");
                                        usedDates[i] = balanceCardObject.getString("useddate");
                                        statuses[i] = balanceCardObject.getString("status");
                                        balanceCards.add(new BalanceCard(createdBy[i], recipientPhones[i], amounts[i], costs[i],
                                                serials[i], pins[i],createDates[i], usedDates[i], statuses[i]));
                                        if (page>1) adapter.notifyItemInserted(balanceCards.size());
                                    }

                                    // A full refresh after the loop also covers the first page and
                                    // a pull, where no per-item notifications were sent.
                                    adapter.notifyDataSetChanged();
                                    // Only load-more replies call setLoaded, and they do so after
                                    // their rows are in.
                                    if (page>1) adapter.setLoaded();
                                } else if (data == 0) {
                                    // Only a trailing loading row is removed; real cards stay.
                                    adapter.removeLoadingRow();
                                }
                            } else if (success == 0) {
                                // A top-level 0 gets the same treatment as an empty page: the
                                // trailing loading row is removed if one exists.
                                adapter.removeLoadingRow();
                            }
                            else if (success == 2) {
                                // Values 2, 3 and any other value all leave for FakeActivity, and
                                // only the toast for 3 differs. NEW_TASK with CLEAR_TASK empties
                                // the task, so Back does not return here.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            // Follows the same page test as the dialog in the success path.
                            if(page<2) progressDialog.dismiss();
                            // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                            if (page>1) adapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure, or a timeout after the retry, gets the same cleanup
                        // as a parsing failure.
                        if(page<2) progressDialog.dismiss();
                        if (page>1) adapter.removeLoadingRow();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body; the user key and device id go in
                // plain form next to the encrypted KEY_DATA.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", keyData);
                return params;
            }
        };
        // Two minutes for the first try and one retry; with the default multiplier of 1, the retry
        // waits 240000 ms.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Created on the first load and reused afterwards; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // limit goes back to 20, and reset makes the reply replace the list.
        limit = 20;
        reset = true;
        refreshLayout.setRefreshing(true);
        if (connectionChecker.isConnected()) {
            loadBalanceCards();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // loadBalanceCards only queues the request, so the spinner is switched off right away
        // rather than when the reply arrives.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_balance_card);

        // The new instance is not kept; only its constructor runs.
        new DatabaseHelper(this);
        handler = new Handler();
        // The list must exist before the adapter is built below, since the adapter is given it.
        balanceCards = new ArrayList<>();
        // Setting page to 1 marks the first load, so its reply skips the loading-row removal and
        // the per-item notifications.
        page = 1;

        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();
        TabHost.TabSpec tab1 = tabs.newTabSpec("Balance Card History");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Balance Card History");
        tabs.addTab(tab1);

        TabHost.TabSpec tab2 = tabs.newTabSpec("Reports");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("Reports");
        tabs.addTab(tab2);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        // KEY_type feeds userLevel, which is sent as KEY_USERLEVEL.
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        url = prefs.getString("KEY_url", null);
        lock = prefs.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");

        // get toolbar and set as the actionbar
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView image = toolbar.findViewById(R.id.image_view_secure);
        // A value of 1 selects the secure icon; any other value, including the default 0, selects
        // the other icon.
        if(lock == 1) {
            image.setImageResource(R.drawable.secure);
        }
        else image.setImageResource(R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // set navigation icon
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryBalanceCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Created before the deferred first load below, which may show it.
        progressDialog = new ProgressDialog(HistoryBalanceCardActivity.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        // This only gates the first load; refresh and load-more check the network again
        // themselves.
        connected = connectionChecker.isConnected();

        new SessionTracker(this, userKey);

        recyclerView= findViewById(R.id.recycler_view_balance_card_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets balanceCards itself, and each add or remove in this class is followed
        // by a notify call so the view stays in step.
        adapter = new HistoryAdapter(HistoryBalanceCardActivity.this, balanceCards,recyclerView);
        recyclerView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swipe_refresh_balance_card_view);
        refreshLayout.setOnRefreshListener(this);
        // Posting defers the first load to a later main-thread message, after this onCreate pass
        // has finished.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadBalanceCards();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When to call onLoadMore is up to the adapter; this side only adds the loading row and
        // schedules the next page.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry acts as the loading row. It is removed when the reply for its page
                // arrives, or when that page fails.
                balanceCards.add(null);
                // size - 1 is the index of the null entry just added.
                adapter.notifyItemInserted(balanceCards.size() - 1);
                //Load more data for recyclerview
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This runs 2000 ms after the loading row appears. For example, from page
                        // 1 and limit 20, the first load-more makes page 2 with limit 40, and the
                        // second makes page 3 with limit 60.
                        page = page + 1;
                        limit = limit + 20;
                        // Cleared so the reply appends instead of replacing, even right after a
                        // pull.
                        reset = false;
                        if (connectionChecker.isConnected())
                            loadBalanceCards();
                        else {
                            // Offline, the loading row goes as after a failed page
                            adapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so nothing more is sent after the screen is
        // gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
