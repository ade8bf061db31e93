/*
 * Covers the profile and settings screens. It tests loading, saving and refusing profile input,
 * switching two-step validation with a code sent by SMS or e-mail, opening the legal pages,
 * logging out, and unlinking the device. Codes are not read from the app but from the console,
 * where the service prints each message it would send; codeFrom captures that output and pulls out
 * the six-digit code. The started helper drains Robolectric's queue of started activities, so each
 * later check sees only the starts that came after it.
 */
package com.alvivo.android.movistarrecargas;

import static com.alvivo.android.movistarrecargas.Flow.await;
import static com.alvivo.android.movistarrecargas.Flow.click;
import static com.alvivo.android.movistarrecargas.Flow.dialogAfter;
import static com.alvivo.android.movistarrecargas.Flow.select;
import static com.alvivo.android.movistarrecargas.Flow.text;
import static com.alvivo.android.movistarrecargas.Flow.type;
import static com.alvivo.android.movistarrecargas.Flow.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alvivo.android.movistarrecargas.fragments.PerfilFragment;
import com.alvivo.android.movistarrecargas.fragments.SettingsFragment;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PerfilSettingsTest {

    @Before
    public void service() throws Exception {
        Flow.startService();
    }

    private static PerfilFragment perfil(MainActivity main, int row) {
        PerfilFragment f = select(main, row, PerfilFragment.class);
        // The profile screen is filled from a getPerfil reply, and a non-empty ID field shows that
        // the reply has arrived.
        await(() -> text(f, R.id.idField).length() > 0);
        return f;
    }

    /** Presses the SMS or e-mail button and returns the code that the stand-in printed as sent. */
    private static String codeFrom(androidx.fragment.app.Fragment f, int button, String to) {
        // Uses a one-element array because the lambda cannot assign a local variable.
        String[] message = {null};
        // The service prints each send as [channel to address] text, so "to address]" picks out
        // the line meant for this recipient.
        String printed = Flow.console(() -> message[0] = dialogAfter(() -> click(f, button)), "to " + to + "]");
        assertEquals("Código enviado con exito.", message[0]);
        // Every send is also expected to leave its button disabled afterwards.
        assertFalse(view(f, button).isEnabled());
        // Takes the six digits that end the matching line. The service draws codes from 100000 to
        // 999999, so a code always has six digits.
        Matcher code = Pattern.compile("to " + Pattern.quote(to) + "\\] .* (\\d{6})").matcher(printed);
        assertTrue(printed, code.find());
        return code.group(1);
    }

    private static Intent started(MainActivity main) {
        Intent last = null;
        // Keeps only the last started intent. Calling this just to empty the queue, as before
        // logout, makes the next call see only later starts.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    @Test
    public void profileLoadsAndSaves() {
        MainActivity main = Flow.login("88882222", "5678");
        // Index 3 opens the profile screen.
        PerfilFragment f = perfil(main, 3);
        assertEquals("Luis", text(f, R.id.nombreField));
        assertEquals("88882222", text(f, R.id.phoneField));
        assertFalse(view(f, R.id.phoneField).isEnabled());
        // The contact phone 70002222 shows as xxxx-2222. The e-mail keeps three characters of its
        // local part and turns the rest of that part into x.
        assertEquals("xxxx-2222", text(f, R.id.smsLabel));
        assertEquals("luixxxxxxxx@correo.example", text(f, R.id.emailLabel));

        type(f, R.id.pdvField, "Abastecedor El Sol Norte");
        assertEquals("Perfil actualizado.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        // Reopening the screen fetches the profile again, which shows that the service stored the
        // new PDV.
        assertEquals("Abastecedor El Sol Norte", text(perfil(main, 3), R.id.pdvField));
    }

    @Test
    public void codeSwitchesTwoStepValidationOnAndOff() {
        MainActivity main = Flow.login("88882222", "5678");
        PerfilFragment f = perfil(main, 3);
        // Only an updatePerfil carrying the right code flips OTP, between ACTIVA and INACTIVA.
        assertEquals("INACTIVA", text(f, R.id.otpLbl));
        type(f, R.id.codigoField, codeFrom(f, R.id.btn_sms, "70002222"));
        // While the resend wait runs, the SMS label shows a countdown instead of the masked
        // number.
        assertTrue(text(f, R.id.smsLabel).startsWith("Reintentar en: "));
        // The service removes the code when it checks it, so each code switches the state once.
        assertEquals("Perfil actualizado.", dialogAfter(() -> click(f, R.id.ingresarBtn)));

        PerfilFragment again = perfil(main, 3);
        assertEquals("ACTIVA", text(again, R.id.otpLbl));
        // Switching off uses the e-mail code, and the app also shows a warning. The loop searches
        // every dialog shown, because dialogAfter returns only one message.
        type(again, R.id.codigoField, codeFrom(again, R.id.btn_email, "luis.vargas@correo.example"));
        assertEquals("Perfil actualizado.", dialogAfter(() -> click(again, R.id.ingresarBtn)));
        boolean warned = false;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            warned |= String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).startsWith("Deshabilitar la validacion de 2 pasos");
        }
        assertTrue(warned);
        assertEquals("INACTIVA", text(perfil(main, 3), R.id.otpLbl));
    }

    @Test
    public void profileRefusesBadInput() {
        MainActivity main = Flow.login("88882222", "5678");
        PerfilFragment f = perfil(main, 3);
        // Each step fixes the previous error and leaves the next field wrong. The messages
        // therefore come in the app's check order: empty field, PIN length, PIN repeat, e-mail,
        // contact length, then code.
        type(f, R.id.nombreField, "");
        assertEquals("Debes llenar todos los campos del formulario para continuar.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.nombreField, "Luis");
        type(f, R.id.passwField, "123");
        assertEquals("Tú PIN debe ser de 4 dígitos.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.passwField, "1234");
        assertEquals("Tú PIN no coincide con la verificación.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.passwField2, "1234");
        type(f, R.id.emailField, "luis@");
        assertEquals("El correo electrónico debe ser válido.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.emailField, "luis.vargas@correo.example");
        type(f, R.id.contactoField, "7000");
        assertEquals("Teléfono de contacto debe ser de 8 dígitos.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.contactoField, "70002222");
        // The service compares 000000 with the stored code. It removes that code even when they
        // differ, and with no code stored the result is a refusal too.
        type(f, R.id.codigoField, "000000");
        assertEquals("El código no es válido.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        // An empty code skips the OTP switch, so this save changes only the form fields, the PIN
        // included.
        type(f, R.id.codigoField, "");
        type(f, R.id.passwField, "5678");
        type(f, R.id.passwField2, "5678");
        assertEquals("Perfil actualizado.", dialogAfter(() -> click(f, R.id.ingresarBtn)));

        // Clears the first user's stored session before logging in as a user who has no contact
        // data.
        new UserPreferences(main).clear();
        PerfilFragment sinContacto = perfil(Flow.login("88883333", "4321"), 3);
        assertFalse(view(sinContacto, R.id.btn_sms).isEnabled());
        assertFalse(view(sinContacto, R.id.btn_email).isEnabled());
        assertEquals("-", text(sinContacto, R.id.smsLabel));
        assertEquals("-", text(sinContacto, R.id.emailLabel));
    }

    @Test
    public void settingsShowsThePagesAndLogsOut() throws Exception {
        MainActivity main = Flow.login("88881111", "1234");
        // Overwrites the stored user with a hand-built record. The e-mail label checked next
        // matches this record, so the screen reads it from preferences.
        new UserPreferences(main).saveUser(new org.json.JSONObject("{ID:'101',NOMBRE:'Ana',APELLIDOS:'Mora',POSPAGO:'1',"
                + "ACTIVACIONES:'1',DYNAMICS:'D',TRASPASOSALDO:'1',CONTACTO:'70001111',CORREO:'an@correo.example'}"));
        SettingsFragment f = select(main, 6, SettingsFragment.class);
        assertEquals("an@correo.example", text(f, R.id.emailLabel));
        int[] buttons = {R.id.terminosBtn, R.id.privacidadBtn, R.id.contactoBtn};
        String[] pages = {"terminos_condiciones.html", "politica_privacidad.html", "contacto.html"};
        for (int i = 0; i < buttons.length; i++) {
            click(f, buttons[i]);
            // Each button opens a dialog that holds a WebView, whose last URL must end in that
            // button's page under /links/.
            WebView page = shadowOf(Flow.latestDialog()).getView().findViewById(R.id.termsWebView);
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/links/" + pages[i]));
            Flow.latestDialog().dismiss();
        }

        // Empties the queue of started activities so the check after logout sees only the login
        // start.
        started(main);
        assertEquals("¿Desea cerrar la sesión?", dialogAfter(() -> click(f, R.id.salirBtn)));
        // Accepting clears the preferences, starts LoginActivity and finishes MainActivity.
        Flow.accept();
        assertTrue(new UserPreferences(main).isEmpty());
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unlinkingTheDeviceNeedsTheRightCode() {
        MainActivity main = Flow.login("88881111", "1234");
        SettingsFragment f = select(main, 6, SettingsFragment.class);
        // The unlink section stays hidden until its button is pressed.
        assertEquals(View.GONE, view(f, R.id.desligarLayout).getVisibility());
        click(f, R.id.desligarBtn);
        assertEquals(View.VISIBLE, view(f, R.id.desligarLayout).getVisibility());

        assertEquals("Debes ingresar el codigo enviado para validar tu usuario.", dialogAfter(() -> click(f, R.id.validarButton)));
        String code = codeFrom(f, R.id.btn_email, "ana.mora@correo.example");
        type(f, R.id.codigoField, "000000");
        // For this check the service does not remove the stored code on a wrong guess, so the
        // right code still works below.
        assertEquals("El código ingresado no es válido.", dialogAfter(() -> click(f, R.id.validarButton)));
        assertFalse(main.isFinishing());

        started(main);
        type(f, R.id.codigoField, code);
        // Only the DESLIGAR check gives this reply. The service then forgets the device, and the
        // app clears preferences and returns to login.
        assertEquals("La sesión del dispositivo fue limpiada.", dialogAfter(() -> click(f, R.id.validarButton)));
        assertTrue(new UserPreferences(main).isEmpty());
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
