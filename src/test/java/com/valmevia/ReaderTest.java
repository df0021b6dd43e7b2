package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityReader;
import com.valmevia.fragments.FragmentMyApps;
import com.valmevia.player.R;
import com.valmevia.server.ServerManager;
import com.valmevia.webview.JavascriptPostIntercept;
import com.valmevia.webview.MyWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	static final String BOOK = "http://localhost:1237/customdomain/";

	ActivityContainer container;
	FragmentMyApps myApps;
	ActivityReader reader;
	WebView page;
	MyWebViewClient client;
	JavascriptPostIntercept bridge;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
	}

	@After
	public void tearDown() {
		ServerManager.destroyInstance();
	}

	/** Logs in, downloads the book and taps it; a student goes straight to the reader */
	void openAsStudent(String identifier) {
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		myApps = AppTestSupport.waitForMyApps(container);
		BooksTest.download(myApps, identifier);
		BooksTest.tap(myApps, identifier);
		AlertDialog askToSync = ShadowAlertDialog.getLatestAlertDialog();
		if (askToSync != null && askToSync.isShowing()) {askToSync.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();}
		idleUntil("the reader to start", () -> shadowOf(container).peekNextStartedActivity() != null);
		reader = AppTestSupport.startNext(container, ActivityReader.class);
		page = reader.findViewById(R.id.webView);
		client = (MyWebViewClient) shadowOf(page).getWebViewClient();
		bridge = (JavascriptPostIntercept) shadowOf(page).getJavascriptInterface("interception");
	}

	/** What the page's request gets: the bridge first hands over method and body, as the page script does */
	String request(String method, String body, String url) throws Exception {
		if (method != null) {bridge.customAjax(method, body);}
		WebResourceResponse response = client.shouldInterceptRequest(page, url);
		return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String[]{connection.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	@Test
	public void theBookIsServedWithItsTypes() throws Exception {
		openAsStudent("LEN3");
		assertEquals(BOOK + "index.html", shadowOf(page).getLastLoadedUrl());
		String[] index = fetch("http://127.0.0.1:1237/customdomain/index.html");
		assertEquals("text/html", index[0]);
		assertTrue(index[1].contains("<h1>Lengua 3</h1>"));
		assertEquals("text/css", fetch("http://127.0.0.1:1237/customdomain/css/book.css")[0]);
	}

	@Test
	public void aBookOnAReaderIsServedUnderTheReader() throws Exception {
		openAsStudent("HIS1");
		assertTrue(fetch(BOOK + "index.html")[1].contains("<iframe src=\"sources/index.html\""));
		assertTrue(fetch(BOOK + "sources/index.html")[1].contains("<h1>Historia 1 ESO</h1>"));
	}

	static int count(String sql) {
		return SyncTest.count(sql);
	}

	@Test
	public void exerciseResultsAreSavedRegradedAndRead() throws Exception {
		openAsStudent("LEN3");
		String saved = request("POST", "{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-1\",\"unit_identifier\":\"UNIT-1\","
				+ "\"cmi\":\"cmi__score__raw=4&cmi__score__max=10\"}", BOOK + "api/exercise_results");
		assertTrue(saved, saved.contains("\"success\""));
		assertEquals(2, count("SELECT * FROM i2c_r_exercise_results WHERE item_identifier = 'EX-1'"));

		// a request without the bridge must not replay the last body
		request(null, null, BOOK + "api/exercise_results");
		assertEquals(2, count("SELECT * FROM i2c_r_exercise_results WHERE item_identifier = 'EX-1'"));

		String id;
		try (android.database.Cursor last = AppTestSupport.db().launchQuery("SELECT id FROM i2c_r_exercise_results WHERE score = 4")) {
			last.moveToFirst();
			id = last.getString(0);
		}
		String regraded = request("PUT", "{\"score\":\"8\",\"total\":\"10\",\"feedback\":\"Revisado\"}", BOOK + "api/exercise_results/" + id + "?method=put");
		assertTrue(regraded, regraded.contains("\"score\":\"8"));
		assertEquals(1, count("SELECT * FROM i2c_r_exercise_results WHERE score = 8 AND feedback = 'Revisado'"));

		String latest = request(null, null, BOOK + "api/exercise_results?method=get&package_identifier=LEN3&item_identifier=EX-1");
		assertTrue(latest, latest.contains("\"score\":\"8"));
		String lastTen = request(null, null, BOOK + "api/exercise_results?method=get&package_identifier=LEN3&limit=10&module=libro-digital");
		assertTrue(lastTen, lastTen.contains("EX-1"));
		String all = request(null, null, BOOK + "api/exercise_results?method=get&attempt=all&package_identifier=LEN3&item_identifier=EX-1&user_id=2");
		assertTrue(all, all.contains("\"score\":\"8") && all.contains("\"score\":\"7"));
	}

	@Test
	public void notesAreCreatedListedUpdatedAndDeleted() throws Exception {
		openAsStudent("LEN3");
		String created = request("POST", "{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-3\",\"parent_id\":\"\",\"parent_guid\":\"\","
				+ "\"data\":\"{\\\"text\\\":\\\"Mi nota\\\"}\",\"type\":\"note\",\"format\":\"json\",\"is_public\":\"0\"}", BOOK + "api/widgets");
		assertTrue(created, created.contains("Mi nota"));
		String guid;
		try (android.database.Cursor note = AppTestSupport.db().launchQuery("SELECT guid FROM i2c_r_widgets WHERE item_identifier = 'EX-3'")) {
			note.moveToFirst();
			guid = note.getString(0);
		}

		String byItem = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&item_identifier=EX-3");
		assertTrue(byItem, byItem.contains("Mi nota") && !byItem.contains("Repasar"));
		String byType = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&type=note");
		assertTrue(byType, byType.contains("Mi nota") && byType.contains("Repasar"));

		request("PUT", "{\"data\":\"{\\\"text\\\":\\\"Nota corregida\\\"}\",\"format\":\"json\",\"is_public\":\"1\"}", BOOK + "api/widgets/" + guid + "?method=put");
		assertEquals(1, count("SELECT * FROM i2c_r_widgets WHERE data LIKE '%Nota corregida%' AND is_public = 1"));

		request("DELETE", null, BOOK + "api/widgets/" + guid + "?method=delete");
		String afterDelete = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&item_identifier=EX-3");
		assertTrue(afterDelete, !afterDelete.contains("Nota corregida"));
	}
}
