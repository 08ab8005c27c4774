/*
 * Shows one HTML page in a WebView inside a fragment. onCreate reads the title and the page source
 * from the fragment's arguments. onCreateView then loads either the text of a bundled asset or a
 * URL. onResume styles the host activity's action bar with a coloured background and a custom
 * title view. Arguments must be set before onCreate runs.
 */
package hu.selvavel;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewFragment extends SherlockFragment {
	LayoutInflater layoutInflater;
	/**
	 * These default to empty strings, so the length checks in onCreateView and onResume still work
	 * when an argument key is absent.
	 */
	String assetFile = "";
	String webFile = "";
	String title = "";

	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if(args.containsKey("title"))	title = args.getString("title");
		// The asset path is read under the key "assertFile", so callers must use that exact key.
		if(args.containsKey("assertFile"))	assetFile = args.getString("assertFile");
		if(args.containsKey("webFile"))	webFile = args.getString("webFile");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		WebView webview = (WebView) view.findViewById(R.id.webview);
		// A non-empty assetFile takes precedence over webFile; with both empty, an empty URL is
		// loaded.
		if (assetFile.length() != 0) {
			String webData = readAssetToString(assetFile);
			webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			// The base URL lets relative links in the asset HTML resolve against it; the encoding
			// and history URL are passed as null.
			webview.loadDataWithBaseURL("http://akarmi.valami", webData, "text/html", null, null);
		}
		else {
			webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webview.loadUrl(webFile);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is restyled on every resume, so these settings are reapplied whenever the
		// fragment returns to the foreground.
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// Brand-dependent action bar colour
		int color = "brand-one.example".equalsIgnoreCase("brand-two.example")
				? Color.parseColor("#EB0F0F") : Color.parseColor("#BABABA");
		ColorDrawable cd = new ColorDrawable(color);
		actionBar.setBackgroundDrawable(cd);

		layoutInflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.actionbar_report, null);

		TextView customTitle = (TextView)customView.findViewById(R.id.report_text);
		// With an empty title, report_text keeps the text set in its layout.
		if(title.length() != 0)	customTitle.setText(title);
		actionBar.setCustomView(customView);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	/**
	 * Reads the asset line by line. On an IOException it prints the trace and returns whatever was
	 * read before the failure, which may be empty.
	 */
	private String readAssetToString(String fileName){
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			AssetManager assetManager = getSherlockActivity().getAssets();
			fIn = assetManager.open(fileName, AssetManager.ACCESS_RANDOM);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			// readLine strips line breaks, so each line gets its own back.
			while ((line = input.readLine()) != null) {
				returnString.append(line).append('\n');
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Closing the BufferedReader also closes the reader and asset stream it wraps.
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnString.toString();
	}
}
