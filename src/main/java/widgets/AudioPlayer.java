/*
 * Plays one audio file from the open package through the local server. onCreate reads "filename"
 * from the JSON in the "json" extra, builds a localhost URL into the package's sources folder and
 * prepares a MediaPlayer off the UI thread. When the player is ready, it starts playback and moves
 * the MediaController into fl_audio_controller. The activity itself is the controller's
 * MediaPlayerControl and forwards each control call to the player. When playback completes the
 * activity finishes, and onDestroy releases the player and sets ActivityReader.ComeFromWidget to
 * "audio".
 */
package widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.valmevia.activities.ActivityReader;
import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.l;

import java.io.File;

import org.json.JSONObject;

/**
 * Reproduce el audio del extra "json" (su "filename") desde las fuentes del paquete, a traves del
 * servidor local, con los controles en fl_audio_controller.
 */
public class AudioPlayer extends Activity implements MediaController.MediaPlayerControl {

	private android.media.MediaPlayer player;
	private MediaController mediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		// Stays null when the extra or its "filename" cannot be read; the exception is only
		// logged.
		String fileName = null;
		try {
			fileName = new JSONObject(getIntent().getExtras().getString("json")).getString("filename");
		} catch (Exception e) {
			l.e("Exception getting json: " + e);
		}
		String path = "http://localhost:" + ServerManager.getInstance().getPort() + File.separator + Configuration.DOMAIN + File.separator + "sources" + File.separator + fileName;

		mediaController = new MediaController(this);
		mediaController.setMediaPlayer(this);
		// The anchor is set before prepare, so the controller has a view to attach to.
		mediaController.setAnchorView(findViewById(R.id.rl_audio_main));
		player = new android.media.MediaPlayer();
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				mp.start();
				// Los controles quedan fijos en su marco, en vez de flotar sobre la pantalla
				ViewGroup parent = (ViewGroup) mediaController.getParent();
				// A view can have only one parent, and addView throws if the controller is still
				// attached elsewhere.
				if (parent != null) {parent.removeView(mediaController);}
				((FrameLayout) findViewById(R.id.fl_audio_controller)).addView(mediaController);
				mediaController.setVisibility(View.VISIBLE);
			}
		});
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				finish();
			}
		});
		try {
			player.setDataSource(path);
			// Preparing does not block the UI thread; onPrepared runs once the stream is ready.
			player.prepareAsync();
		} catch (Exception e) {
			l.e("AudioPlayer " + e.toString());
		}
	}//onCreate

	@Override
	protected void onPause() {
		// The check keeps pause from being called on a player that is not playing.
		if (player.isPlaying()) {player.pause();}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player cannot be used after release; ComeFromWidget is set for ActivityReader to
		// read when it is shown again.
		player.release();
		ActivityReader.ComeFromWidget = "audio";
	}

	@Override public void start() {player.start();}
	@Override public void pause() {player.pause();}
	@Override public int getDuration() {return player.getDuration();}
	@Override public int getCurrentPosition() {return player.getCurrentPosition();}
	@Override public void seekTo(int position) {player.seekTo(position);}
	@Override public boolean isPlaying() {return player.isPlaying();}
	/**
	 * Buffer progress is not tracked, so the controller shows no buffered part.
	 */
	@Override public int getBufferPercentage() {return 0;}
	@Override public boolean canPause() {return true;}
	@Override public boolean canSeekBackward() {return true;}
	@Override public boolean canSeekForward() {return true;}
	@Override public int getAudioSessionId() {return player.getAudioSessionId();}
}
