/*
 * Swaps the request token and the user's verifier for an OAuth access token off the main thread,
 * saves its token and secret in the default shared preferences, then has the activity upload.
 */
package at.jst.fireyak.addhydrant.uploader;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;

public class ReceiveToken extends AsyncTask<Void, Void, Void> {

	private final DefaultOAuthConsumer consumer;
	private final DefaultOAuthProvider provider;
	private final String verifier;
	private final UploadActivity activity;

	public ReceiveToken(UploadActivity activity, DefaultOAuthConsumer consumer, DefaultOAuthProvider provider, String verifier) {
		this.activity = activity;
		this.consumer = consumer;
		this.provider = provider;
		this.verifier = verifier;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		try {
			// Sets the access token on the consumer, which must be the one that fetched the
			// request token.
			provider.retrieveAccessToken(consumer, verifier);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putString("KEY_OSM_OAUTH_TOKEN", consumer.getToken());
			editor.putString("KEY_OSM_OAUTH_SECRET", consumer.getTokenSecret());
			editor.commit();

		} catch (OAuthException e) {
			// Cancelling makes AsyncTask call the empty onCancelled instead of onPostExecute, so
			// no upload starts.
			cancel(false);
		}
		return null;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.uploadToOsm();
	}

	

}
