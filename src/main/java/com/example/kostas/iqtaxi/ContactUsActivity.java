/*
 * Reads the contact object from the server settings and fills three lists from its phones,
 * websites and emails arrays. Each list gets its own ContactUsAdapter with a type number.
 */
package com.example.kostas.iqtaxi;

import Adapters.ContactUsAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import definitions.ServerSettingHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Contact Us": the phones (type 1), websites (type 2) and e-mails (type 3) of the settings'
 * "contact" object, each list through ContactUsAdapter.
 */
public class ContactUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // Starts empty so that settings without a contact object show three empty lists instead of
        // failing.
        JSONObject contact = new JSONObject();
        try {
            contact = ServerSettingHandler.server_info(this).getJSONObject("contact");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ListView) findViewById(R.id.contact_phones)).setAdapter(
                new ContactUsAdapter(this, R.layout.contact_us_row, contact_list(contact, "phones"), 1));
        ((ListView) findViewById(R.id.contact_websites)).setAdapter(
                new ContactUsAdapter(this, R.layout.contact_us_row, contact_list(contact, "websites"), 2));
        ((ListView) findViewById(R.id.contact_emails)).setAdapter(
                new ContactUsAdapter(this, R.layout.contact_us_row, contact_list(contact, "emails"), 3));
    }

    /**
     * A missing key or a value that is not an array gives an empty list; each element becomes its
     * string form through optString, so a numeric element 210 becomes "210".
     */
    private ArrayList<String> contact_list(JSONObject contact, String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = contact.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
