/*
 * Adapter over a list of maps, each holding title, filesize, status and thumb_url. getView reuses
 * recycled rows and fills in the texts. It then shows the cached bitmap for the URL, or a
 * placeholder while an ImageLoader fetches the thumbnail on the thread pool. The loader stores its
 * bitmap in the cache on the main thread. It sets the bitmap only if the row's tag still holds the
 * same URL.
 */
package com.brarevik.genesisdroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almebex.sega.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one game a row: its title, size, status and thumbnail, which is fetched in the
 * background while a placeholder stands in its place.
 */
public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;
	/**
	 * Keyed by thumbnail URL. Failed fetches are never stored, so the fetch is tried again the
	 * next time the row is shown.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = LayoutInflater.from(activity);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row already has the layout, so it is inflated only when none is passed in.
		if (vi == null) {
			vi = inflater.inflate(R.layout.list_row, parent, false);
		}
		HashMap<String, String> game = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(game.get("title"));
		((TextView) vi.findViewById(R.id.filesize)).setText(game.get("filesize"));
		((TextView) vi.findViewById(R.id.status)).setText(game.get("status"));

		String url = game.get("thumb_url");
		ImageView thumb = (ImageView) vi.findViewById(R.id.list_image);
		// The tag records which URL this row now wants; onPostExecute compares against it.
		thumb.setTag(url);
		if (images.containsKey(url)) {
			thumb.setImageBitmap(images.get(url));
		} else {
			thumb.setImageResource(R.drawable.no_image);
			// Each miss starts a new loader, so quick scrolling can start several loaders for one
			// URL before the first finishes.
			new ImageLoader(thumb, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return vi;
	}

	private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
		private ImageView view;
		private String url;

		ImageLoader(ImageView view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(url).openStream();
				// decodeStream returns null for data it cannot decode, and that is handled as a
				// failure below.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (Exception e) {
				// Any failure, such as a bad or null URL or no network, is logged and leaves the
				// placeholder.
				Log.e("LazyAdapter", "thumbnail " + url + ": " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// onPostExecute runs on the main thread, like getView, so the cache is only touched
			// there.
			images.put(url, bitmap);
			// the row may show another game by now
			if (url.equals(view.getTag())) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
