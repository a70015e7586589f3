/*
 * Runs in the background and fetches new messages through SettingsDB when the autosync and
 * autorefresh settings allow it. A fixed-rate Timer ticks once a minute, and the fetch runs every
 * interval ticks, or on the next tick after forceRefresh. onCreate reads the interval setting and
 * starts the timer, and onDestroy cancels it. The countdown and the force flag are shared between
 * the timer thread and callers of forceRefresh, who reach this instance through LocalBinder.
 */
package nl.cyrivan.adroid2;

import android.app.Service;
import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MsgScanner extends Service
{

    private static long UPDATE_INTERVAL = 1 * 60 * 1000;  // 1x per minuut
    private static long DELAY_INTERVAL = 0;
    private Timer timer;
    private final IBinder mBinder = new LocalBinder();
    private Boolean firstCall = true;

    /**
     * Ticks left until the next fetch; onCreate replaces this starting value with the interval
     * setting.
     */
    private int countDown = 3;
    private Boolean needWorkNow = false;

    private Boolean notified = false;
    MyApp           appl;
    SettingsDB      settings;



    String  currentPostcode = "";


    /**
     * onBind returns this binder, so a client bound in the same process can get the service
     * instance and call forceRefresh.
     */
    public class LocalBinder extends Binder {
        MsgScanner getService() {
            return MsgScanner.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        appl = (MyApp)getApplication();
        settings = appl.getDB();

        countDown = Integer.parseInt(settings.get("interval"));
        appl.showDebug("interval = " + countDown);

        _startService();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _shutdownService();
    }

    private void _startService()
    {

        try {
            timer = new Timer();

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    try {
                        countDown--;

                        // With interval 3, the first tick at start leaves 2, so work runs on the
                        // third tick two minutes in and then every third tick after the reset;
                        // needWorkNow runs it on the next tick and restarts the count.
                        if (needWorkNow == true || countDown == 0) {
                            countDown = Integer.parseInt(settings.get("interval","1"));
                            needWorkNow = false;
                            doServiceWork();
                        }

                    } catch (Exception e) {
                        appl.showDebug("MsgScanner Exception" + e.toString());
                    }
                }
            }, DELAY_INTERVAL, UPDATE_INTERVAL);

        } catch (Exception e) {
        }
    }

    public void forceRefresh() {
        needWorkNow = true;
    }


    // Haalt meldingen op als autosync en autorefresh aan staan
    private void doServiceWork() {
        String timestamp;

        if ( Integer.parseInt(settings.get("autosync", "1")) != 0) {
            // Alleen als autosync aan staat

            try {
                // Only an autorefresh value of 1 fetches; a missing or non-numeric value throws
                // and is logged below.
                Boolean actRefresh = Long.parseLong(settings.get("autorefresh")) == 1;
                // Looper voorbereiden voor fetchMessages

                try {
                    // A Timer runs every task on one thread, so prepare gives that thread a Looper
                    // on first use and throws on later calls, which is ignored here.
                    Looper.prepare();
                } catch (Exception localException) {
                }

                if (actRefresh) {
                    appl.showDebug("fetching");
                    settings.fetchMessages(false, true);
                    // Sla de tijd op waarop we refreshen
                    timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    settings.set("lastRefresh", timestamp);
                } else {
                    appl.showDebug("not fetching, no autorefresh");
                    if (!notified) {
                        notified = true;
                    }
                }
            } catch (Exception localException) {
                appl.showDebug("MsgScanner Exception" + localException.toString());
            }
        }

    }

    private void _shutdownService()
    {
        // timer stays null if _startService failed before creating it.
        if (timer != null) timer.cancel();
    }

}
