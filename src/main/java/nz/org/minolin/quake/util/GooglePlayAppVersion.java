package nz.org.minolin.quake.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class GooglePlayAppVersion extends AsyncTask<String, Void, String> {

    public interface Listener {
        void result(String lastestVersion);
    }

    private final Listener listener;
    private final String packageName;

    private static String getAppVersion(String pattern, String html){
        String ret = null;
        try {
            Pattern p = Pattern.compile(pattern);
            if (p == null) {
                return ret;
            }
            Matcher m = p.matcher(html);
            if (m.find()) {
                ret = m.group(1);
            }
        } catch (PatternSyntaxException exception) {
            Log.e("GooglePlayAppVersion", "error" + exception);
        }
        return ret;
    }
    /**
     * Retrieve the current version of the application from the Google Play
     * Store.
     *
     * @param urlString
     *           The URL of the application to retrieve the version from.
     * @return The current version String or null on failure.
     */
    private static String playStoreAppVersion(final String urlString)
    {
        String curVersion = null;
        try
        {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection
                    .setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {

                String inputLine;
                StringBuilder inputLines = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    inputLines.append(inputLine);
                }
                // version

                String contents = inputLines.toString();
                String pattern1 = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)" +
                        "><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
                String versionString = getAppVersion(pattern1, contents);
                if (versionString != null) {
                    Log.d(TAG,"## versionString "+versionString);
                    String pattern2 = "htlgb\">([^<]*)</s";
                    curVersion = getAppVersion(pattern2, versionString);
                }

            }
        }
        catch (IOException e)
        {
            Log.e(TAG,"error "+e);
        }

        return curVersion;
    }

    public GooglePlayAppVersion(final String packageName,  Listener listener) {
        this.listener = listener;
        this.packageName = packageName;
    }

    @Override
    protected String doInBackground(String... params) {
        final String packageUrl = String.format("https://play.google.com/store/apps/details?id=%s&hl=en", packageName);

        return playStoreAppVersion(packageUrl);
    }

    @Override
    protected void onPostExecute(String result) {
        listener.result(result);
    }

    private static final String TAG = "GooglePlayAppVersion";
}
