/*
 * Opens ContactUsActivity the way a user would, through side-bar position 6 of MapActivity, after
 * adding a second phone to the stored server_info contact details. The tests read each list's rows
 * and tap them. They register handlers with Robolectric's package manager so that a tap can be
 * seen to start a chooser only once its intent resolves.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTestBase;

/** ContactUsActivity opened from MapActivity's side bar. */
public class ContactUsTest extends AppTestBase {
    private Activity screen;

    /** Adds a phone without the leading "00" to the shipped contact details, then opens the screen from the side bar. */
    @Before
    public void openFromSideBar() throws Exception {
        String key = "server_info";
        // Reads the contact details kept as JSON text under server_info; the first phone is
        // checked so the expected row texts below hold.
        JSONObject settings = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
        JSONArray phones = settings.getJSONObject("contact").getJSONArray("phones");
        assertEquals("00302101234567", phones.getString(0));
        phones.put("2101234500");
        // commit writes synchronously, so the screens built next read the added phone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, settings.toString()).commit();

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((ListView) map.findViewById(R.id.side_bar_list)).performItemClick(null, 6, 6);
        // Robolectric records the started intent but does not launch it, so the contact screen is
        // built from that intent by hand.
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(ContactUsActivity.class, started).setup().get();
    }

    private View row(int list_id, int position) {
        ListView list = screen.findViewById(list_id);
        // Inflates a fresh row for the position with no recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private void assertRow(int list_id, int position, String text, int icon) {
        View row = row(list_id, position);
        assertEquals(text, ((TextView) row.findViewById(R.id.contact_us_row_text)).getText().toString());
        ImageView image = row.findViewById(R.id.contact_us_row_photo);
        // getCreatedFromResId gives the drawable resource the icon came from; the row text is the
        // failure message, so a failure names the row.
        assertEquals(text, icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowsShowTheirTextAndTheIconOfTheirType() {
        assertEquals(2, ((ListView) screen.findViewById(R.id.contact_phones)).getAdapter().getCount());
        // A stored phone starting with 00 is shown with a plus instead, 00302101234567 as
        // +302101234567, while the one without 00 is shown as stored.
        assertRow(R.id.contact_phones, 0, "+302101234567", R.drawable.contact_us_phone_icon_d);
        assertRow(R.id.contact_phones, 1, "2101234500", R.drawable.contact_us_phone_icon_d);
        assertRow(R.id.contact_websites, 0, "http://127.0.0.1:8080/", R.drawable.contact_us_website_icon_d);
        assertRow(R.id.contact_emails, 0, "support@example.com", R.drawable.contact_us_email_icon_d);
    }

    /** Taps the row and returns what it started, or null. */
    private Intent tap(int list_id, int position) {
        row(list_id, position).performClick();
        // getNextStartedActivity also removes the intent it returns, so each tap sees only what it
        // started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void resolve(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        // A minimal ResolveInfo: a package and a class name are enough for the package manager to
        // report the intent as handled.
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        // Registers that entry for this intent only, so only a tap that builds an equal intent
        // resolves.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void assertChooser(Intent started, String action, String data) {
        assertNotNull(data, started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser carries the row's own intent as EXTRA_INTENT, and its action and data are
        // what the row asked for.
        Intent wrapped = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, wrapped.getAction());
        assertEquals(Uri.parse(data), wrapped.getData());
    }

    @Test
    public void tapStartsTheChooserForTheRowOnlyWhenSomethingResolves() {
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:2101234500"));
        Intent dial00 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:00302101234567"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/"));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com"));

        // With nothing registered yet, tapping these rows starts no activity.
        assertNull(tap(R.id.contact_phones, 1));
        assertNull(tap(R.id.contact_websites, 0));
        assertNull(tap(R.id.contact_emails, 0));

        for (Intent intent : new Intent[] {dial, dial00, view, mail}) resolve(intent);
        // The dial intent uses the stored number, tel:00302101234567, not the +30 form the row
        // shows.
        assertChooser(tap(R.id.contact_phones, 0), Intent.ACTION_DIAL, "tel:00302101234567");
        assertChooser(tap(R.id.contact_phones, 1), Intent.ACTION_DIAL, "tel:2101234500");
        assertChooser(tap(R.id.contact_websites, 0), Intent.ACTION_VIEW, "http://127.0.0.1:8080/");
        assertChooser(tap(R.id.contact_emails, 0), Intent.ACTION_SENDTO, "mailto:support@example.com");
    }
}
