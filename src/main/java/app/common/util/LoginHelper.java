/*
 * Static helper that starts the sign-in screen from any context.
 */
package app.common.util;

import android.content.Context;
import android.content.Intent;

import com.lanvalio.sketch.acc.LoginActivity;

/**
 * Opens the sign-in screen.
 */
public class LoginHelper {

    public static void requestLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a context that is not an activity start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
