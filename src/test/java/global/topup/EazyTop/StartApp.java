/*
 * Starts a local server on the port of the app's configured server_url and brings up the login
 * screen against it. It then prints the screen's visible text and saves the drawn screen as a PNG
 * for inspection. start() runs these steps in order and stops the server at the end; print() walks
 * the view tree depth-first.
 */
package global.topup.EazyTop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import topupserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: the stand-in server on the app's default server_url, the login screen under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        // The port is the text after the last colon, so server_url must end with its port number.
        StandInServer server = StandInServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        try {
            // the host gives no device id; a phone always has one
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // Idling runs the work posted during setup, so the screen is complete before it is
            // printed and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = login.getWindow().getDecorView();
            System.out.println("Server: " + url);
            print(screen);
            // The bitmap takes the decor view's size, which is set only because visible() laid the
            // window out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/start.png");
        } finally {
            // Stopping the server in finally frees the port even when a step above throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text input layout prints as "hint: [text]" and returns, so its inner EditText is not
        // printed a second time. Empty TextViews print nothing.
        if (view instanceof TextInputLayout) {
            System.out.println(((TextInputLayout) view).getHint() + ": [" + ((TextInputLayout) view).getEditText().getText() + "]");
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
