/*
 * Sends a screen back to the login when it is opened without a user key: an empty or null key
 * starts MainActivity in a cleared new task and finishes the caller. The constructor only asks for
 * the finish, so the caller's own code keeps running after it returns.
 */
package global.topup.EazyTop;

import android.app.Activity;
import android.content.Intent;

// the user key is the session: a screen opened without one goes back to the login
public class SessionTracker {

    public SessionTracker(Activity activity, String userKey) {
        if (userKey == null || userKey.isEmpty()) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
