package com.lanvalio.sketch.lib.base;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import a.a.a.LoginSession;
import a.a.a.ProgressTask;
import app.common.util.PageLoader;

/**
 * Base of the app's full screens: the login session, the purchase state, the screen's tasks and
 * one progress dialog.
 */
public abstract class BaseAppCompatActivity extends BaseActivity {

    public LoginSession loginSession;
    public PageLoader purchaseInfo;
    private final ArrayList<ProgressTask> tasks = new ArrayList<>();
    private ProgressDialog progressDialog;
    public ProgressState progressState = new ProgressState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginSession = new LoginSession(this);
        purchaseInfo = new PageLoader(this);
    }

    /**
     * Whether the app may read and write its files; requests nothing.
     */
    public boolean isAccessAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the task so that onDestroy can cancel it while it still runs.
     */
    public void addTask(ProgressTask task) {
        tasks.add(task);
    }

    /**
     * Shows the indeterminate progress dialog; it cannot be cancelled.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog cancelable, with the listener told of a cancel, and keeps the
     * screen on while it runs.
     */
    public void showProgressDialog(DialogInterface.OnCancelListener listener) {
        showProgress();
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(listener);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void dismissProgressDialog() {
        hideProgress();
    }

    public void updateProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /** The cancel request of a running build. */
    public static class ProgressState {
        private boolean cancelRequested;

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void setCancelRequested(boolean requested) {
            cancelRequested = requested;
        }
    }

    @Override
    public void onDestroy() {
        for (ProgressTask task : tasks) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        tasks.clear();
        hideProgress();
        super.onDestroy();
    }
}
