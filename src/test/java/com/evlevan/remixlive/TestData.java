package com.evlevan.remixlive;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.database.RLContentProvider;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.news.NewsFeedManager;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.service.RLEngineService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data: sample pack folders as the importer reads them (pack json, session json, samples/ with a json and a
 * generated wav for each sample)
 */
public final class TestData {

	public static final int SAMPLE_RATE = 44100;

	/**
	 * This is a concurrent map because background threads read it when they open connections while
	 * a test adds urls. Its emptiness also tells whether the factory is installed yet.
	 */
	private static final Map<String, String> servedUrls = new ConcurrentHashMap<>();

	/**
	 * An RSS 2.0 news feed: items dated Aug 1 (Welcome), Sep 9 (New pack), none (Undated), Sep 1 2019 (Update)
	 */
	public static final String NEWS_FEED = "<?xml version=\"1.0\"?>"
			+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
			+ "<title>News</title><link>http://news.example</link><lastBuildDate>Tue, 10 Sep 2019 08:30:00 +0000</lastBuildDate>"
			+ "<item><title>Welcome</title><link>http://news.example/welcome</link><pubDate>Thu, 1 Aug 2019 12:00:00 GMT</pubDate></item>"
			+ "<item><title>New pack</title><link>http://news.example/new-pack</link><pubDate>Mon, 09 Sep 2019 10:00:00 +0000</pubDate>"
			+ "<content:encoded><![CDATA[<p>Hi</p>]]></content:encoded></item>"
			+ "<item><title>Undated</title><link>http://news.example/undated</link></item>"
			+ "<item><title>Update</title><link>http://news.example/update</link><pubDate>Sun, 1 Sep 2019 12:00:00 GMT</pubDate></item>"
			+ "</channel></rss>";

	/**
	 * Holds NewsFeedManager's own URL, read on the first call only, so null restores it however
	 * many feeds were set in between.
	 */
	private static String newsFeedUrl;

	/**
	 * Writes packDir/name.json (one session of cols x rows, 120 bpm, key C) and packDir/session.json with a loop grid
	 * and a drum grid.
	 *
	 * @param loopSamples sample names (without extension) of the loop grid pads in pad order, null for an empty pad
	 * @param drumSamples same for the drum grid
	 * @return packDir
	 */
	public static File writePack(File packDir, String name, int cols, int rows, String[] loopSamples, String[] drumSamples) throws IOException, JSONException {
		// mkdirs also creates packDir, which the pack json below is written into.
		File samplesDir = new File(packDir, "samples");
		samplesDir.mkdirs();
		JSONObject pack = new JSONObject()
				.put("name", name).put("short_description", "short").put("long_description", "long")
				.put("author", "Test Author").put("author_url", "http://author.example").put("copyright", "(c)")
				.put("about_this_bank_url", "").put("audio_preview_url", "").put("key", "C").put("bpm", 120)
				.put("quantize", 4).put("drumQuantize", 1).put("user", 0)
				.put("sessions", new JSONArray().put("session.json"));
		write(new File(packDir, name + ".json"), pack);

		JSONArray tracks = new JSONArray();
		// One track per column.
		for (int col = 0; col < cols; col++) {
			tracks.put(new JSONObject().put("col", col).put("level", 0.8).put("filter", 0).put("effect_name", "Delay")
					.put("effect_x", 0.5).put("effect_y", 0.5).put("effect_lock", false));
		}
		JSONObject session = new JSONObject().put("row_number", rows).put("column_number", cols)
				.put("effect_name", "Reverb").put("effect_x", 0.2).put("effect_y", 0.3).put("effect_lock", 0)
				.put("tracks", tracks)
				.put("grids", new JSONArray().put(grid(0, cols, loopSamples)).put(grid(1, cols, drumSamples)));
		write(new File(packDir, "session.json"), session);

		// A sample used on several pads, or in both grids, gets one wav and one json. The files
		// are written in first-use order.
		Set<String> samples = new LinkedHashSet<>();
		for (String[] gridSamples : new String[][]{loopSamples, drumSamples}) {
			for (String sample : gridSamples) {
				if (sample != null) {
					samples.add(sample);
				}
			}
		}
		for (String sample : samples) {
			// The 0.5 s of audio matches the duration written in its json.
			writeWav(new File(samplesDir, sample + ".wav"), 0.5f);
			write(new File(samplesDir, sample + ".json"), new JSONObject().put("displayName", sample).put("duration", 0.5)
					.put("bpm", 120).put("beats", 1).put("type", "drum").put("instrumentId", 1).put("key", "Am")
					.put("start", 0).put("end", 1).put("attack", 0).put("decay", 0.5).put("sustain", 1).put("releas", 0));
		}
		return packDir;
	}

