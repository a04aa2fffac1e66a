/*
 * Shows one reseller's sales report and balance summary. onCreate reads stored login data and the
 * launching intent, sets up two tabs and the toolbar, binds the summary views and builds the table
 * header. Then, if the network check passes, loadReport encrypts the request data and posts it
 * with Volley. A successful decrypted response becomes one striped table row per report item, with
 * the service name looked up in the local database, and its numbers are summed into the summary
 * views. Status codes 2, 3 and any unknown code send the user to FakeActivity in a fresh task.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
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

/**
 * onCreate fills the fields before loadReport runs, and loadReport's callbacks read and write them
 * afterwards on the main thread.
 */
public class ReportResellerActivity extends AppCompatActivity {
    private TextView totalCostView;
    /**
     * Created lazily by loadReport, so it stays null when the device was offline at start-up.
     */
    private RequestQueue requestQueue;
    private TextView balanceView;
    private TextView totalAmountView;
    private TextView resellerNameView;
    private TextView totalTransferView;
    private TextView totalReturnView;
    private TextView netTotalView;
    private TextView netBalanceView;
    private Toolbar toolbar;
    private TableLayout reportTable;
    private LinearLayout balanceLayout;
    private DatabaseHelper dbHelper;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;
    /**
     * Set once in onCreate from NetworkChecker and used only to decide whether to send the
     * request.
     */
    private Boolean isOnline = false;
    /**
     * totalCost is the sum of the report items' costs, and the other values come straight from the
     * response or are derived from it in the success branch.
     */
    private double totalCost, balance, totalAmount, transferTotal, returnTotal, netTotal;
    /**
     * serviceIds, amounts and costs are parallel arrays with one slot per report item, sized to
     * the response's report array.
     */
    private int[] serviceIds;
    private double[] amounts, costs;
    private String serviceName;
    private String baseUrl, brand;
    /**
     * encryptedData is set by loadReport before the request is built and read later by getParams
     * when Volley builds the body.
     */
    private String userName, subUserName, deviceId, userKey, encryptedData;
    /**
     * A value of 1 shows the secure icon in the toolbar, and any other value shows the other icon.
     */
    private int lockStatus;
    /**
     * userLevel is always userType minus one, set in onCreate.
     */
    private int userType, userLevel;

