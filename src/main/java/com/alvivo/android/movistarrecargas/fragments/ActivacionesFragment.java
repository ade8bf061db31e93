/*
 * Collects the six fields of a prepaid line activation, checks that none is empty and sends them
 * to the server, then reloads the form on success. save() hides the keyboard and runs validate(),
 * which copies the field texts into the String fields. Only then does it show a loading overlay
 * and call ServerClient.sendActivacion with those strings. saveResponse handles the reply: a
 * RESULT key shows a success dialog and calls refresh(), and otherwise the FALLO text is shown and
 * the overlay removed. The ICC field can also be filled from a barcode scan, whose result arrives
 * in onActivityResult.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivacionesFragment extends Fragment implements BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1, mParam2;

    /**
     * Public and not assigned anywhere in this class. onCreateView hands both to
     * UiUtils.setActionBar.
     */
    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private Activity context;
    UserPreferences prefs;
    /**
     * The overlay from the latest send. save() stores it here, and both response callbacks remove
     * it from rootLayout.
     */
    RelativeLayout loadingLayout;

    /**
     * Filled by validate() just before a send and read by save() to build the request.
     */
    String identificacion, cda, icc, nombre, apellido1, apellido2;
    EditText identificacionField, cdaField, iccField, nombreField, apellido1Field, apellido2Field;
    ConstraintLayout rootLayout;

    /**
     * The callbacks call getActivity() when a reply arrives, not when this handler is built.
     */
    ServerClient.ResponseHandler saveResponse =
            new ServerClient.ResponseHandler(getActivity()) {
                @Override
                public void processResult(JSONObject result) {
                    // A reply with a RESULT key counts as success. Any other reply counts as
                    // failure and shows its FALLO text; if FALLO is missing, the exception is only
                    // logged and the overlay stays.
                    if(result.has("RESULT")) {
                        try {
                            UiUtils.showInfoDialog(getActivity(), "EXITO", result.getString("RESULT"));
                            // The success path does not remove the overlay itself. Instead,
                            // refresh() replaces the whole fragment.
                            refresh();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            UiUtils.showErrorAlert(getActivity(), "ERROR", result.getString("FALLO"));
                            rootLayout.removeView(loadingLayout);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void hideProgress() {
                    rootLayout.removeView(loadingLayout);
                }
            };

    public ActivacionesFragment() {
        // Required empty public constructor
    }

    public static ActivacionesFragment newInstance(int sectionNumber) {
        ActivacionesFragment fragment = new ActivacionesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activaciones, container, false);
        context = getActivity();
        prefs = new UserPreferences(context);

        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Activaciones Prepago", prefs.getFullName(), context);

        // rootLayout and topLayout are the same contentLayout view. The overlay is added to it,
        // and touches on it hide the keyboard.
        rootLayout = view.findViewById(R.id.contentLayout);
        View topLayout = view.findViewById(R.id.contentLayout);
        if(topLayout != null) {
            // Touching the form hides the soft keyboard. When nothing has focus, a new View is
            // created so a window token can still be passed. Returning false lets the touch go on
            // to its normal handling.
            topLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View v2 = context.getCurrentFocus();
                    if (context.getCurrentFocus() == null)
                        v2 = new View(context);
                    if (v2 != null && imm != null)
                        imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                    return false;
                }
            });
        }

        TextView label1 = view.findViewById(R.id.label1);
        TextView label2 = view.findViewById(R.id.label2);
        TextView label3 = view.findViewById(R.id.label3);
        TextView label4 = view.findViewById(R.id.label4);
        TextView label5 = view.findViewById(R.id.label5);
        TextView label6 = view.findViewById(R.id.label6);

        Typeface regular = AppFonts.getRegular(context);
        label1.setTypeface(regular);
        label2.setTypeface(regular);
        label3.setTypeface(regular);
        label4.setTypeface(regular);
        label5.setTypeface(regular);
        label6.setTypeface(regular);

        identificacionField = view.findViewById(R.id.identificacionField);
        cdaField = view.findViewById(R.id.cdaField);
        iccField = view.findViewById(R.id.iccField);
        nombreField = view.findViewById(R.id.nombreField);
        apellido1Field = view.findViewById(R.id.apellido1Field);
        apellido2Field = view.findViewById(R.id.apellido2Field);

        identificacionField.setTypeface(regular);
        cdaField.setTypeface(regular);
        iccField.setTypeface(regular);
        nombreField.setTypeface(regular);
        apellido1Field.setTypeface(regular);
        apellido2Field.setTypeface(regular);

        ImageButton ingresarBtn = view.findViewById(R.id.ingresarBtn);
        ingresarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        Button iccButton = view.findViewById(R.id.iccButton);
        iccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The integrator is bound to the fragment in R.id.container, so the result comes
                // back through its onActivityResult, and every setting below applies to the scan.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(getActivity().getSupportFragmentManager().findFragmentById(R.id.container));
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Presione la tecla de volumen más para activar el flash");
                integrator.setCameraId(0);
                integrator.setBarcodeImageEnabled(true);
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for a request code that is not the scanner's, and null
        // contents mean the scan was cancelled. In either case the error toast is shown and the
        // ICC field is left unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        boolean continuar = false;
        if (result != null) {
            if (result.getContents() != null) {
                iccField.setText(result.getContents());
                continuar = true;
            }
        }
        if(!continuar) {
            Toast.makeText(context, "Ha ocurrido un error, por favor vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean validate() {
        // The texts are copied into fields here so that save() can send them once the check
        // passes.
        identificacion = identificacionField.getText().toString();
        cda = cdaField.getText().toString();
        icc = iccField.getText().toString();
        nombre = nombreField.getText().toString();
        apellido1 = apellido1Field.getText().toString();
        apellido2 = apellido2Field.getText().toString();

        // Every field is required. A field holding only spaces is not empty and passes.
        if(identificacion.isEmpty() || cda.isEmpty() || icc.isEmpty() || nombre.isEmpty() || apellido1.isEmpty() || apellido2.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
            return false;
        }

        return true;
    }

    private void save() {
        // Uses the same keyboard dismissal as the touch listener, done before validating.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v2 = context.getCurrentFocus();
        if (context.getCurrentFocus() == null)
            v2 = new View(context);
        if (v2 != null && imm != null)
            imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);

        if(validate()) {
            // The overlay must be stored before the request starts, because the response callbacks
            // remove whichever overlay loadingLayout holds.
            loadingLayout = UiUtils.showLoadingDataDialog(getActivity(), rootLayout, "Enviando.");
            // prefs supplies the user id and the getDynamics value, ahead of the six form values.
            ServerClient.sendActivacion(prefs.getUserId(), prefs.getDynamics(), identificacion, cda, icc, nombre, apellido1, apellido2, saveResponse);
        }
    }

    @Override
    public void refresh() {
        // Refreshing swaps in a fresh instance, which clears every field. A form that the user has
        // left is not shown any more, so the screen now shown stays.
        if (!isAdded()) {
            return;
        }
        // Built with the plain constructor, so the new instance carries no arguments and none of
        // the public fields set on this one.
        ActivacionesFragment fragment = new ActivacionesFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