	/**
	 * Runs the main looper (by steps of 10 ms of its clock) until the condition holds, for at most 20 s,
	 * leaving time to the background threads
	 *
	 * @return the condition
	 */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 steps of 10 ms gives 20 s of looper clock. The 5 ms real sleep lets worker
		// threads progress. A condition already true returns without idling.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Gives false after the time is up instead of throwing, so callers assert on it.
		return condition.getAsBoolean();
	}

	/**
	 * Waits for the AsyncTasks started so far (they run one after another), then runs the main looper for their results
	 */
	public static void finishAsyncTasks() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks in order, so the latch opens only after every task queued
		// before it. A 5 s timeout is not reported.
		AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
		latch.await(5, TimeUnit.SECONDS);
		// The tasks' onPostExecute results are posted to the main looper and run only here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/**
	 * Makes NewsFeedManager fetch the given document from a file instead of its feed URL; null gives it back its URL
	 */
	public static void setNewsFeed(Context context, String document) throws IOException, ReflectiveOperationException {
		Field url = NewsFeedManager.class.getDeclaredField("RSS_FEED_URL");
		url.setAccessible(true);
		// Only the first call captures the field, as later calls would otherwise read back a file
		// URI set by this method.
		if (newsFeedUrl == null) {
			newsFeedUrl = (String) url.get(null);
		}
		if (document == null) {
			url.set(null, newsFeedUrl);
			return;
		}
		// Each call overwrites the same file. Its file: URI is not http, so NoNetwork does not
		// block it.
		File file = new File(context.getCacheDir(), "feed.rss");
		FileOutputStream out = new FileOutputStream(file);
		out.write(document.getBytes("UTF-8"));
		out.close();
		url.set(null, file.toURI().toString());
	}

	/**
	 * Starts RLEngineService as the system would (which creates the engine and the PackController). The engine's
	 * Choreographer callback reposts itself at each frame: frames are paused to run only when the clock advances.
	 * The pads' shared update handler of a previous test's application is forgotten, as in a new process
	 */
	public static ServiceController<RLEngineService> startEngineService(Context context) {
		// Paused before the engine exists, so its self-reposting callback cannot run the looper
		// forever.
		ShadowChoreographer.setPaused(true);
		// The static outlives the previous test's application, and its handler belongs to that
		// test's main looper.
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(PadController.class, "sPadOperationUpdate"), "handler", null);
		return Robolectric.buildService(RLEngineService.class, new Intent(context, RLEngineService.class)).create();
	}

	/**
	 * Lets the database worker thread run what the pack loading queued on it, so that nothing of this test reaches
	 * the next test's database, then destroys the service
	 */
	public static void stopEngineService(ServiceController<RLEngineService> service) throws InterruptedException {
		// AsyncQueryHandler's shared worker looper is static. It is null when no AsyncQueryHandler
		// has been created in this JVM.
		Looper worker = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
		if (worker != null) {
			CountDownLatch done = new CountDownLatch(1);
			// The delayed message runs after what was already queued on the worker. waitUntil
			// keeps the main looper running for the results the worker posts there.
			new Handler(worker).postDelayed(done::countDown, 500);
			waitUntil(() -> done.getCount() == 0);
		}
		service.destroy();
	}

	/**
	 * Runs ImportManager's sample import, as RemixliveActivity does with ImportMediaActivity's result, until it ends
	 *
	 * @return whether it succeeded
	 */
	public static boolean importSamples(Context context, ArrayList<ImportMediaDesc> mediaDescs, int bpm) throws InterruptedException {
		// Stays null until the listener reports, which tells "not finished" apart from "failed".
		final Boolean[] imported = {null};
		ImportManager.getInstance(context).launchImportSample(mediaDescs, bpm, new ImportManager.ImportListener() {
			@Override
			public void onTaskProgressInfo(Object info) {
			}

			@Override
			public void onTaskFinished(boolean hasSucceeded) {
				imported[0] = hasSucceeded;
			}
		});
		// Fails the test if the import does not end within waitUntil's 20 s.
		assertTrue(waitUntil(() -> imported[0] != null));
		return imported[0];
	}

	/**
	 * Forgets the ImportManager of the previous test's application
	 */
	public static void resetImportManager() throws ReflectiveOperationException {
		Field instance = ImportManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// getInstance then builds one with the current test's application.
		instance.set(null, null);
	}

	/**
	 * Writes a pack of the grid size of the resources into the packs folder and imports it through the content provider
	 *
	 * @return the pack id
	 */
	public static long importPack(Context context, String name, String[] loopSamples, String[] drumSamples) throws IOException, JSONException {
		// The resources' grid size makes the session fit the pads.
		File packDir = writePack(new File(context.getExternalFilesDir(null), "packs/" + name), name,
				context.getResources().getInteger(R.integer.numCols), context.getResources().getInteger(R.integer.numRows), loopSamples, drumSamples);
		Bundle extras = new Bundle();
		extras.putString("unzipFile", packDir.getPath());
		// Gives the same form as the pack skus of storeJson, for example com.test.house.
		extras.putString("productId", "com.test." + name);
		Bundle result = context.getContentResolver().call(Packs.CONTENT_URI, RLContentProvider.METHOD_IMPORT_ZIP, null, extras);
		// A null result means the provider did not import the folder.
		if (result == null) {
			throw new IOException("pack not imported: " + name);
		}
		// Looks the pack up by name. With no row, getLong throws; with two packs of that name, the
		// first row wins.
		Cursor pack = context.getContentResolver().query(Packs.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{name}, null);
		pack.moveToFirst();
		long packId = pack.getLong(0);
		pack.close();
		return packId;
	}

	/**
	 * @return the first view of the given type in the tree (depth first), or null
	 */
	public static <T extends View> T findView(View root, Class<T> type) {
		// The root itself is checked before its children.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T view = findView(((ViewGroup) root).getChildAt(i), type);
				if (view != null) {
					return view;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the button of the dialog and runs the main looper until the dialog is dismissed
	 */
	public static void clickDialogButton(AlertDialog dialog, int which) throws InterruptedException {
		dialog.getButton(which).performClick();
		// Whether the dialog closed is not asserted here.
		waitUntil(() -> !dialog.isShowing());
	}

	/**
	 * @param textViewId the id of the row's TextView, View.NO_ID when the row is the TextView
	 * @return the row of the list showing the text, or null
	 */
	public static View rowWithText(RecyclerView recyclerView, int textViewId, String text) {
		// Only rows attached to the RecyclerView are searched, so a row scrolled off is not found.
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View row = recyclerView.getChildAt(i);
			TextView textView = (TextView) (textViewId == View.NO_ID ? row : row.findViewById(textViewId));
			if (textView != null && text.equals(textView.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/**
	 * The store JSON of the tests: packs com.test.house (genre 1, loops), com.test.drums (genre 2, loop and drum,
	 * 30 % off), com.test.free (genre 2, free) and an inactive com.test.old; FX flanger and reverb; feature transpose
	 */
	public static JSONObject storeJson() throws JSONException {
		// A discount of 100 is what makes com.test.free free.
		return new JSONObject().put("inapp", new JSONArray()
				.put(inApp("pack", "com.test.house", 1, 0, 0))
				.put(inApp("pack", "com.test.drums", 2, 1, 30))
				.put(inApp("pack", "com.test.free", 2, 0, 100))
				.put(inApp("pack", "com.test.old", 1, 0, 0).put("inactive_android", true))
				.put(inApp("fx", "com.evlevan.livepad.flanger", 0, 0, 0))
				.put(inApp("fx", "com.evlevan.livepad.reverb", 0, 0, 0))
				.put(inApp("feature", "com.evlevan.livepad.transpose", 0, 0, 0)));
	}

	/**
	 * From now on an http GET of the url answers 200 with the body; any other http url still fails as with no network
	 * (the handler, installed once for the JVM, comes before NoNetwork)
	 */
	public static synchronized void serveUrl(String url, String body) {
		if (servedUrls.isEmpty()) {
			// The factory can be set once per JVM; a second call throws. servedUrls is never
			// emptied, so only the first call installs it. Other protocols get null and keep their
			// default handler.
			URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// Matched on the whole URL string, so a query string or trailing slash must
					// match too.
					final String served = servedUrls.get(u.toString());
					if (served == null) {
						// An unserved url fails the way a host that cannot be resolved does.
						throw new UnknownHostException(u.getHost());
					}
					return new HttpURLConnection(u) {
						@Override
						public int getResponseCode() {
							return HTTP_OK;
						}

						@Override
						public InputStream getInputStream() throws IOException {
							// Each call gives a new stream over the same body.
							return new ByteArrayInputStream(served.getBytes("UTF-8"));
						}

						@Override
						public void connect() {
						}

						@Override
						public void disconnect() {
						}

						@Override
						public boolean usingProxy() {
							return false;
						}
					};
				}
			});
		}
		// Serving the same url again replaces its body.
		servedUrls.put(url, body);
	}

	/**
	 * Writes a 16 bits mono PCM wav file of a 440 Hz sine
	 */
	public static File writeWav(File file, float seconds) throws IOException {
		// For example, 0.5 s gives 22050 samples, 44100 data bytes and a 44144-byte file. The cast
		// drops any fraction of a sample.
		int numSamples = (int) (seconds * SAMPLE_RATE);
		// The 44 bytes are the RIFF/fmt/data headers. WAV fields are little endian.
		ByteBuffer buffer = ByteBuffer.allocate(44 + numSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file size minus 8. The fields are PCM format 1, 1 channel, a byte
		// rate of rate x 2, a block align of 2 and 16 bits.
		buffer.put("RIFF".getBytes()).putInt(36 + numSamples * 2).put("WAVE".getBytes())
				.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
				.putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(numSamples * 2);
		for (int i = 0; i < numSamples; i++) {
			// An amplitude of 16000 stays under the 16-bit limit, so nothing clips.
			buffer.putShort((short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 16000));
		}
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.write(buffer.array());
		out.close();
		return file;
	}

	/**
	 * @return the value of the player's parameter in the engine, which a registration reports at once
	 */
	public static double playerValue(int playerIdx, RLPlayer.ListenableParam param) {
		// The name given is that of Probe's methods, which take int, float or double. A parameter
		// that reports nothing leaves NaN.
		Probe probe = new Probe();
		RLEngine.instance.players.registerListener(playerIdx, param, "value", probe);
		RLEngine.instance.players.unRegisterListener(playerIdx, probe);
		return probe.value;
	}

	/**
	 * @return the value of the engine's parameter, which a registration reports at once
	 */
	public static double engineValue(RLEngine.ListenableParam param) {
		Probe probe = new Probe();
		RLEngine.instance.registerListener(param, "value", probe);
		RLEngine.instance.unRegisterListener(param, probe);
		return probe.value;
	}

	/**
	 * @return the value of the track's parameter, which a registration reports at once
	 */
	public static double trackValue(int trackIdx, RLTrack.ListenableParam param) {
		Probe probe = new Probe();
		RLEngine.instance.tracks.registerListener(trackIdx, param, "value", probe);
		RLEngine.instance.tracks.unRegisterListener(trackIdx, param, probe);
		return probe.value;
	}

	/**
	 * @return the float value of the column of the row at uri, through the content provider
	 */
	public static float queryFloat(Context context, Uri uri, String column) {
		Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
		// The uri must name one existing row: on an empty cursor getFloat throws.
		c.moveToFirst();
		float value = c.getFloat(0);
		c.close();
		return value;
	}

	private static JSONObject inApp(String type, String sku, int categoryId, int packTypeId, int discount) throws JSONException {
		return new JSONObject().put("type", type).put("inapplink", sku).put("title", sku).put("description", "<b>" + sku + "</b>")
				.put("category_id", categoryId).put("pack_type_id", packTypeId).put("discount_android", discount)
				.put("download_url", "http://store.example/" + sku + ".zip");
	}

	private static JSONObject grid(int gridType, int cols, String[] samples) throws JSONException {
		JSONArray pads = new JSONArray();
		for (int i = 0; i < samples.length; i++) {
			pads.put(new JSONObject().put("col", i % cols).put("line", i / cols).put("gain", 1).put("pan", 0.5)
					.put("playMode", gridType == 0 ? 0 : 3).put("quantize", -1).put("reverse", 0).put("repeat", 0)
					.put("sampleName", samples[i] == null ? "" : samples[i] + ".wav"));
		}
		return new JSONObject().put("grid_type", gridType).put("pads", pads);
	}

	private static void write(File file, JSONObject json) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
	}

	private static final class Probe {
		double value = Double.NaN;

		void value(int v) {
			value = v;
		}

		void value(float v) {
			value = v;
		}

		void value(double v) {
			value = v;
		}
	}
}
