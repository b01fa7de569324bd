/*
 * Runs the init request off the main thread and parses the answer. doInBackground builds a GET to
 * the init endpoint, puts the URL-encoded key in the query string and the device info string (the
 * first execute argument) in a header, reads the whole body into one string and parses it as a
 * JSON object. onPostExecute then passes that object to InitReady on the main thread. After any
 * exception the object passed is null.
 */
package com.quatadex.coronaads;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

// Asks the ad API for the app's placements and network settings, and hands the
// answer (null when the call failed) to its InitReady on the main thread.
class ApiInitTask extends AsyncTask<String, Void, JSONObject> {
    protected String apiKey = null;
    protected InitReady initReady = null;

    public ApiInitTask(String key, InitReady ready) {
        apiKey = key;
        initReady = ready;
    }

    protected JSONObject doInBackground(String... params) {
        String url = Constants.URLs.BASE + Constants.URLs.INIT;

        // This is read before the try, so executing the task with no argument throws here instead
        // of producing a null result.
        String deviceInfo = params[0];

        try {
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HashMap<String, String> getParams = new HashMap<String, String>();
            // The key is encoded here because getQueryString joins keys and values as given; for
            // example, "demo app" goes out as "demo+app".
            getParams.put("api_key", URLEncoder.encode(apiKey, "UTF-8"));

            url += "?" + Utils.getQueryString(getParams);
            HttpGet get = new HttpGet(url);
            get.setHeader(Constants.Headers.DEVICE_INFO, deviceInfo);
            get.setHeader("Content-Type", "application/x-www-form-urlencoded");

            HttpResponse httpResponse = httpClient.execute(get);

            String line = null;
            StringBuffer sb = new StringBuffer("");
            BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            try {
                // The lines are joined without their line breaks, which JSON parsing accepts
                // because a break can only fall between tokens.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                in.close();
            }

            // A body that is not a JSON object throws a JSONException, which the last catch takes,
            // so the result is null.
            return new JSONObject(sb.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Network I/O error - " + e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // This runs on the main thread, so InitReady and the listener it calls both see the result
        // there.
        initReady.onReady(result);
    }
}
