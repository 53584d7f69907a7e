package valrarix.koipond_free;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Applies full screen: with a view, as its system UI flags; without one (before SDK 16), as the
 * window's FLAG_FULLSCREEN.
 */
public class ScreenModeHelper {

	private final Activity activity;
	private final View view;
	private final Integer flags;

	public ScreenModeHelper(Activity activity, View view, Integer flags) {
		this.activity = activity;
		this.view = view;
		this.flags = flags;
	}

	public void applyScreenMode() {
		if (view != null) {
			view.setSystemUiVisibility(flags);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
