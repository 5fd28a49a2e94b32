/*
 * Downloads a game catalog as XML, sorts its entries into five alphabetical groups by the first
 * letter of each title, and shows one swipeable tab per group. onCreate replaces the five public
 * static lists and starts a background task that captures them, fetches and parses the XML off the
 * UI thread, and adds one seven-field map per entry. Only when that task finishes does
 * onPostExecute attach the pager adapter and tab strip, so pages are built after the lists are
 * filled. Page positions follow the same five-group order used for titles and lists.
 */
package com.almebex.sega;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.brarevik.genesisdroid.LazyAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import needclass.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TabPager extends SherlockFragmentActivity {

	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;

	// XML Node Names
	static final String KEY_ID = "id";
	static final String KEY_TITLE = "title";
	static final String KEY_FILENAME = "filename";
	static final String KEY_FILEURL = "fileurl";
	static final String KEY_FILESIZE = "filesize";
	static final String KEY_STATUS = "status";
	static final String KEY_THUMB_URL = "thumb_url";
	static final String KEY_GAME = "Game"; // parent node
	LazyAdapter lazyadapter;

	/**
	 * Static, so they outlive one activity instance and can be read from other classes; each
	 * onCreate replaces all five with empty lists.
	 */
	public static ArrayList<HashMap<String, String>> gameList;
	public static ArrayList<HashMap<String, String>> gameList2;
	public static ArrayList<HashMap<String, String>> gameList3;
	public static ArrayList<HashMap<String, String>> gameList4;
	public static ArrayList<HashMap<String, String>> gameList5;
	static final String URL = "http://dl.gamecatalog.example/mainapi/SegaGames.xml";

	private Document doc;
	private XMLParser parser;

	private NodeList nl;
	static final int NUM_ITEMS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(R.style.Sherlock___Theme_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_pager);
		// These must be assigned before the task is constructed, because the task's field
		// initializers copy these references at construction time.
		gameList = new ArrayList<HashMap<String, String>>();
		gameList2 = new ArrayList<HashMap<String, String>>();
		gameList3 = new ArrayList<HashMap<String, String>>();
		gameList4 = new ArrayList<HashMap<String, String>>();
		gameList5 = new ArrayList<HashMap<String, String>>();
		CatalogLoadTask loadxml = new CatalogLoadTask();
		loadxml.execute("");
	}

	class CatalogLoadTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Built during construction, which happens on the UI thread inside onCreate.
		 */
		private ProgressDialog pd = new ProgressDialog(
				TabPager.this);

		/**
		 * The lists that onCreate made just before this task, which it fills; an activity that is
		 * recreated meanwhile makes new ones for its own task.
		 */
		private final ArrayList<HashMap<String, String>> list1 = gameList, list2 = gameList2,
				list3 = gameList3, list4 = gameList4, list5 = gameList5;

		private CatalogLoadTask() {
			pd.setMessage("\u0644\u0637\u0641\u0627 \u0686\u0646\u062f \u0644\u062d\u0638\u0647 \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		protected Boolean doInBackground(String... params) {

			// parser, doc and nl are activity fields written here on the background thread.
			parser = new XMLParser(TabPager.this);
			String xml = parser.getXmlFromUrl(URL); // getting XML from URL
			doc = parser.getDomElement(xml); // getting DOM element

			// Every Game element is visited in document order, so each list keeps the catalog's
			// order.
			nl = doc.getElementsByTagName(KEY_GAME);
			// looping through all game nodes <Game>
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				// the first letter of the title picks the tab list
				String temp = parser.getValue(e, KEY_TITLE);
				Log.i("word", temp.substring(0, 1));
				// Only the first character of the title picks the list, compared
				// case-insensitively: "Sonic" or "sonic" gives "S", which lands in list4 (Q to U).
				// A title starting with anything other than A to Z matches no branch and is
				// skipped, and substring(0, 1) expects a non-empty title.
				if (temp.substring(0, 1).equalsIgnoreCase("A")
						|| temp.substring(0, 1).equalsIgnoreCase("B")
						|| temp.substring(0, 1).equalsIgnoreCase("C")
						|| temp.substring(0, 1).equalsIgnoreCase("D")
						|| temp.substring(0, 1).equalsIgnoreCase("E")) {
					// Every branch stores the same seven fields read from the element, so all five
					// lists hold maps with identical keys.
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
					map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
					map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));
					list1.add(map);
				}

				else if (temp.substring(0, 1).equalsIgnoreCase("F")
						|| temp.substring(0, 1).equalsIgnoreCase("G")
						|| temp.substring(0, 1).equalsIgnoreCase("H")
						|| temp.substring(0, 1).equalsIgnoreCase("I")
						|| temp.substring(0, 1).equalsIgnoreCase("J")
						|| temp.substring(0, 1).equalsIgnoreCase("K")) {
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
					map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
					map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));

					list2.add(map);
				}

				else if (temp.substring(0, 1).equalsIgnoreCase("L")
						|| temp.substring(0, 1).equalsIgnoreCase("M")
						|| temp.substring(0, 1).equalsIgnoreCase("N")
						|| temp.substring(0, 1).equalsIgnoreCase("O")
						|| temp.substring(0, 1).equalsIgnoreCase("P")) {
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
					map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
					map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));

					list3.add(map);
				}else if (temp.substring(0, 1).equalsIgnoreCase("Q")
						|| temp.substring(0, 1).equalsIgnoreCase("R")
						|| temp.substring(0, 1).equalsIgnoreCase("S")
						|| temp.substring(0, 1).equalsIgnoreCase("T")
						|| temp.substring(0, 1).equalsIgnoreCase("U")) {
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
					map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
					map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));

					list4.add(map);
				}else if (temp.substring(0, 1).equalsIgnoreCase("V")
						|| temp.substring(0, 1).equalsIgnoreCase("W")
						|| temp.substring(0, 1).equalsIgnoreCase("X")
						|| temp.substring(0, 1).equalsIgnoreCase("Y")
						|| temp.substring(0, 1).equalsIgnoreCase("Z")) {
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_FILENAME, parser.getValue(e, KEY_FILENAME));
					map.put(KEY_FILEURL, parser.getValue(e, KEY_FILEURL));
					map.put(KEY_FILESIZE, parser.getValue(e, KEY_FILESIZE));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));

					list5.add(map);
				}
			}

			// The result is not read by onPostExecute.
			return true;
		}

		protected void onPreExecute() {
			pd.show();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			// The views are looked up only after loading, so the pager has no adapter until the
			// lists are filled.
			tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			pager = (ViewPager) findViewById(R.id.pager);
			adapter = new MyPagerAdapter(getSupportFragmentManager());

			pager.setAdapter(adapter);

			// Converts 4 dp to pixels for the current screen density, truncating: at density 1.5
			// this is 6 px, at 2.0 it is 8 px.
			final int pageMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
							.getDisplayMetrics());
			pager.setPageMargin(pageMargin);

			// The strip reads page titles and count from the pager's adapter, so the adapter has
			// to be set first.
			tabs.setViewPager(pager);
		}

	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The order of these labels matches the letter ranges in doInBackground and the lists
		 * gameList to gameList5.
		 */
		private final String[] TITLES = { "A-B-C-D-E", "F-G-H-I-J-K",
				"L-M-N-O-P", "Q-R-S-T-U", "V-W-X-Y-Z" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			// Five pages, one per label.
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {

			// FragmentPagerAdapter asks for a fragment only when none exists yet for that
			// position, passing an index from 0 to 4.
			return FragmentListGame.newInstance(position);
		}

	}

}
