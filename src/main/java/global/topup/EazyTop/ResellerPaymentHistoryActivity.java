/*
 * Shows one reseller's payment history as a paged list that can be filtered by payment type.
 * onCreate reads login values from shared preferences and the reseller and filter from the intent,
 * then loads the first page. Reaching the end of the list adds a null loading row and, after a
 * delay, asks for the next page; a swipe asks for the list again from offset 20. loadHistory
 * encrypts the query, posts it, decrypts the reply and appends rows to items, or replaces them on
 * a refresh. pageIndex, pageOffset and reload are shared by these paths and decide whether the
 * dialog shows, whether the loading row is removed and whether old rows are cleared.
 */
package global.topup.EazyTop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.animation.OvershootInterpolator;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own SwipeRefreshLayout listener in onCreate, so onRefresh below runs on each
 * pull.
 */
public class ResellerPaymentHistoryActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener{
    private String userName = "";
    private int userLevel;
    private String rsId;
    private String rsName;
    private String brand;
    private String userKey;
    private String deviceId;
    private String serverUrl;
    private String encryptedData;
    /**
     * Sent as OFFSET. It starts at 20, grows by 20 per load-more and goes back to 20 on a refresh,
     * so after two load-more calls it is 60.
     */
    private int pageOffset = 20;
    /**
     * These five arrays are rebuilt at the length of each reply's history array, so they hold only
     * the latest page; items keeps every row.
     */
    private String[] amounts;
    private String[] actualAmounts;
    private String[] payTimes;
    private String[] notes;
    private String[] types;
    private RecyclerView recyclerView;
    private HistoryAdapter3 adapter;
    private RequestQueue requestQueue;
    /**
     * Backing list shared with the adapter; a null entry is the loading row that onLoadMore adds.
     */
    private ArrayList<HistoryItem> items;
    private int lockStatus;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean connected = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String[] tabArray = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    /**
     * Set to 1 in onCreate and raised by one per load-more; any value below 2 means the first
     * page, which gets the blocking dialog and has no loading row to remove.
     */
    private int pageIndex = 0;
    /**
     * True only for a pull-to-refresh load: the reply then clears items before adding rows, and
     * the progress dialog stays hidden. A load-more sets it false again.
     */
    private Boolean reload = false;
    protected Handler handler;
    /**
     * Passed on as P_TYPE; the filter buttons set it to "0", "1", "2" or "3" when they restart
     * this screen.
     */
    private String paymentType;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabAll;
    private FloatingActionButton fabRefund;
    private FloatingActionButton fabReturned;
    private FloatingActionButton fabTransfer;

