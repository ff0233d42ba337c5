/*
 * Builds the register dialog's view and publishes its prefix, flag and referral views through
 * static fields, so code outside this instance can reach them after the dialog is shown. A tap on
 * either the prefix or the flag opens ChooseCountryDialogFragment through the activity's fragment
 * manager, tagged with who_called 1.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The register dialog: the phone country (prefix and flag, ChooseCountryDialogFragment
 * who_called 1) and the referral label, which a new country resets. The dialog writes the static
 * fields below.
 */
public class RegisterDialogFragment extends DialogFragment {

    public static String country_iso;
    /**
     * Reassigned on every onCreateView, so each of these view fields refers to the most recently
     * inflated dialog.
     */
    public static TextView number_prefix;
    public static ImageView flag_image;
    public static String refID;
    public static String refName;
    public static TextView account_referred;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_dialog, container, false);
        number_prefix = (TextView) rootView.findViewById(R.id.register_number_prefix);
        flag_image = (ImageView) rootView.findViewById(R.id.register_flag);
        account_referred = (TextView) rootView.findViewById(R.id.register_referred);

        // refName is static and outlives the dialog, so a referral already picked is shown again;
        // the prompt string is used only while no name is set.
        if (refName == null) {
            refName = getString(R.string.how_did_you_find_us);
        }
        account_referred.setText(refName);

        // One listener serves both the prefix and the flag, so either tap opens the same chooser
        // with the same arguments.
        View.OnClickListener choose_country = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCountryDialogFragment dialog = new ChooseCountryDialogFragment();
                Bundle args = new Bundle();
                // Country.fetchCountries gives the whole list to every caller except 3 and 4, so
                // this caller can pick any country.
                args.putInt("who_called", 1);
                dialog.setArguments(args);
                dialog.show(getActivity().getFragmentManager(), "choose_country");
            }
        };
        number_prefix.setOnClickListener(choose_country);
        flag_image.setOnClickListener(choose_country);
        return rootView;
    }
}
