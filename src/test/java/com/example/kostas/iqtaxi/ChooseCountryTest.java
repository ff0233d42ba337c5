/*
 * Drives MapActivity under Robolectric to each side-bar screen, taps the control that opens the
 * dialog tagged "choose_country", picks a row and checks what the chosen country writes back. The
 * screens keep their views and results in static fields, so resetTargets clears them before each
 * test and the checks read them directly. open and tap both run the main looper and pending
 * fragment transactions before looking anything up, because the clicks post their work instead of
 * running it at once. choose finds a row by the Country's stored name, while rows reads the text
 * the row shows, which can be a translated language name.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import objects.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTestBase;

/** ChooseCountryDialogFragment opened from each screen of MapActivity's side bar, writing back to it. */
public class ChooseCountryTest extends AppTestBase {
    /**
     * The nine country codes whose languages the settings dialog offers; the account list must
     * contain all of them and the settings list exactly them.
     */
    private static final List<String> LANGUAGE_ISOS = Arrays.asList("GR", "RO", "US", "GB", "DE", "ES", "TR", "BG", "SA");
    private Locale locale;
    private MapActivity activity;

    /**
     * These static fields outlive a test, so each is cleared here; a later assertNull or
     * assertTrue then reflects only the current test's choice.
     */
    @Before
    public void resetTargets() {
        // Saved so restoreLocale can undo any change to the default locale made during the test.
        locale = Locale.getDefault();
        AccountFragment.country_iso = null;
        RegisterDialogFragment.country_iso = null;
        RegisterDialogFragment.refID = null;
        RegisterDialogFragment.refName = null;
        SettingsFragment.language_iso = null;
        SettingsFragment.changed_language = false;
        LogInFragment.telephone_iso = null;
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which clicks and dialog dismissals post rather
        // than run at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the map screen and taps the side bar entry at position. */
    private void open(int position) {
        open(new Intent(context, MapActivity.class), position);
    }

    private void open(Intent intent, int position) {
        // setup() takes the activity through create, start and resume, so the side bar exists
        // before the click.
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ListView side_bar = activity.findViewById(R.id.side_bar_list);
        // No row view is passed; the click is dispatched by position, with the same number given
        // as the id.
        side_bar.performItemClick(null, position, position);
        idle();
        // Makes sure the fragment the click added is attached before the test reads its fields.
        activity.getFragmentManager().executePendingTransactions();
    }

    /** Taps view and returns the country dialog it opened. */
    private DialogFragment tap(View view) {
        view.performClick();
        idle();
        activity.getFragmentManager().executePendingTransactions();
        // The dialog is found by its tag, and assertNotNull fails here if the tap opened nothing.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("choose_country");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static ListView list(DialogFragment dialog) {
        return dialog.getView().findViewById(R.id.account_country_list);
    }

    /** The row texts the adapter shows. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // getView with a null convertView inflates a fresh row for every position, so each text
        // read comes from its own row.
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.register_country_name)).getText().toString());
        return texts;
    }

    /** Clicks the row of the country with that stored name. */
    private static void choose(DialogFragment dialog, String name) {
        ListView list = list(dialog);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on getName, the stored name, not on the shown text, so a dialog that shows
            // language names can still be driven by country name.
            if (((Country) adapter.getItem(i)).getName().equals(name)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Reached only when no item's stored name equals name.
        fail("no row " + name);
    }

    @Test
    public void registerTakesPrefixAndResetsReferral() {
        // Set before opening so the register screen starts with a referral, which the country
        // choice must then clear.
        RegisterDialogFragment.refID = "17";
        RegisterDialogFragment.refName = "A friend";
        open(5);
        assertEquals("A friend", RegisterDialogFragment.account_referred.getText().toString());
        DialogFragment dialog = tap(RegisterDialogFragment.number_prefix);
        // Kept so the check after choose can tell whether this same dialog has closed.
        android.app.Dialog shown = dialog.getDialog();
        choose(dialog, "Greece");
        assertFalse(shown.isShowing());
        assertEquals("+30", RegisterDialogFragment.number_prefix.getText().toString());
        assertEquals("GR", RegisterDialogFragment.country_iso);
        // Choosing a country drops the referral: refID becomes null, and refName falls back to the
        // how_did_you_find_us prompt, which the referral field then shows.
        assertNull(RegisterDialogFragment.refID);
        String prompt = activity.getString(R.string.how_did_you_find_us);
        assertEquals(prompt, RegisterDialogFragment.refName);
        assertEquals(prompt, RegisterDialogFragment.account_referred.getText().toString());
    }

    @Test
    public void accountListsEveryCountrySortedByStoredNameAndTakesPrefix() {
        open(2);
        DialogFragment dialog = tap(AccountFragment.flag_image);
        ListView list = list(dialog);
        List<String> names = new ArrayList<>();
        HashSet<String> isos = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Country country = (Country) list.getAdapter().getItem(i);
            names.add(country.getName());
            // Set.add returns false for a code already seen, so this fails on a duplicate as well
            // as on a code that is not two capitals.
            assertTrue(country.getIso2(), country.getIso2().matches("[A-Z]{2}") && isos.add(country.getIso2()));
            // A prefix is a plus and one to four digits with no leading zero, such as +30 or +49.
            assertTrue(country.getPhone(), country.getPhone().matches("\\+[1-9][0-9]{0,3}"));
        }
        assertTrue(isos.containsAll(LANGUAGE_ISOS));
        List<String> sorted = new ArrayList<>(names);
        // sort(null) uses String's natural order, so the dialog must list stored names in
        // compareTo order.
        sorted.sort(null);
        assertEquals(sorted, names);
        assertEquals(names, rows(list)); // stored names, untranslated
        // The dialog must offer as many countries as Country.fetchCountries(activity, 1) returns.
        assertEquals(Country.fetchCountries(activity, 1).size(), names.size());

        choose(dialog, "Germany");
        assertEquals("+49", AccountFragment.account_country_prefix.getText().toString());
        assertEquals("DE", AccountFragment.country_iso);
    }

    @Test
    public void cancelChangesNothing() {
        open(2);
        String before = AccountFragment.account_country_prefix.getText().toString();
        DialogFragment dialog = tap(AccountFragment.account_country_prefix);
        android.app.Dialog shown = dialog.getDialog();
        // The dialog's cancel button closes it with no choice, so the prefix keeps its old text
        // and country_iso stays at the null resetTargets set.
        dialog.getView().findViewById(R.id.call_taxi_cancel).performClick();
        idle();
        assertFalse(shown.isShowing());
        assertEquals(before, AccountFragment.account_country_prefix.getText().toString());
        assertNull(AccountFragment.country_iso);
    }

    @Test
    public void settingsListsTranslatedLanguagesAndTakesLanguageIso() {
        open(3);
        DialogFragment dialog = tap(SettingsFragment.flag_image);
        ListView list = list(dialog);
        HashSet<String> isos = new HashSet<>();
        // Only the codes are gathered here, as a set; their order is checked separately through
        // the row texts.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            isos.add(((Country) list.getAdapter().getItem(i)).getIso2());
        assertEquals(new HashSet<>(LANGUAGE_ISOS), isos);
        // Sorted by stored name: Bulgaria, Germany, Greece, Romania, Saudi Arabia, Spain, Turkey, UK, US.
        assertEquals(Arrays.asList("Bulgarian", "German", "Greek", "Romanian", "Arabic", "Spanish", "Turkish",
                "English", "English (US)"), rows(list));

        // The settings result is the lowercase language code, es for Spain, rather than the
        // two-capital country code, and the changed flag is raised.
        choose(dialog, "Spain");
        assertTrue(SettingsFragment.changed_language);
        assertEquals("es", SettingsFragment.language_iso);
    }

    @Test
    public void loginLanguageIsSavedAndTheRestartedMapShowsIt() {
        open(4);
        DialogFragment dialog = tap(LogInFragment.language_flag_image);
        // In stored-name order Bulgaria and Germany come first, so index 2 is Greece, shown as
        // Greek.
        assertEquals("Greek", rows(list(dialog)).get(2));
        choose(dialog, "Greece");
        // A language chosen at login is saved at once, and the map finishes and starts a new
        // MapActivity, unlike a phone prefix choice.
        assertEquals("el", UserProfileHandler.user_language(activity));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), restart.getComponent().getClassName());

