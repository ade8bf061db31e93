/*
 * Exercises the top-up screen: a plain top-up that lowers the balance and e-mails its ticket, a
 * super top-up by package, and refusals raised by the app or by the service. open logs in, takes
 * the screen shown first after login and waits for the balance to arrive. saldoShown parses the
 * label back to a number, so later waits can compare it with the amount spent.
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

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvivo.android.movistarrecargas.fragments.MisRecargasFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecargasTest {

    @Before
    public void service() throws Exception {
        Flow.startService();
    }

    private static MisRecargasFragment open(String usuario, String pin) {
        MainActivity main = Flow.login(usuario, pin);
        MisRecargasFragment f = (MisRecargasFragment) Flow.shown(main);
        // The label reads ₡0.0 until getSaldo answers, so a user with a zero balance would never
        // satisfy this wait.
        await(() -> !text(f, R.id.saldoLabel).equals("₡0.0"));
        return f;
    }

    private static double saldoShown(MisRecargasFragment f) {
        // Strips the ₡ sign, so ₡4300.0 parses to 4300.0.
        return Double.parseDouble(text(f, R.id.saldoLabel).substring(1));
    }

    @Test
    public void topUpLowersBalanceAndMailsTheTicket() {
        MisRecargasFragment f = open("88881111", "1234");
        // The notice from getMensaje becomes visible only once it has loaded.
        await(() -> view(f, R.id.labelAlerta).getVisibility() == View.VISIBLE);
        assertEquals("Recargas dobles todos los viernes de diciembre.", text(f, R.id.labelAlerta));
        double before = saldoShown(f);

        click(f, R.id.button1000);
        // A fixed-amount button fills in the amount and locks the field.
        assertEquals("1000", text(f, R.id.montoField));
        assertFalse(view(f, R.id.montoField).isEnabled());
        type(f, R.id.phoneField, "87001234");
        assertEquals("Recarga de ₡1000 al 87001234 realizada con éxito.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));
        assertEquals("", text(f, R.id.phoneField));
        // An exact comparison works here because whole amounts are exact in a double.
        await(() -> saldoShown(f) == before - 1000);

        // Finds the ticket dialog by its title among all dialogs shown; if several match, the last
        // one wins.
        AlertDialog ticket = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if ("TICKET".equals(String.valueOf(shadowOf(d).getTitle()))) {
                ticket = (AlertDialog) d;
            }
        }
        ((EditText) shadowOf(ticket).getView()).setText("cliente@correo.example");
        Button enviar = ticket.getButton(AlertDialog.BUTTON_POSITIVE);
        String printed = Flow.console(enviar::performClick, "Ticket");
        assertTrue(printed, printed.contains("[stand-in E-mail to cliente@correo.example] Ticket"));
        assertTrue(printed, printed.contains("teléfono 87001234, monto ₡1000"));
    }

    @Test
    public void superTopUpSendsTheChosenPackage() {
        MisRecargasFragment f = open("88881111", "1234");
        ImageButton third = (ImageButton) view(f, R.id.button2500_super);
        // With this data, the fifth package slot and the GoMovil button stay invisible.
        assertEquals(View.INVISIBLE, view(f, R.id.button5900_super).getVisibility());
        assertEquals(View.INVISIBLE, view(f, R.id.buttonGoMovil).getVisibility());
        // A drawable whose class comes from Picasso means the image fetched from the service's
        // img/ path is in place.
        await(() -> third.getDrawable() != null && third.getDrawable().getClass().getName().startsWith("com.squareup.picasso"));
        double before = saldoShown(f);

        third.performClick();
        // Choosing a package dims the other buttons to half alpha and keeps the chosen one opaque.
        assertEquals(0.5f, view(f, R.id.button1000_super).getAlpha(), 0);
        assertEquals(1f, third.getAlpha(), 0);
        type(f, R.id.phoneField, "87005678");
        // Before debiting, the service checks that the package ID and its MONTO match the amount
        // sent.
        assertEquals("Recarga de ₡2500 al 87005678 realizada con éxito.", dialogAfter(() -> click(f, R.id.hacerSuperRecargaBtn)));
        await(() -> saldoShown(f) == before - 2500);
    }

    @Test
    public void topUpIsRefusedBeforeSendingOrByTheService() {
        MisRecargasFragment f = open("88882222", "5678");
        assertEquals("Debes llenar todos los campos del formulario para continuar.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));
        // Seven digits fail the phone check. The 2000 button fills in a valid amount, so only the
        // phone is wrong.
        type(f, R.id.phoneField, "8700123");
        click(f, R.id.button2000);
        assertEquals("El número de teléfono debe tener 8 dígitos.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));

        type(f, R.id.phoneField, "87001234");
        click(f, R.id.buttonOtro);
        // The other-amount button sets the amount to 0 and leaves it editable. 99 and 50001 lie
        // just outside the allowed 100 to 50000.
        assertEquals("0", text(f, R.id.montoField));
        type(f, R.id.montoField, "99");
        assertEquals("El monto debe estar entre ₡100 y ₡50000.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));
        type(f, R.id.montoField, "50001");
        assertEquals("El monto debe estar entre ₡100 y ₡50000.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));

        // A super top-up checks the package first and the phone second.
        assertEquals("Debes seleccionar un paquete.", dialogAfter(() -> click(f, R.id.hacerSuperRecargaBtn)));
        view(f, R.id.button1000_super).performClick();
        type(f, R.id.phoneField, "");
        assertEquals("Debes ingresar el número de teléfono.", dialogAfter(() -> click(f, R.id.hacerSuperRecargaBtn)));

        double before = saldoShown(f);
        type(f, R.id.phoneField, "87001234");
        click(f, R.id.buttonOtro);
        // Asks for 100 more than the whole part of the balance, so 3000.0 gives 3100. The app
        // passes this amount only while it stays within 50000; the service then refuses it and
        // re-enables the button.
        type(f, R.id.montoField, String.valueOf((int) before + 100));
        assertEquals("Saldo insuficiente para realizar la recarga.", dialogAfter(() -> click(f, R.id.hacerRecargaBtn)));
        assertTrue(view(f, R.id.hacerRecargaBtn).isEnabled());
        // The refused debit leaves user 102's balance in the service unchanged.
        assertEquals(before, Flow.saldo("102"), 0);
    }
}
