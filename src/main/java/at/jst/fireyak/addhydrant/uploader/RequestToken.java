/*
 * Fetches an OAuth request token off the main thread, then opens the returned authorization
 * address in a browser, with a callback into the app's own fireyak scheme; on failure it logs and
 * cancels.
 */
package at.jst.fireyak.addhydrant.uploader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;

public class RequestToken extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "RequestToken";
	private final DefaultOAuthConsumer consumer;
	private final DefaultOAuthProvider provider;
	/**
	 * The provider sends the user back to this address after they authorize, carrying the
	 * verifier.
	 */
	private String CALLBACK_URL = "fireyak://token#";
	private String requesturl = "";
	private final Activity activity;

	public RequestToken(Activity activity, DefaultOAuthConsumer consumer, DefaultOAuthProvider provider) {
		this.activity = activity;
		this.consumer = consumer;
		this.provider = provider;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			requesturl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
		} catch (OAuthException e) {
			Log.e(TAG, "Could not retrieve request token", e);
			// Cancelling skips onPostExecute, so no browser opens with the empty requesturl.
			cancel(false);
		}
		return null;
	}

	@Override
	protected void onCancelled() {
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requesturl));
		activity.startActivity(intent);
	}


	

}