        // Robolectric records the started intent without launching it, so the new activity is
        // built from it by hand to check that it comes up in Greek.
        MapActivity restarted = Robolectric.buildActivity(MapActivity.class, restart).setup().get();
        assertEquals("el", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void loginLanguageOnAWaitingScreenRestartsWithoutPlacingTheCallAgain() throws Exception {
        // change_to_wait set to yes opens the map in its waiting state, which places a call;
        // waitFor holds until the server has recorded exactly one.
        open(new Intent(context, MapActivity.class).putExtra("change_to_wait", "yes"), 4);
        waitFor(() -> server.placedCalls().size() == 1);
        choose(tap(LogInFragment.language_flag_image), "Greece");
        MapActivity restarted = Robolectric.buildActivity(MapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The restarted map is not waiting, and after a 300 ms pause plus a looper run to let any
        // delayed work happen, the server still has only one call.
        assertEquals(View.GONE, restarted.findViewById(R.id.waiting_layout).getVisibility());
        Thread.sleep(300);
        idle();
        assertEquals(1, server.placedCalls().size());
    }

    @Test
    public void loginPhonePrefixTakesPrefixAndIso() {
        open(4);
        DialogFragment dialog = tap(LogInFragment.telephone_prefix);
        assertTrue(rows(list(dialog)).containsAll(Arrays.asList("Albania", "Romania"))); // all, untranslated
        choose(dialog, "Romania");
        assertEquals("+40", LogInFragment.telephone_prefix.getText().toString());
        assertEquals("RO", LogInFragment.telephone_iso);
        // A phone prefix choice leaves the saved language empty and does not finish the activity,
        // so no restart follows.
        assertEquals("", UserProfileHandler.user_language(activity));
        assertFalse(activity.isFinishing());
    }
}
