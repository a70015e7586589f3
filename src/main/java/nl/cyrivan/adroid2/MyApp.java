/*
 * Application object shared by all screens, holding the settings store, one reusable MediaPlayer
 * and the notification channel, all created in onCreate, so they exist before any other method
 * runs. Raw JSON from the alerts API arrives through setLastApiResult, is turned into records via
 * SettingsDB.addRecord, and then the registered activity's onResultsIn callback runs. The first
 * record that addRecord accepts in a batch can trigger notifyUser, which posts a notification and
 * may vibrate or play a sound, depending on settings, silent hours and call state. Location JSON
 * is copied into loc_* settings keys, and a progress dialog with a 30-second auto-dismiss timer is
 * managed for the activity set with setMain.
 */
package nl.cyrivan.adroid2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyApp extends Application {

	/**
	 * Channel id used both when the channel is created in onCreate and by the builder in
	 * notifyUser, so the two must stay equal.
	 */
	public final String CHANNEL_ID = "AlarmeringDroid";
	
	private MediaPlayer player;
	public interface apiResultHandler { public void onResultsIn(Boolean fromService); }
    /**
     * No-op handler, so resultHandler is never null and setLastApiResult can call it without a
     * check.
     */
    private static final apiResultHandler sApiResultHandler = (Boolean fromService)->{};
    private MyApp.apiResultHandler resultHandler = sApiResultHandler;

	private SettingsDB settings;
	private MeldingListActivity main = null;
	ProgressDialog dialog = null;
	private Timer dialogTimer = null;

	/**
	 * Static, so it is shared by every caller; it holds the decimal id of the last alert that
	 * notifyUser handled, and parseJsonResult compares against it to avoid notifying the same id
	 * twice.
	 */
	static String lastNotifiedID;

	/**
	 * Set in onCreate and replaceable through setContext; notifyUser reads it for the telephony
	 * service and for ringtone lookups.
	 */
	private static Context context;

	private String lastApiResult = "";
	private String lastLocationResult = "";
	private String lastNotification = "*";
	private Boolean apiResultUpdated = false;
	private static final boolean doDebug = true;


	// Constructor
	public MyApp() { }

	/**
	 * Only an activity that implements apiResultHandler receives callbacks; any other activity, or
	 * null (instanceof is false for null), resets the handler to the no-op.
	 */
	public void setApiResultHandler( Activity handler ) {
        if (handler instanceof MyApp.apiResultHandler ) {
            resultHandler = (MyApp.apiResultHandler) handler;
        } else {
            resultHandler = sApiResultHandler;
        }
    }

    @Override
	public void onCreate() {
		super.onCreate();
		MyApp.context = getApplicationContext();
		settings = new SettingsDB(this);
		player = new MediaPlayer();

		// Notification channels exist only from API 26 on, so older devices skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					"AlarmeringDroid",
					NotificationManager.IMPORTANCE_DEFAULT
			);
			channel.setDescription("Meldingen van app.example");
			NotificationManager nm = getSystemService( NotificationManager.class );
			nm.createNotificationChannel(channel);
		}
	}

	@Override
	public void onTerminate() {
		settings.close();
		super.onTerminate();
	}

	public void setMain(MeldingListActivity main) { this.main = main; }

	public MeldingListActivity getMain() { return this.main; }

	public SettingsDB getDB() { return this.settings; }

	public static void setContext(Context ctxt) { MyApp.context = ctxt; }

	public static Context getContext() { return MyApp.context; }

	public void showDebug(String msg) {
		if (MyApp.doDebug) {
			Log.i(getClass().getSimpleName(), "DBG: " + msg);
		}
	}

    /**
     * Order matters: the result is stored and parsed, which writes records and may notify, before
     * the handler runs, so the handler already sees the updated database.
     */
    public void setLastApiResult(String result, Boolean fromService) {
		lastApiResult = result;
		apiResultUpdated = true;
		parseJsonResult(fromService);
		resultHandler.onResultsIn(fromService);
	}

	public void setLastLocationResult(String result, Boolean fromService) {
		lastLocationResult = result;
		parseLocationResult(fromService);
	}

	/**
	 * Expects a root object with a "meldingen" array and a "high_id" string. Each alert carries
	 * its own fields, optional lat/lon/grip and optional "subitems". A failure on the root aborts
	 * the whole batch, while a failure inside one alert skips only the rest of that alert.
	 */
	private void parseJsonResult(Boolean fromService) { // parse meldingen from json

		if (!lastApiResult.equals("")) {
			try {
				String laatsteTekst = "";
				String laatsteId = "";
				String laatsteTitel = "";
				String laatsteDienst = "";
				Boolean laatsteFound = false;
				JSONObject jsonrootmeldingen = new JSONObject(lastApiResult);
				JSONArray jsonmeldingen;
				JSONObject jsonmelding;
				jsonmeldingen = jsonrootmeldingen.getJSONArray("meldingen");
				// Read before the loop, so a missing high_id throws into the outer catch and no
				// record of the batch is stored.
				settings.set("highid", jsonrootmeldingen.getString("high_id"));
				for (int loop=0 ; loop < jsonmeldingen.length(); loop++) {
					jsonmelding = jsonmeldingen.getJSONObject(loop);
					Boolean metSubItems = false;
					double lat = 0.0;
					double lon = 0.0;
					long grip = 0;
					// Reads stop at the first missing key: without "lat" all three stay 0, and
					// with "lat" but no "lon", lat is kept while lon and grip stay 0.
					try {
						lat = jsonmelding.getDouble("lat");
						lon = jsonmelding.getDouble("lon");
						grip = jsonmelding.getLong("grip");
					} catch (Exception e) { }
					try {
						// melding opslaan
						metSubItems = jsonmelding.has("subitems");
						// Sort prefix is the hex id of the last subitem, or the alert's own id if
						// it has none. Example: alert 16 with subitems 20 and 31 gives "1f", so
						// the parent sorts as "1f.999" and the subitems as "1f.998" and "1f.997".
						String geselecteerdId = "*";
						if (!metSubItems) {
							geselecteerdId = Long.toHexString(jsonmelding.getLong("id"));
						} else {
							try {
								JSONArray jsonsubmeldingen = jsonmelding.getJSONArray("subitems");
								// An empty subitems array makes this index -1, and getJSONObject
								// throws, so the catch falls back to the alert's own id.
								JSONObject jsonsubmelding = jsonsubmeldingen.getJSONObject(jsonsubmeldingen.length()-1);
								geselecteerdId = Long.toHexString(jsonsubmelding.getLong("id"));
							} catch (Exception ee) {
								geselecteerdId = Long.toHexString(jsonmelding.getLong("id"));
							}
						}
						// addRecord is evaluated before the check on laatsteId, so every record
						// is still stored. Only the first record for which addRecord returns true
						// becomes the notification candidate.
						if (
							settings.addRecord(
							0, // record id
							jsonmelding.getLong("id"), // melding id
							geselecteerdId + ".999", // sort order
							jsonmelding.getString("melding"), // melding tekst
							jsonmelding.getString("dienst"), // type
							jsonmelding.getString("regio"), // regio
							jsonmelding.getString("plaats"), // plaats
							jsonmelding.getString("postcode"), // postcode
							jsonmelding.getString("straat"), // straat
							jsonmelding.getString("datum"), // datum
							jsonmelding.getString("tijd"), // tijd
							lat, // lat
							lon, // lon
							(jsonmelding.getLong("prio1")==1)?"!":" ", // prio
							jsonmelding.getString("brandinfo"), // brandinfo
							grip, // grip
							jsonmelding.getString("capstring"), // cap
							0L, // parent id
							(jsonmelding.has("subitems"))?1:0, // has subs
							jsonmelding.getString("details"), // details
							jsonmelding.getString("tekstmelding") // html melding
							)
							&& (laatsteId.equals(""))
						) {
							laatsteTitel = "Nieuwe melding";
							laatsteTekst = jsonmelding.getString("melding");
							laatsteDienst = jsonmelding.getString("dienst");
							laatsteId = String.valueOf( jsonmelding.getLong("id") );
							laatsteFound = true;
						}
						try {
							if (metSubItems) {
								JSONArray jsonsubmeldingen = jsonmelding.getJSONArray("subitems");
								// Subitems are stored with the parent's id and a "has subs" flag
								// of 0, and the suffix 998-l gives index 0 the suffix 998, index 1
								// the suffix 997, and so on.
								for (int l = 0; l < jsonsubmeldingen.length(); l++) {
									JSONObject jsonsubmelding = jsonsubmeldingen.getJSONObject(l);
									// missing coordinates keep the previous values
									try {
										lat = jsonsubmelding.getDouble("lat");
										lon = jsonsubmelding.getDouble("lon");
										grip = jsonsubmelding.getLong("grip");
									} catch (Exception e) { }
									if (settings.addRecord(
										0, // record id
										jsonsubmelding.getLong("id"), // melding id
										geselecteerdId + "." + (998-l), // sort order
										jsonsubmelding.getString("melding"), // melding tekst
										jsonsubmelding.getString("dienst"), // type
										jsonsubmelding.getString("regio"), // regio
										jsonsubmelding.getString("plaats"), // plaats
										jsonsubmelding.getString("postcode"), // postcode
										jsonsubmelding.getString("straat"), // straat
										jsonsubmelding.getString("datum"), // datum
										jsonsubmelding.getString("tijd"), // tijd
										lat, // lat
										lon, // lon
										(jsonsubmelding.getLong("prio1")==1)?"!":" ", // prio
										jsonsubmelding.getString("brandinfo"), // brandinfo
										grip, // grip
										jsonsubmelding.getString("capstring"), // cap
										jsonmelding.getLong("id"), // parent id
										0, // has subs
										jsonsubmelding.getString("details"), // details
										jsonsubmelding.getString("tekstmelding") // html melding
										)
										&& (laatsteId.equals(""))
									) {
										laatsteTitel = "Nieuwe vervolgmelding";
										laatsteTekst = jsonsubmelding.getString("melding");
										laatsteDienst = jsonsubmelding.getString("dienst");
										laatsteId = String.valueOf( jsonsubmelding.getLong("id") );
										laatsteFound = true;
									}
								}
							}
						} catch (Exception ee) { showDebug("Exception: "+ee.getMessage()); }

					} catch (Exception e) { showDebug("Exception: "+e.getMessage()); }
				}
				// notify about the first new melding
				if (laatsteFound) {
					try {
						showDebug("need notify (meldingen loaded)");
						// laatsteId is the decimal id of the first accepted record, and a batch
						// whose candidate matches the last notified id posts nothing.
						if (
							MyApp.lastNotifiedID == null
							|| !MyApp.lastNotifiedID.equals(laatsteId)
						) {
							notifyUser( laatsteTitel, laatsteTekst, laatsteDienst, laatsteId );

						} else {
							showDebug("skipped notify");
						}
					} catch (Exception e) {
						showDebug("nieuweMeldingen EX1: "+e.getMessage());
					}
				}
			} catch (Exception e) {
				showDebug("nieuweMeldingen EX2: "+e.getMessage());
			}
			// Reset even after a parse failure, since the outer catch falls through to here.
			apiResultUpdated = false;
		}
	}

	/**
	 * The five keys are read in order, so a missing key leaves it and every later value empty, and
	 * all five are still written, overwriting earlier values with blanks. Invalid JSON writes
	 * nothing and skips callLocationChanged.
	 */
	private void parseLocationResult(Boolean fromService) { // parse location from json
		if (!lastLocationResult.equals("")) {

			JSONObject jsonrootlocatie = null;
			String postcode = "";
			String postcode4 = "";
			String woonplaats = "";
			String gemeente = "";
			String gemeenteplaatsen = "";
			try {
				jsonrootlocatie = new JSONObject(lastLocationResult);
				try {
					postcode = jsonrootlocatie.getString("postcode");
					postcode4 = jsonrootlocatie.getString("postcode4");
					woonplaats = jsonrootlocatie.getString("plaats");
					gemeente = jsonrootlocatie.getString("gemeente");
					gemeenteplaatsen = jsonrootlocatie.getString("gemeenteplaatsen");
				} catch (Exception e) { showDebug("parseLocation EX1: "+e.getMessage()); }
				settings.set("loc_postcode", postcode);
				settings.set("loc_postcode4", postcode4);
				settings.set("loc_woonplaats", woonplaats);
				settings.set("loc_gemeente", gemeente);
				settings.set("loc_gemeenteplaatsen", gemeenteplaatsen);
				settings.callLocationChanged();
				showDebug("location in: "+woonplaats+" ("+postcode+")");
			} catch (Exception e) {
				showDebug("json kapot: "+lastLocationResult);
			}
		} else {
			showDebug("no location result");
		}
	}

    public void track(String tag) {
    }

    public void track(String tag, String action) {
    }

	public void trackActivity(Activity item) { }

	/**
	 * A missing view or a view that is not a TextView raises an exception, which is logged instead
	 * of propagated.
	 */
	public void setText( View parent, int id, String text ) {
		try {
			((TextView) parent.findViewById(id)).setText(text);
		} catch (Exception e) {
			showDebug("SETTEXT: "+e.getMessage());
		}
	};

	// progress dialog, dismissed automatically after 30 seconds
	public synchronized void showProgressDialog() {
		// Shown over the activity registered with setMain, as an indeterminate dialog (the fourth
		// argument).
		dialog = ProgressDialog.show(
			main,
			getResources().getText(R.string.app_name),
			getResources().getText(R.string.title_working),
			true
		);
		// TimerTask runs on a background thread after 30000 ms. Only the newest dialog's timer runs,
		// and dismissProgressDialog cancels it, which also ends its thread.
		if (dialogTimer != null) dialogTimer.cancel();
		dialogTimer = new Timer();
		dialogTimer.schedule(new TimerTask() { @Override public void run() { dismissProgressDialog(); } }, 30000);
	}

	/**
	 * Synchronized with showProgressDialog, because the timer calls this from its own thread.
	 * Nulling both fields makes a second call, from the timer or the UI, do nothing.
	 */
	public synchronized void dismissProgressDialog() {
		if (dialogTimer != null) {
			dialogTimer.cancel();
			dialogTimer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Runs only when the "autosync" setting is "1" (the default). Each notification uses the fixed
	 * id 666, so a newer alert replaces the one still shown.
	 */
	public void notifyUser(String title, String bigtext, String type, String lastID) {

		int autoSync = Integer.parseInt(settings.get("autosync","1"));
		showDebug("notifyuser: starting");
		if (autoSync == 1) {
			// Without the permission this returns before lastNotifiedID is updated, and no sound
			// is played either.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			showDebug("notifyuser: need to notify");
			lastNotifiedID = lastID;
			TelephonyManager mTelephonyManager = (TelephonyManager) MyApp.context.getSystemService(Context.TELEPHONY_SERVICE);
			Intent mIntent = new Intent(this, MeldingListActivity.class);
			mIntent.putExtra("fromNotification", true);
			// Tapping the notification opens MeldingListActivity with the extra fromNotification
			// set to true.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(title)
				.setContentText(bigtext)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

			if (settings.getBoolean("notifyusevibrate", false) && !inSilentHours()) {
				// vibrate if needed
				long[] vibrPatern = {120,60,150,60,60,60};
				mBuilder.setVibrate(vibrPatern);
			}

			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
			mNotificationManager.notify(666,mBuilder.build());

			Ringtone myRingtone = null;
			Integer sndid = 0;
			// mute during /recorded/in call ?
			if (settings.getBoolean("notifyusesound", false) && mTelephonyManager.getCallState()== TelephonyManager.CALL_STATE_IDLE && !inSilentHours()) {
				// String.matches needs a full regex match, so the type must equal the service name
				// exactly. In each branch, a stored value ending in "system/notification_sound"
				// (the default) selects the bundled raw sound, "!" means silence, and anything
				// else is parsed as a ringtone URI.
				if (type.matches("Politie")) {
					String tmp = settings.get("sndpol","content://settings/system/notification_sound");
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.politiesound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				} else if (type.matches("Brandweer")) {
					String tmp = settings.get("sndbrw","content://settings/system/notification_sound");
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.brandsound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				} else if (type.matches("Lifeliner")) {
					String tmp = settings.get("sndlif","content://settings/system/notification_sound");
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.helisound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				} else if (type.matches("KNRM")) {
					String tmp = settings.get("sndknr","content://settings/system/notification_sound");
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.knrmsound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				} else if (type.matches("DARES")) {
					String tmp = settings.get("snddar","content://settings/system/notification_sound");
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.knrmsound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				} else {
					String tmp = settings.get("sndamb","content://settings/system/notification_sound");
					showDebug("ringtone setting: "+tmp);
					if (tmp.endsWith("system/notification_sound")) {
						sndid = R.raw.ambusound_64;
					} else {
						if (!tmp.matches("!")) {
							myRingtone = RingtoneManager.getRingtone(MyApp.context, Uri.parse(tmp));
						}
					}
				}
				// maak het geluid
				if (sndid != 0) { // standard
					showDebug("standaard sound");
					// The shared player is reset first, because it may still hold or play an
					// earlier sound. On failure it is reset again, so the next call starts from
					// the idle state, and the descriptor is closed either way.
					AssetFileDescriptor afd = this.getResources().openRawResourceFd(sndid);
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					try {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						player.prepare();
						player.start();
						showDebug("audioplaying");
					} catch (Exception e) {
						player.reset();
						showDebug("audioproblem: "+e.getMessage());
					} finally {
						try { afd.close(); } catch (Exception e) { }
					}
				} else {
					// Custom ringtone chosen in settings, and it stays null when the value was
					// "!".
					if (myRingtone != null) {
						showDebug("aangepaste toon "+myRingtone.getTitle(MyApp.context));
						myRingtone.play();
					} else {
						showDebug("geen toon ");
					}
				}
			}
		} else {
			showDebug("notifyuser: skipping");
		}
	}

	/**
	 * Compares zero-padded 24-hour "HH:MM" strings, where alphabetical order matches time order.
	 * With the defaults 23:00–07:00, start is after end, so the window wraps midnight: "23:30" and
	 * "06:59" are silent, "12:00" is not. For 09:00–17:00 both bounds must hold. When start equals
	 * end, the second branch is true for every time, so it is always silent.
	 */
	private Boolean inSilentHours() {
		Boolean doSilent = false;
		if (settings.getBoolean("notifyusesilent", doSilent)) {
			String now 	= "00:00";
			Time currentTime = new Time();
			currentTime.setToNow();
			now = currentTime.format("%H:%M");

			String start 	= settings.get("notifysilstart","23:00");
			String end 		= settings.get("notifysilend","07:00");

			if (start.compareTo(end) < 0) {
				doSilent = (start.compareTo(now) <= 0 && end.compareTo( now ) >= 0);
			} else {
				doSilent = (start.compareTo(now) <= 0 || end.compareTo( now ) >= 0);
			}

			showDebug(start+" - "+end+" ? "+now+" ! "+( (doSilent) ? "silent" : "noise" ) );
		}
		return doSilent;
	}

}
