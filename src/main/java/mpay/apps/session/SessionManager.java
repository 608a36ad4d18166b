package mpay.apps.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import mpay.apps.mpayconnect.LoginActivity;
import mpay.apps.util.Util;

/**
 * Keeps the login session in SharedPreferences: who logged in, and the end of a login block
 * ("countdown", "yyyy/MM/dd HH:mm:ss") that LoginActivity sets after three failed passwords.
 */
public class SessionManager {

    private static final String PREF_NAME = "MPaySession";
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_NAME = "name";
    public static final String KEY_SECOND = "second";
    public static final String KEY_COUNTDOWN = "countdown";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String name, String second) {
        pref.edit().putBoolean(IS_LOGIN, true).putString(KEY_NAME, name).putString(KEY_SECOND, second).commit();
    }

    /** A null or empty date ends the block. */
    public void createCountdownSession(String date) {
        pref.edit().putString(KEY_COUNTDOWN, date).commit();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_SECOND, pref.getString(KEY_SECOND, null));
        user.put(KEY_COUNTDOWN, pref.getString(KEY_COUNTDOWN, null));
        return user;
    }

    /** Logged in for this session: the stored login and the password check of this run. */
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false) && Util.isLoggedIn;
    }

    /** Opens the login screen when no login is in force, and also while a login block counts down, so the block screen comes back (SINGLE_TOP keeps one login screen). */
    public void checkLogin() {
        if (!isLoggedIn() || Util.isCountingDown) {
            Intent i = new Intent(context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }
    }

    /** Ends the login; a running login block stays. Callers close the screens themselves. */
    public void logoutUser() {
        pref.edit().remove(IS_LOGIN).remove(KEY_NAME).remove(KEY_SECOND).commit();
    }
}
