/*
 * Sends one tracking GET to the beacon endpoint with the API key, the placement and an event name
 * such as found, delivery or not_found. The device-info header value is taken as the first execute
 * argument. The response body is read to the end and closed but not used, and errors are only
 * printed, so a failed beacon never reaches the caller.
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

class ApiBeaconTask extends AsyncTask<String, Void, Void> {
    protected String LOG_IDENT;

    protected String apiKey = null;
    protected String requestType = null;
    protected String placementId = null;

    public ApiBeaconTask(String key, String place, String type) {
        LOG_IDENT = "ApiBeaconTask";

        apiKey = key;
        requestType = type;
        placementId = place;
    }

    protected Void doInBackground(String... params) {
        String url = Constants.URLs.BASE + Constants.URLs.BEACON;

        // Callers must pass one argument; with none, this throws before the try block.
        String deviceInfo = params[0];

        try {
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            HashMap<String, String> getParams = new HashMap<String, String>();
            // Only the API key is URL-encoded here; placement and event go in as given.
            getParams.put("api_key", URLEncoder.encode(apiKey, "UTF-8"));
            getParams.put("placement", placementId);
            getParams.put("event", requestType);

            url += "?" + Utils.getQueryString(getParams);
            HttpGet get = new HttpGet(url);
	        get.setHeader(Constants.Headers.DEVICE_INFO, deviceInfo);
	        get.setHeader("Content-Type", "application/x-www-form-urlencoded");

            HttpResponse httpResponse = httpClient.execute(get);

            String line = null;
            StringBuffer sb = new StringBuffer("");
            String NL = System.getProperty("line.separator");
            // The body is drained and the stream closed even though its text is discarded.
            BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            try {
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
            } finally {
                in.close();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Network I/O error - "+ e);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void onPostExecute() {

	}
}
