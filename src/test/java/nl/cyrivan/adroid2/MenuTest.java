/*
 * Opens the settings from the options menu, writes preferences as the settings screen would, and
 * checks that closing it copies them into SettingsDB under the app's own keys and reloads the
 * list. The about dialog shows the last refresh time, and its positive button opens the help
 * screens.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and the about dialog from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void settingsAreStoredOnCloseAndListReloads() throws Exception {
        // A stored melding that the reload after closing must remove.
        store(melding(904, "Politie", "Verdachte situatie"));
        MeldingListActivity a = launch().get();
        shadowOf(a).clickMenuItem(R.id.mnu_settings);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, started(a, SettingsActivity.class)).setup();
        PreferenceFragment shown = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(shown.findPreference("pref_frequentie"));
        // The changes go straight into the default shared preferences; commit makes them readable
        // before the activity closes.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_frequentie", "15").putBoolean("pref_dark", true).putString("pref_sndpol", "").commit();

        // Closing the settings activity is what copies the preferences into SettingsDB and starts
        // the reload.
        settings.pause().stop().destroy();
        idle();
        SettingsDB db = app().getDB();
        assertEquals("15", db.get("interval"));
        assertEquals("1", db.get("darktheme"));
        // An empty sound preference is stored as "!".
        assertEquals("!", db.get("sndpol"));
        assertNull("reload drops the stored meldingen", db.fetchMelding("904"));
    }

    @Test
    public void aboutShowsLastRefreshAndOpensHelp() {
        MeldingListActivity a = launch().get();
        // Set after launch, so the dialog shows this value rather than anything the first fetch
        // wrote.
        app().getDB().set("lastRefresh", "2026-12-17 10:00:00");
        shadowOf(a).clickMenuItem(R.id.mnu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView stamp = shadowOf(about).getView().findViewById(R.id.about_timestamp);
        assertEquals("Laatste refresh op: 2026-12-17 10:00:00", stamp.getText().toString());
        // The about dialog's positive button opens the help screens.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(started(a, HelpScreens.class));
    }
}
