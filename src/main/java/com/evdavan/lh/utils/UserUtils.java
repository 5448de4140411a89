/*
 * Reads and writes the signed-in user's fields in one private preferences file, fetched through
 * the application context on every call. Writes use apply, so they are saved in the background
 * while later reads in the same process see the new values at once.
 */
package com.evdavan.lh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdavan.lh.App;

/**
 * The signed-in user, kept in the app's preferences. A user is signed in while the token is not
 * empty and the id is not 0; signing out sets them to "" and 0.
 */
public class UserUtils {

    /**
     * Renaming the file or any key makes earlier stored values unreachable, so a signed-in user
     * would appear signed out.
     */
    private static final String PREFS_NAME = "user_info";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NICK = "nick";
    private static final String KEY_ICON = "icon";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BIRTHDAY = "birthday";

    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLogined() {
        return !TextUtils.isEmpty(getToken()) && getUserId() != 0;
    }

    public static int getUserId() {
        // 0 is returned when no id has been stored.
        return getPreferences().getInt(KEY_USER_ID, 0);
    }

    public static void setUserId(int userId) {
        getPreferences().edit().putInt(KEY_USER_ID, userId).apply();
    }

    public static String getToken() {
        // An empty string is returned when no token has been stored, which isLogined treats as
        // signed out.
        return getPreferences().getString(KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        getPreferences().edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Nick, icon, gender and birthday are only written in this class; none of them is read back
     * here.
     */
    public static void setNick(String nick) {
        getPreferences().edit().putString(KEY_NICK, nick).apply();
    }

    public static void setIcon(String icon) {
        getPreferences().edit().putString(KEY_ICON, icon).apply();
    }

    public static void setGender(int gender) {
        getPreferences().edit().putInt(KEY_GENDER, gender).apply();
    }

    public static void setBirthday(long birthday) {
        getPreferences().edit().putLong(KEY_BIRTHDAY, birthday).apply();
    }
}
