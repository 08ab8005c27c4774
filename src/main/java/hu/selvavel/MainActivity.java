/*
 * Hosts the single content frame and, on a first start only, puts a MainFragment for the "primary"
 * heading into it; after a recreation the fragment manager restores whatever was shown.
 */
package hu.selvavel;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MainActivity extends SherlockFragmentActivity {
	SherlockFragment subContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("heading", "primary");
			SherlockFragment mContent = new MainFragment();
			mContent.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mContent).commit();
		}
	}
}
