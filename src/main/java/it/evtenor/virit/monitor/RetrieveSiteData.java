/*
 * Fetches each given URI with one HTTP client on a background thread and joins every response line
 * into one string. Back on the main thread, it opens the malicious-URL dialog for the stored url
 * when that text contains both "iframe" and ".apk".
 */
package it.evtenor.virit.monitor;

import android.content.Context;
import android.os.AsyncTask;

import it.evtenor.virit.engine.WebEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RetrieveSiteData extends AsyncTask<String, Void, String> {

	Context context;
	String url;
	
	public RetrieveSiteData(Context context, String url) {
		this.context = context;
		this.url = url;
	}
	
	@Override
	public String doInBackground(String... uris) {
		StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    for (String uri : uris) {
		    HttpGet httpGet = new HttpGet(uri);
		    InputStream content = null;
		    try {
		      HttpResponse response = client.execute(httpGet);
		      content = response.getEntity().getContent();
		      BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		      String line;
		      // Line breaks are dropped, so consecutive lines are joined with no separator.
		      while ((line = reader.readLine()) != null) {
		        builder.append(line);
		      }
		    } catch (Exception e) {
		      // A failing URI keeps whatever was read before the exception, and the loop moves on
		      // to the next one.
		      e.printStackTrace();
		    } 
	    }
	    return builder.toString();
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// Both checks ignore case, so an empty result (every request failed) never opens the
		// dialog.
		if(result.toLowerCase().contains("iframe".toLowerCase()) && result.toLowerCase().contains(".apk".toLowerCase())) {
			WebEngine.launchMaliciousURLFoundDialog(context, url, "com.android.browser");
		}
	}
}
