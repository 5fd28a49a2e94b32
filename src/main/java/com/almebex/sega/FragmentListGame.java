/*
 * Shows one of five shared game lists, picked by the fragment's number, and offers to download the
 * tapped game, with a warning if a file with that base name is already in the ROM folder.
 * Confirming starts a DownloadFile task. It streams the URL into <filename>.zip in the ROM folder
 * and mirrors progress, counted in thousands of bytes, to a progress dialog and to a notification
 * keyed by the game id. It then unpacks the archive there and deletes the zip. The click handlers
 * and the task share conn, gameName, mID and downloadStatus. downloadStatus is true from
 * onPreExecute until onPostExecute or onCancelled, and a second confirm during that time only
 * shows a toast. isInsideDir keeps the zip and every extracted entry inside the ROM folder.
 */
package com.almebex.sega;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brarevik.genesisdroid.LazyAdapter;
import com.brarevik.genesisdroid.ListGame;
import com.brarevik.genesisdroid.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FragmentListGame extends Fragment {
	public ListView lv;
	/**
	 * Holds the row tapped last; the confirm handler reads its id, filename and fileurl entries.
	 */
	HashMap<String, String> game = new HashMap<String, String>();
	/**
	 * Selects the TabPager list: 0 to 4 map to gameList to gameList5, and any other value leaves
	 * the list without an adapter.
	 */
	int mNum;
	private HttpURLConnection conn;
	private BufferedInputStream input;
	private FileOutputStream output;
	private ProgressDialog mProgressDialog;
	private DownloadFile downloadFile;
	private String gameName;
	private Context mContext;
	/**
	 * Parsed from the game's id; it serves as the notification id, so each game has its own
	 * notification, and later updates replace it in place.
	 */
	private int mID;
	/**
	 * Allows one download at a time per fragment.
	 */
	private boolean downloadStatus = false;

	static FragmentListGame newInstance(int num) {
		FragmentListGame f = new FragmentListGame();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments this falls back to 1, which shows gameList2.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		// The application context is kept for the toasts, notifications and ROM paths the task
		// uses.
		mContext = getActivity().getApplicationContext();
	}

	/**
	 * The Fragment's UI is a list of games.
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_list_game, container, false);
		lv = (ListView) v.findViewById(R.id.list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("mNum:", mNum + "");
		if (mNum == 0) {
			LazyAdapter adapter = new LazyAdapter(getActivity(),
					TabPager.gameList);
			lv.setAdapter(adapter);
		} else if (mNum == 1) {
			LazyAdapter adapter = new LazyAdapter(getActivity(),
					TabPager.gameList2);
			lv.setAdapter(adapter);
		} else if (mNum == 2) {
			LazyAdapter adapter = new LazyAdapter(getActivity(),
					TabPager.gameList3);

			lv.setAdapter(adapter);
		} else if (mNum == 3) {
			LazyAdapter adapter = new LazyAdapter(getActivity(),
					TabPager.gameList4);

			lv.setAdapter(adapter);
		} else if (mNum == 4) {
			LazyAdapter adapter = new LazyAdapter(getActivity(),
					TabPager.gameList5);

			lv.setAdapter(adapter);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getting values from selected ListItem
				Object obj = parent.getItemAtPosition(position);
				// Unchecked cast: rows must be string maps that carry the keys filename, id and
				// fileurl.
				game = (HashMap<String, String>) obj;
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());

				File f = new File(Preferences.getRomDir(mContext));
				File[] dirs = f.listFiles();
				alertDialog.setMessage("آیا مایل به دانلود این بازی هستید ؟");
				// The rom directory may not exist yet
				if (dirs != null) {
					// Compares names without extension and without case, so "sonic.zip" or
					// "Sonic.bin" both match the filename "Sonic".
					for (File ff : dirs) {
						String fileNameWithOutExt = stripExtension(ff.getName());
						if (game.get("filename").equalsIgnoreCase(
								fileNameWithOutExt)) {
							alertDialog
									.setMessage("توجه !! \n \nاین بازی قبلا دانلود شده آیا مایل به دانلود مجدد آن هستید ؟");
						}
					}
				}
				// Setting Dialog Title
				alertDialog.setTitle("دانلود بازی" + game.get("filename"));
				// Setting OK Button
				alertDialog.setPositiveButton(" شروع دانلود ",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i("downloadstatus", downloadStatus + "");
								if (downloadStatus) {
									Toast.makeText(mContext,
											"بازی دیگری در حال دانلود است", Toast.LENGTH_SHORT)
											.show();
									dialog.dismiss();

								} else {
									// The id must be a decimal integer, or parseInt throws here
									// before any download starts.
									mID = Integer.parseInt(game.get("id"));
									gameName = game.get("filename");
									// gameName and mID are set first because the task's
									// onPreExecute and doInBackground read them.
									download(game.get("fileurl"));
									dialog.dismiss();
								}
							}
						});

				alertDialog.setNegativeButton("انصراف",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Showing Alert Message
				alertDialog.show();
			}
		});

	}

	/* تابع دانلود */

	public void download(final String mURL) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(" در حال دانلود ...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mProgressDialog.setProgressNumberFormat("%1d kb of %2d kb");
		mProgressDialog
				.setIcon(R.drawable.abs__progress_bg_holo_light);
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The handler is empty, so the button only closes the dialog and the task keeps running.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "پنهان شدن",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "انصراف",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// there is no connection yet when the download has not started
						if (conn != null) {
							conn.disconnect();
						}
						// After cancel the task runs onCancelled instead of onPostExecute, which
						// clears downloadStatus and removes the notification.
						downloadFile.cancel(true);
					}
				});
		downloadFile = new DownloadFile();
		// Only spaces are encoded, e.g. "a b.zip" becomes "a%20b.zip".
		String url = mURL.replace(" ", "%20");
		downloadFile.execute(url);

	}

	/* کلاس دانلود */

	private class DownloadFile extends AsyncTask<String, String, String> {
		private Notification notification;
		private NotificationManager notificationManager;
		private NotificationCompat.Builder notificationBuilder;
		/**
		 * Taken from Content-Length; when it is unknown (-1), integer division gives a max of 0.
		 */
		private int fileLength;
		private String filename;
		private boolean connectStatus=true;
		
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				
				URL lnk = new URL(sUrl[0]);
				// Stored in the outer field so the dialog's cancel button can disconnect it.
				conn = (HttpURLConnection) lnk.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				
				// getResponseCode performs the request; any status other than 200 takes the
				// failure branch.
				if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
					connectStatus=true;
					fileLength = conn.getContentLength();
					filename = gameName;
					progressMake(fileLength);
					input = new BufferedInputStream(lnk.openStream());

					File myNewFolder = new File(
							Preferences.getRomDir(mContext));

					if (!myNewFolder.exists()) {
						// mkdir creates only the last folder level.
						myNewFolder.mkdir();
					}

					// File joins the child relative to the folder, e.g. /sdcard/roms with "Sonic"
					// gives /sdcard/roms/Sonic.zip.
					File myFile = new File(myNewFolder, "/" + filename + ".zip");
					// A name with ".." segments, e.g. "../x", resolves outside the folder; the
					// thrown IOException is caught below and marks the download as failed.
					if (!isInsideDir(myNewFolder, myFile)) {
						input.close();
						conn.disconnect();
						throw new IOException("Invalid file name: " + filename);
					}
					output = new FileOutputStream(myFile);
					byte data[] = new byte[1024];
					long total = 0;
					int count = 0;

					while ((count = input.read(data)) != -1) {
						total += count;
						// Progress is reported in thousands of bytes; after 2,500,000 bytes the
						// value is "2500".
						publishProgress("" + (int) ((total) / 1000));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					conn.disconnect();
				}
				else
				{
					connectStatus=false;
					Toast.makeText(mContext, "مشکل در اتصال به شبکه", Toast.LENGTH_SHORT).show();
					conn.disconnect();
					
				}
				
			} catch (Exception e) {
				// Any failure, including a stream broken by the cancel button's disconnect, lands
				// here.
				connectStatus=false;
			}
			
			// The result is unused; the outcome travels in connectStatus.
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the busy flag is set before any
			// bytes are read.
			downloadStatus = true;
			super.onPreExecute();
			mProgressDialog.show();
			Intent intent = new Intent(mContext, ListGame.class);
			intent.putExtra("NOTIFICATION_DATA", "sample");
			intent.setData(Uri.parse("content://"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, intent, 0);

			notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationBuilder = new NotificationCompat.Builder(mContext)
					.setContentText("در حال دانلود ...")
					.setContentTitle(" دانلود بازی  "+gameName)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker(" دانلود بازی  "+gameName)
			.setContentIntent(pendingIntent);

			notification = notificationBuilder.build();
			notificationManager.notify(mID, notification);


		}

		@Override
		protected void onProgressUpdate(String... progress) {

			Log.i("ANDRO_ASYNC", progress[0]);

			mProgressDialog.setProgress(Integer.parseInt(progress[0]));

			// Max and progress are both in thousands of bytes, e.g. a 3,000,000-byte file gives a
			// max of 3000.
			notificationBuilder.setProgress((fileLength / 1000),
					Integer.parseInt(progress[0]), false);
			notificationManager.notify(mID, notificationBuilder.build());

		}

		@Override
		protected void onPostExecute(String unused) {
			downloadStatus = false;
			String romPath = Preferences.getRomDir(mContext)+"/";
			// The || short-circuits, so unpackZip runs only after a successful download.
			if(!connectStatus || !unpackZip(romPath, filename + ".zip"))
			{
				Toast.makeText(mContext, " لطفا دوباره تلاش کنید ... مشکل در اتصال به شبکه و دانلود", Toast.LENGTH_LONG).show();
				notificationManager.cancel(mID);
				mProgressDialog.dismiss();
			}
			else
			{
			notificationBuilder.setContentText("دانلود با موفقیت به پایان رسید");
			// A max and progress of 0 removes the progress bar from the finished notification.
			notificationBuilder.setProgress(0, 0, false);
			notificationBuilder
					.setSmallIcon(R.drawable.ic_action_download);

			notificationManager.notify(mID, notificationBuilder.build());
			Toast.makeText(mContext, "دانلود با موفقیت به پایان رسید", Toast.LENGTH_LONG).show();
			mProgressDialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			downloadStatus = false;
			notificationManager.cancel(mID);
		}

		public void progressMake(int fileLength) {

			// Dividing by 1000 keeps the dialog in the same units as the published progress
			// values.
			mProgressDialog.setMax(fileLength / 1000);

			Log.i("file size", fileLength + "");

		}

	}

	/* تابع اکسترکت کردن محتویات فایل زیپ */

	private boolean unpackZip(String path, String zipname) {

		// The path must end with a separator because it is concatenated directly with zipname.
		InputStream is;
		ZipInputStream zis;
		try {
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			// Reads entries in archive order; returns false on any IOException, and the zip is
			// deleted only when every entry was read.
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// Need to create directories if not exists, or it will throw an
				// Exception...
				if (ze.isDirectory()) {
					// Directory entries only make sure the target folder exists; nested folders
					// are created per file below.
					File fmd = new File(path);
					fmd.mkdirs();
					continue;
				}
				Log.i("ziiiiiiiiiiiiiip", Preferences.getRomDir(mContext) + "");
				File outFile = new File(Preferences.getRomDir(mContext) + "/" + filename);
				// Entries whose resolved path leaves the ROM folder are skipped without error.
				if (!isInsideDir(new File(Preferences.getRomDir(mContext)), outFile)) {
					zis.closeEntry();
					continue;
				}
				// an entry may lie in a folder of the archive
				outFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(outFile);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			File file = new File(path + zipname);

			// Removes the archive once its contents have been extracted.
			file.delete();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/roms2/x" from
	 * passing for the base "/roms".
	 */
	public static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * Cuts at the last dot: "a.b.zip" becomes "a.b", and ".hidden" becomes an empty string.
	 */
	private static String stripExtension(String str) {
		// Handle null case specially.
		if (str == null)
			return null;
		// Get position of last '.'.
		int pos = str.lastIndexOf(".");
		// If there wasn't any '.' just return the string as is.
		if (pos == -1)
			return str;
		// Otherwise return the string, up to the dot.
		return str.substring(0, pos);
	}

}
