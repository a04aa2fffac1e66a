/*
 * Shows and edits one reseller's tariff rates on a two-tab Android screen. onCreate reads the
 * signed-in user's settings from shared preferences and the reseller from the launching Intent,
 * then loadTariffs posts an encrypted request, adds a table row for each returned tariff and keeps
 * each tariff's fields in parallel arrays indexed by row. Tapping a row opens an edit dialog; a
 * valid submit copies its values into the selected* fields and calls submitRateUpdate, while the
 * sync menu item calls syncRates. The three requests share one pattern: an encrypted map sent as
 * KEY_DATA, a numeric success code that picks the outcome, and on success a fresh copy of this
 * screen that replaces the current one.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds state shared by onCreate, the three network calls and the row dialogs; onCreate fills the
 * session fields before any request is built.
 */
public class ResellerRateEditActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionDetector;
    /**
     * brand becomes the toolbar title and baseUrl is the prefix of every endpoint; both come from
     * preferences and are null if never stored.
     */
    private String brand, baseUrl;
    /**
     * The empty default is replaced in onCreate by the stored KEY_userName, which is null when
     * that preference is missing.
     */
    private String userName = "";
    /**
     * Sent unchanged by loadTariffs and submitRateUpdate, while syncRates sends one less, so a
     * stored 3 goes out as 2.
     */
    private int userLevel;
    /**
     * Sent in plain form as KEY_DEVICE beside the encrypted payload on every request.
     */
    private String deviceId;
    /**
     * Set once in onCreate from the network check; when false the tariff table is never requested.
     */
    private Boolean connected = Boolean.FALSE;
    /**
     * Passed on by every screen this one starts for the signed-in user, and sent as KEY_USERKEY
     * with each request.
     */
    private String userKey;
    /**
     * Filled only by loadTariffs; getParams reads the field when Volley builds the body, not when
     * the request is queued.
     */
    private String encryptedTariffRequest;
    /**
     * Shared by submitRateUpdate and syncRates, so each call overwrites what the other stored
     * before its own request body is built.
     */
    private String encryptedRequest;
    /**
     * headerTable and rateTable both resolve R.id.table_rs_rate, so they name one table whose
     * child 0 is the header row and whose later children are data rows.
     */
    private TableLayout headerTable;
    private TableLayout rateTable;
    private TableRow headerRow;
    private TableRow dataRow;
    /**
     * Both come from the launching Intent and are passed again whenever this screen restarts
     * itself.
     */
    private String resellerId, resellerName;
    /**
     * A value of 1 shows the secure icon in the toolbar; any other value, including the default 0,
     * shows the other icon.
     */
    private int lockFlag;

    private String[] titlesPortrait = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    //data variables
    private String[] rateIds, operatorNames, prefixes, rates, commissions, charges, typeNames, titles;
    /**
     * With the string arrays above, these are parallel arrays sized to the tariff count and
     * indexed by data-row position; the row at table child i + 1 reads entry i, so all arrays must
     * stay the same length and order as the rows.
     */
    private int[] serviceIds, enableFlags;

    //alert dialgoue view
    private EditText rateInput, commissionInput, chargeInput;
    /**
     * Each row tap reassigns these and the inputs to the views of the newly inflated dialog, so
     * validation always works on the dialog opened last.
     */
    private TextInputLayout rateLayout, commissionLayout, chargeLayout;
    /**
     * Its checked state becomes enableFlag 1 or 0 when the dialog is submitted.
     */
    private CheckBox enableCheckBox;

    //edit dialogue settings
    private String selectedRateId;
    /**
     * Copied from the dialog on a valid submit and read by submitRateUpdate right after, so they
     * must be set before that call; they hold the typed text, not the two-decimal table form.
     */
    private String rateValue, commissionValue, chargeValue;
    /**
     * 1 when the checkbox was checked at submit time, otherwise 0; sent as TRRATEENABLE.
     */
    private int enableFlag;
    /**
     * Kept as a field so the Cancel handler and the custom Submit listener, both built before
     * create() returns, can close the same dialog.
     */
    private AlertDialog editDialog;


    //validation
    private void focusField(View v) {
        // requestFocus returns false when the view cannot take focus, and in that case the
        // keyboard mode is left unchanged.
        if (v.requestFocus()) {
            // Asks the window to keep the soft keyboard shown so the user can correct the field
            // that failed validation.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    //while change rate and submit from dialogue
    private void submitRateUpdate() {
        // Builds the plain payload for one rate update; every value comes from fields set by the
        // submit handler and from the session fields set in onCreate.
        Map<String, String> rawParams = new HashMap<>();
        rawParams.put("KEY_USERNAME", userName);
        rawParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        rawParams.put("RSID", resellerId);
        rawParams.put("RSUSERNAME", resellerName);
        rawParams.put("TRRATEID", selectedRateId);
        rawParams.put("TRRATE", rateValue);
        rawParams.put("TRRATECOMMITION", commissionValue);
        rawParams.put("TRRATECHARGE", chargeValue);
        // The flag travels as the text "1" or "0".
        rawParams.put("TRRATEENABLE", String.valueOf(enableFlag));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The payload is the map's toString form, for example {RSID=12, TRRATE=1.5, ...}, with
            // keys in HashMap iteration order rather than insertion order.
            String rawData = rawParams.toString();
            byte[] encryptedData = cryptoHelper.encrypt(rawData);
            // If encrypt or encode throws, the catch only shows a toast, and the request below
            // still goes out with whatever encryptedRequest held before.
            encryptedRequest = CryptoHelper.encode(encryptedData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Every listener path below dismisses this dialog, so the non-cancelable spinner does not
        // stay on screen after a reply or an error.
        progressDialog.show();
        // POSTs to baseUrl + "/rsRateUpd"; the reply body is expected to be encrypted text that
        // decrypts to a JSON object.
        Request<String> strRequest = new StringRequest(Request.Method.POST, baseUrl + "/rsRateUpd",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first so the spinner closes even when decryption or parsing
                        // throws below.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // new String(byte[]) decodes with the platform default charset.
                            String decryptData = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(decryptData);
                            // getInt throws when "success" is missing or not a number, which lands
                            // in the catch and shows the exception text.
                            int success = obj.getInt("success");
                            // Code 1 means the update was accepted; the message shown comes from
                            // the reply's "error" field on this path too.
                            if (success == 1) {
                                String error = obj.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                // Starting a new instance with the same three extras and finishing
                                // this one reloads the table with the updated rate.
                                Intent i = new Intent(ResellerRateEditActivity.this, ResellerRateEditActivity.class);
                                i.putExtra("KEY_userKey", userKey);
                                i.putExtra("KEY_rsId", resellerId);
                                i.putExtra("KEY_rsName", resellerName);
                                startActivity(i);
                                finish();
                            } else if (success == 0) {
                                // Code 0 keeps the user on this screen with the reply's message,
                                // so another row can be edited without reloading.
                                progressDialog.dismiss();
                                String error = obj.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            // Reached on decryption, JSON or startActivity failures; the toast
                            // shows the exception's toString.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts after the retry, and HTTP error statuses
                        // arrive here; only a toast is shown and the screen stays as it was.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };
        // A new RequestQueue is created for each call instead of one shared queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //add timeout
        int timeoutPeriod = 120000;// 2 Min TimeOut
        // The first attempt waits 120000 ms (2 minutes) for a reply and Volley makes at most one
        // retry, whose timeout is grown by the default backoff multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutPeriod, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(strRequest);
    }

    //add tariff rates to table list
    private void loadTariffs() {
        // Asks for the reseller's tariffs with the same encrypted-map scheme, keyed by reseller id
        // and name.
        Map<String, String> rawParams = new HashMap<>();
        rawParams.put("KEY_USERNAME", userName);
        rawParams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        rawParams.put("RSID", resellerId);
        rawParams.put("RSUSERNAME", resellerName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            String rawData = rawParams.toString();
            byte[] encryptedData = cryptoHelper.encrypt(rawData);
            // On an encryption failure the toast shows and the request still goes out with the
            // previous encryptedTariffRequest, which is null on a first load.
            encryptedTariffRequest = CryptoHelper.encode(encryptedData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        // POSTs to baseUrl + "/rsTariff"; on success the reply's "tariffs" array drives both the
        // table rows and the parallel arrays.
        Request<String> strRequest = new StringRequest(Request.Method.POST, baseUrl + "/rsTariff",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        //first add header to table
                        headerTable = (TableLayout) findViewById(R.id.table_rs_rate);
                        headerTable.setBackgroundColor(Color.WHITE);
                        //create header row
                        headerRow = new TableRow(ResellerRateEditActivity.this);
                        headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
                        // The header row is white-background only through the table; its own color
                        // comes from header_bg_color.
                        headerRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        //create name text
                        TextView headerTextName = new TextView(ResellerRateEditActivity.this);
                        headerTextName.setText("Name");
                        headerTextName.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        // The first column gets 10 px of left padding and the icon column 10 px of
                        // right padding, matching the data rows so columns line up.
                        headerTextName.setPadding(10, 15, 5, 15);
                        headerTextName.setTypeface(null, Typeface.BOLD);
                        //add name column to row
                        headerRow.addView(headerTextName);
                        //create operator text
                        TextView headerTextOperator = new TextView(ResellerRateEditActivity.this);
                        headerTextOperator.setText("Operator");
                        headerTextOperator.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextOperator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerTextOperator.setPadding(10, 15, 5, 15);
                        headerTextOperator.setTypeface(null, Typeface.BOLD);
                        //add operator column to row
                        headerRow.addView(headerTextOperator);
                        //create prefix text
                        TextView headerTextPrefix = new TextView(ResellerRateEditActivity.this);
                        headerTextPrefix.setText("Prefix");
                        headerTextPrefix.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerTextPrefix.setPadding(5, 15, 5, 15);
                        headerTextPrefix.setTypeface(null, Typeface.BOLD);
                        //add prefix field to row
                        headerRow.addView(headerTextPrefix);
                        //create rate text
                        TextView headerTextRate = new TextView(ResellerRateEditActivity.this);
                        headerTextRate.setText("Rate");
                        headerTextRate.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerTextRate.setPadding(5, 15, 5, 15);
                        headerTextRate.setTypeface(null, Typeface.BOLD);
                        //add rate field to row
                        headerRow.addView(headerTextRate);
                        //create commission text
                        TextView headerTextCommission = new TextView(ResellerRateEditActivity.this);
                        headerTextCommission.setText("Com.%");
                        headerTextCommission.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextCommission.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerTextCommission.setPadding(5, 15, 5, 15);
                        headerTextCommission.setTypeface(null, Typeface.BOLD);
                        //add commission field to row
                        headerRow.addView(headerTextCommission);

                        //create charge text
                        TextView headerTextCharge = new TextView(ResellerRateEditActivity.this);
                        headerTextCharge.setText("Char.%");
                        headerTextCharge.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerTextCharge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerTextCharge.setPadding(5, 15, 5, 15);
                        headerTextCharge.setTypeface(null, Typeface.BOLD);
                        //add charge field to row
                        headerRow.addView(headerTextCharge);
                        //create blank header above the enable icon
                        TextView headerIcon = new TextView(ResellerRateEditActivity.this);
                        headerIcon.setText(" ");
                        headerIcon.setTextColor(getResources().getColor(R.color.header_text_color));
                        headerIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                        headerIcon.setPadding(5, 15, 10, 15);
                        headerIcon.setTypeface(null, Typeface.BOLD);
                        //add icon header to row
                        headerRow.addView(headerIcon);
                        //add header to table
                        headerTable.addView(headerRow, new TableLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decryptData = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(decryptData);
                            int success = obj.getInt("success");
                            if (success == 1) {
                                // All ten arrays get the same length, so index i refers to the
                                // same tariff in each.
                                JSONArray rsTariffs = obj.getJSONArray("tariffs");
                                serviceIds = new int[rsTariffs.length()];
                                typeNames = new String[rsTariffs.length()];
                                operatorNames = new String[rsTariffs.length()];
                                enableFlags = new int[rsTariffs.length()];
                                rateIds = new String[rsTariffs.length()];
                                titles = new String[rsTariffs.length()];
                                prefixes = new String[rsTariffs.length()];
                                rates = new String[rsTariffs.length()];
                                commissions = new String[rsTariffs.length()];
                                charges = new String[rsTariffs.length()];
                                //row index of table
                                for (int i = 0; i < rsTariffs.length(); i++) {
                                    JSONObject tariff = rsTariffs.getJSONObject(i);
                                    int serviceId = tariff.getInt("service_id");
                                    String typeName = tariff.getString("type_name");
                                    String oname = tariff.getString("oname");
                                    int enable = tariff.getInt("enable");
                                    String rateId = tariff.getString("id");
                                    String title = tariff.getString("title");
                                    String prefix = tariff.getString("prefix");
                                    String rate = tariff.getString("rate");
                                    // The JSON key is read as commision, exactly as the reply
                                    // names it.
                                    String commission = tariff.getString("commision");
                                    String charge = tariff.getString("charge");
                                    //store in array
                                    serviceIds[i] = serviceId;
                                    typeNames[i] = typeName;
                                    operatorNames[i] = oname;
                                    enableFlags[i] = enable;
                                    rateIds[i] = rateId;
                                    titles[i] = title;
                                    prefixes[i] = prefix;
                                    rates[i] = rate;
                                    commissions[i] = commission;
                                    charges[i] = charge;
                                    //show data in table
                                    //create table row
                                    rateTable = (TableLayout) findViewById(R.id.table_rs_rate);
                                    rateTable.setBackgroundColor(Color.WHITE);
                                    dataRow = new TableRow(ResellerRateEditActivity.this);
                                    dataRow.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    // Stripes alternate by index: i = 0 is white, i = 1 uses
                                    // odd_row_color, i = 2 is white again.
                                    if (i % 2 != 0) {
                                        dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                    } else {
                                        dataRow.setBackgroundColor(Color.WHITE);
                                    }
                                    //create data
                                    String serviceName = title + "-" + typeName;
                                    String operator = oname;
                                    // Shows numbers with at least one integer digit and exactly
                                    // two decimals, so "12.5" shows as 12.50 and "3" as 3.00.
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    //create name text
                                    TextView nameText = new TextView(ResellerRateEditActivity.this);
                                    nameText.setText(serviceName);
                                    nameText.setTextColor(Color.parseColor("#0D47A1"));
                                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    nameText.setPadding(10, 15, 5, 15);
                                    //add name field to row
                                    dataRow.addView(nameText);
                                    //create operator text
                                    TextView operatorText = new TextView(ResellerRateEditActivity.this);
                                    operatorText.setText(operator);
                                    operatorText.setTextColor(Color.BLACK);
                                    operatorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    operatorText.setPadding(5, 15, 5, 15);
                                    operatorText.setGravity(Gravity.LEFT);
                                    //add operator field to row
                                    dataRow.addView(operatorText);
                                    //create prefix text
                                    TextView prefixText = new TextView(ResellerRateEditActivity.this);
                                    prefixText.setText(prefix);
                                    prefixText.setTextColor(Color.BLACK);
                                    prefixText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    prefixText.setPadding(5, 15, 5, 15);
                                    prefixText.setGravity(Gravity.CENTER);
                                    //add prefix field to row
                                    dataRow.addView(prefixText);
                                    //create rate text
                                    double rateNumber = Double.parseDouble(rate);
                                    TextView rateText = new TextView(ResellerRateEditActivity.this);
                                    rateText.setText(df.format(rateNumber));
                                    rateText.setTextColor(Color.BLACK);
                                    rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    rateText.setPadding(5, 15, 5, 15);
                                    rateText.setGravity(Gravity.CENTER);
                                    //add rate field to row
                                    dataRow.addView(rateText);

                                    //create commission text
                                    double commissionNumber = Double.parseDouble(commission);
                                    TextView commissionText = new TextView(ResellerRateEditActivity.this);
                                    commissionText.setText(df.format(commissionNumber));
                                    commissionText.setTextColor(Color.BLACK);
                                    commissionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    commissionText.setPadding(5, 15, 5, 15);
                                    commissionText.setGravity(Gravity.CENTER);
                                    //add commission field to row
                                    dataRow.addView(commissionText);

                                    //create charge text
                                    double chargeNumber = Double.parseDouble(charge);
                                    TextView chargeText = new TextView(ResellerRateEditActivity.this);
                                    chargeText.setText(df.format(chargeNumber));
                                    chargeText.setTextColor(Color.BLACK);
                                    chargeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); //set sp
                                    chargeText.setPadding(5, 15, 5, 15);
                                    chargeText.setGravity(Gravity.CENTER);
                                    //add charge field to row
                                    dataRow.addView(chargeText);

                                    ImageView flag = new ImageView(ResellerRateEditActivity.this);
                                    // Any positive enable value shows the right icon; zero or a
                                    // negative value shows the wrong icon.
                                    if (enable > 0) {
                                        flag.setImageResource(R.drawable.right);
                                    } else {
                                        flag.setImageResource(R.drawable.wrong);
                                    }
                                    // The 25 px top padding lowers the icon toward the text
                                    // baseline of the row's other cells.
                                    flag.setPadding(5, 25, 15, 0);
                                    dataRow.addView(flag);

                                    //add row into table
                                    rateTable.addView(dataRow, new TableLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                    //add on click listener of data row
                                    dataRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //get selected row index
                                            final int rowIndex = rateTable.indexOfChild(v) - 1;
                                            //get selectd row data
                                            final String rowRateId = rateIds[rowIndex];
                                            final String rowTitle = titles[rowIndex];
                                            final String rowPrefix = prefixes[rowIndex];
                                            final String rowRate = rates[rowIndex];
                                            final String rowCommission = commissions[rowIndex];
                                            final String rowCharge = charges[rowIndex];
                                            final int rowEnable = enableFlags[rowIndex];

                                            //show edit rate dialog
                                            // Get the layout inflater
                                            LayoutInflater inflater = getLayoutInflater();
                                            // Inflated with a null parent because the dialog
                                            // supplies its own container when shown.
                                            View view = inflater.inflate(R.layout.dialog_reseller_rate_edit, null);
                                            AlertDialog.Builder alert = new AlertDialog.Builder(ResellerRateEditActivity.this);
                                            alert.setView(view);
                                            // Not cancelable by back press or outside touch; only
                                            // Cancel or a valid Submit closes it.
                                            alert.setCancelable(false);
                                            //input edits
                                            rateLayout = (TextInputLayout) view.findViewById(R.id.input_layout_rate);
                                            commissionLayout = (TextInputLayout) view.findViewById(R.id.input_layout_commission);
                                            chargeLayout = (TextInputLayout) view.findViewById(R.id.input_layout_charge);
                                            final EditText serviceName = (EditText) view.findViewById(R.id.input_serviceName);
                                            final EditText prefix = (EditText) view.findViewById(R.id.input_prefix);
                                            rateInput = (EditText) view.findViewById(R.id.input_rate);
                                            commissionInput = (EditText) view.findViewById(R.id.input_commission);
                                            chargeInput = (EditText) view.findViewById(R.id.input_charge);
                                            enableCheckBox = (CheckBox) view.findViewById(R.id.cb_enable);

                                            //set rate input type
                                            rateInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
                                            commissionInput.setKeyListener(DigitsKeyListener.getInstance(true, true));
                                            chargeInput.setKeyListener(DigitsKeyListener.getInstance(true, true));

                                            //set values
                                            serviceName.setText(rowTitle);
                                            prefix.setText(rowPrefix);
                                            // The inputs start from the raw reply strings, not the
                                            // two-decimal text shown in the table.
                                            rateInput.setText(rowRate);
                                            commissionInput.setText(rowCommission);
                                            chargeInput.setText(rowCharge);

                                            //validate
                                            rateInput.addTextChangedListener(new FieldValidationWatcher(rateInput));
                                            commissionInput.addTextChangedListener(new FieldValidationWatcher(commissionInput));
                                            chargeInput.addTextChangedListener(new FieldValidationWatcher(chargeInput));

                                            // The box starts checked only for an enable value of
                                            // exactly 1.
                                            if (rowEnable == 1) { //if already enabled
                                                enableCheckBox.setChecked(true);
                                            } else {
                                                enableCheckBox.setChecked(false);
                                            }
                                            // Service name and prefix are shown for context but
                                            // cannot be edited.
                                            serviceName.setEnabled(false);
                                            prefix.setEnabled(false);
                                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    editDialog.cancel();
                                                }
                                            });
                                            // A listener is set only so the Submit button exists;
                                            // its real handler is attached after show().
                                            alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //this action was listen below
                                                }
                                            });
                                            //show dialog
                                            editDialog = alert.create();
                                            editDialog.show();
                                            Button submit = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            // Replacing the button's own click listener stops the
                                            // dialog from closing by itself, so a failed check
                                            // leaves it open with the error shown.
                                            submit.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Checks run in order rate, commission, charge, and
                                                    // the first empty field stops the submit.
                                                    if (!validateRate()) {
                                                        return;
                                                    }
                                                    if (!validateCommission()) {
                                                        return;
                                                    }
                                                    if (!validateCharge()) {
                                                        return;
                                                    }
                                                    //set values
                                                    selectedRateId = rowRateId;
                                                    rateValue = rateInput.getText().toString();
                                                    commissionValue = commissionInput.getText().toString();
                                                    chargeValue = chargeInput.getText().toString();
                                                    //if checkbox checked
                                                    if (enableCheckBox.isChecked()) {
                                                        enableFlag = 1;
                                                    } else {
                                                        enableFlag = 0;
                                                    }
                                                    //after set select value close dialog
                                                    editDialog.cancel();
                                                    //request API
                                                    submitRateUpdate();
                                                }
                                            });
                                        }
                                    });
                                    /* add row complete */
                                }
                            } else if (success == 0) {
                                // Code 0 here means the reseller has no rates; the header row
                                // stays on an otherwise empty table.
                                Toast.makeText(getApplicationContext(), "You Have No Rate . ", Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            // Rows already built before the failure stay in the table, and the
                            // parallel arrays keep their allocated length with unfilled entries
                            // past that row.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedTariffRequest);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //add timeout
        int timeoutPeriod = 120000;// 2 Min TimeOut
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutPeriod, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(strRequest);
    }

    //sync rates in table list
    private void syncRates() {
        Map<String, String> rawParams = new HashMap<>();
        rawParams.put("KEY_USERNAME", userName);
        // Sends the user level minus one, unlike the other two requests.
        rawParams.put("KEY_USERLEVEL", String.valueOf(userLevel - 1));
        rawParams.put("KEY_RSNAME", resellerName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            String rawData = rawParams.toString();
            byte[] encryptedData = cryptoHelper.encrypt(rawData);
            encryptedRequest = CryptoHelper.encode(encryptedData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // POSTs to baseUrl + "/rateSync" and reuses encryptedRequest, the field submitRateUpdate
        // also writes.
        Request<String> strRequest = new StringRequest(Request.Method.POST, baseUrl + "/rateSync",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decryptData = new String(cryptoHelper.decrypt(response));
                            JSONObject obj = new JSONObject(decryptData);
                            int success = obj.getInt("success");
                            // On success a toast names the reseller and the screen restarts with
                            // the same extras to show the synced rates.
                            if (success == 1) {
                                Toast.makeText(getApplicationContext(), "Successfully Sync Rate - " + resellerName, Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, ResellerRateEditActivity.class);
                                i.putExtra("KEY_userKey", userKey);
                                i.putExtra("KEY_rsId", resellerId);
                                i.putExtra("KEY_rsName", resellerName);
                                startActivity(i);
                                finish();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(ResellerRateEditActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //add timeout
        int timeoutPeriod = 120000;// 2 Min TimeOut
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutPeriod, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(strRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_rate_edit);
        //get shared preferences values
        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sp.getString("KEY_brand", null);
        userName = sp.getString("KEY_userName", null);
        userLevel = sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null);
        baseUrl = sp.getString("KEY_url", null);
        lockFlag = sp.getInt("KEY_lock", 0);

        //get data from calling activity by Intent
        Intent intent = getIntent();
        // These three extras must be supplied by the caller; this screen's own restarts pass the
        // same three back.
        userKey = intent.getStringExtra("KEY_userKey");
        resellerId = intent.getStringExtra("KEY_rsId");
        resellerName = intent.getStringExtra("KEY_rsName");

        // setup() must run before tabs are added because the TabHost is found by id, not hosted by
        // a TabActivity.
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        //Rates Tab
        TabHost.TabSpec spec = host.newTabSpec(resellerName + " Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator(resellerName + " Rates");
        host.addTab(spec);
        //Report Tab
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The title is set before setSupportActionBar so the action bar shows the brand.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImage = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The lock icon lives inside the toolbar layout and reflects lockFlag read from
        // preferences.
        if (lockFlag == 1) {
            lockImage.setImageResource(R.drawable.secure);
        } else {
            lockImage.setImageResource(R.drawable.no_security);
        }
        //back to home
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is replaced by a home icon; the navigation listener below decides where it
        // goes.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Going home starts SecondActivity with the user key and clears the task, so back does not
        // return here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ResellerRateEditActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // The spinner is built once here and shown by each request method before it queues its
        // request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a request is pending.
        progressDialog.setCancelable(false);

        //internet connection check
        connectionDetector = new NetworkChecker(getApplicationContext());
        // Checked once here; losing the connection later is only seen through Volley errors.
        connected = connectionDetector.isConnected();

        // Constructed with this activity and the user key; no reference to it is kept.
        new SessionTracker(ResellerRateEditActivity.this, userKey);

        // Without a connection only a toast appears and the rates tab stays empty.
        if (connected) {
            loadTariffs();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sync) {
            //after click sync do below
            syncRates();
        }

        return super.onOptionsItemSelected(item);
    }

    //validations
    /*
    * validate rate
    * */
    private boolean validateRate() {
        if (rateInput.getText().toString().trim().isEmpty()) {
            rateLayout.setError("Enter Rate");
            focusField(rateInput);
            return false;
        } else {
            // Turning error display off clears the message and the space reserved for it under the
            // field.
            rateLayout.setErrorEnabled(false);
        }
        return true;
    }

    /*
    * validate commission
    * */
    private boolean validateCommission() {
        if (commissionInput.getText().toString().trim().isEmpty()) {
            commissionLayout.setError("Enter Commission");
            focusField(commissionInput);
            return false;
        } else {
            commissionLayout.setErrorEnabled(false);
        }
        return true;
    }

    //validate charge
    private boolean validateCharge() {
        if (chargeInput.getText().toString().trim().isEmpty()) {
            chargeLayout.setError("Enter Charge");
            focusField(chargeInput);
            return false;
        } else {
            chargeLayout.setErrorEnabled(false);
        }
        return true;
    }

    //my validation class
    private class FieldValidationWatcher implements TextWatcher {
        /**
         * The watched view; its id picks which check runs.
         */
        private View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Dispatches by view id; a view with any other id matches no case and nothing is checked.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_rate:
                    validateRate();
                    break;
                case R.id.input_commission:
                    validateCommission();
                    break;
                case R.id.input_charge:
                    validateCharge();
                    break;
            }
        }
    }
}
