package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.UUID;

/**
 * The local sign-in session, kept in SharedPreferences "login_session" and read on every call,
 * so every screen sees a sign-in made elsewhere.
 */
public class LoginSession {
    private final Context context;

    public LoginSession(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("login_session", Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return !getLoginId().isEmpty();
    }

    public String getLoginId() {
        return prefs().getString("login_id", "");
    }

    public String getSessionId() {
        return prefs().getString("session_id", "");
    }

    /** -1 when signed out. */
    public int getUserId() {
        return prefs().getInt("user_id", -1);
    }

    public String getUserAlias() {
        return prefs().getString("user_alias", "");
    }

    /** True while the session holds no user info from the server, so the account's state must be fetched. */
    public boolean needsSubscriptionSync() {
        return !prefs().contains("user_info");
    }

    /** Keeps the server's user info as JSON under user_info. */
    public void setUserInfo(HashMap<String, Object> info) {
        prefs().edit().putString("user_info", new Gson().toJson(info)).commit();
    }

    /**
     * Records a session for the user name: login_id is the name, user_id its hash (the server
     * derives it the same way). The server's user info of an earlier session is dropped.
     */
    public void login(String userName) {
        String loginId = userName.trim();
        prefs().edit()
            .putString("login_id", loginId)
            .putString("session_id", UUID.randomUUID().toString())
            .putInt("user_id", loginId.hashCode() & 0x7fffffff)
            .putString("user_alias", loginId)
            .remove("user_info")
            .commit();
    }
}
