/*
 * Creates CallsFragment once in the calls container and gives it a copy of the launching intent's
 * extras as its arguments.
 */
package com.example.kostas.iqtaxi;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts CallsFragment. The intent extras (the marked-driver lists CallsAdapter passes when it
 * restarts this screen) become the fragment's arguments.
 */
public class CallsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls);

        // On recreation the fragment manager restores the fragment along with its arguments, so
        // adding another would stack a second list.
        if (savedInstanceState == null) {
            CallsFragment calls_fragment = new CallsFragment();
            // A new Bundle is built from the extras; when there are no extras the fragment gets an
            // empty Bundle, never null.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            calls_fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.calls_container, calls_fragment)
                    .commit();
        }
    }
}
