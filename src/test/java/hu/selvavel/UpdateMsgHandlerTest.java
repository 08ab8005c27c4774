/*
 * Sends updateMsgHandler one Message per result code in arg1 and checks getMessage afterwards: 0,
 * -1 and 5 must give -1, and every other listed code must give 0.
 */
package hu.selvavel;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateMsgHandlerTest {
	@Test
	public void handlerMapsUpdaterErrorsToZeroAndAllElseToMinusOne() {
		updateMsgHandler handler = new updateMsgHandler();
		for (int code : new int[] { -10, -7, -6, -5, 11, 0, -1, 5 }) {
			Message message = Message.obtain();
			message.arg1 = code;
			handler.handleMessage(message);
			assertEquals("code " + code, code == 0 || code == -1 || code == 5 ? -1 : 0, handler.getMessage());
		}
	}
}
