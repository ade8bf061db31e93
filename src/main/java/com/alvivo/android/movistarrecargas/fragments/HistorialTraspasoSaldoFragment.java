/*
 * Shows the user's balance transfer history, filtered by an optional year, month and day picked
 * from three spinners. onCreateView builds the spinner lists and wires listeners that copy each
 * choice into ano, mes and dia. The search button and every onResume call buscar, which shows a
 * loading overlay and sends the user id and the three filters to ServerClient with the shared
 * responseHandler. That handler fills the list with a HistoryAdapter, sets the count and total
 * labels, and removes the overlay in hideProgress. buscar relies on context and rootLayout, which
 * only onCreateView assigns, so a search can run only after the view exists.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.adapters.HistoryAdapter;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialTraspasoSaldoFragment extends Fragment implements BaseFragment {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Public so the hosting code can supply them; onCreateView hands both to UiUtils.setActionBar
     * together with the screen title and the user's full name.
     */
    public ActionBar actionBar;
    private Activity context;

    public NavigationDrawerFragment mNavigationDrawerFragment;

    Spinner anoSpinner;
    Spinner mesSpinner;
    Spinner diaSpinner;

    /**
     * Spinner contents from creaListado; a spinner position indexes straight into its array, so
     * position 0 is always the blank entry.
     */
    String[] anos;
    String[] meses;
    String[] dias;

    /**
     * The chosen filter values as text, or an empty string when the blank entry is selected;
     * buscar sends them as they stand.
     */
    String ano;
    String mes;
    String dia;

    ListView listView;

    HistoryAdapter adapter;

    ConstraintLayout rootLayout;
    RelativeLayout loadingLayout;

    TextView montoLabel;
    TextView cantidadLabel;

    /**
     * First year offered; the year list runs from here to the current year, so it has (current
     * year − 2020 + 2) entries counting the blank one.
     */
    private static final int ANO_INICIAL = 2020;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static HistorialTraspasoSaldoFragment newInstance(int sectionNumber) {
        // The section number is stored under ARG_SECTION_NUMBER in the arguments bundle, which the
        // system keeps when it recreates the fragment.
        HistorialTraspasoSaldoFragment fragment = new HistorialTraspasoSaldoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public HistorialTraspasoSaldoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_historial_traspaso_saldo, container, false);

        context = getActivity();

        UserPreferences sp = new UserPreferences(context);

        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Historial Traspaso Saldo", sp.getFullName(), context);

        rootLayout = rootView.findViewById(R.id.contentLayout);

        // Touching the background hides the soft keyboard; when nothing has focus a fresh View
        // stands in so there is a view to take a window token from, and returning false leaves the
        // touch unconsumed for other handlers.
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event){
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View currentFocus = context.getCurrentFocus();
                if (currentFocus == null) {
                    currentFocus = new View(context);
                }
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                return false;
            }

        });

        montoLabel = rootView.findViewById(R.id.label4);
        cantidadLabel = rootView.findViewById(R.id.label5);

        Typeface regularFont = AppFonts.getRegular(context);

        TextView label6 = rootView.findViewById(R.id.label6);
        TextView label7 = rootView.findViewById(R.id.label7);
        TextView label8 = rootView.findViewById(R.id.label8);
        TextView label9 = rootView.findViewById(R.id.label9);

        montoLabel.setTypeface(regularFont);
        cantidadLabel.setTypeface(regularFont);
        label6.setTypeface(regularFont);
        label7.setTypeface(regularFont);
        label8.setTypeface(regularFont);
        label9.setTypeface(regularFont);

        anoSpinner = rootView.findViewById(R.id.anoField);
        mesSpinner = rootView.findViewById(R.id.mesField);
        diaSpinner = rootView.findViewById(R.id.diaField);

        listView = rootView.findViewById(R.id.listView);

        anos = creaListado("Año", ANO_INICIAL, Calendar.getInstance().get(Calendar.YEAR));
        meses = creaListado("Mes", 1, 12);
        dias = creaListado("Día", 1, 31);

        ArrayAdapter<String> anoAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, anos);
        ArrayAdapter<String> mesAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, meses);
        ArrayAdapter<String> diaAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, dias);

        anoSpinner.setAdapter(anoAdapter);
        mesSpinner.setAdapter(mesAdapter);
        diaSpinner.setAdapter(diaAdapter);

        // Starts with no filters, so the first search from onResume sends three empty values.
        ano = "";
        mes = "";
        dia = "";

        anoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 clears the year; any other position takes that entry, e.g. position 1
                // gives "2020".
                if (pos == 0) {
                    ano = "";
                } else {
                    ano = anos[pos];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 clears the month; otherwise the text equals the position, e.g.
                // position 3 gives "3", because creaListado puts number i at index i when counting
                // from 1.
                if (pos == 0) {
                    mes = "";
                } else {
                    mes = meses[pos];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        diaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Same mapping as the month: position 0 clears the day, position 15 gives "15".
                if (pos == 0) {
                    dia = "";
                } else {
                    dia = dias[pos];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ImageButton buscarButton = rootView.findViewById(R.id.buscarBtn);
        buscarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscar();
            }
        });

        return rootView;
    }

    /**
     * Runs a search each time the fragment comes back to the foreground; by then onCreateView has
     * set rootLayout and context.
     */
    @Override
    public void onResume() {
        super.onResume();
        buscar();
    }

    public void buscar() {
        UserPreferences sp = new UserPreferences(context);

        // The loading overlay is added to rootLayout here and removed in hideProgress, so a
        // request can only start after onCreateView has set rootLayout. An overlay still shown by
        // an earlier search is removed first, as only the newest one is held.
        rootLayout.removeView(loadingLayout);
        // The overlay view is kept so hideProgress can remove exactly this one.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");

        // The handler field is initialised when the fragment is constructed, before onCreateView
        // assigns context, so it received null then; its context is set here before each request.
        responseHandler.context = context;
        ServerClient.getHistoryTraspasoSaldo(sp.getUserId(), ano, mes, dia, responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(context) {
        // A missing RESULTS, CANTIDAD or MONTO_TOTAL key throws JSONException, which is only
        // printed; steps already done stay, e.g. with RESULTS present but CANTIDAD missing, the
        // list updates while both labels keep their old text.
        @Override
        public void processResult(JSONObject json) {
            try {
                JSONArray resultArray = json.getJSONArray("RESULTS");

                // An empty result array gets an adapter built without data, which replaces any
                // list from an earlier search.
                if (resultArray.length() > 0) {
                    adapter = new HistoryAdapter(getActivity(), UserPreferences.arrayFix(resultArray, false));
                } else {
                    adapter = new HistoryAdapter(getActivity());
                }
                listView.setAdapter(adapter);

                cantidadLabel.setText(String.format("Cantidad de Traspasos: %s", json.getString("CANTIDAD")));
                // The total is shown exactly as the server sent it, after the ₡ sign.
                montoLabel.setText(String.format("Monto Traspasado: ₡%s", json.getString("MONTO_TOTAL")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            // This removes the overlay created in buscar; loadingLayout holds only the most recent
            // overlay, and buscar removes an older one before showing a new one.
            rootLayout.removeView(loadingLayout);
        }

    };

    // Builds the spinner values: an empty first entry followed by every number from inicial to ultima
    public String[] creaListado(String nombre, int inicial, int ultima) {
        // Size is the count of numbers plus one for the blank, e.g. inicial 1 and ultima 12 give
        // 13 entries: "" and then "1" to "12". If ultima is less than inicial − 1 the size is
        // negative and the allocation throws.
        String[] listado = new String[ultima - inicial + 2];

        listado[0] = "";

        for (int i = inicial; i  <= ultima; i++) {
            listado[i - inicial + 1] = String.valueOf(i);
        }

        return listado;
    }

    /**
     * The BaseFragment refresh hook does nothing here; new searches come only from the search
     * button or onResume.
     */
    @Override
    public void refresh() {
    }
}
