/*
 * Shows the logged-in reseller's report for the current month. onCreate reads session values from
 * the "MyPref" shared preferences and the launching intent, sets up two tabs and the toolbar,
 * builds the table header and, if a connection is reported, calls loadThisMonthReport. That method
 * posts an encrypted username and level with the user key and device id to baseUrl + "/thisMonth"
 * through Volley. It then decrypts the reply, appends one table row per report entry and fills the
 * summary views. The order matters: addTableHeader assigns reportTable, and onCreate creates the
 * summary views and progressDialog, all before the response handler uses them.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportThisMonthActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RequestQueue requestQueue;
    private Boolean isConnected = false;
    private NetworkChecker connectivity;
    private ProgressDialog progressDialog;
    private String brand;
    private String userName;
    private int userType;
    private String deviceId;
    private DatabaseHelper database;
    private String userKey;
    /**
     * Summary figures from the server reply; totalCost starts at zero as a field and grows by each
     * parsed entry's cost.
     */
    private double transfer, returnAmount, balance, totalCost, netTransfer;
    /**
     * serviceIds, amounts and costs are parallel arrays: index i in each describes the same report
     * entry, and all three are replaced on each successful reply.
     */
    private int[] serviceIds;
    private double[] amounts;
    private double[] costs;
    private String serviceName;

    private TextView resellerNameView, totalCostView, balanceView, totalReceiveView, totalReturnView, netBalanceView,totalView;

    private TableLayout reportTable;

    /**
     * A value of 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects the other icon.
     */
    private int lockStatus;

    /**
     * Set in loadThisMonthReport before the request is queued and read later by getParams when
     * Volley builds the body; if encryption throws, it keeps its earlier value, null on the first
     * call.
     */
    private String requestData;

    private String baseUrl;
    /**
     * Sum of the cost column and the current balance, shown in totalView.
     */
    private double total;



    /**
     * Sends one POST and does all parsing and table building in the Volley listeners on the main
     * thread; the request still goes out even if encrypting the parameters failed.
     */
    private void loadThisMonthReport() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));

        try {

            CryptoHelper c = new CryptoHelper();
            // The plaintext is the map's toString form ("{KEY_USERNAME=..., KEY_USERLEVEL=...}"),
            // not JSON, and HashMap gives no key order; it is encrypted, then encoded for
            // transport.
            requestData = CryptoHelper.encode(c.encrypt(params.toString()));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so only the response or error listener can dismiss it.
        progressDialog.show();


        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/thisMonth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //hiding progress dialog
                        progressDialog.dismiss();

                        try {
                            CryptoHelper c;
                            c = new CryptoHelper();

                            // The whole body is encrypted; a decrypt or JSON failure goes to the
                            // catch block and shows its message as a toast.
                            response = new String(c.decrypt(response));

                            JSONObject mJsonObject = new JSONObject(response);
                            int success = mJsonObject.getInt("success");


                            // success 1 carries the report; 0 leaves the screen as it is; 2, 3 and
                            // any other value leave this screen.
                            if (success == 1) {

                                transfer = mJsonObject.getDouble("transfer");
                                returnAmount = mJsonObject.getDouble("return");
                                balance = mJsonObject.getDouble("balance");

                                JSONArray report_data = mJsonObject.getJSONArray("report");

                                if (!report_data.equals(null)) {
                                    // Arrays are sized to the entry count; an empty report adds no
                                    // rows, but the summary views are still filled.
                                    serviceIds = new int[report_data.length()];
                                    amounts = new double[report_data.length()];
                                    costs = new double[report_data.length()];

                                    for (int i = 0; i < report_data.length(); i++) {

                                        JSONObject mJsonObject2 = report_data.getJSONObject(i);

                                        serviceIds[i] = mJsonObject2.getInt("service_id");
                                        amounts[i] = mJsonObject2.getDouble("amount");
                                        costs[i] = mJsonObject2.getDouble("cost");
                                        // Example: costs of 10.5 and 4.5 give a totalCost of 15.0.
                                        totalCost = totalCost + costs[i];

                                        // If no service matches, the row shows the service id.
                                        // If several match, the last one wins.
                                        serviceName = String.valueOf(serviceIds[i]);
                                        // The name comes from the first column of the local
                                        // database match for this id.
                                        Cursor cursor = database.getServiceById(String.valueOf(serviceIds[i]));
                                        if (cursor.getCount() > 0) {
                                            while (cursor.moveToNext()) {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        cursor.close();
                                        TableRow row = new TableRow(ReportThisMonthActivity.this);
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        row.setLayoutParams(lp);

                                        // Rows alternate colours by index: i = 0 is white, i = 1
                                        // uses odd_row_color, and so on.
                                        if (i % 2 != 0) {
                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else
                                            row.setBackgroundColor(Color.WHITE);

                                        TextView nameText = new TextView(ReportThisMonthActivity.this);
                                        nameText.setText(String.valueOf(serviceName));
                                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        nameText.setPadding(10, 5, 10, 5);
                                        row.addView(nameText);


                                        TextView amountText = new TextView(ReportThisMonthActivity.this);
                                        amountText.setText(String.valueOf(amounts[i]));
                                        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountText.setPadding(10, 5, 10, 5);
                                        amountText.setGravity(Gravity.RIGHT);
                                        row.addView(amountText);

                                        TextView costText = new TextView(ReportThisMonthActivity.this);
                                        costText.setText(String.valueOf(costs[i]));
                                        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costText.setPadding(10, 5, 10, 5);
                                        costText.setGravity(Gravity.RIGHT);
                                        row.addView(costText);

                                        // Rows are appended below the header that addTableHeader
                                        // added, in reply order.
                                        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
                                    }
                                }

                                // Example: totalCost 15.0 and balance 85.0 give total 100.0;
                                // transfer 200.0 and return 50.0 give netTransfer 150.0.
                                total = totalCost + balance;
                                netTransfer = transfer - returnAmount;


                                totalCostView.setText(String.valueOf(totalCost));
                                balanceView.setText(String.valueOf(balance));
                                totalView.setText(String.valueOf(total));
                                totalReceiveView.setText(String.valueOf(transfer));
                                totalReturnView.setText(String.valueOf(returnAmount));
                                netBalanceView.setText(String.valueOf(netTransfer));


                            } else if (success == 0) {

                            } else if (success == 2) {

                                // Code 2 shows a time-out message and starts FakeActivity in a
                                // cleared task, so back does not return here.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 3) {

                                // Code 3 reports a blocked IP and leaves the same way as code 2.
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {

                                // Any code other than 0 to 3 is handled like code 2.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // Any parse, decrypt or lookup failure stops row building where it
                            // occurred; rows already added stay in the table.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    // Called when the request fails (network error, HTTP error or time-out after
                    // the retry), not for non-success codes in a valid reply.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //displaying the error in toast if occurrs
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Volley calls this when it builds the form body, after loadThisMonthReport has
            // returned, so it reads whatever userKey, deviceId and requestData hold at that
            // moment.
            @Override
            protected Map<String, String> getParams() {
                //creating parameters for the request
                Map<String, String> params = new HashMap<String, String>();
                //Adding parameters

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);

                //returning parameters
                return params;
            }
        };
        //Adding request to the queue
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms time-out with one retry, so a request can take about two attempts before the
        // error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is created lazily on the first load and reused for later loads.
        requestQueue.add(stringRequest);
    }

    /**
     * Assigns reportTable and adds the bold header row; it must run before any reply is handled,
     * since the response listener adds rows to reportTable.
     */
    public void addTableHeader() {


        reportTable = (TableLayout) findViewById(R.id.table_total_report);

        // The table background matches the odd-row colour, so white even rows stand out against
        // it.
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        TableRow row1 = new TableRow(ReportThisMonthActivity.this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        row1.setLayoutParams(lp);



        TextView nameText = new TextView(ReportThisMonthActivity.this);
        nameText.setText("Service Name");
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setPadding(10, 5, 10, 5);
        row1.addView(nameText);


        TextView amountText = new TextView(ReportThisMonthActivity.this);
        amountText.setText("Amount");
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountText.setTypeface(null, Typeface.BOLD);
        amountText.setGravity(Gravity.RIGHT);
        amountText.setPadding(10, 5, 10, 5);
        row1.addView(amountText);

        TextView costText = new TextView(ReportThisMonthActivity.this);
        costText.setText("Cost");
        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costText.setTypeface(null, Typeface.BOLD);
        // The Cost header has wider left padding than the cells below it.
        costText.setPadding(20, 5, 10, 5);
        row1.addView(costText);

        reportTable.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

    }

    /**
     * Setup order: layout and database, tabs, preferences, toolbar, views, dialog, connectivity
     * check, header, then the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_this_month);

        database = new DatabaseHelper(this);

        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();


        TabHost.TabSpec spec = tabHost.newTabSpec("This Month Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("This Month Report");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        // Missing string keys come back null and missing int keys come back 0.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);

        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        // The user key comes from the intent extra, not from preferences, and is passed on when
        // navigating home.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        secure.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The navigation icon returns to SecondActivity in a cleared task, carrying the user key
        // forward.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportThisMonthActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        });

        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        balanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        netBalanceView = (TextView) findViewById(R.id.tv_balance);


        // Example: user "ali" with type 2 shows "Reseller: ali(2)".
        resellerNameView.setText("Reseller: "+ userName + "(" + userType + ")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectivity = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once at creation; without a connection only a toast is shown and
        // the table keeps just its header.
        isConnected = connectivity.isConnected();

        new SessionTracker(this, userKey);

        // Runs before loadThisMonthReport, so reportTable is set before any reply can arrive.
        addTableHeader();

        if (isConnected) {

            loadThisMonthReport();

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the queue's dispatchers if a load was started, so queued requests are not processed
     * after the activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
