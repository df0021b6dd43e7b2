/*
 * Opens downloaded books in ActivityReader and drives the reader's local web layer. Page requests
 * go to MyWebViewClient.shouldInterceptRequest, and the method and body of POST, PUT and DELETE
 * calls are first handed to the JavascriptPostIntercept bridge registered as "interception".
 * openAsStudent logs in, downloads and taps a book, declines a sync prompt if one shows and starts
 * the reader, filling the fields the tests share. request then plays the page's part against that
 * client, and fetch reads files over plain HTTP from the BOOK address. Results are checked both in
 * the JSON answers and in database rows, and ServerManager.destroyInstance runs after each test
 * and between the teacher test's two rounds.
 */
package com.valmevia;

import static com.valmevia.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.valmevia.activities.ActivityContainer;
import com.valmevia.activities.ActivityGroupList;
import com.valmevia.configuration.Configuration;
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

import widgets.AudioPlayer;
import widgets.MediaPlayer;
import widgets.Mindmap;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * The reader loads the book under this base; fetch reaches the same port through both
	 * localhost and 127.0.0.1.
	 */
	static final String BOOK = "http://localhost:1237/customdomain/";

	/**
	 * These fields are set by openAsStudent, or by the teacher test, and request relies on page,
	 * client and bridge being filled.
	 */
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
		// Runs after every test so that the next test does not meet the ServerManager instance
		// this one created.
		ServerManager.destroyInstance();
	}

	/** Logs in, downloads the book and taps it; a student goes straight to the reader */
	void openAsStudent(String identifier) {
		container = AppTestSupport.logIn("alumno@colegio.test", "cuaderno-azul");
		myApps = AppTestSupport.waitForMyApps(container);
		BooksTest.download(myApps, identifier);
		BooksTest.tap(myApps, identifier);
		AlertDialog askToSync = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping may ask whether to sync first, and the negative button declines it; the prompt
		// may be absent or already closed, hence both checks.
		if (askToSync != null && askToSync.isShowing()) {askToSync.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();}
		// The reader starts only after this wait, so startNext finds it as the container's next
		// started activity.
		idleUntil("the reader to start", () -> shadowOf(container).peekNextStartedActivity() != null);
		reader = AppTestSupport.startNext(container, ActivityReader.class);
		page = reader.findViewById(R.id.webView);
		client = (MyWebViewClient) shadowOf(page).getWebViewClient();
		// This is the object the reader registered under the name "interception", which the page
		// script calls before its requests.
		bridge = (JavascriptPostIntercept) shadowOf(page).getJavascriptInterface("interception");
	}

	/** What the page's request gets: the bridge first hands over method and body, as the page script does */
	String request(String method, String body, String url) throws Exception {
		// customAjax records the method and body for the next intercepted request; a null method
		// sends a bare request, as a GET or a page load would.
		if (method != null) {bridge.customAjax(method, body);}
		WebResourceResponse response = client.shouldInterceptRequest(page, url);
		// A null response means the client let the request through to the WebView; otherwise the
		// whole body is read as UTF-8 text.
		return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			// Returns the content type at [0] and the body at [1]; try-with-resources closes the
			// stream.
			return new String[]{connection.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	@Test
	public void theBookIsServedWithItsTypes() throws Exception {
		openAsStudent("LEN3");
		assertEquals(BOOK + "index.html", shadowOf(page).getLastLoadedUrl());
		String[] index = fetch("http://127.0.0.1:1237/customdomain/index.html");
		// Files are served with a type taken from their extension, text/html for index.html and
		// text/css for the stylesheet.
		assertEquals("text/html", index[0]);
		assertTrue(index[1].contains("<h1>Lengua 3</h1>"));
		assertEquals("text/css", fetch("http://127.0.0.1:1237/customdomain/css/book.css")[0]);
	}

	@Test
	public void aBookOnAReaderIsServedUnderTheReader() throws Exception {
		openAsStudent("HIS1");
		// HIS1's outer index only embeds sources/index.html in an iframe, and the inner page is
		// served under the same base.
		assertTrue(fetch(BOOK + "index.html")[1].contains("<iframe src=\"sources/index.html\""));
		assertTrue(fetch(BOOK + "sources/index.html")[1].contains("<h1>Historia 1 ESO</h1>"));
	}

	static int count(String sql) {
		return SyncTest.count(sql);
	}

	/** The first column of the first row */
	static String first(String sql) {
		// Callers rely on the query returning at least one row, since only the first row is read.
		try (android.database.Cursor row = AppTestSupport.db().launchQuery(sql)) {
			row.moveToFirst();
			return row.getString(0);
		}
	}

	@Test
	public void exerciseResultsAreSavedRegradedAndRead() throws Exception {
		openAsStudent("LEN3");
		String saved = request("POST", "{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-1\",\"unit_identifier\":\"UNIT-1\","
				+ "\"cmi\":\"cmi__score__raw=4&cmi__score__max=10\"}", BOOK + "api/exercise_results");
		assertTrue(saved, saved.contains("\"success\""));
		// The count is 2, not 1, because a row for EX-1 already exists: the attempt=all query
		// below also returns a score of 7.
		assertEquals(2, count("SELECT * FROM i2c_r_exercise_results WHERE item_identifier = 'EX-1'"));

		// a request without the bridge must not replay the last body
		request(null, null, BOOK + "api/exercise_results");
		// Still 2, so the bare request added no row.
		assertEquals(2, count("SELECT * FROM i2c_r_exercise_results WHERE item_identifier = 'EX-1'"));

		// The score-4 row is the one saved above from cmi__score__raw=4; its id goes into the PUT
		// path, which also carries ?method=put.
		String id = first("SELECT id FROM i2c_r_exercise_results WHERE score = 4");
		String regraded = request("PUT", "{\"score\":\"8\",\"total\":\"10\",\"feedback\":\"Revisado\"}", BOOK + "api/exercise_results/" + id + "?method=put");
		assertTrue(regraded, regraded.contains("\"score\":\"8"));
		assertEquals(1, count("SELECT * FROM i2c_r_exercise_results WHERE score = 8 AND feedback = 'Revisado'"));

		// Three forms of GET: the latest result for one item, the last ten of a package for a
		// module, and every attempt of user_id 2, which must contain both the regraded 8 and the
		// earlier 7.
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
		// The note's data is itself a JSON string nested inside the body, hence the doubled
		// escapes; its guid, read back from i2c_r_widgets, names the note in the PUT and DELETE
		// paths.
		String created = request("POST", "{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-3\",\"parent_id\":\"\",\"parent_guid\":\"\","
				+ "\"data\":\"{\\\"text\\\":\\\"Mi nota\\\"}\",\"type\":\"note\",\"format\":\"json\",\"is_public\":\"0\"}", BOOK + "api/widgets");
		assertTrue(created, created.contains("Mi nota"));
		String guid = first("SELECT guid FROM i2c_r_widgets WHERE item_identifier = 'EX-3'");

		String byItem = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&item_identifier=EX-3");
		// The item filter returns only this note, while type=note also brings the note containing
		// Repasar, which belongs to some other item.
		assertTrue(byItem, byItem.contains("Mi nota") && !byItem.contains("Repasar"));
		String byType = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&type=note");
		assertTrue(byType, byType.contains("Mi nota") && byType.contains("Repasar"));

		request("PUT", "{\"data\":\"{\\\"text\\\":\\\"Nota corregida\\\"}\",\"format\":\"json\",\"is_public\":\"1\"}", BOOK + "api/widgets/" + guid + "?method=put");
		// The update replaces the text and turns is_public from 0 to 1.
		assertEquals(1, count("SELECT * FROM i2c_r_widgets WHERE data LIKE '%Nota corregida%' AND is_public = 1"));

		request("DELETE", null, BOOK + "api/widgets/" + guid + "?method=delete");
		String afterDelete = request(null, null, BOOK + "api/widgets?method=get&package_identifier=LEN3&item_identifier=EX-3");
		assertTrue(afterDelete, !afterDelete.contains("Nota corregida"));
	}

	@Test
	public void aNoteGetsAnAttachedFileThatOpens() throws Exception {
		openAsStudent("LEN3");
		// Requesting openFileChooser makes the reader start a chooser for result; answering it
		// with a file Uri stores that file's path in Configuration.PATH_FOR_FILE_NOTE, which the
		// next note POST uses.
		request(null, null, BOOK + "openFileChooser");
		Intent chooser = shadowOf(reader).getNextStartedActivityForResult().intent;
		File pdf = new File(Environment.getExternalStorageDirectory(), "Download/tarea.pdf");
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4 tarea".getBytes(StandardCharsets.UTF_8));
		shadowOf(reader).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		assertEquals(pdf.getPath(), Configuration.PATH_FOR_FILE_NOTE);

		String note = "{\"package_identifier\":\"LEN3\",\"item_identifier\":\"EX-4\",\"parent_id\":\"\",\"parent_guid\":\"\","
				+ "\"data\":\"{}\",\"type\":\"note\",\"format\":\"json\",\"is_public\":\"0\"}";
		request("POST", note, BOOK + "api/widgets");
		// Posting a note while a path is set attaches the file: a success toast, and a copy with
		// the same name under PATH_STORAGE_NOTEFILES.
		assertEquals(AppTestSupport.text(R.string.file_attached_succes), ShadowToast.getTextOfLatestToast());
		File copy = new File(Environment.getExternalStorageDirectory(), Configuration.PATH_STORAGE_NOTEFILES + "tarea.pdf");
		assertTrue(copy.exists());
		// The note is found through its file column; a GET on widget_uploads with its guid starts
		// an ACTION_VIEW intent on the copy, not on the file in Download.
		String guid = first("SELECT guid FROM i2c_r_widgets WHERE file = 'tarea.pdf'");
		request(null, null, BOOK + "api/widget_uploads/" + guid + "?method=get");
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(copy.getPath(), view.getData().getPath());

		// files over the size limit, or of other types, are refused
		File big = new File(pdf.getParentFile(), "grande.pdf");
		Files.write(big.toPath(), new byte[300000]);
		// Setting PATH_FOR_FILE_NOTE directly bypasses the chooser for this post and for the next
		// one.
		Configuration.PATH_FOR_FILE_NOTE = big.getPath();
		request("POST", note, BOOK + "api/widgets");
		assertEquals(AppTestSupport.text(R.string.error_file_too_large), ShadowToast.getTextOfLatestToast());
		File program = new File(pdf.getParentFile(), "juego.exe");
		Files.write(program.toPath(), new byte[10]);
		Configuration.PATH_FOR_FILE_NOTE = program.getPath();
		// A small file is still refused when its extension is not allowed, with
		// error_file_not_allowed.
		request("POST", note, BOOK + "api/widgets");
		assertEquals(AppTestSupport.text(R.string.error_file_not_allowed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statisticsPeopleAndAvatarsOfAStudent() throws Exception {
		openAsStudent("LEN3");
		// The student's statistics include UNIT-1, and group 51 answers with its name 3º A.
		String stats = request(null, null, BOOK + "api/user_stats?method=get&module=libro-digital");
		assertTrue(stats, stats.contains("UNIT-1"));
		String group = request(null, null, BOOK + "api/groups/51");
		assertTrue(group, group.contains("3º A"));
		// with no group chosen the page still gets an answer: nobody
		assertEquals("{\"status\":\"success\",\"data\":{\"users\":[]}}", request(null, null, BOOK + "api/users_group?method=get"));
		// Avatars under customAvatarWeb are answered by the client with a non-empty image body.
		WebResourceResponse avatar = client.shouldInterceptRequest(page, BOOK + "customAvatarWeb/student.png");
		assertTrue(avatar.getData().readAllBytes().length > 0);
	}

	@Test
	public void nativeWidgetsAreListedAndStarted() throws Exception {
		openAsStudent("LEN3");
		String types = request(null, null, BOOK + "getNativeWidgets");
		// getNativeWidgets lists the three native types, and createWidget passes item_identifier
		// on to Mindmap as the itemId extra.
		assertTrue(types, types.contains("mindmap") && types.contains("video") && types.contains("audio"));
		Application app = RuntimeEnvironment.getApplication();

		request(null, null, BOOK + "createWidget?type=mindmap&item_identifier=EX-1");
		// Widget activities are looked up on the Application's shadow rather than the reader's.
		Intent mindmap = shadowOf(app).getNextStartedActivity();
		assertEquals(Mindmap.class.getName(), mindmap.getComponent().getClassName());
		assertEquals("EX-1", mindmap.getStringExtra("itemId"));

		// Each row pairs a widget type with the activity it must open; the posted JSON is expected
		// unchanged in that activity's json extra.
		String[][] opened = {{"video", MediaPlayer.class.getName()}, {"audio", AudioPlayer.class.getName()}, {"mindmap", Mindmap.class.getName()}};
		for (String[] widget : opened) {
			String json = "{\"type\":\"" + widget[0] + "\",\"filename\":\"clip\"}";
			request("POST", json, BOOK + "openWidget");
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(widget[1], started.getComponent().getClassName());
			assertEquals(json, started.getStringExtra("json"));
		}
	}

	@Test
	public void exitClosesTheReaderAndTheLibraryOffersTheBookSyncOnce() throws Exception {
		openAsStudent("LEN3");
		request(null, null, BOOK + "api/exit");
		// api/exit finishes the reader and sets Configuration.comeFromReader for the library
		// screen.
		assertTrue(reader.isFinishing());
		assertTrue(Configuration.comeFromReader);

		AppTestSupport.setOnline(false);
		AppTestSupport.container.pause().resume().postResume();
		// The first resume, made offline, clears comeFromReader, so the later online resume offers
		// nothing and no dialog appears after the reset; this is what makes the offer happen only
		// once.
		assertFalse(Configuration.comeFromReader);
		AppTestSupport.setOnline(true);
		ShadowAlertDialog.reset();
		AppTestSupport.container.pause().resume().postResume();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void teacherChoosesAGroupAndNoGroupClearsIt() throws Exception {
		container = AppTestSupport.logIn("profesora@colegio.test", "pizarra-verde");
		myApps = AppTestSupport.waitForMyApps(container);
		BooksTest.download(myApps, "MAT3");
		// Two rounds on MAT3: choice 1 picks the child at index 1 of the group list, and choice 0
		// picks the one at index 0, which leaves no group chosen.
		for (int choice : new int[]{1, 0}) {
			BooksTest.tap(myApps, "MAT3");
			AlertDialog askToSync = ShadowAlertDialog.getLatestAlertDialog();
			if (askToSync != null && askToSync.isShowing()) {askToSync.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();}
			// A teacher gets ActivityGroupList before the reader; its intent is peeked here so
			// that it can be answered after startNext has consumed it.
			idleUntil("the group list", () -> shadowOf(container).peekNextStartedActivity() != null);
			Intent listIntent = shadowOf(container).peekNextStartedActivity();
			ActivityGroupList groups = AppTestSupport.startNext(container, ActivityGroupList.class);
			((LinearLayout) groups.findViewById(R.id.ll_groups_list)).getChildAt(choice).performClick();
			// The list's result code and result intent are passed back to the container as the
			// answer to listIntent, after which the reader starts.
			shadowOf(container).receiveResult(listIntent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
			reader = AppTestSupport.startNext(container, ActivityReader.class);
			page = reader.findViewById(R.id.webView);
			client = (MyWebViewClient) shadowOf(page).getWebViewClient();
			String people = request(null, null, BOOK + "api/users_group?method=get");
			// Asks for the notes of group g-3a-0051 whichever choice was made.
			String notes = request(null, null, BOOK + "api/widgets?method=get&package_identifier=MAT3&group_guid=g-3a-0051");
			if (choice == 1) {
				// With a group chosen, both students are listed, the guid u-student-0002 maps to
				// id 2, the group's note is returned, only one student solved EX-1, and
				// group_stats answers.
				assertTrue(people, people.contains("alumno@colegio.test") && people.contains("alumna@colegio.test"));
				assertEquals("2", ActivityReader.hmUsersGuidUsersId.get("u-student-0002"));
				assertTrue(notes, notes.contains("Duda sobre las sumas"));
				String solvers = request(null, null, BOOK + "api/users_group?method=get&item_identifier=EX-1&package_identifier=LEN3");
				assertTrue(solvers, solvers.contains("alumno@colegio.test") && !solvers.contains("alumna@colegio.test"));
				String stats = request(null, null, BOOK + "api/group_stats?method=get&package_identifier=MAT3");
				assertTrue(stats, stats.contains("group_stats"));
			} else {
				// With no group, the users list is empty and the guid mapping no longer holds the
				// student.
				assertEquals("{\"status\":\"success\",\"data\":{\"users\":[]}}", people);
				assertFalse(ActivityReader.hmUsersGuidUsersId.containsKey("u-student-0002"));
			}
			// Exiting and destroying the server end the round, so the second tap starts with no
			// reader and no server.
			request(null, null, BOOK + "api/exit");
			ServerManager.destroyInstance();
		}
	}
}
