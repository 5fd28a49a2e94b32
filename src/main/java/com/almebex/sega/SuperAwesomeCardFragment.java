/*
 * Builds a card page whose list is filled from a remote XML catalog. onCreate starts
 * CatalogLoadTask, which fetches and parses the XML off the UI thread into gameList, one map of
 * seven keys per Game element. Its onPostExecute then wraps gameList in a new adapter. Meanwhile
 * onCreateView installs an empty adapter, so the list exists before the task finishes. It layers
 * that list over a centred "CARD n" label in a FrameLayout.
 */
package com.almebex.sega;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarevik.genesisdroid.LazyAdapter;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import needclass.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SuperAwesomeCardFragment extends Fragment {

	private static final String ARG_POSITION = "position";

	/**
	 * Zero-based; the card label shows it plus one.
	 */
	private int position;
	// XML node keys
	static final String KEY_GAME = "Game"; // parent node
	static final String KEY_ID = "id";
	static final String KEY_TITLE = "title";
	static final String KEY_FILENAME= "filename";
	static final String KEY_FILEURL = "fileurl";
	static final String KEY_FILESIZE = "filesize";
	static final String KEY_STATUS = "status";
	static final String KEY_THUMB_URL = "thumb_url";

	// url to make request
	static final String URL = "http://api.games.example/api/SegaGames.xml";
	LazyAdapter adapter ;

	private XMLParser parser;
	private Document doc;
	private NodeList nl;
	/**
	 * Filled by the background task and read by onPostExecute once loading is done.
	 */
	ArrayList<HashMap<String, String>> gameList;
	ProgressDialog progressBar;

	HashMap<String, String> game = new HashMap<String, String>();
	ListView list;
	
	public static SuperAwesomeCardFragment newInstance(int position) {
		SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	private BufferedInputStream input;
	private FileOutputStream output;
	private HttpURLConnection conn;
	private ProgressDialog mProgressDialog;
	private String gameName;
	private Context mContext;
	private int mID;
	private boolean downloadStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments that newInstance sets, otherwise getArguments returns null.
		position = getArguments().getInt(ARG_POSITION);
		gameList = new ArrayList<HashMap<String, String>>();
		
		CatalogLoadTask loadxml=new CatalogLoadTask();
		// Starts before onCreateView; the string argument is ignored by doInBackground.
		loadxml.execute("");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_game, container,
				false);
		list = (ListView) view.findViewById(R.id.list);
		// the task fills gameList in the background and hands it to a new adapter when done
		adapter=new LazyAdapter(this.getActivity(), new ArrayList<HashMap<String, String>>());
		list.setAdapter(adapter);
	
		// The frame and the text view share this params object, so the margins set below apply to
		// both.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		
		// Converts 8dp to pixels, e.g. 16 px at a display density of 2.0.
		final int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics());

		TextView v = new TextView(getActivity());
		params.setMargins(margin, margin, margin, margin);
		v.setLayoutParams(params);
		v.setGravity(Gravity.CENTER);
		v.setBackgroundResource(R.drawable.myback);
		v.setText("CARD " + (position + 1));

		fl.addView(v);
		// the game list over the card
		fl.addView(view);
		return fl;
	}

	
	class CatalogLoadTask extends AsyncTask<String,Integer,Boolean>{
		private  ProgressDialog pd;
		
		/**
		 * Builds its dialog from getActivity, so the task must be created while the fragment is
		 * attached.
		 */
		private CatalogLoadTask() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage("لطفا چند لحظه صبر کنید");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread and stores the parser, document and node list in the
			// fragment's fields.
			parser = new XMLParser(getActivity());
			
			String xml = parser.getXmlFromUrl(URL); // getting XML from URL
			doc = parser.getDomElement(xml); // getting DOM element

			nl = doc.getElementsByTagName(KEY_GAME);
			// Adds one map per Game element, in document order.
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
			return true;
		}
		@Override
		protected void onPreExecute() {
			pd.show();
		}
	@Override
	protected void onPostExecute(Boolean result) {
			// Swaps in a new adapter over the filled list, replacing the empty one set in
			// onCreateView.
			adapter = new LazyAdapter(getActivity(), gameList);
			list.setAdapter(adapter);
			pd.dismiss();
	}
		
	}
}
