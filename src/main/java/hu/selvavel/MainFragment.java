/*
 * Shows one article list from the local database: a heading's list, or a label's list when the
 * heading argument is "tags". A tapped row opens an ArticleFragment on the back stack. On creation
 * it sends Updater a wakeful request to refresh that list. While resumed it listens for Updater's
 * broadcast and swaps in a fresh cursor, so stored rows appear as downloads land.
 */
package hu.selvavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.commonsware.cwac.wakeful.WakefulIntentService;

public class MainFragment extends SherlockFragment {
	String heading;
	long tag;
	String tagName;
	ListView list;
	SimpleCursorAdapter adapter;
	private DatabaseHelper db = null;

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.changeCursor(loadArticles());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// heading must be present, since equals is called on it directly; tag and tagName matter
		// only for "tags", and getLong gives 0 when tag is absent.
		heading = args.getString("heading");
		tag = args.getLong("tag");
		tagName = args.getString("tagName");
		Intent i = new Intent(getSherlockActivity(), Updater.class);
		if (heading.equals("tags")) {
			i.putExtra("function", "doTag");
			i.putExtra("tag", tag);
		} else {
			i.putExtra("function", "doMainPageRefresh");
			i.putExtra("heading", heading);
		}
		// Sent on every onCreate, so a recreated fragment requests another refresh.
		WakefulIntentService.sendWakefulWork(getSherlockActivity(), i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		// db must be set before loadArticles, which the adapter constructor below calls.
		db = DatabaseHelper.getHelper(getSherlockActivity());
		list = (ListView) view.findViewById(R.id.article_list);
		// Flag 0 means no automatic requery: fresh rows arrive only through changeCursor, which
		// also closes the previous cursor.
		adapter = new SimpleCursorAdapter(getSherlockActivity(), android.R.layout.simple_list_item_1, loadArticles(),
				new String[] { "title" }, new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Bundle bundle = new Bundle();
				SherlockFragment mContent = new ArticleFragment();
				// id is the row's _id column, which is the article id in both list queries.
				bundle.putLong("articleId", id);
				mContent.setArguments(bundle);
				android.support.v4.app.FragmentTransaction th = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				th.replace(R.id.content_frame, mContent);
				th.addToBackStack(null);
				th.commit();
			}
		});
		return view;
	}

	private Cursor loadArticles() {
		if (heading.equals("tags")) return db.getTagArticles(tag);
		return db.getArticles(heading);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#BABABA")));
		View customView = getSherlockActivity().getLayoutInflater().inflate(R.layout.actionbar_report, null);
		TextView title = (TextView) customView.findViewById(R.id.report_text);
		if (heading.equals("tags")) {
			title.setText(tagName);
		} else if (heading.equals("primary")) {
			title.setText("Címlap");
		} else {
			title.setText(heading);
		}
		actionBar.setCustomView(customView);
		actionBar.setDisplayShowCustomEnabled(true);
		// Reloads to pick up rows stored while paused, when no receiver was registered.
		adapter.changeCursor(loadArticles());
		// Paired with the unregister in onPause; broadcasts sent while paused are missed, and the
		// reload above covers them.
		getSherlockActivity().registerReceiver(broadcastReceiver, new IntentFilter(Updater.BROADCAST_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getSherlockActivity().unregisterReceiver(broadcastReceiver);
	}
}
