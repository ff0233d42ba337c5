/*
 * Hands the aliases straight to ArrayAdapter with the platform's simple_list_item_1 layout, so
 * each row is one TextView showing its alias; a row's position is its only link back to a driver
 * id.
 */
package com.example.kostas.iqtaxi;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per alias of the marked drivers BlockedDrivers lists. The driver ids (same index as
 * the aliases) and the list type ("blocked") are what BlockedDrivers hands over; a row shows only
 * its alias.
 */
public class yourAdapter extends ArrayAdapter<String> {

    public yourAdapter(Context context, String[] aliases, ArrayList<Integer> ids, String type) {
        // ArrayAdapter wraps an array as a fixed-size list, so add or remove on this adapter
        // throws.
        super(context, android.R.layout.simple_list_item_1, aliases);
    }
}
