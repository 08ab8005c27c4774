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
		// Reset per message, so getMessage reflects only the latest one.
		message= 0;

		switch (msg.arg1) {
			case -10:
			case -7:
			case -6:
			case -5:
			case 11:
				break;
			default:
				message= -1;
				break;
		}
	}

}
