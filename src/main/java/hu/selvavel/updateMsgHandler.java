/*
 * Stores a code for the last message handled, which getMessage returns.
 */
package hu.selvavel;

import android.os.Handler;
import android.os.Message;

public class updateMsgHandler extends Handler {
	private int message;

	public int getMessage() {
		return message;
	}

	@Override
	public void handleMessage(Message msg) {
		// Reset to 0; any arg1 outside the five Updater codes gives -1.
		message= 0;

		switch (msg.arg1) {
			case Updater.MISC_ERROR:
			case Updater.DB_ERROR:
			case Updater.NIO_ERROR:
			case Updater.JSON_ERROR:
			case Updater.NO_UPDATE:
				break;
			default:
				message= -1;
				break;
		}
	}

}
