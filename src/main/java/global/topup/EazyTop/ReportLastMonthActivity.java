/*
 * Shows a reseller's last-month sales report in the first of two tabs. It reads settings from
 * shared preferences and the user key from the launching intent, encrypts the user name and level,
 * and posts them with Volley to the server's /lastMonth endpoint. The decrypted JSON reply fills a
 * striped table with one row per service, with names looked up in the local database, and sets six
 * summary views: cost, balance, total, received, returned and net. Status codes other than 0 and 1
 * show a toast and open another activity in a fresh task.
 */
package global.topup.EazyTop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Fields set in onCreate (url, userName, userLevel, userKey, deviceId and the views) are read
 * later by the Volley callbacks on the main thread, so onCreate must assign them before
 * loadLastMonthReport runs.
 */
public class ReportLastMonthActivity extends android.support.v7.app.AppCompatActivity {
    private String userKey;
    private RequestQueue requestQueue;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private String url;
    private String brand;
    private String userName;
    private int userLevel;
    private String deviceId;
    private TextView resellerNameView;
    private Boolean hasInternet = false;
    private NetworkChecker networkChecker;
    private DatabaseHelper database;
    /**
     * Lock flag from preferences; 1 selects the secure toolbar icon and any other value selects
     * the no-security icon.
     */
    private int secureLock;
    /**
     * Encoded ciphertext of the user name and level. It is set in loadLastMonthReport before the
     * request is queued and read by getParams when Volley builds the POST body.
     */
    private String encryptedData;
    private TableLayout reportTable;
    private double transfer;
    /**
     * Parallel arrays sized to the report array, so index i in each one describes the same service
     * row.
     */
    private int[] serviceIds;
    private double[] amounts;
    private double[] costs;
    private String serviceName;
    /**
     * Sum of the cost of every report row. It starts at 0.0 as a field default and gains each
     * row's cost in the response loop.
     */
    private double totalCost;
    private double balance;
    /**
     * Sum of totalCost and balance, computed after the rows are read.
     */
    private double total;
    /**
     * Transfer minus returns, shown as the net balance.
     */
    private double netReceive;
    private double returnTotal;
    private TextView totalCostView;
    private TextView balanceView;
    private TextView totalView;
    private TextView totalReceiveView;
    private TextView totalReturnView;
    private TextView netBalanceView;

