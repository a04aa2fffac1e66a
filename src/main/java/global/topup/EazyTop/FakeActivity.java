/*
 * Opens MainActivity as the root of a new task and finishes itself, so it never shows anything of
 * its own.
 */
package global.topup.EazyTop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// where the app lands when the server ends the session: back to the login screen
public class FakeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK needs NEW_TASK; together they drop the old back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
