/*
 * Shows a three-month sales summary for the signed-in reseller. onCreate reads saved settings and
 * the user key from the launching intent, then builds the tabs, the toolbar and a bold header row.
 * If NetworkChecker reports a connection, it calls requestLastThreeMonthReport, which encrypts the
 * user name and level with CryptoHelper and posts them with the user key and device id to
 * serverUrl plus "/last3Month". The response listener decrypts and parses the JSON, appends one
 * striped table row per report entry with service names looked up in the local DatabaseHelper, and
 * fills the summary views. Other status codes toast and open FakeActivity in a cleared task, and
 * onDestroy stops the Volley queue.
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

public class ReportThreeMonthActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * All but encryptedData are loaded in onCreate from "MyPref" or the intent.
     * requestLastThreeMonthReport writes encryptedData, and getParams reads it later, when Volley
     * builds the request body.
     */
    private String userKey, userName, encryptedData, deviceId, serviceName, serverUrl, brand;
    private RequestQueue requestQueue;
    private int userLevel, lockStatus;
    /**
     * Filled from the response. totalCost is only ever added to, starting from the field default
     * of 0, and is summed over the report entries.
     */
    private double totalReturn, totalTransfer, currentBalance, totalWithBalance, netReceive, totalCost;
    /**
     * serviceIds, amounts and costs are parallel arrays indexed by report position. Each
     * successful response reallocates them to the report length.
     */
    private int[] serviceIds;
    private double[] amounts, costs;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private TableLayout reportTable;
    private TextView totalCostView, currentBalanceView, totalWithBalanceView, resellerNameView, totalReceiveView, totalReturnView, netReceiveView;
    private NetworkChecker connectionDetector;
    /**
     * Set once in onCreate and read only there.
     */
    private Boolean hasInternet = false;
    private DatabaseHelper database;

    /**
     * Relies on onCreate having already set progressDialog, database, the summary views and
     * reportTable through addTableHeader. The response callback uses all of them and appends its
     * rows below the header.
     */
    private void requestLastThreeMonthReport() {

        Map<String, String> inputDataMap = new HashMap<String, String>();
        inputDataMap.put("KEY_USERNAME", userName);
        inputDataMap.put("KEY_USERLEVEL", String.valueOf(userLevel));

        try {

            CryptoHelper crypt = new CryptoHelper();
            // The plaintext is HashMap.toString, so it has the form {key=value, key=value}. Entry
            // order follows hashing, not insertion.
            byte[] encrypted = crypt.encrypt(inputDataMap.toString());
            encryptedData = CryptoHelper.encode(encrypted);

        } catch (Exception e) {

            // A failure here only shows a toast. Control goes on to show the dialog and send the
            // request.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }

        // The dialog cannot be cancelled, so it stays up until a listener dismisses it. Every path
        // of both listeners dismisses it.
        progressDialog.show();

        // Volley delivers both listeners on the main thread, so they can change the table and
        // views directly.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/last3Month",

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        try {

                            CryptoHelper crypt = new CryptoHelper();
                            // The whole response body is decrypted before parsing. new String
                            // decodes the bytes with the platform default charset.
                            String decryptedJSON = new String(crypt.decrypt(response));

                            JSONObject jsonResponse = new JSONObject(decryptedJSON);
                            // success picks the branch. 1 fills the report and 0 does nothing
                            // more. 2 and any unlisted value toast " Time Out. " and open
                            // FakeActivity, and 3 toasts the IP message and opens it too.
                            int success = jsonResponse.getInt("success");

                            if (success == 1) {

                                // getDouble and getJSONArray throw JSONException when a key is
                                // missing or has the wrong type. The catch below turns that into a
                                // toast.
                                totalTransfer = jsonResponse.getDouble("transfer");
                                totalReturn = jsonResponse.getDouble("return");
                                currentBalance = jsonResponse.getDouble("balance");
                                JSONArray jsonArray = jsonResponse.getJSONArray("report");

                                if (!jsonArray.equals(null)) {

                                    // Each array is sized to the entry count, so three entries use
                                    // indexes 0 to 2.
                                    serviceIds = new int[jsonArray.length()];
                                    amounts = new double[jsonArray.length()];
                                    costs = new double[jsonArray.length()];

                                    for (int counter = 0; counter < jsonArray.length(); counter++) {

                                        JSONObject jsonReport = jsonArray.getJSONObject(counter);

                                        serviceIds[counter] = jsonReport.getInt("service_id");
                                        amounts[counter] = jsonReport.getDouble("amount");
                                        costs[counter] = jsonReport.getDouble("cost");
                                        // Example: costs 10.5 and 4.5 give a totalCost of 15.0.
                                        totalCost += costs[counter];

                                        // If several rows match, the loop keeps the name from the
                                        // last one. If none matches, the row shows the id.
                                        serviceName = String.valueOf(serviceIds[counter]);
                                        // The id is passed as a string, and column 0 of each
                                        // returned row is read as the name. The cursor is closed
                                        // whatever its count.
                                        Cursor serviceDetails = database.getServiceById(String.valueOf(serviceIds[counter]));

                                        if (serviceDetails.getCount() > 0) {

                                            while (serviceDetails.moveToNext()) {

                                                serviceName = serviceDetails.getString(0);

                                            }

                                        }
                                        serviceDetails.close();

                                        TableRow row = new TableRow(ReportThreeMonthActivity.this);
                                        // These FrameLayout params are replaced by the TableLayout
                                        // params passed to addView below.
                                        row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                                        // Entries 0, 2, 4 get white and entries 1, 3, 5 get
                                        // odd_row_color. The header above sits on the table's own
                                        // odd_row_color background.
                                        if (counter % 2 != 0) {

                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

                                        } else {

                                            row.setBackgroundColor(Color.WHITE);

                                        }


                                        TextView service = new TextView(ReportThreeMonthActivity.this);
                                        service.setText(String.valueOf(serviceName));
                                        service.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        service.setPadding(10, 5, 10, 5);
                                        row.addView(service);

                                        TextView amount = new TextView(ReportThreeMonthActivity.this);
                                        amount.setText(String.valueOf(amounts[counter]));
                                        amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amount.setPadding(10, 5, 10, 5);
                                        amount.setGravity(Gravity.RIGHT);
                                        row.addView(amount);

                                        TextView cost = new TextView(ReportThreeMonthActivity.this);
                                        cost.setText(String.valueOf(costs[counter]));
                                        cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        cost.setPadding(10, 5, 10, 5);
                                        cost.setGravity(Gravity.RIGHT);
                                        row.addView(cost);

                                        // The params given here are the ones the table lays the
                                        // row out with.
                                        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

                                    }


                                }

                                // Example: totalCost 15.0 plus balance 100.0 gives 115.0. A
                                // transfer of 200.0 minus a return of 20.0 gives a netReceive of
                                // 180.0.
                                totalWithBalance = totalCost + currentBalance;
                                netReceive = totalTransfer - totalReturn;

                                // String.valueOf on a double prints forms such as 115.0, and
                                // switches to scientific notation, e.g. 1.0E7, at ten million and
                                // above.
                                totalCostView.setText(String.valueOf(totalCost));
                                currentBalanceView.setText(String.valueOf(currentBalance));
                                totalWithBalanceView.setText(String.valueOf(totalWithBalance));
                                totalReceiveView.setText(String.valueOf(totalTransfer));
                                totalReturnView.setText(String.valueOf(totalReturn));
                                netReceiveView.setText(String.valueOf(netReceive));


                            } else if (success == 0) {


                            } else if (success == 2) {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThreeMonthActivity.this, FakeActivity.class);
                                // NEW_TASK with CLEAR_TASK replaces the current task, so Back does
                                // not return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThreeMonthActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThreeMonthActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }

                        } catch (Exception e) {

                            // Catches decryption, JSON and database errors. Rows already added for
                            // earlier entries stay in the table, and the summary views keep their
                            // previous text.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        // Also reached once the retry policy gives up after a timeout.
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

                    }

                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so userKey, deviceId and
                // encryptedData are read at send time, not when the request is created.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("KEY_USERKEY", userKey);
                parameters.put("KEY_DEVICE", deviceId);
                parameters.put("KEY_DATA", encryptedData);
                return parameters;
            }
        };

        // The queue is created on first use and reused for later calls.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Each attempt waits 120000 ms and one retry is allowed. With Volley's default multiplier
        // of 1, the retry's timeout grows to 240000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Stores reportTable for the response callback to append to, so it must run before
     * requestLastThreeMonthReport. Unlike the data rows, the header's Cost cell has a left padding
     * of 20 and no right gravity.
     */
    public void addTableHeader() {

        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        TableRow row = new TableRow(ReportThreeMonthActivity.this);
        row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView service = new TextView(ReportThreeMonthActivity.this);
        service.setText("Service Name");
        service.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        service.setTypeface(null, Typeface.BOLD);
        service.setPadding(10, 5, 10, 5);
        row.addView(service);

        TextView amount = new TextView(ReportThreeMonthActivity.this);
        amount.setText("Amount");
        amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amount.setTypeface(null, Typeface.BOLD);
        amount.setGravity(Gravity.RIGHT);
        amount.setPadding(10, 5, 10, 5);
        row.addView(amount);

        TextView cost = new TextView(ReportThreeMonthActivity.this);
        cost.setText("Cost");
        cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cost.setTypeface(null, Typeface.BOLD);
        cost.setPadding(20, 5, 10, 5);
        row.addView(cost);

        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_three_month);

        database = new DatabaseHelper(this);

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        // setup() is needed before addTab when the TabHost is found by id instead of being hosted
        // by a TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Last 3 Month Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Last 3 Month Report");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Missing keys fall back to null for strings and 0 for ints.
        SharedPreferences savedConfiguration = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = savedConfiguration.getString("KEY_brand", null);
        userName = savedConfiguration.getString("KEY_userName", null);
        userLevel = savedConfiguration.getInt("KEY_type", 0);
        deviceId = savedConfiguration.getString("KEY_deviceId", null);
        serverUrl = savedConfiguration.getString("KEY_url", null);
        lockStatus = savedConfiguration.getInt("KEY_lock", 0);
        // The key comes from the launching intent and is passed on when the home button opens
        // SecondActivity.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        // Only a value of 1 shows the secure icon. Any other value, including the default 0, shows
        // no_security.
        if (lockStatus == 1) {

            secure.setImageResource(R.drawable.secure);

        } else {

            secure.setImageResource(R.drawable.no_security);

        }

        // After setSupportActionBar the support action bar is the toolbar, so these calls style
        // its navigation button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportThreeMonthActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        currentBalanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalWithBalanceView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        netReceiveView = (TextView) findViewById(R.id.tv_balance);

        // Example text: "Reseller: name(2)" for user level 2.
        resellerNameView.setText("Reseller: " + userName + "(" + userLevel + ")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once. When offline, only a toast is shown and there is no later
        // retry.
        hasInternet = connectionDetector.isConnected();

        // The instance is created with this activity and the key but not kept in a field.
        new SessionTracker(ReportThreeMonthActivity.this, userKey);

        // Adding the header before the request makes every data row land beneath it.
        addTableHeader();

        if (hasInternet) {

            requestLastThreeMonthReport();

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when no request was made, for example when the device was offline at
        // creation.
        if (requestQueue != null) requestQueue.stop();
    }
}
