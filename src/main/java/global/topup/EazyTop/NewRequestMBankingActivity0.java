/*
 * Collects a phone number, an amount and a partner type for one service, checks them against
 * limits stored in the local database, prices the request, confirms it with the user and posts it
 * to the server encrypted. onCreate loads the preferences, intent extras, number-length rules,
 * saved numbers for autocomplete and the partner list. The button (or Done on the amount field)
 * runs lookupRate, which validates the input, matches a prefix and computes totalCost. It then
 * opens showConfirmDialog, which may lead to showPinDialog, and both end in submitRequest. These
 * steps pass their results through shared fields such as number, amount, typeCode, pin, nid,
 * senderName and totalCost, so they must run in that order.
 */
package global.topup.EazyTop;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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

import org.json.JSONObject;

/**
 * The spinner listener callbacks at the end are empty; the selected partner is read by position
 * only when lookupRate runs.
 */
public class NewRequestMBankingActivity0 extends AppCompatActivity implements AdapterView.OnItemSelectedListener {


    private EditText amountInput;
    private LinearLayout partnerLayout;
    private RadioGroup radioGroup;
    private Button flexiButton;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private TextView typeText;
    private LinearLayout radioLayout;

    private TextInputLayout amountLayout, numberLayout;
    private AutoCompleteTextView numberInput;
    private DatabaseHelper dbHelper;

    private Spinner partnerSpinner;
    /**
     * Prefixes stored for the current service and type, rebuilt on each lookupRate call and used
     * for longest-prefix matching.
     */
    private String[] prefixArray;
    /**
     * Saved numbers loaded once in onCreate; used for autocomplete and to delete the submitted
     * number before it is saved again.
     */
    private String[] suggestionArray;
    /**
     * Snapshot of saved numbers taken after a successful request; index 0 is the entry dropped
     * when the list reaches 50.
     */
    private String[] recentNumberArray;
    private Toolbar toolbar;

    private String number;
    private String brand = "", userKey = "", deviceId = "", userName = "", serviceName = "", typeCode = "", amount = "", typeName = "";
    /**
     * pinRequired, nidRequired and nidNameRequired are flags where 1 means the dialog must ask for
     * that value; minAmount and maxAmount use 0 for no limit.
     */
    private int serviceId, userId, minAmount, maxAmount, typeId, pinRequired, nidRequired, nidNameRequired, lockState, userLevel;
    /**
     * pin, nid and senderName keep their last entered values across dialog openings until the next
     * confirm overwrites them.
     */
    private String pin = "", nid = "", senderName = "", matchedPrefix = "", serverUrl = "", partnerName = "", limitsJson = "", encryptedPayload = "", presetNumber = "", presetAmount = "";
    /**
     * Price shown in the confirm dialog, written by the last rate row read in lookupRate.
     */
    private double totalCost;
    private List<String> prefixes = new ArrayList<>();
    private List<String> suggestions = new ArrayList<>();
    private List<String> recentNumbers = new ArrayList<>();
    /**
     * Row count of the saved-number list after a successful request; 50 or more triggers removal
     * of one entry.
     */
    private int recentCount = 0;
    /**
     * Sampled once in onCreate; every later connectivity check reads this value rather than asking
     * again.
     */
    private Boolean online = false;
    /**
     * partnerIdList and partnerNameList are parallel: index i of one matches index i of the other,
     * in database row order.
     */
    private List<Integer> partnerIdList = new ArrayList<>();
    private List<String> partnerNameList = new ArrayList<>();
    private String lengthRulesJson = "";
    /**
     * Set to 1 when no rule text applies, so an empty number fails the minimum-length check.
     */
    private int minNumberLength;
    /**
     * Zero means no maximum; it stays 0 when the rule JSON has no max_len key.
     */
    private int maxNumberLength;
    /**
     * partnerIds and partnerNames are array copies of the lists; they stay null when the service
     * has no partners.
     */
    private Integer[] partnerIds;
    private String[] partnerNames;

