/*
 * Shows and edits the signed-in user's profile, and sends one-time codes by SMS or email.
 * onCreateView builds the form, masks the stored contact number and email on the code-send labels,
 * and wires the buttons. Each onResume fetches the profile through ServerClient.getPerfil, and
 * responseHandler fills the form and the otp flag. Saving runs validate, which copies the form
 * into the String fields, and then save passes those fields to ServerClient.updateUser. Both
 * handlers share loadingLayout: the overlay a request shows is the one hideProgress removes.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfilFragment extends Fragment implements BaseFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    EditText idField;
    EditText passwField;
    EditText passwField2;
    EditText phoneField;
    EditText emailField;
    EditText nombreField;
    EditText apellidosField;
    EditText pdvField;
    EditText contactoField;
    EditText codigoField;
    ConstraintLayout rootLayout;

    /**
     * Snapshot of the form taken by validate; save sends these values, so they are only current
     * right after a validate call that returned true.
     */
    String id;
    String passw;
    String pass2;
    String email;
    String nombre;
    String apellidos;
    String pdv;
    String contacto;
    String codigo;
    String phone;
    /**
     * True when the last loaded profile reported OTP as "ACTIVA"; validate uses it to warn before
     * a save.
     */
    boolean otp;
    RelativeLayout loadingLayout;

    Button smsButton;
    TextView smsLbl;
    Button emailButton;
    TextView emailLbl;
    TextView otpLbl;

    private Activity context;
    /**
     * Read in onCreateView but not assigned in this class, so whoever creates the fragment sets
     * these two fields before its view is built.
     */
    public ActionBar actionBar;

    public NavigationDrawerFragment mNavigationDrawerFragment;

    public PerfilFragment() {
    }

    public static PerfilFragment newInstance(int sectionNumber) {
        PerfilFragment fragment = new PerfilFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_perfil, container, false);

        context = getActivity();

        UserPreferences prefs = new UserPreferences(context);
        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Perfil", prefs.getFullName(), context);

        rootLayout = rootView.findViewById(R.id.contentLayout);
        // Touching the background hides the soft keyboard. With no focused view, getCurrentFocus
        // returns null and the resulting exception is caught. Returning false leaves the touch
        // unconsumed, so other handling still runs.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });
        TextView txt1 = rootView.findViewById(R.id.label1);
        TextView txt3 = rootView.findViewById(R.id.label3);
        TextView txt4 = rootView.findViewById(R.id.label4);
        TextView txt5 = rootView.findViewById(R.id.label5);
        TextView txt6 = rootView.findViewById(R.id.label6);
        TextView txt7 = rootView.findViewById(R.id.label7);
        TextView txt8 = rootView.findViewById(R.id.label8);
        TextView txt9 = rootView.findViewById(R.id.label9);

        Typeface tf = AppFonts.getRegular(context);
        txt1.setTypeface(tf);
        txt3.setTypeface(tf);
        txt4.setTypeface(tf);
        txt5.setTypeface(tf);
        txt6.setTypeface(tf);
        txt7.setTypeface(tf);
        txt8.setTypeface(tf);
        txt9.setTypeface(tf);

        idField = rootView.findViewById(R.id.idField);
        passwField = rootView.findViewById(R.id.passwField);
        passwField2 = rootView.findViewById(R.id.passwField2);
        phoneField = rootView.findViewById(R.id.phoneField);
        emailField = rootView.findViewById(R.id.emailField);
        nombreField = rootView.findViewById(R.id.nombreField);
        apellidosField = rootView.findViewById(R.id.apellidosField);
        pdvField = rootView.findViewById(R.id.pdvField);
        contactoField = rootView.findViewById(R.id.contactoField);
        codigoField = rootView.findViewById(R.id.codigoField);
        otpLbl = rootView.findViewById(R.id.otpLbl);

        idField.setTypeface(tf);
        passwField.setTypeface(tf);
        passwField2.setTypeface(tf);
        phoneField.setTypeface(tf);
        emailField.setTypeface(tf);
        nombreField.setTypeface(tf);
        apellidosField.setTypeface(tf);
        pdvField.setTypeface(tf);
        contactoField.setTypeface(tf);
        codigoField.setTypeface(tf);

        // The phone number is display-only; updateUser in save does not receive it.
        phoneField.setEnabled(false);

        ImageButton ingresarBtn = rootView.findViewById(R.id.ingresarBtn);
        ingresarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        smsButton = rootView.findViewById(R.id.btn_sms);
        smsLbl = rootView.findViewById(R.id.smsLabel);
        emailButton = rootView.findViewById(R.id.btn_email);
        emailLbl = rootView.findViewById(R.id.emailLabel);

        String contact = prefs.getContacto();
        String email = prefs.getCorreo();
        // With no stored contact number the SMS option is disabled and dimmed. Otherwise the label
        // drops the first four characters, so an 8-digit "12345678" shows as "xxxx-5678".
        if (contact.isEmpty()) {
            smsButton.setEnabled(false);
            smsButton.setAlpha(0.3f);
            smsLbl.setText("-");
            smsLbl.setAlpha(0.5f);
        } else {
            smsLbl.setText("xxxx-" + contact.substring(4));
        }
        if (email.isEmpty()) {
            emailButton.setEnabled(false);
            emailButton.setAlpha(0.3f);
            emailLbl.setText("-");
            emailLbl.setAlpha(0.5f);
        } else {
            emailLbl.setText(limpiaEmail(email));
        }

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the 60-second lockout before the request, so the button cannot be tapped
                // again while the send is pending or after it finishes.
                bloqueaSms();
                UserPreferences prefs = new UserPreferences(context);
                ServerClient.sendOtp(prefs.getUserId(), "SMS", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String result = new String(responseBody, "UTF-8");
                            result = result.trim();

                            // The SMS send counts as successful when the trimmed reply contains
                            // "OK" anywhere. Decoding errors are swallowed with no alert.
                            if (result != null && result.contains("OK")) {
                                UiUtils.showErrorAlert(context, "Enviado", "Código enviado con exito.");
                            } else {
                                UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el mensaje, por favor intente más tarde");
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el mensaje, por favor intente más tarde");
                    }
                });
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as SMS, with its own 60-second lockout on the email button.
                bloqueaEmail();
                UserPreferences prefs = new UserPreferences(context);
                ServerClient.sendOtp(prefs.getUserId(), "EMAIL", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String result = new String(responseBody, "UTF-8");
                            result = result.trim();

                            // The email send counts as successful only when the trimmed reply is
                            // exactly "OK".
                            if (result != null && result.equals("OK")) {
                                UiUtils.showErrorAlert(context, "Enviado", "Código enviado con exito.");
                            } else {
                                UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el correo, por favor intente más tarde");
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el correo, por favor intente más tarde");
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserPreferences prefs = new UserPreferences(context);
        // The profile is reloaded on every resume, not just the first, so returning to the
        // fragment refreshes the form. The overlay stays in loadingLayout until
        // responseHandler.hideProgress removes it.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        // The handler field was built while context was still null, so the current activity is
        // assigned before each request.
        responseHandler.context = context;
        ServerClient.getPerfil(prefs.getUserId(), responseHandler);
    }

    private void save() {
        // Nothing is sent when validate fails; validate has already shown the alert.
        if (validate()) {
            UserPreferences prefs = new UserPreferences(context);
            loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Guardando.");
            // As in onResume, the handler needs the activity assigned before use because its
            // initializer ran with a null context.
            saveResponse.context = context;
            ServerClient.updateUser(prefs.getUserId(), id, passw, nombre, apellidos, email, pdv, contacto, codigo,
                    saveResponse);
        }
    }

    /**
     * Reads every field, then checks them in order and shows only the first failure. Id, PIN,
     * first name and last names are required. The PIN must be exactly 4 characters, so "123" or
     * "12345" fail. The second PIN must match. Email and contact are optional, but if filled in
     * they must be a valid address and exactly 8 characters.
     */
    private boolean validate() {
        // Only the id is trimmed; other values are sent exactly as typed.
        id = idField.getText().toString().trim();
        passw = passwField.getText().toString();
        pass2 = passwField2.getText().toString();
        email = emailField.getText().toString();
        nombre = nombreField.getText().toString();
        apellidos = apellidosField.getText().toString();
        pdv = pdvField.getText().toString();
        contacto = contactoField.getText().toString();
        codigo = codigoField.getText().toString();

        if (id.isEmpty() || passw.isEmpty() || nombre.isEmpty() || apellidos.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
        } else if (passw.length() != 4) {
            UiUtils.showErrorAlert(context, "ERROR", "Tú PIN debe ser de 4 dígitos.");
        } else if (!passw.equals(pass2)) {
            UiUtils.showErrorAlert(context, "ERROR", "Tú PIN no coincide con la verificación.");
        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            UiUtils.showErrorAlert(context, "ERROR", "El correo electrónico debe ser válido.");
        } else if (!contacto.isEmpty() && contacto.length() != 8) {
            UiUtils.showErrorAlert(context, "ERROR", "Teléfono de contacto debe ser de 8 dígitos.");
        } else {
            // With OTP active and a code entered, a risk warning is shown, but the method still
            // returns true, so the save goes ahead.
            if (otp && !codigo.isEmpty()) {
                UiUtils.showErrorAlert(context, "Alerta", "Deshabilitar la validacion de 2 pasos expone tu cuenta a posibles fraudes. " +
                        "Si desea continuar con esta operacion es bajo su propio riesgo.");
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the getPerfil reply: stores the user in UserPreferences, then fills the form.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(context) {
        public void processResult(JSONObject result) {
            UserPreferences prefs = new UserPreferences(context);
            // Preferences are saved before any field is read, so they update even if a JSON key is
            // missing below.
            prefs.saveUser(result);

            try {
                idField.setText(result.getString("IDENTIFICACION"));
                passwField.setText(result.getString("PASSWORD"));
                // The stored PIN goes into both PIN fields, so an unchanged form passes validate's
                // match check.
                passwField2.setText(result.getString("PASSWORD"));
                phoneField.setText(result.getString("TELEFONO"));
                emailField.setText(result.getString("CORREO"));
                // Name, last names and PDV are passed through Html.fromHtml, so HTML markup or
                // entities in them show as formatted text.
                nombreField.setText(Html.fromHtml(result.getString("NOMBRE")));
                apellidosField.setText(Html.fromHtml(result.getString("APELLIDOS")));
                pdvField.setText(Html.fromHtml(result.getString("PDV")));
                contactoField.setText(result.getString("CONTACTO"));
                otpLbl.setText(result.getString("OTP"));
                otp = "ACTIVA".equals(result.getString("OTP"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void hideProgress() {
            // Removes whichever overlay loadingLayout holds, which is the one from the latest
            // onResume or save.
            rootLayout.removeView(loadingLayout);
        }
    };

    ServerClient.ResponseHandler saveResponse = new ServerClient.ResponseHandler(context) {
        public void processResult(JSONObject result) {
            // Confirms success only; the form is not reloaded here, so it shows what the user
            // entered until the next resume.
            UiUtils.showInfoDialog(context, "EXITO", "Perfil actualizado.");
        }

        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    /**
     * Disables the SMS button for 60 seconds and shows a countdown, updated each second, in its
     * label. At 45000 ms left the label reads "Reintentar en: 45s". The original label text is
     * saved first and put back when the timer finishes.
     */
    private void bloqueaSms() {
        smsButton.setEnabled(false);
        smsButton.setAlpha(0.3f);
        final String msg = smsLbl.getText().toString();

        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                smsLbl.setText("Reintentar en: " + millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                smsButton.setEnabled(true);
                smsButton.setAlpha(1.0f);
                smsLbl.setText(msg);
            }
        }.start();
    }

    /**
     * Same lockout as bloqueaSms, applied to the email button and label.
     */
    private void bloqueaEmail() {
        emailButton.setEnabled(false);
        emailButton.setAlpha(0.3f);
        final String msg = emailLbl.getText().toString();

        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                emailLbl.setText("Reintentar en: " + millisUntilFinished / 1000 + "s");
            }

            public void onFinish() {
                emailButton.setEnabled(true);
                emailButton.setAlpha(1.0f);
                emailLbl.setText(msg);
            }
        }.start();
    }

    // Keeps the first three characters of the local part and masks the rest with "x"
    private String limpiaEmail(String mail) {
        String[] partes = mail.split("@");
        // Keeps up to three characters of the part before "@"; a shorter local part is kept whole
        // with no "x" added.
        String mascara = partes[0].substring(0, Math.min(3, partes[0].length()));
        // Adds one "x" per remaining character, so "abcdef" becomes "abcxxx" and the length stays
        // the same. Everything after the first "@" up to any second "@" is then appended as the
        // domain.
        for (int i = 3; i < partes[0].length(); i++) {
            mascara += "x";
        }
        mascara += "@" + partes[1];

        return mascara;
    }

    /**
     * Does nothing; the profile is reloaded in onResume instead.
     */
    public void refresh() {
    }
}
