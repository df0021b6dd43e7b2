/*
 * Full-screen activity that plays one video from the local HTTP server, named by a JSON string
 * passed in the intent extra "json". onCreate reads the file name from that JSON and builds a
 * localhost URL from the server's port, Configuration.DOMAIN and a sources folder. It then wires
 * listeners: playback starts once prepared, a MediaController is created on each video size change
 * and kept hidden in a dedicated frame, touches show it for three seconds, and completion, the
 * close button or the back key finish the activity. The close button and onDestroy both set
 * ActivityReader.ComeFromWidget to "media".
 */
package widgets;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valmevia.activities.ActivityReader;
import com.valmevia.configuration.Configuration;
import com.valmevia.player.R;
import com.valmevia.server.ServerManager;
import com.valmevia.tools.l;

import java.io.File;

import org.json.JSONObject;

public class MediaPlayer extends Activity {

	private VideoView videoView;
	private ImageButton btnClose;
	private MediaController mediaController;
	private String json;
	private String type;
	private RelativeLayout container;
	private int screenWidth;
	private int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_player);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;

		container = (RelativeLayout)findViewById(R.id.mediaContainer);
		videoView = (VideoView)findViewById(R.id.videoView1);
		btnClose = (ImageButton)findViewById(R.id.btn_close);

		try{
			// If the intent has no extras, this call throws, json stays null and readJson then
			// returns null.
			json = getIntent().getExtras().getString("json");
			l.i("json en mediaplayer: "+json);
		}catch(Exception e){
			l.e("Exception getting json: "+e);
			e.printStackTrace();
		}

		String fileName = readJson(json);
		String path = "http://localhost:" + ServerManager.getInstance().getPort() + File.separator + Configuration.DOMAIN + File.separator + "sources" + File.separator + fileName;                                    
		Uri video = Uri.parse(path);

		videoView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(video);
		videoView.setMediaController(mediaController);
		videoView.requestFocus();

		videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(android.media.MediaPlayer mp) {
					finish();
				}
		});

		videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					mp.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {

						@Override
						public void onVideoSizeChanged(android.media.MediaPlayer mp, int width,
								int height) {

							// Move the controller into the dedicated layout and keep it hidden until touched
							mediaController = new MediaController(MediaPlayer.this);
							videoView.setMediaController(mediaController);
							mediaController.setAnchorView(videoView);
							// setAnchorView attaches the controller to another parent, and a view
							// can have only one parent, so it has to be detached before it is
							// added to fl_controller.
							ViewGroup vg = (ViewGroup) mediaController.getParent();
							vg.removeView(mediaController);
							FrameLayout fl = (FrameLayout) findViewById(R.id.fl_controller);
							fl.addView(mediaController);
							mediaController.setVisibility(View.INVISIBLE);
						}
					});
					videoView.start();
				}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mediaController != null){
					mediaController.setVisibility(View.VISIBLE);

					// Each touch posts its own hide 3000 ms later on the UI thread; returning
					// false below lets the VideoView still handle the event.
					Handler handler = new Handler();                           
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mediaController.setVisibility(View.INVISIBLE);
						}
					}, 3000);
				}
				return false;
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				l.i("close media");
				ActivityReader.ComeFromWidget = "media"; 
				finish();
			}
		});

	}


	@Override
	protected void onPause(){
		if(videoView.isPlaying()){
			videoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		l.i("MediaPlayer onDestroy");

		// videoView is set to null after this, which is why the back-key handlers check it before
		// use.
		if(videoView != null)
		{
			videoView.stopPlayback();
			videoView.destroyDrawingCache();
			videoView.suspend();
			videoView = null;
		}
		
		ActivityReader.ComeFromWidget = "media";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		l.i("back pressed");
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(videoView != null){
				videoView.stopPlayback();
			}
			MediaPlayer.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		l.i("back pressed");
		if(videoView != null){
			videoView.stopPlayback();
		}
		MediaPlayer.this.finish();
	}

	/**
	 * Both "filename" and "type" must be present: if only "type" is missing, the filename already
	 * read is discarded and null is returned.
	 */
	private String readJson(String script){

		String fileName = null;
		try{
			JSONObject root = new JSONObject(script);
			fileName = root.getString("filename");
			type = root.getString("type");
		}catch(Exception e){
			fileName = null;
		}

		return fileName;
	}
}