    /**
     * The keyboard is forced visible only when the view actually took focus, so the user lands on
     * the field with the error.
     */
    private void focusView(final View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A string counts as blank when it is null, only whitespace, or exactly the text null, as can
     * come from a serialized JSON null.
     */
    private boolean isNotBlank(String str) {
        return str != null
                && !str.trim().isEmpty()
                && (str.trim().length() > 0)
                && !str.equals("null");
    }

    /**
     * Checks the amount against maxAmount. Example: with maxAmount 5000 and input 6000, the field
     * shows "Maximum Amount 5000" and the method returns false. With input 4000, the error is
     * cleared and it returns true.
     */
    private boolean validateMaxAmount() {

        // The maximum is enforced only when a positive maximum was loaded, and blank input counts
        // as 0 here. With no maximum, this only rejects a blank amount.
        if (maxAmount > 0) {

            int assigned_amount = 0;

            if (isNotBlank(amountInput.getText().toString().trim())) {
                assigned_amount = Integer.parseInt(amountInput.getText().toString());
            }

            if (assigned_amount > maxAmount) {

                String errorText = "Maximum Amount " + maxAmount;

                amountLayout.setError(errorText);

                focusView(amountInput);

                return false;
            } else {
                // Clearing the error here removes any message left by an earlier failed check.
                amountLayout.setErrorEnabled(false);
            }

        } else {
            if (!isNotBlank(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");

                focusView(amountInput);

                return false;
            }
        }

        return true;
    }

    /**
     * With maxNumberLength 10, an 11-character number shows "Maximum 10 digit" and stops the
     * request. With 0, no length is too long.
     */
    private boolean validateMaxNumberLength() {

        if (maxNumberLength > 0) {
            if (numberInput.getText().toString().length() > maxNumberLength) {
                numberLayout.setError("Maximum " + maxNumberLength + " digit");

                focusView(numberInput);

                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }

        }

        return true;
    }

    /**
     * When a minimum exists, blank input counts as 0 and fails. Example: minAmount 10 with input 5
     * shows "Minimum Amount 10". With no minimum, only blank or zero input is rejected.
     */
    private boolean validateMinAmount() {

        if (minAmount > 0) {

            int assigned_amount = 0;

            if (isNotBlank(amountInput.getText().toString().trim())) {
                assigned_amount = Integer.parseInt(amountInput.getText().toString());
            }

            if (assigned_amount < minAmount) {

                String errorText = "Minimum Amount " + minAmount;

                amountLayout.setError(errorText);

                focusView(amountInput);

                return false;
            } else {
                amountLayout.setErrorEnabled(false);
            }

        } else {
            if (!isNotBlank(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");

                focusView(amountInput);

                return false;
            }

            // Reached only with non-blank digits, so this rejects inputs such as 0 or 000.
            if (Integer.parseInt(amountInput.getText().toString()) <= 0) {
                amountLayout.setError("Enter valid Amount");

                focusView(amountInput);

                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the maximum check there is no zero guard: with minNumberLength 1, an empty field
     * shows "Minimum 1 digit".
     */
    private boolean validateMinNumberLength() {
        if (numberInput.getText().toString().length() < minNumberLength) {
            numberLayout.setError("Minimum " + minNumberLength + " digit");

            focusView(numberInput);

            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Sends the validated request. All request fields are packed into a HashMap, whose toString
     * text (for example {KEY_AMOUNT=100, ...}, key order unspecified) is encrypted and encoded
     * into encryptedPayload. Only userKey, deviceId and that payload travel as POST parameters;
     * the server reply is decrypted and dispatched on its success code.
     */
    private void submitRequest() {

        final Map<String, String> dataparams = new HashMap<>();
        dataparams.put("KEY_USERID", String.valueOf(userId));
        dataparams.put("KEY_USERNAME", userName);
        dataparams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataparams.put("KEY_SERVICE", String.valueOf(serviceId));
        dataparams.put("KEY_NUMBER", number);
        dataparams.put("KEY_AMOUNT", amount);
        dataparams.put("KEY_TYPE", typeCode);
        // The same -2 values are passed for country and operator when lookupRate reads the rate
        // table.
        dataparams.put("KEY_COUNTRY", "-2");
        dataparams.put("KEY_OPERATOR", "-2");
        dataparams.put("KEY_PIN", pin);
        dataparams.put("KEY_NID", nid);
        dataparams.put("KEY_SENDER", senderName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // If encryption throws, a toast shows the exception and execution goes on, so the
            // request below is still sent with whatever encryptedPayload held before.
            encryptedPayload = CryptoHelper.encode(cryptoHelper.encrypt(dataparams.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(),
                    Toast.LENGTH_LONG).show();
        }

        // Shown before queuing; the success, parse-failure and network-error paths each dismiss
        // it.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                serverUrl + "/request", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The response body is itself encrypted; any decrypt or JSON failure lands in
                    // the catch below and shows the exception text.
                    String decryptedText = new String(cryptoHelper.decrypt(response));

                    JSONObject jObj = new JSONObject(decryptedText);

                    // Codes: 1 success, 0 a server message, 2 timeout, 3 blocked IP; any other
                    // value is handled like a timeout.
                    int requestStatus = jObj.getInt("success");

                    Intent mainIntent;
                    if (requestStatus == 1) {
                        // On success the message still comes from the error key.
                        String statusMessage = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();

                        // Any saved copy of the number is deleted before it is saved again below.
                        // This only checks the list loaded in onCreate.
                        if (suggestionArray != null) {

                            for (String word : suggestionArray) {
                                if (word.equals(number)) {
                                    dbHelper.deleteNumber(word);
                                }
                            }
                        }

                        // The count is taken after the deletion above, so a resubmitted number
                        // does not push the list over its bound.
                        Cursor recentCursor = dbHelper.getSavedNumbers();
                        if (recentCursor.getCount() > 0) {
                            while (recentCursor.moveToNext()) {
                                String recentText = recentCursor.getString(0);
                                recentNumbers.add(recentText);
                            }

                            recentNumberArray = recentNumbers.toArray(new String[recentNumbers.size()]);

                            recentCount = recentNumberArray.length;
                        }

                        // Keep the stored number history bounded by dropping the oldest entry
                        if (recentCount > 49) {
                            // Example: with 50 saved rows, recentCount is 50, so one row (index 0)
                            // is deleted before one is saved.
                            dbHelper.deleteNumber(recentNumberArray[0]);
                        }

                        dbHelper.saveNumber(number);

                        mainIntent = new Intent(NewRequestMBankingActivity0.this, SecondActivity.class);
                        mainIntent.putExtra("KEY_userKey", userKey);
                        // Clearing the task leaves no way back to this screen with the back
                        // button.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);

                    } else if (requestStatus == 0) {
                        String statusMessage = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_LONG).show();

                    } else if (requestStatus == 2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();

                        // Timeout, blocked IP and unknown codes all clear the task and start
                        // FakeActivity without passing userKey.
                        mainIntent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else if (requestStatus == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();

                        mainIntent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();

                        mainIntent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(),
                            Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network-level failures never reach decryption; the dialog is closed and the
                // Volley error text is shown.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Only these three values are outer form fields; everything else is inside
                // KEY_DATA.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedPayload);
                return params;
            }

        };

        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Timeout 120000 ms and no retry, so a slow call never reaches the server twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new queue is created on each submit. The retry policy set above means one attempt with
        // a 120-second timeout.
        requestQueue.add(strReq);
    }

    /**
     * Shows the number, amount, partner name and computed cost in a dialog that only its buttons
     * can close. Whether the next step is the PIN dialog or the submit depends only on the three
     * flags, before showPinDialog applies its amount threshold.
     */
    private void showConfirmDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        // These locals shadow the fields number and amount, hence this.number and this.amount
        // below.
        TextView number = (TextView) dialog.findViewById(R.id.text_number);
        TextView amount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView type = (TextView) dialog.findViewById(R.id.text_type);
        TextView cost = (TextView) dialog.findViewById(R.id.text_cost);
        Button confirmBtn = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

        number.setText(this.number);
        amount.setText(this.amount);
        type.setText(typeName);
        // The double is printed unrounded, for example 985.0.
        cost.setText(String.valueOf(totalCost));

        if (pinRequired == 1 || nidRequired == 1 || nidNameRequired == 1) {
            confirmBtn.setText("Next");
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (pinRequired == 1 || nidRequired == 1 || nidNameRequired == 1) {
                    showPinDialog();
                } else {
                    // Uses the connectivity value from onCreate, so a connection lost since then
                    // is not detected here.
                    if (online) {
                        submitRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for the extra values the service requires. The PIN row appears when pinRequired is 1.
     * The NID and sender-name rows appear only when the flag is 1 and the amount exceeds 4999, so
     * 5000 shows them and 4999 does not. Each field's Done/Next key moves to the next visible
     * field, or presses confirm from the last one.
     */
    private void showPinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pinLayoutDialog = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout nidLayoutDialog = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderLayoutDialog = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderInput = (EditText) dialog.findViewById(R.id.et_NID_name);
        final Button confirmBtn = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Accepts digits only, with no sign and no decimal point.
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinInput.requestFocus();

        // amount was set by lookupRate from already validated digits, so it parses here.
        final int amountValue = Integer.parseInt(amount);

        if (pinRequired == 1) {
            pinLayoutDialog.setVisibility(View.VISIBLE);

            // The non-short-circuit & evaluates both sides; for these boolean operands the result
            // is the same as with &&.
            if ((amountValue > 4999) & (nidRequired == 1)) {

                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            nidInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

            } else {

                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            confirmBtn.performClick();
                            return true;
                        }
                        return false;
                    }
                });

            }
        }

        if ((amountValue > 4999) & (nidRequired == 1)) {
            nidLayoutDialog.setVisibility(View.VISIBLE);

            // The amount test repeats the enclosing condition; only nidNameRequired decides
            // whether NID hands focus to the sender field or presses confirm.
            if ((amountValue > 4999) & (nidNameRequired == 1)) {

                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            senderInput.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });

            } else {

                nidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            confirmBtn.performClick();
                            return true;
                        }
                        return false;
                    }
                });

            }
        }

        if ((amountValue > 4999) & (nidNameRequired == 1)) {
            senderLayoutDialog.setVisibility(View.VISIBLE);

            senderInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        confirmBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Copies only the values whose rows were shown; the others keep their previous contents.
        // No emptiness check is made, so an empty field is sent as an empty string.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pinRequired == 1) {

                    pin = pinInput.getText().toString();
                }

                if ((amountValue > 4999) & (nidRequired == 1)) {

                    nid = nidInput.getText().toString();
                }

                if ((amountValue > 4999) & (nidNameRequired == 1)) {

                    senderName = senderInput.getText().toString();
                }

                dialog.dismiss();

                if (online) {
                    submitRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on each tap of the request button. It loads the service's requirement flags and limit
     * JSON, reads the chosen partner, applies per-type amount limits and runs the four validators
     * in order. It then matches the number's longest stored prefix, reads the rate row and
     * computes totalCost before opening the confirm dialog. Any failed step returns early with a
     * message on the field or a toast.
     */
    private void lookupRate() {

        Cursor limitsCursor = dbHelper.getServiceOptions(String.valueOf(serviceId));
        if (limitsCursor.getCount() > 0) {

            // If several rows come back, the last one wins.
            while (limitsCursor.moveToNext()) {
                pinRequired = limitsCursor.getInt(0);
                nidRequired = limitsCursor.getInt(1);
                nidNameRequired = limitsCursor.getInt(2);
                limitsJson = limitsCursor.getString(3);

            }
        } else {
            // Only a toast is shown; the method goes on with the flag and limit values already in
            // the fields.
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }

        // Mirrors the split in onCreate: more than three partners use the spinner, which is
        // indexed in the same order as partnerIds.
        if (partnerIdList.size() > 3) {

            int selectedIndex = partnerSpinner.getSelectedItemPosition();
            typeId = partnerIds[selectedIndex];
            partnerName = partnerNames[selectedIndex];
        } else {

            // Radio button ids were set to partner ids in onCreate, so the checked id is the type
            // id itself. With no partners, the group is empty and this returns -1.
            typeId = radioGroup.getCheckedRadioButtonId();
            if (typeId == -1) {
                Toast.makeText(getApplicationContext(), "Select Partner.", Toast.LENGTH_SHORT).show();
                return;
            }
            partnerName = ((RadioButton) radioLayout.findViewById(typeId)).getText().toString();
        }

        typeCode = String.valueOf(typeId);
        typeName = partnerName;

        // Text of four characters or fewer, such as {}, is treated as having no limits. minAmount
        // and maxAmount are not reset, so they keep values from an earlier tap (0 on the first).
        if (limitsJson.length() > 4) {

            try {

                JSONObject jObject = new JSONObject(limitsJson);

                // A per-type entry wins over the -1 entry, which serves every type. Example:
                // {"-1":{"min":10,"max":5000}} gives min 10 and max 5000 to any type without its
                // own key. An entry missing either key changes nothing.
                if (jObject.has(String.valueOf(typeId))) {

                    JSONObject jObject2 = jObject.optJSONObject(String.valueOf(typeId));

                    if (jObject2.has("min") && jObject2.has("max")) {

                        minAmount = jObject2.getInt("min");
                        maxAmount = jObject2.getInt("max");
                    }
                } else if (jObject.has("-1")) {

                    JSONObject jObject2 = jObject.optJSONObject("-1");

                    if (jObject2.has("min") && jObject2.has("max")) {

                        minAmount = jObject2.getInt("min");
                        maxAmount = jObject2.getInt("max");
                    }
                }


            } catch (Throwable t) {
                // Malformed JSON is only logged, leaving the limits as they were.
                System.out.println("Throwable =================>>> " + t);
            }

        }

        // Length checks run before amount checks and each returns at the first failure, so at most
        // one error is shown per tap.
        if (!validateMinNumberLength()) {
            return;
        }

        if (!validateMaxNumberLength()) {
            return;
        }

        if (!validateMinAmount()) {
            return;
        }

        if (!validateMaxAmount()) {
            return;
        }

        // Both values are captured only after validation passes; later dialogs and submitRequest
        // read these fields.
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();

        // Each tap matches afresh against this type's prefixes only; if none matches, matchedPrefix
        // is empty and the rate lookup finds no rate.
        matchedPrefix = "";
        prefixes.clear();
        Cursor prefixCursor = dbHelper.getPrefixes(String.valueOf(serviceId), typeCode);

        if (prefixCursor.getCount() > 0) {

            while (prefixCursor.moveToNext()) {
                String prefixText = prefixCursor.getString(0);
                prefixes.add(prefixText);
            }

            prefixArray = prefixes.toArray(new String[prefixes.size()]);

            int numberLength = number.length();
            boolean numMatched = false;

            String templateMobileNumber = number;

            // Find the longest stored prefix of the entered number
            for (int i = 0; (i < numberLength && !numMatched); i++) {

                // The last character is cut before the first comparison, so the full number is
                // never compared; lengths n-1 down to 0 are tried. Example: number 5551234 with
                // prefixes {55, 555} tries 555123, 55512, 5551, then matches 555.
                templateMobileNumber = templateMobileNumber.substring(0, templateMobileNumber.length() - 1);

                for (int j = 0; j < prefixArray.length; j++) {

                    if (prefixArray[j].equals(templateMobileNumber)) {
                        numMatched = true;
                        matchedPrefix = templateMobileNumber;
                        break;
                    }

                }

            }
        }

        // A row is looked up with the matched prefix, or with an empty prefix when nothing
        // matched.
        Cursor rateCursor = dbHelper.getRates(String.valueOf(serviceId), typeCode, matchedPrefix, "-2", "-2");
        if (rateCursor.getCount() > 0) {

            while (rateCursor.moveToNext()) {

                double rate = rateCursor.getDouble(0);
                double bonus = rateCursor.getDouble(1);
                double agentCommission = rateCursor.getDouble(2);
                int valueRestriction = rateCursor.getInt(3);
                // Example: rate 1.0, amount 1000, bonus 2, commission 0.5 gives rawCost 1000 and
                // totalCost 1000 - 20 + 5 = 985.0. If several rows come back, the last one sets
                // totalCost.
                double rawCost = rate * Integer.parseInt(amount);

                // Cost is the rated amount minus the bonus percentage plus the commission percentage
                totalCost = rawCost - (rawCost * bonus / 100) + (rawCost * agentCommission / 100);
            }

            // The confirm dialog opens only when at least one rate row exists.
            showConfirmDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the session values from MyPref and the service and preset values from the intent. It
     * builds the two tabs and the toolbar, then loads length rules, saved numbers and partners
     * from the database. Radio buttons are used for one to three partners and a spinner for more.
     * Finally it wires the request button to lookupRate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_mbanking_0);

        dbHelper = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        SharedPreferences sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userId = sharedPref.getInt("KEY_id", 0);
        // String preferences default to null when the key is absent.
        userName = sharedPref.getString("KEY_userName", null);
        userLevel = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        brand = sharedPref.getString("KEY_brand", null);
        serverUrl = sharedPref.getString("KEY_url", null);
        lockState = sharedPref.getInt("KEY_lock", 0);

        Intent mIntent = getIntent();
        userKey = mIntent.getStringExtra("KEY_userKey");
        serviceId = mIntent.getIntExtra("KEY_serviceId", 0);
        serviceName = mIntent.getStringExtra("KEY_serviceName");
        presetNumber = mIntent.getStringExtra("KEY_number");
        presetAmount = mIntent.getStringExtra("KEY_amount");

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lockState of 1 shows the secure icon; any other value shows the other one.
        if (lockState == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Home returns to SecondActivity with userKey and clears the task, like a
                // successful request does.
                Intent i = new Intent(NewRequestMBankingActivity0.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is read only here; the button and dialogs reuse this one value.
        online = networkChecker.isConnected();

        // Both objects are constructed with this activity and userKey and not kept in a field.
        new SessionTracker(this, userKey);

        new ActivityLogger(this, userKey);

        typeText = (TextView) findViewById(R.id.type_text);
        partnerSpinner = (Spinner) findViewById(R.id.spinnerType);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group_banking_type);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        numberInput = (AutoCompleteTextView) findViewById(R.id.input_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = (EditText) findViewById(R.id.input_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        flexiButton = (Button) findViewById(R.id.btn_flexi);
        numberLayout.setHint("Number");
        radioLayout = (LinearLayout) findViewById(R.id.layout_radio);
        partnerLayout = (LinearLayout) findViewById(R.id.layout_spring);

        // Both fields get the same watcher, which always shows the number field's length, even
        // when the amount changes.
        numberInput.addTextChangedListener(new MobileNumberWatcher(numberInput));
        amountInput.addTextChangedListener(new MobileNumberWatcher(amountInput));

        // Done/Next moves from number to amount, and from amount it presses the button, so the
        // keyboard follows the same path as a tap.
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    amountInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    flexiButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // If several rows come back, the last rule text is kept.
        Cursor lengthRulesCursor = dbHelper.getNumberRules(String.valueOf(serviceId));
        if (lengthRulesCursor.getCount() > 0) {

            while (lengthRulesCursor.moveToNext()) {
                lengthRulesJson = lengthRulesCursor.getString(0);
            }
        }

        // Four characters or fewer counts as no rule. If parsing fails, minNumberLength keeps its
        // default 0 and maxNumberLength stays 0.
        if (lengthRulesJson.length() > 4) {

            try {

                JSONObject jObject = new JSONObject(lengthRulesJson);

                if (jObject.has("min_len")) {
                    minNumberLength = jObject.getInt("min_len");
                } else {
                    minNumberLength = 1;
                }

                if (jObject.has("max_len")) {
                    maxNumberLength = jObject.getInt("max_len");
                }

            } catch (Throwable t) {
            }

        } else {
            minNumberLength = 1;
        }

        // A preset is applied only when the number is longer than 8 characters; the amount is
        // applied along with it.
        if (presetNumber.length() > 8) {
            numberInput.setText(presetNumber);
            amountInput.setText(presetAmount);
        }

        Cursor cursor = dbHelper.getSavedNumbers();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String numberText = cursor.getString(0);
                suggestions.add(numberText);
            }

            if (suggestions != null) {
                suggestionArray = suggestions.toArray(new String[suggestions.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.select_dialog_item, suggestionArray);

                // Suggestions appear only after five characters have been typed.
                numberInput.setThreshold(5);
                numberInput.setAdapter(adapter);
            }
        }

        // Both lists are cleared so they hold exactly this service's partners in row order.
        partnerIdList.clear();
        partnerNameList.clear();

        Cursor partnerCursor = dbHelper.getTypes(String.valueOf(serviceId));

        if (partnerCursor.getCount() > 0) {
            while (partnerCursor.moveToNext()) {
                int partnerId = partnerCursor.getInt(0);
                String partnerName = partnerCursor.getString(1);

                partnerIdList.add(partnerId);
                partnerNameList.add(partnerName);
            }
        }

        // One to three partners become radio buttons; four or more use the spinner branch; with
        // none, neither is built and lookupRate reports "Select Partner.".
        if (partnerIdList.size() > 0 && partnerIdList.size() < 4) {

            partnerIds = partnerIdList.toArray(new Integer[partnerIdList.size()]);
            partnerNames = partnerNameList.toArray(new String[partnerNameList.size()]);

            for (int i = 0; i < partnerIds.length; i++) {

                RadioButton radioButton = new RadioButton(NewRequestMBankingActivity0.this);

                // The partner id doubles as the view id, which lookupRate reads back as the type
                // id.
                radioButton.setId(partnerIds[i]);
                radioButton.setText(partnerNames[i]);

                // The partner with id 1 starts selected, else the first (after the loop). A single
                // partner is always selected and disabled.
                if (partnerIds[i] == 1) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                if (partnerIds.length == 1) {

                    radioButton.setChecked(true);
                    radioButton.setEnabled(false);
                }

                LinearLayout.LayoutParams lparam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

                lparam.setMargins(0, 0, 20, 0);
                radioGroup.addView(radioButton, lparam);
            }
            // When no partner has id 1, the first partner is checked so a type is always selected.
            if (radioGroup.getCheckedRadioButtonId() == -1) {
                radioGroup.check(partnerIds[0]);
            }
        } else if (partnerIdList.size() > 3) {

            partnerIds = partnerIdList.toArray(new Integer[partnerIdList.size()]);
            partnerNames = partnerNameList.toArray(new String[partnerNameList.size()]);

            radioLayout.setVisibility(View.GONE);
            partnerLayout.setVisibility(View.VISIBLE);
            typeText.setText("Select Partner : ");

            // The listener callbacks are empty; lookupRate reads getSelectedItemPosition and uses
            // it as an index into partnerIds, which shares the adapter's order.
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, partnerNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(adapter);

        }

        flexiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (online) {
                    lookupRate();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Replaces the number field's hint with a live character count of the number field, for
     * example "Mobile Number         11". The initial hint "Number" is replaced on the first edit
     * of either field.
     */
    private class MobileNumberWatcher implements TextWatcher {

        /**
         * The view argument is ignored; the watcher always reads numberInput.
         */
        private MobileNumberWatcher(View view) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            numberLayout.setHint("Mobile Number         " + String.valueOf(numberInput.getText().toString().length()));
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Left empty because the spinner position is read when the button is tapped.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
