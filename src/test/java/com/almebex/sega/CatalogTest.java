/*
 * Robolectric tests of the catalogue screens, run against the local catalogue server that
 * CatalogTestCase starts. They check the main buttons and how TabPager splits games into five
 * tabs. They check that loading during a recreate stores each game once and that ListGame shows
 * the whole catalogue. They also check that an unreachable server leaves the list empty, and the
 * card fragment. titles, tab and listGame are shared with DownloadTest.
 */
package com.almebex.sega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarevik.genesisdroid.ListGame;
import com.brarevik.genesisdroid.SettingsActivity;
import com.quavozo.androgens.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends CatalogTestCase {

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A list with no adapter gives an empty list. Each item is read as a map and its "title"
		// entry is taken.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("title"));
		}
		return titles;
	}

	static FragmentListGame tab(TabPager activity, int position) {
		// Finds a page fragment by its "android:switcher:<pager id>:<position>" tag. It is null
		// until the pager has created that page.
		return (FragmentListGame) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Opens ListGame and waits until it lists the catalogue. */
	static ListView listGame() throws InterruptedException {
		ListGame activity = Robolectric.buildActivity(ListGame.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// Waits until at least one row exists, meaning the catalogue has arrived.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void mainButtonsOpenCatalogueAndSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.btnGames).performClick();
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// settings intent.
		assertEquals(TabPager.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsHoldGamesByFirstLetterInEitherCase() throws Exception {
		final TabPager activity = Robolectric.buildActivity(TabPager.class).setup().get();
		waitFor(() -> tab(activity, 0) != null && tab(activity, 0).lv.getAdapter() != null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		List<List<String>> tabs = new ArrayList<List<String>>();
		for (int i = 0; i < 5; i++) {
			// Moving to a page makes the pager create that page's fragment, which the next wait
			// depends on.
			pager.setCurrentItem(i, false);
			final int position = i;
			waitFor(() -> tab(activity, position) != null);
			tabs.add(titles(tab(activity, i).lv));
		}
		// Lowercase "bubble Bay" and "ghost Town" sit among capitalised titles, so grouping
		// ignores case. "3 Knights" is in the full list but in no tab.
		assertEquals(Arrays.asList(Arrays.asList("Alien Rescue", "bubble Bay", "Desert Fox"),
				Arrays.asList("ghost Town", "Kart Kings"), Arrays.asList("Lava Lake"),
				Arrays.asList("Sky Pilot"), Arrays.asList("Zen Racer")), tabs);
	}

	@Test
	public void tabsRecreatedWhileLoadingHoldEachGameOnce() {
		// The background parts are held back, so the recreate happens while loading is unfinished.
		// Running them afterwards must leave three entries in the static TabPager.gameList.
		List<Runnable> tasks = holdTasks();
		Robolectric.buildActivity(TabPager.class).setup().recreate();
		runAll(tasks);
		assertEquals(3, TabPager.gameList.size());
	}

	@Test
	public void listGameListShowsNoHalfLoadedCatalogue() {
		List<Runnable> tasks = holdTasks();
		ListView list = (ListView) Robolectric.buildActivity(ListGame.class).setup().get().findViewById(R.id.list);
		runAll(tasks);
		// ListView.getCount is the count it last took from the adapter. The two differ if the data
		// changed without the list being told.
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	@Test
	public void listGameListsWholeCatalogue() throws Exception {
		ListView list = listGame();
		assertEquals(Arrays.asList("Alien Rescue", "bubble Bay", "Desert Fox", "ghost Town", "Kart Kings",
				"Lava Lake", "Sky Pilot", "Zen Racer", "3 Knights"), titles(list));

		View row = list.getAdapter().getView(0, null, list);
		// A row shows the title, the size as "3 KB", and the status text.
		assertEquals(Arrays.asList("Alien Rescue", "3 KB", "تست شده"), texts(row));
		final ImageView thumb = (ImageView) row.findViewById(R.id.list_image);
		// Passes once the placeholder has been replaced by the 40-pixel-wide thumbnail from the
		// server.
		waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void catalogueOutOfReachLeavesListEmpty() throws Exception {
		// Proxy port 1 makes every request fail to connect. stopCatalog clears the property
		// afterwards.
		System.setProperty("http.proxyPort", "1");
		ListGame activity = Robolectric.buildActivity(ListGame.class).setup().get();
		// Waits for the loading dialog to close before the list is checked.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void cardFragmentShowsItsCardAndGames() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// newInstance(2) must show "CARD 3", so the argument is zero-based and shown plus one.
		SuperAwesomeCardFragment card = SuperAwesomeCardFragment.newInstance(2);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commit();
		// Runs the transaction now, so the fragment's view exists before the wait.
		activity.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(activity.getWindow().getDecorView()).contains("CARD 3"));
		assertEquals("Alien Rescue", titles((ListView) card.getView().findViewById(R.id.list)).get(0));
	}
}