    /**
     * Builds the tabs, toolbar, list and filter buttons, then queues the first load with
     * recyclerView.post, so it runs on a later pass of the main thread after onCreate has
     * returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_payment_history);
        items = new ArrayList<>();
        handler = new Handler();
        // Marks the first page; loadHistory treats any value below 2 as the initial load.
        pageIndex = 1;
        //tabHost
        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup is needed before tabs can be added to a TabHost that is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Payment History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Payment History");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);
        //Shared Preferences
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // A missing key leaves these strings null and these ints 0.
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        serverUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);
        //Intent for user key, rsId, rsName & payment type
        Intent rsIntent = getIntent();
        // The filter buttons pass these same extras on, so a restarted screen keeps the reseller
        // and the user key and changes only the payment type.
        userKey = rsIntent.getStringExtra("KEY_userKey");
        rsId = rsIntent.getStringExtra("KEY_rsId");
        rsName = rsIntent.getStringExtra("KEY_rsName");
        paymentType = rsIntent.getStringExtra("KEY_payment_type");
        //toolbar & title
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; any other value, including the default 0, shows
        // the no-security icon.
        imageView.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes home to SecondActivity with the user key. The new-task and clear-task flags
                // drop every activity in the current task, this one included, so back does not
                // return here.
                Intent intent = new Intent(ResellerPaymentHistoryActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be cancelled, so it closes only when the response or error handler
        // dismisses it.
        progressDialog.setCancelable(false);
        //network checker
        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked here for the first load. A refresh and a load-more check again, as the connection
        // may change while the screen is open.
        connected = networkChecker.isConnected();
        //session tracker
        new SessionTracker(ResellerPaymentHistoryActivity.this, userKey);
        //Reseller payment list
        recyclerView = findViewById(R.id.recycler_view_reseller_payment);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        //Adapter
        adapter = new HistoryAdapter3(this, items, recyclerView);
        recyclerView.setAdapter(adapter);
        //swipe refresh layout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_reseller_payment);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //  Load more load listener
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                items.add(null);
                adapter.notifyItemInserted(items.size() -1);
                //Load data from server
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex++;
                        pageOffset += 20;
                        reload = false;
                        if (networkChecker.isConnected()) {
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
        //Floating action button
        fabMenu = findViewById(R.id.menu_green);
        fabMenu.setClosedOnTouchOutside(true);
        animateMenuIcon();
        fabAll = findViewById(R.id.fab_all);
        fabRefund = findViewById(R.id.fab_refund);
        fabReturned = findViewById(R.id.fab_returned);
        fabTransfer = findViewById(R.id.fab_transfer);
        // Each filter button starts a new copy of this screen with the same extras and a fixed
        // payment type, then finishes this one so only one history screen stays on the back stack.
        // This one sends "0".
        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerPaymentHistoryActivity.this, ResellerPaymentHistoryActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();
            }
        });
        // The refund button sends payment type "3".
        fabRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerPaymentHistoryActivity.this, ResellerPaymentHistoryActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();
            }
        });
        // The returned button sends payment type "2".
        fabReturned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerPaymentHistoryActivity.this, ResellerPaymentHistoryActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();
            }
        });
        // The transfer button sends payment type "1".
        fabTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerPaymentHistoryActivity.this, ResellerPaymentHistoryActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });
    }
    //On Refresh
    @Override
    public void onRefresh() {
        // Starts again from offset 20 with reload set, so the reply replaces the list. pageIndex
        // is not reset here, so it keeps the count from earlier load-more calls.
        pageOffset = 20;
        reload = true;
        swipeRefreshLayout.setRefreshing(true);
        if (networkChecker.isConnected()) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // loadHistory returns as soon as the request is queued, so the spinner is switched off
        // here without waiting for the reply.
        swipeRefreshLayout.setRefreshing(false);
    }
    // Getting the reseller's payment history
    private void loadHistory() {
        // Sends one page request and handles its reply on the main thread. The query fields go
        // into a map, and the map's text form is encrypted and encoded for KEY_DATA. pageIndex and
        // reload are read when the reply arrives, not when the request was sent.
        Map<String, String> dataParams = new HashMap<>();
        dataParams.put("KEY_USERNAME", userName);
        dataParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataParams.put("RSID", rsId);
        dataParams.put("RSUSERNAME", rsName);
        dataParams.put("OFFSET", String.valueOf(pageOffset));
        dataParams.put("P_TYPE", String.valueOf(paymentType));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // It is the map's toString text, not JSON, that gets encrypted, and a HashMap does not
            // fix the order of its keys.
            byte[] encrypted = cryptoHelper.encrypt(dataParams.toString());
            encryptedData = CryptoHelper.encode(encrypted);
        } catch (Exception exp) {
            Toast.makeText(getApplicationContext(), exp.toString(), Toast.LENGTH_SHORT).show();
        }
        //Show the progress dialog
        if (pageIndex < 2 && !reload) {
            progressDialog.show();
        }
        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/rsPayHistory",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        // pageIndex is read at reply time, so a load-more that fires before this
                        // reply arrives changes which branches run.
                        if (pageIndex < 2) {
                            progressDialog.dismiss();
                        }
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The whole reply body is decrypted before parsing. A body that fails
                            // to decrypt or parse goes to the catch below.
                            String jsonData = new String(cryptoHelper.decrypt(str));
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // With success 1, data 1 carries rows and data 0 adds nothing. success
                            // 0 adds nothing either. 2, 3 and any other value send the user to
                            // FakeActivity in a fresh task.
                            int success = jsonObject.getInt("success");
                            switch (success) {
                                //success = 1
                                case 1:
                                    int data = jsonObject.getInt("data");
                                    switch (data) {
                                        // data = 1
                                        case 1:
                                            JSONArray jsonArray = jsonObject.getJSONArray("history");
                                            amounts = new String[jsonArray.length()];
                                            actualAmounts = new String[jsonArray.length()];
                                            payTimes = new String[jsonArray.length()];
                                            notes = new String[jsonArray.length()];
                                            types = new String[jsonArray.length()];
                                            //Remove the null loading placeholder
                                            if (pageIndex > 1) {
                                                items.remove(items.size() - 1);
                                                adapter.notifyItemRemoved(items.size());
                                            }
                                            // A refresh drops every shown row, after the loading
                                            // row is gone, and then refills the list from this
                                            // reply.
                                            if (reload) {
                                                items.clear();
                                            }
                                            // Each history object must have amount, actual,
                                            // paytime, note and type. If a key is missing,
                                            // getString throws and the page goes to the catch,
                                            // with the rows added before it still in items.
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject obj = jsonArray.getJSONObject(i);
                                                amounts[i] = obj.getString("amount");
                                                actualAmounts[i] = obj.getString("actual");
                                                payTimes[i] = obj.getString("paytime");
                                                notes[i] = obj.getString("note");
                                                types[i] = obj.getString("type");
                                                //Add elements to adapter list
                                                items.add(new HistoryItem(rsName, amounts[i], actualAmounts[i], payTimes[i], notes[i], types[i]));
                                                if (pageIndex > 1) {
                                                    adapter.notifyItemInserted(items.size());
                                                }
                                            }
                                            // Redraws the whole list after any page, on top of the
                                            // per-row inserts above.
                                            adapter.notifyDataSetChanged();
                                            if (pageIndex > 1) {
                                                // Called only when a later page arrives, after its
                                                // rows are in; the first page never calls it.
                                                adapter.setLoaded();
                                            }
                                            break;
                                        // The server has no more rows. The last entry is dropped
                                        // only if it is the loading row added by a load-more call.
                                        case 0:
                                            //Remove the null loading placeholder
                                            adapter.removeLoadingRow();
                                            break;
                                    }
                                    break;
                                //success = 0
                                case 0:
                                    //Remove the null loading placeholder
                                    adapter.removeLoadingRow();
                                    break;
                                // success = 2
                                case 2:
                                    // Opens FakeActivity in a new task with the old task cleared,
                                    // so back cannot return to this screen.
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent timeoutIntent = new Intent(ResellerPaymentHistoryActivity.this, FakeActivity.class);
                                    timeoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(timeoutIntent);
                                    break;
                                // Code 3 reports a blocked IP and leaves through the same
                                // cleared-task navigation.
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent blockedIntent = new Intent(ResellerPaymentHistoryActivity.this, FakeActivity.class);
                                    blockedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(blockedIntent);
                                    break;
                                // Any other code gets the same time-out message and navigation as
                                // code 2.
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent errorIntent = new Intent(ResellerPaymentHistoryActivity.this, FakeActivity.class);
                                    errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(errorIntent);
                                    break;
                            }
                        } catch (Exception exp) {
                            // The same page test as on success, since the dialog is only shown for
                            // the first page.
                            if (pageIndex < 2) {
                                progressDialog.dismiss();
                            }
                            // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                            if (pageIndex > 1) adapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), exp.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pageIndex < 2) {
                    progressDialog.dismiss();
                }
                if (pageIndex > 1) adapter.removeLoadingRow();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when the request is sent. It sends keyData, the value set just
            // above, even if a later load has set encryptedData again by then.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The user key and device id go as plain form fields; only the query fields are
                // encrypted, inside KEY_DATA.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", keyData);
                return params;
            }
        };
        // One queue serves every load of this screen; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        //Timeout and retry policy
        int MY_SOCKET_TIMEOUT_MS = 120000;
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the animation the menu icon plays on open and close: it shrinks to 0.2 scale in 50
     * ms, swaps its image, then grows back to full size in 150 ms.
     */
    private void animateMenuIcon() {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // The image is chosen when the grow-back starts, from the menu's open state at that
        // moment: the close icon when open, the filter icon when closed.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) makes the grow-back wait until the shrink has ended, and each Y
        // animation runs together with its X partner.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // The interpolator applies to the whole set, so with a tension of 2 both the shrink and
        // the grow pass their end scale briefly before settling.
        set.setInterpolator(new OvershootInterpolator(2));

        // The menu library plays this set on each toggle; nothing in this screen starts it
        // directly.
        fabMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Stops the queue created by the first load. If no load ever ran, requestQueue is still null
     * and nothing is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
