/*
 * Checks the login side of the app with Robolectric against the local service. It covers the
 * launcher entry, a login that stores the account and its packages, refused logins, skipping the
 * screen when a session is stored, and PIN recovery. Every test starts the service first and
 * drives views by resource id through the Flow helpers.
 */
package com.alvivo.android.movistarrecargas;

import static com.alvivo.android.movistarrecargas.Flow.awaitStarted;
import static com.alvivo.android.movistarrecargas.Flow.click;
import static com.alvivo.android.movistarrecargas.Flow.dialogAfter;
import static com.alvivo.android.movistarrecargas.Flow.launch;
import static com.alvivo.android.movistarrecargas.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void service() throws Exception {
        Flow.startService();
    }

    @Test
    public void launcherOpensOnLoginScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher intent must resolve to LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(login.findViewById(R.id.usuarioField).isShown());
        assertTrue(login.findViewById(R.id.passwField).isShown());
    }

    @Test
    public void loginStoresUserAndPackagesAndShowsName() throws Exception {
        MainActivity main = Flow.login("88881111", "1234");

        // The stored ID and package list are what the login and getPlanes replies carried. Four is
        // the package count in the loaded data.
        UserPreferences prefs = new UserPreferences(main);
        assertEquals("101", prefs.getUserId());
        assertEquals("88881111", prefs.getUsername());
        assertEquals(4, new JSONObject(prefs.getPlanes()).getJSONArray("PAQUETES").length());
        TextView userLabel = main.getSupportActionBar().getCustomView().findViewById(R.id.userLabel);
        assertEquals("Ana Mora Solís", userLabel.getText().toString());
    }

    @Test
    public void loginErrorsStayOnLogin() {
        LoginActivity login = launch();
        type(login, R.id.usuarioField, "88881111");
        type(login, R.id.passwField, "9999");
        assertEquals("Usuario o PIN incorrecto.", dialogAfter(() -> click(login, R.id.ingresarBtn)));
        // A refused login stores nothing, so the next launch would still show this screen.
        assertTrue(new UserPreferences(login).isEmpty());

        // Clearing the PIN makes the empty-field check fire before any request is sent.
        type(login, R.id.passwField, "");
        assertEquals("Debes llenar todos los campos del formulario para continuar.",
                dialogAfter(() -> click(login, R.id.ingresarBtn)));
        // Settles pending work, then checks that neither attempt started another activity.
        Flow.settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loggedInTodayGoesStraightToMain() {
        // This login stores a session, so the new LoginActivity starts MainActivity at once and
        // finishes itself.
        Flow.login("88882222", "5678");
        LoginActivity again = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void recoverSendsPinAndRefusesBadInput() {
        LoginActivity login = launch();
        click(login, R.id.recuperarBtn);
        // awaitStarted hands back the intent that LoginActivity started, so RecoverActivity is
        // built from exactly what the app passed.
        RecoverActivity recover = Robolectric.buildActivity(RecoverActivity.class, awaitStarted(login)).setup().get();

        type(recover, R.id.idField, "111110111");
        type(recover, R.id.phoneField, "88881111");
        // The service prints the PIN as an SMS when the identification and phone belong to one
        // user. The dialog shows the reply without its <b> markup.
        assertEquals("Se envió su PIN por SMS al 88881111.", dialogAfter(() -> click(recover, R.id.enviarBtn)));

        type(recover, R.id.phoneField, "88882222");
        // The same identification with another user's phone is refused by the service.
        assertEquals("No existe un usuario con esa identificación y teléfono.", dialogAfter(() -> click(recover, R.id.enviarBtn)));

        type(recover, R.id.phoneField, "8");
        // A one-digit phone is refused by the app before any request.
        assertEquals("El número de teléfono debe ser mayor a 2 dígitos.", dialogAfter(() -> click(recover, R.id.enviarBtn)));
    }
}
