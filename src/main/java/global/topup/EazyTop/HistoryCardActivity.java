/*
 * Shows a list of card history records (sender, amounts, balance, serial, pin, expiry and more) in
 * a tabbed screen, fetched from a server as encrypted POST requests. onCreate reads session values
 * from shared preferences and the user key from the launching intent, wires up the list and starts
 * the first load. Scrolling to the end (onLoadMore) and pull-to-refresh both call loadHistory
 * again after changing the shared page, limit and isRefresh fields, and the response handler reads
 * those same fields to decide whether to append, replace or only drop the loading row. Some status
 * codes end the screen by opening FakeActivity in a cleared task.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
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

public class HistoryCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private HistoryAdapter2 adapter;
    private RequestQueue requestQueue;
    private ArrayList<HistoryCard> cards;
    protected Handler handler;
    /**
     * Set once in onCreate and used only by the first load posted to the list; later loads ask
     * connectionChecker directly.
     */
    private Boolean hasInternet = false;
    /**
     * Starts at 0 but onCreate sets it to 1; values above 1 mean the current request came from
     * onLoadMore.
     */
    private int page=0;
    /**
     * True only while a pull-to-refresh load is running; the response handler then clears cards
     * before adding the new rows.
     */
    private Boolean isRefresh = false;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;
    private String brand;
    private String userName;
    private int userLevel;
    private String deviceId;
    private String url;
    private String encryptedData;
    /**
     * Static, so every instance shares it; each onCreate overwrites it from the intent, and
     * getParams reads it when the request is sent.
     */
    public static String userKey;
    /**
     * Row count sent to the server; it starts at 20, rises by 20 for each later page and goes back
     * to 20 on refresh.
     */
    private int limit = 20;
    private String[] senders;
    private String[] senderNames;
    private String[] onames;
    private String[] typeNames;
    private String[] amounts;
    private String[] myCosts;
    private String[] balances;
    private String[] dateUpdates;
    private String[] times;
    private String[] ips;
    private String[] services;
    private String[] serials;
    private String[] pins;
    private String[] expireDates;
    private String[] usageDescs;
    /**
     * Read from the KEY_lock preference; only the value 1 selects the secure toolbar icon.
     */
    private int lockStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_prepaid);
        new DatabaseHelper(this);

        handler = new Handler();
        cards = new ArrayList<>();
        page = 1;

        TabHost tabhost=(TabHost) findViewById(R.id.tabHost);
        tabhost.setup();

        TabHost.TabSpec spec1=tabhost.newTabSpec("BuyCard History");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("BuyCard History");
        tabhost.addTab(spec1);

        TabHost.TabSpec spec2=tabhost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabhost.addTab(spec2);

        final SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        // A missing key gives 0, which falls to the no_security icon below.
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent1 = getIntent();

        // Stored in the static field so the navigation listener and the request parameters can use
        // it later.
        userKey = intent1.getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus == 1){
            imageViewSecure.setImageResource(R.drawable.secure);
        }else{
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        // Show home icon
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK with CLEAR_TASK drops this activity and the rest of the back stack, so
                // SecondActivity becomes the only screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        hasInternet = connectionChecker.isConnected();

        new SessionTracker(this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_card_history);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HistoryAdapter2(this, cards, recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_card_history);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the UI thread runs this runnable, after onCreate has
        // returned and the list has its adapter.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // hasInternet is read in onCreate for this first load; a refresh and a load-more
                // check the connection again.
                if (hasInternet) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        adapter.setLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // The null entry marks the loading footer; the response handler removes it on a
                // later page, and removeLoadingRow removes it on an empty or failed one.
                cards.add(null);
                adapter.notifyItemInserted(cards.size() - 1);

                // Runs on the main thread after 2000 ms, so the footer stays visible at least that
                // long before the request starts.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: after the first page, page goes from 1 to 2 and limit from 20
                        // to 40.
                        page = page + 1;
                        limit = limit + 20;
                        // Cleared so the response appends to cards instead of replacing them.
                        isRefresh = false;
                        if (connectionChecker.isConnected()) {
                            loadHistory();
                        } else {
                            // Offline, the loading row goes as after a failed page
                            adapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    private void loadHistory() {
        // The map's toString output, in HashMap form with no fixed key order, is the plaintext
        // that gets encrypted.
        Map<String, String> innerPlain = new HashMap<>();
        innerPlain.put("KEY_USERNAME", userName);
        innerPlain.put("KEY_USERLEVEL", String.valueOf(userLevel));
        innerPlain.put("KEY_LIMIT", String.valueOf(limit));
        innerPlain.put("KEY_CAT", "2");

        try{
            CryptoHelper helper = new CryptoHelper();
            byte[] encryptedInner = helper.encrypt(innerPlain.toString());
            encryptedData = CryptoHelper.encode(encryptedInner);
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog is used only for the first load; a refresh shows the swipe spinner
        // and a later page shows the null footer row.
        if (page < 2 && !isRefresh) {
            progressDialog.show();
        }

        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        Request<String> request = new StringRequest(Request.Method.POST, url + "/history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissal depends only on page, so a refresh while page is still 1 also
                        // reaches this call.
                        if (page < 2) {
                            progressDialog.dismiss();
                        }
                        try {
                            CryptoHelper helper = new CryptoHelper();
                            byte[] decryptedOuter = helper.decrypt(response);
                            String decryptedOuterJson = new String(decryptedOuter);
                            JSONObject jsonBody = new JSONObject(decryptedOuterJson);
                            // getInt throws if the key is missing, which sends control to the
                            // catch block below.
                            int success = jsonBody.getInt("success");
                            if (success == 1) {
                                // 1 means the reply carries a history array; 0 means there are no
                                // rows to add.
                                int data = jsonBody.getInt("data");
                                if (data == 1) {
                                    JSONArray jsonArray = jsonBody.getJSONArray("history");
                                    // The arrays are rebuilt at the size of this reply alone, so
                                    // they hold only the latest batch; cards keeps the accumulated
                                    // list.
                                    senders = new String[jsonArray.length()];
                                    senderNames = new String[jsonArray.length()];
                                    onames = new String[jsonArray.length()];
                                    typeNames = new String[jsonArray.length()];
                                    amounts = new String[jsonArray.length()];
                                    myCosts = new String[jsonArray.length()];
                                    balances = new String[jsonArray.length()];
                                    dateUpdates = new String[jsonArray.length()];
                                    times = new String[jsonArray.length()];
                                    ips = new String[jsonArray.length()];
                                    services = new String[jsonArray.length()];
                                    serials = new String[jsonArray.length()];
                                    pins = new String[jsonArray.length()];
                                    expireDates = new String[jsonArray.length()];
                                    usageDescs = new String[jsonArray.length()];
                                    if (page > 1) {
                                        // Takes off the null footer added in onLoadMore. Example:
                                        // 20 cards plus the footer make 21 entries; index 20 is
                                        // removed, and the new size, 20, is the position reported
                                        // as removed.
                                        cards.remove(cards.size() - 1);
                                        adapter.notifyItemRemoved(cards.size());
                                    }
                                    if (isRefresh) {
                                        cards.clear();
                                    }
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        senders[i] = object.getString("sender");
                                        senderNames[i]= object.getString("sender_name");
                                        onames[i] = object.getString("oname");
                                        amounts[i] = object.getString("amount");
                                        myCosts[i] = object.getString("mycost");
                                        balances[i] = object.getString("bal");
                                        dateUpdates[i] = object.getString("date_update");
                                        typeNames[i] = object.getString("type_name");
                                        times[i] = object.getString("time");
                                        ips[i] = object.getString("ip");
                                        services[i] = object.getString("service");
                                        serials[i] = object.getString("serial");
                                        pins[i] = object.getString("pin");
                                        expireDates[i] = object.getString("expire_date");
                                        usageDescs[i] = object.getString("usage_desc");
                                        // typeNames is filled above but is not passed to the card.
                                        cards.add(new HistoryCard(senders[i], senderNames[i], onames[i], amounts[i], myCosts[i], balances[i], dateUpdates[i], times[i], ips[i], services[i], serials[i], pins[i], expireDates[i], usageDescs[i]));

                                        if (page > 1) {
                                            adapter.notifyItemInserted(cards.size());
                                        }
                                    }
                                    // Redraws every row. A first page and a refresh send no
                                    // per-item notifications, so this call is what makes their
                                    // rows appear.
                                    adapter.notifyDataSetChanged();
                                    if (page > 1) {
                                        // Runs only for pages after the first, the pages whose
                                        // load started in onLoadMore.
                                        adapter.setLoaded();
                                    }
                                } else if (data == 0) {
                                    // Only the null entry added in onLoadMore is dropped here.
                                    adapter.removeLoadingRow();
                                }
                            } else if (success == 0) {
                                // Drops the footer as on an empty page; no message is shown for
                                // this status.
                                adapter.removeLoadingRow();
                            } else if (success == 2) {
                                // Status 2, status 3 and any unknown status all open FakeActivity
                                // with the task cleared, so this screen is closed along with the
                                // rest of the back stack.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Parsing, decryption and missing-key errors all arrive here and are
                            // shown as the exception text.
                            if (page < 2) {
                                progressDialog.dismiss();
                            }
                            // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                            if (page > 1) adapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error or timeout from Volley is handled like a parse failure: the
                // dialog is dismissed on the first page and the footer is removed on later pages.
                if (page < 2) {
                    progressDialog.dismiss();
                }
                if (page > 1) adapter.removeLoadingRow();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", keyData);
                return params;
            }
        };
        // Created on the first load and reused for every later one, so all requests share one
        // queue until onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Each attempt may wait 120000 ms, with one retry at the default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void onRefresh() {
        // Example: after two load-more pages limit is 60; a refresh sets it back to 20, and page
        // is not changed.
        limit = 20;
        isRefresh = true;
        // loadHistory only queues the request, so the line after this clears the spinner straight
        // away rather than when the reply arrives.
        swipeRefresh.setRefreshing(true);
        if (connectionChecker.isConnected()) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued requests are sent after the activity
        // is gone; the null check covers an activity that never loaded.
        if (requestQueue != null) requestQueue.stop();
    }
}
