/*
 * Covers the login screen. One test checks the subtitle and service list shown for a user. Another
 * checks that a wrong PIN gets the server's error and the screen stays open. A third checks that
 * an empty name is caught before any PIN dialog. The last registers a new user, logs in with it,
 * then registers the same name again and gets the taken error.
 */
package global.topup.EazyTop;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void loginShowsTheUserAndTheGrantedServices() throws Exception {
        SecondActivity home = login("subagent1", "sub12345", "4321");
        // The subtitle puts the user name and the balance two spaces apart.
        assertEquals("subagent1  Balance: 300.00", home.getSupportActionBar().getSubtitle().toString());
        ListView services = home.findViewById(R.id.list_services);
        // Only the two services granted to subagent1 are listed, in this order.
        assertEquals(2, services.getAdapter().getCount());
        assertEquals("Flexiload", services.getAdapter().getItem(0));
        assertEquals("bKash", services.getAdapter().getItem(1));
    }

    @Test
    public void wrongPinShowsTheServersErrorAndStays() throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        enterLogin(login, "subagent1", "sub12345", "1111");
        assertEquals("Wrong PIN.", awaitToast());
        // No screen was started and the login screen is not finishing.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyNameShowsTheFieldsErrorAndAsksNoPin() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(login, R.id.input_password, "sub12345");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.err_msg_name), error(login, R.id.input_layout_name));
        // No dialog shown has the PIN field, so the name check stops the login before the PIN is
        // asked for.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(R.id.et_pin));
        }
    }

    @Test
    public void signUpThenLogin() throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.btn_registration).performClick();
        RegisterActivity register = awaitStarted(login, RegisterActivity.class);
        type(register, R.id.input_user, "newshop");
        type(register, R.id.input_pass, "shop5678");
        type(register, R.id.input_pin, "2468");
        type(register, R.id.et_name, "New Shop");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Registration done. You can log in now.", awaitToast());
        assertNotNull(login("newshop", "shop5678", "2468"));
        // The register screen is still open with the same fields, so a second click sends the same
        // user name again.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("The user name newshop is taken.", awaitToast());
    }
}
