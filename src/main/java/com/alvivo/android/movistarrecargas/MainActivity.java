/*
 * Hosts the app's main screen: a navigation drawer whose selections swap the fragment shown in the
 * container view. On each selection it reloads the user's preferences, builds the menu layout from
 * three feature flags (pospago, traspasoSaldo, activaciones), and maps the chosen position to one
 * of up to seven fragments. Each new fragment is handed this activity's action bar and the drawer
 * fragment before it is committed. Also on each selection, it fires an asynchronous status check
 * that sends the user back to LoginActivity when the server does not answer with RESULT "OK".
 */
package com.alvivo.android.movistarrecargas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvivo.android.movistarrecargas.fragments.ActivacionesFragment;
import com.alvivo.android.movistarrecargas.fragments.HistorialFragment;
import com.alvivo.android.movistarrecargas.fragments.MisRecargasFragment;
import com.alvivo.android.movistarrecargas.fragments.NavigationDrawerFragment;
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

/**
 * Receives drawer clicks through NavigationDrawerFragment.NavigationDrawerCallbacks and turns each
 * position into a fragment transaction on R.id.container.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks{


    /**
     * Drawer fragment found in the layout. It is passed to every created fragment, and it is
     * looked up again on a selection if it is still null.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Last position chosen in the drawer, stored before the position is mapped to a fragment.
     */
    private int currentFragment = 0;
    /**
     * Feature flags and user data. A new instance is created on every drawer selection.
     */
    UserPreferences prefs;


    /**
     * Inflates the layout, wires the drawer to its DrawerLayout, then sets up the action bar with
     * the "Mis Recargas" title and the user's full name from prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp needs the drawer's own id and the enclosing DrawerLayout, so it can only run after
        // setContentView has inflated them.
        mNavigationDrawerFragment.setUp(  R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));
        UiUtils.setActionBar(getSupportActionBar(),getLayoutInflater(),mNavigationDrawerFragment,"Mis Recargas",prefs.getFullName(),this );
    }


    /**
     * Drawer positions are not fixed. A menu entry exists only when its flag equals "1", so the
     * same position can open different screens. For example, position 2 opens TraspasoSaldo when
     * both pospago and traspaso are on, Activaciones when only pospago and activaciones are on,
     * and Historial when only pospago is on. MisRecargas is always 0, and Historial, Perfil and
     * Settings always come last in that order.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Rebuilt on each call so flag changes saved elsewhere are seen on the next selection. A
        // null flag counts the same as any value other than "1".
        prefs = new UserPreferences(this);

        // This callback can run before onCreate has stored the drawer fragment, so it is fetched
        // from the fragment manager here.
        if (mNavigationDrawerFragment == null){
            mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        }

        // Asynchronous: the request is only started here, and the fragment switch below goes ahead
        // without waiting for its answer.
        validaEstado();
        currentFragment = position;
        Fragment fragment = null;

        // Pospago and traspaso both on. With activaciones also on, the menu has seven entries (0
        // to 6); without it, six (0 to 5).
        if(prefs.getPospago() != null && prefs.getPospago().equals("1") && prefs.getTraspasoSaldo() != null && prefs.getTraspasoSaldo().equals("1")) {
            if (prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {
                switch (position){
                    case 0:
                        // The section number passed in is the position plus one, so it varies by
                        // menu layout: HistorialFragment gets 5 in the seven-entry menu but 2 in
                        // the four-entry menu.
                        MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                        fragment = misRecargasFragment;
                        misRecargasFragment.actionBar = getSupportActionBar();
                        misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 1:
                        PospagoFragment pospagoFragment = PospagoFragment.newInstance(position + 1);
                        fragment = pospagoFragment;
                        pospagoFragment.actionBar = getSupportActionBar();
                        pospagoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 2:
                        TraspasoSaldoFragment traspasoSaldoFragment = TraspasoSaldoFragment.newInstance(position + 1);
                        fragment = traspasoSaldoFragment;
                        traspasoSaldoFragment.actionBar = getSupportActionBar();
                        traspasoSaldoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 3:
                        ActivacionesFragment activacionesFragment = ActivacionesFragment.newInstance(position + 1);
                        fragment = activacionesFragment;
                        activacionesFragment.actionBar = getSupportActionBar();
                        activacionesFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 4:
                        HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                        fragment = historialFragment;
                        historialFragment.actionBar = getSupportActionBar();
                        historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 5:
                        PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                        fragment = perfilFragment;
                        perfilFragment.actionBar = getSupportActionBar();
                        perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                    case 6:
                        SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                        fragment = settingsFragment;
                        settingsFragment.actionBar = getSupportActionBar();
                        settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                        break;
                }
            } else {

                // Activaciones off: the remaining screens move up one slot, so Historial is 3,
                // Perfil 4 and Settings 5.
                if(position == 0) {

                    MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                    fragment = misRecargasFragment;
                    misRecargasFragment.actionBar = getSupportActionBar();
                    misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 1){

                    PospagoFragment pospagoFragment = PospagoFragment.newInstance(position + 1);
                    fragment = pospagoFragment;
                    pospagoFragment.actionBar = getSupportActionBar();
                    pospagoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 2){

                    TraspasoSaldoFragment traspasoSaldoFragment = TraspasoSaldoFragment.newInstance(position + 1);
                    fragment = traspasoSaldoFragment;
                    traspasoSaldoFragment.actionBar = getSupportActionBar();
                    traspasoSaldoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                } else if(position == 3){

                    HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                    fragment = historialFragment;
                    historialFragment.actionBar = getSupportActionBar();
                    historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 4){

                    PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                    fragment = perfilFragment;
                    perfilFragment.actionBar = getSupportActionBar();
                    perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                }else if(position == 5) {

                    SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                    fragment = settingsFragment;
                    settingsFragment.actionBar = getSupportActionBar();
                    settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }
            }

        } else if (prefs.getPospago() != null && prefs.getPospago().equals("1")) {
            // Reached only when pospago is on and traspaso is off. Activaciones takes slot 2 when
            // enabled; otherwise Historial moves into slot 2.
            if (prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {

                if(position == 0) {

                    MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                    fragment = misRecargasFragment;
                    misRecargasFragment.actionBar = getSupportActionBar();
                    misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 1){

                    PospagoFragment pospagoFragment = PospagoFragment.newInstance(position + 1);
                    fragment = pospagoFragment;
                    pospagoFragment.actionBar = getSupportActionBar();
                    pospagoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 2){

                    ActivacionesFragment activacionesFragment = ActivacionesFragment.newInstance(position + 1);
                    fragment = activacionesFragment;
                    activacionesFragment.actionBar = getSupportActionBar();
                    activacionesFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                } else if(position == 3){

                    HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                    fragment = historialFragment;
                    historialFragment.actionBar = getSupportActionBar();
                    historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 4){

                    PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                    fragment = perfilFragment;
                    perfilFragment.actionBar = getSupportActionBar();
                    perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                }else if(position == 5) {

                    SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                    fragment = settingsFragment;
                    settingsFragment.actionBar = getSupportActionBar();
                    settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }

            } else {

                if(position == 0) {

                    MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                    fragment = misRecargasFragment;
                    misRecargasFragment.actionBar = getSupportActionBar();
                    misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 1){

                    PospagoFragment pospagoFragment = PospagoFragment.newInstance(position + 1);
                    fragment = pospagoFragment;
                    pospagoFragment.actionBar = getSupportActionBar();
                    pospagoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 2){

                    HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                    fragment = historialFragment;
                    historialFragment.actionBar = getSupportActionBar();
                    historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                } else if(position == 3){

                    PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                    fragment = perfilFragment;
                    perfilFragment.actionBar = getSupportActionBar();
                    perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 4){

                    SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                    fragment = settingsFragment;
                    settingsFragment.actionBar = getSupportActionBar();
                    settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                }
            }

        } else if (prefs.getTraspasoSaldo() != null && prefs.getTraspasoSaldo().equals("1")) {
            // Mirrors the pospago-only branch with TraspasoSaldo at slot 1: six entries with
            // activaciones on, five without.
            if (prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {

                if(position == 0) {

                    MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                    fragment = misRecargasFragment;
                    misRecargasFragment.actionBar = getSupportActionBar();
                    misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 1){

                    TraspasoSaldoFragment traspasoSaldoFragment = TraspasoSaldoFragment.newInstance(position + 1);
                    fragment = traspasoSaldoFragment;
                    traspasoSaldoFragment.actionBar = getSupportActionBar();
                    traspasoSaldoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 2){

                    ActivacionesFragment activacionesFragment = ActivacionesFragment.newInstance(position + 1);
                    fragment = activacionesFragment;
                    activacionesFragment.actionBar = getSupportActionBar();
                    activacionesFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                } else if(position == 3){

                    HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                    fragment = historialFragment;
                    historialFragment.actionBar = getSupportActionBar();
                    historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;
                }else if(position == 4){

                    PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                    fragment = perfilFragment;
                    perfilFragment.actionBar = getSupportActionBar();
                    perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                }else if(position == 5) {

                    SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                    fragment = settingsFragment;
                    settingsFragment.actionBar = getSupportActionBar();
                    settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }

            } else {

                if(position == 0) {

                    MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                    fragment = misRecargasFragment;
                    misRecargasFragment.actionBar = getSupportActionBar();
                    misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 1){

                    TraspasoSaldoFragment traspasoSaldoFragment = TraspasoSaldoFragment.newInstance(position + 1);
                    fragment = traspasoSaldoFragment;
                    traspasoSaldoFragment.actionBar = getSupportActionBar();
                    traspasoSaldoFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 2){

                    HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                    fragment = historialFragment;
                    historialFragment.actionBar = getSupportActionBar();
                    historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                } else if(position == 3){

                    PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                    fragment = perfilFragment;
                    perfilFragment.actionBar = getSupportActionBar();
                    perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

                }else if(position == 4){

                    SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                    fragment = settingsFragment;
                    settingsFragment.actionBar = getSupportActionBar();
                    settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


                }
            }

        }else if (prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {

            // Activaciones only: five entries, with Activaciones at 1. When no flag is "1", the
            // last branch gives four entries: MisRecargas, Historial, Perfil, Settings.
            if(position == 0) {

                MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                fragment = misRecargasFragment;
                misRecargasFragment.actionBar = getSupportActionBar();
                misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

            }else if(position == 1){

                ActivacionesFragment activacionesFragment = ActivacionesFragment.newInstance(position + 1);
                fragment = activacionesFragment;
                activacionesFragment.actionBar = getSupportActionBar();
                activacionesFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


            } else if(position == 2){

                HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                fragment = historialFragment;
                historialFragment.actionBar = getSupportActionBar();
                historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

            }else if(position == 3){

                PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                fragment = perfilFragment;
                perfilFragment.actionBar = getSupportActionBar();
                perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


            }else if(position == 4) {

                SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                fragment = settingsFragment;
                settingsFragment.actionBar = getSupportActionBar();
                settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

            }

        } else {

            if(position == 0) {

                MisRecargasFragment misRecargasFragment = MisRecargasFragment.newInstance(position + 1);
                fragment = misRecargasFragment;
                misRecargasFragment.actionBar = getSupportActionBar();
                misRecargasFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

            }else if(position == 1){

                HistorialFragment historialFragment = HistorialFragment.newInstance(position + 1);
                fragment = historialFragment;
                historialFragment.actionBar = getSupportActionBar();
                historialFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


            } else if(position == 2){

                PerfilFragment perfilFragment = PerfilFragment.newInstance(position + 1);
                fragment = perfilFragment;
                perfilFragment.actionBar = getSupportActionBar();
                perfilFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;

            }else if(position == 3){

                SettingsFragment settingsFragment = SettingsFragment.newInstance(position + 1);
                fragment = settingsFragment;
                settingsFragment.actionBar = getSupportActionBar();
                settingsFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;


            }
        }

        // When no view has focus, getCurrentFocus() returns null and the call throws. The empty
        // catch makes hiding the keyboard best-effort, so the navigation still happens.
        try {
            //ocultar
            InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) { }


        // A position beyond the current layout's entries (for example 6 in a five-entry menu)
        // leaves fragment null, and the shown screen stays unchanged.
        if(fragment != null) {
            // Every selection after the first is pushed on the back stack, so Back walks through the
            // previously chosen screens in reverse order and leaves the app from the first one.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
            // On the first selection the container is still empty, so that transaction is not
            // added to the back stack.
            if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }

    }

    /**
     * Pops one entry when getFragmentManager() reports a non-empty back stack; otherwise the
     * default Back handling runs and closes the activity.
     */
    @Override
    public void onBackPressed() {

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the server for the session state of this user and device. Only a successful response
     * whose JSON lacks RESULT, or has a RESULT other than "OK", logs the user out. Network
     * failures and unparsable bodies are ignored, and the user stays on this screen.
     */
    private void validaEstado() {
        ServerClient.getEstadoOtp(new UserPreferences(this).getUserId(), UserPreferences.getDeviceId(this) ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // The body is decoded as UTF-8 and trimmed before parsing, so surrounding
                    // whitespace does not stop JSONObject from reading it.
                    String result = new String(responseBody, "UTF-8").trim();
                    JSONObject jsonObject = new JSONObject(result);

                    // For example, {"RESULT":"ERROR"} or {} both trigger the redirect; only
                    // {"RESULT":"OK"} keeps the session.
                    if (!jsonObject.has("RESULT") || !jsonObject.getString("RESULT").equals("OK")) {

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // The application context is used to start the activity, so
                        // FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TASK removes this activity's
                        // task, so Back cannot return to the main screen after logout.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getApplicationContext().startActivity(intent);
                        MainActivity.this.finish();

                    }

                } catch (Exception e) {

                }
            }

            // Failed requests are ignored on purpose, so a network error never forces a logout.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

}
