/*
 * Robolectric tests of MainActivity's drawer and session checks against the service. The drawer
 * rows depend on three flags of the stored user. One test writes each flag mix straight into
 * UserPreferences, builds a fresh MainActivity, and checks both the labels and the screen each row
 * opens, using SCREENS to map labels to fragment classes. The others check the drawer button, the
 * back stack of screens, and that a login from another device sends this one back to
 * LoginActivity.
 */
package com.alvivo.android.movistarrecargas;

import static com.alvivo.android.movistarrecargas.Flow.await;
import static com.alvivo.android.movistarrecargas.Flow.select;
import static com.alvivo.android.movistarrecargas.Flow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.fragments.ActivacionesFragment;
import com.alvivo.android.movistarrecargas.fragments.HistorialFragment;
import com.alvivo.android.movistarrecargas.fragments.MisRecargasFragment;
import com.alvivo.android.movistarrecargas.fragments.PerfilFragment;
import com.alvivo.android.movistarrecargas.fragments.PospagoFragment;
import com.alvivo.android.movistarrecargas.fragments.SettingsFragment;
import com.alvivo.android.movistarrecargas.fragments.TraspasoSaldoFragment;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Maps each label to the fragment class its row must open; it is only looked up by title.
     */
    private static final Map<String, Class<? extends Fragment>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("Mis Recargas", MisRecargasFragment.class);
        SCREENS.put("Pospago", PospagoFragment.class);
        SCREENS.put("Traspaso Saldo", TraspasoSaldoFragment.class);
        SCREENS.put("Activaciones Prepago", ActivacionesFragment.class);
        SCREENS.put("Historial", HistorialFragment.class);
        SCREENS.put("Perfil", PerfilFragment.class);
        SCREENS.put("Settings", SettingsFragment.class);
    }

    @Before
    public void service() throws Exception {
        Flow.startService();
    }

    /** Each flag combination gives its rows in order, and each row opens its own screen. */
    @Test
    public void rowsAndScreensFollowTheFlags() throws Exception {
        Flow.login("88881111", "1234");
        for (int combination = 0; combination < 8; combination++) {
            // Bits of the loop counter pick the flags: 4 is Pospago, 2 is Traspaso Saldo and 1 is
            // Activaciones. Combination 5 (binary 101) gives Mis Recargas, Pospago, Activaciones
            // Prepago, Historial, Perfil and Settings.
            boolean pospago = (combination & 4) != 0, traspaso = (combination & 2) != 0, activaciones = (combination & 1) != 0;
            JSONObject user = new JSONObject().put("ID", "101").put("NOMBRE", "Ana").put("APELLIDOS", "Mora")
                    .put("POSPAGO", pospago ? "1" : "0").put("TRASPASOSALDO", traspaso ? "1" : "0")
                    .put("ACTIVACIONES", activaciones ? "1" : "0").put("DYNAMICS", "D").put("CONTACTO", "70001111")
                    .put("CORREO", "ana@correo.example");
            // Overwrites the user stored at login before the activity is built, so its drawer
            // reads these flags.
            new UserPreferences(RuntimeEnvironment.getApplication()).saveUser(user);

            List<String> expected = new ArrayList<>(Arrays.asList("Mis Recargas"));
            if (pospago) expected.add("Pospago");
            if (traspaso) expected.add("Traspaso Saldo");
            if (activaciones) expected.add("Activaciones Prepago");
            expected.addAll(Arrays.asList("Historial", "Perfil", "Settings"));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A fresh activity opens on Mis Recargas, row 0.
            assertTrue(shown(main) instanceof MisRecargasFragment);
            ListView drawer = Flow.drawer(main);
            // Seven rows are always asked for, and positions past the visible rows must give an
            // empty label. With no flags, only rows 0 to 3 have labels, and rows 4 to 6 give empty
            // text.
            for (int row = 0; row < 7; row++) {
                String label = ((TextView) drawer.getAdapter().getView(row, null, drawer)).getText().toString();
                assertEquals("combination " + combination + " row " + row, row < expected.size() ? expected.get(row) : "", label);
            }
            // Perfil goes last: the profile it loads is stored again, with the account's own flags.
            List<String> order = new ArrayList<>(expected);
            order.remove("Perfil");
            order.add("Perfil");
            for (String title : order) {
                // The row comes from the expected order, not from this reordered list.
                int row = expected.indexOf(title);
                assertEquals("combination " + combination + " row " + row,
                        SCREENS.get(title), select(main, row, Fragment.class).getClass());
            }
            PerfilFragment loaded = (PerfilFragment) shown(main);
            // Waits for the profile to arrive, so its stored flags are written before the next
            // combination saves its own.
            await(() -> Flow.text(loaded, R.id.idField).length() > 0);
        }
    }

    @Test
    public void drawerButtonOpensAndBackReturnsToThePreviousScreen() {
        MainActivity main = Flow.login("88881111", "1234");
        // The custom action bar's button opens the drawer. Drawing frames for a second lets its
        // slide finish before it is checked as open.
        main.getSupportActionBar().getCustomView().findViewById(R.id.drawerButton).performClick();
        Flow.frames(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Flow.drawer(main)));

        // For this account, rows 4 and 5 must open Historial and Perfil, and each pick goes onto
        // the back stack.
        select(main, 4, HistorialFragment.class);
        select(main, 5, PerfilFragment.class);
        // Back walks the screens in reverse. From Mis Recargas, with nothing left, it finishes the
        // activity.
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof HistorialFragment);
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MisRecargasFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A screen set up without the drawer fragment keeps a drawer button that does nothing.
        UiUtils.setActionBar(main.getSupportActionBar(), main.getLayoutInflater(), null, "Historial", "Ana", main);
        // Must not throw, though no drawer fragment was passed.
        main.getSupportActionBar().getCustomView().findViewById(R.id.drawerButton).performClick();
    }

    @Test
    public void loginFromAnotherDeviceSendsThisOneBackToLogin() {
        Flow.login("88881111", "1234");
        boolean[] done = {false};
        // A second login of the same account with another device name and id, sent straight
        // through ServerClient.
        ServerClient.login("88881111", "1234", "1.0", "Otro", "otro-dispositivo", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
        await(() -> done[0]);

        // The next MainActivity on this device starts LoginActivity and finishes itself. The start
        // is read from the application's shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
