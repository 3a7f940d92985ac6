/*
 * Tests StatsUploader's uploads of ugc counters, ad events and app events. Each is checked by what
 * the server from StandIn accepted and by what stays in AdDatabase afterwards. The rule under test
 * is that data leaves the database only after an accepted upload. Offline nothing is sent, a
 * refused upload keeps the data, and the next upload takes it along. uploadsTo reads the server's
 * decoded upload texts, and rows counts a cursor's rows and closes it.
 */
package cn.torralor.exitpage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.torralor.exitpage.StandIn;
import cn.torralor.exitpage.common.AdStore;
import cn.torralor.exitpage.common.AdStoreTest;
import cn.torralor.exitpage.common.AppPrefs;
import cn.torralor.exitpage.model.AdUgcBean;
import cn.torralor.exitpage.model.EventInfo;
import cn.torralor.exitpage.model.EventRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class StatsUploaderTest {
	static {
		StandIn.server();
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final AdServer server = StandIn.server();

	/** The decoded texts the collector accepted at path since the given upload count. */
	static String uploadsTo(AdServer server, String path, int since) {
		StringBuilder sb = new StringBuilder();
		List<AdServer.Upload> all = server.uploads();
		// subList(since, ...) skips uploads made before the given count, so uploads from earlier
		// tests on the shared server stay out of the result; texts sent to other paths add
		// nothing.
		for (AdServer.Upload u : all.subList(since, all.size())) {
			sb.append(u.path.equals(path) ? u.text : "");
		}
		return sb.toString();
	}

	private static int rows(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/**
	 * Records one view (type 0) and flushes, so the count is in the ugc table before any upload
	 * runs.
	 */
	private void recordView(int id) {
		AdUgcBean bean = new AdUgcBean();
		bean.remoteId = id;
		AdStore.getInstance(context).recordAction(bean, 0);
		AdStore.getInstance(context).flush();
	}

	/**
	 * Lists the UUID of every queued event row, each followed by ';', or "" when none remain.
	 */
	private static String eventUuids() {
		StringBuilder sb = new StringBuilder();
		Cursor cursor = AdDatabase.queryEventData();
		while (cursor.moveToNext()) {
			sb.append(cursor.getString(cursor.getColumnIndex("UUID"))).append(';');
		}
		cursor.close();
		return sb.toString();
	}

	/**
	 * Builds a one-record list for an open event with a fixed time; its id becomes the UUID that
	 * eventUuids reports.
	 */
	private static ArrayList<EventRecord> appEvent(String id) {
		EventRecord record = new EventRecord();
		record.event = "open";
		record.id = id;
		record.time = 1700000000000L;
		record.args = "{\"from\":\"t4\"}";
		ArrayList<EventRecord> list = new ArrayList<EventRecord>();
		list.add(record);
		return list;
	}

	@Test
	public void uploadStatisticsSendsUgcAndCleansUp() {
		recordView(4201);
		int since = server.uploads().size();
		StatsUploader.uploadStatistics(context);
		String sent = uploadsTo(server, "/peacock/api/v2/collect", since);
		// "V":1 is the single view that recordView counted.
		assertTrue(sent, sent.contains("\"id\":4201,\"V\":1"));
		// sent counts are zeroed and the sent data is deleted on status 1000
		assertEquals(0, rows(AdDatabase.queryUuidData(0)));
		assertEquals(0, AdStoreTest.ugc(context, 4201)[0]);
	}

	@Test
	public void statisticsWaitForNetworkAndAcceptance() {
		recordView(4202);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		int requests = server.requests().size(), since = server.uploads().size();
		// Offline, uploadStatistics makes no request at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		StatsUploader.uploadStatistics(context);
		assertEquals(requests, server.requests().size());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The refusal is undone in finally, so later tests get an accepting server even if the
		// upload throws.
		server.refuseUploads(true);
		try {
			StatsUploader.uploadStatistics(context);
		} finally {
			server.refuseUploads(false);
		}
		// The refused upload counts as one request, yet the type-0 uuid row stays for the next
		// attempt.
		assertEquals(requests + 1, server.requests().size());
		assertEquals(1, rows(AdDatabase.queryUuidData(0)));
		// the kept data goes with the next upload
		StatsUploader.uploadStatistics(context);
		assertTrue(uploadsTo(server, "/peacock/api/v2/collect", since).contains("\"id\":4202"));
		assertEquals(0, rows(AdDatabase.queryUuidData(0)));
	}

	@Test
	public void adEventsAreDeletedOnlyWhenAccepted() {
		EventInfo event = new EventInfo();
		event.objectId = "t4-ad-event";
		event.timestamp = 1700000000000L;
		AdDatabase.getInstance(context);
		AdDatabase.insertEventLog(event);
		// kept counts the type-1 uuid rows already present, since rows from earlier tests may
		// remain.
		int kept = rows(AdDatabase.queryUuidData(1)), since = server.uploads().size();
		// without the app's identity nothing is built: the event stays in the log
		AppPrefs prefs = AppPrefs.getInstance(context);
		String params = prefs.getConstantAdParams();
		// The empty JSON object clears the constant ad params, and the old value is restored in
		// finally.
		prefs.setConstantAdParams("{}");
		try {
			StatsUploader.uploadAdEvents(context, null);
		} finally {
			prefs.setConstantAdParams(params);
		}
		assertEquals(1, rows(AdDatabase.queryEventLog()));
		assertEquals(kept, rows(AdDatabase.queryUuidData(1)));
		server.refuseUploads(true);
		try {
			StatsUploader.uploadAdEvents(context, null);
		} finally {
			server.refuseUploads(false);
		}
		// A refused upload still empties the event log but adds one type-1 uuid row, which the
		// next accepted upload sends and deletes.
		assertEquals(0, rows(AdDatabase.queryEventLog()));
		assertEquals(kept + 1, rows(AdDatabase.queryUuidData(1)));
		StatsUploader.uploadAdEvents(context, null);
		assertTrue(uploadsTo(server, "/collect/ce/log", since).contains("\"id\":\"t4-ad-event\""));
		assertEquals(0, rows(AdDatabase.queryUuidData(1)));
	}

	@Test
	public void appEventsAreKeptWhenTheUploadFails() {
		AdDatabase.getInstance(context);
		// t4-app-1 is only saved, and the refused upload of t4-app-2 leaves both queued.
		StatsUploader.saveAppEvents(context, appEvent("t4-app-1"));
		int since = server.uploads().size();
		server.refuseUploads(true);
		try {
			StatsUploader.uploadAppEvents(context, appEvent("t4-app-2"));
		} finally {
			server.refuseUploads(false);
		}
		assertTrue(eventUuids().contains("t4-app-1;") && eventUuids().contains("t4-app-2;"));
		// An empty list still sends the queued events, and both events leave the queue once the
		// upload is accepted.
		StatsUploader.uploadAppEvents(context, new ArrayList<EventRecord>());
		String sent = uploadsTo(server, "/collect/event/log", since);
		assertTrue(sent, sent.contains("\"id\":\"t4-app-1\"") && sent.contains("\"id\":\"t4-app-2\""));
		assertEquals("", eventUuids());
	}
}
