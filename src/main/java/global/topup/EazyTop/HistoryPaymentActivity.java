/*
 * Shows a paged, pull-to-refresh list of one user's payment history for one payment type, fetched
 * from a server as encrypted data. onCreate takes the session values from shared preferences and
 * the user key and payment type from the intent. It then sets up the tabs, list, adapter and
 * floating filter menu, and posts the first loadHistory call. loadHistory encrypts the query,
 * posts it with Volley, decrypts the reply, and then appends, replaces or trims rows. Which of
 * these happens depends on the shared pageNumber, offset and clearList fields, which onRefresh and
 * the adapter's load-more callback set before each call. Each filter button restarts this activity
 * with another payment type and finishes the current one.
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

/**
 * Implements OnRefreshListener so the swipe layout can call onRefresh on this activity directly
 * when the user pulls down.
 */
public class HistoryPaymentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    protected Handler handler;
    /**
     * Backing list shared with HistoryAdapter3; a null entry is the loading placeholder row that
     * load-more appends at the end.
     */
    private ArrayList<HistoryItem> historyItems;
    private HistoryAdapter3 historyAdapter;
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;

    private FloatingActionButton fabAll, fabTransfer, fabReturned, fabRefund;
    private FloatingActionMenu fabMenu;

    /**
     * encryptedData holds the most recently built query blob, and the arrays are rebuilt for each
     * page, sized to the rows that page returned.
     */
    private String encryptedData, toNames[], amounts[], actualAmounts[], payTimes[], notes[], types[];
    private String brand, userName, userKey, deviceId, url, paymentType;
    /**
     * Both default to 0 when the preference is absent; lockStatus 1 selects the secure icon and
     * any other value the other icon.
     */
    private int userType, lockStatus;
    /**
     * offset goes out as OFFSET and starts at 20, growing by 20 per load-more, so pages 1, 2 and 3
     * send 20, 40 and 60. pageNumber below 2 means the dialog-backed first page; above 1 means a
     * loading row may need removing.
     */
    private int offset = 20, pageNumber;
    /**
     * clearList true makes the next successful data reply empty the list before adding rows, so a
     * refresh replaces rather than appends.
     */
    private Boolean internetConnected = false, clearList = false;

    private NetworkChecker networkChecker;

    private Toolbar toolbar;

    /**
     * Builds the menu icon toggle: the icon shrinks to 20% in 50 ms, then grows back to full size
     * over 150 ms, with the image swapped as the grow phase begins.
     */
    private void setupMenuAnimation() {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // Swap the menu icon while it grows back
        scaleInX.addListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationStart(Animator animation) {
                                     // isOpened is read at the moment growth starts, so an open
                                     // menu shows the close image and a closed one the filter
                                     // image.
                                     fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.drawable.close : R.drawable.filter);
                                 }
                             });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) holds the grow pair until shrinking ends, so one toggle lasts about 200
        // ms.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // An overshoot tension of 2 lets the icon pass full scale briefly before settling.
        set.setInterpolator(new OvershootInterpolator(2));

        fabMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Queues one page request and handles its reply. It reads offset, clearList and paymentType
     * when called, but the callbacks read pageNumber and clearList again when the reply arrives,
     * so later changes to these fields alter how the reply is applied.
     */
    private void loadHistory() {

        // These values never go out as plain form fields; the map's toString text, in HashMap
        // order, is what gets encrypted.
        Map<String, String> params = new HashMap<String, String>();
            params.put("KEY_USERNAME", userName);
            params.put("KEY_USERLEVEL", String.valueOf(userType));
            params.put("OFFSET", String.valueOf(offset));
            // String.valueOf on a missing extra yields the text "null" rather than throwing.
            params.put("P_TYPE", String.valueOf(paymentType));
        try {
            CryptoHelper crypto = new CryptoHelper();
            byte[] cipherText = crypto.encrypt(params.toString());
            encryptedData = CryptoHelper.encode(cipherText);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog is used only for the first page and not during a refresh, where the
        // swipe spinner is the visible cue.
        if(pageNumber < 2 && !clearList) {
            progressDialog.show();
        }
        // This load's data, which the request sends even if a later load has set the field again
        final String keyData = encryptedData;
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url+"/paymentHistory", new Response.Listener<String>() {
            @Override
            public void onResponse(String encResponse) {

                // This runs for any reply while pageNumber is below 2, including refresh replies
                // where the dialog was not shown.
                if(pageNumber < 2) {
                    progressDialog.dismiss();
                }
                try {

                    CryptoHelper crypto = new CryptoHelper();
                    // The decrypted bytes become a String using the platform default charset.
                    String jsonString = new String(crypto.decrypt(encResponse));

                    JSONObject jObj = new JSONObject(jsonString);
                    // success 1 means rows or an end-of-list marker follow, and 0 drops the loading
                    // row. 2, 3 and any other code toast and restart into FakeActivity.
                    int success = jObj.getInt("success");

                    if (success == 1) {
                        // data 1 means a "history" array follows; data 0 means there are no rows
                        // to add.
                        int data = jObj.getInt("data");
                        if(data == 1) {
                            JSONArray history_data = jObj.getJSONArray("history");

                            toNames = new String[history_data.length()];
                            amounts = new String[history_data.length()];
                            actualAmounts = new String[history_data.length()];
                            payTimes = new String[history_data.length()];
                            notes = new String[history_data.length()];
                            types = new String[history_data.length()];

                            // Drop the loading placeholder added by load-more
                            if (pageNumber > 1) {
                                // After removal, size equals the index the placeholder had; with
                                // 20 rows plus the placeholder at index 20, size drops to 20 and
                                // item 20 is reported removed.
                                historyItems.remove(historyItems.size() - 1);
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                            // Clearing comes after the placeholder removal so a refresh reply
                            // replaces all rows with this page.
                            if(clearList) {
                                historyItems.clear();
                            }

                            // A missing field makes getString throw, which jumps to the catch
                            // block with the rows before it already added.
                            for (int j = 0; j < history_data.length(); j++) {
                                JSONObject history = history_data.getJSONObject(j);

                                toNames[j] = history.getString("bal_to_name");
                                amounts[j] = history.getString("amount");
                                actualAmounts[j] = history.getString("actual");
                                payTimes[j] = history.getString("paytime");
                                notes[j] = history.getString("note");
                                types[j] = history.getString("type");

                                historyItems.add(new HistoryItem(toNames[j],
                                        amounts[j], actualAmounts[j], payTimes[j], notes[j], types[j]));
                                if (pageNumber > 1) {
                                    historyAdapter.notifyItemInserted(historyItems.size());
                                }
                            }
                            // A full redraw follows the per-row notifications, so the first page
                            // and refreshes rely on this call alone.
                            historyAdapter.notifyDataSetChanged();
                            if (pageNumber > 1) {
                                // Only later pages call setLoaded; the first page and refreshes
                                // skip it.
                                historyAdapter.setLoaded();
                            }
                        } else if(data == 0) {
                            // Only a trailing loading row is removed; real rows stay.
                            historyAdapter.removeLoadingRow();
                        }
                    } else if (success == 0) {

                        // A failure code from the server is handled like an empty page: only a
                        // trailing loading row goes.
                        historyAdapter.removeLoadingRow();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return
                        // to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if(success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // This block catches decrypt, JSON parsing and list update errors alike.
                    if(pageNumber < 2)  {
                        progressDialog.dismiss();
                    }
                    // A later page that failed takes its loading row away; a pull-to-refresh pages on again
                    if (pageNumber > 1) historyAdapter.removeLoadingRow();
                    Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error is cleaned up the same way as a failed parse, then its text is
                // shown.
                if(pageNumber < 2) {
                    progressDialog.dismiss();
                }
                if (pageNumber > 1) historyAdapter.removeLoadingRow();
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
        // Adding request to request queue
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(HistoryPaymentActivity.this);
        // Allows 120 s per attempt and one retry, so a slow server can receive the same request
        // twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    @Override
    public void onRefresh() {

        // Resets to the first-page offset; pageNumber keeps its value, so reply handling after
        // earlier load-more calls still takes the later-page branches.
        offset = 20;
        clearList = true;
        swipeRefresh.setRefreshing(true);

        if(networkChecker.isConnected()) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.",
                    Toast.LENGTH_SHORT).show();
        }
        // The spinner is turned off as soon as the request is queued, because loadHistory returns
        // without waiting for the reply.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_payment);

        historyItems = new ArrayList<>();

        handler = new Handler();
        // Each new instance, including those started by the filter buttons, begins at page 1.
        pageNumber = 1;

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        tabHost.setup();

// Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec("Payment History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Payment History");

        tabHost.addTab(spec);

// Tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        //Retrieve data from shared preferences
        SharedPreferences sPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // A value missing from preferences stays null here.
        brand = sPref.getString("KEY_brand", null);
        userName = sPref.getString("KEY_userName", null);
        userType = sPref.getInt("KEY_type", 0);
        deviceId = sPref.getString("KEY_deviceId", null);
        url = sPref.getString("KEY_url", null);
        lockStatus = sPref.getInt("KEY_lock", 0);

        //Retrieve Extras
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        paymentType = intent.getStringExtra("KEY_payment_type");

        //Add Tool bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Chooses the toolbar icon from the stored lock flag.
        if(lockStatus == 1) {
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }

        //Show home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The navigation icon opens SecondActivity in a fresh task, passing the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //Init progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so only the reply, parse-error or network-error paths close it.
        progressDialog.setCancelable(false);

        //Check Internet
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked here for the first load; a refresh and a load-more check again.
        internetConnected = networkChecker.isConnected();

        // Only the constructor call is made; the instance is not kept.
        new SessionTracker(HistoryPaymentActivity.this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_payment_history);
        // Fixed size tells the RecyclerView that item changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(HistoryPaymentActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        historyAdapter = new HistoryAdapter3(HistoryPaymentActivity.this, historyItems, recyclerView);
        recyclerView.setAdapter(historyAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_payment_history);
        swipeRefresh.setOnRefreshListener(this);

        // Posting runs the first load on the main thread after onCreate returns, once the list is
        // attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                if (internetConnected) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Load-more adds the placeholder at once, then waits 2000 ms before moving to the next
        // page and requesting it.
        historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Placeholder row shown while the next page loads
                historyItems.add(null);
                // The placeholder's index is size minus one, since it was just appended.
                historyAdapter.notifyItemInserted(historyItems.size()-1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // From the first page this gives pageNumber 2 and offset 40.
                        pageNumber += 1;
                        offset = offset + 20;
                        // Forced false so a load-more after a refresh appends instead of clearing.
                        clearList = false;
                        if (networkChecker.isConnected()) {
                            loadHistory();
                        } else {
                            // Offline, the loading row goes as after a failed page
                            historyAdapter.removeLoadingRow();
                            Toast.makeText(getApplicationContext(), "No Internet Connection.",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }, 2000);

            }
        });


        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_green);
        fabMenu.setClosedOnTouchOutside(true);

        setupMenuAnimation();


        fabAll = (FloatingActionButton) findViewById(R.id.fab_all);
        fabRefund = (FloatingActionButton) findViewById(R.id.fab_refund);
        fabReturned = (FloatingActionButton) findViewById(R.id.fab_returned);
        fabTransfer   = (FloatingActionButton) findViewById(R.id.fab_transfer);

        // Each filter button starts a new copy of this screen with a payment type string, "0"
        // here, and finishes this one so only one history screen stays in the stack.
        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();
            }
        });

        // Same restart as the other buttons, with payment type "3".
        fabRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();
            }
        });

        // Same restart, with payment type "2".
        fabReturned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();
            }
        });

        // Same restart, with payment type "1".
        fabTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after a first load; stopping it halts its dispatchers so queued
        // requests are not processed after the screen is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
