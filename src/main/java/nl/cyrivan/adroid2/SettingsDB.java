/*
 * Two SQLite tables, settings and meldingen, hold the app's key/value pairs and the fetched rows,
 * and the methods here read and write them. The settings table is seeded on creation, and set
 * replaces a key's row. addRecord skips a melding id that is already stored, and loadMessages and
 * fetchMelding turn rows into string maps. fetchMessages resets the stored state on a reload,
 * reads the current settings into a search URL and starts a FetchApiResult2 task. fetchLocation
 * and pollLocation need fine location permission, and they pass a position to a
 * FetchLocationResult task. Call setLocationChangeHandler before callLocationChanged, or the
 * change reaches nobody.
 */
package nl.cyrivan.adroid2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's store: its settings (key/value) and the meldingen fetched from the API. It also starts
 * the fetches of meldingen and of the location, whose results come back through MyApp.
 */
public class SettingsDB extends SQLiteOpenHelper {

    /**
     * Callback that callLocationChanged runs on the main thread; only one is held, and a later
     * setLocationChangeHandler replaces the earlier one.
     */
    public interface locationChangeHandler { void onLocationChanged(); }

    /**
     * The order here fixes each value's cursor index, because query puts column i into the map
     * under COLUMNS[i]; a table column that is missing here never reaches the row maps.
     */
    private static final String[] COLUMNS = { "id", "melding", "dienst", "regio", "plaats", "postcode",
            "straat", "datum", "tijd", "lat", "lon", "prio1", "brandinfo", "grip", "capstring", "parentid",
            "hassubs", "details", "tekst", "sortorder" };

    private final MyApp app;
    /**
     * Null until setLocationChangeHandler is called, and while it stays null callLocationChanged
     * does nothing.
     */
    private locationChangeHandler locationHandler = null;

