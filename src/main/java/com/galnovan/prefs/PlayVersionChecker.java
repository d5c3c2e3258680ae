/*
 * Looks up the version listed on the app's store page in the background and fills two labels: the
 * installed version, and a message saying whether the listed version is newer. doInBackground
 * downloads the page and cuts out the text after a softwareVersion attribute. onPostExecute then
 * runs on the UI thread, reads the installed PackageInfo and compares the two with
 * compareVersions. A failed download ends with the latest-version label blanked.
 */
package com.galnovan.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.widget.TextView;

import com.galnovan.popdiary.R;
import com.galnovan.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlayVersionChecker extends AsyncTask<Void, Void, String> {

    private Context context;
    private TextView current_version;
    private TextView latest_version;

    public PlayVersionChecker(Context context, TextView current_version, TextView latest_version) {
        this.context = context;
        this.current_version = current_version;
        this.latest_version = latest_version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The running app's own package name is the one looked up.
        String packageName = context.getPackageName();
        return getMarketVersionFast(packageName);
    }

    @Override
    protected void onPostExecute(String remoteVersion) {
        // A null remoteVersion (network failure or tag not found) throws in compareVersions, and
        // the catch then blanks the latest-version label.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Shown as "versionName (versionCode)". The remote version is compared with
            // versionName number by number, so "1.10" ranks above "1.9" and "1.2.0" equals "1.2".
            String version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            current_version.setText(String.format(context.getString(R.string.update_08), version));
            if (compareVersions(remoteVersion, packageInfo.versionName) > 0) {
                latest_version.setText(context.getString(R.string.update_09));
            } else {
                latest_version.setText(context.getString(R.string.update_07));
            }
        } catch (Exception e) {
            e.printStackTrace();
            latest_version.setText("");
        }
        super.onPostExecute(remoteVersion);
    }

    /**
     * Compares the dotted numbers that start each version ("1.0 (1)" reads as 1.0) part by part as
     * numbers; a missing part counts as 0.
     */
    private static int compareVersions(String v1, String v2) {
        // Everything from the first character that is neither a digit nor a dot is dropped before
        // splitting. A listing with no leading digits, such as Varies, leaves an empty part, so
        // parseInt throws and onPostExecute blanks the label.
        String[] p1 = v1.replaceAll("[^0-9.].*", "").split("\\."), p2 = v2.replaceAll("[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int diff = Integer.compare(i < p1.length ? Integer.parseInt(p1[i]) : 0, i < p2.length ? Integer.parseInt(p2[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    /**
     * Alternative lookup with Jsoup. Returns the trimmed text of the first .contentStr element
     * whose itemprop is softwareVersion, or null when the fetch fails or no element matches.
     */
    private String getMarketVersion(String packageName) {
        try {
            String url = "https://market.android.com/details?id=" + packageName;
            Document doc = Jsoup.connect(url).get();
            Elements contents = doc.select(".contentStr");
            for(Element e : contents) {
                String itemProps = e.attr("itemprop");
                if (itemProps.equals("softwareVersion")) {
                    return e.text().trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getMarketVersionFast(String packageName) {
        StringBuilder sb = new StringBuilder();
        try {
            // The store URL prefix comes from the storePageUrl preference, with the Google Play
            // details URL as default, and the package name is appended to it.
            URL marketURL = new URL(Utils.pref.getString("storePageUrl", "https://play.google.com/store/apps/details?id=") + packageName);
            HttpURLConnection urlConnection = (HttpURLConnection) marketURL.openConnection();
            if (urlConnection == null) return null;
            urlConnection.setConnectTimeout(5000);
            // Caching is off, so each check fetches a fresh page.
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(false);

            try {
                // Any status other than 200 leaves the buffer empty, so no tag is found and null
                // is returned.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, so the tag is still found if the
                        // page broke it across lines.
                        sb.append(line);
                    }
                    bufferedReader.close();
                }
            } finally {
                // Also closes the reader's stream when reading fails.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String marketData = sb.toString();
        String versionTag = "softwareVersion\">";
        int versionTagIndex = marketData.indexOf(versionTag);

        String newVersion = null;

        if (versionTagIndex != -1) {
            int startVersionIndex = versionTagIndex + versionTag.length();
            // Within the 100 characters after the tag, keeps the text up to the next '<' and trims
            // it. For softwareVersion"> 2.3.1 </div> the slice is " 2.3.1 " and the result is
            // 2.3.1.
            String tmp = marketData.substring(startVersionIndex, startVersionIndex + 100);
            int endVersionIndex = tmp.indexOf("<");
            newVersion = tmp.substring(0, endVersionIndex).trim();
        }
        return newVersion;
    }
}
