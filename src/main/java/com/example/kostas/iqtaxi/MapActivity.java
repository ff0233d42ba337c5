/*
 * Applies the saved language to the app resources, inflates activity_map, and on a fresh start
 * adds the map screen and the side bar to their two containers in one transaction. The map
 * screen's wait flag is taken from the launching intent before that extra is removed.
 */
package com.example.kostas.iqtaxi;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import definitions.UserProfileHandler;

import java.util.Locale;

/**
 * The launcher. It holds the content container (MapContainerFragment by default; the side bar puts
 * BlockedDrivers, AccountFragment, SettingsFragment and LogInFragment in its place) and the side
 * bar. The extra change_to_wait=yes opens the map screen in its waiting state.
 */
public class MapActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language saved by the log in screen is applied before any view is inflated, so a
        // restart of this activity shows it.
        String language = UserProfileHandler.user_language(this);
        // An empty saved language keeps the device locale. A stored tag such as "pt_BR" becomes
        // "pt-BR", because Locale.forLanguageTag reads hyphens, not underscores.
        if (language.length() > 0) {
            Locale locale = Locale.forLanguageTag(language.replace("_", "-"));
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }

        // The configuration is updated before super.onCreate and setContentView, so every resource
        // read after this point uses the chosen locale.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // After a configuration change the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            MapContainerFragment map_fragment = new MapContainerFragment();
            Bundle args = new Bundle();
            // The flag is true only for the exact text "yes". A missing extra gives null, and
            // calling equals on the constant keeps that from throwing.
            args.putBoolean("wait", "yes".equals(getIntent().getStringExtra("change_to_wait")));
            // Taken once: a restart with this intent (a language change) places no call again.
            getIntent().removeExtra("change_to_wait");
            map_fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_content, map_fragment)
                    .add(R.id.side_bar, new NavigationDrawerFragment())
                    .commit();
        }
    }
}
