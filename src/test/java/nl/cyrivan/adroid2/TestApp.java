package nl.cyrivan.adroid2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

/** Test helper: the app as the host starts it, and API answers made by the tests. */
final class TestApp {
    private TestApp() { }

    static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The device's position as its location service gives it. */
    static Location position(String provider, double lat, double lon) {
        Location position = new Location(provider);
        position.setLatitude(lat);
        position.setLongitude(lon);
        position.setTime(System.currentTimeMillis());
        return position;
    }

    static ShadowLocationManager device() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Lets the main looper run until the condition holds, while fetches run on their threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the fetch has landed in the list. */
    static ListView waitForRows(MeldingListActivity a, int rows) throws InterruptedException {
        ListView list = ((MeldingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.melding_list)).getListView();
        waitFor(rows + " rows", () -> "0".equals(app().getDB().get("fetchingnow")) && list.getCount() == rows);
        return list;
    }

    /** Starts the launcher as the host does; the host's part is the startup provider. */
    static ActivityController<MeldingListActivity> launch() {
        Robolectric.setupContentProvider(InitializationProvider.class, "nl.cyrivan.adroid2.androidx-startup");
        ActivityController<MeldingListActivity> controller = Robolectric.buildActivity(MeldingListActivity.class).setup();
        idle();
        return controller;
    }

    /** The next screen of this class that the activity started, skipping others; null when none. */
    static Intent started(Activity a, Class<?> screen) {
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        return null;
    }

    /** One melding as the API sends it. */
    static JSONObject melding(long id, String dienst, String melding) throws Exception {
        return new JSONObject().put("id", id).put("melding", melding).put("dienst", dienst)
                .put("regio", "Utrecht").put("plaats", "Utrecht").put("postcode", "3511AB").put("straat", "Neude")
                .put("datum", "2026-12-17").put("tijd", "10:0" + (id % 10)).put("lat", 0).put("lon", 0).put("grip", 0)
                .put("prio1", 1).put("brandinfo", "").put("capstring", "0123456 Utrecht").put("details", "")
                .put("tekstmelding", "Tekst van " + melding);
    }

    /** Hands an API answer with these meldingen to the app, as a fetch does. */
    static void store(JSONObject... meldingen) {
        JSONArray list = new JSONArray();
        for (JSONObject m : meldingen) list.put(m);
        app().setLastApiResult("{\"meldingen\":" + list + ",\"high_id\":\"0\"}", false);
    }
}
