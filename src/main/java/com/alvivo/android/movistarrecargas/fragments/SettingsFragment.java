/*
 * Builds the settings screen: it opens the terms, privacy and contact pages in a web view, logs
 * the user out after a confirmation, and runs a code-based unlink flow. To unlink, the user asks
 * the server to send a one-time code by SMS or email, types it into the code field and submits it.
 * A reply containing "limpiada" wipes the stored preferences and restarts at login. The SMS and
 * email buttons are set up from the stored contact values, disabled when a value is empty and
 * locked for a minute after each send. All views are looked up in onCreateView, so every handler
 * relies on that having run first.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.LoginActivity;
import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class SettingsFragment extends Fragment implements BaseFragment {
    private static final String TERMINOS_URL = "https://storage.googleapis.com/movistar-recargas.appspot.com/links/terminos_condiciones.html";
    private static final String PRIVACIDAD_URL = "https://storage.googleapis.com/movistar-recargas.appspot.com/links/politica_privacidad.html";
    private static final String CONTACTO_URL = "https://storage.googleapis.com/movistar-recargas.appspot.com/links/contacto.html";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set by the caller before the view is created; onCreateView passes this and the drawer
     * fragment to UiUtils.setActionBar to title the bar.
     */
    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    ImageButton desligarBtn;
    ConstraintLayout desligarLayout;
    EditText codigoField;
    /**
     * Kept as a field so the dialog's own button listeners can reach it and dismiss it.
     */
    AlertDialog confirmDialog;
    Button smsButton;
    Button emailButton;
    TextView smsLbl;
    ConstraintLayout layout;
    /**
     * Overlay added by validaOtp and removed from layout in whichever network callback runs.
     */
    RelativeLayout loadingLayout;
    TextView emailLbl;
    /**
     * Host activity captured in onCreateView and used as the Context for preferences, dialogs, web
     * views and restarting at login.
     */
    private Activity context;

    /**
     * Stores the section number in the arguments bundle so it survives re-creation; nothing in
     * this class reads it back.
     */
    public static SettingsFragment newInstance(int sectionNumber) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        context = getActivity();
        UserPreferences prefs = new UserPreferences(context);
        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Settings", prefs.getFullName(), context);
        layout = rootView.findViewById(R.id.contentLayout);
        ImageButton terminosBtn = rootView.findViewById(R.id.terminosBtn);
        ImageButton privacidadBtn = rootView.findViewById(R.id.privacidadBtn);
        ImageButton contactoBtn = rootView.findViewById(R.id.contactoBtn);
        ImageButton salirBtn = rootView.findViewById(R.id.salirBtn);
        desligarBtn = rootView.findViewById(R.id.desligarBtn);
        desligarLayout = rootView.findViewById(R.id.desligarLayout);
        codigoField = rootView.findViewById(R.id.codigoField);
        smsButton = rootView.findViewById(R.id.btn_sms);
        emailButton = rootView.findViewById(R.id.btn_email);
        smsLbl = rootView.findViewById(R.id.smsLabel);
        emailLbl = rootView.findViewById(R.id.emailLabel);


        terminosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verTyC();
            }
        });

        privacidadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verPolitica();
            }
        });

        contactoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contacto();
            }
        });

        salirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salir();
            }
        });

        // Toggles the unlink panel: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE.
        desligarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentVisibility = desligarLayout.getVisibility();

                if (currentVisibility == View.GONE) {
                    desligarLayout.setVisibility(View.VISIBLE);
                } else {
                    desligarLayout.setVisibility(View.GONE);
                }
            }
        });

        // These two values decide whether each delivery channel is offered; an empty value
        // disables its button, dims it and shows "-" in its label.
        String phone = prefs.getContacto();
        String email = prefs.getCorreo();

        if(phone.isEmpty()){
            smsButton.setEnabled(false);
            smsButton.setAlpha(0.3f);
            smsLbl.setText("-");
            smsLbl.setAlpha(0.5f);
        }else{
            // Only the characters from index 4 on are shown, e.g. "88887777" becomes "xxxx-7777".
            smsLbl.setText("xxxx-" + phone.substring(4));
        }
        if(email.isEmpty()){
            emailButton.setEnabled(false);
            emailButton.setAlpha(0.3f);
            emailLbl.setText("-");
            emailLbl.setAlpha(0.5f);
        }else{
            // The label shows the masked form built by limpiaEmail, never the full address.
            emailLbl.setText(limpiaEmail(email));
        }

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviaSms();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviaEmail();
            }
        });

        ImageButton validarButton = rootView.findViewById(R.id.validarButton);
        validarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validaOtp();
            }
        });
        return rootView;
    }

    private void contacto() {
        UiUtils.showWebViewWithUrl(CONTACTO_URL, context);
    }

    private void verTyC() {
        UiUtils.showWebViewWithUrl(TERMINOS_URL, context);
    }

    private void verPolitica() {
        UiUtils.showWebViewWithUrl(PRIVACIDAD_URL, context);
    }

    /**
     * Only the positive button logs out; the cancel button, and back or an outside tap since the
     * dialog is cancelable, just close it.
     */
    private void salir() {
        confirmDialog = new AlertDialog.Builder(context).setTitle(R.string.log_out_title)
                .setMessage(R.string.log_out_message)
                .setCancelable(true).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clear() starts the login activity and finishes the host; the dismiss
                        // that follows acts on the dialog already shown.
                        clear();
                        confirmDialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                }).show();
    }

    /**
     * Wipes the stored user data, then starts LoginActivity with CLEAR_TASK plus NEW_TASK so the
     * current task's activities are removed and back cannot return here. Both logout and a
     * successful unlink end here.
     */
    private void clear() {
        UserPreferences prefs = new UserPreferences(context);
        prefs.clear();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The SMS button is locked before the request, so further taps during the next minute cannot
     * send again, whatever the server replies.
     */
    private void enviaSms() {
        bloqueaSms();
        UserPreferences prefs = new UserPreferences(context);
        ServerClient.sendOtp(prefs.getUserId(), "SMS", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The body is decoded as UTF-8 and trimmed; any exception while decoding is
                    // swallowed, so no alert appears in that case.
                    String result = new String(response, "UTF-8").trim();
                    // The SMS send counts as a success when the reply contains "OK" anywhere in
                    // it.
                    if (result != null && result.contains("OK")) {
                        UiUtils.showErrorAlert(context, "Enviado", "Código enviado con exito.");
                    } else {
                        UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el mensaje, por favor intente más tarde");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el mensaje, por favor intente más tarde");
            }
        });
    }

    private void enviaEmail() {
        // Same flow as enviaSms, but for the email channel and with its own one-minute lock.
        bloqueaEmail();
        UserPreferences prefs = new UserPreferences(context);
        ServerClient.sendOtp(prefs.getUserId(), "EMAIL", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String result = new String(response, "UTF-8").trim();
                    // Unlike the SMS path, only a reply that is exactly "OK" after trimming counts
                    // as a success.
                    if (result != null && result.equals("OK")) {
                        UiUtils.showErrorAlert(context, "Enviado", "Código enviado con exito.");
                    } else {
                        UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el correo, por favor intente más tarde");
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el correo, por favor intente más tarde");
            }
        });
    }

    /**
     * Submits the typed code to unlink the account; an empty field stops here with an alert,
     * before any request or overlay.
     */
    private void validaOtp() {
        String codigo = codigoField.getText().toString();
        if(codigo.isEmpty()){
            UiUtils.showErrorAlert(context, "Alerta", "Debes ingresar el codigo enviado para validar tu usuario.");
            return;
        }
        // Covers layout with a loading overlay until one of the callbacks below removes it.
        loadingLayout = UiUtils.showLoadingDataDialog(context, layout, "Enviando");
        UserPreferences prefs = new UserPreferences(context);
        ServerClient.desligarOtp(prefs.getUserId(), codigo, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                layout.removeView(loadingLayout);
                try {
                    String result = new String(response, "UTF-8").trim();

                    // The server's reply text is shown as the alert message as it came.
                    UiUtils.showErrorAlert(context, "Alerta", result);
                    // A reply containing "limpiada" is taken as a completed unlink, so local data
                    // is cleared and the app returns to login.
                    if (result.contains("limpiada")) clear();
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                layout.removeView(loadingLayout);
                UiUtils.showErrorAlert(context, "Alerta", "No se pudo enviar el correo, por favor intente más tarde");
            }
        });
    }

    /**
     * Nothing on this screen is reloaded on refresh.
     */
    @Override
    public void refresh() {

    }

    /**
     * Disables the SMS button for 60 seconds, updating the label each second with the remaining
     * time, then re-enables it and restores the original text. For example, 45300 ms left shows
     * "Reintentar en: 45s" through integer division.
     */
    private void bloqueaSms() {
        smsButton.setEnabled(false);
        smsButton.setAlpha(0.3f);
        // Captured before the first tick overwrites the label, so onFinish can put the masked
        // number back.
        final String msg = smsLbl.getText().toString();

        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                smsLbl.setText("Reintentar en: " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                smsButton.setEnabled(true);
                smsButton.setAlpha(1);
                smsLbl.setText(msg);
            }
        }.start();
    }

    /**
     * Same one-minute lockout as bloqueaSms, applied to the email button and label.
     */
    private void bloqueaEmail() {
        emailButton.setEnabled(false);
        emailButton.setAlpha(0.3f);
        final String msg = emailLbl.getText().toString();

        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                emailLbl.setText("Reintentar en: " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                emailButton.setEnabled(true);
                emailButton.setAlpha(1);
                emailLbl.setText(msg);
            }
        }.start();

    }

    /**
     * Keeps the first three characters of the part before "@", adds one "x" for each remaining
     * character, and appends "@" plus the text after it. For example, "abcdef@d" gives "abcxxx@d".
     * A local part of three characters or fewer, such as "ab@d", comes back unchanged because the
     * loop starts at 3.
     */
    private String limpiaEmail(String email){

        // Math.min keeps substring in range when the local part is shorter than three characters.
        String result = email.split("@")[0].substring(0, Math.min(3, email.split("@")[0].length()));
        for(int i=3; i<email.split("@")[0].length(); i++){

            result+= "x";
        }

        // Index 1 is only the text between the first and the second "@", since split breaks at
        // every "@".
        result += "@" + email.split("@")[1];

        return result;
    }
}