    /**
     * Encrypts the user name, level and reseller name and posts them with the user key and device
     * id to baseUrl plus /totalReport. onCreate must already have set baseUrl, userKey, deviceId,
     * subUserName, userLevel, progressDialog and reportTable, because the request and its
     * callbacks read them.
     */
    private void loadReport() {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("KEY_USERNAME", userName);
        postParam.put("KEY_USERLEVEL", String.valueOf(userLevel));
        postParam.put("RS_USERNAME", subUserName);
        try {
            // HashMap.toString gives text of the form {key=value, ...}, and a HashMap does not fix
            // the order of its entries.
            String plainData = postParam.toString();
            byte[] cipherBytes = new CryptoHelper().encrypt(plainData);
            encryptedData = CryptoHelper.encode(cipherBytes);
        } catch (Exception e) {
            // After this toast the method carries on and still builds and queues the request.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        //progress dialog
        progressDialog.show();
        // POST lets getParams below supply the form body.
        StringRequest reportRequest = new StringRequest(Request.Method.POST, baseUrl + "/totalReport", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing first closes the dialog whatever status code comes back.
                progressDialog.dismiss();
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    // The whole response body is decrypted to bytes and turned into a String with
                    // the platform default charset before it is parsed as JSON.
                    String temp = new String(crypto.decrypt(response));
                    JSONObject obj = new JSONObject(temp);
                    // Status 0 changes nothing, 1 fills the report, 3 reports a blocked IP, and 2
                    // or any other code is handled as a time-out.
                    int success = obj.getInt("success");
                    switch (success) {
                        case 0:
                            break;
                        case 1:
                            transferTotal = obj.getDouble("transfer");
                            returnTotal = obj.getDouble("return");
                            balance = obj.getDouble("balance");

                            JSONArray rsReports = obj.getJSONArray("report");
                            if (!rsReports.equals(null)) {
                                // All three arrays get the same length, so with 3 items each one
                                // has indexes 0 to 2.
                                serviceIds = new int[rsReports.length()];
                                amounts = new double[rsReports.length()];
                                costs = new double[rsReports.length()];

                                for (int i = 0; i < rsReports.length(); i++) {
                                    JSONObject jsonObject = rsReports.getJSONObject(i);
                                    serviceIds[i] = jsonObject.getInt("service_id");
                                    amounts[i] = jsonObject.getDouble("amount");
                                    costs[i] = jsonObject.getDouble("cost");
                                    // Costs are added here while the loop runs, so totalCost
                                    // includes every item up to this one.
                                    totalCost = totalCost + costs[i];

                                    //......Query Service Name
                                    serviceName = String.valueOf(serviceIds[i]);
                                    // The id is passed as a string to the local database lookup.
                                    Cursor cr_service = dbHelper.getServiceById(String.valueOf(serviceIds[i]));
                                    // Only the last cursor row's name is kept. If the cursor is
                                    // empty, the row shows the service id.
                                    if (cr_service.getCount() > 0) {
                                        while (cr_service.moveToNext()) {
                                            serviceName = cr_service.getString(0);
                                        }
                                    }
                                    cr_service.close();

                                    TableRow row = new TableRow(ReportResellerActivity.this);
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    row.setLayoutParams(lp);

                                    // Even indexes get white rows and odd indexes get
                                    // odd_row_color, so item 0 is white and item 1 is tinted.
                                    if (i % 2 != 0) {
                                        row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                    } else {
                                        row.setBackgroundColor(Color.WHITE);
                                    }

                                    TextView tServiceName = new TextView(ReportResellerActivity.this);
                                    tServiceName.setText(String.valueOf(serviceName));
                                    tServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    tServiceName.setPadding(10, 5, 10, 5);
                                    row.addView(tServiceName);

                                    TextView tAmount = new TextView(ReportResellerActivity.this);
                                    tAmount.setText(String.valueOf(amounts[i]));
                                    tAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    tAmount.setPadding(10, 5, 10, 5);
                                    tAmount.setGravity(Gravity.RIGHT);
                                    row.addView(tAmount);

                                    TextView tCost = new TextView(ReportResellerActivity.this);
                                    tCost.setText(String.valueOf(costs[i]));
                                    tCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    tCost.setPadding(10, 5, 10, 5);
                                    tCost.setGravity(Gravity.RIGHT);
                                    row.addView(tCost);

                                    // Data rows go after the header row that buildTableHeader
                                    // added, in the same column order: name, amount, cost.
                                    reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT));
                                }
                            }

                            // With transfer 500, return 50, item costs 100 and 150 and balance
                            // 180: totalAmount is 430, netTotal is 450 and netBalance is 20, which
                            // is above zero.
                            totalAmount = totalCost + balance;
                            netTotal = transferTotal - returnTotal;
                            double netBalance = netTotal-totalAmount;

                            totalCostView.setText(String.valueOf(totalCost));
                            balanceView.setText(String.valueOf(balance));
                            totalAmountView.setText(String.valueOf(totalAmount));
                            totalTransferView.setText(String.valueOf(transferTotal));
                            totalReturnView.setText(String.valueOf(returnTotal));
                            netTotalView.setText(String.valueOf(netTotal));

                            netBalanceView.setText(String.valueOf(netBalance));
                            // A netBalance of exactly zero matches neither branch, so the layout
                            // and text keep their colors from the layout file.
                            if (netBalance > 0) {
                                balanceLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
                                netBalanceView.setTextColor(Color.parseColor("#01579B"));
                            }
                            if (netBalance < 0) {
                                balanceLayout.setBackgroundColor(Color.parseColor("#FFCDD2"));
                                netBalanceView.setTextColor(Color.parseColor("#B71C1C"));
                            }
                            break;

                        case 2:
                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent timeOutIntent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                            // NEW_TASK with CLEAR_TASK starts FakeActivity in a fresh task and
                            // removes this activity from the back stack.
                            timeOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(timeOutIntent);
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                            Intent ipBlockedIntent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                            ipBlockedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(ipBlockedIntent);
                            break;
                        // Unknown codes show the same time-out message and navigation as case 2.
                        default:
                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent unknownCodeIntent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                            unknownCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(unknownCodeIntent);
                            break;
                    }
                } catch (Exception e) {
                    // Decryption or JSON errors, such as a missing key, end up here, and rows
                    // added before the failing item stay in the table.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This runs when Volley gives up, for example after the timeout and its one retry,
                // and shows the error's text.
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
        // One queue serves the activity and is stopped when it is destroyed.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(ReportResellerActivity.this);
        // The timeout is 120000 ms with one retry and Volley's default backoff multiplier.
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    /**
     * Looks up reportTable and adds the bold header row. It must run before loadReport because the
     * response handler adds rows to reportTable. The Cost header has wider left padding and no
     * right gravity, unlike the Cost cells in the data rows.
     */
    public void buildTableHeader() {
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow row = new TableRow(ReportResellerActivity.this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);

        TextView tService = new TextView(ReportResellerActivity.this);
        tService.setText("Service Name");
        tService.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tService.setTypeface(null, Typeface.BOLD);
        tService.setPadding(10, 5, 10, 5);
        row.addView(tService);

        TextView tAmount = new TextView(ReportResellerActivity.this);
        tAmount.setText("Amount");
        tAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tAmount.setTypeface(null, Typeface.BOLD);
        tAmount.setGravity(Gravity.RIGHT);
        tAmount.setPadding(10, 5, 10, 5);
        row.addView(tAmount);

        TextView tCost = new TextView(ReportResellerActivity.this);
        tCost.setText("Cost");
        tCost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tCost.setTypeface(null, Typeface.BOLD);
        tCost.setPadding(20, 5, 10, 5);
        row.addView(tCost);

        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Setup order matters: views, preferences and intent extras are read before buildTableHeader
     * and loadReport, which depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_reseller);
        //---tab setup-----------------------------------------------
        dbHelper = new DatabaseHelper(this);
        TabHost tabHost = (android.widget.TabHost) findViewById(R.id.tabHost);
        // setup() is required before addTab when a TabHost is found with findViewById rather than
        // hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec ts = tabHost.newTabSpec("Reseller Report");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Reseller Report");
        tabHost.addTab(ts);

        TabHost.TabSpec ts2 = tabHost.newTabSpec("Reports");
        ts2.setContent(R.id.tab2);
        ts2.setIndicator("Reports");
        tabHost.addTab(ts2);

        //----load global data---------------------------------------
        SharedPreferences sp = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // A missing key gives null for strings and 0 for ints, so a missing lock value shows the
        // icon used when lockStatus is not 1.
        brand = sp.getString("KEY_brand", null);
        userName = sp.getString("KEY_userName", null);
        userType = sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null);
        baseUrl = sp.getString("KEY_url", null);
        lockStatus = sp.getInt("KEY_lock", 0);

