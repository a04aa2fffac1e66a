package global.topup.EazyTop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import topupserver.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the real screens against the stand-in server, which each test starts afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("KEY_url", "http://127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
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
        final int shown = ShadowToast.shownToastCount();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the activity starts another screen, and opens that screen. */
    protected static <T extends Activity> T awaitStarted(Activity from, Class<T> screen) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the name and password, and the PIN into its dialog, on the login screen. */
    protected static void enterLogin(MainActivity login, String name, String password, String pin) {
        ((EditText) login.findViewById(R.id.input_name)).setText(name);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AlertDialog pinDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Logs in through the login screen and returns the home screen. */
    protected static SecondActivity login(String name, String password, String pin) throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        enterLogin(login, name, password, pin);
        return awaitStarted(login, SecondActivity.class);
    }
}
