/*
 * Runs the koi pond scene as an activity. onCreate builds a PondModel, wraps it in an EngineView,
 * puts a TouchGuardView over it in the pond frame and starts rendering. Touch events become model
 * touch and double-tap calls. Back and menu keys either show the child-lock notice or open the
 * exit dialog or the upsell screen. The child-lock flag follows the "pref_childlock" preference,
 * and onStart and onStop pair resuming and pausing the renderer with registering the screen-state
 * receiver.
 */
package valrarix.koipond_free;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import valrarix._engine30.AppContext;
import valrarix._engine30.EngineView;

public class PondActivity extends Activity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);

	private PondModel pondModel = null;
	private EngineView pondView = null;
	private TouchGuardView touchGuardView = null;
	
	private ExitPromptDialog exitDialog;
	
	private boolean childLockWasOn = false;
	boolean childLockEnabled = false;
	private long childLockStartTime = 0;
	boolean upsellOpened = false;
	private long lastTapTime;
	ScreenModeHelper screenModeHelper;

	final void updateChildLock() {
		pondView.resumeRendering();
		// Shows the notice when the lock was switched on while the activity was stopped, or when
		// the 10-second window has passed. showChildLockToast rechecks that window, so nothing
		// appears inside it.
		if (childLockEnabled && !childLockWasOn || isChildLockTimedOut()) {
			showChildLockToast();
		}
	}
	
	final void pauseChildLock() {
		// Saves the lock state at stop so that updateChildLock can tell whether it was enabled in
		// the meantime.
		childLockWasOn = childLockEnabled;
		pondView.pauseRendering();
	}

	final void showChildLockToast() {
		if (isChildLockTimedOut()) {
			Toast.makeText(this,
					R.string.childlock_enabled,
					Toast.LENGTH_LONG).show();
			// Restarts the window. A notice shown at 50000 ms elapsed blocks the next one until
			// after 60000 ms.
			childLockStartTime = SystemClock.elapsedRealtime();
		}
	}

	// The child lock notice is shown at most once every 10 seconds.
	private boolean isChildLockTimedOut() {
		return childLockEnabled &&
				SystemClock.elapsedRealtime() - childLockStartTime > 10000;
	}

	private void showExitDialog() {
		if (exitDialog == null) {
			exitDialog = new ExitPromptDialog(this, this);
		}
		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
	}

	final void requestUpsell() {
		openUpsellActivity();
	}

	final void openUpsellActivity() {
		upsellOpened = true;
		startActivity(new Intent(AppContext.get(), UpsellActivity.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Every menu key event is consumed (handled stays true). Only key-up acts, so one press
		// triggers once.
		if (KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
			boolean keyUp = KeyEvent.ACTION_UP == event.getAction();
			if (keyUp) {
				if (childLockEnabled) {
					showChildLockToast();
				} else {
					requestUpsell();
				}
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (childLockEnabled) {
			showChildLockToast();
		} else {
			showExitDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before anything that uses AppContext, such as the preference default lookup and
		// the upsell intent.
		AppContext.init(getApplicationContext());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pond);
		pondModel = new PondModel(getApplicationContext());
		pondView = new EngineView(getApplicationContext(), pondModel);
		
		FrameLayout pondFrame = findViewById(R.id.pond_frame);
		pondFrame.addView(pondView);
		touchGuardView = new TouchGuardView(this, this);
		// Added after the engine view so it lies on top of it.
		pondFrame.addView(touchGuardView);
		pondView.startRendering();
		
		// API 16 and newer get the dedicated helper subclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			screenModeHelper = new ScreenModeHelperApi16(this);
		} else {
			screenModeHelper = new ScreenModeHelper(this, null, null);
		}

		SharedPreferences prefs = getSharedPreferences("WallpaperPrefs", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The listener fires only on later changes, so a call with a null key loads the current
		// value once at startup.
		onSharedPreferenceChanged(prefs, null);
	}

	@Override
	protected void onDestroy() {
		// The engine view is released at every destroy, also when a configuration change recreates
		// the activity with a new one.
		pondView.release();
		pondView = null;
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key is ignored, and every change rereads the lock setting.
		childLockEnabled = sharedPreferences.getBoolean("pref_childlock",
				AppContext.getBoolean(R.bool.pref_childlock_def));
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		// Both filters share one receiver, so the single unregisterReceiver in onStop removes
		// both.
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		updateChildLock();
	}

	@Override
	protected void onStop() {
		pauseChildLock();
		unregisterReceiver(screenReceiver);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: {
			long tapTime = event.getDownTime();
			// Two downs less than 225 ms apart count as a double tap. Downs at 1000 and 1200
			// trigger it (200 ms), while 1000 and 1300 do not.
			if (tapTime - lastTapTime < 225) {
				pondModel.onDoubleTap();
			}
			lastTapTime = tapTime;
		} // Falls through to report the touch point
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP: {
			// For plain DOWN and UP the encoded index is 0, the first pointer.
			int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
					>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			pondModel.onTouch(event.getX(index), event.getY(index),
					event.getPressure(index));
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A move event carries all active pointers, so each one is reported.
			int count = event.getPointerCount();
			for (int i = 0; i < count; ++i) {
				pondModel.onTouch(event.getX(i), event.getY(i), event.getPressure(i));
			}
			break;
		}
		}
		// Every touch event, whatever its action, is also checked for the exit gesture.
		if (touchGuardView.checkExitGesture(event)) {
			showExitDialog();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The screen mode is reapplied each time the window regains focus.
			screenModeHelper.applyScreenMode();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
}
