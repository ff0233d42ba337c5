/*
 * Loads the whole countries resource on every fetchCountries call, parses it with Gson into an
 * array, and then filters it by caller. The result keeps the resource's order; the filter only
 * drops entries.
 */
package objects;

import android.app.Activity;

import com.google.gson.Gson;

import gr.iqs.apollon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * A country of res/raw/countries.json: its name, ISO 3166 alpha-2 code and phone prefix ("+30").
 */
public class Country {
    /**
     * The countries of the app's languages, offered when a language is chosen.
     */
    private static final List<String> LANGUAGE_COUNTRIES = Arrays.asList("GR", "RO", "US", "GB", "DE", "ES", "TR", "BG", "SA");

    private String name;
    private String iso2;
    private String phone;

    public String getName() {
        return name;
    }

    public String getIso2() {
        return iso2;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * who_called 3 and 4 choose a language, so they get only the language countries; every other
     * caller gets the whole list.
     */
    public static ArrayList<Country> fetchCountries(Activity activity, int who_called) {
        Scanner scanner = new Scanner(activity.getResources().openRawResource(R.raw.countries), "UTF-8");
        // Gson fills name, iso2 and phone from the JSON keys of the same names; an entry without
        // iso2 keeps null there.
        Country[] all = new Gson().fromJson(scanner.useDelimiter("\\A").next(), Country[].class);
        scanner.close();

        ArrayList<Country> countries = new ArrayList<>();
        for (Country country : all) {
            // Example: who_called 1 keeps every entry; who_called 3 keeps an entry whose iso2 is
            // "DE" and drops one whose iso2 is "FR"; a null iso2 is dropped for 3 and 4, since the
            // list has no null.
            if ((who_called != 3 && who_called != 4) || LANGUAGE_COUNTRIES.contains(country.iso2))
                countries.add(country);
        }
        return countries;
    }
}