    /**
     * Builds the encrypted payload, shows the blocking dialog, and queues one POST; all table and
     * summary updates happen later in the response listener.
     */
    private void loadLastMonthReport(){

        Map<String, String> PostData = new HashMap<String, String>();
        PostData.put("KEY_USERNAME", userName);
        PostData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            // The HashMap's string form, such as {KEY_USERNAME=..., KEY_USERLEVEL=...}, is what
            // gets encrypted; HashMap does not fix the order of the two entries.
            String jsonData = PostData.toString();
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] encryptedBytes = cryptoHelper.encrypt(jsonData);
            // The bytes are encoded to a String so they can travel as an ordinary form field.
            encryptedData = CryptoHelper.encode(encryptedBytes);
        } catch (Exception e) {

            // The method continues after this toast, so the request below is still queued.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is not cancelable, so each listener path below dismisses it to release the
        // screen.
        progressDialog.show();
        //making connection to server
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url+"/lastMonth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        // Dismissed before parsing so the dialog closes whatever the outcome; the
                        // catch block dismisses it again without harm.
                        progressDialog.dismiss();
                        try {

                            CryptoHelper cryptoHelper = new CryptoHelper();
                            byte[] decryptedBytes = cryptoHelper.decrypt(response);
                            String decryptedData = new String(decryptedBytes);
                            JSONObject mainObj = new JSONObject(decryptedData);
                            int success = mainObj.getInt("success");
                            // Status 1 carries the report; 0 leaves the screen as it is; 2, 3 and
                            // any other value show a toast and leave this screen.
                            if(success == 1) {
                                transfer = mainObj.getDouble("transfer");
                                returnTotal = mainObj.getDouble("return");
                                balance = mainObj.getDouble("balance");

                                JSONArray jsonArray = mainObj.getJSONArray("report");
                                if(!jsonArray.equals(null)){
                                    // The arrays are replaced on each reply, so their length
                                    // always matches the latest report array.
                                    serviceIds = new int[jsonArray.length()];
                                    amounts = new double[jsonArray.length()];
                                    costs = new double[jsonArray.length()];
                                    for(int i=0;i<jsonArray.length(); i++){
                                        JSONObject report = jsonArray.getJSONObject(i);
                                        serviceIds[i] = report.getInt("service_id");
                                        amounts[i] = report.getDouble("amount");
                                        costs[i] = report.getDouble("cost");
                                        // Example: rows costing 10.5 and 4.5 leave totalCost at
                                        // 15.0 after the loop, starting from 0.0.
                                        totalCost = totalCost + costs[i];

                                        // serviceName takes the first column of the last matching
                                        // row. When no row matches, it shows the service id.
                                        serviceName = String.valueOf(serviceIds[i]);
                                        Cursor serviceCursor = database.getServiceById(String.valueOf(serviceIds[i]));
                                        if(serviceCursor.getCount() > 0) {
                                            while (serviceCursor.moveToNext()) {
                                                serviceName = serviceCursor.getString(0);
                                            }
                                        }
                                        serviceCursor.close();
                                        TableRow row = new TableRow(ReportLastMonthActivity.this);
                                        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                        row.setLayoutParams(layoutParams1);
                                        // Even indexes get white and odd ones the odd-row color,
                                        // so row 0 is white and row 1 is shaded, while the header
                                        // sits on the table's shaded background.
                                        if ((i % 2) == 0) {
                                            row.setBackgroundColor(Color.WHITE);
                                        } else {
                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        TextView nameText = new TextView(ReportLastMonthActivity.this);
                                        nameText.setText(String.valueOf(serviceName));
                                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        nameText.setPadding(10, 5, 10, 5);
                                        row.addView(nameText);

                                        TextView amountText = new TextView(ReportLastMonthActivity.this);
                                        amountText.setText(String.valueOf(amounts[i]));
                                        amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountText.setPadding(10, 5, 10, 5);
                                        amountText.setGravity(Gravity.RIGHT);
                                        row.addView(amountText);

                                        TextView costText = new TextView(ReportLastMonthActivity.this);
                                        costText.setText(String.valueOf(costs[i]));
                                        costText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costText.setPadding(10, 5, 10, 5);
                                        costText.setGravity(Gravity.RIGHT);
                                        row.addView(costText);


                                        // Rows are appended after the header row that addHeaderRow
                                        // placed first, in the order of the report array.
                                        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }

                                }


                                // Example: totalCost 15.0 and balance 20.0 give total 35.0;
                                // transfer 100.0 and returns 25.0 give a net of 75.0.
                                total = totalCost + balance;
                                netReceive = transfer - returnTotal;
                                totalCostView.setText(String.valueOf(totalCost));
                                balanceView.setText(String.valueOf(balance));
                                totalView.setText(String.valueOf(total));
                                totalReceiveView.setText(String.valueOf(transfer));
                                totalReturnView.setText(String.valueOf(returnTotal));
                                netBalanceView.setText(String.valueOf(netReceive));

                            }else if (success == 0){
                                // nothing to do
                            }else if(success == 2){
                                // Status 2 is shown as a time-out before leaving the screen.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                // NEW_TASK with CLEAR_TASK removes this activity and the rest of
                                // the back stack, so Back cannot return to the report.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                            else {
                                // Any status not handled above is treated like a time-out.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ReportLastMonthActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        }catch (Exception e){
                            // Any failure in decrypting, parsing JSON or reading a missing key
                            // lands here; rows already added to the table before the failure stay
                            // visible.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts after retries end here with the dialog
                        // dismissed and Volley's error text shown.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams(){
                // Volley calls this when it builds the form body, so it sends the values the
                // fields hold at that moment, including the encryptedData set above.
                Map<String,String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // The queue is created on first use and kept for the activity's life, then stopped in
        // onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Set timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60 * 2, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy set above gives each attempt 1000 * 60 * 2 = 120000 ms (two minutes) and
        // allows one retry, whose timeout Volley grows by the default backoff multiplier.
        requestQueue.add(stringRequest);

    }

    /**
     * Also assigns reportTable, which the response listener writes rows into, so this must run
     * before loadLastMonthReport.
     */
    public void addHeaderRow(){
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        // Giving the table the odd-row color lets the header row appear shaded without a
        // background of its own.
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow headerRow = new TableRow(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerRow.setLayoutParams(layoutParams);

        TextView nameHead=new TextView(this);
        nameHead.setText("Service Name");
        nameHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameHead.setTypeface(null, Typeface.BOLD);
        nameHead.setPadding(10,5,10,5);
        headerRow.addView(nameHead);

        TextView amountHead=new TextView(this);
        amountHead.setText("Amount");
        amountHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountHead.setTypeface(null, Typeface.BOLD);
        amountHead.setGravity(Gravity.RIGHT);
        amountHead.setPadding(10,5,10,5);
        headerRow.addView(amountHead);


        TextView costHead=new TextView(this);
        costHead.setText("Cost");
        costHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costHead.setTypeface(null, Typeface.BOLD);
        // The cost header gets 20 px left padding and no right gravity, unlike the right-aligned
        // cost cells in the data rows.
        costHead.setPadding(20,5,10,5);
        headerRow.addView(costHead);

        reportTable.addView(headerRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Order matters here: preferences and the intent extra are read, views and the dialog are
     * created, and the header row is added before the request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_last_month);
        database = new DatabaseHelper(ReportLastMonthActivity.this);
        TabHost tabHost = (TabHost) findViewById(R.id
                .tabHost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        //Tab 1
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Last Month Report");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Last Month Report");
        tabHost.addTab(tabSpec);

        //Tab 2
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Reports");
        tabSpec1.setContent(R.id.tab2);
        tabSpec1.setIndicator("Reports");
        tabHost.addTab(tabSpec1);
        //preference to get data
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing string keys come back as null and missing int keys as 0.
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        secureLock = pref.getInt("KEY_lock", 0);


        //get user key from intent
        Intent intent = getIntent();
        // The key is passed on to SecondActivity when navigating back and sent to the server as
        // KEY_USERKEY.
        userKey = intent.getStringExtra("KEY_userKey");
        //setting up toolbar
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        // show whether device is secure
        ImageView secureImage = (ImageView)toolbar.findViewById(R.id.image_view_secure);

        if(secureLock == 1){
            secureImage.setImageResource(R.drawable.secure);
        }else {
            secureImage.setImageResource(R.drawable.no_security);
        }

        //set back button and on click listener
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The navigation icon opens SecondActivity with the same user key and clears the
                // task, so this report is not left on the back stack.
                Intent intent = new Intent(ReportLastMonthActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        resellerNameView = (TextView)findViewById(R.id.tv_rsName);
        totalCostView = (TextView)findViewById(R.id.tv_totalCost);
        balanceView = (TextView)findViewById(R.id.tv_cBalance);
        totalView = (TextView)findViewById(R.id.tv_total);
        totalReceiveView = (TextView)findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView)findViewById(R.id.tv_totalReturn);
        netBalanceView = (TextView)findViewById(R.id.tv_balance);

        // Example: user "sam" with level 2 shows "Reseller: sam(2)".
        resellerNameView.setText("Reseller: "+userName+"("+userLevel+")");


        //setting up progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while the request is pending.
        progressDialog.setCancelable(false);

        //network checker
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once at creation; if it is down, no request is sent and the
        // screen shows only the header row.
        hasInternet = networkChecker.isConnected();
        new SessionTracker(ReportLastMonthActivity.this, userKey);
        addHeaderRow();
        if(hasInternet) {
            loadLastMonthReport();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue when the activity is destroyed keeps queued work from dispatching
        // afterwards; the queue is null if no request was ever made.
        if (requestQueue != null) requestQueue.stop();
    }
}
