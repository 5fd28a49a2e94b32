/*
 * Shows a game catalog fetched as XML and downloads a chosen game's zip, then unpacks it into the
 * ROM directory. onCreate starts CatalogLoadTask, which parses each Game element into a map and
 * swaps a filled LazyAdapter into the list. Tapping an item stores its map in game and opens a
 * confirmation dialog, with a different message when a file with the same base name is already in
 * the ROM directory. Confirming calls download, which runs DownloadFile; that task streams the
 * file to disk, reports progress in thousands of bytes to a dialog and a notification, and then
 * has unpackZip extract and delete the archive. downloadStatus is set and cleared by DownloadFile,
 * and the confirm button refuses a new download while it is set.
 */
package com.brarevik.genesisdroid;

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
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.almebex.sega.FragmentListGame;
import com.almebex.sega.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import needclass.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the catalog, the last tapped game and the current download in fields that the click
 * handlers and both AsyncTask inner classes share.
 */
public class ListGame extends SherlockActivity {
	/**
	 * Used to resolve the ROM directory through Preferences.getRomDir, from the UI thread and from
	 * the download's worker thread.
	 */
	private Context mContext;
	
	// XML node keys
	  static final String KEY_ID = "id";
	  static final String KEY_TITLE = "title";
	  /**
	   * The item click handler reads maps with the literal keys "id", "filename" and "fileurl", so
	   * these constants must keep those values.
	   */
	  static final String KEY_FILENAME = "filename";
	  static final String KEY_FILEURL = "fileurl";
	  static final String KEY_FILESIZE = "filesize";
	  static final String KEY_STATUS = "status";
	  static final String KEY_THUMB_URL = "thumb_url";
	  /**
	   * Tag of one catalog entry; the other keys are its child tags and also the keys of each list
	   * item's map.
	   */
	  static final String KEY_GAME = "Game";

	  ProgressDialog progressBar ;
	  ListView list;
	  LazyAdapter adapter;
	  private XMLParser parser;
	  /**
	   * Filled only by CatalogLoadTask.doInBackground and handed to a new adapter in its
	   * onPostExecute.
	   */
	  ArrayList<HashMap<String, String>> gameList;
	  private Document doc ;
	  private NodeList nl ;
	  
