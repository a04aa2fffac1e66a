/*
 * Shows a reseller's totals screen. onCreate reads stored preferences and the user key passed in
 * the intent, then builds two tabs and the table header, and calls loadTotalReport if a connection
 * is reported. loadTotalReport encrypts the user name and level, POSTs them to the stored URL plus
 * "/totalReport", then decrypts the reply and parses it as JSON. On success it adds one table row
 * per report entry and fills the summary views with totals derived from the entries and the
 * reply's figures; status 2, status 3 and other non-zero statuses open FakeActivity with the task
 * cleared. The request queue is created on first use and stopped in onDestroy.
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
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTotalActivity extends AppCompatActivity {

    private TextView balanceSummaryView, resellerNameView, totalCostView, currentBalanceView, totalView, totalReceiveView, totalReturnView, balanceView;
    private LinearLayout balanceLayout;
    private DatabaseHelper database;
    private RequestQueue requestQueue;
    private String brand, userName, userKey, serviceName;
    private Toolbar toolbar;
    private int userLevel, securityLock;
    /**
     * totalCost is a running sum over report entries and is never reset; the other five are read
     * from the reply or derived in the success branch.
     */
    private double totalCost, total, totalReceive, totalReturn, balance, currentBalance;
    private ProgressDialog progressDialog;
    private Boolean connected = false;
    private NetworkChecker connectionChecker;
    private TableLayout reportTable;
    private String encryptedData, deviceId;
    /**
     * serviceIds, costs and amounts are parallel arrays: index j in each holds the same report
     * entry, and all three are sized to the report array.
     */
    private int[] serviceIds;
    private double[] costs, amounts;
    /**
     * Base server address from preferences; loadTotalReport appends "/" and REPORT_NAME to it.
     */
    private String url;

    private final static String REPORT_NAME = "totalReport";

    /**
     * Needs setupTableHeader to have run first, because the success branch adds rows to
     * reportTable. It also needs userName, userLevel, userKey, deviceId and url already loaded by
     * onCreate. It runs one asynchronous request and returns at once; all view updates happen
     * later in the listeners.
     */
    private void loadTotalReport() {

        Map params = new HashMap();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The server receives the map's toString form, such as "{KEY_USERNAME=...,
            // KEY_USERLEVEL=...}", encrypted and encoded. It travels as the KEY_DATA form field
            // built in getParams().
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(params.toString()));
        } catch (Exception e) {
            // If encryption throws, the exception text is shown, and the request below is still
            // sent with whatever encryptedData held before, which is null on the first call.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so every listener path dismisses it: the start of
        // onResponse, its catch block and onErrorResponse.
        progressDialog.show();
        String server_url = url + "/" + REPORT_NAME;
        Request<String> reportRequest = new StringRequest(Request.Method.POST, server_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        progressDialog.dismiss();
                        try {
                            int successStatus;
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The whole response body is decrypted before it is parsed as JSON. A
                            // decrypt or parse failure, or a missing "success" key, lands in the
                            // catch block below.
                            str = new String(cryptoHelper.decrypt(str));
                            JSONObject object = new JSONObject(str);
                            successStatus = object.getInt("success");

                            // Status 1 must carry "transfer", "return", "balance" and a "report"
                            // array; a missing key throws, and any rows already added stay in the
                            // table.
                            if (successStatus == 1) {
                                totalReceive = object.getDouble("transfer");
                                totalReturn = object.getDouble("return");
                                currentBalance = object.getDouble("balance");
                                JSONArray reportArray = object.getJSONArray("report");
                                if (!reportArray.equals(null)) {
                                    serviceIds = new int[reportArray.length()];
                                    amounts = new double[reportArray.length()];
                                    costs = new double[reportArray.length()];
                                    for (int j = 0; j < reportArray.length(); j++) {
                                        JSONObject reportEntry = reportArray.getJSONObject(j);
                                        serviceIds[j] = reportEntry.getInt("service_id");
                                        amounts[j] = reportEntry.getDouble("amount");
                                        costs[j] = reportEntry.getDouble("cost");
                                        // Adds to the field, so the sum grows over every entry.
                                        // For example, costs 30 and 20 give totalCost 50.
                                        totalCost += costs[j];
                                        // Defaults the displayed name to the numeric id, so an id
                                        // with no matching database row still shows something.
                                        serviceName = String.valueOf(serviceIds[j]);
                                        Cursor cursor = database.getServiceById(String.valueOf(serviceIds[j]));
                                        // Reads column 0 of each matching row; the cursor is
                                        // closed after every entry, whether or not rows matched.
                                        if (cursor.getCount() > 0) {
                                            // If several rows match the id, the name from the last
                                            // row is shown; if none does, the id.
                                            while (cursor.moveToNext()) {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        cursor.close();
                                        TableRow reportRow = new TableRow(ReportTotalActivity.this);
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        reportRow.setLayoutParams(params);

                                        // Stripes rows by index: j = 0 is white, j = 1 uses
                                        // odd_row_color, j = 2 is white again. The table's own
                                        // background is odd_row_color too.
                                        if (j % 2 != 0) {
                                            reportRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else {
                                            reportRow.setBackgroundColor(Color.WHITE);
                                        }

                                        TextView nameText = new TextView(ReportTotalActivity.this);
                                        nameText.setText(String.valueOf(serviceName));
                                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        nameText.setPadding(10, 5, 10, 5);
                                        reportRow.addView(nameText);

                                        TextView amountText = new TextView(ReportTotalActivity.this);
                                        amountText.setText(String.valueOf(amounts[j]));
                                        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountText.setPadding(10, 5, 10, 5);
                                        amountText.setGravity(Gravity.RIGHT);
                                        reportRow.addView(amountText);

                                        TextView costText = new TextView(ReportTotalActivity.this);
                                        costText.setText(String.valueOf(costs[j]));
                                        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costText.setPadding(10, 5, 10, 5);
                                        costText.setGravity(Gravity.RIGHT);
                                        reportRow.addView(costText);

                                        // Rows go under the header row added by setupTableHeader,
                                        // in the same order as the report array.
                                        reportTable.addView(reportRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }
                                }

                                // Example: totalCost 50 and currentBalance 100 give total 150.
                                // Received 200 and returned 20 give balance 180, so balanceSummary
                                // is 180 - 150 = 30.
                                total = totalCost + currentBalance;
                                balance = totalReceive - totalReturn;
                                double balanceSummary = balance - total;
                                totalCostView.setText(String.valueOf(totalCost));
                                currentBalanceView.setText(String.valueOf(currentBalance));
                                totalView.setText(String.valueOf(total));
                                totalReceiveView.setText(String.valueOf(totalReceive));
                                totalReturnView.setText(String.valueOf(totalReturn));
                                balanceView.setText(String.valueOf(balance));
                                // Only the summary is formatted to two decimals, so 30 shows as
                                // "30.00". The other values use Double's string form, so 50 shows
                                // as "50.0".
                                balanceSummaryView.setText(String.format("%.2f", balanceSummary));

                                // Positive and negative summaries get different background and
                                // text colors. A summary of exactly zero matches neither branch
                                // and keeps the layout's existing colors.
                                if (balanceSummary > 0) {
                                    balanceLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
                                    balanceSummaryView.setTextColor(Color.parseColor("#01579B"));
                                }
                                if (balanceSummary < 0) {
                                    balanceLayout.setBackgroundColor(Color.parseColor("#FFCDD2"));
                                    balanceSummaryView.setTextColor(Color.parseColor("#B71C1C"));
                                }

                            } else if (successStatus == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportTotalActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (successStatus == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportTotalActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (successStatus != 0) {
                                // Any other non-zero status is handled like a time-out
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportTotalActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Reached on network failures and HTTP errors once the retry policy is
                        // used up.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // The queue is created on the first call and reused after that; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        // A 120000 ms timeout with a retry count of 1, so Volley makes at most two attempts before
        // onErrorResponse runs.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        reportRequest.setRetryPolicy(policy);
        requestQueue.add(reportRequest);
    }

    /**
     * Assigns reportTable, which loadTotalReport later adds rows to, so this method has to run
     * before any response arrives. It adds a bold header row with three columns in the same order
     * as the data rows: name, amount, cost.
     */
    public void setupTableHeader() {
        reportTable = findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        TableRow headerRow = new TableRow(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerRow.setLayoutParams(params);

        TextView nameText = new TextView(this);
        nameText.setText("Service Name");
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setPadding(10, 5, 10, 5);
        headerRow.addView(nameText);

        TextView amountText = new TextView(this);
        amountText.setText("Amount");
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountText.setTypeface(null, Typeface.BOLD);
        amountText.setGravity(Gravity.RIGHT);
        amountText.setPadding(10, 5, 10, 5);
        headerRow.addView(amountText);

        TextView costText = new TextView(this);
        costText.setText("Cost");
        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costText.setTypeface(null, Typeface.BOLD);
        // Unlike the other header cells, this one has 20 px of left padding and no right gravity.
        costText.setPadding(20, 5, 10, 5);
        headerRow.addView(costText);

        reportTable.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_total);

        // The helper is used in loadTotalReport to look up service names by id.
        database = new DatabaseHelper(this);
        // setup() must be called before addTab when the TabHost comes from a layout. Each tab's
        // content is an existing view, tab1 or tab2.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Total Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Total Report");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Missing keys fall back to null for strings and 0 for ints. A null url would make the
        // request address start with "null/".
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        securityLock = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // The user key comes from the starting intent, not from preferences; it is passed on to
        // SecondActivity and SessionTracker and sent as KEY_USERKEY.
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureIcon = toolbar.findViewById(R.id.image_view_secure);
        // A stored lock value of exactly 1 shows the secure icon; any other value, including the
        // default 0, shows no_security.
        int securityIcon = (securityLock == 1) ? R.drawable.secure : R.drawable.no_security;
        secureIcon.setImageResource(securityIcon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button starts SecondActivity with the user key and clears the current task
        // instead of just finishing this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportTotalActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        resellerNameView = findViewById(R.id.tv_rsName);
        totalCostView = findViewById(R.id.tv_totalCost);
        currentBalanceView = findViewById(R.id.tv_cBalance);
        totalView = findViewById(R.id.tv_total);
        totalReceiveView = findViewById(R.id.tv_totalReceive);
        totalReturnView = findViewById(R.id.tv_totalReturn);
        balanceView = findViewById(R.id.tv_balance);
        balanceSummaryView = findViewById(R.id.tv_balance_summery);
        balanceLayout = findViewById(R.id.balance_layout);

        // Shows the stored user level number in brackets, for example "Reseller: name(2)".
        resellerNameView.setText("Reseller: " + userName + "(" + userLevel + ")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, at creation; without a connection no request is sent and
        // the table shows only its header.
        connected = connectionChecker.isConnected();

        // The SessionTracker instance is not stored in any field.
        new SessionTracker(this, userKey);

        // Must come before loadTotalReport so reportTable is set when the response arrives.
        setupTableHeader();

        if (connected) {
            loadTotalReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestQueue is null if no request was ever made, for example when there was no
        // connection at creation. stop() halts the queue's dispatchers.
        if (requestQueue != null) requestQueue.stop();
    }
}