        //---get data passed by another Activity---------------------
        Intent i = getIntent();
        // The user key and reseller name come from the activity that started this one, and both
        // are later used in the request.
        userKey = i.getStringExtra("KEY_userKey");
        subUserName = i.getStringExtra("KEY_subUserName");

        //--toolbar--------------------------------------------------
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureLock = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        if (lockStatus == 1) {
            secureLock.setImageResource(R.drawable.secure);
        } else {
            secureLock.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button opens SecondActivity with the same user key and clears the task, so back
        // navigation does not return here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportResellerActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        balanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalAmountView = (TextView) findViewById(R.id.tv_total);
        totalTransferView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        netTotalView = (TextView) findViewById(R.id.tv_balance);
        netBalanceView = (TextView)findViewById(R.id.tv_balance_summery);
        balanceLayout = (LinearLayout)findViewById(R.id.balance_layout);
        // For example, userType 3 gives level 2, shown as Reseller: name(2) and sent as
        // KEY_USERLEVEL.
        userLevel = userType - 1;
        resellerNameView.setText("Reseller: " + subUserName + "(" + userLevel + ")");
        //initialize progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be cancelled by the user and is closed only in the response or error
        // callbacks.
        progressDialog.setCancelable(false);
        //check internet Connection
        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        // The SessionTracker is created with the user key, and no reference to it is kept here.
        new SessionTracker(this, userKey);
        buildTableHeader();
        // When offline, only a toast is shown, so the table keeps just its header and no queue is
        // created.
        if (isOnline){
            loadReport();
        } else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the offline case, where loadReport never ran and no queue was
        // created.
        if (requestQueue != null) requestQueue.stop();
    }
}
