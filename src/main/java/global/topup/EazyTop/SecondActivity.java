/*
 * On create it reads the enabled services from DatabaseHelper, keeping five columns per row in
 * services and the first column in titles at the same index. A tap routes by category through
 * openService. That method either starts a request screen at once or first asks for an operator
 * through chooseOperator and continues in the OperatorChoice callback. The options menu opens the
 * history, report, reseller and printer screens through screen(), so each carries the user key.
 * Logout clears the task back to MainActivity.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// home: the services the server granted, and an entry for every other screen
public class SecondActivity extends AppCompatActivity {

    private String userKey;
    private DatabaseHelper db;
    /**
     * Each entry is {title, service id, category id, opt type, country id}, read by index 0 to 4,
     * so the query's columns must come in that order.
     */
    private final ArrayList<String[]> services = new ArrayList<>();

    /**
     * Lets chooseOperator hand the tapped operator's code and name to code that runs after the
     * dialog, since the dialog returns before the user picks.
     */
    private interface OperatorChoice {
        void chosen(String code, String name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        userKey = getIntent().getStringExtra("KEY_userKey");
        new SessionTracker(this, userKey);
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(settings.getString("KEY_brand", null));
        // For example, user name u1 with a saved balance of 75 gives "u1  Balance: 75"; with no
        // balance saved it reads 0.
        toolbar.setSubtitle(settings.getString("KEY_userName", "") + "  Balance: " + settings.getString("KEY_balance", "0"));
        setSupportActionBar(toolbar);
        db = new DatabaseHelper(this);
        ArrayList<String> titles = new ArrayList<>();
        // The cursor is read to the end and closed before the list is built, so nothing keeps it
        // open afterwards.
        Cursor cursor = db.getEnabledServices();
        while (cursor.moveToNext()) {
            services.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)});
            titles.add(cursor.getString(0));
        }
        cursor.close();
        ListView list = findViewById(R.id.list_services);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // titles and services were filled in one loop, so the list position picks the
                // matching service.
                String[] service = services.get(position);
                openService(service[0], service[1], service[2], service[3], service[4]);
            }
        });
    }

    // opens a service's request screen by its category
    private void openService(final String title, final String serviceId, String catId, String optType, final String countryId) {
        // A category not listed here, or category 1 with an opt type other than 0 or 3, starts
        // nothing.
        switch (catId) {
            // 1: top-up, opt_type 0 -> NewRequestFlActivity0, 3 -> NewRequestFlActivity3 after the operator
            case "1":
                if (optType.equals("0")) {
                    // serviceId must be a decimal integer, because parseInt throws
                    // NumberFormatException otherwise; it travels as an int while countryId stays
                    // a string.
                    startActivity(screen(NewRequestFlActivity0.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                            .putExtra("KEY_serviceName", title).putExtra("KEY_countryId", countryId));
                } else if (optType.equals("3")) {
                    // The operator dialog returns at once, so the screen is started later inside
                    // chosen(); title, serviceId and countryId are final so the callback can use
                    // them.
                    chooseOperator(serviceId, new OperatorChoice() {
                        @Override
                        public void chosen(String code, String name) {
                            // the app holds no country names: the country's code stands for it
                            startActivity(screen(NewRequestFlActivity3.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                                    .putExtra("KEY_serviceName", title).putExtra("KEY_countryId", countryId)
                                    .putExtra("KEY_countryName", countryId).putExtra("KEY_operatorCode", code)
                                    .putExtra("KEY_operatorName", name));
                        }
                    });
                }
                // Without this break, category 1 would fall into the card branch.
                break;
            // 2: card -> NewRequestCardActivity3 after the operator
            case "2":
                chooseOperator(serviceId, new OperatorChoice() {
                    @Override
                    public void chosen(String code, String name) {
                        startActivity(screen(NewRequestCardActivity3.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                                .putExtra("KEY_serviceName", title).putExtra("KEY_opId", code).putExtra("KEY_opName", name));
                    }
                });
                break;
            // 6: mobile banking -> NewRequestMBankingActivity0
            case "6":
                startActivity(screen(NewRequestMBankingActivity0.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                        .putExtra("KEY_serviceName", title).putExtra("KEY_number", "").putExtra("KEY_amount", ""));
                break;
            // 8: bill pay -> NewRequestBillPayActivity0
            case "8":
                startActivity(screen(NewRequestBillPayActivity0.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                        .putExtra("KEY_serviceName", title).putExtra("KEY_providerId", "no").putExtra("KEY_providerName", "no"));
                break;
            // 11: package -> NewRequestForPackActivity_11 after the operator
            case "11":
                chooseOperator(serviceId, new OperatorChoice() {
                    @Override
                    public void chosen(String code, String name) {
                        startActivity(screen(NewRequestForPackActivity_11.class).putExtra("KEY_serviceId", Integer.parseInt(serviceId))
                                .putExtra("KEY_serviceName", title).putExtra("KEY_operatorId", code).putExtra("KEY_operatorName", name));
                    }
                });
                break;
        }
    }

    // lists the operators that the service has rates for, and hands on the chosen one
    private void chooseOperator(String serviceId, final OperatorChoice choice) {
        // codes and names fill together from the cursor, so the tapped index picks the matching
        // operator code.
        final ArrayList<String> codes = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        Cursor cursor = db.getOperators(serviceId);
        while (cursor.moveToNext()) {
            codes.add(cursor.getString(0));
            names.add(cursor.getString(1));
        }
        cursor.close();
        // With no rows the dialog opens with a title and no items, and the callback never runs.
        new AlertDialog.Builder(this).setTitle("Choose Operator")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice.chosen(codes.get(which), names.get(which));
                    }
                }).show();
    }

    /**
     * Every screen opened from this activity except the logout target goes through this, so
     * KEY_userKey is passed along.
     */
    private Intent screen(Class<?> activity) {
        return new Intent(this, activity).putExtra("KEY_userKey", userKey);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_bill_history) {
            startActivity(screen(HistoryBillActivity.class));
            return true;
        }
        if (id == R.id.action_card_history) {
            startActivity(screen(HistoryCardActivity.class));
            return true;
        }
        if (id == R.id.action_balance_card_history) {
            startActivity(screen(HistoryBalanceCardActivity.class));
            return true;
        }
        if (id == R.id.action_get_code) {
            startActivity(screen(GetCodeActivity.class));
            return true;
        }
        if (id == R.id.action_my_rates) {
            startActivity(screen(MyRateActivity.class));
            return true;
        }
        if (id == R.id.action_payments_sent) {
            startActivity(screen(HistoryPaymentActivity.class).putExtra("KEY_payment_type", "0"));
            return true;
        }
        if (id == R.id.action_payments_received) {
            startActivity(screen(HistoryReceiveActivity.class).putExtra("KEY_payment_type", "0"));
            return true;
        }
        if (id == R.id.action_report_this_month) {
            startActivity(screen(ReportThisMonthActivity.class));
            return true;
        }
        if (id == R.id.action_report_last_month) {
            startActivity(screen(ReportLastMonthActivity.class));
            return true;
        }
        if (id == R.id.action_report_three_month) {
            startActivity(screen(ReportThreeMonthActivity.class));
            return true;
        }
        if (id == R.id.action_report_thirty_day) {
            startActivity(screen(ReportThirtyDayActivity.class));
            return true;
        }
        if (id == R.id.action_report_total) {
            startActivity(screen(ReportTotalActivity.class));
            return true;
        }
        if (id == R.id.action_report_profit_loss) {
            startActivity(screen(Report_ProfitLoss_Activity.class)
                    .putExtra("KEY_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
            return true;
        }
        if (id == R.id.action_resellers) {
            startActivity(screen(ResellersActivity.class));
            return true;
        }
        if (id == R.id.action_logout) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops every screen in the task, and finish() ends this one,
            // so Back cannot reach home after logout.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_printer) {
            // Choosing a printer only saves its address and name in MyPref; nothing is connected
            // here.
            choosePrinter();
            return true;
        }
        if (id == R.id.action_recharge_history) {
            startActivity(screen(HistoryFlexiActivity.class).putExtra("KEY_number", "").putExtra("KEY_from", "")
                    .putExtra("KEY_to", "").putExtra("KEY_service", ""));
            return true;
        }
        // Any menu id not matched above goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    // lists the bonded Bluetooth devices and keeps the chosen one as the receipt printer
    private void choosePrinter() {
        // Null on a device without Bluetooth, which is checked below.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        try {
            // An adapter that is missing or switched off leaves the list empty, the same as having
            // no bonded devices.
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    devices.add(device);
                    names.add(device.getName());
                }
            }
        } catch (SecurityException e) {
            // A SecurityException, thrown without Bluetooth permission, may leave a partial list,
            // so the list is cleared and treated as having no devices.
            devices.clear();
        }
        if (devices.isEmpty()) {
            Toast.makeText(this, "No paired Bluetooth printer.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Choose Printer")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A BluetoothDevice's string form is its hardware address, so printer_id
                        // holds the address and printer_name holds the name that was shown.
                        getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                                .putString("printer_id", String.valueOf(devices.get(which)))
                                .putString("printer_name", names.get(which)).apply();
                        Toast.makeText(SecondActivity.this, "Printer: " + names.get(which), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }
}
