/*
 * Shows the pack amounts offered for one operator, lets the user pick one and enter a number,
 * computes a cost from locally stored prefix and rate data, and submits a top-up request to the
 * server. onCreate reads session values from shared preferences and the launching intent, builds
 * the tabs and toolbar, starts loadAmounts and reads the service's PIN, NID and sender-name flags
 * from the local database. Tapping an amount opens a number dialog. A valid number is matched to a
 * stored prefix, a rate row sets totalCost, and showConfirmDialog then calls sendRequest directly
 * or goes through showPinDialog first. Both network calls encrypt a parameter map into a field
 * that the Volley request's getParams reads later, and they share one lazily created RequestQueue
 * that onDestroy stops.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestForPackActivity_11 extends AppCompatActivity {

    private Toolbar toolbar;
    private String deviceId, brand, baseUrl, userName;
    private int userId, userLevel, lockStatus;

    private DatabaseHelper db;
    private RecyclerView recyclerView;
    private AmountAdapter amountAdapter;
    private GridLayoutManager layoutManager;
    private ArrayList<AmountItem> amountList = new ArrayList<>();
    private String amountUrl, requestUrl, userKey;
    private String amountPara, requestPara;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean connected = false;
    /**
     * Parallel arrays filled by loadAmounts from the server reply; index i in each array matches
     * grid position i, which the item click handler uses to look up the chosen amount and
     * description.
     */
    private String amountIds[], amounts[], descriptions[];
    /**
     * Cost computed from the last rate row matched for the current number; showConfirmDialog
     * displays it.
     */
    private double totalCost;
    /**
     * The three flags are read from the service settings row in onCreate. A value of 1 adds the
     * matching field to showPinDialog; 0, which is also the default when no row exists, skips it.
     */
    private int serviceId, pinRequired, nidRequired, senderNameRequired;
    private String serviceName, operatorName, operatorId;
    private TextInputLayout numberLayout;
    private EditText numberInput;
    private List<String> prefixesList = new ArrayList<String>();
    /**
     * selectedPrefix is reset to null before each search, so it is non-null only when a stored
     * prefix matched the entered number.
     */
    private String prefixes[], selectedPrefix;

    /**
     * number, amount and the optional fields are set by the dialogs and read together by
     * sendRequest. pin, nid and senderName start empty, so fields that are not required are sent
     * as empty strings.
     */
    private String number = "";
    private String amount;
    /**
     * type is fixed at "1". It is passed to both the prefix and the rate lookups and sent as
     * KEY_TYPE.
     */
    private String type = "1", pin = "", nid = "", senderName = "";


    /**
     * Kept as a field so the editor-action listener and the Ok button handler, both created before
     * or apart from the dialog, can cancel it.
     */
    private AlertDialog numberDialog;
    /**
     * Created on first use by either network call and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Forces the soft keyboard visible only when the view actually took focus; if requestFocus
     * returns false, the input mode is left unchanged.
     */
    private void requestFocusWithKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity2);

        db = new DatabaseHelper(this);

        // Missing keys fall back to 0 for ints and null for strings. The balance read just below
        // discards its result.
        SharedPreferences sp = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sp.getInt("KEY_id", 0);
        userName = sp.getString("KEY_userName", null);
        userLevel = sp.getInt("KEY_type", 0);
        deviceId = sp.getString("KEY_deviceId", null);
        brand = sp.getString("KEY_brand", null);
        sp.getString("KEY_balance", null);
        baseUrl = sp.getString("KEY_url", null);
        lockStatus = sp.getInt("KEY_lock", 0);

        Intent intent;
        intent = getIntent();
        // userKey, the service and the operator come from the launching intent; serviceId defaults
        // to 0 when the extra is absent.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        operatorId = intent.getStringExtra("KEY_operatorId");
        operatorName = intent.getStringExtra("KEY_operatorName");

        TabHost tabs = findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before addTab. The first tab is labelled with the
        // service name and the second with "Reports".
        tabs.setup();
        TabHost.TabSpec mSpec = tabs.newTabSpec(serviceName);
        mSpec.setContent(R.id.tab1);
        mSpec.setIndicator(serviceName);
        tabs.addTab(mSpec);

        TabHost.TabSpec rSpec = tabs.newTabSpec("Reports");
        rSpec.setContent(R.id.tab2);
        rSpec.setIndicator("Reports");
        tabs.addTab(rSpec);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageSecure;
        imageSecure = toolbar.findViewById(R.id.image_view_secure);
        // Only a lockStatus of exactly 1 shows the secure icon; every other value, including the
        // default 0, shows the other icon.
        if (lockStatus == 1) {
            imageSecure.setImageResource(R.drawable.secure);
        } else {
            imageSecure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow clears the task and starts SecondActivity fresh, passing userKey on.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestForPackActivity_11.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        amountUrl = baseUrl + "/pkgAmountList";
        requestUrl = baseUrl + "/request";

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is read once here. showConfirmDialog reuses this stored value instead of
        // checking again.
        connected = networkChecker.isConnected();

        new SessionTracker(this, userKey);
        new ActivityLogger(this, userKey);

        // Amount tiles are laid out in a two-column grid.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView = findViewById(R.id.recycler_view_amount_pack);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        if (connected) {
            loadAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // position indexes the arrays that loadAmounts fills, so a tap reads the amount and
        // description at the same index as the tile shown.
        recyclerView.addOnItemTouchListener(new RecyclerClickHelper(this, new RecyclerClickHelper.ClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                amount = amounts[position];
                String opName = operatorName;
                String desc = descriptions[position];

                LayoutInflater factory = getLayoutInflater();
                View numberView = factory.inflate(R.layout.dialog_number_special_package, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestForPackActivity_11.this);
                builder.setView(numberView);
                builder.setCancelable(false);

                final TextView optName = numberView.findViewById(R.id.opt_name);
                optName.setText(opName + " > Amount: " + amount);
                final TextView optDesc = numberView.findViewById(R.id.desc);
                optDesc.setText(desc);

                numberLayout = numberView.findViewById(R.id.input_layout_number);

                numberInput = numberView.findViewById(R.id.input_number);
                // The watcher revalidates after each edit. DigitsKeyListener with both flags false
                // accepts only the digits 0 to 9, with no sign or decimal point.
                numberInput.addTextChangedListener(new NewRequestForPackActivity_11.NumberTextWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done action runs the same lookup as the Ok button below.
                        // Returning false on invalid input leaves the dialog open with the error
                        // shown.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                                return false;
                            }
                            // The dialog is closed before the database work, so the result appears
                            // as a toast or as the confirm dialog.
                            numberDialog.cancel();
                            number = numberInput.getText().toString();

                            Cursor cursor;
                            // Prefixes are looked up for this service and type. An empty result
                            // ends with "Prefix Not Available." and no rate lookup.
                            cursor = db.getPrefixes(String.valueOf(serviceId), type);
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    String str = cursor.getString(0);
                                    prefixesList.add(str);
                                }
                                prefixes = prefixesList.toArray(new String[prefixesList.size()]);

                                // Shorten the number one digit at a time until it matches a known prefix
                                int len = number.length();
                                String substr = number;
                                boolean found = false;
                                selectedPrefix = null;

                                // Each pass drops one trailing digit before comparing, so the full
                                // number is never compared itself. For example, with number
                                // "12345" and prefixes {"123"}, pass 0 tries "1234" and fails, and
                                // pass 1 tries "123", which matches. found then stops the outer
                                // loop.
                                for (int i = 0; i < len && found == false; i++) {
                                    substr = substr.substring(0, substr.length() - 1);
                                    for (int j = 0; j < prefixes.length; j++) {
                                        if (prefixes[j].equals(substr)) {
                                            selectedPrefix = substr;
                                            found = true;
                                            break;
                                        }
                                    }
                                }

                                Cursor rateCursor;
                                // If no candidate matched above, selectedPrefix is null and no
                                // rate is found.
                                rateCursor = db.getRates(String.valueOf(serviceId), type, selectedPrefix, "-2", operatorId);
                                // If several rate rows match, each one overwrites totalCost, so
                                // the last row decides. Columns 1 and 2 act as percentages, taken
                                // off and added on respectively.
                                if (rateCursor.getCount() > 0) {
                                    while (rateCursor.moveToNext()) {
                                        double rate = rateCursor.getDouble(0);
                                        double disc = rateCursor.getDouble(1);
                                        double inc = rateCursor.getDouble(2);
                                        rateCursor.getInt(3);
                                        int amt = Integer.parseInt(amount);
                                        // Worked example: amount "100", rate 1.0, disc 2, inc 1
                                        // gives 100 - 2 + 1 = 99.0. amount must be an integer
                                        // string for parseInt.
                                        totalCost = amt * rate - amt * rate * disc / 100 + amt * rate * inc / 100;
                                    }
                                    showConfirmDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                                }
                                // Both cursors are closed on every path, whether a rate or prefix
                                // was found or not.
                                rateCursor.close();
                            } else {
                                Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            cursor.close();
                            // Returning true marks the Done action as handled.
                            return true;
                        }
                        return false;
                    }
                });

                // Cancel closes the dialog and hides the keyboard that validateNumber may have
                // forced open.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        numberDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                // This empty listener only makes the dialog create an Ok button. The real handler
                // is attached after show().
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                numberDialog = builder.create();
                numberDialog.show();

                // Setting the button's own OnClickListener after show() replaces AlertDialog's
                // automatic dismiss, so an invalid number keeps the dialog open; the handler
                // cancels it explicitly once validation passes.
                numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This path repeats the Done-action logic above: validate, cancel, load
                        // prefixes, trim the number to a prefix, compute the cost from the rate
                        // rows, then confirm.
                        if (!validateNumber()) {
                            return;
                        }
                        numberDialog.cancel();
                        number = numberInput.getText().toString();

                        Cursor cursor;
                        cursor = db.getPrefixes(String.valueOf(serviceId), type);
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String str = cursor.getString(0);
                                prefixesList.add(str);
                            }
                            prefixes = prefixesList.toArray(new String[prefixesList.size()]);

                            // Shorten the number one digit at a time until it matches a known prefix
                            int len = number.length();
                            String substr = number;
                            boolean found = false;
                            selectedPrefix = null;
                            // Same trailing-digit search as in the Done handler. selectedPrefix
                            // stays null when no shortened form of the number matches.
                            for (int i = 0; i < len && found == false; i++) {
                                substr = substr.substring(0, substr.length() - 1);
                                for (int j = 0; j < prefixes.length; j++) {
                                    if (prefixes[j].equals(substr)) {
                                        selectedPrefix = substr;
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            Cursor rateCursor;
                            rateCursor = db.getRates(String.valueOf(serviceId), type, selectedPrefix, "-2", operatorId);
                            // As above, the last matching row sets totalCost, and
                            // showConfirmDialog runs only when at least one rate row exists.
                            if (rateCursor.getCount() > 0) {
                                while (rateCursor.moveToNext()) {
                                    double rate = rateCursor.getDouble(0);
                                    double disc = rateCursor.getDouble(1);
                                    double inc = rateCursor.getDouble(2);
                                    rateCursor.getInt(3);
                                    int amt = Integer.parseInt(amount);
                                    totalCost = amt * rate - amt * rate * disc / 100 + amt * rate * inc / 100;
                                }
                                showConfirmDialog();
                            } else {
                                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            rateCursor.close();
                        } else {
                            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                        }
                        cursor.close();
                    }
                });

            }
        }));

        // Columns 2 to 4 of the service settings row hold the three flags; columns 0 and 1 are
        // read and ignored. With no row, a toast is shown and the flags stay 0, so the confirm
        // button goes straight to sendRequest.
        Cursor cursor;
        cursor = db.getServiceSettings(String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                cursor.getInt(1);
                pinRequired = cursor.getInt(2);
                nidRequired = cursor.getInt(3);
                senderNameRequired = cursor.getInt(4);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor.close();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps pending Volley callbacks from being delivered once the activity
        // is gone.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Accepts 9 to 16 digits, each optionally followed by -, +, / or whitespace, with such
     * separators also allowed at the start. For example, "123-456-789" (9 digits) passes and
     * "12345678" (8 digits) fails. On failure it sets the error text and refocuses the field with
     * the keyboard; on success it clears the error.
     */
    private boolean validateNumber() {
        Pattern pattern = Pattern.compile("^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$");
        Matcher matcher = pattern.matcher(numberInput.getText().toString());
        if (!matcher.matches()) {
            numberLayout.setError(getString(R.string.err_msg_number));
            requestFocusWithKeyboard(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Revalidates the number after each edit; the switch limits this to the input_number field.
     */
    private class NumberTextWatcher implements TextWatcher {

        /**
         * The view the watcher was built for; afterTextChanged switches on its id.
         */
        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_number:
                    validateNumber();
                    break;
            }
        }
    }

    /**
     * Sends the user name, user level and operator id to the pack-amount endpoint and, on success,
     * fills the parallel arrays and the grid adapter. String.valueOf turns a null userName into
     * the text "null". The map's toString form is what gets encrypted.
     */
    private void loadAmounts() {
        Map<String, String> p = new HashMap<>();

        p.put("KEY_USERNAME", String.valueOf(userName));
        p.put("KEY_USERLEVEL", String.valueOf(userLevel));
        p.put("KEY_OPARATOR", operatorId);
        System.out.println("PackActivity2 para ======>>> " + p);

        // If encryption throws, a toast shows the exception and the request is still sent with
        // amountPara left as it was.
        try {
            CryptoHelper crypt = new CryptoHelper();
            String plainText = p.toString();
            byte[] cipherText = crypt.encrypt(plainText);
            amountPara = CryptoHelper.encode(cipherText);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        // The progress dialog is dismissed in the success listener, the error listener and the
        // catch block.
        progressDialog.show();
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, amountUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper encodeDec = new CryptoHelper();
                            byte[] decodedBytes = encodeDec.decrypt(response);
                            String decodedResponse = new String(decodedBytes);

                            // The decrypted body is parsed as JSON, and its integer "success"
                            // field chooses the branch below.
                            JSONObject reply = new JSONObject(decodedResponse);
                            int success = reply.getInt("success");
                            Intent intent;
                            // Code 1 carries an "amount" array whose objects each have id, amount
                            // and description strings. Each object also becomes an AmountItem in
                            // amountList for the adapter.
                            if (success == 1) {
                                JSONArray amountArray = reply.getJSONArray("amount");
                                amountIds = new String[amountArray.length()];
                                amounts = new String[amountArray.length()];
                                descriptions = new String[amountArray.length()];

                                for (int i = 0; i < amountArray.length(); i++) {
                                    JSONObject amountObject = amountArray.getJSONObject(i);
                                    amountIds[i] = amountObject.getString("id");
                                    amounts[i] = amountObject.getString("amount");
                                    descriptions[i] = amountObject.getString("description");

                                    amountList.add(new AmountItem(amounts[i], descriptions[i]));
                                }

                                amountAdapter = new AmountAdapter(NewRequestForPackActivity_11.this, amountList);
                                recyclerView.setAdapter(amountAdapter);
                                amountAdapter.notifyDataSetChanged();

                                TextView textViewAmount = findViewById(R.id.tv_amount);
                                textViewAmount.setText(operatorName + " > Choose Amount:");
                            } else if (success == 0) {
                                progressDialog.dismiss();
                                String err_msg = "No Amount";
                                Toast.makeText(NewRequestForPackActivity_11.this, err_msg, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                String err_msg = " Time Out. ";
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                String err_msg = " Ops! Your IP was blocked! ";
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                String err_msg = " Time Out. ";
                                Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(NewRequestForPackActivity_11.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity_11.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls getParams when it builds the POST body, so amountPara must already be
            // set; the encrypted data travels as KEY_DATA next to the plain user key and device
            // id.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("KEY_USERKEY", userKey);
                p.put("KEY_DEVICE", deviceId);
                p.put("KEY_DATA", amountPara);
                return p;
            }
        };

        // The queue is created once and shared with sendRequest.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        // Timeout of 120000 ms with one retry, so a slow amount list can be requested up to twice.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyRequest);
    }

    /**
     * Shows operator, amount, number and totalCost in a non-cancelable dialog. The cost is shown
     * as String.valueOf of a double, for example 99.0.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();

        TextView optr = dialog.findViewById(R.id.text_operator);
        TextView txtAmount = dialog.findViewById(R.id.text_amount);
        TextView txtType = dialog.findViewById(R.id.text_type);
        TextView txtCost = dialog.findViewById(R.id.text_cost);
        TextView txtNumber = dialog.findViewById(R.id.text_number);

        String str_optr = operatorName;
        String str_amount = amount;
        // The type label is a fixed text, independent of the type field.
        String str_type = "Prepaid";
        String str_number = number;
        String str_cost = String.valueOf(totalCost);

        optr.setText(str_optr);
        txtAmount.setText(str_amount);
        txtType.setText(str_type);
        txtNumber.setText(str_number);
        txtCost.setText(str_cost);

        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);

        // The confirm button reads "Next" when any extra field is required, matching the branch
        // its click handler takes.
        if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When a field is required, showPinDialog collects it and then calls sendRequest.
                // Otherwise the connected value stored in onCreate decides whether the request is
                // sent or a toast is shown.
                if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
                    showPinDialog();
                } else {
                    if (connected) {
                        sendRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Shows input rows for the PIN, NID and sender name, but only for the flags set to 1 in the
     * service settings. Confirm stores the entered text into the fields that sendRequest reads.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pin_layout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout nid_layout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout sender_layout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        EditText pin_input = (EditText) dialog.findViewById(R.id.et_pinRequired);
        EditText nid_input = (EditText) dialog.findViewById(R.id.et_NID);
        EditText sender_input = (EditText) dialog.findViewById(R.id.et_NID_name);

        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);

        // The PIN and NID fields get a numeric keyboard and accept digits only. The sender-name
        // field keeps its layout settings.
        pin_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        pin_input.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nid_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        nid_input.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pin_input.requestFocus();

        // Rows are made visible only for flags equal to 1; this method never hides a row.
        if (pinRequired == 1) {
            pin_layout.setVisibility(View.VISIBLE);
        }

        if (nidRequired == 1) {
            nid_layout.setVisibility(View.VISIBLE);
        }

        if (senderNameRequired == 1) {
            sender_layout.setVisibility(View.VISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only required fields are copied; the others keep their current values, which
                // start as empty strings.
                if (pinRequired == 1) {
                    pin = pin_input.getText().toString();
                }

                if (nidRequired == 1) {
                    nid = nid_input.getText().toString();
                }

                if (senderNameRequired == 1) {
                    senderName = sender_input.getText().toString();
                }

                dialog.dismiss();
                sendRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects the user, service, number, amount, type and optional fields into a map, encrypts
     * its toString form, and posts it to the request endpoint as KEY_DATA. The reply's success
     * code decides whether to return home, stay, or leave for FakeActivity.
     */
    private void sendRequest() {
        Map<String, String> p = new HashMap<>();
        p.put("KEY_USERID", String.valueOf(userId));
        p.put("KEY_USERNAME", userName);
        p.put("KEY_USERLEVEL", String.valueOf(userLevel));
        p.put("KEY_SERVICE", String.valueOf(serviceId));
        p.put("KEY_NUMBER", number);
        p.put("KEY_AMOUNT", amount);
        p.put("KEY_TYPE", type);
        p.put("KEY_PIN", pin);
        p.put("KEY_NID", nid);
        p.put("KEY_SENDER", senderName);

        // On an encryption failure a toast is shown and the request still goes out with
        // requestPara unchanged.
        try {
            CryptoHelper crypt = new CryptoHelper();
            String plainText = p.toString();
            byte[] cipherText = crypt.encrypt(plainText);
            requestPara = CryptoHelper.encode(cipherText);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper encodeDec = new CryptoHelper();
                            byte[] decodedBytes = encodeDec.decrypt(response);
                            String decodedResponse = new String(decodedBytes);

                            JSONObject reply = new JSONObject(decodedResponse);
                            int success = reply.getInt("success");
                            Intent intent;

                            // Code 1 shows the server text from the "error" key, then clears the
                            // task and returns to SecondActivity with userKey.
                            if (success == 1) {
                                String msg = reply.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                String msg = reply.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                String msg = " Time Out. ";
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                String msg = " Ops! Your IP was blocked! ";
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                String msg = " Time Out. ";
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Read by Volley when it builds the body, so it picks up the requestPara set just
            // above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("KEY_USERKEY", userKey);
                p.put("KEY_DEVICE", deviceId);
                p.put("KEY_DATA", requestPara);
                return p;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        // Same 120000 ms timeout as loadAmounts but with zero retries, so Volley sends the request
        // only once.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(volleyRequest);
    }
}
