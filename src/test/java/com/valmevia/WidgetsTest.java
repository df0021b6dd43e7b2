/*
 * Tests the book's widgets under Robolectric. One test drives a mind map from creation through
 * editing, saving, sync up, and reopening from the book. It works through a ReaderTest instance,
 * which opens a book as a student and sends requests to the book's local URLs, and builds each
 * Mindmap from the intent that such a request started. Another test checks that the video and
 * audio players receive URLs on the local server started by ServerManager. tearDown destroys the
 * ServerManager instance after each test, so a server started in one test is not carried into the
 * next.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valmevia.activities.ActivityReader;
import com.valmevia.player.R;
import com.valmevia.server.ServerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import widgets.AudioPlayer;
import widgets.MediaPlayer;
import widgets.Mindmap;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@After
	public void tearDown() {
		ServerManager.destroyInstance();
	}

	/**
	 * Sends a real tap, a down then an up 10 ms later at (5,5) inside the view, through
	 * dispatchTouchEvent, so that the view's touch handling runs, which performClick would skip.
	 */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
		view.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0);
		view.dispatchTouchEvent(up);
	}

	/**
	 * Boxes are the EditText children of the canvas in child order, so index i is the i-th box
	 * added while no earlier one has been removed.
	 */
	private static List<EditText> boxes(Mindmap map) {
		RelativeLayout canvas = map.findViewById(R.id.canvas);
		List<EditText> boxes = new ArrayList<EditText>();
		for (int i = 0; i < canvas.getChildCount(); i++) {
			if (canvas.getChildAt(i) instanceof EditText) {boxes.add((EditText) canvas.getChildAt(i));}
		}
		return boxes;
	}

	@Test
	public void aMindMapIsDrawnSavedSyncedUpAndReopenedFromTheBook() throws Exception {
		ReaderTest book = new ReaderTest();
		book.openAsStudent("LEN3");
		book.container.findViewById(R.id.valmeviaButton).performClick();
		// Confirms that the book's button opens a mind map; that intent is consumed here, and the
		// map under test comes from the createWidget request below.
		assertEquals(Mindmap.class.getName(), shadowOf(book.container).getNextStartedActivity().getComponent().getClassName());
		Application app = RuntimeEnvironment.getApplication();
		// createWidget with type mindmap and item EX-1 opens a new, empty map, built below from
		// the intent it started.
		book.request(null, null, ReaderTest.BOOK + "createWidget?type=mindmap&item_identifier=EX-1");
		Mindmap map = Robolectric.buildActivity(Mindmap.class, shadowOf(app).getNextStartedActivity()).setup().get();

		View canvas = map.findViewById(R.id.canvas);
		int[] shapes = {R.id.iv_rect, R.id.iv_rounded, R.id.iv_circle, R.id.iv_oval, R.id.iv_rect};
		int[] colours = {R.id.iv_white, R.id.iv_blue, R.id.iv_orange, R.id.iv_green, R.id.iv_black, R.id.iv_purple};
		// Five long presses on the canvas add five boxes; idling the main looper runs whatever the
		// presses queued before the boxes are counted.
		for (int i = 0; i < 5; i++) {canvas.performLongClick();}
		shadowOf(Looper.getMainLooper()).idle();
		List<EditText> boxes = boxes(map);
		assertEquals(5, boxes.size());
		// Box i gets shapes[i] and colours[i + 1], skipping colours[0]; so box 2 gets the circle
		// and the fourth colour, both checked in the saved data below.
		for (int i = 0; i < boxes.size(); i++) {
			touch(boxes.get(i));
			boxes.get(i).setText("idea " + i);
			map.findViewById(shapes[i]).performClick();
			map.findViewById(colours[i + 1]).performClick();
		}
		// connect 0-1 and 0-2, disconnect 0-2, delete box 3
		for (int[] link : new int[][]{{0, 1, R.id.iv_connect}, {0, 2, R.id.iv_connect}, {0, 2, R.id.iv_disconnect}}) {
			// Each link is a tap on the first box, a button click, then a tap on the second box.
			// After all three, only the 0-1 connection is left, and deleting box 3 leaves four
			// boxes: hence 4 boxs and 1 conn below.
			touch(boxes.get(link[0]));
			map.findViewById(link[2]).performClick();
			touch(boxes.get(link[1]));
		}
		touch(boxes.get(3));
		map.findViewById(R.id.iv_delete).performClick();

		// The save must fall in a later second than the login sync to go up on the next sync.
		SyncTest.sleepPastTheLastSync();
		((EditText) map.findViewById(R.id.et_title)).setText("Mapa de verbos");
		map.findViewById(R.id.tb_private).performClick();
		map.findViewById(R.id.btn_guardar).performClick();

		JSONObject data;
		String guid;
		// The saved data is JSON with a title, boxs keyed by "b" plus the EditText's view id, and
		// conn keyed by index from "0".
		try (Cursor row = AppTestSupport.db().launchQuery("SELECT * FROM i2c_r_widgets WHERE type = 'mindmap'")) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			data = new JSONObject(row.getString(row.getColumnIndex("data")));
			guid = row.getString(row.getColumnIndex("guid"));
			assertEquals("1", row.getString(row.getColumnIndex("is_public")));
		}
		assertEquals("Mapa de verbos", data.getString("title"));
		assertEquals(4, data.getJSONObject("boxs").length());
		assertEquals(1, data.getJSONObject("conn").length());
		// Because box keys embed the view id, a view on screen can be matched to its entry in the
		// saved JSON.
		String firstBox = "b" + boxes.get(0).getId();
		assertEquals("circle", data.getJSONObject("boxs").getJSONObject("b" + boxes.get(2).getId()).getString("type"));
		assertEquals("#a1cf64", data.getJSONObject("boxs").getJSONObject("b" + boxes.get(2).getId()).getString("background"));
		// The only connection left, at key "0", must name box 0.
		assertTrue(data.getJSONObject("conn").getJSONObject("0").toString().contains(firstBox));

		// No sync button is pressed, so the save itself must lead to a sync up; the wait lasts
		// until the server holds a row with the saved guid.
		idleUntil("the sync up", () -> {
			for (Map<String, String> row : AppTestSupport.stub().rows("i2c_r_widgets")) {
				if (row.get("guid").equals(guid)) {return true;}
			}
			return false;
		});

		// saving again updates the same row
		touch(boxes.get(0));
		boxes.get(0).setText("idea cambiada");
		map.findViewById(R.id.btn_guardar).performClick();
		// The changed text of box 0 must reach the saved data of the map.
		assertEquals(1, SyncTest.count("SELECT * FROM i2c_r_widgets WHERE type = 'mindmap' AND data LIKE '%idea cambiada%'"));

		// Leaving the map records the widget type and the map's guid in ActivityReader's static
		// fields, and finishes the map.
		map.findViewById(R.id.btn_salir).performClick();
		assertEquals("mindmap", ActivityReader.ComeFromWidget);
		assertEquals(guid, ActivityReader.MindmapGuid);
		assertTrue(map.isFinishing());

		// opened again from the book as the page asks for it: every box comes back, the circle with
		// a height, and a new box takes an id of its own, so that a save keeps all of them
		String list = book.request(null, null, ReaderTest.BOOK + "api/widgets?method=get&package_identifier=LEN3&item_identifier=EX-1&type=mindmap");
		book.request("POST", new JSONObject(list).getJSONObject("data").getJSONArray("widgets").getJSONObject(0).toString(), ReaderTest.BOOK + "openWidget");
		Mindmap again = Robolectric.buildActivity(Mindmap.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(4, boxes(again).size());
		// The box is looked up by the id it had before saving, so reopening must restore the ids
		// and not just the text.
		EditText circle = again.findViewById(boxes.get(2).getId());
		assertEquals("idea 2", circle.getText().toString());
		assertTrue(circle.getHeight() > 0);
		// One more long press adds a box to the four restored ones; 4 + 1 = 5 saved boxes prove
		// that the new id did not replace a restored box.
		again.findViewById(R.id.canvas).performLongClick();
		((EditText) again.findViewById(R.id.et_title)).setText("Mapa repasado");
		again.findViewById(R.id.btn_guardar).performClick();
		try (Cursor row = AppTestSupport.db().launchQuery("SELECT data FROM i2c_r_widgets WHERE type = 'mindmap' AND data LIKE '%Mapa repasado%'")) {
			assertEquals(1, row.getCount());
			row.moveToFirst();
			assertEquals(5, new JSONObject(row.getString(0)).getJSONObject("boxs").length());
		}

		// a map whose saved data lost its links: the work on it is saved as a map of its own
		book.request("POST", "{\"type\":\"mindmap\",\"is_owned\":\"1\",\"data\":\"{}\"}", ReaderTest.BOOK + "openWidget");
		Mindmap damaged = Robolectric.buildActivity(Mindmap.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((EditText) damaged.findViewById(R.id.et_title)).setText("Mapa rescatado");
		damaged.findViewById(R.id.btn_guardar).performClick();
		assertEquals(1, SyncTest.count("SELECT * FROM i2c_r_widgets WHERE type = 'mindmap' AND data LIKE '%Mapa rescatado%'"));
	}

	@Test
	public void playersAreGivenTheBookFileThroughTheLocalServer() {
		// init starts the local server that the players' URLs point at; tearDown destroys it
		// again.
		ServerManager.getInstance().init();
		String json = "{\"type\":\"video\",\"filename\":\"clip.mp4\"}";
		MediaPlayer video = Robolectric.buildActivity(MediaPlayer.class, new Intent().putExtra("json", json)).setup().get();
		VideoView view = video.findViewById(R.id.videoView1);
		// A null URI from the shadow is kept as null, so a missing URI fails the equality check
		// instead of throwing inside Uri.parse.
		assertEquals(Uri.parse("http://localhost:1237/customdomain/sources/clip.mp4"), shadowOf(view).getVideoURIString() == null
				? null : Uri.parse(shadowOf(view).getVideoURIString()));
		video.findViewById(R.id.btn_close).performClick();
		assertEquals("media", ActivityReader.ComeFromWidget);

		DataSource book = DataSource.toDataSource("http://localhost:1237/customdomain/sources/cuento.mp3");
		// MediaInfo(1000, 0) gives the expected source a 1000 ms duration and no preparation
		// delay, so the shadow player can prepare it. The create listener collects every shadow
		// player, so the first one's data source can be checked.
		ShadowMediaPlayer.addMediaInfo(book, new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AudioPlayer audio = Robolectric.buildActivity(AudioPlayer.class, new Intent().putExtra("json", "{\"type\":\"audio\",\"filename\":\"cuento.mp3\"}")).setup().get();
		assertEquals(book, players.get(0).getDataSource());
		// isReallyPlaying turns true only once the shadow player has been prepared and started.
		idleUntil("the audio to play", () -> players.get(0).isReallyPlaying());
		audio.finish();
	}
}
