/*
 * A one-method refresh contract, implemented by ActivacionesFragment and HistorialFragment each in
 * its own way.
 */
package com.alvivo.android.movistarrecargas.fragments;

public interface BaseFragment {
    void refresh();
}
