/*
 * Shows the user's recharge history, filtered by an optional year, month and day chosen in three
 * spinners, along with the recharge count and total amount. Each spinner lists a label at index 0,
 * meaning no filter, followed by the numbers from creaListado. Its listener stores the chosen
 * number, or an empty string for the label, in ano, mes or dia. buscar() sends those filters
 * through ServerClient.getHistory whenever the fragment resumes and whenever the search button is
 * pressed. responseHandler then puts a new HistoryAdapter on the list and writes the totals, and
 * hideProgress removes the loading overlay.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.app.Activity;
import android.content.Context;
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

public class HistorialFragment extends Fragment implements BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The first year offered in the year spinner; the last is the current calendar year.
     */
    private static final int ANO_INICIAL = 2019;

    /**
     * Public and not assigned anywhere in this class. onCreateView hands both to
     * UiUtils.setActionBar.
     */
    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    private Activity context;
    ConstraintLayout rootLayout;
    RelativeLayout loadingLayout;

    Spinner anoSpinner, mesSpinner, diaSpinner;
    String[] anos, meses, dias;
    TextView montoLabel, cantidadLabel;
    ListView listView;

    /**
     * Filter values sent to the server. An empty string means that part of the date is not
     * filtered.
     */
    String ano, mes, dia;
    HistoryAdapter adapter;

    /**
     * Shared by every search. Each reply replaces the list adapter rather than adding rows to it.
     */
    ServerClient.ResponseHandler responseHandler =
            new ServerClient.ResponseHandler(context) {
                @Override
                public void processResult(JSONObject result) {
                    try {
                        JSONArray tempData = result.getJSONArray("RESULTS");
                        if(tempData.length() > 0) {
                            // The records become the list rows. An empty RESULTS array gives the
                            // one-row placeholder adapter instead.
                            adapter = new HistoryAdapter(getActivity(), UserPreferences.arrayFix(tempData, false));
                        } else {
                            adapter = new HistoryAdapter(getActivity());
                        }
                        listView.setAdapter(adapter);
                        // A missing key throws here, after the list has already been set. The
                        // labels from that point on keep their earlier text.
                        cantidadLabel.setText(String.format("Cantidad de Recargas: %s", result.getString("CANTIDAD")));
                        montoLabel.setText(String.format("Monto Recargado: ₡%s", result.getString("MONTO_TOTAL")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void hideProgress() {
                    rootLayout.removeView(loadingLayout);
                }
            };

    public HistorialFragment() {
    }

    public static HistorialFragment newInstance(int sectionNumber) {
        HistorialFragment fragment = new HistorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_historial, container, false);
        context = getActivity();
        UserPreferences prefs = new UserPreferences(context);

        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Historial", prefs.getFullName(), context);
        rootLayout = rootView.findViewById(R.id.contentLayout);

        // Touching the screen hides the keyboard. Returning false lets the touch go on to its
        // normal handling.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View v2 = context.getCurrentFocus();
                if (context.getCurrentFocus() == null)
                    v2 = new View(context);
                imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
                return false;
            }
        });

        montoLabel = rootView.findViewById(R.id.label4);
        cantidadLabel = rootView.findViewById(R.id.label5);

        TextView label6 = rootView.findViewById(R.id.label6);
        TextView label7 = rootView.findViewById(R.id.label7);
        TextView label8 = rootView.findViewById(R.id.label8);
        TextView label9 = rootView.findViewById(R.id.label9);

        Typeface regular = AppFonts.getRegular(context);
        montoLabel.setTypeface(regular);
        cantidadLabel.setTypeface(regular);
        label6.setTypeface(regular);
        label7.setTypeface(regular);
        label8.setTypeface(regular);
        label9.setTypeface(regular);

        anoSpinner = rootView.findViewById(R.id.anoField);
        mesSpinner = rootView.findViewById(R.id.mesField);
        diaSpinner = rootView.findViewById(R.id.diaField);
        listView = rootView.findViewById(R.id.listView);

        // The year list runs from ANO_INICIAL through the current year, months from 1 to 12 and
        // days from 1 to 31, each after its label.
        anos = creaListado("Año", ANO_INICIAL, Calendar.getInstance().get(Calendar.YEAR));
        meses = creaListado("Mes", 1, 12);
        dias = creaListado("Día", 1, 31);

        anoSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, anos));
        mesSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, meses));
        diaSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, dias));
        // Start unfiltered, matching index 0 of each spinner.
        ano = "";
        mes = "";
        dia = "";

        anoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is the label entry, so it clears the filter. Any other index maps
                // straight into the array the spinner was built from, e.g. index 3 of meses is
                // "3". The month and day listeners below follow the same rule.
                if(i == 0) {
                    ano = "";
                } else {
                    ano = anos[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 0) {
                    mes = "";
                } else {
                    mes = meses[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        diaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 0) {
                    dia = "";
                } else {
                    dia = dias[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageButton buscarBtn = rootView.findViewById(R.id.buscarBtn);
        buscarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscar();
            }
        });

        return rootView;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the search runs again with the current
        // filter values.
        buscar();
    }

    public void buscar() {
        UserPreferences prefs = new UserPreferences(context);
        // An overlay still shown by an earlier search is removed first, as only the newest one is
        // held.
        rootLayout.removeView(loadingLayout);
        // The new overlay is kept so that hideProgress, or the next search, can remove it.
        loadingLayout = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        // The handler was built while context was still null, because field initializers run
        // before onCreateView. Its context is therefore set here before every request.
        responseHandler.context = context;
        ServerClient.getHistory(prefs.getUserId(), ano, mes, dia, responseHandler);
    }

    /**
     * Builds a spinner list with text at index 0, followed by each integer from inicial to limite
     * as a string, so its length is limite - inicial + 2. Example: ("Mes", 1, 12) gives 13
     * entries, "Mes" and then "1" to "12". A limite one below inicial gives just the label, and
     * anything lower makes a negative array size, which throws.
     */
    public String[] creaListado(String text, int inicial, int limite) {
        String[] temp = new String[(limite - inicial) + 2];
        int count = 0;
        temp[count] = text;
        for(int year = inicial; year <= limite; year++) {
            count++;
            temp[count] = String.valueOf(year);
        }
        return temp;
    }
}
