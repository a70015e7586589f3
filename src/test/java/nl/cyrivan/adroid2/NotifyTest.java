/*
 * Tests MyApp.notifyUser. A new melding from a fetch posts one notification with its channel,
 * title and text, and a reload does not notify the same melding again. Tapping the notification
 * reopens the list from the stored rows without fetching. Nothing is posted without permission or
 * with autosync off. The silent hours and the per-service sounds are checked through the sources
 * the media player is asked to play.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Notifying of a new melding, and the rules notifyUser rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final SettingsDB db = app().getDB();
    private final NotificationManager manager = app().getSystemService(NotificationManager.class);
    /**
     * The shadow records what is posted, so after cancelAll its size counts only later
     * notifications.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private void grant() {
        // The permissions the notifying tests grant before calling notifyUser.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void newMeldingIsNotifiedOnceAndItsTapShowsTheStoredList() throws Exception {
        MyApp.lastNotifiedID = null; // a static, which outlives the tests before
        grant();
        db.set("firstrun", "0");
        MeldingListActivity a = launch().get();
        waitForRows(a, 3);
        // One notification for the three new rows, carrying the parent melding's text.
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(app().CHANNEL_ID, n.getChannelId());
        assertEquals("Nieuwe melding", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("P 1 BRT-01 Brand woning Damrak Amsterdam", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a reload stores the same meldingen as new again, but the melding was notified already
        manager.cancelAll();
        // The reload empties the table, so addRecord sees all three rows as new; lastNotifiedID is
        // what keeps the repeat silent, which is why the test clears it first.
        a.performReload();
        waitFor("the reload", () -> db.loadMessages().size() == 3);
        assertEquals(0, notifications.size());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // A marker: any fetch from the tapped launch would go through fetchMessages, which writes
        // "1" over it.
        db.set("fetchingnow", "no fetch");
        MeldingListActivity shown = Robolectric.buildActivity(MeldingListActivity.class, tap).setup().get();
        idle();
        // The list shows the three stored rows without waiting for a fetch.
        assertEquals(3, ((MeldingListFragment) shown.getSupportFragmentManager().findFragmentById(R.id.melding_list)).getListAdapter().getCount());
        assertEquals("no fetch", db.get("fetchingnow"));
    }

    @Test
    public void nothingWithoutPermissionOrAutosync() {
        // No permission granted yet, so nothing is posted.
        app().notifyUser("Nieuwe melding", "x", "Politie", "1");
        assertEquals(0, notifications.size());
        grant();
        // autosync "0" keeps notifications off even with the permissions granted.
        db.set("autosync", "0");
        app().notifyUser("Nieuwe melding", "x", "Politie", "2");
        assertEquals(0, notifications.size());
    }

    /**
     * Sets the clock to minute 30 of the given hour today, so 2 gives 02:30.
     */
    private static void clock(int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 30);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }

    /**
     * Every data source the media player was asked to play, in order.
     */
    private final List<DataSource> played = new ArrayList<>();

    private void sound() {
        grant();
        db.set("notifyusesound", "1");
        // A raw resource's file descriptor becomes the text raw@ plus its offset, so a bundled
        // sound can be compared by that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Media info with a duration of 300 ms, so the player accepts the source.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    private boolean sounds() {
        played.clear();
        app().notifyUser("Nieuwe melding", "x", "Politie", "1");
        // True when this notifyUser call asked for any sound.
        return !played.isEmpty();
    }

    // On Android 8+ NotificationCompat leaves vibration to the channel, so the silent hours show in the sound.
    @Test
    public void silentHours() {
        sound();
        db.set("notifyusesilent", "1");
        // With no notifysilstart or notifysilend set, the window is 23:00 to 07:00: 02:30 is
        // silent and 12:30 is not.
        clock(2);
        assertFalse("23:00-07:00 at 02:30", sounds());
        clock(12);
        assertTrue("23:00-07:00 at 12:30", sounds());
        // A window that does not cross midnight: 12:30 falls inside it and 14:30 outside.
        db.set("notifysilstart", "12:00");
        db.set("notifysilend", "13:00");
        assertFalse("12:00-13:00 at 12:30", sounds());
        clock(14);
        assertTrue("12:00-13:00 at 14:30", sounds());
    }

    @Test
    public void soundPerService() {
        sound();
        String ringtone = "content://media/internal/audio/media/7";
        db.set("sndbrw", ringtone);
        db.set("sndamb", "!");

        // Politie has no sound set and plays the bundled sound; Brandweer plays its ringtone;
        // Ambulance with "!" plays nothing, so two sources are recorded.
        app().notifyUser("Nieuwe melding", "x", "Politie", "1");
        app().notifyUser("Nieuwe melding", "x", "Brandweer", "2");
        app().notifyUser("Nieuwe melding", "x", "Ambulance", "3");
        // The bundled sound is identified by its offset in the raw resources, which matches the
        // transform set in sound().
        long bundled = app().getResources().openRawResourceFd(R.raw.politiesound_64).getStartOffset();
        assertEquals(Arrays.asList(DataSource.toDataSource("raw@" + bundled), DataSource.toDataSource(app(), Uri.parse(ringtone))), played);
    }
}
