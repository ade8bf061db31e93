/*
 * Stores the logged-in user's profile in a private SharedPreferences file and reads it back; the
 * plain string getters return "" for an absent key. saveUser fills the profile from the server's
 * user JSON, while the username, phone, verification flag, plan list and last-login day are
 * written by their own setters. isEmpty treats a missing user id as no session. saveLastLogin and
 * requiresLogin together require a login once per day of the year. Static helpers build the device
 * name and id, and arrayFix turns a JSON array into an object array.
 */
package com.alvivo.android.movistarrecargas.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {
    public static final String KEY_USERNAME = "USERNAME";
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_APELLIDOS = "APELLIDOS";
    public static final String KEY_TELEFONO = "TELEFONO";
    public static final String KEY_POSPAGO = "POSPAGO";
    public static final String KEY_ACTIVACIONES = "ACTIVACIONES";
    public static final String KEY_DYNAMICS = "DYNAMICS";
    public static final String KEY_CORREO = "CORREO";
    public static final String KEY_CONTACTO = "CONTACTO";
    public static final String KEY_TRASPASO_SALDO = "TRASPASO_SALDO";
    public static final String KEY_LAST_LOGIN = "LAST_LOGIN";
    public static final String KEY_VERIFIED = "VERIFICADO";
    public static final String KEY_PLANES = "PLANES";

    private static final String PREFERENCE_KEY = "com.alvivo.android.movistarrecargas.PREFERENCES_KEY";

    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the last-login day and the verified flag, so afterwards isEmpty
     * and requiresLogin both return true.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();

        editor.apply();
    }

    /**
     * Checks only the user id, so a stored username or phone on its own still counts as empty.
     */
    public boolean  isEmpty() {
        return !prefs.contains(KEY_USER_ID);
    }

    public void saveUser(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();

        // A missing key throws and stops the remaining puts, but apply() below still commits the
        // ones already made. For example, without "DYNAMICS" the id through ACTIVACIONES are
        // updated, while the older DYNAMICS, TRASPASO_SALDO, CONTACTO and CORREO values stay as
        // they were.
        try {
            editor.putString(KEY_USER_ID, user.getString("ID"));
            editor.putString(KEY_NOMBRE, user.getString("NOMBRE"));
            editor.putString(KEY_APELLIDOS, user.getString("APELLIDOS"));
            editor.putString(KEY_POSPAGO, user.getString("POSPAGO"));
            editor.putString(KEY_ACTIVACIONES, user.getString("ACTIVACIONES"));
            editor.putString(KEY_DYNAMICS, user.getString("DYNAMICS"));
            editor.putString(KEY_TRASPASO_SALDO, user.getString("TRASPASOSALDO"));
            editor.putString(KEY_CONTACTO, user.getString("CONTACTO"));
            editor.putString(KEY_CORREO, user.getString("CORREO"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    public void saveUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_USERNAME, username);

        editor.apply();
    }

    public void updateUser(String telefono) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(KEY_TELEFONO);
        editor.putString(KEY_TELEFONO, telefono);

        editor.apply();
    }

    /**
     * Stores only the day of the year, from 1 to 366, not the year.
     */
    public void saveLastLogin() {
        Calendar c = Calendar.getInstance();
        int dia = c.get(Calendar.DAY_OF_YEAR);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LAST_LOGIN, dia);
        editor.apply();
    }

    public boolean requiresLogin() {
        Calendar c = Calendar.getInstance();
        int dia = c.get(Calendar.DAY_OF_YEAR);

        // The default of 0 never equals a real day of the year, so with nothing stored a login is
        // required. A stored 45 matches day 45 of any year.
        return prefs.getInt(KEY_LAST_LOGIN, 0) != dia;
    }

    public void setVerified(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_VERIFIED, value);
        editor.apply();
    }

    public boolean isVerified() {
        return prefs.getBoolean(KEY_VERIFIED, false);
    }



    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getNombre() {
        return prefs.getString(KEY_NOMBRE, "");
    }

    /**
     * Decodes HTML entities in the stored name, e.g. "Jos&eacute;" shows as "José".
     */
    public String getFullName() {
        return Html.fromHtml(prefs.getString(KEY_NOMBRE, "") + " " + prefs.getString(KEY_APELLIDOS, "")).toString();
    }

    public String getApellidos() {
        return prefs.getString(KEY_APELLIDOS, "");
    }

    public String getTelefono() {
        return prefs.getString(KEY_TELEFONO, "");
    }

    public String getPospago() {
        return prefs.getString(KEY_POSPAGO, "");
    }

    public String getActivaciones() {
        return prefs.getString(KEY_ACTIVACIONES, "");
    }

    public String getDynamics() {
        return prefs.getString(KEY_DYNAMICS, "");
    }

    public String getContacto() {
        return prefs.getString(KEY_CONTACTO, "");
    }

    public String getCorreo() {
        return prefs.getString(KEY_CORREO, "");
    }

    public String getTraspasoSaldo() {
        return prefs.getString(KEY_TRASPASO_SALDO, "");
    }

    /**
     * Works only for string values; reading LAST_LOGIN (an int) or VERIFICADO (a boolean) this way
     * makes SharedPreferences throw ClassCastException.
     */
    public String getPref(String key) {
        return prefs.getString(key, "");
    }

    /**
     * For example, manufacturer "maker" and model "X1" give "Maker X1", URL-encoded as "Maker+X1".
     * If the model already starts with the manufacturer (a case-sensitive check), only the model
     * is used.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return urlEncode(capitalize(model));
        } else {
            return urlEncode(capitalize(manufacturer) + " " + model);
        }
    }

    /**
     * Returns the platform's ANDROID_ID setting; nothing is stored in preferences.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" if encoding fails, so the device name can come back empty.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        }

        catch (Exception e) {
            return "";
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Stores the plan list as a single string; getPlanes returns it unchanged, or "" if it was
     * never set.
     */
    public void setPlanes(String planes) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PLANES, planes);
        editor.apply();
    }

    public String getPlanes() {
        return prefs.getString(KEY_PLANES, "");
    }

    // Copies the array's objects, optionally leaving an empty object in the first slot.
    public static JSONObject[] arrayFix(JSONArray array, boolean agregaAviso) {
        // With agregaAviso, input index i lands at i + 1; for example, three objects fill slots 1
        // to 3 of a four-slot array.
        JSONObject[] planes = new JSONObject[array.length() + (agregaAviso ? 1 : 0)];

        if (agregaAviso) {
            planes[0] = new JSONObject();
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                planes[i + (agregaAviso ? 1 : 0)] = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return planes;
    }
}
