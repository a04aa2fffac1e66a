/*
 * Shows the user's locally stored rate table and lets them send a rate sync request to the server.
 * onCreate reads session values from SharedPreferences and the launching intent, builds a two-tab
 * screen with a toolbar, and adds a bold header row to the rate table. It then copies every row of
 * the local rate cursor into eight parallel lists, which populateTable turns into table rows.
 * Choosing the sync menu item runs syncRate, which encrypts the user fields and posts them with
 * Volley. Whenever the decrypted reply parses, syncRate clears the task and opens FakeActivity;
 * the progress dialog created in onCreate is shared by the request and its callbacks.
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
import android.view.Menu;
import android.view.MenuItem;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyRateActivity extends AppCompatActivity {

    private TableLayout headerTable;
    private TableRow headerRow;
    /**
     * Looked up again on every populateTable iteration, it resolves to the same table_ac_data view
     * as headerTable, so data rows are appended below the header row.
     */
    private TableLayout dataTable;
    private TableRow dataRow;
    Boolean connected = false;
    NetworkChecker connectionChecker;
    private String deviceId;
    private String url;
    private String brand;
    private int lockState;
    private String userName;
    private int userType;
    private Toolbar toolbar;
    private String userKey;
    private DatabaseHelper databaseHelper;
    private String encryptedData;
    /**
     * The eight lists are filled together for each cursor row, so index i in every list refers to
     * the same rate record; adding to one list without the others would shift columns in
     * populateTable.
     */
    private List<String> nameList = new ArrayList<>();
    private List<String> prefixList = new ArrayList<>();
    private List<String> rateList = new ArrayList<>();
    private List<String> commissionList = new ArrayList<>();
    private List<String> chargeList = new ArrayList<>();
    private List<String> statusList = new ArrayList<>();
    private List<String> operatorList = new ArrayList<>();
    private List<String> suffixList = new ArrayList<>();
    /**
     * Created in onCreate; syncRate shows it and both Volley callbacks dismiss it, so syncRate
     * depends on onCreate having run first.
     */
    private ProgressDialog progressDialog;
    /**
     * Array snapshots of the lists, rebuilt each time populateTable runs.
     */
    String[] names,prefixes,rates,commissions,charges,statuses,operators,suffixes;

    /**
     * Builds one TableRow per entry in names, with seven cells: name-suffix, operator, prefix,
     * rate, commission, charge and a status icon. Every other list must be at least as long as
     * nameList or indexing throws. Rate, commission and charge must parse as doubles and status as
     * an int, otherwise the exception propagates out to onCreate.
     */
    private void populateTable() {
        names = nameList.toArray(new String[nameList.size()]);
        suffixes = suffixList.toArray(new String[suffixList.size()]);
        prefixes = prefixList.toArray(new String[prefixList.size()]);
        rates = rateList.toArray(new String[rateList.size()]);
        commissions = commissionList.toArray(new String[commissionList.size()]);
        charges = chargeList.toArray(new String[chargeList.size()]);
        operators = operatorList.toArray(new String[operatorList.size()]);
        statuses = statusList.toArray(new String[statusList.size()]);
        int i;
        for (i = 0; i < names.length; i++) {

            // A name "A" with suffix "B" shows as "A-B"; a null suffix becomes the text "null"
            // through string concatenation.
            String name = names[i] + "-" + suffixes[i];
            String operator = operators[i];
            String prefix = prefixes[i];
            String rate = rates[i];
            String commission = commissions[i];
            String charge = charges[i];

            // "1" gives 1 and later the right icon; "0" or a negative value gives the wrong icon;
            // a null or non-integer string throws.
            int status = Integer.valueOf(statuses[i]);

            dataTable = (TableLayout) findViewById(R.id.table_ac_data);
            dataTable.setBackgroundColor(Color.WHITE);

            dataRow = new TableRow(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            dataRow.setLayoutParams(layoutParams);
            // Rows alternate starting from the first data row, since the header is added
            // separately: i=0 white, i=1 odd_row_color, i=2 white.
            if (i % 2 != 0) {
                dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
            } else {
                dataRow.setBackgroundColor(Color.WHITE);
            }
            // The "0.00" pattern always prints two decimals: a rate of "5" shows as "5.00" and
            // "2.5" as "2.50".
            DecimalFormat precision = new DecimalFormat("0.00");

            TextView textView = new TextView(this);
            textView.setText(name);
            textView.setTextColor(Color.parseColor("#0D47A1"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(10, 15, 5, 15);
            dataRow.addView(textView);

            textView = new TextView(this);
            textView.setText(operator);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(5, 15, 5, 15);
            textView.setGravity(Gravity.LEFT);
            dataRow.addView(textView);

            textView = new TextView(this);
            textView.setText(prefix);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(5, 15, 5, 15);
            textView.setGravity(Gravity.CENTER);
            dataRow.addView(textView);

            // Double.parseDouble accepts forms like "5" or "5.0" but throws on null or non-numeric
            // text, which stops the whole loop.
            double number = Double.parseDouble(rate);

            textView = new TextView(this);
            textView.setText(precision.format(number));
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(5, 15, 5, 15);
            textView.setGravity(Gravity.CENTER);
            dataRow.addView(textView);

            number = Double.parseDouble(commission);
            textView = new TextView(this);
            textView.setText(precision.format(number));
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(5, 15, 5, 15);
            textView.setGravity(Gravity.CENTER);
            dataRow.addView(textView);

            number = Double.parseDouble(charge);

            textView = new TextView(this);
            textView.setText(precision.format(number));
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setPadding(5, 15, 5, 15);
            textView.setGravity(Gravity.CENTER);
            dataRow.addView(textView);

            ImageView statusBtn = new ImageView(this);
            // Any status above zero counts as active; zero and negatives share the wrong icon.
            int imResource = status > 0 ? R.drawable.right : R.drawable.wrong;
            statusBtn.setImageResource(imResource);
            statusBtn.setPadding(5, 25, 15, 0);
            dataRow.addView(statusBtn);

            dataTable.addView(dataRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }

    }


    /**
     * Sends the current user's rate sync request. The plaintext fields are encrypted into
     * encryptedData, and that value is then posted along with userKey and deviceId through
     * getParams. The reply is handled in the listener callbacks, which Volley delivers on the main
     * thread.
     */
    private void syncRate() {

        // The plaintext is the map's toString form, "{KEY=value, ...}" in HashMap iteration order.
        // KEY_USERNAME and KEY_RSNAME both carry userName.
        final Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userType));
        data.put("KEY_RSNAME", userName);

        // If encryption throws, the exception text is toasted and execution continues. The request
        // then goes out with encryptedData as left by an earlier call, or null on the first call.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] bytes = cryptoHelper.encrypt(data.toString());
            encryptedData = CryptoHelper.encode(bytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before queueing; because onCreate made it non-cancelable, only the callbacks close
        // it.
        progressDialog.show();

        Request stringRequest = new StringRequest(Request.Method.POST, url + "/rateSync", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The response body is passed to CryptoHelper as ciphertext. The decrypted
                    // bytes are read with the platform default charset, which is UTF-8 on Android.
                    byte[] bytes = cryptoHelper.decrypt(response);
                    String res = new String(bytes);
                    JSONObject jsonObject = new JSONObject(res);
                    // A missing or non-integer "success" key throws JSONException, landing in the
                    // catch below.
                    int success = jsonObject.getInt("success");

                    // All four branches clear the task and start FakeActivity; only the toast
                    // differs. Code 2 and any unrecognised code both show "Time Out".
                    if (success == 1) {
                        Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MyRateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MyRateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MyRateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MyRateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // Reached on decrypt or JSON failure; the activity stays open and only the
                    // exception text is shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures, HTTP error statuses, and timeouts once the retry
                // below is used up.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new queue is created for each sync call, and the request runs on it.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The first attempt waits 120000 ms, and one retry is allowed. With the default backoff
        // multiplier of 1.0, the retry's timeout grows to 120000 + 120000 × 1.0 = 240000 ms, so an
        // unresponsive server keeps the dialog up for about six minutes before the error listener
        // runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rate);
        databaseHelper = new DatabaseHelper(this);
        TabHost tabHost1 = (TabHost) findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is obtained with findViewById rather
        // than through a TabActivity.
        tabHost1.setup();
        TabHost.TabSpec spec = tabHost1.newTabSpec("My Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("My Rates");
        tabHost1.addTab(spec);
        spec = tabHost1.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost1.addTab(spec);

        // Private "MyPref" preferences; absent keys fall back to null for strings and 0 for ints.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Kept for the home navigation extra, the sync request parameters, and the two trackers
        // below.
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        // Only a lock value of exactly 1 shows the secure icon; 0 (the default) or anything else
        // shows no_security.
        int resource = lockState == 1 ? R.drawable.secure : R.drawable.no_security;
        imageView.setImageResource(resource);

        // home button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyRateActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // CLEAR_TASK with NEW_TASK makes SecondActivity the root of a fresh task, so this
                // screen is removed rather than left on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        connected = connectionChecker.isConnected();

        // Both are constructed with this activity and userKey; no reference to them is kept here.
        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        //Logic for rate show

        headerTable = (TableLayout) findViewById(R.id.table_ac_data);
        // The header row is added first, so it stays the top row when populateTable appends data
        // rows to the same table.
        headerTable.setBackgroundColor(Color.WHITE);

        headerRow = new TableRow(this);
        headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerRow.setLayoutParams(layoutParams);

        TextView textView = new TextView(this);
        textView.setText("Name");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(10, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText("Operator");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(10, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText("Prefix");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(5, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText("Rate");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(5, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText("Com.%");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(5, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText("Char.%");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(5, 15, 5, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        textView = new TextView(this);
        textView.setText(" ");
        textView.setTextColor(getResources().getColor(R.color.header_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(5, 15, 10, 15);
        textView.setTypeface(null, Typeface.BOLD);
        headerRow.addView(textView);

        headerTable.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

        // Columns are read by position, 2 through 9; columns 0 and 1 are not read. Reordering the
        // table's columns would silently swap the displayed values.
        Cursor data = databaseHelper.getRateCursor();
        // With no rows, a toast is shown, populateTable is skipped, and the table holds only the
        // header.
        if (data.getCount() > 0) {
            while (data.moveToNext()) {
                String prefix = data.getString(2);
                String rate = data.getString(3);
                String commission = data.getString(4);
                String charge = data.getString(5);
                String status = data.getString(6);
                String name = data.getString(7);
                String operator = data.getString(8);
                String suffix = data.getString(9);

                nameList.add(name);
                prefixList.add(prefix);

                rateList.add(rate);

                commissionList.add(commission);
                chargeList.add(charge);
                statusList.add(status);
                operatorList.add(operator);
                suffixList.add(suffix);

            }
            // Called once after every cursor row has been collected, so the arrays it builds cover
            // the full result.
            populateTable();
        } else {
            Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();

        }
        // The cursor is closed on both branches once the lists hold copies of its strings.
        data.close();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // menu_rate supplies the action_sync item handled below.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only action_sync is handled here; other items, such as the home item, still pass to the
        // superclass, whose result is returned.
        if (id == R.id.action_sync) {
            syncRate();
        }
        return super.onOptionsItemSelected(item);
    }
}