	  /**
	   * Set on each item tap and read by the confirm button when it is pressed.
	   */
	  HashMap<String, String> game = new HashMap<String, String>();
	  private  DownloadFile downloadFile ;
	  /**
	   * Kept as a field so the cancel button on the UI thread can disconnect the running download.
	   */
	  private HttpURLConnection conn;
	  private ProgressDialog mProgressDialog;
	  private  FileOutputStream output;
	  private  BufferedInputStream input;
	  /**
	   * Catalog id of the game being downloaded, reused as the notification id so every update and
	   * cancel acts on the same notification.
	   */
	  private int mID;
	  /**
	   * Base file name of the download; the zip is saved and unpacked as this name plus ".zip".
	   */
	  private String gameName;
	  /**
	   * True from DownloadFile.onPreExecute until onPostExecute or onCancelled.
	   */
	  private boolean downloadStatus = false;  
	  // XML URL
	  static final String URL = "http://api.example/api/SegaGames.xml";
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(com.actionbarsherlock.R.style.Sherlock___Theme_Light);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_list_game);
			mContext = getBaseContext();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) 
			{
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
			}
			list = (ListView) findViewById(R.id.list);
			gameList = new ArrayList<HashMap<String, String>>();
			// doInBackground ignores this argument.
			CatalogLoadTask loadxml = new CatalogLoadTask();
			loadxml.execute("");
			// the task fills gameList in the background and hands it to a new adapter when done
			adapter = new LazyAdapter(this,new ArrayList<HashMap<String, String>>());
			list.setAdapter(adapter);

			
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Object obj = parent.getItemAtPosition(position);
					game = (HashMap<String, String>)obj;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListGame.this);
					File f = new File(Preferences.getRomDir(mContext));
					// listFiles returns null when the path is not a readable directory.
					File[] children = f.listFiles();

								
					
								alertDialog.setMessage("آیا مایل به دانلود این بازی هستید ؟");
								// the ROM directory may not exist yet
								if (children != null) {
								for(File ff : children){
									// Matches on base names, ignoring case: both "game.zip" and
									// "game.bin" match a catalog filename of "game".
									String fileNameWithOutExt = ListGame.stripExtension(ff.getName());
									if(game.get("filename").equalsIgnoreCase( fileNameWithOutExt)){
										alertDialog.setMessage("توجه !! \n \n"+"این بازی قبلا دانلود شده آیا مایل به دانلود مجدد آن هستید ؟");
									}
								}
								}
							
							

								alertDialog.setTitle("دانلود بازی" + game.get("filename"));

								// Setting Positive "Yes" Button
								alertDialog.setPositiveButton(" شروع دانلود ",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
										
												
												
												
												Log.i("downloadstatus",""+downloadStatus);
												if (downloadStatus) {
													Toast.makeText(getBaseContext(),
														"بازی دیگری در حال دانلود است",
														Toast.LENGTH_SHORT).show();
												dialog.dismiss();
												} else {
													
												// The catalog id must be a decimal integer for
												// parseInt.
												mID = Integer.parseInt(game.get("id"));
												gameName = game.get("filename");
												// mID and gameName must be set before this call,
												// because DownloadFile's onPreExecute and
												// doInBackground read them.
												download(game.get("fileurl"));
												dialog.dismiss();
											}
											}

											
										});

								// Setting Negative "NO" Button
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
		
		
		
		/**
		 * Builds a horizontal progress dialog with hide and cancel buttons, then starts a new
		 * DownloadFile on the URL. The task's onPreExecute shows the dialog and runs before
		 * execute returns.
		 */
		public void download(String mURL) 
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(" در حال دانلود ...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Both numbers are in thousands of bytes, the scale that progressMake and
				// onProgressUpdate use.
				mProgressDialog.setProgressNumberFormat("%1d kb of %2d kb");
			}
			mProgressDialog.setIcon(R.drawable.abs__progress_bg_holo_light);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					"پنهان شدن", new DialogInterface.OnClickListener() {
						// Does nothing beyond the dialog's default dismissal, so the download
						// keeps running and the notification still shows its progress.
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
						// cancel(true) interrupts the worker, so onCancelled runs instead of
						// onPostExecute; the partial zip is never unpacked.
						downloadFile.cancel(true);
						}
					});
			// A new task each time, since an AsyncTask instance can execute only once.
			downloadFile = new DownloadFile();
			// encode spaces in the URL
			mURL = mURL.replace(" ", "%20");
			downloadFile.execute(mURL);
				}
		private class DownloadFile extends AsyncTask<String, String, String> {
	        
	        private Notification notification;
	        private NotificationCompat.Builder notificationBuilder;
	        private NotificationManager notificationManager;
	        /**
	         * Content-Length in bytes; it is -1 when the server sends none, which makes the
	         * progress maximum zero.
	         */
	        private int fileLength;
	        private String filename;
	        /**
	         * Cleared on a non-OK response or any exception; onPostExecute then reports failure
	         * without unpacking.
	         */
	        private boolean connectStatus = true;
	        
	        @Override
	        protected String doInBackground(String...sUrl) {
	            try {
	                URL linkUrl = new URL(sUrl[0]);
					conn = (HttpURLConnection) linkUrl.openConnection();

					// this timeout affects how long it takes for the app to realize there's a connection problem
					conn.setConnectTimeout(4000);
					conn.setReadTimeout(4000);
					// Only a 200 response downloads; any other status takes the else branch.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						
						 connectStatus = true;
		            fileLength = conn.getContentLength();
		            filename = gameName;
					// Sets the dialog maximum in thousands of bytes: 1,500,000 bytes gives a
					// maximum of 1500.
					progressMake(fileLength);
					
					input = new BufferedInputStream(linkUrl.openStream());

					File myNewFolder = new File(Preferences.getRomDir(mContext));
					if (!myNewFolder.exists()) {
						myNewFolder.mkdir();
					}
					File file = new File(myNewFolder, "/" + filename
							+ ".zip");
					// When FragmentListGame.isInsideDir returns false, the streams are closed and
					// the IOException is caught below, which marks the download failed.
					if (!FragmentListGame.isInsideDir(myNewFolder, file)) {
						input.close();
						conn.disconnect();
						throw new IOException("Invalid file name: " + filename);
					}
					output = new FileOutputStream(file);

					
	          
	            // Copies the body in chunks of up to 1024 bytes.
	            byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// The published value is total/1000, truncated: after 2,500 bytes it reports
					// 2, which matches the scale set by progressMake.
					total += count;
					// publishing the progress....
					publishProgress("" + (int) (total / 1000));

					output.write(data, 0, count);

				}

				// The file is complete and closed before doInBackground returns, so unpackZip in
				// onPostExecute reads the whole archive.
				output.flush();
				output.close();
				input.close();
				conn.disconnect();
					}
					else {
							connectStatus = false;
							Toast.makeText(ListGame.this, "مشکل در اتصال به شبکه", Toast.LENGTH_SHORT).show();							
							conn.disconnect();
						}
	            } catch (Exception e) {
					// Every failure, including timeouts and the rejected file name, only sets this
					// flag; the exception itself is dropped.
					connectStatus = false;
				}
	            return null;
	        }
	        /**
	         * Runs on the UI thread before doInBackground. It sets the busy flag, shows the
	         * progress dialog and posts the notification under mID, whose tap opens this activity.
	         */
	        protected void onPreExecute() {
				downloadStatus = true;
				super.onPreExecute();
				mProgressDialog.show();
				Intent notIntent = new Intent(getBaseContext(),
						ListGame.class);
				notIntent.putExtra("NOTIFICATION_DATA",
						"demo");
				Uri data = Uri.parse("content://");
				notIntent.setData(data);
				notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getBaseContext(), 0, notIntent, 0);
				notificationManager = (NotificationManager) getBaseContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(
						getBaseContext())
						.setContentText("در حال دانلود ...")
						.setContentTitle(" دانلود بازی  "+gameName)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker(" دانلود بازی  "+gameName)
						.setContentIntent(pendingIntent);
				notification = notificationBuilder.build();
				notificationManager.notify(mID, notification);
			}

	        /**
	         * Applies the published number to both the dialog and the notification bar, whose
	         * maximum is fileLength/1000.
	         */
	        protected void onProgressUpdate(String... progress) { 
	        	Log.i("ANDRO_ASYNC",""+ progress[0]);
	            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	            notificationBuilder.setProgress(fileLength/1000, Integer
						.parseInt(progress[0]), false);
			notificationManager.notify(mID, notificationBuilder.build());
	            
	        }
			
	        @Override
	        protected void onPostExecute(String unused) {
	        	downloadStatus = false;
	        	// Because of short-circuit evaluation, unpackZip runs only after a successful
	        	// download, and a false return from it also counts as failure. The archive path is
	        	// the ROM directory plus "/" plus filename plus ".zip".
	        	if(connectStatus == false || !unpackZip(Preferences.getRomDir(mContext)+ "/", (filename + ".zip"))){
	        		Toast.makeText(ListGame.this, " لطفا دوباره تلاش کنید ... مشکل در اتصال به شبکه و دانلود", Toast.LENGTH_LONG).show();
					notificationManager.cancel(mID);
					mProgressDialog.dismiss();
					}
					else{
	           
				
				notificationBuilder.setContentText("دانلود با موفقیت به پایان رسید");
				// A zero maximum and zero progress remove the bar from the finished notification.
				notificationBuilder.setProgress(0, 0, false);
				notificationBuilder.setSmallIcon(R.drawable.ic_action_download);
				notificationManager.notify(mID, notificationBuilder.build());
							

				Toast.makeText(ListGame.this,"دانلود با موفقیت به پایان رسید", Toast.LENGTH_LONG)
						.show();
				
				

				mProgressDialog.dismiss();
					}

	        }

	        @Override
	        protected void onCancelled() {
	        	// Reached after the cancel button's cancel(true); it frees the flag so another
	        	// download can start.
	        	downloadStatus = false;
	        	notificationManager.cancel(mID);
	        }
	        
	        /**
	         * Runs on the worker thread once the content length is known, before any progress is
	         * published.
	         */
	        public void progressMake(int fileLength)
	        {
	            mProgressDialog.setMax(fileLength / 1000);
	            Log.i("file size", ""+fileLength);
	            
	        } 
	        
	    }
	/**
	 * Downloads and parses the catalog, adding one map per Game element to gameList. A spinner
	 * shows from onPreExecute until onPostExecute puts in the filled adapter.
	 */
	class CatalogLoadTask extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog pd = new ProgressDialog(ListGame.this);

		private CatalogLoadTask() {
			pd.setMessage("لطفا چند لحظه صبر کنید");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			parser = new XMLParser(ListGame.this);
			String xml = parser.getXmlFromUrl(URL); // getting XML
			doc = parser.getDomElement(xml); // getting DOM element

			 // Stored in the nl field; one map is built for each node in the loop below.
			 nl = doc.getElementsByTagName(KEY_GAME);
			// looping through all game nodes <Game>
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				map.put(KEY_ID, parser.getValue(e, KEY_ID));
				map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
				map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
				map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
				map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
				map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
				map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));
				// adding HashList to ArrayList
				gameList.add(map);
				

			}
			// The result is always true and onPostExecute does not use it.
			return true;
		}

		@Override
		protected void onPreExecute() {
			pd.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Replaces the empty adapter set in onCreate, so the list only shows entries once
			// parsing has finished.
			adapter = new LazyAdapter(ListGame.this, gameList);
			list.setAdapter(adapter);
			pd.dismiss();
		}

	}
	/**
	 * Extracts every entry of path plus zipname and then deletes the archive. It returns false on
	 * any IOException, and in that case the archive is kept. onPostExecute passes the ROM
	 * directory with a trailing slash as path.
	 */
	private boolean unpackZip(String path, String zipname)

	{

		InputStream is;
		ZipInputStream zis;
		try {

			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				// write the entry to a file
				String filename = ze.getName();

				// for a directory entry only make sure the target directory exists
				if (ze.isDirectory()) {
					File fmd = new File(path);
					fmd.mkdirs();
					continue;
				}
				// Entries are written under the ROM directory resolved again here, not under path.
				String romDir = Preferences.getRomDir(mContext);
				Log.i("ziiiiiiiiiiiiiip", "" +romDir);
				File outFile = new File(romDir + "/" + filename);
				// The trailing separator keeps a sibling folder such as "roms2" from passing a
				// prefix check against "roms". An entry such as "../x" resolves outside and
				// throws, which stops the whole extraction.
				String basePath = new File(romDir + "/").getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				if (!outFile.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Zip entry is outside of the target directory: " + filename);
				}
				// an entry may lie in a folder of the archive
				outFile.getParentFile().mkdirs();
				// Overwrites any existing file with the same name.
				FileOutputStream fout = new FileOutputStream(outFile);

				// read the zip entry and write it out
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}

			zis.close();
			File file = new File(path + zipname);
            // Runs only after all entries are extracted; the result of delete is ignored.
            file.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	
	 /**
	  * Returns the text before the last dot: "a.b.zip" gives "a.b", "game" is returned unchanged,
	  * and null stays null. A name that starts with its only dot, such as ".cfg", gives an empty
	  * string.
	  */
	 private static String stripExtension (String str) {
	        // Handle null case specially.

	        if (str == null) return null;

	        // Get position of last '.'.

	        int pos = str.lastIndexOf(".");

	        // If there wasn't any '.' just return the string as is.

	        if (pos == -1) return str;

	        // Otherwise return the string, up to the dot.

	        return str.substring(0, pos);
	    }



}
