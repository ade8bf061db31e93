/*
 * Drives the history and balance-transfer screens through Robolectric against the local top-up
 * service, which starts before each test. The tests check the filters, the totals, the row
 * contents and the dialogs that refuse bad transfers. Each test logs in and opens a screen by its
 * index with select. It then alternates between picking filter values and calling search, which
 * presses the search button and waits until the list holds a new adapter. The expected counts and
 * sums come from the movements that the service loads at start.
 */
package com.alvivo.android.movistarrecargas;

import static com.alvivo.android.movistarrecargas.Flow.accept;
import static com.alvivo.android.movistarrecargas.Flow.await;
import static com.alvivo.android.movistarrecargas.Flow.click;
import static com.alvivo.android.movistarrecargas.Flow.dialogAfter;
import static com.alvivo.android.movistarrecargas.Flow.pick;
import static com.alvivo.android.movistarrecargas.Flow.select;
import static com.alvivo.android.movistarrecargas.Flow.text;
import static com.alvivo.android.movistarrecargas.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.fragments.HistorialFragment;
import com.alvivo.android.movistarrecargas.fragments.HistorialTraspasoSaldoFragment;
import com.alvivo.android.movistarrecargas.fragments.TraspasoSaldoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    @Before
    public void service() throws Exception {
        // Must run before any login, since every screen below asks the service for its data.
        Flow.startService();
    }

    /** Waits for the search that opening the screen starts. */
    private static <F extends Fragment> F loaded(F f) {
        // The screen counts as loaded once the list has any adapter, which is the reply to the
        // automatic search. Searching earlier could let the automatic reply end the wait in search
        // and be counted as the filtered one.
        await(() -> ((ListView) Flow.view(f, R.id.listView)).getAdapter());
        return f;
    }

    /** Searches and waits for the list that the reply brings. */
    private static ListView search(Fragment f) {
        ListView list = (ListView) Flow.view(f, R.id.listView);
        // The adapter is captured before the click because a reply is recognised by identity. The
        // wait ends only when the list holds a different adapter object.
        android.widget.ListAdapter before = list.getAdapter();
        click(f, R.id.buscarBtn);
        await(() -> list.getAdapter() != before);
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds the row view afresh with no recycled view, so it works without the list having
        // been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static int image(View row, int id) {
        ImageView v = row.findViewById(id);
        // Reads, through Robolectric's shadow, which drawable resource the image was created from,
        // so rows can be compared with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** A search pressed again while one is pending leaves no loading overlay behind. */
    private static void searchTwiceLeavesNoOverlay(Fragment f) {
        android.view.ViewGroup content = (android.view.ViewGroup) Flow.view(f, R.id.contentLayout);
        // This child count is the baseline. After both requests have settled, any loading view
        // added to this container for either request must be gone.
        int children = content.getChildCount();
        // The first press does not wait, so the second press, inside search, is made while the
        // first request is still pending.
        click(f, R.id.buscarBtn);
        search(f);
        // Lets the remaining work finish, so the first request's reply is also handled before
        // counting.
        Flow.settle();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void historyNarrowsByYearMonthAndDay() {
        // Index 4 opens the history screen for this user. loaded waits out the initial search
        // before any filter is set.
        HistorialFragment f = loaded(select(Flow.login("88881111", "1234"), 4, HistorialFragment.class));
        pick(f, R.id.anoField, "2024");
        // Filters on year only. The service keeps a movement when each given filter equals its
        // FECHA part as an integer, and it ignores empty filters. The two labels show the count
        // and the MONTO sum from the same reply.
        assertEquals(3, search(f).getAdapter().getCount());
        assertEquals("Cantidad de Recargas: 3", text(f, R.id.label5));
        assertEquals("Monto Recargado: ₡6500", text(f, R.id.label4));

        // The month filter is added to the year that is still picked. The two November rows are
        // therefore a subset of the three above, summing 3500 of the 6500.
        pick(f, R.id.mesField, "11");
        ListView list = search(f);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Monto Recargado: ₡3500", text(f, R.id.label4));
        View first = row(list, 0);
        // Row 0 is the first match in the service's stored order. Its date, amount, status icon
        // and hidden seal are checked against that movement's FECHA, MONTO, ESTADO and SUPER.
        assertEquals("2024-11-05 09:15", ((TextView) first.findViewById(R.id.label1)).getText().toString());
        assertEquals("₡1000", ((TextView) first.findViewById(R.id.label3)).getText().toString());
        assertEquals(R.drawable.icon_check, image(first, R.id.estadoImg));
        assertEquals(View.GONE, first.findViewById(R.id.superRecarga).getVisibility());
        assertEquals(R.drawable.sello_superrecarga, image(row(list, 1), R.id.superRecarga));

        pick(f, R.id.mesField, "12");
        list = search(f);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(R.drawable.icon_x, image(row(list, 0), R.id.estadoImg));

        // With a day that has no movement, the count label says 0, yet the list holds one row.
        // That row is a plain TextView with the empty message, which is why it is cast directly.
        pick(f, R.id.diaField, "21");
        list = search(f);
        assertEquals("Cantidad de Recargas: 0", text(f, R.id.label5));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No hay registros para mostrar.", ((TextView) row(list, 0)).getText().toString());
        // Runs last, on a screen whose filters already narrow the results to nothing.
        searchTwiceLeavesNoOverlay(f);
    }

    @Test
    public void transferMovesBalanceAndShowsInItsHistory() {
        TraspasoSaldoFragment f = select(Flow.login("88881111", "1234"), 2, TraspasoSaldoFragment.class);
        // The balance label reads ₡0.0 until the reply arrives, so this wait needs the user's
        // balance to be non-zero.
        await(() -> !text(f, R.id.saldoLabel).equals("₡0.0"));
        // Drops the leading ₡ before parsing, so ₡5000.0 gives 5000.0.
        double before = Double.parseDouble(text(f, R.id.saldoLabel).substring(1));
        // Reads the receiver's balance straight from the service by user ID, bypassing the app.
        double receiver = Flow.saldo("103");

        type(f, R.id.telefonoField, "88883333");
        type(f, R.id.montoField, "700");
        // The first click only asks for confirmation. accept on the next line sends the transfer,
        // and the result comes as a second dialog.
        assertEquals("¿Desea procesar esta solicitud?", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        assertEquals("Traspaso de ₡700 al 88883333 realizado.", dialogAfter(Flow::accept));
        assertEquals("", text(f, R.id.telefonoField));
        // Formats the expected label with one decimal in the default locale, so a before of 5000.0
        // expects ₡4300.0.
        await(() -> text(f, R.id.saldoLabel).equals(String.format("₡%.1f", before - 700)));
        // The service adds exactly the debited amount to the destination, so the receiver gains
        // 700.
        assertEquals(receiver + 700, Flow.saldo("103"), 0);

        click(f, R.id.historialBtn);
        // Runs the pending main-thread work so the history screen is the one shown before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        HistorialTraspasoSaldoFragment h = loaded((HistorialTraspasoSaldoFragment) Flow.shown((MainActivity) f.getActivity()));
        TextView titulo = ((MainActivity) f.getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tituloLabel);
        assertEquals("Historial Traspaso Saldo", titulo.getText().toString());
        // The single row of 2000 expected below comes from the loaded data. The 700 just sent is
        // stamped by the service with the current date.
        pick(h, R.id.anoField, "2025");
        pick(h, R.id.mesField, "2");
        ListView list = search(h);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("88883333", ((TextView) row(list, 0).findViewById(R.id.label2)).getText().toString());
        assertEquals("Cantidad de Traspasos: 1", text(h, R.id.label5));
        assertEquals("Monto Traspasado: ₡2000", text(h, R.id.label4));
        searchTwiceLeavesNoOverlay(h);
    }

    @Test
    public void transferIsRefusedBeforeSendingOrByTheService() {
        // For this user, index 1 opens the transfer screen, whereas the first user needed index 2.
        TraspasoSaldoFragment f = select(Flow.login("88882222", "5678"), 1, TraspasoSaldoFragment.class);
        // These refusals come without a confirmation dialog, so they are raised before any
        // request.
        assertEquals("Debes llenar todos los campos del formulario para continuar.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.telefonoField, "8888333");
        type(f, R.id.montoField, "100");
        // Both seven digits and a dashed eight-character value are refused as a phone format.
        // 100.5 fails because only whole amounts pass.
        assertEquals("La número de teléfono tiene un formato erroneo.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.telefonoField, "8888-333");
        assertEquals("La número de teléfono tiene un formato erroneo.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.telefonoField, "88881111");
        type(f, R.id.montoField, "100.5");
        assertEquals("El monto tiene un formato erroneo.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.montoField, "100");

        type(f, R.id.telefonoField, "80000000");
        // Once the local checks pass, the first dialog is the confirmation. Accepting it sends the
        // request, and the service refuses a phone that belongs to no user or to the sender.
        dialogAfter(() -> click(f, R.id.ingresarBtn));
        assertEquals("El teléfono no pertenece a otro usuario.", dialogAfter(Flow::accept));

        double before = Flow.saldo("102");
        type(f, R.id.telefonoField, "88881111");
        // Asks for one more than the whole part of the balance, so 1500.0 gives 1501. The service
        // refuses this before debiting, which leaves the balance unchanged.
        type(f, R.id.montoField, String.valueOf((int) before + 1));
        dialogAfter(() -> click(f, R.id.ingresarBtn));
        assertEquals("Saldo insuficiente para realizar el traspaso.", dialogAfter(Flow::accept));
        assertEquals(before, Flow.saldo("102"), 0);
    }
}
