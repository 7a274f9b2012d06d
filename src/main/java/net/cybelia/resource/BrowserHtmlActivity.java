package net.cybelia.resource;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import net.cybelia.resource.util.ResourceUtils;

public class BrowserHtmlActivity extends BaseActivity {

	private static final String MIME_TYPE = "text/html";
	private static final String ENCODING = "utf-8";

	private String path;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		path = uri.getPath();
		webView = new WebView(this);
		setContentView(webView);

		new LoadHtmlAsyncTask().execute();
	}

	@SuppressWarnings("unchecked")
	public class LoadHtmlAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.home);
		}

		@Override
		protected String doInBackground(Void... data) {
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				// Loads the path string itself as HTML data; the loadUrl call right after replaces
				// it with the file's contents.
				webView.loadDataWithBaseURL(null, result,
						MIME_TYPE, ENCODING, "http://www.site.example");
				webView.loadUrl("file://" + result);
			} else {
				ResourceUtils.toast(BrowserHtmlActivity.this,
						R.string.dont_open_file);
				finish();
			}

			Dialog pd = getProgressDialog(R.string.home);
			if (pd != null && pd.isShowing()) {
				dismissDialog(R.string.home);
			}
		}
	}
}
