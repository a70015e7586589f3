/*
 * Downloads the first line of a URL's response on a background thread and hands it to MyApp on the
 * main thread. Callers must set the URL with setUrl and the app with setApp before the task runs.
 * setApp also takes the settings store from MyApp, whose "fetchingnow" value is reset to "0" once
 * the read ends. A failed read is reported through showDebug and delivered as an empty string. A
 * failure to open the connection is only reported, and nothing is delivered.
 */
package nl.cyrivan.adroid2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FetchApiResult2 extends AsyncTask<Void,Void,String> {
    /**
     * Passed unchanged to setLastApiResult along with each result.
     */
    private Boolean fromService = false;
    private String url;
    private MyApp app;
    private String warning;
    private SettingsDB settings = null;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted work runs on the UI thread instead of the AsyncTask
     * worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String setUrl(String in) {
        url = in;
        return url;
    }

    public void setApp(MyApp parentApp) {
        app = parentApp;
        // settings stays null until this runs, which is why doInBackground checks it before
        // resetting the flag.
        settings = app.getDB();     // Haal settings uit MyApp factory!
    }

    public void setFromService(Boolean b) { fromService = b; }

    protected String doInBackground(Void... res) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(this.url)).openConnection();
            String jsonResult;
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line is kept, and readLine gives null for an empty body, which is
                // then delivered as the result.
                jsonResult = reader.readLine();
            }
            catch (Exception e1) {
                app.showDebug("READ ERROR FROM API (" + this.url + "): " + e1.getMessage());
                jsonResult = "";
            }
            finally {
                urlConnection.disconnect();
            }
            // Reset before the delivery is posted, so the flag is already "0" when MyApp gets the
            // result.
            if (settings != null) settings.set("fetchingnow", "0");
            // Stuur result thread-safe terug.
            final String result = jsonResult;
            handler.post(() -> {
                app.showDebug("READ FROM API: " + result);
                app.setLastApiResult(result, fromService);
            });
        }
        catch (Exception e) {
            // Reached for a malformed URL or a failed openConnection; then nothing is posted and
            // "fetchingnow" is left as it was.
            app.showDebug("READ ERROR FROM API (" + this.url + "): " + e.getMessage());
        }
        return "";
    }

}
