package valrarix.koipond_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the pond while the screen is off and resumes it when the screen comes on.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	private final PondActivity activity;

	public ScreenStateReceiver(PondActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			activity.pauseChildLock();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			activity.updateChildLock();
		}
	}
}
