/*
 * Builds the side bar inside MapActivity as a list of seven fixed entries and keeps its root view
 * in a static field, so any screen can toggle it through change_visibility_side_bar. A tap hides
 * the bar, then starts an activity, shows the register dialog, or swaps a fragment into the map
 * container on the back stack. Only the calls entry leaves the bar open.
 */
package com.example.kostas.iqtaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * The side bar: one entry per screen. The calls and contact us entries open their activities,
 * register opens its dialog, and the others replace the map in MapActivity's content container
 * (back returns to the map).
 */
public class NavigationDrawerFragment extends Fragment {

    // The side bar of the MapActivity shown last; null when there is none.
    private static View side_bar_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Hidden until the menu button (or a caller) toggles it.
        rootView.setVisibility(View.GONE);
        // Each inflation takes over the static reference, so the toggle acts on the side bar
        // inflated last.
        side_bar_view = rootView;

        // The order of the entries fixes the positions handled in the click listener.
        String[] entries = new String[] {
                getString(R.string.side_bar_calls),
                getString(R.string.side_bar_blocked_drivers),
                getString(R.string.side_bar_account),
                getString(R.string.side_bar_settings),
                getString(R.string.side_bar_log_in),
                getString(R.string.side_bar_register),
                getString(R.string.side_bar_contact_us)
        };

        ListView side_bar_list = (ListView) rootView.findViewById(R.id.side_bar_list);
        side_bar_list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, entries));
        side_bar_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cases follow the entries array: 0 is calls, 1 blocked drivers, and so on up
                // to 6 contact us. Adding or moving an entry means renumbering these cases.
                switch (position) {
                    case 0:
                        // The side bar stays open: the calls screen closes it
                        // (change_visibility_side_bar) when one of its actions returns here.
                        startActivity(new Intent(getActivity(), CallsActivity.class));
                        break;
                    case 1:
                        show_in_content(new BlockedDrivers());
                        break;
                    case 2:
                        show_in_content(new AccountFragment());
                        break;
                    case 3:
                        show_in_content(new SettingsFragment());
                        break;
                    case 4:
                        show_in_content(new LogInFragment());
                        break;
                    case 5:
                        // The bar is hidden before the register dialog or the contact us screen
                        // opens over the map.
                        change_visibility_side_bar();
                        new RegisterDialogFragment().show(getActivity().getFragmentManager(), "register_dialog");
                        break;
                    case 6:
                        change_visibility_side_bar();
                        startActivity(new Intent(getActivity(), ContactUsActivity.class));
                        break;
                }
            }
        });
        return rootView;
    }

    /**
     * getParentFragmentManager here is the activity's manager, which owns R.id.map_content,
     * because MapActivity added this fragment. replace removes the current content, and
     * addToBackStack lets back restore it.
     */
    private void show_in_content(Fragment fragment) {
        change_visibility_side_bar();
        getParentFragmentManager().beginTransaction()
                .replace(R.id.map_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference only while it is still this view, so tearing down an older side bar
        // keeps a newer one reachable.
        if (side_bar_view == getView()) {
            side_bar_view = null;
        }
    }

    /**
     * Shows the side bar when it is hidden and hides it when it is shown.
     */
    public static void change_visibility_side_bar() {
        // Does nothing when no side bar exists. Each call flips the state, so two calls in a row
        // leave the bar as it was.
        if (side_bar_view != null) {
            side_bar_view.setVisibility(side_bar_view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }
}
