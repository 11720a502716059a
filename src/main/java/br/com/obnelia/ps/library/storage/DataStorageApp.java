/*
 * Persists app session and user data in Android SharedPreferences through static get and set
 * pairs, using a private file that cleanAllData wipes and a separate permanent file it leaves
 * alone. Every method looks up the preferences file from the given Context and reassigns the
 * shared static fields before using them, so those fields carry nothing between calls. Writes to
 * the main file use commit and finish before returning, while permanent properties use apply.
 * Token validity combines the stored token with the timestamp that setToken saves beside it.
 */
package br.com.obnelia.ps.library.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnelia.ps.library.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public final class DataStorageApp {

    public static final String PROP_FIRST_TUTORIAL = "v.1.0.0";

    //=========== prefs ==========//
    private static final String PREFS_NAME = "psprefs";
    /**
     * Separate file for values that must survive cleanAllData, read and written by key through the
     * PermanentProp methods.
     */
    private static final String PREFS_PERMANENT_NAME = "permanentpsprefs";

    //=========== prefs properties ==========//
    private static final String TOKEN = "TOKEN";
    /**
     * Holds the System.currentTimeMillis value from the last setToken call; getTokenAge derives
     * the token's age from it.
     */
    private static final String TOKEN_AGE = "TOKEN_AGE";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String REFERENCE = "REFERENCE";
    private static final String EMAIL = "EMAIL";
    private static final String USER_NAME_TITLE = "USER_NAME_TITLE";
    private static final String DISPLAY_NAME_TITLE = "DISPLAY_NAME_TITLE";
    private static final String USER_NAME = "USER_NAME";
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    private static final String USER_PERMISSION = "USER_PERMISSION";
    private static final String PUBLIC_KEY = "PUBLIC_KEY";
    private static final String TERMINAL_SET = "TERMINAL_SET_";
    private static final String WARNING_READ = "WARNING_READ";
    private static final String INSTALLMENT_OPTIONS = "INSTALLMENT_OPTIONS";
    private static final String COEFFICIENTS = "COEFFICIENTS";
    private static final String TIME_CACHE_COEFFICIENTS = "TIME_CACHE_COEFFICIENTS";

    //=========== token expires after ==========//
    private static final long MAX_TOKEN_AGE = 10 * 60 * 1000;//if the token is older than 10 min we need to get a new token

    /**
     * Each method overwrites these before reading them, so they only hold the last file and editor
     * used.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    /**
     * Private constructor, because the class only offers static methods.
     */
    private DataStorageApp() {
        super();
    }

    public static void cleanAllData(Context context) {

        // The email is read before clearing, because reading it afterwards would return the
        // default empty string; if none was stored, the email key is rewritten as an empty string.
        String email = getEmail(context);

        //do not remove email
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Clears only the main file; the permanent file keeps its values.
        editor.clear();
        editor.commit(); //use synchronously

        setEmail(context, email);
    }

    public static int getAndIncrementReference(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing counter defaults to 0, so the first call returns 1 and each later call returns
        // one more; after cleanAllData the count starts again at 1.
        int reference = sharedPreferences.getInt(REFERENCE, 0);

        //increment the value
        reference++;

        editor = sharedPreferences.edit();
        editor.putInt(REFERENCE, reference);
        // Committed before returning, so the next call reads the incremented value.
        editor.commit(); //use synchronously

        return reference;
    }

    public static String getDeviceID(Context context) {
        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(DEVICE_ID, "");
    }

    public static String getDisplayName(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(DISPLAY_NAME, "");
    }

    public static String getDisplayNameTitle(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(DISPLAY_NAME_TITLE, "");
    }

    public static String getEmail(Context context) {
        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(EMAIL, "");
    }

    public static String getPermanentProp(String prop, Context context) {
        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_PERMANENT_NAME, Context.MODE_PRIVATE);
        // Defaults to null, unlike the main-file getters, which return an empty string for a
        // missing key.
        return sharedPreferences.getString(prop, null);
    }

    public static String getPublicKey(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PUBLIC_KEY, "");
    }

    public static String getToken(Context context) {

        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TOKEN, "");
    }

    public static long getTokenAge(Context context) {
        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        //no token return biggest time as possible to force get new token
        long time = sharedPreferences.getLong(TOKEN_AGE, -1);
        // The age is now minus the stored time; a missing timestamp, or a difference of zero or
        // less, yields Long.MAX_VALUE so that isTokenValid rejects the token. Example: stored 1000
        // and now 301000 gives 300000.
        return time != -1 && (System.currentTimeMillis() - time) > 0 ? (System.currentTimeMillis() - time) : Long.MAX_VALUE;
    }

    public static String getUserName(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(USER_NAME, "");
    }

    public static String getUserNameTitle(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(USER_NAME_TITLE, "");
    }

    public static List<String> getUserPermissions(Context context) {
        //get value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        //=========== get and return the permissions ==========//
        Set<String> stringSet = sharedPreferences.getStringSet(USER_PERMISSION, new HashSet<String>());

        // Copied into a new list whose order follows the set's iteration, not the order that was
        // passed to setUserPermissions.
        return new ArrayList<>(stringSet);
    }

    public static boolean isPermanentPropSet(String prop, Context context) {
        // True only when a value exists and StringUtils reports it as not blank; a prop that was
        // never set reads as null here.
        return StringUtils.isNotBlank(getPermanentProp(prop, context));
    }

    public static boolean isTokenValid(Context context) {
        //we get token by context
        //calculate the age of the token
        String token = getToken(context);
        long tokenAge = getTokenAge(context);

        //only consider token valid if there's token && token is not too old
        return !StringUtils.isBlank(token) && MAX_TOKEN_AGE > tokenAge;
    }

    public static void setDeviceID(Context context, String value) {
        //set value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(DEVICE_ID, value);
        editor.commit(); //use synchronously
    }

    public static void setDisplayName(Context context, String value) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(DISPLAY_NAME, value);
        editor.commit();
    }

    public static void setDisplayNameTitle(Context context, String value) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(DISPLAY_NAME_TITLE, value);
        editor.commit();
    }

    public static void setEmail(Context context, String value) {
        //set value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(EMAIL, value);
        editor.commit(); //use synchronously
    }

    public static void setPermanentProp(String prop, String value, Context context) {
        //set value
        sharedPreferences = context.getSharedPreferences(PREFS_PERMANENT_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(prop, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        editor.apply(); //use asynchronously
    }

    public static void setPublicKey(Context context, String value) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(PUBLIC_KEY, value);
        editor.commit();
    }

    public static void setToken(Context context, String value) {

        //set value
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(TOKEN, value);
        // The token and its timestamp go in the same commit, so each new token restarts its age at
        // zero.
        editor.putLong(TOKEN_AGE, System.currentTimeMillis());
        editor.commit(); //use synchronously
    }

    public static void setUserName(Context context, String value) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(USER_NAME, value);
        editor.commit();
    }

    public static void setUserNameTitle(Context context, String value) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(USER_NAME_TITLE, value);
        editor.commit();
    }

    public static void setUserPermissions(Context context, List<String> availablePermissions) {

        //=========== create a new Hash to remove the duplicates ==========//
        HashSet<String> hashSet;

        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Duplicates collapse here: ["A", "A", "B"] is stored as {"A", "B"}; a null list throws
        // from the HashSet constructor before anything is written.
        hashSet = new HashSet<>(availablePermissions);

        //=========== set the new permissions ==========//
        editor.putStringSet(USER_PERMISSION, hashSet);//replace all permissions
        editor.commit(); //use synchronously
    }
}
