/*
 * Shows the user's phone balance and a server message banner, and lets the user top up a phone
 * number with a fixed amount, a typed amount or a package from the stored plan list. Selection
 * handlers fill the shared superRecarga and montoField, validate turns them into telefono and
 * monto, and ServerClient.haceRecarga sends them. recargaResponseHandler shows the result, offers
 * to email a ticket, and calls refresh, which reloads the balance and clears the package
 * selection. Each request shows an overlay in rootLayout that the matching handler's hideProgress
 * or result path removes, and the submit button stays disabled until then.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.LoginActivity;
import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisRecargasFragment extends Fragment implements BaseFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Handed to UiUtils.setActionBar in onCreateView together with actionBar; both are public so
     * the creating code can assign them before the view is built.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public ActionBar actionBar;
    TextView alertaLabel, fechaLabel, saldoLabel;
    EditText phoneField, montoField;
    ImageButton hacerRecarga, hacerSuperRecarga;
    /**
     * Last balance read from the server; refresh resets it to 0 before each new request.
     */
    double saldo;
    /**
     * Set by validate from the form, except that a package selection sets monto in setMontoSuper;
     * haceRecarga sends both.
     */
    String telefono, monto;
    /**
     * Index i holds entry i of PAQUETES, which setAlpha refers to as plan number i + 1.
     */
    ImageButton[] planesBtns;
    ConstraintLayout rootLayout;
    /**
     * Overlay returned by the latest showLoadingDataDialog call; each new request replaces the
     * reference, and the handlers remove whichever one it points to.
     */
    RelativeLayout loadingLayout;
    /**
     * Selected package, or null when a plain amount is in use; it is sent with the recharge and
     * decides which button hideProgress re-enables.
     */
    JSONObject superRecarga = null;
    View rootView;
    private Activity context;
    /**
     * Serves both recharge submissions and the ticket email request from enviarcorreo; its context
     * is set just before each of those calls.
     */
    ServerClient.ResponseHandler recargaResponseHandler = new ServerClient.ResponseHandler(getActivity()) {

        @Override
        public void processResult(JSONObject jsonObject) {
            try {
                // A reply without RESULT skips the dialogs and field clearing but still refreshes
                // below; a missing RECARGAID throws into the catch, which also skips them.
                if (jsonObject.has("RESULT")) {
                    final EditText correoField = new EditText(this.context);
                    correoField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    String recargaId = Html.fromHtml(jsonObject.getString("RECARGAID")).toString();
                    showEmailDialog(this.context, "TICKET", "Ingrese un correo para el envío", correoField, recargaId);
                    String msg = Html.fromHtml(jsonObject.getString("RESULT")).toString();
                    UiUtils.showInfoDialog(this.context, "MENSAJE", msg);
                    phoneField.setText("");
                    montoField.setText("");
                    rootLayout.removeView(loadingLayout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs for every reply, so the balance reloads and the package selection is dropped;
            // both buttons are re-enabled because either one may have started the request.
            refresh();
            hacerSuperRecarga.setEnabled(true);
            hacerRecarga.setEnabled(true);
        }

        @Override
        public void hideProgress() {
            // Re-enables only the button that matches the current selection: the package button
            // while superRecarga is set, otherwise the plain one.
            rootLayout.removeView(loadingLayout);
            if (superRecarga != null) {
                hacerSuperRecarga.setEnabled(true);
            } else {
                hacerRecarga.setEnabled(true);
            }
        }
    };
    ServerClient.ResponseHandler saldoResponseHandler = new ServerClient.ResponseHandler(getActivity()) {

        @Override
        public void processResult(JSONObject jsonObject) {
            try {
                // A response without "SALDO" leaves the balance at the 0 set by refresh, and the
                // label shows "-" rather than that placeholder.
                saldo = jsonObject.getDouble("SALDO");
                // String.format uses the default locale, so a balance of 2500 shows as ₡2500.0, or
                // with a comma where the locale uses one.
                saldoLabel.setText(String.format("₡%.1f", saldo));
            } catch (JSONException e) {
                e.printStackTrace();
                saldoLabel.setText("-");
            }
        }

        @Override
        public void hideProgress() {
            // Removes the "Cargando Saldo." overlay that refresh put up.
            rootLayout.removeView(loadingLayout);
        }
    };
    /**
     * Handles the banner message requested once in onCreateView; no overlay is shown for it, so
     * hideProgress has nothing to remove.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(context) {

        @Override
        public void processResult(JSONObject jsonObject) {
            try {
                // A null reply, a missing MENSAJE or an empty one all hide the banner.
                if (jsonObject == null || !jsonObject.has("MENSAJE") || jsonObject.getString("MENSAJE").isEmpty()) {
                    alertaLabel.setVisibility(View.GONE);
                } else {
                    alertaLabel.setVisibility(View.VISIBLE);
                    // Html.fromHtml turns server markup into plain text before it is shown.
                    String msg = Html.fromHtml(jsonObject.getString("MENSAJE")).toString();
                    alertaLabel.setText(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
        }
    };

    public static MisRecargasFragment newInstance(int sectionNumber) {
        MisRecargasFragment fragment = new MisRecargasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mis_recargas, container, false);

        // Kept in a field because the listeners, dialogs and request handlers below all use it
        // after onCreateView returns.
        context = getActivity();

        UserPreferences preferences = new UserPreferences(context);

        UiUtils.setActionBar(actionBar,
                getLayoutInflater(),
                mNavigationDrawerFragment,
                "Mis Recargas",
                preferences.getFullName(),
                context);

        rootLayout = rootView.findViewById(R.id.contentLayout);
        alertaLabel = rootView.findViewById(R.id.labelAlerta);
        fechaLabel = rootView.findViewById(R.id.labelFecha);
        saldoLabel = rootView.findViewById(R.id.saldoLabel);
        phoneField = rootView.findViewById(R.id.phoneField);
        montoField = rootView.findViewById(R.id.montoField);
        hacerRecarga = rootView.findViewById(R.id.hacerRecargaBtn);
        hacerSuperRecarga = rootView.findViewById(R.id.hacerSuperRecargaBtn);

        // Day, full month name and 12-hour time with an AM/PM marker in the device locale; set
        // once when the view is built and not updated afterwards.
        DateFormat df = new SimpleDateFormat("dd MMMM - hh:mm a", Locale.getDefault());
        String date = df.format(new Date());

        fechaLabel.setText(date);

        View contentLayout2 = rootView.findViewById(R.id.contentLayout2);

        if (contentLayout2 != null) {
            // Tapping the background hides the keyboard; returning false lets the touch continue
            // to other handlers.
            contentLayout2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager ImmInfo = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View view = context.getCurrentFocus();
                    if (context.getCurrentFocus() == null) {
                        // With nothing focused, a new unattached View stands in so there is still
                        // a view to take a window token from.
                        view = new View(context);
                    }
                    if (view != null && ImmInfo != null) {
                        ImmInfo.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }

        TextView label1 = rootView.findViewById(R.id.label1);
        TextView label2 = rootView.findViewById(R.id.label2);
        TextView label4 = rootView.findViewById(R.id.label4);

        Typeface fontRegular = AppFonts.getRegular(getContext());

        saldoLabel.setTypeface(fontRegular);
        label1.setTypeface(fontRegular);
        label2.setTypeface(fontRegular);
        label4.setTypeface(fontRegular);
        phoneField.setTypeface(fontRegular);
        montoField.setTypeface(fontRegular);

        final Button button1000 = rootView.findViewById(R.id.button1000);
        final Button button2000 = rootView.findViewById(R.id.button2000);
        final Button button3000 = rootView.findViewById(R.id.button3000);

        planesBtns = new ImageButton[6];

        planesBtns[0] = rootView.findViewById(R.id.button1000_super);
        planesBtns[1] = rootView.findViewById(R.id.button2000_super);
        planesBtns[2] = rootView.findViewById(R.id.button2500_super);
        planesBtns[3] = rootView.findViewById(R.id.button4500_super);
        planesBtns[4] = rootView.findViewById(R.id.button5900_super);
        planesBtns[5] = rootView.findViewById(R.id.buttonGoMovil);

        try {
            // A JSON error anywhere here ends the loop, leaving the remaining buttons visible but
            // without click listeners.
            JSONObject planesObject = new JSONObject(preferences.getPlanes());

            final JSONArray pckgs = planesObject.getJSONArray("PAQUETES");

            for (int i = 0; i < 6; i++) {
                // With fewer than six packages the extra buttons turn INVISIBLE and keep their
                // space; entries past the sixth are ignored.
                if (i >= pckgs.length()) {
                    planesBtns[i].setVisibility(View.INVISIBLE);
                } else {
                    final JSONObject plan = pckgs.getJSONObject(i);
                    Picasso.with(context).load(plan.getString("IMAGEN")).into(planesBtns[i]);

                    final int pos = i;

                    planesBtns[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setMontoSuper(plan);
                            // Offset by one because setAlpha reserves 0 for no selection.
                            setAlpha(pos + 1);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Button buttonOtro = rootView.findViewById(R.id.buttonOtro);

        button1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a fixed amount drops any selected package so the plain recharge path
                // applies.
                superRecarga = null;
                setMonto(1000);
                setAlpha(0);
            }
        });

        button2000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                superRecarga = null;
                setMonto(2000);
                setAlpha(0);
            }
        });

        button3000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                superRecarga = null;
                setMonto(3000);
                setAlpha(0);
            }
        });

        buttonOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                montoField.setEnabled(true);
                // The field starts at "0", which validate rejects as below 100 until the user
                // types an amount.
                montoField.setText("0");
                superRecarga = null;
                setAlpha(0);

                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(montoField, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        hacerRecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hacerRecarga();
            }
        });

        hacerSuperRecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hacerSuperRecarga();
            }
        });

        // Requested only when the view is created, while the balance is requested on every resume
        // through refresh.
        ServerClient.getMensaje(responseHandler);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void refresh() {
        UserPreferences preferences = new UserPreferences(context);
        // saldoResponseHandler.hideProgress removes this overlay.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando Saldo.");
        saldoLabel.setText("₡0.0");
        saldo = 0;
        superRecarga = null;
        setAlpha(0);
        // Points the handler at the current activity before each balance request.
        saldoResponseHandler.context = getActivity();
        ServerClient.getSaldo(preferences.getUserId(), saldoResponseHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Locks montoField with the chosen amount; validate(false) later reads it back from the field
     * rather than from a parameter.
     */
    private void setMonto(int monto) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        montoField.setText(String.valueOf(monto));
        montoField.setEnabled(false);
    }

    private void setMontoSuper(JSONObject superRecarga) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        this.superRecarga = superRecarga;
        // The field is cleared and locked because validate(true) never reads it; the amount comes
        // from the plan's MONTO instead.
        montoField.setText("");
        montoField.setEnabled(false);
        try {
            monto = superRecarga.getString("MONTO");
        } catch (JSONException e) {
        }
    }

    // sel == 0 shows all plans fully; otherwise only plan number sel stays opaque
    private void setAlpha(int sel) {
        for (int i = 0; i < 6; i++) {
            // For example sel = 3 leaves planesBtns[2] at 1 and dims the other five to 0.5; sel =
            // 0 keeps all six at 1.
            float alpha = (sel != 0 && sel != i + 1) ? 0.5f : 1;
            planesBtns[i].setAlpha(alpha);
        }
    }

    private void hacerRecarga() {

        // Disabled to block repeated taps; it comes back on when validation fails or when the
        // reply or hideProgress arrives.
        hacerRecarga.setEnabled(false);

        Log.d("recarga", "recargaBtn");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // The amount comes from montoField; superRecarga is sent as it stands, which is null after
        // any fixed-amount or "Otro" choice.
        if (validate(false)) {
            UserPreferences preferences = new UserPreferences(context);
            loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
            recargaResponseHandler.context = context;
            ServerClient.haceRecarga(preferences.getUserId(), telefono, monto, superRecarga, recargaResponseHandler);
        } else {
            hacerRecarga.setEnabled(true);
        }
    }

    private void hacerSuperRecarga() {

        hacerSuperRecarga.setEnabled(false);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        // Package path: validate(true) requires a selected package and takes monto from it.
        if (validate(true)) {
            UserPreferences preferences = new UserPreferences(context);
            loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
            recargaResponseHandler.context = context;
            ServerClient.haceRecarga(preferences.getUserId(), telefono, monto, superRecarga, recargaResponseHandler);
        } else {
            hacerSuperRecarga.setEnabled(true);
        }
    }

    private boolean validate(boolean superRecarga) {

        // Starts an asynchronous session check; its outcome does not affect this return value but
        // may later move the user to LoginActivity.
        validaEstado();

        telefono = phoneField.getText().toString();

        if (superRecarga) {
            if (this.superRecarga == null) {
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.err_paquete);
                return false;
            }

            if (telefono.isEmpty()) {
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.err_telefono2);
                return false;
            }
        } else {
            monto = montoField.getText().toString();
            // Removes the currency sign and all whitespace, so "₡ 2 000" becomes "2000".
            monto = monto.replace("₡", "").replaceAll("\\s+", "");
        }

        // For a package, monto is the MONTO value stored by setMontoSuper.
        if (telefono.isEmpty() || monto.isEmpty()) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.err_campos);
            return false;
        }

        // The number must have exactly 8 characters.
        if (telefono.length() != 8) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.err_telefono);
            return false;
        }

        int montoNumber;
        try {
            if (monto.contains(",")) {
                // Everything from the first comma on is dropped: "1500,50" becomes 1500, while
                // "1,500" becomes 1 and fails the range check.
                int posicion = monto.indexOf(",");
                monto = monto.substring(0, posicion);
            }
            montoNumber = Integer.parseInt(monto);
        } catch (Exception e) {
            e.printStackTrace();
            // An amount that cannot be parsed counts as 0, so the range check below rejects it.
            montoNumber = 0;
        }

        // Accepted amounts run from 100 to 50000, both ends included.
        if (montoNumber < 100 || montoNumber > 50000) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.err_monto);
            return false;
        }

        return true;
    }

    public void enviarcorreo(String recargaId, String correo) {
        // The reply goes through recargaResponseHandler, so it refreshes the balance and
        // re-enables both buttons; if it carries RESULT and RECARGAID, another email dialog opens.
        recargaResponseHandler.context = context;
        ServerClient.getRecarga(recargaId, correo, recargaResponseHandler);
    }

    public void showEmailDialog(Context context, String title, String message, final EditText input, final String recargaId) {
        // The given EditText is the dialog's content; "Enviar" sends its text as typed, and
        // "Cancelar" or tapping outside just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setView(input)
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String correo = input.getText().toString();
                        enviarcorreo(recargaId, correo);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // Hides the keyboard left open by the email field once the request has
                        // been sent.
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void validaEstado() {
        // Asks the server for the OTP state of this user on this device; anything other than
        // RESULT "OK" sends the user to login.
        UserPreferences userPreferences = new UserPreferences(context);

        String id_usuario = userPreferences.getUserId();
        String id_equipo = UserPreferences.getDeviceId(this.context);

        ServerClient.getEstadoOtp(id_usuario, id_equipo, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject responseJson = null;
                String response = null;
                try {
                    // The body is decoded as UTF-8 and trimmed before parsing; any error here is
                    // swallowed, leaving the user on this screen.
                    response = new String(responseBody, "UTF-8").trim();
                    responseJson = new JSONObject(response);
                    boolean validado = false;

                    if (responseJson.has("RESULT") && responseJson.getString("RESULT").equals("OK")) {
                        validado = true;
                    }

                    // An invalid session sends the user back to login
                    if (!validado) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so Back does not return to
                        // this screen after login is shown.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

}
