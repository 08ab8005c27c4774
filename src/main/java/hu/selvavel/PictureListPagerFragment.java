/*
 * Pages through a gallery's stored pictures, one page per picture. On creation it asks Updater to
 * refresh that gallery. While resumed, each Updater broadcast hands the adapter a new picture
 * cursor. The adapter then closes the old cursor and rebuilds every page.
 */
package hu.selvavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class PictureListPagerFragment extends SherlockFragment {
	long galleryId;
	ViewPager pager;
	PicturePagerAdapter adapter;
	private DatabaseHelper db = null;

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only registered while resumed, which is after onCreateView has set db and adapter.
			adapter.changeCursor(db.getPictures(galleryId));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		galleryId = getArguments().getLong("galleryId");
		Intent i = new Intent(getSherlockActivity(), Updater.class);
		i.putExtra("function", "refreshGalleryItem");
		// The request uses the key "gallery_id", while the fragment argument is "galleryId".
		i.putExtra("gallery_id", galleryId);
		WakefulIntentService.sendWakefulWork(getSherlockActivity(), i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_picture_pager, container, false);
		db = DatabaseHelper.getHelper(getSherlockActivity());
		pager = (ViewPager) view.findViewById(R.id.pager);
		adapter = new PicturePagerAdapter(inflater, db.getPictures(galleryId));
		pager.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getSherlockActivity().unregisterReceiver(broadcastReceiver);
	}

	/** One page per picture of the gallery: its title, description and image. */
	static class PicturePagerAdapter extends PagerAdapter {
		private final LayoutInflater inflater;
		private Cursor cursor;

		PicturePagerAdapter(LayoutInflater inflater, Cursor cursor) {
			this.inflater = inflater;
			this.cursor = cursor;
		}

		/**
		 * Closes the old cursor before the swap; notifyDataSetChanged together with POSITION_NONE
		 * below makes the pager drop and re-create every page from the new cursor.
		 */
		void changeCursor(Cursor newCursor) {
			cursor.close();
			cursor = newCursor;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Follows the cursor, so it is 0 until Updater has stored the gallery's pictures.
			return cursor.getCount();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// One cursor serves all pages, so it is moved to this page's row before each read.
			cursor.moveToPosition(position);
			View page = inflater.inflate(R.layout.picture_page, container, false);
			((TextView) page.findViewById(R.id.picture_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			((TextView) page.findViewById(R.id.picture_description)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
			((WebView) page.findViewById(R.id.picture_image)).loadUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
			// The page adds itself to the container and is returned as its own key, which
			// isViewFromObject matches by identity.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
