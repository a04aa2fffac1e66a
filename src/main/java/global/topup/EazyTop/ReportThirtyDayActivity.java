/*
 * Shows a reseller's last-30-day report: per-service rows with amount and cost, plus cost, balance
 * and receive/return totals. onCreate reads stored settings and the launching intent, then builds
 * the tabs, toolbar and table header. If a connection is present it calls loadLast30DayReport,
 * which posts encrypted user data and decrypts the JSON reply. The reply's status code then either
 * fills the table and totals or sends the user to FakeActivity on a cleared task. The table header
 * must exist before the reply arrives, because rows are appended to the table that addTableHeader
 * looks up.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are set in onCreate or by the response listener and read across methods. The report
 * arrays and totals live on the instance rather than in locals.
 */
public class ReportThirtyDayActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RequestQueue requestQueue;
    private TextView resellerNameView;
    private TextView totalCostView;
    private TextView currentBalanceView;
    private TextView grandTotalView;
    private TextView totalReceiveView;
    private TextView totalReturnView;
    private TextView balanceView;
    private DatabaseHelper dbHelper;
    private String url;
    private Boolean connected = false;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionDetector;
    private String userKey, deviceId;
    private String userName;
    private int userLevel;
    private String brand;
    private int lockStatus;
    private TableLayout reportTable;
    /**
     * Raw figures copied from the reply: "transfer", "return" and "balance".
     */
    private double transfer, returnAmount, balance;
    /**
     * Derived figures. totalCost sums the row costs; grandTotal and netReceive are computed from
     * it and the raw figures.
     */
    private double totalCost, grandTotal, netReceive;
    /**
     * Three parallel arrays sized to the reply's report list, so index i refers to the same row in
     * each.
     */
    private int[] serviceIds;
    private double[] amounts;
    private double[] costs;
    private String serviceName;
    /**
     * Filled just before the request is queued and read later, when Volley calls getParams to
     * build the POST body.
     */
    private String encryptedData;



    /**
     * Encrypts the user name and level, posts them with the user key and device id to url +
     * "/last30day", and renders the decrypted reply. A status of 1 fills the table and totals.
     * Status 2, 3 or any other non-zero value shows a toast and leaves for FakeActivity. Status 0
     * changes nothing beyond closing the dialog.
     */
    private void loadLast30DayReport() {

        // The map's toString text is the plaintext, in the form {key=value, key=value}. HashMap
        // does not fix the order of the two entries.
        final Map<String, String> myData = new HashMap<String, String>();
        myData.put("KEY_USERNAME", userName);
        myData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            CryptoHelper objCryptor = new CryptoHelper();
            byte[] encryptData = objCryptor.encrypt(myData.toString());
            encryptedData = CryptoHelper.encode(encryptData);
        } catch (Exception e) {
            // An encryption failure only shows the exception text; the method carries on and still
            // sends the request.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The dialog was made non-cancelable in onCreate, so only the success and error listeners
        // below close it.
        progressDialog.show();
        StringRequest myReq = new StringRequest(Request.Method.POST, url + "/last30day",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissing first means every branch below, including the exception path,
                        // leaves no dialog on screen.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper objCryptor = new CryptoHelper();
                            // The body arrives as encrypted text and is decrypted with the same
                            // helper used for the request. The bytes are turned into a string with
                            // the platform default charset before JSON parsing.
                            byte[] decryptedData = objCryptor.decrypt(response);
                            String result = new String(decryptedData);
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing "success" key throws JSONException, which lands in the
                            // catch below as a toast.
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                transfer = jsonObject.getDouble("transfer");
                                returnAmount = jsonObject.getDouble("return");
                                balance = jsonObject.getDouble("balance");
                                JSONArray reportArray = jsonObject.getJSONArray("report");
                                if (!reportArray.equals(null)) {
                                    // All three arrays take the reply's length, which keeps their
                                    // indices aligned with i in the loop.
                                    serviceIds = new int[reportArray.length()];
                                    amounts = new double[reportArray.length()];
                                    costs = new double[reportArray.length()];
                                    for (int i = 0; i < reportArray.length(); i++) {
                                        JSONObject obj = reportArray.getJSONObject(i);
                                        serviceIds[i] = obj.getInt("service_id");
                                        amounts[i] = obj.getDouble("amount");
                                        costs[i] = obj.getDouble("cost");
                                        // Running sum of costs, e.g. rows costing 10.5 and 4.5
                                        // bring totalCost to 15.0.
                                        totalCost = totalCost + costs[i];

                                        // The service name comes from the local database by id.
                                        // When several rows match, the last one read wins; when
                                        // none does, the id shows.
                                        serviceName = String.valueOf(serviceIds[i]);
                                        // The cursor is closed right after reading, so none stays
                                        // open across loop passes.
                                        Cursor cursorService = dbHelper.getServiceById(String.valueOf(serviceIds[i]));
                                        if (cursorService.getCount() > 0) {
                                            while (cursorService.moveToNext()) {
                                                serviceName = cursorService.getString(0);
                                            }
                                        }
                                        cursorService.close();



                                        TableRow tablerow = new TableRow(ReportThirtyDayActivity.this);
                                        tablerow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        // Zebra striping by index: i = 0, 2, … are white and i =
                                        // 1, 3, … use odd_row_color. That is the same color
                                        // addTableHeader gives the table behind the header.
                                        if (i % 2 != 0) {
                                            tablerow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else {
                                            tablerow.setBackgroundColor(Color.WHITE);
                                        }
                                        TextView nameText = new TextView(ReportThirtyDayActivity.this);
                                        nameText.setText(String.valueOf(serviceName));
                                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        nameText.setPadding(10, 5, 10, 5);
                                        tablerow.addView(nameText);

                                        TextView amountText = new TextView(ReportThirtyDayActivity.this);
                                        // String.valueOf on a double always keeps a decimal part,
                                        // so 50 shows as "50.0".
                                        amountText.setText(String.valueOf(amounts[i]));
                                        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountText.setPadding(10, 5, 10, 5);
                                        amountText.setGravity(Gravity.RIGHT);
                                        tablerow.addView(amountText);

                                        TextView costText = new TextView(ReportThirtyDayActivity.this);
                                        costText.setText(String.valueOf(costs[i]));
                                        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costText.setPadding(10, 5, 10, 5);
                                        costText.setGravity(Gravity.RIGHT);
                                        tablerow.addView(costText);
                                        // Rows are appended after the header row that
                                        // addTableHeader added, in the order the reply lists them.
                                        reportTable.addView(tablerow, new TableLayout.LayoutParams(
                                                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    } // end for loop
                                }
                                // Worked example: totalCost 15.0 with balance 100.0 gives
                                // grandTotal 115.0. Transfer 200.0 with return 50.0 gives
                                // netReceive 150.0.
                                grandTotal = totalCost + balance;
                                netReceive = transfer - returnAmount;
                                totalCostView.setText(String.valueOf(totalCost));
                                currentBalanceView.setText(String.valueOf(balance));
                                grandTotalView.setText(String.valueOf(grandTotal));
                                totalReceiveView.setText(String.valueOf(transfer));
                                totalReturnView.setText(String.valueOf(returnAmount));
                                balanceView.setText(String.valueOf(netReceive));

                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back cannot return to this report.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success != 0) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }
                        } catch (Exception e) {
                            // Reached by a decrypt failure, bad JSON or a missing key. Rows added
                            // before the failure stay in the table.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called once Volley gives up, after the retries set by the policy below.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the form body, after encryptedData was assigned
                // above, so the freshly encrypted value is sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // 120000 ms gives each attempt two minutes. Default retry count and backoff multiplier
        // apply on top.
        int socketTimeout = 120000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // One queue serves the activity and is stopped when it is destroyed.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        myReq.setRetryPolicy(policy);
        // Volley delivers both listeners on the main thread, which is why they update views
        // directly.
        requestQueue.add(myReq);
    }

    /**
     * Looks up the report table, colors its background and adds a bold header row. It also assigns
     * reportTable, which the response listener appends to, so it must run before any reply is
     * handled.
     */
    public void addTableHeader() {
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        TableRow tablerow = new TableRow(this);
        tablerow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView nameText = new TextView(this);
        nameText.setText("Service Name");
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setPadding(10, 5, 10, 5);
        tablerow.addView(nameText);

        TextView amountText = new TextView(this);
        amountText.setText("Amount");
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountText.setTypeface(null, Typeface.BOLD);
        amountText.setGravity(Gravity.RIGHT);
        amountText.setPadding(10, 5, 10, 5);
        tablerow.addView(amountText);

        TextView costText = new TextView(this);
        costText.setText("Cost");
        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costText.setTypeface(null, Typeface.BOLD);
        // The cost header has a wider left padding (20) and no right gravity, unlike the
        // right-aligned cost cells below it.
        costText.setPadding(20, 5, 10, 5);
        tablerow.addView(costText);
        reportTable.addView(tablerow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_thirty_day);

        dbHelper = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, here. No request is sent if it is false, and nothing
        // retries later.
        connected = connectionDetector.isConnected();

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        //Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec("Last 30 Days Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Last 30 Days Report");
        tabHost.addTab(spec);
        //Tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Missing keys fall back to null for strings and 0 for ints. A null url would make the
        // request address start with "null".
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);

        // The user key comes from the launching intent rather than preferences, and is passed back
        // on when navigating home.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureIcon = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; any other value, including the default 0, shows
        // the other one.
        if (lockStatus == 1) {
            secureIcon.setImageResource(R.drawable.secure);
        } else {
            secureIcon.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home arrow opens SecondActivity on a cleared task and carries the user key with it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     Intent intent = new Intent(ReportThirtyDayActivity.this, SecondActivity.class);
                                                     intent.putExtra("KEY_userKey", userKey);
                                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                     startActivity(intent);
                                                 }
                                             }
        );

        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        currentBalanceView = (TextView) findViewById(R.id.tv_cBalance);
        grandTotalView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        // Produces text such as "Reseller: name(2)", with the level in parentheses.
        resellerNameView.setText("Reseller: " + userName + "(" + userLevel + ")");

        // The instance is not stored in any field.
        new SessionTracker(ReportThirtyDayActivity.this, userKey);

        // Adds the header before any data row can be added.
        addTableHeader();

        if (connected) {
            loadLast30DayReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so queued requests are no longer processed
        // once the activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
