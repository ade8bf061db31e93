package com.alvivo.android.movistarrecargas.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.adapters.SideDrawerAdapter;

/**
 * Side drawer: a list on SideDrawerAdapter at the start edge of the activity's DrawerLayout.
 * Tapping a row closes the drawer and hands the row's position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the hosting activity, which maps each position to a screen.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity doesn't implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first row is chosen while the activity inflates its layout, so the activity has its
        // preferences before it sets up its action bar.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView drawerListView = new ListView(getActivity());
        drawerListView.setBackgroundColor(Color.WHITE);
        drawerListView.setAdapter(new SideDrawerAdapter(getActivity()));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return drawerListView;
    }

    /**
     * Called by the activity once its layout is set, with the id of this fragment's view and the
     * layout that slides it in.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must come after the activity's setContentView, since it looks the view up in the
        // activity.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // False until setUp has run.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        // Both need setUp first, because mDrawerLayout is null before it.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    private void selectItem(int position) {
        // Null on the first call from onCreate, because the activity calls setUp only after its
        // layout is set.
        if (mDrawerLayout != null) {
            closeDrawer();
        }
        // Null only before onAttach. After onAttach the cast has either set it or thrown.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
}
