/*
 * Signs a user in and forwards to MainActivity through two chained requests. onCreate either skips
 * the form, when preferences hold a user and requiresLogin is false, or lays the form out with the
 * last saved username. ingresar checks the fields, blocks touches behind a loading overlay and
 * calls ServerClient.login with loginHandler. On success that handler stores the user and only
 * then asks for the packages through planesHandler, which stores them and opens MainActivity. The
 * handlers share prefs, context and the usuario read at the tap.
 */
package com.alvivo.android.movistarrecargas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import org.json.JSONObject;

/**
 * Launcher screen. It sends the phone and PIN to the server, stores the user and the top-up
 * packages, and opens MainActivity. A user who already logged in today goes straight there.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The activity itself, kept for the anonymous handlers, where this would name the handler.
     */
    Activity context;

    EditText usuarioField, passwField;
    RelativeLayout loadingLayout;
    UserPreferences prefs;

    /**
     * Read in ingresar when the button is tapped, so loginHandler saves the name that was actually
     * sent, not what the field holds when the reply comes.
     */
    String usuario, passw;

    /**
     * Stores the packages that MisRecargasFragment reads, then opens the main screen.
     */
    ServerClient.ResponseHandler planesHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject jsonObject) {
            prefs.setPlanes(jsonObject.toString());
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }

        // Does nothing, so the overlay and untouchable window set up in ingresar stay until this
        // activity finishes.
        @Override
        public void hideProgress() {
        }
    };

    ServerClient.ResponseHandler loginHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject jsonObject) {
            // The user, name and login time are stored before the packages are asked for.
            // MainActivity opens only from planesHandler, so a failed packages request never opens
            // the main screen.
            prefs.saveUser(jsonObject);
            prefs.saveUsername(usuario);
            prefs.saveLastLogin();
            ServerClient.getPlanes(planesHandler);
        }

        @Override
        public void hideProgress() {
            // Undoes ingresar by dropping its overlay and letting touches through again, so the
            // form can be retried. Needs loadingLayout to have been set by ingresar.
            ConstraintLayout contentFrameLayout = findViewById(R.id.contentLayout);
            contentFrameLayout.removeView(loadingLayout);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = new UserPreferences(this);

        // Returns before setContentView, so none of the form is built when the user is forwarded.
        if (!prefs.isEmpty() && !prefs.requiresLogin()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        Typeface font = AppFonts.getRegular(this);
        ((TextView) findViewById(R.id.tituloLabel)).setTypeface(AppFonts.getBold(this));
        ((TextView) findViewById(R.id.label1)).setTypeface(font);
        ((TextView) findViewById(R.id.label2)).setTypeface(font);

        usuarioField = findViewById(R.id.usuarioField);
        passwField = findViewById(R.id.passwField);
        usuarioField.setTypeface(font);
        passwField.setTypeface(font);

        usuarioField.setText(prefs.getUsername());
    }

    public void ingresar(View v) {
        // The name is trimmed, but the PIN is sent as typed, spaces included.
        usuario = usuarioField.getText().toString().trim();
        passw = passwField.getText().toString();

        if (usuario.isEmpty() || passw.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
            return;
        }

        // If the package lookup fails, the login still goes out, with an empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ConstraintLayout contentFrameLayout = findViewById(R.id.contentLayout);
        // Touches stay off until loginHandler.hideProgress, so a second tap cannot send another
        // login while this one runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingLayout = UiUtils.showLoadingDataDialog(context, contentFrameLayout, "Ingresando");

        ServerClient.login(usuario, passw, version, UserPreferences.getDeviceName(), UserPreferences.getDeviceId(this), loginHandler);
    }

    public void recuperar(View v) {
        startActivity(new Intent(this, RecoverActivity.class));
    }
}
