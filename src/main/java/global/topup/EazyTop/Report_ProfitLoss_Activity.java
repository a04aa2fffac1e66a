/*
 * Shows a per-service usage, cost, commission, charge and profit report for one date, fetched from
 * the server as an encrypted request and response. onCreate reads the user's settings from the
 * "MyPref" preferences and the key and date from the launching intent, builds the tabs and
 * toolbar, and calls loadReport if a connection is reported. loadReport encrypts the user name,
 * user type and date with CryptoHelper and posts them with the user key and device id through
 * Volley. On reply it decrypts the JSON, fills parallel arrays, appends a striped group of table
 * rows per service and adds to the grand totals shown under the table. showDatePicker writes a
 * picked date into the date field, and generateDailyReport then restarts the activity with that
 * date so a fresh instance loads it.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends AppCompatActivity so the toolbar can serve as the support action bar. State lives in
 * fields because the response listener runs after loadReport has returned, and it fills the arrays
 * and totals and writes to the views bound in onCreate.
 */
public class Report_ProfitLoss_Activity extends AppCompatActivity {

    /**
     * Created in onCreate and not cancellable, so the back key does not dismiss it while a request
     * runs; only the listeners in loadReport close it.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private NetworkChecker networkChecker;
    /**
     * Stays null until loadReport first runs, which is why onDestroy checks for null before
     * stopping it.
     */
    private RequestQueue requestQueue;
    /**
     * Read once from NetworkChecker in onCreate and used only there, so a later change in
     * connectivity neither starts nor blocks a request.
     */
    private Boolean hasInternet = false;
    /**
     * userName and the date travel inside the encrypted payload, while userKey and deviceId are
     * sent as plain form fields beside it. encryptedData holds the last encrypted payload and is
     * read by getParams when Volley sends the request. onCreate replaces reportDate's empty
     * initial value with the intent extra, which is null when the launcher passed no date.
     */
    private String userName, userKey, serverUrl, deviceId, brand, encryptedData, reportDate = "";
    /**
     * userType above 1 turns on the Rs rows of the report and is also sent as the user level;
     * lockState 1 selects the secure icon in the toolbar. Both default to 0 when missing from
     * preferences.
     */
    private int lockState, userType;
    /**
     * reportLayout wraps the table and the totals and is hidden when the server reports no data;
     * reportTable receives every row built in loadReport, appended in the order the services
     * arrive.
     */
    private LinearLayout reportLayout;
    private TableLayout reportTable;
    /**
     * headerText shows the date followed by " - Usage", or "No Data"; the three totals texts show
     * the grand amount, cost and profit with two decimals.
     */
    private TextView headerText, totalAmountText, totalCostText, profitText;
    /**
     * Holds the date as year-month-day with a two-digit month and day when it comes from the
     * picker; generateDailyReport sends whatever text the field holds, picked or typed.
     */
    private EditText dateInput;
    /**
     * Parallel arrays with one slot per entry of the response's "report" array, so index i in
     * every array describes the same service. They are reallocated for each successful response
     * and hold the raw strings, which may be empty or "null".
     */
    private String serviceIds[], serviceNames[], myUsages[], rsUsages[], myCosts[], rsCosts[], myCommissions[], rsCommissions[], myCharges[], rsCharges[],
            myProfits[];
    /**
     * Running sums over all services. They start at zero in each new activity instance, which
     * generateDailyReport gets by restarting the activity, and loadReport adds to them without
     * clearing them.
     */
    private double totalMyUsage, totalRsUsage, totalMyCost, totalProfit;


    /**
     * Scratch state for showDatePicker: the calendar and the current day, month and year seed the
     * dialog, and the three texts build the zero-padded date string.
     */
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    private int currentDay;
    private int currentMonth;
    private int currentYear;
    private String dayText;
    private String monthText;
    private String yearText;

