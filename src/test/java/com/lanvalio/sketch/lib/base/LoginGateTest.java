package com.lanvalio.sketch.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import a.a.a.LoginSession;

/**
 * The login gate: an action that needs an account opens the sign-in stand-in and, after a
 * sign-in, resumes with the same request code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    /** A screen on the session base that records the actions it runs. */
    public static class GateActivity extends BaseSessionAppCompatActivity {
        final ArrayList<Integer> actions = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAction(int requestCode, String loginId) {
            actions.add(requestCode);
        }
    }

    @Test
    public void signInResumesTheActionWithItsCode() {
        GateActivity activity = Robolectric.buildActivity(GateActivity.class).setup().get();

        activity.requireLogin(453);
        assertTrue(activity.actions.isEmpty());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The stand-in signs in and answers RESULT_OK.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ViewGroup content = (ViewGroup) loginScreen.findViewById(android.R.id.content);
        ViewGroup form = (ViewGroup) content.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(" tester ");
        form.getChildAt(1).performClick();
        assertTrue(loginScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        assertEquals("tester", new LoginSession(activity).getLoginId());

        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(1, activity.actions.size());
        assertEquals(453, (int) activity.actions.get(0));

        // Signed in now: the action runs at once.
        activity.requireLogin(7);
        assertEquals(7, (int) activity.actions.get(1));
    }
}
