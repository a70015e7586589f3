package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Starts the app in its host, Robolectric (not a test: plain "mvn test" leaves it out). It does the
 * host's part only: the startup provider, the permissions a user grants and the device's position;
 * then it launches the manifest's launcher activity and prints what the main screen shows once the
 * fetch has landed. Run it with the API stand-in: stubs/with-api mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        device().setLastKnownLocation(LocationManager.GPS_PROVIDER, position(LocationManager.GPS_PROVIDER, 52.0907, 5.1214));
        Robolectric.setupContentProvider(InitializationProvider.class, "nl.cyrivan.adroid2.androidx-startup");

        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(main, launcher).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        waitFor("the fetch and the location", () -> "0".equals(app().getDB().get("fetchingnow"))
                && list.getCount() > 0 && app().getDB().get("loc_woonplaats") != null);

        System.out.println(screen.getTitle() + ": " + list.getCount() + " meldingen");
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            System.out.println(("1".equals(row.get("issub")) ? "    " : "") + row.get("tijd") + "  " + row.get("dienst") + "  " + row.get("melding"));
        }
        System.out.println("Locatie: " + app().getDB().get("loc_woonplaats") + " (" + app().getDB().get("loc_postcode") + ")");
    }
}
