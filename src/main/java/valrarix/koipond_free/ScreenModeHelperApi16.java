package valrarix.koipond_free;

import android.app.Activity;
import android.view.View;

/**
 * From SDK 16: hides the status bar through the decor view's system UI flags.
 */
public class ScreenModeHelperApi16 extends ScreenModeHelper {

	public ScreenModeHelperApi16(Activity activity) {
		super(activity, activity.getWindow().getDecorView(),
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
