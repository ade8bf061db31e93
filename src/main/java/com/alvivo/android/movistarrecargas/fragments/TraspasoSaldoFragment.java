/*
 * Lets the user transfer balance to another 8-digit phone number and shows the current balance.
 * onResume calls refresh, which adds a loading overlay, resets the label to zero and asks the
 * server for the balance through saldoResponseHandler. The submit button hides the keyboard,
 * validates the form into the telefono and monto fields, asks for confirmation, then sends the
 * transfer through saveResponse. A reply with a RESULT key is shown, clears the form and triggers
 * another refresh. Both handlers are created along with the fragment, get their context just
 * before each request, and remove whatever overlay loadingLayout holds.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TraspasoSaldoFragment extends Fragment implements BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    View rootView;
    EditText telefonoField;
    EditText montoField;
    TextView saldoLabel;
    UserPreferences prefs;
    RelativeLayout loading;
    /**
     * Set by validate and read by the confirm handler in save, so validate must succeed before the
     * transfer is sent.
     */
    String telefono;
    String monto;
    /**
     * Last balance received; refresh resets it to 0.0 before asking the server again.
     */
    double saldo;
    /**
     * Holds the overlay from the latest refresh or save; each handler removes whichever overlay
     * this field refers to when it runs.
     */
    RelativeLayout loadingLayout;
    ConstraintLayout rootLayout;
    private Activity context;

    /**
     * Handles the transfer reply: it logs the JSON, removes the overlay and, if "RESULT" is
     * present, shows that text, empties both fields and reloads the balance. A reply without
     * RESULT only removes the overlay.
     */
    ServerClient.ResponseHandler saveResponse = new ServerClient.ResponseHandler(getActivity()) {
        @Override
        public void processResult(JSONObject result) {
            Log.d("SAVEJSON", result.toString());

            rootLayout.removeView(loadingLayout);


            if (result.has("RESULT")) {
                try {

                    // Html.fromHtml(...).toString() drops the markup, so the dialog gets plain
                    // text.
                    UiUtils.showInfoDialog(getActivity(), "EXITO", Html.fromHtml(result.getString("RESULT")).toString());
                    telefonoField.setText("");
                    montoField.setText("");
                    // Reloading here shows the balance as it stands after the transfer.
                    refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Removes the same overlay that processResult removes.
        public void hideProgress() {

            rootLayout.removeView(loadingLayout);

        }
    };

    /**
     * Handles the balance reply by reading "SALDO" as a double and showing it with one decimal,
     * e.g. 1500 is shown as "₡1500.0".
     */
    ServerClient.ResponseHandler saldoResponseHandler = new ServerClient.ResponseHandler(getActivity()) {
        @Override
        public void processResult(JSONObject result) {
            try {
                saldo = result.getDouble("SALDO");
                saldoLabel.setText(String.format("₡%.1f",saldo));

            } catch (JSONException e) {
                e.printStackTrace();
                // No balance came, so the zero placeholder is not shown as one.
                saldoLabel.setText("-");
            }
        }

        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    /**
     * Stores the section number in the arguments bundle; nothing in this class reads it back.
     */
    public static TraspasoSaldoFragment newInstance(int sectionNumber) {
        TraspasoSaldoFragment fragment = new TraspasoSaldoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_traspaso_saldo, container, false);
        context = getActivity();
        prefs = new UserPreferences(context);
        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Traspaso de Saldo", prefs.getFullName(), context);
        rootLayout = rootView.findViewById(R.id.contentLayout);
        View mainLayout = rootView.findViewById(R.id.contentLayout2);
        // Touching the inner content area hides the keyboard; returning false lets the touch
        // continue to other listeners.
        if (mainLayout != null) {
            mainLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Find the currently focused view, so we can grab the correct window token from it.
                    View view = context.getCurrentFocus();
                    // If no view currently has focus, create a new one, just so we can grab a window token from it
                    if (context.getCurrentFocus() == null) {
                        view = new View(context);

                    }
                    if (view != null && imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        TextView textView1 = rootView.findViewById(R.id.label1);
        TextView textView2 = rootView.findViewById(R.id.label2);
        TextView textView3 = rootView.findViewById(R.id.label3);
        Typeface regular = AppFonts.getRegular(context);

        textView1.setTypeface(regular);
        textView2.setTypeface(regular);
        textView3.setTypeface(regular);

        telefonoField = rootView.findViewById(R.id.telefonoField);
        montoField = rootView.findViewById(R.id.montoField);
        saldoLabel = rootView.findViewById(R.id.saldoLabel);

        telefonoField.setTypeface(regular);
        montoField.setTypeface(regular);
        saldoLabel.setTypeface(regular);

        ImageButton ingresarBtn = rootView.findViewById(R.id.ingresarBtn);

        ingresarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        ImageButton historialBtn = rootView.findViewById(R.id.historialBtn);
        historialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarHistorial();
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hides the keyboard first, then, on valid input, asks for confirmation; only the accept
     * button sends the transfer.
     */
    private void save() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = context.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (context.getCurrentFocus() == null) {
            view = new View(context);
        }
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (validate()) {
            UiUtils.showAceptanceAlert(getActivity(), "ALERTA", "¿Desea procesar esta solicitud?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The overlay appears only after the user accepts, and saveResponse removes
                    // it.
                    loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");

                    UserPreferences prefs = new UserPreferences(context);
                    // The user id, phone number and amount are all parsed as int; validate has
                    // already checked that the phone number and the amount parse.
                    int userId = Integer.parseInt(prefs.getUserId());
                    // The handler was created when the fragment was constructed, so its context is
                    // set to the current activity before each request.
                    saveResponse.context = context;
                    ServerClient.traspasoSaldo(userId, Integer.parseInt(telefono), Integer.parseInt(monto), saveResponse);

                }
            }, new DialogInterface.OnClickListener() {
                // Declining leaves the form as it is and sends nothing.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    /**
     * Stores the trimmed phone number and the raw amount in fields for save(). Checks emptiness, an
     * 8-digit phone and a whole amount that fits an int.
     */
    private boolean validate() {


        // The phone number is trimmed but the amount is not, so "5000 " with a trailing space
        // fails parseInt and shows the amount error.
        telefono = telefonoField.getText().toString().trim();
        monto = montoField.getText().toString();

        if (telefono.isEmpty() || monto.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
            return false;

        }

        // Exactly 8 digits are required, e.g. "88887777" passes while "8888-7777" fails.
        if (telefono.length() != 8 || !TextUtils.isDigitsOnly(telefono)) {
            UiUtils.showErrorAlert(context, "ERROR", "La número de teléfono tiene un formato erroneo.");
            return false;

        }

        try {
            // Parsed only as a check; save parses it again when sending, and values beyond the int
            // range fail here.
            Integer.parseInt(monto);
        } catch (NumberFormatException e) {
            UiUtils.showErrorAlert(context, "ERROR", "El monto tiene un formato erroneo.");
            return false;
        }


        return true;
    }


    /**
     * The balance reloads every time the fragment resumes, including on return from the history
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();

    }

    /**
     * Replaces this fragment in R.id.container with the history screen, passes on the action bar
     * and drawer, and adds the change to the back stack so back returns here.
     */
    public void mostrarHistorial() {
        HistorialTraspasoSaldoFragment newFragment = new HistorialTraspasoSaldoFragment();
        newFragment.actionBar = actionBar;
        newFragment.mNavigationDrawerFragment = mNavigationDrawerFragment;
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newFragment).addToBackStack(null)
                .commit();
    }


    /**
     * Shows "₡0.0" and zeroes saldo before the request so no older value stays on screen while
     * loading. The handler then shows the new balance, or "-" when SALDO is missing.
     */
    @Override
    public void refresh() {
        UserPreferences prefs = new UserPreferences(context);
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando Saldo.");
        saldoLabel.setText("₡0.0");
        saldo = 0.0;
        saldoResponseHandler.context = getActivity();
        ServerClient.getSaldo(prefs.getUserId(), saldoResponseHandler);
    }
}
