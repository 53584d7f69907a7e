package valrarix.koipond_free;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the pond and consumes no touch. While the child lock is on, it watches for the exit
 * gesture: the four corners pressed in turn, top left, top right, bottom right, bottom left.
 */
public class TouchGuardView extends View {

	private final PondActivity activity;
	private int cornersDone = 0;

	public TouchGuardView(Context context, PondActivity activity) {
		super(context);
		this.activity = activity;
	}

	// Returns true when the press completes the gesture.
	public boolean checkExitGesture(MotionEvent event) {
		int action = event.getActionMasked();
		if (!activity.childLockEnabled || (action != MotionEvent.ACTION_DOWN
				&& action != MotionEvent.ACTION_POINTER_DOWN)) {
			return false;
		}
		int index = event.getActionIndex();
		int corner = cornerAt(event.getX(index), event.getY(index));
		if (corner == cornersDone) {
			cornersDone++;
		} else {
			cornersDone = corner == 0 ? 1 : 0;
		}
		if (cornersDone == 4) {
			cornersDone = 0;
			return true;
		}
		return false;
	}

	// 0 to 3 for the corners in gesture order, -1 elsewhere. A corner is a square of a fifth of
	// the shorter side.
	private int cornerAt(float x, float y) {
		float size = Math.min(getWidth(), getHeight()) / 5f;
		boolean left = x < size, right = x >= getWidth() - size;
		boolean top = y < size, bottom = y >= getHeight() - size;
		if (top && left) {
			return 0;
		} else if (top && right) {
			return 1;
		} else if (bottom && right) {
			return 2;
		} else if (bottom && left) {
			return 3;
		}
		return -1;
	}
}
