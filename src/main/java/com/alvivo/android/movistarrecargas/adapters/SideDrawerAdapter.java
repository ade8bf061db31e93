/*
 * Supplies the navigation drawer's menu titles, whose set depends on three feature flags in
 * UserPreferences. The adapter is built over the static seven-entry titles array, and ArrayAdapter
 * keeps that array, so the drawer has seven rows. Each getView call rereads the flags, replaces
 * the static array with a matching seven-entry list and takes the label for its position from it.
 * A flag is on only when its value is the string "1"; null or any other value counts as off.
 */
package com.alvivo.android.movistarrecargas.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

public class SideDrawerAdapter extends ArrayAdapter<String> {

    Activity context;
    int layoutResourceId;
    /**
     * Static, so every instance shares and overwrites it. Each list assigned in getView also has
     * seven entries, padded with empty strings, so titles[position] stays in range for all seven
     * rows.
     */
    static String[] titles = new String[]{"Mis Recargas", "Historial", "Perfil", "Settings", "", "", ""};
    UserPreferences prefs;

    public SideDrawerAdapter(Activity context) {
        super(context, R.layout.navigation_drawer_row, titles);
        this.context = context;
        layoutResourceId = R.layout.navigation_drawer_row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        prefs = new UserPreferences(context);
        // Example: pospago "1", traspaso unset and activaciones "1" reach the first list of the
        // second branch. Row 2 then reads "Activaciones Prepago" and row 6 is blank.
        if(prefs.getPospago() != null && prefs.getPospago().equals("1") && prefs.getTraspasoSaldo() != null && prefs.getTraspasoSaldo().equals("1")) {
            if(prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {
                titles = new String[]{"Mis Recargas", "Pospago", "Traspaso Saldo", "Activaciones Prepago", "Historial", "Perfil", "Settings"};
            } else {
                titles = new String[]{"Mis Recargas", "Pospago", "Traspaso Saldo", "Historial", "Perfil", "Settings", ""};
            }
        } else if(prefs.getPospago() != null && prefs.getPospago().equals("1")) {
            if(prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {
                titles = new String[]{"Mis Recargas", "Pospago", "Activaciones Prepago", "Historial", "Perfil", "Settings", ""};
            } else {
                titles = new String[]{"Mis Recargas", "Pospago", "Historial", "Perfil", "Settings", "", ""};
            }
        } else if(prefs.getTraspasoSaldo() != null && prefs.getTraspasoSaldo().equals("1")) {
            if(prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {
                titles = new String[]{"Mis Recargas", "Traspaso Saldo", "Activaciones Prepago", "Historial", "Perfil", "Settings", ""};
            } else {
                titles = new String[]{"Mis Recargas", "Traspaso Saldo", "Historial", "Perfil", "Settings", "", ""};
            }
        } else {
            if(prefs.getActivaciones() != null && prefs.getActivaciones().equals("1")) {
                titles = new String[]{"Mis Recargas", "Activaciones Prepago", "Historial", "Perfil", "Settings", "", ""};
            } else {
                titles = new String[]{"Mis Recargas", "Historial", "Perfil", "Settings", "", "", ""};
            }
        }

        SideRowHolder holder = null;
        // Only a new row is inflated and has its TextView looked up. A recycled row reuses the
        // holder stored in its tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new SideRowHolder();
            holder.label = row.findViewById(R.id.drawer_text);
            row.setTag(holder);
        } else {
            holder = (SideRowHolder) row.getTag();
        }

        holder.label.setText(titles[position]);
        // The typeface is applied on every bind, not only when the row is inflated.
        holder.label.setTypeface(AppFonts.getRegular(context));
        return row;
    }

    private static class SideRowHolder {
        TextView label;
    }
}
