/*
 * Robolectric tests of downloading a game. A row is tapped and the confirm dialog answered, then
 * the game is fetched and unpacked into the ROM folder from Preferences. The tests cover the
 * success toast and notification, the repeat-download message, and zip entries that lead out of
 * the folder. They also cover a game missing on the server, no network, cancel-then-retry on both
 * TabPager and ListGame, and the notification's tap target. Notification ids are the game's place
 * in the full catalogue plus one: Kart Kings at 4 gives id 5.
 */
package com.almebex.sega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brarevik.genesisdroid.ListGame;
import com.brarevik.genesisdroid.Preferences;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends CatalogTestCase {
	/**
	 * The exact success and failure toast texts. The leading space in TRY_AGAIN is part of the
	 * match.
	 */
	static final String DONE = "دانلود با موفقیت به پایان رسید";
	static final String TRY_AGAIN = " لطفا دوباره تلاش کنید ... مشکل در اتصال به شبکه و دانلود";

	Context context;
	File romDir;

	@Before
	public void findRomDir() {
		context = RuntimeEnvironment.getApplication();
		// Read from the same preferences as the app, so it falls back to the root folder while
		// prefRomDir is unset.
		romDir = new File(Preferences.getRomDir(context));
	}

	/** Taps the game at position and answers the dialog with "start download". */
	static String tapAndConfirm(ListView list, int position) {
		// Clicks with no row view and uses the position as the id too.
		list.performItemClick(null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The message is read before the click, since the positive button dismisses the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message;
	}

	ListView tabList(int position) throws Exception {
		final TabPager activity = Robolectric.buildActivity(TabPager.class).setup().get();
		waitFor(() -> CatalogTest.tab(activity, position) != null
				&& CatalogTest.tab(activity, position).lv.getAdapter() != null);
		return CatalogTest.tab(activity, position).lv;
	}

	Notification notification(int id) {
		// The notification posted under id, or null if none.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
	}

	@Test
	public void tabDownloadUnpacksRomAndNotifies() throws Exception {
		ListView list = tabList(0);
		// The first download's message lacks the already-downloaded phrase. After the files exist,
		// the second tap's message contains it.
		assertFalse(tapAndConfirm(list, 0).contains("قبلا دانلود شده"));
		waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(romDir, "AlienRescue.md").isFile());
		assertTrue(new File(romDir, "manual/AlienRescue.txt").isFile());
		// The ROM and the manual in a subfolder are unpacked, and the zip is deleted afterwards.
		assertFalse(new File(romDir, "AlienRescue.zip").exists());
		assertEquals(DONE, notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		assertTrue(tapAndConfirm(list, 0).contains("قبلا دانلود شده"));
	}

	@Test
	public void zipEntryLeadingOutsideRomFolderIsNotWritten() throws Exception {
		// Desert Fox's archive has an entry whose path leads out of the ROM folder. Only the entry
		// inside must be written.
		tapAndConfirm(tabList(0), 2);
		waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(romDir, "DesertFox.md").isFile());
		assertFalse(new File(romDir.getParentFile(), "DesertFoxEscape.md").exists());
	}

	@Test
	public void gameMissingOnServerAsksToTryAgain() throws Exception {
		tapAndConfirm(tabList(1), 1);
		waitFor(() -> TRY_AGAIN.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(romDir, "KartKings.md").exists());
		// On failure the progress dialog is closed and no notification is posted for Kart Kings.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(notification(5));
	}

	/** Cancels the download of the game at position before it connects, then downloads it. */
	void cancelThenDownloadAgain(ListView list, int position, int id, String rom) throws Exception {
		// Held back so the download cannot connect before it is cancelled.
		List<Runnable> tasks = holdTasks();
		tapAndConfirm(list, position);
		// Idling shows the download's own dialog, which is now the latest. Its positive button
		// cancels.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A download cancelled before connecting posts no notification.
		assertNull(notification(id));
		tapAndConfirm(list, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the held work of both the cancelled and the new download. The new one must still
		// produce the ROM.
		runAll(tasks);
		waitFor(() -> new File(romDir, rom).isFile());
	}

	@Test
	public void cancelledDownloadLetsTheNextOneStart() throws Exception {
		cancelThenDownloadAgain(tabList(0), 1, 2, "BubbleBay.md");
		// Ids 2 and 7 are catalogue places 1 and 6 plus one.
		cancelThenDownloadAgain(CatalogTest.listGame(), 6, 7, "SkyPilot.md");
	}

	@Test
	public void listGameDownloadWithoutNetworkAsksToTryAgain() throws Exception {
		ListView list = CatalogTest.listGame();
		// Set after the catalogue has loaded, so only the download fails.
		System.setProperty("http.proxyPort", "1");
		tapAndConfirm(list, 5);
		waitFor(() -> TRY_AGAIN.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(romDir, "LavaLake.md").exists());
	}

	@Test
	public void listGameDownloadUnpacksRomAndNotificationOpensListGame() throws Exception {
		ListView list = CatalogTest.listGame();
		tapAndConfirm(list, 3);
		waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(romDir, "GhostTown.md").isFile());
		// The notification's tap intent must open ListGame.
		Intent tap = shadowOf(notification(4).contentIntent).getSavedIntent();
		assertEquals(ListGame.class.getName(), tap.getComponent().getClassName());
	}
}
