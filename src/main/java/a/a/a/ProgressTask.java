package a.a.a;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the screens' background tasks: doWork runs in the background, then onSuccess or
 * onFailure runs on the UI thread.
 */
public abstract class ProgressTask extends AsyncTask<Void, String, Void> {
    public Context context;
    private Exception failure;

    public ProgressTask(Context context) {
        this.context = context;
    }

    public abstract void doWork() throws Exception;

    public abstract void onSuccess();

    public abstract void onFailure(String message);

    @Override
    protected Void doInBackground(Void... params) {
        try {
            doWork();
        } catch (Exception e) {
            failure = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (failure == null) onSuccess();
        else onFailure(failure.getMessage());
    }
}
