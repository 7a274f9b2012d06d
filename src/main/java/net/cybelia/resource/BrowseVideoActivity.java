/*
 * Plays a video file, whose path comes from the Intent's data URI, in a VideoView with standard
 * media controls. A progress dialog shown at creation is closed by the prepared listener once the
 * player is ready, and a toast is shown when playback completes.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.cybelia.resource.util.ResourceUtils;

public class BrowseVideoActivity extends BaseActivity {

	private VideoView videoView;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		path = uri.getPath();

		videoView = (VideoView) this.findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		// Shown before playback starts; onPrepared dismisses it when the player is ready.
		showDialog(R.string.home);
		videoView.setOnPreparedListener(onPreparedListener);
		videoView.setOnCompletionListener(onCompletionListener);

		// Without a path the screen shows a toast and closes without playing.
		if (path == null) {
			ResourceUtils.toast(this, R.string.dont_has_file);
			finish();
		} else {
			videoView.setVideoPath(path);
			videoView.start();
		}
	}

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Dialog pd = getProgressDialog(R.string.home);
			if (pd != null && pd.isShowing()) {
				dismissDialog(R.string.home);
			}
		}
	};

	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			ResourceUtils.toast(BrowseVideoActivity.this,
					R.string.player_finish);
		}
	};
}
