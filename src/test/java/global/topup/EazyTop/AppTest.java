/*
 * Base for Robolectric tests that drive the app's real activities against a local HTTP server.
 * Before each test it starts a new StandInServer, fixes the device's Android ID and writes the
 * server's address into the MyPref preferences under KEY_url; after each test it stops the server.
 * The helpers cover the steps the tests repeat. Login runs through enterLogin, enterPin and
 * awaitStarted. await pumps the main looper so that replies posted there get handled. The dialog,
 * list, grid, share and printer helpers read or drive what the screens show.
 */
package global.topup.EazyTop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import topupserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the real screens against the stand-in server, which each test starts afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by startServer before each test and stopped by stopServer after it. Subclasses seed and
     * read its data through add, find and list.
     */
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Started with 0 as the port; the port actually used is read back from port() when
        // building the URL below.
        server = StandInServer.start(0);
        // A fixed Android ID, so every test runs with the same device identity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // commit() writes synchronously, so the URL is stored before any screen is built in the
        // test.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("KEY_url", "http://127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        // @After runs even when the test failed, so a failing test still releases its server.
        server.stop();
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s. Each round first runs the main looper's due tasks and then checks
        // the condition. The 20 ms sleep gives the server's threads time to answer. On timeout the
        // test fails; the method never returns false.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for the next toast and returns its text. */
    protected static String awaitToast() throws Exception {
        // The count is taken before waiting, so only a toast shown after this call ends the wait.
        // If several arrive, the text returned is that of the latest.
        final int shown = ShadowToast.shownToastCount();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the activity starts another screen, and opens that screen. */
    protected static <T extends Activity> T awaitStarted(Activity from, Class<T> screen) throws Exception {
        // peek leaves the intent queued and get then takes it, so each started screen is consumed
        // once. A different screen fails the test and names the class that was started.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        // The screen is built from the intent that was actually started, so it gets whatever
        // extras the caller put in it; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the name and password, and the PIN into its dialog, on the login screen. */
    protected static void enterLogin(MainActivity login, String name, String password, String pin) {
        type(login, R.id.input_name, name);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // The login click must itself have shown the PIN dialog; otherwise enterPin works on
        // whatever alert dialog is latest.
        enterPin(pin);
    }

    /** Logs in through the login screen and returns the home screen. */
    protected static SecondActivity login(String name, String password, String pin) throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        enterLogin(login, name, password, pin);
        return awaitStarted(login, SecondActivity.class);
    }

    /** Picks an item of a screen's options menu and opens the screen it starts. */
    protected static <T extends Activity> T openMenu(Activity from, int item, Class<T> screen) throws Exception {
        // Robolectric passes a menu item with this id to the activity's options-item handling, as
        // a real menu tap would.
        shadowOf(from).clickMenuItem(item);
        return awaitStarted(from, screen);
    }

    /** Types the PIN into the latest PIN dialog and confirms it. */
    protected static void enterPin(String pin) {
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the home screen's service with this title. */
    protected static void openService(SecondActivity home, String title) {
        // Every adapter item equal to the title is clicked, and a title that is missing clicks
        // nothing. getView builds a fresh row to pass along as the clicked view.
        ListView list = home.findViewById(R.id.list_services);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** Taps the home screen's service with this title and picks the operator in the list that follows. */
    protected static void openService(SecondActivity home, String title, String operator) {
        openService(home, title);
        AlertDialog operators = ShadowAlertDialog.getLatestAlertDialog();
        // The position is the operator's index among the dialog's items; an operator that is not
        // listed gives -1.
        shadowOf(operators).clickOnItem(Arrays.asList(shadowOf(operators).getItems()).indexOf(operator));
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The error a text field's layout shows. */
    protected static String error(Activity screen, int layout) {
        // String.valueOf turns a null error into the text "null", so a field with no error
        // compares as that.
        return String.valueOf(((TextInputLayout) screen.findViewById(layout)).getError());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        // Searches the whole window through the decor view, so the id can sit anywhere in the
        // screen's layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The texts of a view's text views in layout order, trimmed, blanks left out, joined by the separator. */
    protected static String texts(View view, String separator) {
        // A TextView returns its own trimmed text. Any other view that is not a ViewGroup skips
        // the loop and gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i), separator);
            // The separator is added only when something came before and this child is not blank.
            // For example, children "A", " " and "B" with " | " give "A", then nothing, then " |
            // B", which makes "A | B".
            texts.append(texts.length() > 0 && !text.isEmpty() ? separator : "").append(text);
        }
        return texts.toString();
    }

    /** The row of a list at the position, scrolled to. */
    protected static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets the RecyclerView lay out and bind the row;
        // findViewHolderForAdapterPosition finds only holders that are laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the row of a list at the position. */
    protected static String rowTexts(RecyclerView list, int position) {
        return texts(row(list, position), " | ");
    }

    /** Waits for the loading row after the rows, lets the 2 s load-more delay pass, waits for the rows then. */
    protected static void awaitNextPage(RecyclerView list, int rows, int rowsThen) throws Exception {
        // The first wait counts the rows plus the loading row placed after them. idleFor moves the
        // looper's clock past the 2 s delay so the deferred load runs. The last wait expects the
        // count after that load: for example 20, then 21, then 22 when two more rows come, or 1,
        // then 2, then back to 1 when nothing more comes and the loading row is removed.
        await(() -> list.getAdapter().getItemCount() == rows + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> list.getAdapter().getItemCount() == rowsThen);
    }

    /** Waits for an amount grid to fill, then taps a cell as a finger would. */
    protected static void tap(RecyclerView grid, int position) throws Exception {
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // apart from the last tap, or it is a double tap
        View cell = grid.getLayoutManager().findViewByPosition(position);
        // The cell's centre in the grid's coordinates: a cell at x 0 that is 200 wide gives x 100.
        float x = cell.getX() + cell.getWidth() / 2f;
        float y = cell.getY() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make one tap. This goes through the
        // grid's touch handling rather than performClick.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Confirms the latest confirm dialog and gives the PIN in the one it opens. */
    protected static void confirmWithPin(String pin) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Checking that the button reads Next makes sure it is the confirm dialog being clicked.
        // The PIN dialog it opens also uses btn_confirm, which is looked up in that dialog.
        Button next = confirm.findViewById(R.id.btn_confirm);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** The text a screen handed to the share chooser. */
    protected static String shared(Activity screen) {
        // Only the next started activity is taken, so the chooser must be the first screen started
        // since the last one was consumed. The shared text sits in the intent wrapped under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Pairs a Bluetooth printer and chooses it from the home menu. */
    protected static BluetoothDevice choosePrinter(SecondActivity home) {
        // The permission, the enabled adapter and the single bonded device are all set before the
        // menu click, so the printer list offers that device as item 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(printer));
        shadowOf(home).clickMenuItem(R.id.action_printer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The choice is checked through what the app stored under printer_name in MyPref.
        assertEquals("POS-58", home.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("printer_name", ""));
        return printer;
    }

    /** What the app wrote to the printer's socket. */
    protected static String printed(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads all that is available in the sink at once. new String decodes with the platform's
        // default charset.
        byte[] receipt = new byte[sink.available()];
        sink.read(receipt);
        return new String(receipt);
    }
}
