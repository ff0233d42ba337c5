/*
 * Inflates the account layout and makes both the country prefix and the flag open the country
 * chooser. The views are kept in static fields so that the chooser can change them from outside
 * this fragment.
 */
package com.example.kostas.iqtaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The account screen: its phone country (prefix and flag), chosen with ChooseCountryDialogFragment
 * (who_called 2), which writes the static fields below.
 */
public class AccountFragment extends Fragment {

    /**
     * Static, so these outlive the fragment; each onCreateView points the views at the newest
     * inflated layout.
     */
    public static String country_iso;
    public static TextView account_country_prefix;
    public static ImageView flag_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        account_country_prefix = (TextView) rootView.findViewById(R.id.account_country_prefix);
        flag_image = (ImageView) rootView.findViewById(R.id.account_flag);

        View.OnClickListener choose_country = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCountryDialogFragment dialog = new ChooseCountryDialogFragment();
                Bundle args = new Bundle();
                // Tells ChooseCountryDialogFragment which screen's fields to update.
                args.putInt("who_called", 2);
                dialog.setArguments(args);
                // Shown through the activity's platform FragmentManager rather than the support
                // manager this fragment belongs to.
                dialog.show(getActivity().getFragmentManager(), "choose_country");
            }
        };
        account_country_prefix.setOnClickListener(choose_country);
        flag_image.setOnClickListener(choose_country);
        return rootView;
    }
}
