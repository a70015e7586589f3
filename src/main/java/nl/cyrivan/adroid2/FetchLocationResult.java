/*
 * Fetches the first line from a lookup URL, given as the first execute argument. The line is
 * passed straight to MyApp.setLastLocationResult on the background thread, together with the
 * fromService flag. setApp must be called before execute, because both the error report and the
 * delivery go through app.
 */
package nl.cyrivan.adroid2;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Sub-class of AsyncTask -  call FetchLocationResult.execute(url) to retrieve location string ("") from url.
public class FetchLocationResult extends AsyncTask<String,Void,String> {
    private Boolean fromService = false;
    private String warning;
    private MyApp app;

    protected String doInBackground(String... urls) {
        String jsonResult;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(urls[0])).openConnection();
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // Only the first line of the response is kept.
                jsonResult = reader.readLine();
            }
            catch (Exception e1) {
                app.showDebug("READ ERROR FROM API (" + urls[0] + "): " + e1.getMessage());
                // A read failure still delivers an empty string to the app.
                jsonResult = "";
            }
            finally {
                urlConnection.disconnect();
            }
            app.setLastLocationResult(jsonResult, fromService);
        }
        catch (Exception e) {
            // A malformed URL or failed connection delivers nothing and logs nothing.
            return "";
        }
        return "";
    }

    public String getWarning() {
        return warning;
    }

    public void setApp(MyApp parentApp) {
        app = parentApp;
    }

    public void setFromService(Boolean b) {
        fromService = b;
    }

    /**
     * The returned string is not used; results reach the app only through setLastLocationResult.
     */
    @Override
    protected void onPostExecute(String uitkomst) {
    }
}
