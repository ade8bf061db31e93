/*
 * Wraps each server operation as a static call that packs its arguments into form parameters and
 * posts them through RestClient to a path name relative to the shared service host, handing the
 * caller's handler the asynchronous result. Replies are UTF-8 JSON bodies. validateResponse treats
 * a top-level "ERROR" key or an unreadable body as a failure and shows the user an alert.
 * ResponseHandler runs that check first, then parses the body again into a JSONObject for its
 * subclass. Subclasses supply processResult for the data and hideProgress, which is called on the
 * success, rejection, data-error and connection-failure paths.
 */
package com.alvivo.android.movistarrecargas.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    /**
     * Relative endpoint names that RestClient appends to the base host; every request in this
     * class goes out as a POST, including read-only ones such as getSaldo.
     */
    private static final String LOGIN_URL = "login";
    private static final String REGISTRARSE_URL = "registrarse";
    private static final String VALIDA_USER_URL = "verificaUsuario";
    private static final String GET_PERFIL_URL = "getPerfil";
    private static final String UPDATE_PERFIL_URL = "updatePerfil";
    private static final String GET_HISTORIAL_URL = "getHistorial";
    private static final String GET_HISTORIAL_TRASPASO_SALDO_URL = "getHistorialTraspasoSaldo";
    private static final String GET_SALDO_URL = "getSaldo";
    private static final String GET_RECARGA_URL = "getRecarga";
    private static final String HACER_RECARGA_URL = "hacerRecarga";
    private static final String RECOVER_PASSW_URL = "recoverPassw";
    private static final String VALIDATE_CEDULA = "validateCedula";
    private static final String VALIDATE_EMAIL = "validateEmail";
    private static final String VALIDATE_SERIE = "validateSerie";
    private static final String ACTIVAR_POSPAGO = "activarPospago";
    private static final String TRASPASO_SALDO = "traspasoSaldo";
    private static final String GET_PLANES = "getPlanes";
    private static final String SEND_ACTIVACION = "sendActivacionApp";
    private static final String REENVIA_SMS_URL = "reenviaSms";
    private static final String GET_MENSAJE = "getMensaje";
    private static final String VALIDACION_OTP = "validacionOtp";
    private static final String ESTADO_OTP = "estadoOtp";

    /**
     * Shares the VALIDACION_OTP endpoint with validaOtp and sendOtp. The three requests differ in
     * their "tipo" value, here "DESLIGAR", and in which other fields they carry.
     */
    public static void desligarOtp(String userId, String token, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("codigo", token);
        params.put("fuente", "APP");
        params.put("tipo", "DESLIGAR");
        RestClient.post(VALIDACION_OTP, params, responseHandler);
    }

    /**
     * Posts userId and deviceId with fuente "APP"; the caller's handler receives the reply
     * unchanged.
     */
    public static void getEstadoOtp(String userId, String deviceId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        params.put("fuente", "APP");
        RestClient.post(ESTADO_OTP, params, responseHandler);
    }

    /**
     * Unlike desligarOtp, this also sends deviceId and uses tipo "VALIDA_OTP".
     */
    public static void validaOtp(String userId, String token, String deviceId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("codigo", token);
        params.put("deviceId", deviceId);
        params.put("fuente", "APP");
        params.put("tipo", "VALIDA_OTP");
        RestClient.post(VALIDACION_OTP, params, responseHandler);
    }

    public static void sendOtp(String userId, String modo, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        // Any modo other than exactly "SMS" selects ENVIA_EMAIL, since equals is case-sensitive,
        // so "sms" goes by email. A null modo throws before any request is made. No fuente field
        // is sent here.
        params.put("tipo", modo.equals("SMS")?"ENVIA_SMS":"ENVIA_EMAIL");
        RestClient.post(VALIDACION_OTP, params, responseHandler);
    }

    public static void getMensaje(AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tipo", "APP");
        RestClient.post(GET_MENSAJE, params, responseHandler);
    }

    /**
     * Reads the user id from stored preferences instead of taking it as an argument; if nothing is
     * stored, getUserId yields "" and that empty id is posted.
     */
    public static void reenviaSms(UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", prefs.getUserId());
        RestClient.post(REENVIA_SMS_URL, params, responseHandler);
    }

    /**
     * Takes the user id from preferences, as reenviaSms does; the token is sent as "codigo".
     */
    public static void validaUser(String token, UserPreferences prefs, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", prefs.getUserId());
        params.put("codigo", token);
        RestClient.post(VALIDA_USER_URL, params, responseHandler);
    }

    /**
     * Sends the credentials with a fixed os value of "ANDROID" plus the caller's version and
     * device strings, all posted as given.
     */
    public static void login(String username, String password, String appVersion, String device, String deviceId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("usuario", username);
        params.put("passw", password);
        params.put("os", "ANDROID");
        params.put("version", appVersion);
        params.put("device", device);
        params.put("deviceId", deviceId);
        RestClient.post(LOGIN_URL, params, responseHandler);
    }

    /**
     * Field names differ from argument names: id is sent as "identificacion" and password as
     * "passw".
     */
    public static void registrarse(String id, String password, String nombre, String apellidos, String telefono, String correo, String pdv, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("identificacion", id);
        params.put("passw", password);
        params.put("nombre", nombre);
        params.put("apellidos", apellidos);
        params.put("telefono", telefono);
        params.put("correo", correo);
        params.put("pdv", pdv);
        RestClient.post(REGISTRARSE_URL, params, responseHandler);
    }

    public static void recoverPassw(String id, String telefono, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("identificacion", id);
        params.put("telefono", telefono);
        RestClient.post(RECOVER_PASSW_URL, params, responseHandler);
    }

    public static void getPerfil(String userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        RestClient.post(GET_PERFIL_URL, params, responseHandler);
    }

    /**
     * The telefono argument is posted under "contacto", not "telefono", and id becomes
     * "identificacion"; codigo is passed through unchanged.
     */
    public static void updateUser(String userId, String id, String password, String nombre, String apellidos, String correo, String pdv, String telefono, String codigo, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("identificacion", id);
        params.put("passw", password);
        params.put("nombre", nombre);
        params.put("apellidos", apellidos);
        params.put("correo", correo);
        params.put("pdv", pdv);
        params.put("contacto", telefono);
        params.put("codigo", codigo);
        RestClient.post(UPDATE_PERFIL_URL, params, responseHandler);
    }

    /**
     * The date parts go as separate strings, so the caller decides their format, for example
     * whether mes is "3" or "03".
     */
    public static void getHistory(String userId, String ano, String mes, String dia, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("ano", ano);
        params.put("mes", mes);
        params.put("dia", dia);
        RestClient.post(GET_HISTORIAL_URL, params, responseHandler);
    }

    /**
     * Same parameter set as getHistory, sent to GET_HISTORIAL_TRASPASO_SALDO_URL instead.
     */
    public static void getHistoryTraspasoSaldo(String userId, String ano, String mes, String dia, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("ano", ano);
        params.put("mes", mes);
        params.put("dia", dia);
        RestClient.post(GET_HISTORIAL_TRASPASO_SALDO_URL, params, responseHandler);
    }

    public static void getSaldo(String userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        RestClient.post(GET_SALDO_URL, params, responseHandler);
    }

    public static void getRecarga(String recargaId, String correo, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("recargaId", recargaId);
        params.put("correo", correo);
        RestClient.post(GET_RECARGA_URL, params, responseHandler);
    }

    /**
     * Sends superRecarga as "1" when an object is given and "0" when it is null; the amount that
     * ends up in "monto" depends on that object.
     */
    public static void haceRecarga(String userId, String telefono, String valor, JSONObject superRecarga, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("telefono", telefono);

        if (superRecarga != null) {
            params.put("superRecarga", "1");
            // If "MONTO" is missing, the exception skips "codigo" as well, and the passed valor is
            // sent as the amount; if only "ID" is missing, the amount from the object is still
            // used.
            try {
                valor = superRecarga.getString("MONTO");
                params.put("codigo", superRecarga.getString("ID"));
            } catch (JSONException e) {
            }
        } else {
            params.put("superRecarga", "0");
        }

        // Example: valor "1000" with {"ID":"7","MONTO":"5000"} posts monto "5000" and codigo "7";
        // with a null object it posts monto "1000" and no codigo.
        params.put("monto", valor);
        RestClient.post(HACER_RECARGA_URL, params, responseHandler);
    }

    /**
     * userId is an int here, while most other calls take it as a String; RequestParams sends
     * either one as text.
     */
    public static void validarCedula(String cedula, int userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("cedula", cedula);
        params.put("userId", userId);
        RestClient.post(VALIDATE_CEDULA, params, responseHandler);
    }

    /**
     * The correo argument is posted as "email".
     */
    public static void validarCorreo(String correo, int userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("email", correo);
        params.put("userId", userId);
        RestClient.post(VALIDATE_EMAIL, params, responseHandler);
    }

    public static void validarSerie(String serie, int userId, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("serie", serie);
        params.put("userId", userId);
        RestClient.post(VALIDATE_SERIE, params, responseHandler);
    }

    public static void activarpospago(String userId, String nombre, String apellido1, String apellido2, String cedula, Bitmap frontal, Bitmap trasera, String correo, String direccion, String serie, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("nombre", nombre);
        params.put("apellido1", apellido1);
        params.put("apellido2", apellido2);
        params.put("cedula", cedula);

        // Each photo is compressed to JPEG at quality 60 and Base64-encoded with DEFAULT flags,
        // which insert line breaks, before being sent as a text field. A null bitmap throws here,
        // before any request.
        ByteArrayOutputStream baoFrontal = new ByteArrayOutputStream();
        frontal.compress(Bitmap.CompressFormat.JPEG, 60, baoFrontal);
        String encodedFrontal = Base64.encodeToString(baoFrontal.toByteArray(), Base64.DEFAULT);
        params.put("imagenFrontal", encodedFrontal);

        ByteArrayOutputStream baoTrasera = new ByteArrayOutputStream();
        trasera.compress(Bitmap.CompressFormat.JPEG, 60, baoTrasera);
        String encodedTrasera = Base64.encodeToString(baoTrasera.toByteArray(), Base64.DEFAULT);
        params.put("imagenTrasera", encodedTrasera);

        params.put("correo", correo);
        // The direccion argument is posted under "contacto".
        params.put("contacto", direccion);
        params.put("serie", serie);
        RestClient.post(ACTIVAR_POSPAGO, params, responseHandler);
    }

    /**
     * All three values are ints, so a phone number or an amount must fit in an int to be passed at
     * all.
     */
    public static void traspasoSaldo(int userId, int telefono, int monto, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("telefono", telefono);
        params.put("monto", monto);
        RestClient.post(TRASPASO_SALDO, params, responseHandler);
    }

    public static void getPlanes(AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("nuevo", "TRUE");
        RestClient.post(GET_PLANES, params, responseHandler);
    }

    /**
     * Posts the eight fields as given; dynamics, cda and icc are forwarded unchanged.
     */
    public static void sendActivacion(String userId, String dynamics, String identificacion, String cda, String icc, String nombre, String apellido1, String apellido2, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("dynamics", dynamics);
        params.put("identificacion", identificacion);
        params.put("cda", cda);
        params.put("icc", icc);
        params.put("nombre", nombre);
        params.put("apellido1", apellido1);
        params.put("apellido2", apellido2);
        RestClient.post(SEND_ACTIVACION, params, responseHandler);
    }

    /**
     * Returns true only when the body parses as a JSON object without an "ERROR" key. When it
     * returns false, it has already shown an alert, so callers need not show their own.
     */
    public static boolean validateResponse(Context context, byte[] response) {
        String jsonResponse = "";

        try {
            jsonResponse = new String(response, "UTF-8");
            // Parsing into a map first lets the ERROR check run before any typed parsing. A body
            // that is a JSON array, or not JSON at all, throws and lands in the catch below.
            Map<String,Object> jsonRes = new Gson().fromJson(jsonResponse, new TypeToken<HashMap<String, Object>>() {}.getType());

            // The ERROR value is cast to String and its HTML entities are decoded for display. A
            // non-string value, such as a number, throws ClassCastException and is reported
            // through the catch instead.
            if (jsonRes.containsKey("ERROR")){
                String message = Html.fromHtml((String) jsonRes.get("ERROR")).toString();
                Log.e("Error", message);
                UiUtils.showErrorAlert(context, "ALERTA", message);
                return false;
            }
        } catch (Exception e) {
            // jsonResponse is still empty when decoding failed or the body was empty, so the
            // exception text is shown; otherwise the raw body is shown. With an empty body, Gson
            // yields null and the containsKey call throws, which takes this first branch.
            if (jsonResponse.isEmpty()) {
                UiUtils.showErrorAlert(context, "ALERTA.", "Error al recibir la respuesta del servidor: " + e.toString());
            } else {
                UiUtils.showErrorAlert(context, "ALERTA.", "Error al recibir la respuesta del servidor: Resp - " + jsonResponse);
            }
            return false;
        }

        return true;
    }

    /**
     * Base handler that callers subclass. Its context is what every error path passes to
     * UiUtils.showErrorAlert.
     */
    abstract public static class ResponseHandler extends AsyncHttpResponseHandler {
        public Context context;

        public ResponseHandler(Context context){
            this.context = context;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // Runs the ERROR check before anything else. When the check fails the alert is already
            // up, so only hideProgress is called and processResult never runs.
            if (!validateResponse(context, response)) {
                hideProgress();
                return;
            }

            String jsonResponse = "";

            try {
                // The body is decoded a second time because validateResponse returns only a
                // boolean; this time it is parsed with org.json so that processResult receives a
                // JSONObject.
                jsonResponse = new String(response, "UTF-8");
                JSONObject respuesta = new JSONObject(jsonResponse);

                // Any exception thrown inside processResult is caught below and reported as a
                // data-error alert, so a failure in a subclass reaches the user as the same
                // "ALERTA.." dialog.
                processResult(respuesta);

                // Runs only after processResult returns normally; if an exception is thrown, the
                // catch calls hideProgress instead.
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();

                if (jsonResponse.isEmpty()) {
                    UiUtils.showErrorAlert(context, "ALERTA..", "Error al recibir los datos del servidor: " + e.toString());
                } else {
                    UiUtils.showErrorAlert(context, "ALERTA..", "Error al recibir los datos del servidor: Resp - " + jsonResponse);
                }
                hideProgress();
            }
        }

        @Override
        public void onFailure(int stausCode, Header[] headers, byte[] response, Throwable error) {
            // Connection failures and non-success status codes skip validation entirely. The
            // progress indicator is hidden first, and the alert shows only error.toString(), not
            // the response body.
            hideProgress();
            UiUtils.showErrorAlert(context, "ALERTA.", "Error de conexión con el servidor: " + error.toString());
        }


        /**
         * Called at most once per response, and only for a body that passed validateResponse and
         * parsed as a JSONObject.
         */
        public abstract void processResult(JSONObject respuesta);
        /**
         * Called on every outcome, possibly while an error alert is already showing.
         */
        public abstract void hideProgress();
    }
}
