package a.a.a;

import android.content.Context;

import com.lanvalio.sketch.R;

/**
 * The app server's API. The server's address is a setting: SharedPreferences "server", key
 * "server_url" (ending with "/"), with the string resource server_url as default.
 */
public class SearchDataSource {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String baseUrl() {
        return appContext.getSharedPreferences("server", Context.MODE_PRIVATE)
            .getString("server_url", appContext.getString(R.string.server_url));
    }
}
