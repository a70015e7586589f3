/*
 * Shows the preference screen in a SettingsFragment and, when the screen is destroyed, copies the
 * Android default shared preferences into the app's SettingsDB. Switches are stored as "1" or "0"
 * strings under the app's own keys. The main screen is then asked to reload so it picks up the new
 * values, such as "all_life" and "zoek_straal", which SearchParams reads.
 */
package nl.cyrivan.adroid2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
{


   Bundle saved;
   SettingsDB settings;
   MyApp appl;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.saved = savedInstanceState;
      appl = (MyApp) getApplication();
      // Uses the application's shared SettingsDB, so values written in onDestroy are seen by the
      // rest of the app.
      settings = appl.getDB();
      appl.trackActivity(this);

      getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

   }


    @Override
    protected void onDestroy()
    {

        // The defaults here apply when the user never opened a preference, so they decide what
        // SettingsDB gets on a first run.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appl);

        settings.set("autosync"      ,  (prefs.getBoolean("pref_sync"     ,true ) ? "1" : "0" ));
        settings.set("interval"      ,  (prefs.getString ("pref_frequentie","1"))          );
        settings.set("notify"        ,  (prefs.getBoolean("pref_donotify" ,true ) ? "1" : "0" ));
        settings.set("listnotify"    ,  (prefs.getBoolean("pref_listnotify" ,false ) ? "1" : "0" ));
        settings.set("showsimple"    ,  (prefs.getBoolean("pref_simple"   ,false) ? "1" : "0" ));
        settings.set("darktheme"     ,  (prefs.getBoolean("pref_dark"     ,false) ? "1" : "0" ));
        settings.set("all_life"      ,  (prefs.getBoolean("pref_life"     ,false) ? "1" : "0" ));

        settings.set("notifyusesound"  , (prefs.getBoolean("pref_usesound"   ,false) ? "1" : "0" ));
        settings.set("notifyusevibrate", (prefs.getBoolean("pref_usevibrate",true ) ? "1" : "0" ));
        settings.set("notifyusesilent" , (prefs.getBoolean("pref_usesilence" ,false) ? "1" : "0" ));
        settings.set("notifysilstart"  , (prefs.getString ("pref_silstart"   ,"23:00")));
        settings.set("notifysilend"    , (prefs.getString ("pref_silend"     ,"07:00")));

        settings.set("activegps" , ((prefs.getBoolean ("pref_activegps",false)) ? "1" : "0"));

        settings.set("sndpol" , getnotif("pref_sndpol"));
        settings.set("sndamb" , getnotif("pref_sndamb"));
        settings.set("sndbrw" , getnotif("pref_sndbrw"));
        settings.set("sndknr" , getnotif("pref_sndknr"));
        settings.set("sndlif" , getnotif("pref_sndlif"));
        settings.set("snddar" , getnotif("pref_snddar"));

        String straal = prefs.getString ("pref_straal", "0");
        settings.set("zoek_straal" , straal);

        // Reloads only if a main screen is registered. Any exception from it is swallowed, so
        // super.onDestroy still runs.
        if (appl.getMain() != null)
        {
            try
            {
                appl.getMain().performReload();
            }
            catch (Exception e) { }
        }

        super.onDestroy();
    }

   /**
    * An unset key falls back to the system notification sound URI. A stored empty string becomes
    * "!", so the saved value is never empty.
    */
   protected String getnotif(String key)
   {
       String res;
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appl);

       res= prefs.getString(key,"content://settings/system/notification_sound");

       if (res.isEmpty()) { res = "!"; }

       appl.showDebug("NOTIF: " + key + " = " + res);
       return res;
   }

}
