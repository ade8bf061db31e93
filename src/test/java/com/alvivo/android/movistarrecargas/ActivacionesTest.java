/*
 * Robolectric tests of the two activation forms against the service started in service(): postpaid
 * in PospagoFragment and prepaid in ActivacionesFragment. Each test logs in through Flow, opens
 * its form from the drawer, then types, clicks and reads the dialogs that the replies raise. The
 * helpers here play the camera and the barcode scanner. They catch the intent the fragment starts
 * for a result, hand a result back on the activity's shadow, and idle the main looper so the
 * fragment handles it.
 */
package com.alvivo.android.movistarrecargas;

import static com.alvivo.android.movistarrecargas.Flow.await;
import static com.alvivo.android.movistarrecargas.Flow.click;
import static com.alvivo.android.movistarrecargas.Flow.dialogAfter;
import static com.alvivo.android.movistarrecargas.Flow.select;
import static com.alvivo.android.movistarrecargas.Flow.text;
import static com.alvivo.android.movistarrecargas.Flow.type;
import static com.alvivo.android.movistarrecargas.Flow.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alvivo.android.movistarrecargas.fragments.ActivacionesFragment;
import com.alvivo.android.movistarrecargas.fragments.HistorialFragment;
import com.alvivo.android.movistarrecargas.fragments.PospagoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivacionesTest {

    @Before
    public void service() throws Exception {
        Flow.startService();
    }

    /** What the action starts for a result (the list also holds what was started before). */
    private static ShadowActivity.IntentForResult startedForResult(Activity a, Runnable action) {
        // Drains every start still queued, so the call below returns the action's own start, or
        // null if it starts none.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // drops earlier starts
        }
        action.run();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The camera app is a device this machine lacks: this plays it, writing a JPEG to the given output. */
    private static void cameraTakes(Activity main, int button, PospagoFragment f) throws Exception {
        ShadowActivity.IntentForResult capture = startedForResult(main, () -> click(f, button));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The fragment names a content Uri for the picture. Its authority must be the app's file
        // provider, which the write below goes through.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alvivo.android.movistarrecargas.com.vansuita.pickimage.provider", output.getAuthority());
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // A 64 by 40 JPEG is written where a camera app would put its picture, and the result
            // below is then delivered as RESULT_OK with no data.
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PospagoFragment pospago() throws Exception {
        // FileProvider keeps its roots from the first test, and Robolectric gives each test new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        MainActivity main = Flow.login("88881111", "1234");
        // Registers an activity that resolves the capture action with the default category, so the
        // fragment finds a camera. The grants below spare the permission request that
        // cameraAsksForPermissionsFirst covers.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 must open PospagoFragment, or the cast in select fails.
        return select(main, 1, PospagoFragment.class);
    }

    private static void validated(PospagoFragment f, int button) {
        ImageButton b = (ImageButton) view(f, button);
        // Validation shows as the button turning disabled and taking the validated drawable.
        await(() -> !b.isEnabled());
        assertEquals(R.drawable.btn_validado, shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void postpaidActivationUploadsBothPhotos() throws Exception {
        PospagoFragment f = pospago();
        Activity main = f.getActivity();
        type(f, R.id.cedulaField, "112345678");
        // A nine-digit cédula gets one plan. Changing it to ten digits enables the button again
        // and gets a different answer, so a validation holds only for the number it checked.
        assertEquals("El cliente aplica a: PLAN CONTROL", dialogAfter(() -> click(f, R.id.validarCedulaButton)));
        validated(f, R.id.validarCedulaButton);
        type(f, R.id.cedulaField, "1123456789");
        assertTrue(view(f, R.id.validarCedulaButton).isEnabled());
        assertEquals("El cliente aplica a: PLAN LIBRE", dialogAfter(() -> click(f, R.id.validarCedulaButton)));
        validated(f, R.id.validarCedulaButton);

        type(f, R.id.correoField, "cliente.nuevo@correo.example");
        click(f, R.id.validarButton);
        validated(f, R.id.validarButton);

        cameraTakes(main, R.id.fotoFrontalButton, f);
        cameraTakes(main, R.id.fotoTraseraButton, f);
        assertEquals("LISTO", text(f, R.id.imagenFrontalField));
        assertEquals("LISTO", text(f, R.id.imagenTraseraField));
        assertTrue(((ImageView) view(f, R.id.imageViewReverso)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        type(f, R.id.nombreField, "Marta");
        type(f, R.id.apellido1Field, "Quesada");
        type(f, R.id.apellido2Field, "Mora");
        type(f, R.id.contactoField, "70009999");
        type(f, R.id.serieField, "8950601000000000001");
        // The first tap raises a dialog. Accepting it with its positive button brings the
        // registration message.
        dialogAfter(() -> click(f, R.id.ingresarBtn));
        assertEquals("Activación pospago registrada para Marta Quesada.", dialogAfter(Flow::accept));
        // Waits for a new PospagoFragment to replace f. Its empty name field shows that the form
        // starts over.
        PospagoFragment fresh = await(() -> Flow.shown((MainActivity) main) != f ? (PospagoFragment) Flow.shown((MainActivity) main) : null);
        assertEquals("", text(fresh, R.id.nombreField));
    }

    @Test
    public void postpaidActivationRefusals() throws Exception {
        PospagoFragment f = pospago();
        Activity main = f.getActivity();
        // An untouched form gets the empty-fields refusal.
        assertEquals("Debes llenar todos los campos del formulario para continuar.", dialogAfter(() -> click(f, R.id.ingresarBtn)));

        type(f, R.id.cedulaField, "912345678");
        // This cédula gets the pending-balance refusal from the service.
        assertEquals("El cliente tiene saldos pendientes y no aplica a un plan.", dialogAfter(() -> click(f, R.id.validarCedulaButton)));
        type(f, R.id.correoField, "no-es-un-correo");
        assertEquals("El correo no es válido.", dialogAfter(() -> click(f, R.id.validarButton)));

        cameraTakes(main, R.id.fotoFrontalButton, f);
        cameraTakes(main, R.id.fotoTraseraButton, f);
        type(f, R.id.nombreField, "Marta");
        type(f, R.id.apellido1Field, "Quesada");
        type(f, R.id.apellido2Field, "Mora");
        type(f, R.id.contactoField, "70009999");
        type(f, R.id.serieField, "123");
        // All fields are filled and both photos taken, but neither validation has passed, so the
        // submit is refused.
        assertEquals("Debe validar la cédula y el correo primero.", dialogAfter(() -> click(f, R.id.ingresarBtn)));

        type(f, R.id.cedulaField, "212345678");
        // The plan dialog for this cédula is only waited for, not checked.
        dialogAfter(() -> click(f, R.id.validarCedulaButton));
        type(f, R.id.correoField, "otra.persona@correo.example");
        click(f, R.id.validarButton);
        validated(f, R.id.validarButton);
        // With both validations passed, the short serial is refused for its format. A well-formed
        // serial that the service lacks is refused as unavailable.
        assertEquals("El número de serie tiene un formato erroneo.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        type(f, R.id.serieField, "8950601000000009999");
        assertEquals("La serie no está disponible.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
    }

    @Test
    public void cameraAsksForPermissionsFirst() {
        MainActivity main = Flow.login("88881111", "1234");
        PospagoFragment f = select(main, 1, PospagoFragment.class);
        // Without the grants made in pospago, the camera button starts the permission request for
        // both permissions and starts nothing more.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                startedForResult(main, () -> click(f, R.id.fotoFrontalButton)).intent.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    private static ActivacionesFragment scanned(MainActivity main, String icc) {
        ActivacionesFragment f = (ActivacionesFragment) Flow.shown(main);
        // The ICC button opens the barcode scanner's capture screen for a result.
        ShadowActivity.IntentForResult scan = startedForResult(main, () -> click(f, R.id.iccButton));
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // A null ICC plays a cancelled scan with no data. Otherwise the result carries the scanned
        // text and a barcode format.
        Intent data = icc == null ? null : new Intent().putExtra("SCAN_RESULT", icc).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(main).receiveResult(scan.intent, icc == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    /**
     * Fills every prepaid field except the ICC, which only the scan or a direct type fills.
     */
    private static void fill(ActivacionesFragment f) {
        type(f, R.id.identificacionField, "504440444");
        type(f, R.id.cdaField, "CDA-7");
        type(f, R.id.nombreField, "Jorge");
        type(f, R.id.apellido1Field, "Solano");
        type(f, R.id.apellido2Field, "Brenes");
    }

    @Test
    public void prepaidActivationSendsTheScannedIcc() {
        MainActivity main = Flow.login("88881111", "1234");
        select(main, 3, ActivacionesFragment.class);
        ActivacionesFragment f = scanned(main, "8950602000000000001");
        assertEquals("8950602000000000001", text(f, R.id.iccField));
        fill(f);
        assertEquals("Activación del ICC 8950602000000000001 registrada para Jorge.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        // The form is replaced by a new ActivacionesFragment. The looper is idled again before its
        // ICC field is read as empty.
        ActivacionesFragment fresh = await(() -> Flow.shown(main) != f ? (ActivacionesFragment) Flow.shown(main) : null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(fresh, R.id.iccField));

        // A reply that comes after the user has moved on leaves the new screen in place.
        // The row is built beforehand and the tap committed at once, not through Flow.select, so
        // the reply can only arrive after the user has left the form.
        fill(fresh);
        type(fresh, R.id.iccField, "8950602000000000002");
        android.widget.ListView drawer = Flow.drawer(main);
        android.view.View historial = drawer.getAdapter().getView(4, null, drawer);
        // dialogAfter still waits for the reply's dialog, which shows that the reply arrived after
        // the switch.
        dialogAfter(() -> {
            click(fresh, R.id.ingresarBtn);
            drawer.performItemClick(historial, 4, 4);
            main.getSupportFragmentManager().executePendingTransactions();
        });
        // Gives any further work from the reply time to run. Historial must still be shown, so the
        // reply did not put a fresh form back.
        Flow.settle();
        assertTrue(Flow.shown(main) instanceof HistorialFragment);
    }

    @Test
    public void prepaidActivationRefusals() {
        MainActivity main = Flow.login("88881111", "1234");
        select(main, 3, ActivacionesFragment.class);
        ActivacionesFragment f = scanned(main, null);
        // A cancelled scan shows only a toast and leaves the ICC empty, so the filled form is
        // refused as incomplete.
        assertEquals("Ha ocurrido un error, por favor vuelva a intentarlo.", ShadowToast.getTextOfLatestToast());
        fill(f);
        assertEquals("Debes llenar todos los campos del formulario para continuar.", dialogAfter(() -> click(f, R.id.ingresarBtn)));

        // The second scan fills the same fragment f. The service refuses this ICC, and the typed
        // fields stay filled after the refusal.
        scanned(main, "8950602999999999999");
        assertEquals("El ICC no está disponible.", dialogAfter(() -> click(f, R.id.ingresarBtn)));
        assertFalse(text(f, R.id.nombreField).isEmpty());
    }
}
