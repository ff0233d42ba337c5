/*
 * Lets the user pick a country from a list sorted by name and pushes the choice into whichever
 * screen opened the dialog, selected by the "who_called" argument. For 1, 2 and 5 the country's
 * ISO code and phone prefix go into static fields and views of RegisterDialogFragment,
 * AccountFragment or LogInFragment. For 3 and 4 the ISO code is mapped to a language code for
 * SettingsFragment or for the login screen. Every branch also loads the country's flag into the
 * caller's image view with Picasso. print_and_dismiss then closes the dialog, except for 4, where
 * the chosen language is saved and the activity is restarted.
 */
package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import objects.Country;

public class ChooseCountryDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateView, defaulting to 0; 0 or any value other than 1 to 5
     * matches no branch, so a tap then only dismisses.
     */
    private Integer who_called;
    ArrayList countries;
    CountrySelected country_selected;
    /**
     * Written only in the who_called 4 branch and read by print_and_dismiss.
     */
    private String lang_iso_for_login;

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate Fragments
        who_called = getArguments().getInt("who_called",0);
        // Reset for each new view so that a pick made before cannot be saved again.
        lang_iso_for_login = "";
        View dialog_layout= inflater.inflate(R.layout.fragment_choose_country_dialog, container, false);

        //Select list and Country array
        ListView account_country_list=(ListView) dialog_layout.findViewById(R.id.account_country_list);
        countries = Country.fetchCountries(getActivity(),who_called);
        // Sorting reorders countries in place, and both the adapter and the click handler use this
        // same list, so a tapped position maps to the Country shown at that row.
        Collections.sort(countries, new Comparator<Country>() {
            public int compare(Country o1, Country o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // who_called is passed on, so the row layout can depend on which screen opened the dialog.
        account_country_list.setAdapter(new CountryAdapter(getActivity(),R.layout.register_country_row, countries,who_called));

        account_country_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,long arg3){

                Country country = (Country) countries.get(position);

                if (who_called == 2) {

                    AccountFragment.country_iso = country.getIso2();
                    AccountFragment.account_country_prefix.setText(country.getPhone());

                    // The flag comes from a public flag service keyed by the two-letter code;
                    // Picasso loads it asynchronously into the caller's static image view, so that
                    // view must exist when the user taps.
                    String flagURL = "http://www.geognos.com/api/en/countries/flag/"+country.getIso2()+".png";
                    Log.i("Flag: ", flagURL);
                    Picasso.with(getActivity()).load(flagURL).into(AccountFragment.flag_image);

                } else if (who_called == 1) {

                    RegisterDialogFragment.country_iso = country.getIso2();
                    RegisterDialogFragment.number_prefix.setText(country.getPhone());

                    String flagURL = "http://www.geognos.com/api/en/countries/flag/"+country.getIso2()+".png";
                    Log.i("Flag: ", flagURL);
                    Picasso.with(getActivity()).load(flagURL).into(RegisterDialogFragment.flag_image);
                    // Changing country clears the referral choice: refID becomes null and both the
                    // stored name and the visible label return to the "how did you find us"
                    // prompt.
                    RegisterDialogFragment.refID=null;
                    RegisterDialogFragment.refName=getResources().getString(R.string.how_did_you_find_us);
                    RegisterDialogFragment.account_referred.setText(getResources().getString(R.string.how_did_you_find_us));

                } else if (who_called == 3) {
                    //Change Language Here
                    SettingsFragment.changed_language=true;
                    String countryISO = country.getIso2();

                    // Only these nine codes map to a language; any other leaves
                    // SettingsFragment.language_iso as it was, even though changed_language has
                    // already been set to true.
                    switch (countryISO.toLowerCase()) {
                        case "gb":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "us":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gr":
                            SettingsFragment.language_iso = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            SettingsFragment.language_iso = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "sa":
                            SettingsFragment.language_iso = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "de":
                            SettingsFragment.language_iso = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            SettingsFragment.language_iso = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            SettingsFragment.language_iso = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "bg":
                            SettingsFragment.language_iso = getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                    }

                    String flagURL = "http://www.geognos.com/api/en/countries/flag/"+countryISO+".png";
                    Log.i("Debug: ", flagURL);
                    Picasso.with(getActivity()).load(flagURL).into(SettingsFragment.flag_image);

                }else if (who_called==4){
                    String countryISO = country.getIso2();

                    // Same mapping as for 3, but into lang_iso_for_login; for an unmatched code it
                    // stays "", and print_and_dismiss saves that value.
                    switch (countryISO.toLowerCase()) {
                        case "gb":
                            lang_iso_for_login = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "us":
                            lang_iso_for_login = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gr":
                            lang_iso_for_login = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            lang_iso_for_login = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "sa":
                            lang_iso_for_login = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "de":
                            lang_iso_for_login = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            lang_iso_for_login = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "tr":
                            lang_iso_for_login = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "bg":
                            lang_iso_for_login = getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                    }

                    String flagURL = "http://www.geognos.com/api/en/countries/flag/"+countryISO+".png";
                    Log.i("Debug", flagURL);
                    Picasso.with(getActivity()).load(flagURL).into(LogInFragment.language_flag_image);

                }else if (who_called==5){

                    LogInFragment.telephone_iso=country.getIso2();
                    LogInFragment.telephone_prefix.setText(country.getPhone());

                    String flagURL = "http://www.geognos.com/api/en/countries/flag/"+country.getIso2()+".png";
                    Log.i("Debug", flagURL);
                    Picasso.with(getActivity()).load(flagURL).into(LogInFragment.telephone_flag);

                }

                // Runs after every tap, whichever branch ran.
                print_and_dismiss();
            }
        });

        Button call_taxi_cancel = (Button) dialog_layout.findViewById(R.id.call_taxi_cancel);
        call_taxi_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without touching any caller field, and for who_called 4 without saving a
                // language or restarting.
                getDialog().dismiss();

            }
        });
        return dialog_layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =super.onCreateDialog(savedInstanceState);
        // Sets the enter and exit animation on the dialog's window before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }

    /**
     * For 4, the language is saved first. The current activity then finishes and a new one starts
     * from the same intent, and the dialog goes away with the old activity. For every other
     * caller, the dialog is simply dismissed.
     */
    public void print_and_dismiss() {
        Log.i("IQTaxi", "Country Selected");

        if (who_called == 4) {
            UserProfileHandler.save_user_language(getActivity(), lang_iso_for_login);
            Intent login = getActivity().getIntent();
            getActivity().finish();
            startActivity(login);
        } else {
            getDialog().dismiss();
        }
    }
}
