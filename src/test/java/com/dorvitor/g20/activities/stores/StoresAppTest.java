package com.dorvitor.g20.activities.stores;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;

import android.view.View;
import android.widget.ListView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.stubs.backend.Backend;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the Home and stores tests: helpers for the store lists and a recorder of the app's
 * requests.
 */
public abstract class StoresAppTest extends AppTest {

	private HttpServer mRecorder;

	@After
	public void stopRecorder() {
		if (mRecorder != null)
			mRecorder.stop(0);
	}

	/** Opens a store list from a Home tile and waits for its rows. */
	protected static StoresListActivity openList(HomeActivity home, int tile) {
		tap(home, tile);
		StoresListActivity list = follow(home, StoresListActivity.class);
		waitFor(() -> list.mAdapter.getCount() > 0);
		return list;
	}

	/** Taps a row of a list and returns the details the app opens. */
	protected static StoreDetailsActivity details(StoresListActivity list, int row) {
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		return follow(list, StoreDetailsActivity.class);
	}

	/** The rows the list shows: name, then its drive and favourite labels when shown, and distance. */
	protected static List<String> rows(StoresListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			views.add(lv.getAdapter().getView(i, null, lv));
		// the favourite row's distance is set by a task the adapter posts
		idle();
		List<String> res = new ArrayList<String>();
		for (View row : views) {
			String s = text(row, R.id.store_name);
			for (int id : new int[] { R.id.store_drive, R.id.store_favorite })
				if (row.findViewById(id).getVisibility() == View.VISIBLE)
					s += " " + text(row, id);
			res.add(s + " (" + text(row, R.id.store_distance) + ")");
		}
		return res;
	}

	/**
	 * Puts a recorder between the app and the backend, which moves to another port: returns the
	 * list to which each request's path and body are added.
	 */
	protected List<String> recordRequests() throws Exception {
		int port = Backend.configuredPort();
		int inner;
		try (ServerSocket s = new ServerSocket(0)) {
			inner = s.getLocalPort();
		}
		backend.stop();
		backend = Backend.start(inner);
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		mRecorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mRecorder.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			requests.add(ex.getRequestURI().getPath() + " " + new String(body, "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + inner + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int status = c.getResponseCode();
			byte[] answer;
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				answer = in == null ? new byte[0] : in.readAllBytes();
			}
			if (c.getContentType() != null)
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		mRecorder.start();
		return requests;
	}
}