    /**
     * Decides whether a report field holds a number to show or add. It returns false for null, for
     * text that is blank after trimming, and for the exact text "null", which is how org.json's
     * getString renders a JSON null. So "", "  " and "null" are rejected, while "NULL" or "abc"
     * pass and then make Double.parseDouble throw, which the response listener's catch turns into
     * a toast.
     */
    private boolean isValidValue(String value){
        if(value==null||value.trim().isEmpty()||value.trim().length()<=0||value.equals("null")){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when index is divisible by 2, e.g. 0 and 2 give true and 1 gives false.
     * loadReport applies it to rowCount to alternate row colors: even rows are white and odd rows
     * use the odd_row_color resource.
     */
    private boolean isEvenIndex(int index){
        if(index%2==0){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds, encrypts and queues one POST to serverUrl + "/profitNloss", then handles the reply
     * asynchronously; the method itself returns as soon as the request is queued. It needs
     * serverUrl, userName, userKey, deviceId and the view fields from onCreate to be set first,
     * and the progress dialog stays up until a listener dismisses it.
     */
    private void loadReport(){

        // The three values are encrypted as the map's toString text, which HashMap writes as
        // {key=value, ...} in no fixed order. A null value is written as the word null, e.g.
        // KEY_DATE=null when no date was passed.
        Map<String,String> reqData = new HashMap<>();

        reqData.put("KEY_USERNAME",userName);
        reqData.put("KEY_USERLEVEL",String.valueOf(userType));
        reqData.put("KEY_DATE",reportDate);

        try{
            // Encryption happens here, before the request is queued, because getParams reads
            // encryptedData only when Volley sends the request. CryptoHelper.encode turns the
            // encrypted bytes into text so they can travel as a form field.
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] encrypted = cryptoHelper.encrypt(reqData.toString());
            encryptedData = CryptoHelper.encode(encrypted);

        } catch (Exception ex){
            // A failure here is only shown as a toast; the method goes on to show the dialog and
            // send the request.
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_SHORT).show();
        }

        // Shown before queueing so it is on screen by the time any listener can dismiss it; the
        // success listener, its catch and the error listener each dismiss it.
        progressDialog.show();

        // The first listener receives the raw response body and the second receives any Volley
        // error; the anonymous subclass adds the form fields through getParams.
        StringRequest req = new StringRequest(Request.Method.POST, serverUrl + "/profitNloss",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first so that no outcome below, including the redirects to
                        // FakeActivity, leaves the dialog on screen.
                        progressDialog.dismiss();
                        try {

                            // The body is ciphertext. It is decrypted and turned into a String
                            // with the platform default charset before parsing, and any decryption
                            // or JSON failure jumps to the catch below.
                            CryptoHelper cryptoHelper = new CryptoHelper();

                            byte[] decryptedBytes = cryptoHelper.decrypt(response);
                            response = new String(decryptedBytes);

                            JSONObject jsonObject = new JSONObject(response);

                            // success selects the branch: 1 builds the report, 0 shows "No Data",
                            // 3 reports an IP block, and 2 or any other code reports a timeout.
                            // Codes other than 0 and 1 all go to FakeActivity. A missing success
                            // key throws and lands in the catch.
                            int resSuccess = jsonObject.getInt("success");

                            if (resSuccess == 1) {

                                // The date is echoed in both the header and the date field so the
                                // screen shows which date the rows belong to.
                                reportLayout.setVisibility(View.VISIBLE);
                                headerText.setText(reportDate+" - Usage");
                                dateInput.setText(reportDate);

                                // Each element describes one service. An empty array adds no rows,
                                // and the totals then show 0.00.
                                JSONArray costReport = jsonObject.getJSONArray("report");

                                // All eleven arrays get the same length, which keeps index i
                                // aligned across them.
                                serviceIds = new String[costReport.length()];
                                serviceNames = new String[costReport.length()];
                                myUsages = new String[costReport.length()];
                                rsUsages = new String[costReport.length()];
                                myCosts = new String[costReport.length()];
                                rsCosts = new String[costReport.length()];
                                myCommissions = new String[costReport.length()];
                                rsCommissions = new String[costReport.length()];
                                myCharges = new String[costReport.length()];
                                rsCharges = new String[costReport.length()];
                                myProfits = new String[costReport.length()];

                                // Counts the value rows of the current service group for striping;
                                // the header row is not counted. The count returns to 0 only after
                                // a My Profit row is added, so a group without a valid profit
                                // carries its striping into the next group.
                                int rowCount=0;

                                for (int i = 0; i < costReport.length(); i++) {
                                    // getString throws when a key is missing; this ends the loop,
                                    // leaves any rows already added on screen, and sends control
                                    // to the catch. A JSON null comes back as the text "null",
                                    // which isValidValue filters out.
                                    JSONObject serviceObject = costReport.getJSONObject(i);
                                    serviceIds[i] = serviceObject.getString("service_id");
                                    serviceNames [i] = serviceObject.getString("srv_name");
                                    myUsages[i] = serviceObject.getString("myusage");
                                    rsUsages[i] = serviceObject.getString("rsusage");
                                    myCosts[i] = serviceObject.getString("mycost");
                                    rsCosts[i] = serviceObject.getString("rscost");
                                    myCommissions[i] = serviceObject.getString("mycomi");
                                    rsCommissions[i] = serviceObject.getString("rscomi");
                                    myCharges[i] = serviceObject.getString("mychrg");
                                    rsCharges[i] = serviceObject.getString("rschrg");
                                    myProfits[i] = serviceObject.getString("myprofit");

                                    // An empty or "null" value adds nothing to its total, as
                                    // its row is hidden below.
                                    totalMyUsage += isValidValue(myUsages[i]) ? Double.parseDouble(myUsages[i]) : 0;
                                    totalRsUsage += isValidValue(rsUsages[i]) ? Double.parseDouble(rsUsages[i]) : 0;
                                    totalMyCost += isValidValue(myCosts[i]) ? Double.parseDouble(myCosts[i]) : 0;

                                    //SERVICE NAME ROW
                                    TableRow headerRow = new TableRow(Report_ProfitLoss_Activity.this);
                                    // Each service that parses gets this header row, even when
                                    // none of its values are valid and no value rows follow. The
                                    // FrameLayout parameters set here are replaced by the
                                    // TableLayout parameters passed to addView below.
                                    headerRow.setBackgroundColor(getResources().getColor(R.color.service_bg_color));
                                    headerRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                                    //SERVICE NAME COLUMN
                                    TextView columnOne = new TextView(Report_ProfitLoss_Activity.this);
                                    // Column 1 of the table holds labels, column 2 holds per-part
                                    // amounts and column 3 holds totals; this header cell names
                                    // the service in column 1.
                                    columnOne.setText(serviceNames[i]);
                                    columnOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    columnOne.setTypeface(null, Typeface.BOLD);
                                    columnOne.setPadding(10, 5, 10, 5);
                                    headerRow.addView(columnOne);

                                    //AMOUNT COLUMN
                                    TextView columnTwo = new TextView(Report_ProfitLoss_Activity.this);
                                    columnTwo.setText("Amount");
                                    columnTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    columnTwo.setTypeface(null, Typeface.BOLD);
                                    // The 200-pixel right padding on this and every column-2 cell
                                    // keeps a gap before the Total column. setPadding takes
                                    // pixels, so the gap's physical width changes with screen
                                    // density.
                                    columnTwo.setPadding(20, 5, 200, 5);
                                    columnTwo.setGravity(Gravity.CENTER);
                                    headerRow.addView(columnTwo);

                                    //TOTAL AMOUNT COLUMN
                                    TextView columnThr = new TextView(Report_ProfitLoss_Activity.this);
                                    columnThr.setText("Total");
                                    columnThr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    columnThr.setTypeface(null,Typeface.BOLD);
                                    columnThr.setPadding(20, 5, 20, 5);
                                    columnThr.setGravity(Gravity.CENTER);
                                    headerRow.addView(columnThr);

                                    // Rows are appended, so anything already in reportTable stays
                                    // above them.
                                    reportTable.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

                                    //MY USAGE VALUE ROW
                                    if(isValidValue(myUsages[i])){
                                        TableRow myUsageRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        myUsageRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        // This white background is replaced by the stripe color
                                        // chosen below, before the row is added.
                                        myUsageRow.setBackgroundColor(Color.WHITE);

                                        TextView myUsageLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        myUsageLabel.setText("My Usage");
                                        myUsageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myUsageLabel.setPadding(10, 5, 10, 5);
                                        myUsageRow.addView(myUsageLabel);

                                        TextView myUsageValue = new TextView(Report_ProfitLoss_Activity.this);
                                        // Formatted with two decimals in the default locale, e.g.
                                        // "10.5" shows as 10.50; text that passed isValidValue but
                                        // is not a number makes parseDouble throw here.
                                        myUsageValue.setText(String.format("%.2f",Double.parseDouble(myUsages[i])));
                                        myUsageValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myUsageValue.setPadding(20, 5, 200, 5);
                                        myUsageValue.setGravity(Gravity.RIGHT);
                                        myUsageRow.addView(myUsageValue);

                                        //EMPTY COLUMN
                                        TextView myUsageEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        myUsageEmptyCol.setText(" ");
                                        myUsageEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myUsageEmptyCol.setPadding(20, 5, 20, 5);
                                        myUsageEmptyCol.setGravity(Gravity.RIGHT);
                                        myUsageRow.addView(myUsageEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            myUsageRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            myUsageRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(myUsageRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //RS USAGE VALUE ROW
                                    if(userType>1) {
                                        if (isValidValue(rsUsages[i])) {
                                            TableRow rsUsageRow = new TableRow(Report_ProfitLoss_Activity.this);
                                            rsUsageRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                            rsUsageRow.setBackgroundColor(Color.WHITE);

                                            TextView rsUsageLabel = new TextView(Report_ProfitLoss_Activity.this);
                                            rsUsageLabel.setText("Rs Usage");
                                            rsUsageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            rsUsageLabel.setPadding(10, 5, 10, 5);
                                            rsUsageRow.addView(rsUsageLabel);

                                            TextView rsUsageValue = new TextView(Report_ProfitLoss_Activity.this);
                                            rsUsageValue.setText(String.format("%.2f",Double.parseDouble(rsUsages[i])));
                                            rsUsageValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            rsUsageValue.setPadding(20, 5, 200, 5);
                                            rsUsageValue.setGravity(Gravity.RIGHT);
                                            rsUsageRow.addView(rsUsageValue);

                                            //EMPTY COLUMN
                                            TextView rsUsageEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                            rsUsageEmptyCol.setText(" ");
                                            rsUsageEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            rsUsageEmptyCol.setPadding(20, 5, 20, 5);
                                            rsUsageEmptyCol.setGravity(Gravity.RIGHT);
                                            rsUsageRow.addView(rsUsageEmptyCol);

                                            //ALTERNATE ROW COLORS
                                            if (isEvenIndex(rowCount)) {
                                                rsUsageRow.setBackgroundColor(Color.WHITE);
                                            } else {
                                                rsUsageRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                            }
                                            rowCount++;

                                            reportTable.addView(rsUsageRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                        }
                                    }

                                    //TOTAL USAGE VALUE ROW
                                    if(isValidValue(myUsages[i])) {
                                        TableRow totalUsageRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        totalUsageRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        totalUsageRow.setBackgroundColor(Color.WHITE);

                                        TextView totalUsageLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        totalUsageLabel.setText("Total Usage");
                                        totalUsageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalUsageLabel.setPadding(10, 5, 10, 5);
                                        totalUsageRow.addView(totalUsageLabel);

                                        TextView totalUsageColOne = new TextView(Report_ProfitLoss_Activity.this);
                                        totalUsageColOne.setText(" ");
                                        totalUsageColOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalUsageColOne.setPadding(20, 5, 200, 5);
                                        totalUsageColOne.setGravity(Gravity.RIGHT);
                                        totalUsageRow.addView(totalUsageColOne);

                                        TextView totalUsage = new TextView(Report_ProfitLoss_Activity.this);
                                        // Total usage adds rs usage even for user types 1 and
                                        // below, whose Rs Usage row is hidden; an empty or "null"
                                        // rs usage adds nothing.
                                        totalUsage.setText(String.format("%.2f",Double.parseDouble(myUsages[i])+(isValidValue(rsUsages[i]) ? Double.parseDouble(rsUsages[i]) : 0)));
                                        totalUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalUsage.setPadding(20, 5, 20, 5);
                                        totalUsage.setGravity(Gravity.RIGHT);
                                        totalUsageRow.addView(totalUsage);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            totalUsageRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            totalUsageRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(totalUsageRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //MY COST VALUE ROW
                                    if(isValidValue(myCosts[i])) {
                                        TableRow myCostRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        myCostRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        myCostRow.setBackgroundColor(Color.WHITE);

                                        TextView myCostLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        myCostLabel.setText("My Cost");
                                        myCostLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCostLabel.setPadding(10, 5, 10, 5);
                                        myCostRow.addView(myCostLabel);

                                        TextView myCostValue = new TextView(Report_ProfitLoss_Activity.this);
                                        myCostValue.setText(String.format("%.2f",Double.parseDouble(myCosts[i])));
                                        myCostValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCostValue.setPadding(20, 5, 200, 5);
                                        myCostValue.setGravity(Gravity.RIGHT);
                                        myCostRow.addView(myCostValue);

                                        //EMPTY COLUMN
                                        TextView myCostEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        myCostEmptyCol.setText(" ");
                                        myCostEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCostEmptyCol.setPadding(20, 5, 20, 5);
                                        myCostEmptyCol.setGravity(Gravity.RIGHT);
                                        myCostRow.addView(myCostEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            myCostRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            myCostRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(myCostRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //RS COST VALUE ROW
                                    if(userType>1&&isValidValue(rsCosts[i])) {
                                        TableRow rsCostRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        rsCostRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        rsCostRow.setBackgroundColor(Color.WHITE);

                                        TextView rsCostLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCostLabel.setText("Rs. Cost");
                                        rsCostLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCostLabel.setPadding(10, 5, 10, 5);
                                        rsCostRow.addView(rsCostLabel);

                                        TextView rsCostValue = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCostValue.setText(String.format("%.2f",Double.parseDouble(rsCosts[i])));
                                        rsCostValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCostValue.setPadding(20, 5, 200, 5);
                                        rsCostValue.setGravity(Gravity.RIGHT);
                                        rsCostRow.addView(rsCostValue);

                                        //EMPTY COLUMN
                                        TextView rsCostEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCostEmptyCol.setText(" ");
                                        rsCostEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCostEmptyCol.setPadding(20, 5, 20, 5);
                                        rsCostEmptyCol.setGravity(Gravity.RIGHT);
                                        rsCostRow.addView(rsCostEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            rsCostRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            rsCostRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(rsCostRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //TOTAL COST ROW
                                    if(isValidValue(myCosts[i])) {
                                        TableRow totalCostRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        totalCostRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        totalCostRow.setBackgroundColor(Color.WHITE);

                                        TextView totalCostLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        totalCostLabel.setText("Total Cost");
                                        totalCostLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalCostLabel.setPadding(10, 5, 10, 5);
                                        totalCostRow.addView(totalCostLabel);

                                        TextView totalCostColOne = new TextView(Report_ProfitLoss_Activity.this);
                                        totalCostColOne.setText(" ");
                                        totalCostColOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalCostColOne.setPadding(20, 5, 200, 5);
                                        totalCostColOne.setGravity(Gravity.RIGHT);
                                        totalCostRow.addView(totalCostColOne);

                                        TextView totalCostValue = new TextView(Report_ProfitLoss_Activity.this);
                                        // Total Cost shows my cost alone. Rs cost is not added
                                        // here or to totalMyCost, whereas Total Usage does add rs
                                        // usage.
                                        totalCostValue.setText(String.format("%.2f",Double.parseDouble(myCosts[i])));
                                        totalCostValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        totalCostValue.setPadding(20, 5, 20, 5);
                                        totalCostValue.setGravity(Gravity.RIGHT);
                                        totalCostRow.addView(totalCostValue);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            totalCostRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            totalCostRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(totalCostRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //MY COMMISSION VALUE ROW
                                    if(isValidValue(myCommissions[i])) {
                                        TableRow myCommissionRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        myCommissionRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        myCommissionRow.setBackgroundColor(Color.WHITE);

                                        TextView myCommissionLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        myCommissionLabel.setText("My Commission");
                                        myCommissionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCommissionLabel.setPadding(10, 5, 10, 5);
                                        myCommissionRow.addView(myCommissionLabel);

                                        TextView myCommissionValue = new TextView(Report_ProfitLoss_Activity.this);
                                        myCommissionValue.setText(String.format("%.2f",Double.parseDouble(myCommissions[i])));
                                        myCommissionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCommissionValue.setPadding(20, 5, 200, 5);
                                        myCommissionValue.setGravity(Gravity.RIGHT);
                                        myCommissionRow.addView(myCommissionValue);

                                        //EMPTY COLUMN
                                        TextView myCommissionEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        myCommissionEmptyCol.setText(" ");
                                        myCommissionEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myCommissionEmptyCol.setPadding(20, 5, 20, 5);
                                        myCommissionEmptyCol.setGravity(Gravity.RIGHT);
                                        myCommissionRow.addView(myCommissionEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            myCommissionRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            myCommissionRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(myCommissionRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //RS COMMISSION VALUE ROW
                                    if(userType>1&&isValidValue(rsCommissions[i])) {
                                        TableRow rsCommissionRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        rsCommissionRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        rsCommissionRow.setBackgroundColor(Color.WHITE);

                                        TextView rsCommissionLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCommissionLabel.setText("Rs Commission");
                                        rsCommissionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCommissionLabel.setPadding(10, 5, 10, 5);
                                        rsCommissionRow.addView(rsCommissionLabel);

                                        TextView rsCommissionValue = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCommissionValue.setText(String.format("%.2f",Double.parseDouble(rsCommissions[i])));
                                        rsCommissionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCommissionValue.setPadding(20, 5, 200, 5);
                                        rsCommissionValue.setGravity(Gravity.RIGHT);
                                        rsCommissionRow.addView(rsCommissionValue);

                                        //EMPTY COLUMN
                                        TextView rsCommissionEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        rsCommissionEmptyCol.setText(" ");
                                        rsCommissionEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsCommissionEmptyCol.setPadding(20, 5, 20, 5);
                                        rsCommissionEmptyCol.setGravity(Gravity.RIGHT);
                                        rsCommissionRow.addView(rsCommissionEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            rsCommissionRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            rsCommissionRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(rsCommissionRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //MY CHARGE VALUE ROW
                                    if(isValidValue(myCharges[i])) {
                                        TableRow myChargeRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        myChargeRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        myChargeRow.setBackgroundColor(Color.WHITE);

                                        TextView myChargeLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        myChargeLabel.setText("My Charge");
                                        myChargeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myChargeLabel.setPadding(10, 5, 10, 5);
                                        myChargeRow.addView(myChargeLabel);

                                        TextView myChargeValue = new TextView(Report_ProfitLoss_Activity.this);
                                        myChargeValue.setText(String.format("%.2f",Double.parseDouble(myCharges[i])));
                                        myChargeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myChargeValue.setPadding(20, 5, 200, 5);
                                        myChargeValue.setGravity(Gravity.RIGHT);
                                        myChargeRow.addView(myChargeValue);

                                        //EMPTY COLUMN
                                        TextView myChargeEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        myChargeEmptyCol.setText(" ");
                                        myChargeEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myChargeEmptyCol.setPadding(20, 5, 20, 5);
                                        myChargeEmptyCol.setGravity(Gravity.RIGHT);
                                        myChargeRow.addView(myChargeEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            myChargeRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            myChargeRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(myChargeRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //RS CHARGE VALUE ROW
                                    if(userType>1&&isValidValue(rsCharges[i])) {
                                        TableRow rsChargeRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        rsChargeRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        rsChargeRow.setBackgroundColor(Color.WHITE);

                                        TextView rsChargeLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        rsChargeLabel.setText("Rs. Charge");
                                        rsChargeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsChargeLabel.setPadding(10, 5, 10, 5);
                                        rsChargeRow.addView(rsChargeLabel);

                                        TextView rsChargeValue = new TextView(Report_ProfitLoss_Activity.this);
                                        rsChargeValue.setText(String.format("%.2f",Double.parseDouble(rsCharges[i])));
                                        rsChargeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsChargeValue.setPadding(20, 5, 200, 5);
                                        rsChargeValue.setGravity(Gravity.RIGHT);
                                        rsChargeRow.addView(rsChargeValue);

                                        //EMPTY COLUMN
                                        TextView rsChargeEmptyCol = new TextView(Report_ProfitLoss_Activity.this);
                                        rsChargeEmptyCol.setText(" ");
                                        rsChargeEmptyCol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        rsChargeEmptyCol.setPadding(20, 5, 20, 5);
                                        rsChargeEmptyCol.setGravity(Gravity.RIGHT);
                                        rsChargeRow.addView(rsChargeEmptyCol);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            rsChargeRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            rsChargeRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }
                                        rowCount++;

                                        reportTable.addView(rsChargeRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                    //PROFIT VALUE ROW
                                    if(isValidValue(myProfits[i])) {
                                        TableRow myProfitRow = new TableRow(Report_ProfitLoss_Activity.this);
                                        myProfitRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                        myProfitRow.setBackgroundColor(Color.WHITE);

                                        TextView myProfitLabel = new TextView(Report_ProfitLoss_Activity.this);
                                        myProfitLabel.setText("My Profit");
                                        myProfitLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myProfitLabel.setPadding(10, 5, 10, 5);
                                        myProfitRow.addView(myProfitLabel);

                                        TextView myProfitColOne = new TextView(Report_ProfitLoss_Activity.this);
                                        myProfitColOne.setText(" ");
                                        myProfitColOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myProfitColOne.setPadding(20, 5, 200, 5);
                                        myProfitColOne.setGravity(Gravity.RIGHT);
                                        myProfitRow.addView(myProfitColOne);

                                        TextView myProfitValue = new TextView(Report_ProfitLoss_Activity.this);
                                        myProfitValue.setText(String.format("%.2f",Double.parseDouble(myProfits[i])));
                                        myProfitValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        myProfitValue.setPadding(20, 5, 20, 5);
                                        myProfitValue.setGravity(Gravity.RIGHT);
                                        myProfitRow.addView(myProfitValue);

                                        //ALTERNATE ROW COLORS
                                        if (isEvenIndex(rowCount)) {
                                            myProfitRow.setBackgroundColor(Color.WHITE);
                                        } else {
                                            myProfitRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        }

                                        reportTable.addView(myProfitRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

                                        //RESET FOR GROUP
                                        rowCount=0;
                                    }

                                }

                                // The grand profit is derived rather than summed from the rows:
                                // e.g. usages 10.5 and 4 with cost 12 give 10.5 + 4 - 12 = 2.50.
                                totalProfit = totalMyUsage + totalRsUsage - totalMyCost;

                                // The grand amount is my usage plus rs usage across all services.
                                // It matches the sum of the Total Usage rows only when every
                                // service has a valid my usage, because a service without one
                                // still adds its rs usage here but gets no Total Usage row.
                                totalAmountText.setText(String.format("%.2f",totalMyUsage+totalRsUsage));
                                totalCostText.setText(String.format("%.2f",totalMyCost));
                                profitText.setText(String.format("%.2f",totalProfit));

                            } else if (resSuccess == 0) {
                                // No data hides the table and totals together but keeps the date
                                // field filled, so another date can be chosen from it.
                                reportLayout.setVisibility(View.GONE);
                                headerText.setText("No Data");
                                dateInput.setText(reportDate);
                            } else if (resSuccess == 2) {
                                // NEW_TASK with CLEAR_TASK clears the current task before
                                // FakeActivity starts, so the back key returns neither here nor to
                                // earlier screens.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent fake = new Intent(Report_ProfitLoss_Activity.this, FakeActivity.class);
                                fake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fake);
                            } else if (resSuccess == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent fake = new Intent(Report_ProfitLoss_Activity.this, FakeActivity.class);
                                fake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fake);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent fake = new Intent(Report_ProfitLoss_Activity.this, FakeActivity.class);
                                fake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(fake);
                            }

                        } catch (Exception ex) {
                            // Reached on decryption, JSON or number-parsing failures. Rows added
                            // before the failure stay visible, and the exception text is shown as
                            // a toast and printed to standard output.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_SHORT).show();
                            System.out.println("Exception :------->:: " + ex.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here once the retry policy below is used up; the
                // screen keeps whatever it showed before.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields of the POST body. Only KEY_DATA is encrypted, and it carries
                // the value prepared at the start of loadReport.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // One RequestQueue serves the activity and is stopped in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // The timeout is 120000 ms with one retry, and the backoff multiplier of 1.0 makes the
        // retry wait 240 s. Because the progress dialog cannot be cancelled, the user can
        // wait about 360 s before the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley sends the request on its worker threads and calls both listeners on the main
        // thread, which is what lets them update views.
        requestQueue.add(req);

    }


    /**
     * Loads the report for the date in the field by starting a fresh instance of this activity,
     * with the user key and the date as extras, and finishing this one. The new instance therefore
     * starts with an empty table, new arrays and zero totals. The View parameter is not read.
     */
    public void generateDailyReport(View view){
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(dateInput.getWindowToken(), 0);

        // The text is used as typed; no format check is done here.
        reportDate = dateInput.getText().toString();

        Intent reload = new Intent(Report_ProfitLoss_Activity.this,Report_ProfitLoss_Activity.class);
        reload.putExtra("KEY_userKey",userKey);
        reload.putExtra("KEY_date",reportDate);
        // startActivity comes before finish so the new instance is launched before this one
        // closes; onDestroy then stops this instance's request queue.
        startActivity(reload);
        finish();
    }

    //DATE PICKER DIALOG
    public void showDatePicker() {

        // Runs when the date field gains focus. It hides the keyboard, then opens a picker set to
        // today's date rather than the date in the field. Choosing a date only rewrites the field;
        // nothing loads until generateDailyReport runs.
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(dateInput.getWindowToken(),0);

        // A fresh calendar each time gives today's date in the device's time zone. Calendar.MONTH
        // is 0-based, which is the form DatePickerDialog expects.
        calendar = Calendar.getInstance();
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentMonth = calendar.get(Calendar.MONTH);
        currentYear = calendar.get(Calendar.YEAR);

        // Uses the MyDatePickerDialogStyle theme; cancelling the dialog leaves the field
        // unchanged.
        datePickerDialog = new DatePickerDialog(this,R.style.MyDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                yearText= String.valueOf(year);
                // monthOfYear is 0-based, so 1 is added. Month and day are then left-padded to two
                // digits, e.g. month index 2 and day 7 become "03" and "07", giving year-03-07.
                monthText= String.valueOf(monthOfYear+1);
                dayText=String.valueOf(dayOfMonth);

                if(monthText.length()<2){
                    monthText="0"+monthText;
                }
                if(dayText.length()<2){
                    dayText="0"+dayText;
                }


                // Writing the text does not start a load; the user still has to trigger
                // generateDailyReport.
                dateInput.setText(yearText+"-"+monthText+"-"+dayText);
            }
        }, currentYear, currentMonth, currentDay);
        datePickerDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_report_daily layout must contain every id looked up below, including the
        // tab host, the toolbar, the table and the text views.
        setContentView(R.layout.activity_report_daily);

        // The DatabaseHelper instance is created and not kept.
        new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here, and the result decides whether loadReport runs at
        // all.
        hasInternet = networkChecker.isConnected();

        TabHost reportTabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must run before tabs are added when the TabHost is looked up by id rather than
        // hosted by a TabActivity.
        reportTabHost.setup();

        // Tab for Daily Report
        TabHost.TabSpec reportSpec = reportTabHost.newTabSpec("Daily Report");
        // Both tabs show content views from the layout, tab1 and tab2; no code here switches
        // between them.
        reportSpec.setContent(R.id.tab1);
        reportSpec.setIndicator("Daily Report");
        reportTabHost.addTab(reportSpec);

        //Tab for Reports
        TabHost.TabSpec secondSpec = reportTabHost.newTabSpec("Reports");
        secondSpec.setContent(R.id.tab2);
        secondSpec.setIndicator("Reports");
        reportTabHost.addTab(secondSpec);

        // Missing strings read as null and missing ints as 0.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // brand becomes the toolbar title and serverUrl is the start of the request URL, so a
        // missing KEY_url builds the URL text null/profitNloss.
        brand = preferences.getString("KEY_brand", null);
        userName = preferences.getString("KEY_userName", null);
        userType = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        serverUrl = preferences.getString("KEY_url", null);
        lockState = preferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Both extras come from whatever started this activity, including the restart in
        // generateDailyReport. getStringExtra returns null for a missing extra, so reportDate can
        // be null, and the header would then read "null - Usage".
        userKey = intent.getStringExtra("KEY_userKey");
        reportDate = intent.getStringExtra("KEY_date");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // setSupportActionBar must come before the getSupportActionBar calls below, which would
        // otherwise return null.
        setSupportActionBar(toolbar);

        ImageView imageSecure = (ImageView)toolbar.findViewById(R.id.image_view_secure);

        // lockState 1 shows the secure drawable; any other value, including the default 0, shows
        // no_security.
        imageSecure.setImageResource(lockState==1?R.drawable.secure:R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is replaced by the ic_home drawable, and its clicks go to the listener set
        // next.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to SecondActivity with the user key and clears the task, so this screen and
                // everything under it is removed.
                Intent home = new Intent(Report_ProfitLoss_Activity.this, SecondActivity.class);
                home.putExtra("KEY_userKey",userKey);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
            }
        });

        // These views are bound before loadReport can run, because its listener writes to all of
        // them.
        reportLayout = (LinearLayout)findViewById(R.id.layout_cost_report);
        reportTable = (TableLayout)findViewById(R.id.table_total_report);
        dateInput = (EditText)findViewById(R.id.et_date);
        headerText = (TextView)findViewById(R.id.tv_header);
        totalAmountText = (TextView)findViewById(R.id.tv_total_amount);
        totalCostText = (TextView)findViewById(R.id.tv_total_cost);
        profitText = (TextView)findViewById(R.id.tv_profit);

        // Gaining focus switches to the focused background and opens the picker; losing focus
        // restores the normal one. Because the picker opens only on a focus change, touching the
        // field while it already has focus does not reopen it.
        dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.setBackgroundResource(R.drawable.edit_text_focused);
                    showDatePicker();
                } else {
                    view.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });

        // Created with this activity and the user key; the instance is not kept.
        new SessionTracker(this,userKey);


        // Without a connection no request is sent, and the report views keep whatever state the
        // layout gives them.
        if(hasInternet){
            loadReport();
        } else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop halts the queue's dispatcher threads. The null check covers an instance that never
        // reached loadReport, e.g. one started while offline.
        if (requestQueue != null) requestQueue.stop();
    }
}
