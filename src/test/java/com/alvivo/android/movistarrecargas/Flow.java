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
 * runs the main looper, where the network replies arrive, until what is awaited shows.
 */
final class Flow {

    static void startService() throws Exception {
        StandInService.startOnce();
    }

    static <T> T await(Supplier<T> value) {
        // Gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The clock moves too, so that delayed work (Picasso's deliveries) comes due.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            T v = value.get();
            // Counts as done on any non-null result except Boolean.FALSE, so one helper can wait
            // on conditions and on returned values.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // A real sleep gives the network threads time to deliver.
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
            // await returns at once on true, so each pass runs a single 25 ms looper step. The
            // loop repeats those steps for about 600 ms.
            await(() -> true);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the action and waits until the console (where the stand-in prints its SMS and e-mail)
     * shows the awaited text; returns what was printed meanwhile.
     */
    static String console(Runnable action, String awaited) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
        // Autoflush sends each print to the copy at once. The finally restores System.out even if
        // the wait times out.
        System.setOut(new java.io.PrintStream(copy, true));
        try {
            action.run();
            await(() -> copy.toString().contains(awaited));
        } finally {
            System.setOut(out);
        }
        return copy.toString();
    }

    /** The balance that the service holds for a user, asked for as the app asks for it. */
    static double saldo(String userId) {
        String[] body = {null};
        com.alvivo.android.movistarrecargas.utils.ServerClient.getSaldo(userId, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                body[0] = new String(response);
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] response, Throwable error) {
                // Ends the wait on failure. getDouble on an empty object then throws, and that
                // becomes an AssertionError.
                body[0] = "{}";
            }
        });
        try {
            return new org.json.JSONObject(await(() -> body[0])).getDouble("SALDO");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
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
        // Remembered so that a dialog already showing isn't taken for the new one.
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
        // The intent LoginActivity started, used as it is to build MainActivity.
        Intent main = awaitStarted(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Draws a second of frames, which is what moves the drawer while it slides. */
    static void frames(Activity a) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms make about one second.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    static ListView drawer(MainActivity a) {
        return (ListView) a.findViewById(R.id.navigation_drawer);
    }

    static <F extends Fragment> F select(MainActivity a, int row, Class<F> type) {
        ListView list = drawer(a);
        // The row is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Lets the screen switch finish before the fragment is read.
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

    static void type(Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    static void click(Fragment f, int id) {
        view(f, id).performClick();
    }

    /** Chooses the spinner entry with that text, as a tap on it does. */
    static void pick(Fragment f, int id, String value) {
        android.widget.Spinner spinner = (android.widget.Spinner) view(f, id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // No match leaves the selection as it was. With duplicate entries, the last match
            // wins.
            if (value.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // The choice reaches the listener on the next layout pass.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Presses the positive button of the dialog on top. */
    static void accept() {
        // Throws NullPointerException if no dialog has been shown.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String text(Fragment f, int id) {
        return ((android.widget.TextView) view(f, id)).getText().toString();
    }
}
