/*
 * Fills each row of the Country list by letting ArrayAdapter build or recycle the row view and
 * then overwriting the text of its register_country_name view. The integer type fixed at
 * construction selects the mode: types 3 and 4 map nine known country names, compared in lower
 * case, to translated string resources, while every other type shows the name stored in the
 * Country unchanged. Any name outside the nine known ones falls back to the stored name in every
 * mode.
 */
package Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.apollon.R;

import java.util.ArrayList;

import objects.Country;

/*
    This class is used in order to be able to customize the Country Spinner in Registration
    activity. Now we are able to translate country names, based on a given language.

 */
public class CountryAdapter extends ArrayAdapter<Country> {
    /**
     * The same list given to the superclass; getView reads items from it by position, so it must
     * hold an entry for every position the adapter reports.
     */
    private ArrayList<Country> countries;
    /**
     * Display mode: 3 and 4 translate names, while 0, 1, 2 and any other value show the stored
     * name.
     */
    private int type;

    public CountryAdapter(Context context, int textViewResourceId, ArrayList<Country> countries, Integer _type) {
        super(context, textViewResourceId, countries);
        this.countries = countries;
        // The Integer argument is unboxed here, so passing null throws a NullPointerException
        // during construction.
        this.type = _type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row from the constructor's resource and fills in
        // its default text; the code below replaces the name text when it can find the view.
        View item_view = super.getView(position, convertView, parent);

        // A null entry leaves the row exactly as the superclass built it.
        Country country = countries.get(position);

        if (country != null) {
            // If the row layout has no view with this id, findViewById returns null and the row
            // keeps the superclass text.
            TextView country_name = (TextView) item_view.findViewById(R.id.register_country_name);

            // Check if the name view is there.
            if (country_name != null) {
                // Store the String with the default country name in the text view.
                String def_country_name = country.getName();

                // Check the type in order to choose the appropriate country name.
                switch (this.type)
                {
                    case 3: // Translated country names.
                        // Matching is done on the lower-cased name, so "United Kingdom" becomes
                        // "united kingdom" and shows R.string.english.
                        switch (def_country_name.toLowerCase()) {
                            case "greece":
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;

                            case "romania":
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;

                            case "united states":
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;

                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;

                            case "germany":
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;

                            case "spain":
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;

                            case "turkey":
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;

                            case "bulgaria":
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian));
                                break;

                            case "saudi arabia":
                                country_name.setText(getContext().getResources().getText(R.string.arabian));
                                break;

                            // A name outside the nine cases, for example "France", is shown as
                            // stored.
                            default:
                                country_name.setText(def_country_name);
                        }
                        break;
                    case 1:
                        country_name.setText(def_country_name);
                        break;
                    case 2:
                        country_name.setText(def_country_name);
                        break;
                    // Applies the same nine-name mapping as type 3, with identical results.
                    case 4: // Translated country names.
                        switch (def_country_name.toLowerCase()) {
                            case "greece":
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;

                            case "romania":
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;

                            case "united states":
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;

                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;

                            case "germany":
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;

                            case "spain":
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;

                            case "turkey":
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;

                            case "bulgaria":
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian));
                                break;

                            case "saudi arabia":
                                country_name.setText(getContext().getResources().getText(R.string.arabian));
                                break;

                            default:
                                country_name.setText(def_country_name);
                        }
                        break;
                    // Every branch sets the text, so a recycled row never keeps the name of the
                    // row it showed before.
                    case 0:
                    default:
                        country_name.setText(def_country_name);
                        break;
                }
            }
        }

        return item_view;
    }
}
