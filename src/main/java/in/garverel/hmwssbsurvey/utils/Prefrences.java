/*
 * Stores the user's name, phone number and access code in one private SharedPreferences file. Each
 * static call opens that file again, so no instance is needed. Writes use apply, which updates the
 * in-memory copy at once and saves to disk in the background. Readers return null for any key that
 * was never written or that clearPrefrences removed.
 */
package in.garverel.hmwssbsurvey.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefrences {

    private static final String PREFRENCES = "EDBAccounts";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public static void setMobileNumber(Context context, String mobileNumber) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE).edit();
        editor.putString("phone_number", mobileNumber);
        editor.apply();
    }

    /**
     * Writes all three keys in one edit so they are saved together. phone_number is the same key
     * that setMobileNumber writes, so whichever call runs later wins.
     */
    public static void setUserDetails(Context context, String name, String mobileNumber, String access_code) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE).edit();
        editor.putString("name", name);
        editor.putString("phone_number", mobileNumber);
        editor.putString("access_code", access_code);
        editor.apply();
    }

    public static String getName(Context context) {
        return context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE).getString("name", null);
    }

    public static void clearPrefrences(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public static String getAccessCode(Context context) {
        return context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE).getString("access_code", null);
    }

    public static String getMobileNumber(Context context) {
        return context.getSharedPreferences(PREFRENCES, Context.MODE_PRIVATE).getString("phone_number", null);
    }
}
