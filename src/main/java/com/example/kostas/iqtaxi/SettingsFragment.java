/*
 * Inflates the settings screen and exposes its language flag through a static field. A tap on the
 * flag opens ChooseCountryDialogFragment with who_called 3, which makes Country.fetchCountries
 * offer only the language countries.
 */
package com.example.kostas.iqtaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * The settings screen: the language flag, chosen with ChooseCountryDialogFragment (who_called 3),
 * which writes the static fields below.
 */
public class SettingsFragment extends Fragment {

    /**
     * Starts false, and nothing in this class sets it.
     */
    public static boolean changed_language = false;
    public static String language_iso;
    /**
     * Reassigned on every onCreateView, so it refers to the flag of the current screen.
     */
    public static ImageView flag_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        flag_image = (ImageView) rootView.findViewById(R.id.settings_language_flag);

        flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCountryDialogFragment dialog = new ChooseCountryDialogFragment();
                Bundle args = new Bundle();
                // 3 is one of the two callers, with 4, for which Country.fetchCountries keeps only
                // the language countries.
                args.putInt("who_called", 3);
                dialog.setArguments(args);
                dialog.show(getActivity().getFragmentManager(), "choose_country");
            }
        });
        return rootView;
    }
}
