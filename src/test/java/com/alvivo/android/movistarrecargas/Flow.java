package com.alvivo.android.movistarrecargas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

import topupservice.StandInService;

/**
 * Drives the app as a person would, against the stand-in service in stubs/: types, clicks, and
 * idles the main looper, where the network replies arrive, until what is awaited shows.
 */
final class Flow {

    static void startService() throws Exception {
        StandInService.startOnce();
    }

    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending replies arrive for a moment, for checks that nothing more happens. */
    static void settle() {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            await(() -> true);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static Intent awaitStarted(Activity a) {
        return await(() -> shadowOf(a).getNextStartedActivity());
    }

    /** Clicks, then waits for the next alert dialog and returns its message. */
    static String dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        AlertDialog shown = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != before && d != null && d.isShowing() ? d : null;
        });
        return String.valueOf(shadowOf(shown).getMessage());
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs in through LoginActivity and opens the MainActivity that it starts. */
    static MainActivity login(String usuario, String pin) {
        LoginActivity login = launch();
        type(login, R.id.usuarioField, usuario);
        type(login, R.id.passwField, pin);
        click(login, R.id.ingresarBtn);
        Intent main = awaitStarted(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    static ListView drawer(MainActivity a) {
        return (ListView) a.findViewById(R.id.navigation_drawer);
    }

    static <F extends Fragment> F select(MainActivity a, int row, Class<F> type) {
        ListView list = drawer(a);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(getMainLooper()).idle();
        return type.cast(shown(a));
    }

    static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static View view(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    static String text(Fragment f, int id) {
        return ((android.widget.TextView) view(f, id)).getText().toString();
    }
}