    public SettingsDB(MyApp app) {
        // onCreate runs only when settings.db does not exist yet, so the tables and default
        // settings below are written once per install.
        super(app, "settings.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, which is what lets set replace an existing row instead of adding
        // a second one.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        // id holds the melding's own id, so a melding fetched twice collides on the primary key
        // and addRecord's CONFLICT_IGNORE drops the second copy.
        db.execSQL("CREATE TABLE meldingen (id INTEGER PRIMARY KEY, melding TEXT, dienst TEXT, regio TEXT,"
                + " plaats TEXT, postcode TEXT, straat TEXT, datum TEXT, tijd TEXT, lat REAL, lon REAL, prio1 TEXT,"
                + " brandinfo TEXT, grip INTEGER, capstring TEXT, parentid INTEGER, hassubs INTEGER, details TEXT,"
                + " tekst TEXT, sortorder TEXT)");
        // Seeded so that a fresh install reads firstrun as "1" and has interval and autorefresh
        // set before any settings screen has saved.
        String[][] defaults = { { "firstrun", "1" }, { "interval", "1" }, { "autorefresh", "1" } };
        for (String[] setting : defaults) {
            ContentValues values = new ContentValues();
            values.put("key", setting[0]);
            values.put("value", setting[1]);
            db.insert("settings", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * True only for the build type named beta; any other build type gives false.
     */
    public static boolean isBeta() {
        return BuildConfig.BUILD_TYPE.equals("beta");
    }

    /* ========  settings ========================================================================= */

    public String get(String key) {
        // key is unique, so at most one row matches; for an unknown key moveToFirst is false and
        // null comes back, which get(key, default) and getBoolean turn into their default.
        try (Cursor c = getReadableDatabase().query("settings", new String[] { "value" }, "key = ?",
                new String[] { key }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return (value == null) ? defaultValue : value;
    }

    public void set(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE removes the existing row for the key and inserts the new one, so one
        // call both adds and overwrites.
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stored booleans are "1" or "0". */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Any stored value other than "1" reads as false, for example "0" or "true"; only a
        // missing key gives the default.
        return (value == null) ? defaultValue : value.equals("1");
    }

    /* ========  meldingen ======================================================================== */

    /** Stores one melding; true only when its id was not stored yet. */
    public boolean addRecord(int recordId, long meldingId, String sortOrder, String melding, String dienst,
                             String regio, String plaats, String postcode, String straat, String datum,
                             String tijd, double lat, double lon, String prio, String brandinfo, long grip,
                             String capstring, long parentId, int hasSubs, String details, String tekst) {
        ContentValues values = new ContentValues();
        // meldingId fills the primary key, and that key is what tells a new melding from one
        // already stored.
        values.put("id", meldingId);
        values.put("sortorder", sortOrder);
        values.put("melding", melding);
        values.put("dienst", dienst);
        values.put("regio", regio);
        values.put("plaats", plaats);
        values.put("postcode", postcode);
        values.put("straat", straat);
        values.put("datum", datum);
        values.put("tijd", tijd);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("prio1", prio);
        values.put("brandinfo", brandinfo);
        values.put("grip", grip);
        values.put("capstring", capstring);
        values.put("parentid", parentId);
        values.put("hassubs", hasSubs);
        values.put("details", details);
        values.put("tekst", tekst);
        // With CONFLICT_IGNORE an existing id inserts nothing and insertWithOnConflict returns -1,
        // so a duplicate gives false and a newly stored melding gives true.
        return getWritableDatabase().insertWithOnConflict("meldingen", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * Newest group first. A sort order is the group's hex id, then ".999" for the melding itself
     * and lower numbers for its subitems; hex ids compare by length first.
     */
    public ArrayList<HashMap<String, String>> loadMessages() {
        // Worked order: "100.999" (length 7) comes before "ff.999" (length 6) even though "ff" is
        // greater as text. Within one group, "100.999" comes before "100.002", so a melding
        // precedes its subitems.
        return query(null, null, "length(sortorder) DESC, sortorder DESC");
    }

    public HashMap<String, String> fetchMelding(String id) {
        // Null when no melding has this id; the id column is unique, so at most one row is found.
        ArrayList<HashMap<String, String>> rows = query("id = ?", new String[] { id }, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private ArrayList<HashMap<String, String>> query(String where, String[] args, String orderBy) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // A null where, args or orderBy means all rows in the database's own order.
        try (Cursor c = getReadableDatabase().query("meldingen", COLUMNS, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    // Every column is read as a string, so lat, lon, grip and the other numbers
                    // reach callers as text, and null columns as null.
                    row.put(COLUMNS[i], c.getString(i));
                }
                // issub is derived, not stored: parentid 0 marks a top-level melding ("0"), and
                // any other parentid marks a subitem ("1").
                row.put("issub", c.getLong(c.getColumnIndexOrThrow("parentid")) == 0 ? "0" : "1");
                rows.add(row);
            }
        }
        return rows;
    }

    public void fetchMessages(boolean reload) {
        // Foreground fetch: fromService is false.
        fetchMessages(reload, false);
    }

    /** reload: the filter changed, so the stored meldingen and highid go first. */
    public void fetchMessages(boolean reload, boolean fromService) {
        // The reset comes before the URL is built, so fillFromDB reads highid "0". The request
        // then asks for everything instead of only ids above the old highid.
        if (reload) {
            getWritableDatabase().delete("meldingen", null, null);
            set("highid", "0");
        }
        // The URL is built from the settings as they are at this call, so every set made before it
        // is part of the request.
        SearchParams params = new SearchParams();
        params.fillFromDB(this);
        String url = params.getSearchUrl();
        set("fetchingnow", "1");
        FetchApiResult2 task = new FetchApiResult2();
        task.setUrl(url);
        task.setApp(app);
        task.setFromService(fromService);
        // This method returns no result; what the task fetches reaches the app through the MyApp
        // given to it above.
        task.execute();
    }

    /* ========  location ========================================================================= */

    public void setLocationChangeHandler(locationChangeHandler handler) {
        locationHandler = handler;
    }

    /** Runs the handler on the main thread; the location result comes in on a worker thread. */
    public void callLocationChanged() {
        // The handler field is read when the posted runnable runs, not at call time, so a handler
        // set or cleared in between is the one that counts.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (locationHandler != null) locationHandler.onLocationChanged();
        });
    }

    private boolean mayLocate() {
        // Only fine location is checked; without it both fetchLocation and pollLocation return
        // without a lookup or a request.
        return ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Looks up the place of the device's last known position. */
    public void fetchLocation() {
        if (!mayLocate()) return;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS first, with network as the fallback when GPS has no last fix; if both are null,
        // lookUpLocation returns without a request.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        lookUpLocation(location);
    }

    /** Asks for a fresh position (GPS when activegps is on) and looks up its place. */
    public void pollLocation() {
        if (!mayLocate()) return;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A missing activegps setting counts as off, so network is the default provider.
        String provider = getBoolean("activegps", false) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // One update only, delivered on the main looper to lookUpLocation. A failure to
            // request it, such as an unusable provider, is caught and shown as a debug message
            // instead of thrown.
            lm.requestSingleUpdate(provider, this::lookUpLocation, Looper.getMainLooper());
        } catch (Exception e) {
            app.showDebug("pollLocation: " + e.getMessage());
        }
    }

    private void lookUpLocation(Location location) {
        if (location == null) return;
        FetchLocationResult task = new FetchLocationResult();
        task.setApp(app);
        // The coordinates use Java's default double text, so 52.09 and 5.23 give getAPIurl() +
        // "locatie/52.09/5.23"; the answer goes to the app through the task.
        task.execute(new SearchParams().getAPIurl() + "locatie/" + location.getLatitude() + "/" + location.getLongitude());
    }
}
