/*
 * Shows a paged list of past recharge requests in a RecyclerView and lets the user act on any row:
 * repeat it, print a receipt on a paired Bluetooth printer, share it as text, view its details, or
 * ask the server to resend or cancel it. The constructor reads session and server settings from
 * shared preferences, attaches a load-more scroll listener and starts a background connect to the
 * saved printer. A repeat runs showNumberRechargeDialog, then prepareTransaction (validation and
 * rate lookup), showConfirmDialog, an optional showPinDialog, and finally sendTransactionRequest,
 * which posts the data through Volley. Dialog views, the entered values and encryptedData live in
 * adapter fields shared by every holder, so each step reads whatever the most recent tap and
 * dialog wrote.
 */
package global.topup.EazyTop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Uses the raw RecyclerView.Adapter type, so onCreateViewHolder and onBindViewHolder work with the
 * base ViewHolder and cast by instanceof; view type 1 is a history row and 0 is the loading
 * footer.
 */
public class RechargeHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Joined in the constructor with the external storage root and the package name, giving
     * "<root>/Android/data/<package>/images", where onBindViewHolder looks for per-service icons.
     */
    private final static String EXTERNAL_PATH = "/Android/data/";
    private final static String IMAGE_FOLDER = "/images";
    Context context;
    String imageFolder;

    private ProgressDialog progressDialog;
    /**
     * The constructor replaces this with the caller's list and keeps the same reference, so rows
     * the caller adds show up after a notify call. A null entry stands for the loading footer row.
     */
    private ArrayList<HistoryItem3> items = new ArrayList<>();
    /**
     * Called from the scroll listener when the end of the list is near; it may stay null, in which
     * case nothing is loaded but isLoading still turns true.
     */
    private OnLoadMoreListener loadMoreListener;
    /**
     * Latch for load-more: set true once the listener fires and cleared only by resetLoading, so
     * each page triggers one callback however much the user scrolls.
     */
    private boolean isLoading;
    private int lastVisiblePosition, totalItemCount;
    /**
     * How close the last visible row may come to the end before more rows are requested; see the
     * worked case in the scroll listener.
     */
    private int loadThreshold = 5;
    DatabaseHelper database;
    NetworkChecker networkChecker;
    SharedPreferences sharedpreferences;
    /**
     * Cost of the pending recharge, written by prepareTransaction from the last matching rate row
     * and shown by showConfirmDialog rounded to two places.
     */
    double totalCost;
    /**
     * Service flags and limits filled by prepareTransaction from the database. minAmount and
     * maxAmount are only overwritten when the service config has both "min" and "max" for the
     * chosen type or for "-1", so otherwise they keep the values from an earlier attempt; a
     * maxDigits of 0 turns the length cap off.
     */
    int pinFlag, nidFlag, senderFlag, minAmount, maxAmount, maxDigits;
    /**
     * Parallel lists rebuilt each time the recharge dialog opens: index i of typeIds is the type
     * whose label is at index i of typeNames.
     */
    private List<Integer> typeIds = new ArrayList<>();
    private List<String> typeNames = new ArrayList<>();
    RadioButton typeRadio;
    /**
     * Array copies of typeIds and typeNames. Each radio button's view id is the type id itself,
     * which lets prepareTransaction read the chosen type straight from getCheckedRadioButtonId.
     */
    Integer[] radioIds;
    /**
     * Prefixes allowed for the chosen service and type, loaded only when the country is "-2";
     * prefixes holds the array form searched in prepareTransaction.
     */
    private List<String> prefixList = new ArrayList<String>();
    /**
     * Filled from the saved-number table after a successful request; savedNumbers is its array
     * form and recentCount its length, used to cap how many numbers are stored.
     */
    private List<String> historyNumbers = new ArrayList<String>();
    String[] radioLabels, prefixes, savedNumbers;
    /**
     * Views of the current recharge dialog. They are set by showNumberRechargeDialog and read by
     * the validators, NumberTextWatcher and focusWithSoftInput, which sit at adapter level and so
     * always act on the dialog opened last.
     */
    View dialogView;
    AlertDialog dialog;
    TextInputLayout amountLayout, numberLayout;
    AutoCompleteTextView numberInput;
    EditText  amountInput;
    RadioGroup typeGroup;

    /**
     * Saved numbers offered as autocomplete in the number field; numberSuggestions is the array
     * given to the ArrayAdapter and is also scanned after a successful request to remove a number
     * before it is saved again.
     */
    private List<String> suggestionList = new ArrayList<String>();
    String[] numberSuggestions;
    int recentCount = 0;

    /**
     * Session key copied from HistoryFlexiActivity.userKey in the constructor; it goes in the form
     * body of every request and into the extras of the history and mobile banking screens started
     * from here.
     */
    String userKey = "";
    String deviceId = "";
    /**
     * Country and operator of the row tapped last; HistoryViewHolder writes them on each tap and
     * prepareTransaction may replace both with "-2".
     */
    String operatorId = "";
    String countryId = "";
    String typeName = "";
    String pin = "";
    String nid = "";
    String senderName = "";
    /**
     * Prefix matched from the entered number, "-1" when the country is not "-2", or empty when no
     * prefix matches; passed to getRates.
     */
    String operatorPrefix = "";
    String serverUrl = "";
    /**
     * JSON text from the service options row, keyed by type id with "-1" as a fallback key, each
     * value holding "min" and "max" amounts.
     */
    String serviceConfig = "";
    String currency = "";
    String encryptedData = "";
    /**
     * Connection state captured once in the constructor; the confirm step tests this snapshot, not
     * the live network.
     */
    Boolean hasInternet = false;
    String companyAddress = "";
    String companyName = "";
    String operatorFullName = "";
    String prefName = "MyPref";
    String userName = "";
    /**
     * Last rule JSON read for the service, with optional "min_len" and "max_len" for the number.
     */
    String validationRules = "";
    int userId;
    int userType;
    /**
     * Minimum number length, 1 by default so an empty number fails validateMinDigits; reset to 1
     * whenever a rule lacks "min_len".
     */
    int minDigits=1;

    /**
     * Holder for the footer row with a spinner, created for view type 0 when the items entry is
     * null.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Inner rather than static, so its dialogs and requests read and write the adapter's shared
     * fields and use its database, context and progress dialog.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Item last bound to this holder by onBindViewHolder; the click listener reads it at tap
         * time, so a recycled holder always acts on the row it currently shows.
         */
        public HistoryItem3 item;
        public TextView tvNumber;
        public TextView tvAmount;
        public TextView tvCost;
        public TextView tvBalance;
        public TextView tvTransactionId;
        public TextView tvTime;
        public TextView tvStatus;
        /**
         * Status code of the item: 0 pending, 1 process, 2 failed, 3 and 5 cancel, 4 complete,
         * matching the labels used in the list and in the details dialog.
         */
        int serviceId, status;
        public String type = "", serviceName = "", posId = "", sender = "", number = "", amount = "",
                cost = "", trxId = "", updateTime = "", ip = "", reqTime = "", referId,countryName  = "",
                categoryId = "",operatorName ="";
        /**
         * Labels of the action menu for the current tap; the menu callback compares the chosen
         * label by its text, so the labels here and in the checks must match exactly.
         */
        public String[] actions = null;
        public LinearLayout imageLayout;
        public ImageView historyImage;

        public HistoryViewHolder(View view) {
            super(view);
            imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            historyImage = (ImageView) view.findViewById(R.id.image_history);
            tvNumber = (TextView) view.findViewById(R.id.tv_number);
            tvAmount = (TextView) view.findViewById(R.id.tv_amount);
            tvCost = (TextView) view.findViewById(R.id.tv_cost);
            tvBalance = (TextView) view.findViewById(R.id.tv_bal);
            tvTransactionId = (TextView) view.findViewById(R.id.tv_tId);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvStatus = (TextView) view.findViewById(R.id.tv_status);

            // Every tap copies the bound item's fields into this holder before building the menu,
            // so all later steps (dialogs, print, share, requests) work from a snapshot of that
            // row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    type = item.getType();
                    serviceName = item.getServiceName();
                    posId = item.getPosId();
                    sender = item.getSender();
                    number = item.getNumber();
                    amount = item.getAmount();
                    cost = item.getCost();
                    trxId = item.getTrxId();
                    updateTime = item.getUpdateTime();
                    ip = item.getIp();
                    reqTime = item.getReqTime();
                    serviceId = item.getServiceId();
                    status = item.getStatus();
                    referId = item.getReferId();
                    categoryId = item.getCategoryId();
                    // countryId and operatorId are adapter fields, not holder fields, so this tap
                    // overwrites the values left by any earlier row.
                    countryId = item.getCountryCode();
                    countryName = item.getCountryName();
                    operatorId = item.getOperatorCode();
                    operatorName = item.getOperatorName();

                    // Gives the dialogs and the receipt a readable operator label when the item
                    // has none, blank text, or the literal "null".
                    if (!isValidValue(operatorName)) operatorName = "Unknown";

                    // Statuses 3, 4 and 5 (cancel or complete) get four actions; 0, 1 and 2 also
                    // get Resend and Cancel. For example a row with status 4 lists Send, Print,
                    // Share and View Details.
                    if (status > 2) {
                        actions = new String[]{"Send", "Print", "Share", "View Details"};
                    }
                    else {
                        actions = new String[]{"Send", "Print", "Share", "Resend", "Cancel", "View Details"};
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Actions");
                    // Each check below tests the label at the chosen index; the checks are not
                    // else-linked, but only one label can match.
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (actions[which].equals("Send")) {

                                // categoryId must hold an integer. Category 6 opens the mobile
                                // banking screen prefilled with this row's service, country,
                                // number and amount instead of the recharge dialog.
                                if (Integer.parseInt(categoryId) == 6) {
                                    Intent sendIntent = new Intent(context, NewRequestMBankingActivity0.class);
                                    sendIntent.putExtra("KEY_userKey", userKey);
                                    sendIntent.putExtra("KEY_serviceId", serviceId);
                                    sendIntent.putExtra("KEY_serviceName", serviceName);
                                    sendIntent.putExtra("KEY_countryId", String.valueOf(countryId));
                                    sendIntent.putExtra("KEY_catId", categoryId);
                                    sendIntent.putExtra("KEY_number", number);
                                    sendIntent.putExtra("KEY_amount", amount);
                                    context.startActivity(sendIntent);

                                } else {
                                    // Any other category repeats the recharge in a dialog
                                    // prefilled with the row's number, amount and type.
                                    showNumberRechargeDialog();
                                }
                            }


                            if (actions[which].equals("Print")) {
                                printReceipt();
                            }

                            if (actions[which].equals("Share")) {
                                shareDetails();
                            }

                            if (actions[which].equals("View Details")) {
                                showDetailsDialog();
                            }

                            if (actions[which].equals("Resend")) {
                                // The action word travels to the server inside the encrypted
                                // payload under KEY_ACTION.
                                sendRequestAction("resend");
                            }

                            if (actions[which].equals("Cancel")) {
                                sendRequestAction("cancel");
                            }
                        }
                    });
                    builder.create().show();
                }
            });
        }

        /**
         * Builds the repeat-recharge dialog. Types come fresh from the database for this service,
         * the row's number and amount are prefilled, and the OK button is wired after show so that
         * failed validation keeps the dialog open.
         */
        private void showNumberRechargeDialog() {
            typeIds.clear();
            typeNames.clear();

            // Column 0 is the type id and column 1 its label. An empty cursor leaves both lists
            // empty and adds no radio buttons, so prepareTransaction will stop at "Select Type.".
            Cursor typeCursor = database.getTypes(String.valueOf(serviceId));
            if (typeCursor.getCount() > 0) {
                while (typeCursor.moveToNext()) {
                    int typeId = typeCursor.getInt(0);
                    String typeName = typeCursor.getString(1);

                    typeIds.add(typeId);
                    typeNames.add(typeName);
                }
            }


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_number_recharge, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setCancelable(false);

            TextView optName = (TextView) dialogView.findViewById(R.id.opt_name);
            optName.setText(countryName +" > "+ operatorName);

            typeGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);
            if (typeIds.size() > 0) {
                radioIds = typeIds.toArray(new Integer[typeIds.size()]);
                radioLabels = typeNames.toArray(new String[typeNames.size()]);

                // One radio button per type. The row's own type is preselected by label: with
                // types (3, "Prepaid") and (4, "Postpaid") and a row type of "Postpaid", the
                // button with id 4 starts checked.
                for (int i = 0; i< radioIds.length; i++){

                    typeRadio = new RadioButton(context);
                    typeRadio.setTextSize(11);
                    typeRadio.setTextColor(context.getResources().getColor(R.color.navigationBarColor));
                    // Using the type id as view id ties the selection to the type;
                    // prepareTransaction later finds this button with
                    // dialogView.findViewById(selectedTypeId).
                    typeRadio.setId(radioIds[i]);
                    typeRadio.setText(radioLabels[i]);

                    if(radioLabels[i].equals(type)){
                        typeRadio.setChecked(true);
                    }
                    else {
                        typeRadio. setChecked(false);
                    }

                    // With only one type there is nothing to choose, so that button is checked and
                    // locked.
                    if (radioIds.length == 1) {
                        typeRadio. setChecked(true);
                        typeRadio. setEnabled(false);
                    }

                    RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    radioParams.setMargins(0,0,20,0);
                    typeGroup.addView(typeRadio, radioParams);

                }
            }

            numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
            numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
            // Digits only: DigitsKeyListener with sign and decimal both false accepts just 0 to 9.
            numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The watcher always reports the length of numberInput in the number hint, whichever
            // field it is attached to.
            numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
            numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

            amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);
            amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
            amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            amountInput.addTextChangedListener(new NumberTextWatcher(amountInput));
            amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

            // Prefilled from the tapped row; setText also fires the watchers, so the hint shows
            // the length right away.
            numberInput.setText(number);
            amountInput.setText(amount);
            TextView customNote = (TextView) dialogView.findViewById(R.id.tv_custom_amount_note);
            customNote.setText("[ Make sure given amount is valid. ]");

            suggestionList.clear();

            // Column 0 holds each saved number. The dropdown appears once five characters are
            // typed, using the system select_dialog_item layout.
            Cursor suggestionCursor = database.getSavedNumbers();
            if (suggestionCursor.getCount() > 0) {
                while (suggestionCursor.moveToNext()) {
                    String option = suggestionCursor.getString(0);
                    suggestionList.add(option);
                }


                if (suggestionList != null) {
                    numberSuggestions = suggestionList.toArray(new String[suggestionList.size()]);
                    ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, numberSuggestions);
                    numberInput.setThreshold(5);
                    numberInput.setAdapter(autoCompleteAdapter);
                }
            }


            // Keyboard Next or Done on the number moves focus to the amount; on the amount it runs
            // the same checks as the OK button.
            numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        amountInput.requestFocus();
                        return true;
                    }
                    return false;
                }
            });

            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        prepareTransaction();
                        return true;
                    }
                    return false;
                }
            });

            // The listener here makes the builder create the button; it is replaced after show
            // because the builder's listener always closes the dialog, while the replacement
            // leaves it open when validation fails.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // The negative button closes the dialog and asks for the keyboard to stay hidden.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.cancel();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            // Stored in the adapter field so prepareTransaction can cancel it and
            // focusWithSoftInput can change its window.
            dialog = builder.create();
            dialog.show();
            // getButton only returns the button once the dialog is shown, so this must come after
            // show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prepareTransaction();
                }
            });


        }


        /**
         * Shows the tapped row in an untitled, non-cancelable dialog; it closes only through its
         * buttons.
         */
        private void showDetailsDialog() {
            Dialog detailsDialog = new Dialog(context);
            detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detailsDialog.setContentView(R.layout.dialog_details_flexi);
            detailsDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            detailsDialog.setCancelable(false);
            detailsDialog.show();

            // The window is resized after show to full width with height fitted to content,
            // replacing the full-screen size set above.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = detailsDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            TextView tvService = (TextView) detailsDialog.findViewById(R.id.tv_service);
            TextView tvSender = (TextView) detailsDialog.findViewById(R.id.tv_sender);
            TextView tvNumber = (TextView) detailsDialog.findViewById(R.id.tv_number);
            TextView tvAmount = (TextView) detailsDialog.findViewById(R.id.tv_amount);
            TextView tvType = (TextView) detailsDialog.findViewById(R.id.tv_type);
            TextView tvCost = (TextView) detailsDialog.findViewById(R.id.tv_cost);
            TextView tvStatus = (TextView) detailsDialog.findViewById(R.id.tv_status);
            TextView tvTime = (TextView) detailsDialog.findViewById(R.id.tv_req_time);
            TextView tvDate = (TextView) detailsDialog.findViewById(R.id.tv_date);
            TextView tvTId = (TextView) detailsDialog.findViewById(R.id.tv_tid);
            TextView tvIp = (TextView) detailsDialog.findViewById(R.id.tv_ip);

            Button btnClose = (Button) detailsDialog.findViewById(R.id.btn_close);
            Button btnPrint = (Button) detailsDialog.findViewById(R.id.btn_print);
            Button btnSend = (Button) detailsDialog.findViewById(R.id.btn_send);

            tvService.setText(serviceName+" Request Details");
            tvSender.setText(sender);
            tvNumber.setText(number);
            tvAmount.setText(amount);
            tvType.setText(type);
            tvCost.setText(cost);
            tvTime.setText(reqTime);
            tvDate.setText(updateTime);
            tvTId.setText(trxId);
            tvIp.setText(ip);

            // Status text and color follow the list's mapping; a code outside 0 to 5 leaves the
            // layout's default text.
            if (status == 0) {
                tvStatus.setText("Pending");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }

            if (status == 1) {
                tvStatus.setText("Process");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if (status == 2) {
                tvStatus.setText("Failed");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }

            if (status == 3 || status == 5) {
                tvStatus.setText("Cancel");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }

            if (status == 4) {
                tvStatus.setText("Complete");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }


            // set actions for the buttons--------------------------
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsDialog.dismiss();
                }
            });

            btnPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsDialog.dismiss();
                    printReceipt();
                }
            });

            // The send button in this dialog shares the text summary; it does not repeat the
            // recharge.
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsDialog.dismiss();
                    shareDetails();
                }
            });

        }

        /**
         * Asks the server to resend or cancel the request whose refer id is on this row. The
         * fields are flattened with Map.toString, so the plain text looks like {KEY_ACTION=cancel,
         * ...} in hash order, and passed through CryptoHelper before the request is queued.
         */
        private void sendRequestAction(String action) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("KEY_USERNAME", userName);
            params.put("KEY_USERLEVEL", String.valueOf(userType));
            params.put("KEY_REQID", referId);
            params.put("KEY_ACTION", action);

            // getParams() reads encryptedData when the request is built for sending, so it has to be set
            // before the request is queued. The field is shared by all holders, so the last value
            // written is the one sent.
            encryptedData = "";
            try {
                CryptoHelper helper = new CryptoHelper();
                encryptedData = CryptoHelper.encode(helper.encrypt(params.toString()));
            } catch (Exception ex) {
                // If encryption throws, the toast shows the error and the request is still sent
                // with encryptedData empty.
                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
            }



            // One progress dialog belongs to the adapter; every outcome below dismisses it.
            progressDialog.show();
            // The /req_action reply is parsed as plain JSON, while /request replies are decrypted
            // first.
            Request<String> request = new StringRequest(Request.Method.POST, serverUrl + "/req_action",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                JSONObject obj = new JSONObject(response);
                                int success = obj.getInt("success");

                                // The "success" code picks the outcome: 1 shows the server message
                                // (sent under "error") and starts HistoryFlexiActivity with empty
                                // filters, 0 only shows the message, and 2, 3 or any other code go
                                // to FakeActivity on a new cleared task.
                                if (success == 1) {
                                    String message = obj.getString("error");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(context, HistoryFlexiActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    intent.putExtra("KEY_number", "");
                                    intent.putExtra("KEY_from", "");
                                    intent.putExtra("KEY_to", "");
                                    intent.putExtra("KEY_service", "");
                                    context.startActivity(intent);


                                } else if (success == 0) {
                                    String message = obj.getString("error");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                } else if (success == 2) {
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else if (success == 3) {
                                    Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                }

                            } catch (Exception e) {
                                // A reply that is not JSON or has no integer "success" ends here
                                // with the parse error shown.
                                progressDialog.dismiss();
                                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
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
            // A new RequestQueue is created for each call.
            RequestQueue rQueue = Volley.newRequestQueue(context);
            // Two-minute timeout and zero retries, so Volley posts the action at most once; a
            // timeout goes to onErrorResponse.
            request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rQueue.add(request);
        }

        /**
         * Builds a plain-text summary and opens the system share chooser. The TRXID line is added
         * only when the id is longer than three characters: "TX1" is left out, "TX1234" is kept.
         */
        private void shareDetails() {
            StringBuilder detailsBuilder = new StringBuilder();
            detailsBuilder.append(companyName);
            detailsBuilder.append("\nNumber: "+number);
            detailsBuilder.append("\nAmount: "+amount);
            detailsBuilder.append("\nType: "+type);
            detailsBuilder.append("\nRefer ID: "+referId);
            if (trxId.length() > 3) detailsBuilder.append("\nTRXID: "+trxId);
            detailsBuilder.append("\nReq Time: "+reqTime);
            detailsBuilder.append("\nUpdate Time: "+updateTime);

            String messageTitle = "Share";
            String messageBody = detailsBuilder.toString();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            context.startActivity(Intent.createChooser(sendIntent, messageTitle));
        }


        /**
         * Writes a receipt to the Bluetooth stream opened by connectPrinter. Each line sends an
         * alignment and a text-size command and then the text; any write failure stops the receipt
         * where it is and shows the same toast as having no printer, so part of a receipt may
         * already be printed.
         */
        private void printReceipt() {
            if (printerStream != null) {
                Toast.makeText(context, "Printing...", Toast.LENGTH_SHORT).show();
                // 12-hour pattern with an AM/PM marker; the time printed is when the receipt is
                // made, not when the request was.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

       // initialize date object
                Date date = new Date();
                try {

                    printerStream.write("\n".getBytes());
                    printerStream.write(PrinterCommands.ALIGN_CENTER);
                    printerStream.write(PrinterCommands.TEXT_LARGE);
                    printerStream.write(companyName.getBytes());
                    printerStream.write("\n".getBytes());

                    if (isValidValue(companyAddress)) {
                        printerStream.write(PrinterCommands.ALIGN_CENTER);
                        printerStream.write(PrinterCommands.TEXT_NORMAL);
                        printerStream.write(companyAddress.getBytes());
                        printerStream.write("\n".getBytes());
                    }

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("Date & Time: " + dateFormat.format(date)).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("POS ID: " + posId).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("Operator Name: " + operatorFullName).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    // categoryId must parse as an integer; category 6 prints the mobile banking
                    // heading and any other the recharge heading.
                    if(Integer.parseInt(categoryId) == 6){
                        printerStream.write("Details of Mobile Banking".getBytes());
                    }
                    else{
                        printerStream.write("Details of Recharge".getBytes());
                    }


                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(operatorName.getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(number.getBytes());

                    printerStream.write("\n".getBytes());
                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(type.getBytes());

                    printerStream.write("\n".getBytes());
                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("Amount: " + amount).getBytes());

                    printerStream.write("\n".getBytes());
                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("Refer ID: " + referId).getBytes());

                    printerStream.write("\n".getBytes());
                    // Same three-character rule as in shareDetails.
                    if (trxId.length() > 3) {
                        printerStream.write(PrinterCommands.ALIGN_LEFT);
                        printerStream.write(PrinterCommands.TEXT_NORMAL);
                        printerStream.write(("TRXID: " + trxId).getBytes());
                        printerStream.write("\n".getBytes());
                    }

                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write(("Update Time: " + updateTime).getBytes());

                    printerStream.write("\n".getBytes());
                    printerStream.write(PrinterCommands.ALIGN_LEFT);
                    printerStream.write(PrinterCommands.TEXT_NORMAL);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    // Three newlines end the receipt, feeding blank paper after the last rule.
                    printerStream.write("\n\n\n".getBytes());

                }
                catch (Exception e){

                    Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
                }

            }

            else {
                Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Checks the dialog input and works out the cost before confirmation. It loads the service
         * flags and amount config, reads the type and inputs, loads number-length rules, runs the
         * four validators in order, closes the dialog, resolves country and prefix, and looks up
         * the rate. Each failing step returns with a toast or a field error and leaves the dialog
         * open.
         */
        private void prepareTransaction() {
            // Columns 0 to 3 are the pin, nid and sender flags and the config JSON; with several
            // rows the last one wins.
            Cursor flagCursor = database.getServiceOptions(String.valueOf(serviceId));
            if (flagCursor.getCount() > 0) {

                while (flagCursor.moveToNext()) {
                    pinFlag = flagCursor.getInt(0);
                    nidFlag = flagCursor.getInt(1);
                    senderFlag = flagCursor.getInt(2);
                    serviceConfig = flagCursor.getString(3);

                }

            } else {
                Toast.makeText(context, "Service Not Available.", Toast.LENGTH_LONG).show();
                return;
            }

            // Copied to adapter fields because the confirm and PIN dialogs and the request read
            // them after this dialog is gone.
            numberText = numberInput.getText().toString();
            amountText = amountInput.getText().toString();

            int selectedTypeId = typeGroup.getCheckedRadioButtonId();
            // -1 is what RadioGroup returns when nothing is checked.
            if (selectedTypeId == -1) {
                Toast.makeText(context, "Select Type.", Toast.LENGTH_SHORT).show();
                return;
            }
            typeRadio = (RadioButton) dialogView.findViewById(selectedTypeId);
            typeName = typeRadio.getText().toString();
            typeId = String.valueOf(selectedTypeId);
            typeText = typeName;

            // Config text of four characters or fewer, such as "{}", is not parsed; the toast is
            // shown but validation still runs with the old limits.
            if (serviceConfig.length() > 4) {
                try {
                    JSONObject configObj = new JSONObject(serviceConfig);

                    // A type-specific entry wins over "-1". With config
                    // {"4":{"min":10,"max":1000}} and type 4, minAmount becomes 10 and maxAmount
                    // 1000; with type 3 and no "-1" key both keep their earlier values.
                    if (configObj.has(String.valueOf(selectedTypeId))) {
                        JSONObject valueObj = configObj.optJSONObject(String.valueOf(selectedTypeId));

                        if (valueObj.has("min") && valueObj.has("max")) {
                            minAmount = valueObj.getInt("min");
                            maxAmount = valueObj.getInt("max");
                        }

                    } else if (configObj.has("-1")) {
                        JSONObject valueObj = configObj.optJSONObject("-1");

                        if (valueObj.has("min") && valueObj.has("max")) {
                            minAmount = valueObj.getInt("min");
                            maxAmount = valueObj.getInt("max");
                        }

                    }

                } catch (Throwable t) {
                    // A malformed config is only printed; the limits keep their earlier values.
                    System.out.println("Throwable =================>>> " + t);
                }
            } else {
                Toast.makeText(context, "Service Configuration Wrong ", Toast.LENGTH_SHORT).show();
            }

            // validation rules

            Cursor validationCursor = database.getNumberRules(String.valueOf(serviceId));
            // Each rule row overwrites the lengths, so the last valid row decides; a row without
            // "max_len" leaves maxDigits unchanged.
            if (validationCursor.getCount() > 0) {
                while (validationCursor.moveToNext()) {

                    validationRules = validationCursor.getString(0);
                    if (validationRules.length() > 4) {
                        try {
                            JSONObject configObj = new JSONObject(validationRules);

                            if (configObj.has("min_len")) {
                                minDigits = configObj.getInt("min_len");
                            } else {
                                minDigits = 1;
                            }

                            if (configObj.has("max_len")) {
                                maxDigits = configObj.getInt("max_len");
                            }


                        } catch (Throwable t) {

                        }
                    }


                }
            }


            // Digits are checked before amounts; the first failure marks its field, focuses it and
            // returns.
            if (!validateMinDigits()) {
                return;
            }

            if (!validateMaxDigits()) {
                return;
            }

            if (!validateMinAmount()) {
                return;
            }

            if (!validateMaxAmount()) {
                return;
            }

            // Closed only after every check passes, so a failed check lets the user correct the
            // input in place.
            dialog.cancel();

            // find country
            Cursor countryCursor = database.getCountryCodes(String.valueOf(serviceId));
            // If any country row for the service is "-2", both country and operator become "-2"
            // and the rate is found by number prefix; otherwise they keep the tapped row's values.
            if (countryCursor.getCount() > 0) {
                while (countryCursor.moveToNext()) {
                    String optItem = countryCursor.getString(0);
                    if (optItem.equals("-2")) {
                        countryId = "-2";
                        operatorId = "-2";
                    }
                }
            }

            if (countryId.equals("-2")) {
                operatorPrefix = "";
                // Prefixes for this service and type; an empty result leaves operatorPrefix empty.
                Cursor prefixCursor = database.getPrefixes(String.valueOf(serviceId), typeId);
                if (prefixCursor.getCount() > 0) {
                    prefixList.clear();
                    while (prefixCursor.moveToNext()) {
                        String optItem = prefixCursor.getString(0);
                        prefixList.add(optItem);
                    }

                    prefixes = prefixList.toArray(new String[prefixList.size()]);
                    String tnumber = numberText;
                    boolean isOp = false;
                    int count = tnumber.length();

                    // This finds the longest leading part of the number that is a known prefix.
                    // Each pass drops one trailing digit and then compares, so the full number
                    // itself is never tried. For "01712345678" with prefix "017", the passes test
                    // "0171234567", "017123456" and so on, and stop at "017". If nothing matches,
                    // operatorPrefix stays empty and no rate is found.
                    for (int i = 0; i < count; i++) {
                        if (!isOp) {
                            tnumber = tnumber.substring(0, tnumber.length() - 1);
                            for (int j = 0; j < prefixes.length; j++) {
                                if (prefixes[j].equals(tnumber)) {
                                    operatorPrefix = tnumber;
                                    isOp = true;
                                    break;
                                }
                            }

                        }
                    }
                }

            } else {
                // Outside the "-2" case the rate is looked up with prefix "-1" and the row's own
                // country and operator.
                operatorPrefix = "-1";
            }


            // Column 0 is a rate, 1 a discount percent and 2 a charge percent; with several rows
            // the last one decides totalCost.
            Cursor rateCursor = database.getRates(String.valueOf(serviceId), typeId, operatorPrefix, countryId, operatorId);
            if (rateCursor.getCount() > 0) {
                while (rateCursor.moveToNext()) {
                    double rateA = rateCursor.getDouble(0);
                    double discountA = rateCursor.getDouble(1);
                    double chargeA = rateCursor.getDouble(2);
                    rateCursor.getInt(3);
                    // Worked example: amount 100, rate 1.0, discount 2 and charge 1 gives 100 - 2
                    // + 1 = 99. amountText has already passed the amount checks, so it holds
                    // digits.
                    double optCost = Integer.parseInt(amountText) * rateA;
                    totalCost = optCost - ((optCost * discountA) / 100) + ((optCost * chargeA) / 100);
                }

                // The confirm dialog opens only when a rate row exists; otherwise the recharge
                // dialog is already closed and only the toast remains.
                showConfirmDialog();
            } else {
                Toast.makeText(context, "Rate Not Available.", Toast.LENGTH_SHORT).show();
            }



        }



        /**
         * Shows country, operator, amount, type, number and cost for approval. "#.##" rounds to
         * two places and drops trailing zeros: 98.456 shows as "98.46", 98.0 as "98".
         */
        private void showConfirmDialog() {
            DecimalFormat df = new DecimalFormat("#.##");
            final Dialog confirmDialog = new Dialog(context);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setContentView(R.layout.dialog_confirm_international);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            TextView tvCountry, tvOperator, tvAmount, textType, tvCost, tvNumber;
            tvCountry = (TextView) confirmDialog.findViewById(R.id.text_country);
            tvOperator = (TextView) confirmDialog.findViewById(R.id.text_operator);
            tvAmount = (TextView) confirmDialog.findViewById(R.id.text_amount);
            textType = (TextView) confirmDialog.findViewById(R.id.text_type);
            tvCost = (TextView) confirmDialog.findViewById(R.id.text_cost);
            tvNumber = (TextView) confirmDialog.findViewById(R.id.text_number);

            tvCountry.setText(countryName);
            tvOperator.setText(operatorName);
            tvAmount.setText(amountText);
            textType.setText(typeText);
            tvNumber.setText(numberText);
            tvCost.setText(df.format(totalCost) + " " + currency);

            Button btnConfirm = (Button) confirmDialog.findViewById(R.id.btn_confirm);
            Button btnCancel = (Button) confirmDialog.findViewById(R.id.btn_cancel);

            // When any extra field is needed the button reads "Next" and leads to showPinDialog
            // instead of sending.
            if (pinFlag == 1 || nidFlag == 1 || senderFlag == 1) {
                btnConfirm.setText("Next");
            }

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();

                    if (pinFlag == 1 || nidFlag == 1 || senderFlag == 1) {
                        showPinDialog();
                    } else {

                        // Checks the snapshot taken in the constructor; the PIN path sends without
                        // this check.
                        if (hasInternet) {
                            sendTransactionRequest();
                        } else {
                            Toast.makeText(context, "No Internet Connection.", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                }
            });

        }



        /**
         * Asks for the PIN, NID and sender name the service flags call for. Keyboard actions chain
         * the visible fields in order and the last one presses confirm: with pin and nid flags set
         * and amount 6000, Next on PIN moves to NID and Done there confirms; with amount 4999 only
         * PIN is shown and Done on it confirms.
         */
        private void showPinDialog() {

            final Dialog pinDialog = new Dialog(context);
            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setContentView(R.layout.confirm_dialog2);
            pinDialog.setCancelable(false);
            pinDialog.show();

            LinearLayout llPin = (LinearLayout) pinDialog.findViewById(R.id.ll_pin);
            LinearLayout llNid = (LinearLayout) pinDialog.findViewById(R.id.ll_v_id);
            LinearLayout llSenderName = (LinearLayout) pinDialog.findViewById(R.id.ll_sender_name);
            final EditText etPin = (EditText) pinDialog.findViewById(R.id.et_pinRequired);
            final EditText etNid = (EditText) pinDialog.findViewById(R.id.et_NID);
            final EditText etSenderName = (EditText) pinDialog.findViewById(R.id.et_NID_name);
            final Button btnConfirm = (Button) pinDialog.findViewById(R.id.btn_confirm);
            Button btnCancel = (Button) pinDialog.findViewById(R.id.btn_cancel);


            etPin.setInputType(InputType.TYPE_CLASS_NUMBER);
            etPin.setKeyListener(DigitsKeyListener.getInstance(false, false));

            etNid.setInputType(InputType.TYPE_CLASS_NUMBER);
            etNid.setKeyListener(DigitsKeyListener.getInstance(false, false));

            etPin.requestFocus();


            // This uses the edited amountText, the amount sent. Amounts of 5000 and above bring up
            // the NID and sender-name fields when their flags are set.
            int amountInt = Integer.parseInt(amountText);
            if (pinFlag == 1) {
                llPin.setVisibility(View.VISIBLE);

                // The & on two booleans evaluates both sides but gives the same result as && here.
                etPin.setOnEditorActionListener(((amountInt > 4999) & (nidFlag == 1)) ?
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    etNid.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        }

                        :

                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    btnConfirm.performClick();
                                    return true;
                                }
                                return false;
                            }
                        }
                );
            }


            // The NID field appears for amounts of 5000 and above when its flag is set; its
            // keyboard action moves on to the sender name only when that field will also be shown.
            if ((amountInt > 4999) & (nidFlag == 1)) {
                llNid.setVisibility(View.VISIBLE);

                etNid.setOnEditorActionListener(((amountInt > 4999) & (senderFlag == 1)) ?
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    etSenderName.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        }

                        :

                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    btnConfirm.performClick();
                                    return true;
                                }
                                return false;
                            }
                        }
                );

            }


            if ((amountInt > 4999) & (senderFlag == 1)) {
                llSenderName.setVisibility(View.VISIBLE);
                etSenderName.setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    btnConfirm.performClick();
                                    return true;
                                }
                                return false;
                            }
                        }
                );
            }


            // Copies the entered values into adapter fields, closes the dialog and sends; no field
            // is checked for being empty here.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The PIN is read whenever its field is shown; the NID and sender name only
                    // for amounts of 5000 and above, else they keep their previous values.
                    if (pinFlag == 1) pin = etPin.getText().toString();
                    if ((amountInt > 4999) & (nidFlag == 1)) nid = etNid.getText().toString();
                    if ((amountInt > 4999) & (senderFlag == 1)) senderName = etSenderName.getText().toString();

                    pinDialog.dismiss();

                    sendTransactionRequest();

                }
            });

            // Cancel ends the whole flow; the recharge dialog was already closed by
            // prepareTransaction.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pinDialog.dismiss();
                }
            });

        }

        /**
         * Sends the recharge to /request. All values come from adapter fields set by the earlier
         * steps, are flattened with Map.toString and passed through CryptoHelper, and the reply is
         * decrypted before parsing. On success the number is stored as a recent number and
         * SecondActivity is started on a cleared task.
         */
        private void sendTransactionRequest() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("KEY_USERID", String.valueOf(userId));
            params.put("KEY_USERNAME", userName);
            params.put("KEY_USERLEVEL", String.valueOf(userType));
            params.put("KEY_SERVICE", String.valueOf(serviceId));
            params.put("KEY_NUMBER", numberText);
            params.put("KEY_AMOUNT", amountText);
            params.put("KEY_TYPE", typeId);
            params.put("KEY_COUNTRY", countryId);
            params.put("KEY_OPERATOR", operatorId);
            params.put("KEY_PIN", pin);
            params.put("KEY_NID", nid);
            params.put("KEY_SENDER", senderName);

            encryptedData = "";
            try {
                CryptoHelper helper = new CryptoHelper();
                // On an encryption error the toast appears and the request still goes out with an
                // empty payload.
                encryptedData = CryptoHelper.encode(helper.encrypt(params.toString()));
            } catch (Exception ex) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
            }

            progressDialog.show();
            Request<String> request = new StringRequest(Request.Method.POST, serverUrl + "/request",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();

                            try {
                                CryptoHelper helper = new CryptoHelper();
                                // The reply body is decrypted before parsing; an exception from
                                // decrypting or parsing ends in the catch with its message shown.
                                String plainResponse = new String(helper.decrypt(response));

                                JSONObject obj = new JSONObject(plainResponse);
                                int success = obj.getInt("success");

                                if (success == 1) {
                                    String message = obj.getString("error");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    // Removes the number from the saved list if it is already
                                    // there, so saving it again below leaves a single copy.
                                    if (numberSuggestions != null) {
                                        for (String num : numberSuggestions) {
                                            if (num.equals(numberText)) {
                                                database.deleteNumber(num);
                                            }
                                        }
                                    }

                                    Cursor suggestionCursor = database.getSavedNumbers();
                                    if (suggestionCursor.getCount() > 0) {
                                        while (suggestionCursor.moveToNext()) {
                                            String option = suggestionCursor.getString(0);
                                            historyNumbers.add(option);
                                        }

                                        savedNumbers = historyNumbers.toArray(new String[historyNumbers.size()]);
                                        // recentCount keeps its old value when the table is empty.
                                        recentCount = savedNumbers.length;
                                    }

                                    // With 50 or more saved numbers, the first one in the array is
                                    // removed before the new one is stored.
                                    if (recentCount > 49) {
                                        // drop the first saved number once the list is full
                                        database.deleteNumber(savedNumbers[0]);
                                    }

                                    // Saved after any deletion, so it becomes the newest entry.
                                    database.saveNumber(numberText);

                                    Intent intent = new Intent(context, SecondActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);


                                } else if (success == 0) {
                                    String message = obj.getString("error");
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                } else if (success == 2) {
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else if (success == 3) {
                                    Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                }

                            } catch (Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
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

            RequestQueue rQueue = Volley.newRequestQueue(context);
            // Two-minute timeout and no retries, so one tap posts the recharge at most once from
            // Volley's side.
            request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rQueue.add(request);

        }

    }

    /**
     * Fails when the number is longer than maxDigits; a maxDigits of 0 or less skips the check.
     * With maxDigits 11, a 12-digit number shows "Maximum 11 digit".
     */
    private boolean validateMaxDigits(){
        if (maxDigits > 0) {
            if (numberInput.getText().toString().length() > maxDigits) {
                numberLayout.setError("Maximum " + maxDigits + " digit");
                focusWithSoftInput(numberInput);
                return false;
            } else
                numberLayout.setErrorEnabled(false);


        }
        return true;
    }

    /**
     * With the default minDigits of 1 this rejects an empty number; with min_len 10, "123456789"
     * shows "Minimum 10 digit".
     */
    private boolean validateMinDigits() {
        if (numberInput.getText().toString().length() < minDigits) {
            numberLayout.setError("Minimum " + minDigits + " digit");
            focusWithSoftInput(numberInput);
            return false;
        } else  {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * With a configured minimum, an empty amount counts as 0 and fails. Without one, the amount
     * must be present and above 0. The field accepts only digits, but a value past 2147483647
     * makes Integer.parseInt throw NumberFormatException.
     */
    private boolean validateMinAmount() {
        if (minAmount > 0) {
            int enteredAmount = isValidValue(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;
            if (enteredAmount < minAmount) {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusWithSoftInput(amountInput);
                return false;
            } else  {
                amountLayout.setErrorEnabled(false);
            }
        } else {
            if (!isValidValue(amountInput.getText().toString().trim()) || Integer.parseInt(amountInput.getText().toString()) <= 0) {
                amountLayout.setError("Enter valid Amount");
                focusWithSoftInput(amountInput);
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a maximum applies is decided by minAmount, not maxAmount: with min 10 and max 1000,
     * "1500" shows "Maximum Amount 1000"; with no minimum set, only an empty amount is rejected.
     */
    private boolean validateMaxAmount() {
        if (minAmount > 0) {
            int enteredAmount = isValidValue(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;
            if (enteredAmount > maxAmount) {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusWithSoftInput(amountInput);
                return false;
            } else  {
                amountLayout.setErrorEnabled(false);
            }
        } else  {
            if (!isValidValue(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                focusWithSoftInput(amountInput);
                return false;
            }
        }
        return true;
    }

    // focus ime
    private void focusWithSoftInput(View v) {
        // The keyboard is forced open on the current dialog's window only if the field actually
        // took focus.
        if (v.requestFocus()) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Attached to both inputs; the view argument is not kept, and each change rewrites the number
     * hint.
     */
    private class NumberTextWatcher implements TextWatcher {

        private NumberTextWatcher(View view) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The hint ends with the digit count: 11 typed digits give "Mobile Number         11".
            numberLayout.setHint("Mobile Number         " + numberInput.getText().toString().length());
        }

        public void afterTextChanged(Editable editable) {
        }
    }



    /**
     * Runs the printer connection on a background thread, since the socket connect blocks;
     * printerStream is set from that thread and read later by printReceipt.
     */
    private final class PrinterConnectTask extends AsyncTask<Void, Void, String> {
        PrinterConnectTask() {
        }

        protected String doInBackground(Void... params) {
            initPrinter();
            return "ok";
        }

        protected void onPostExecute(String result) {

        }
    }

    // initialize bluetooth printer
    private void initPrinter() {
        // Both the saved id and name must be present and Bluetooth must be on; otherwise
        // printerStream stays null and printing shows "Please Set Printer".
        if (sharedpreferences.contains("printer_id") && sharedpreferences.contains("printer_name")) {
            String id = sharedpreferences.getString("printer_id", "");
            String name = sharedpreferences.getString("printer_name", "");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                connectSavedPrinter(id, name);
            }
        }
    }

    // connect saved printer
    private void connectSavedPrinter(String id, String name) {
        try {
            // Only already paired devices are searched, and the first one matching both saved
            // values is used. Any exception leaves printerStream as it was.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // BluetoothDevice.toString returns the hardware address, so the saved id is
                    // compared with the device address.
                    if (String.valueOf(device).equals(id) && device.getName().equals(name)) {
                        bluetoothDevice = device;
                        connectPrinter(bluetoothDevice);
                        break;
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    // connect printer to print
    private void connectPrinter(BluetoothDevice device) {
        try {
            // Opens an RFCOMM socket for a fixed service UUID; connect blocks until it connects or
            // fails, and a failure sets printerStream to null.
            bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            bluetoothSocket.connect();
            printerStream = bluetoothSocket.getOutputStream();
        } catch (Exception e) {
            printerStream = null;
        }
    }

    /**
     * True only for text that is non-null, not blank and not the exact word "null": "  " and
     * "null" give false, "0" gives true.
     */
    private boolean isValidValue(String data) {
        if (data != null && !data.trim().isEmpty() && data.trim().length() > 0 && !data.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inputs captured by prepareTransaction for the confirm, PIN and send steps.
     */
    String amountText = "", numberText = "", typeText = "", typeId = "";
    BluetoothAdapter bluetoothAdapter;
    /**
     * Output stream of the connected printer socket, or null when no printer is connected.
     */
    OutputStream printerStream;
    BluetoothDevice bluetoothDevice;
    BluetoothSocket bluetoothSocket;

    /**
     * Sets up the icon path, the database helper, a shared progress dialog and the network
     * snapshot, hooks load-more scrolling, reads settings and starts the printer connect. The
     * RecyclerView must already have its layout manager for load-more to be wired.
     */
    public RechargeHistoryAdapter(Context context, ArrayList<HistoryItem3> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + EXTERNAL_PATH + context.getPackageName() + IMAGE_FOLDER;

        database = new DatabaseHelper(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(context);
        hasInternet = networkChecker.isConnected();

        // Load-more is only wired for a LinearLayoutManager; with any other manager onLoadMore is
        // never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (!isLoading) {
                        // With 20 items and the last visible position 15, 20 <= 15 + 5 holds and
                        // more are requested; at position 14 it does not.
                        if (totalItemCount <= lastVisiblePosition + loadThreshold) {
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore();
                            }
                            isLoading = true;
                        }
                    }
                }
            });
        }

        sharedpreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        sharedpreferences.edit();
        sharedpreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Values saved elsewhere under these keys; missing keys give empty strings or 0.
        companyName = sharedpreferences.getString("KEY_server_brand", "");
        companyAddress = sharedpreferences.getString("KEY_address", "");
        operatorFullName = sharedpreferences.getString("KEY_fullName", "");
        userId = sharedpreferences.getInt("KEY_id", 0);
        userName = sharedpreferences.getString("KEY_userName", "");
        userType = sharedpreferences.getInt("KEY_type", 0);
        deviceId = sharedpreferences.getString("KEY_deviceId", "");
        serverUrl = sharedpreferences.getString("KEY_url", "");
        sharedpreferences.getInt("KEY_lock", 0);
        currency = sharedpreferences.getString("KEY_currency", "");


        // Read from a static field, so HistoryFlexiActivity must have set it before this adapter
        // is built.
        userKey = HistoryFlexiActivity.userKey;

        // Starts the background connect so a printer may be ready by the time Print is chosen.
        new PrinterConnectTask().execute();
    }

    @Override
    public int getItemCount() {
        // Counts footer entries too, since they are null items in the same list.
        return items.size();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item is the loading footer (type 0); anything else is a history row (type 1).
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_history_recharge, parent, false);
            vh = new HistoryViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only history rows are filled; footer holders just get their spinner set to
        // indeterminate.
        if (holder instanceof HistoryViewHolder) {

            HistoryItem3 item = items.get(position);

            String balance = item.getBalance();
            String amount = item.getAmount();
            String cost = item.getCost();
            String number = item.getNumber();
            String time = item.getTime();
            String trxId = item.getTrxId();
            int status = item.getStatus();
            item.getServiceId();
            String serviceName = item.getServiceName();


            ((HistoryViewHolder) holder).tvNumber.setText(number);
            ((HistoryViewHolder) holder).tvAmount.setText(amount);
            ((HistoryViewHolder) holder).tvCost.setText(cost);
            ((HistoryViewHolder) holder).tvBalance.setText(balance);

            // Pending and processing rows hide the transaction id; failed, cancelled and complete
            // rows show it. Complete uses a slightly larger status text.
            if (status == 0) {
                ((HistoryViewHolder) holder).tvTransactionId.setVisibility(View.GONE);
                ((HistoryViewHolder) holder).tvTime.setText(time);
                ((HistoryViewHolder) holder).tvStatus.setText("PENDING");
                ((HistoryViewHolder) holder).tvStatus.setTextSize(10);
                ((HistoryViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }

            if (status == 1) {
                ((HistoryViewHolder) holder).tvTransactionId.setVisibility(View.GONE);
                ((HistoryViewHolder) holder).tvTime.setText(time);
                ((HistoryViewHolder) holder).tvStatus.setText("Process");
                ((HistoryViewHolder) holder).tvStatus.setTextSize(10);
                ((HistoryViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if (status == 2) {
                ((HistoryViewHolder) holder).tvTransactionId.setVisibility(View.VISIBLE);
                ((HistoryViewHolder) holder).tvTransactionId.setText(trxId);
                ((HistoryViewHolder) holder).tvTime.setText(time);
                ((HistoryViewHolder) holder).tvStatus.setText("Failed");
                ((HistoryViewHolder) holder).tvStatus.setTextSize(10);
                ((HistoryViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }


            if (status == 3 || status == 5) {
                ((HistoryViewHolder) holder).tvTransactionId.setVisibility(View.VISIBLE);
                ((HistoryViewHolder) holder).tvTransactionId.setText(trxId);
                ((HistoryViewHolder) holder).tvTime.setText(time);
                ((HistoryViewHolder) holder).tvStatus.setText("Cancel");
                ((HistoryViewHolder) holder).tvStatus.setTextSize(10);
                ((HistoryViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }

            if (status == 4) {
                ((HistoryViewHolder) holder).tvTransactionId.setVisibility(View.VISIBLE);
                ((HistoryViewHolder) holder).tvTransactionId.setText(trxId);
                ((HistoryViewHolder) holder).tvTime.setText(time);
                ((HistoryViewHolder) holder).tvStatus.setText("Complete");
                ((HistoryViewHolder) holder).tvStatus.setTextSize(11);
                ((HistoryViewHolder) holder).tvStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }



            // The icon file name is the service name lower-cased with spaces removed: "Mobile Top
            // Up" looks for "mobiletopup.png" in imageFolder.
            if (isValidValue(serviceName)) {

                String name = serviceName.toLowerCase().replaceAll(" ", "");
                String imagePath = imageFolder + "/" + name + ".png";

                File file = new File(imagePath);

                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                    ((HistoryViewHolder) holder).historyImage.setImageBitmap(myBitmap);
                } else {
                    // Without an icon file, the first three letters of the name, upper-cased, are
                    // drawn as text: "Mobile Top Up" shows "MOB".
                    String serviceTitle = item.getServiceName().replaceAll(" ", "");
                    String txtName = serviceTitle.substring(0, Math.min(3, serviceTitle.length()));

                    TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
                    builder.textColor(Color.WHITE);
                    builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    builder.toUpperCase();

                    TextDrawable drawable = builder.endConfig().buildRect(txtName, Color.TRANSPARENT);

                    ((HistoryViewHolder) holder).imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));
                    ((HistoryViewHolder) holder).historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));
                    ((HistoryViewHolder) holder).historyImage.setImageDrawable(drawable);

                }
            }

            ((HistoryViewHolder) holder).item = item;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The owner calls this after adding the next page; until then the scroll listener will not
     * request another.
     */
    public void resetLoading() {
        isLoading = false;
    }

}
