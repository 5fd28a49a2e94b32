package com.almebex.sega;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import catalog.CatalogServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the stand-in catalogue server for each test and sends every http:// request to it.
 */
public abstract class CatalogTestCase {
	private HttpServer server;

	@Before
	public void startCatalog() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		server = CatalogServer.start(new File("stubs/catalog"), 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopCatalog() {
		// Cleared so tests that point the proxy at port 1 do not leak into the next test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Lets background tasks and the main looper run until done holds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so posted
		// results are delivered. If done never holds, the test fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Holds back the background part of each AsyncTask started from now on, for runAll. */
	public static List<Runnable> holdTasks() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Each task handed to the executor is added to tasks instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	/**
	 * Lets AsyncTasks run as usual again and runs the held parts on this thread; their results are
	 * handed on at the next idle.
	 */
	public static void runAll(List<Runnable> tasks) {
		// Reset first, so tasks started while the held ones run go ahead as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).run();
		}
	}

	/** The texts that the views under view show. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// Depth first: a view's own text comes before its children's.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
