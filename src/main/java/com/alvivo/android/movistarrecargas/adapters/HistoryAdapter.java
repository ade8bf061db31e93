/*
 * Binds recharge records, each a JSONObject, to list rows, or shows one placeholder row when built
 * without records. The constructor chooses the mode and the layout, and getView and getCount both
 * branch on isEmpty, so the layout, the row count and the binding stay in step. Recycled rows keep
 * their looked-up views in a RowHolder stored as the view tag.
 */
package com.alvivo.android.movistarrecargas.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.movistarrecargas.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Set only by the one-argument constructor. It switches getView to the placeholder layout and
     * getCount to a single row.
     */
    boolean isEmpty;

    public HistoryAdapter(Activity context, JSONObject[] data) {
        super(context, R.layout.row_history, data);
        this.context = context;
        this.data = data;
        layoutResourceId = R.layout.row_history;
    }

    public HistoryAdapter(Activity context) {
        super(context, R.layout.row_history_empty, new JSONObject[0]);
        this.context = context;
        this.isEmpty = true;
        layoutResourceId = R.layout.row_history_empty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutInflater inflater = context.getLayoutInflater();
        if(!isEmpty) {
            RowHolder holder = null;
            // A new row looks up its views once and caches them in the tag, so a recycled row
            // skips findViewById.
            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new RowHolder();
                holder.topLayout = row.findViewById(R.id.contentLayout);
                holder.label1 = row.findViewById(R.id.label1);
                holder.label2 = row.findViewById(R.id.label2);
                holder.label3 = row.findViewById(R.id.label3);
                holder.estado = row.findViewById(R.id.estadoImg);
                holder.superRecarga = row.findViewById(R.id.superRecarga);
                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            JSONObject object = data[position];
            try {
                holder.label1.setText(object.getString("FECHA"));
                holder.label2.setText(object.getString("TELEFONO"));
                // The amount gets the colón sign in front, e.g. MONTO "2500" is shown as "₡2500".
                holder.label3.setText(String.format("₡%s", object.getString("MONTO")));

                // An ESTADO of 1 shows the check icon, and any other value shows the cross.
                if(object.getInt("ESTADO") == 1) {
                    holder.estado.setImageResource(R.drawable.icon_check);
                } else {
                    holder.estado.setImageResource(R.drawable.icon_x);
                }

                // Every branch sets the visibility, because a recycled row may still show the
                // stamp from an earlier record. A missing SUPER key counts as not super.
                if(object.has("SUPER")) {
                    if(object.getInt("SUPER") == 1) {
                        holder.superRecarga.setImageResource(R.drawable.sello_superrecarga);
                        holder.superRecarga.setVisibility(View.VISIBLE);
                    } else {
                        holder.superRecarga.setVisibility(View.GONE);
                    }
                } else {
                    holder.superRecarga.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Even positions, 0 included, get the striped background. Odd ones have it cleared
            // with 0, which also resets a recycled row.
            if(position != 0) {
                if(position % 2 == 0) {
                    holder.topLayout.setBackgroundResource(R.drawable.fondo_field_historial);
                } else {
                    holder.topLayout.setBackgroundResource(0);
                }
            } else {
                holder.topLayout.setBackgroundResource(R.drawable.fondo_field_historial);
            }
        } else {
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        return row;
    }

    @Override
    public int getCount() {
        // In placeholder mode one row is reported even though the backing array is empty, so the
        // empty-history layout is drawn once.
        return isEmpty ? 1 : data.length;
    }

    private static class RowHolder {
        LinearLayout topLayout;
        TextView label1;
        TextView label2;
        TextView label3;
        ImageView estado;
        ImageView superRecarga;
    }
}
