package com.lanvalio.sketch.lib.base;

import android.app.Activity;
import android.content.Intent;

import com.lanvalio.sketch.acc.LoginActivity;

/**
 * Base of the screens with actions that need an account: an action waits for the sign-in and
 * resumes with its request code after it.
 */
public abstract class BaseSessionAppCompatActivity extends BasePermissionAppCompatActivity {

    private int loginRequest = -1;

    /**
     * True when signed in; otherwise opens the sign-in screen for requestCode.
     */
    public boolean checkLogin(int requestCode) {
        if (loginSession.isLoggedIn()) {
            return true;
        }
        loginRequest = requestCode;
        startActivityForResult(new Intent(this, LoginActivity.class), requestCode);
        return false;
    }

    /**
     * Runs the action of requestCode now, or after the sign-in.
     */
    public void requireLogin(int requestCode) {
        if (checkLogin(requestCode)) {
            onAction(requestCode, loginSession.getLoginId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == loginRequest) {
            loginRequest = -1;
            if (resultCode == Activity.RESULT_OK) {
                onRequestResult(requestCode);
            }
        }
    }

    /** After a sign-in: resumes the action. */
    public void onRequestResult(int requestCode) {
        onAction(requestCode, loginSession.getLoginId());
    }

    /** Runs the action of requestCode. */
    public void onAction(int requestCode, String loginId) {
    }
}
