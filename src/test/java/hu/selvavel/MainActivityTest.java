/*
 * Starts MainActivity under Robolectric through its full setup and checks that content_frame then
 * holds a MainFragment whose heading argument is primary.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsTheMainPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The lookup is by container id, so any fragment placed there counts.
		Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof MainFragment);
		assertEquals("primary", ((MainFragment) shown).getArguments().getString("heading"));
	}
}
