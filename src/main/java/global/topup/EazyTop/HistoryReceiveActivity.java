/*
 * Shows a paged list of received-balance history rows fetched from the server, with a payment-type
 * code from the intent sent along with each request. onCreate reads stored user settings and
 * intent extras, then builds the tabs, toolbar and list, and posts the first load. The adapter's
 * load-more callback and swipe refresh change pageNumber, offset and isRefreshing before calling
 * loadHistory again. loadHistory encrypts the request fields, posts them through Volley, then
 * decrypts the reply and appends or replaces rows in historyItems, the list the adapter also
 * holds. The floating menu buttons start a fresh copy of this activity with another payment-type
 * code and finish this one.
 */
package global.topup.EazyTop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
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

public class HistoryReceiveActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;

    private RecyclerView historyRecyclerView;
    private HistoryAdapter3 historyAdapter;
    private RequestQueue requestQueue;
    /**
     * The same list object is handed to the adapter, so every add, remove or clear here changes
     * what the adapter shows. While a later page loads, its last element is a null placeholder.
     */
    private ArrayList<HistoryItem> historyItems;
    /**
     * Rebuilt on each successful page, sized to that page's entry count. They only stage parsed
     * values before those values become HistoryItem rows.
     */
    private String[] recipientNames, amounts, actualAmounts, payTimes, notes, transactionTypes;
    protected Handler handler;
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton allFab, refundFab, returnedFab, transferFab;

    private String deviceId, brand, baseUrl, paymentType;
    private int lockStatus;
    private String userKey, userName, encryptedData;
    /**
     * offset starts at 20 and grows by 20 per later page, while pageNumber starts at 1 and grows
     * by 1. For example, after two load-more calls pageNumber is 3 and offset is 60. pageNumber
     * decides between the progress dialog (first page) and the loading row (later pages).
     */
    private int offset = 20, pageNumber, userLevel;
    /**
     * When isRefreshing is true, the next successful page clears the list before adding its rows,
     * so it replaces the list instead of extending it.
     */
    private Boolean isConnected = false, isRefreshing = false;
    private NetworkChecker networkChecker;

    /**
     * Wires up the screen and its listeners. No data is requested here directly; the first load
     * runs from the post further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_receive);
        historyItems = new ArrayList<>();
        handler = new Handler();
        pageNumber = 1;
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Received History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Received History");
        host.addTab(spec);
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        host.addTab(spec2);
        String tabs[] = {"History", "SMS", "Prepaid", "BillPay","Report"};
        // Settings saved elsewhere under "MyPref". A missing string key gives null, and a missing
        // int key gives 0, so with no stored lock value the no-security icon is shown.
        SharedPreferences sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = sharedPref.getString("KEY_brand", null);
        userName = sharedPref.getString("KEY_userName", null);
        userLevel = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        baseUrl = sharedPref.getString("KEY_url", null);
        lockStatus = sharedPref.getInt("KEY_lock", 0);
        Intent mIntent = getIntent();
        // userKey comes from the intent rather than preferences, so every activity started from
        // here passes it on as an extra.
        userKey = mIntent.getStringExtra("KEY_userKey");
        paymentType = mIntent.getStringExtra("KEY_payment_type");
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageViewLock = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus==1) imageViewLock.setImageResource(R.drawable.secure);
        else imageViewLock.setImageResource(R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK with CLEAR_TASK removes this activity and everything else in the task,
                // so the home screen starts on an empty back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be dismissed by the user. Only the response, error and catch paths
        // close it, and only for the first page.
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        isConnected = networkChecker.isConnected();

        new SessionTracker(this, userKey);

        historyRecyclerView = (RecyclerView)findViewById(R.id.recycler_view_receive_history);
        historyRecyclerView.setHasFixedSize(true);
        // A vertical, non-reversed list, so new pages appear at the bottom where the placeholder
        // row was added.
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        historyAdapter = new HistoryAdapter3(this, historyItems, historyRecyclerView);
        historyRecyclerView.setAdapter(historyAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_receive_history);
        swipeRefreshLayout.setOnRefreshListener(this);

        historyRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posting to the view runs the first load after onCreate returns. isConnected is
                // read in onCreate for this load; later loads check the connection again.
                if (isConnected) loadHistory();
                else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        });

        // Appends a null placeholder row, then loads the next page after a short delay
        historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                historyItems.add(null);
                historyAdapter.notifyItemInserted(historyItems.size() - 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The counters move forward before the connection check. Going from page 1
                        // to page 2, pageNumber becomes 2 and offset becomes 40, and that offset
                        // is sent as OFFSET.
                        pageNumber = pageNumber + 1;
                        offset = offset + 20;
                        // Clearing the flag makes this page append to the list, even if the last
                        // load was a pull-to-refresh.
                        isRefreshing = false;
                        if (networkChecker.isConnected()) loadHistory();
                        else {
                            // Offline, the loading row goes as after a failed page
                            historyAdapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });

        floatingMenu = (FloatingActionMenu)findViewById(R.id.menu_green);
        // A touch outside the open menu closes it, which also runs the icon toggle animation set
        // up below.
        floatingMenu.setClosedOnTouchOutside(true);
        setupMenuIconAnimation();

        allFab = (FloatingActionButton)findViewById(R.id.fab_all);
        refundFab = (FloatingActionButton)findViewById(R.id.fab_refund);
        returnedFab = (FloatingActionButton)findViewById(R.id.fab_returned);
        transferFab = (FloatingActionButton)findViewById(R.id.fab_transfer);
        // Each of the four buttons restarts this activity with its own P_TYPE code: "0", "3", "2"
        // or "1". Calling finish() keeps only one copy of this screen on the back stack.
        allFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();
            }
        });
        refundFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();
            }
        });
        returnedFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();
            }
        });
        transferFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Builds the toggle animation for the menu icon. The icon shrinks to 0.2 scale over 50 ms,
     * then grows back to 1.0 over 150 ms, for about 200 ms in total.
     */
    private void setupMenuIconAnimation() {
        AnimatorSet blueIn = new AnimatorSet();
        ObjectAnimator blueScaleXBack = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator blueScaleYBack = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator blueScaleX = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator blueScaleY = ObjectAnimator.ofFloat(floatingMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        blueScaleXBack.setDuration(50);
        blueScaleYBack.setDuration(50);
        blueScaleX.setDuration(150);
        blueScaleY.setDuration(150);
        // Swap the menu icon between close and filter while it grows back
        blueScaleX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                floatingMenu.getMenuIconView().setImageResource(floatingMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });
        blueIn.play(blueScaleXBack).with(blueScaleYBack);
        // The grow pair starts only after the shrink ends, so the icon swap in the listener
        // happens while the icon is at its smallest.
        blueIn.play(blueScaleX).with(blueScaleY).after(blueScaleXBack);
        // An overshoot tension of 2 makes the icon grow a little past full size before it settles
        // at 1.0.
        blueIn.setInterpolator(new OvershootInterpolator(2));
        floatingMenu.setIconToggleAnimatorSet(blueIn);
    }

    private void loadHistory(){
        try {
            // These four fields are encrypted together into one payload, while the user key and
            // device id travel as separate plain form fields in getParams.
            Map<String, String> simpleMap = new HashMap<>();
            simpleMap.put("KEY_USERNAME", userName);
            simpleMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
            simpleMap.put("OFFSET", String.valueOf(offset));
            simpleMap.put("P_TYPE", String.valueOf(paymentType));
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The server gets HashMap.toString() of these fields, in "{KEY=value, ...}" form with
            // no fixed key order. encryptedData must be set before the request below copies it.
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(simpleMap.toString()));
        } catch (Exception e) {Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();}
        // Only a first-page load that is not a refresh shows the blocking dialog. Later pages rely
        // on the loading row instead.
        if (pageNumber<2 && !isRefreshing) progressDialog.show();
        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        Request<String> request = new StringRequest(Request.Method.POST, baseUrl+"/balanceHistory", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                // This checks pageNumber when the reply arrives, not the value it had when the
                // request was sent.
                if (pageNumber<2)progressDialog.dismiss();
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The whole reply body is decrypted before it is parsed as JSON. A failure to
                    // decrypt or parse lands in the catch below.
                    String response = new String(cryptoHelper.decrypt(resp));
                    JSONObject jsonObject = new JSONObject(response);
                    // The code handles success values 1 and 0 on this screen. Values 2, 3 and
                    // anything else leave to FakeActivity.
                    int success = jsonObject.getInt("success");
                    if (success == 1){
                        // When success is 1, data says whether a "history" array is present: 1
                        // means it is, and 0 means there are no rows to add.
                        int data = jsonObject.getInt("data");
                        if (data==1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("history");
                            recipientNames = new String[jsonArray.length()];
                            amounts = new String[jsonArray.length()];
                            actualAmounts = new String[jsonArray.length()];
                            payTimes = new String[jsonArray.length()];
                            notes = new String[jsonArray.length()];
                            transactionTypes = new String[jsonArray.length()];
                            // Drop the loading placeholder added for the next page
                            if (pageNumber>1){
                                historyItems.remove(historyItems.size() - 1);
                                // After the removal, size() equals the placeholder's old index.
                                // For example, with 21 entries including the placeholder, removing
                                // it leaves 20, and position 20 is the one reported removed.
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                            // Clearing happens after the placeholder step, so a refresh starts
                            // from an empty list before the new rows go in.
                            if (isRefreshing) historyItems.clear();
                            for (int i=0; i<jsonArray.length(); i++){
                                JSONObject object = jsonArray.getJSONObject(i);
                                // getString throws if a key is missing, so one bad entry drops the
                                // rest of the page into the catch, which shows the exception text.
                                recipientNames[i] = object.getString("bal_to_name");
                                amounts[i] = object.getString("amount");
                                actualAmounts[i] = object.getString("actual");
                                payTimes[i] = object.getString("paytime");
                                notes[i] = object.getString("note");
                                transactionTypes[i] = object.getString("type");
                                historyItems.add(new HistoryItem(
                                        recipientNames[i],
                                        amounts[i],
                                        actualAmounts[i],
                                        payTimes[i],
                                        notes[i],
                                        transactionTypes[i]
                                ));
                                if (pageNumber>1) historyAdapter.notifyItemInserted(historyItems.size());
                            }
                            // The whole list is redrawn once all of this page's rows have been
                            // added.
                            historyAdapter.notifyDataSetChanged();
                            if (pageNumber>1) historyAdapter.setLoaded();
                        }else if (data==0) {
                            // With no data, the last row is dropped only when it is the null
                            // placeholder added by onLoadMore.
                            historyAdapter.removeLoadingRow();
                        }
                    }else if (success==0) {
                        historyAdapter.removeLoadingRow();
                    } else if (success==2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        // CLEAR_TASK ends this activity along with the rest of its task, and the
                        // return leaves the handler at once.
                        Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }else if (success==3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        return;
                    }
                } catch (Exception e) {
                    // This catch covers decryption, JSON parsing and missing keys. The dialog or
                    // loading row is cleared just as in the network error path.
                    if (pageNumber<2)progressDialog.dismiss();
                    // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                    if (pageNumber>1) historyAdapter.removeLoadingRow();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this after the timeout and retry below are used up, or at once for
                // errors it does not retry.
                if (pageNumber<2)progressDialog.dismiss();
                if (pageNumber>1) historyAdapter.removeLoadingRow();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("KEY_USERKEY", userKey);
                param.put("KEY_DEVICE", deviceId);
                param.put("KEY_DATA", keyData);
                return param;
            }
        };
        // The queue is created on the first load and then reused for every page and refresh, until
        // onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // The first attempt waits 120000 ms. With one retry and Volley's default multiplier of 1,
        // the retry's timeout grows to 240000 ms.
        int socketTimeout = 2 * 60 * 1000;
        request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void onRefresh() {
        // Only offset is reset here; pageNumber keeps its current value, and that value decides
        // whether the dialog and the placeholder removal run for this load.
        offset = 20;
        isRefreshing =  true;
        swipeRefreshLayout.setRefreshing(true);
        if (networkChecker.isConnected()) loadHistory();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        // loadHistory only queues the request and returns, so the spinner is turned off before the
        // reply arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so requests still queued are not run once the
        // activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
