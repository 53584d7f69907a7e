/*
 * Robolectric tests of the whole pond activity. They build the activity, reach its private
 * pondModel by reflection, and check touches, keys, broadcasts, focus and lifecycle calls against
 * the live simulation. The child lock is set by writing pref_childlock into the WallpaperPrefs
 * preferences, either before start or partway through a test, so the activity is expected to read
 * it again on each key or touch. Shadow clock advances drive the notice's ten-second limit, while
 * ticking() uses real sleeps because the simulation runs on its own thread.
 */
package valrarix.koipond_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import valrarix._engine30.EngineView;

@RunWith(RobolectricTestRunner.class)
public class PondActivityTest {

	private ActivityController<PondActivity> controller;
	private PondActivity activity;
	private int width, height;
	/**
	 * Down time of the next synthetic event. press() moves it on by 1000 ms, while
	 * doubleTapCalmsTheWater moves it by only 200 ms to form a double tap.
	 */
	private long downTime = 1000;

	private void start(boolean childLock) {
		if (childLock) {
			// The preference is written before setup so the activity sees the lock from its first
			// start, which the tests expect to show one notice.
			lock(true);
		}
		// The child-lock notice shows at most once each 10 s, counted from the clock's start.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// setup runs the activity through create, start and resume, so the simulation is already
		// running when a test begins.
		controller = Robolectric.buildActivity(PondActivity.class).setup();
		activity = controller.get();
		// Touches are placed as fractions of these pixel sizes.
		width = activity.getResources().getDisplayMetrics().widthPixels;
		height = activity.getResources().getDisplayMetrics().heightPixels;
	}

	private void lock(boolean on) {
		// commit writes synchronously, so the very next key or touch already sees the new value.
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("pref_childlock", on).commit();
	}

	private FluidSimulation simulation() throws ReflectiveOperationException {
		// Reflection reaches the private model. Its simulation field is package-private and is
		// read directly.
		Field model = PondActivity.class.getDeclaredField("pondModel");
		model.setAccessible(true);
		return ((PondModel) model.get(activity)).simulation;
	}

	// Stops the thread's ticks and the rain and calms the water, so that the test ticks by hand.
	private FluidSimulation stillWater() throws ReflectiveOperationException {
		FluidSimulation simulation = simulation();
		// Pausing comes first so the background thread runs no tick between the reset and the
		// test's own ticks.
		simulation.setPaused(true);
		simulation.setRainDelay(0);
		simulation.reset();
		return simulation;
	}

	@After
	public void endThread() throws ReflectiveOperationException {
		// Runs after every test, so the simulation thread does not outlive it, even where the test
		// has already released it.
		simulation().interrupt();
	}

	// True when the simulation thread swaps its normals within 200 ms.
	private static boolean ticking(FluidSimulation simulation) throws InterruptedException {
		// This compares array references, not contents: a tick counts only as a new array returned
		// by normals(), polled 20 times at 10 ms intervals.
		float[] first = simulation.normals();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			if (simulation.normals() != first) {
				return true;
			}
		}
		return false;
	}

	// Pointers given as x, y pairs, pressed with the given pressure.
	private void touch(int action, float pressure, float... xy) {
		// Integer division drops an odd trailing value in xy.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids follow array order, so the pointer index in a POINTER_DOWN action names the
			// matching x, y pair.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
			coords[i].pressure = pressure;
		}
		// Down time and event time are both downTime. The remaining arguments give zero meta
		// state, zero button state, a precision of 1 on each axis, and zero device, edge flags,
		// source and flags.
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, count,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void press(float... xy) {
		downTime += 1000;
		// A pressure of 1 makes each press a real drop.
		touch(MotionEvent.ACTION_DOWN, 1, xy);
	}

	private boolean key(int action, int code) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(action, code));
		// Idling the main looper runs whatever the key handling posted to the main thread before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private void back() {
		// A back press is sent as both down and up, as a real key would be, so either event may
		// carry the handling.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
	}

	private void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean promptShowing() {
		// Only the most recent dialog is checked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing();
	}

	private static void click(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertNotice(int count) {
		// The toast count covers the whole test, so it shows how many notices have appeared in
		// all.
		assertEquals(count, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.childlock_enabled),
				ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void startShowsThePondAndRainRipplesIt() throws Exception {
		start(false);
		ViewGroup frame = activity.findViewById(R.id.pond_frame);
		assertTrue(frame.getChildAt(0) instanceof EngineView);
		assertTrue(frame.getChildAt(1) instanceof TouchGuardView);
		FluidSimulation simulation = simulation();
		assertTrue(ticking(simulation));
		// Rain falls without any touch. The loop polls up to 40 times at 50 ms intervals, about 2
		// s, for the first slope.
		for (int i = 0; i < 40 && FluidSimulationTest.rippled(simulation) == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(FluidSimulationTest.rippled(simulation) > 0);
	}

	@Test
	public void touchesRippleTheWaterUnderEachPointer() throws Exception {
		start(false);
		FluidSimulation simulation = stillWater();
		int cells = (int) simulation.height();
		// A move drops water under each of its pointers, at a quarter of the height, which the
		// asserts look for near columns 50 and 150 of 200.
		touch(MotionEvent.ACTION_MOVE, 1, width / 4, height / 4, width * 3 / 4, height / 4);
		// Pointer 1 goes down; pointer 0, already down, makes no drop.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1,
				width * 3 / 4, height * 3 / 4, width / 4, height * 3 / 4);
		FluidSimulationTest.tick(simulation, 3);
		assertTrue(FluidSimulationTest.rippled(simulation, 45, 55, cells / 4 - 5, cells / 4 + 5) > 0);
		assertTrue(FluidSimulationTest.rippled(simulation, 145, 155, cells / 4 - 5, cells / 4 + 5) > 0);
		assertTrue(FluidSimulationTest.rippled(simulation, 45, 55, cells * 3 / 4 - 5, cells * 3 / 4 + 5) > 0);
		// This calm region below mid-height takes in the spot of pointer 0 of the POINTER_DOWN, at
		// three quarters across and down.
		assertEquals(0, FluidSimulationTest.rippled(simulation, 130, 170, cells / 2 + 10, cells));
	}

	@Test
	public void doubleTapCalmsTheWater() throws Exception {
		start(false);
		FluidSimulation simulation = stillWater();
		press(width / 2, height / 2);
		FluidSimulationTest.tick(simulation, 2);
		// Presses of no pressure make no drops of their own.
		downTime += 1000;
		touch(MotionEvent.ACTION_DOWN, 0, width / 2, height / 2);
		simulation.tick();
		// The two presses are a second apart, so they are no double tap and the first drop still
		// ripples.
		assertTrue(FluidSimulationTest.rippled(simulation) > 0);
		// Only 200 ms after the last press, this one makes a double tap, which resets the water.
		downTime += 200;
		touch(MotionEvent.ACTION_DOWN, 0, width / 2, height / 2);
		simulation.tick();
		assertEquals(0, FluidSimulationTest.rippled(simulation));
	}

	@Test
	public void menuKeyOpensTheUpsellUnlessLocked() {
		start(false);
		// The down event is consumed but starts nothing. Only the up event opens the upsell.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(UpsellActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Once the lock is on mid-test, the menu up is still consumed but starts nothing and shows
		// the notice instead. The count is 1 because start(false) showed none.
		lock(true);
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotice(1);
	}

	@Test
	public void backPromptsToExitUnlessLocked() {
		start(false);
		lock(true);
		// Under the lock, back shows the notice rather than the exit prompt.
		back();
		assertFalse(promptShowing());
		assertNotice(1);

		lock(false);
		back();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Cancel closes the prompt and leaves the activity running.
		click(prompt, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
		assertFalse(activity.isFinishing());
		// The next back shows the same dialog instance again.
		back();
		assertTrue(prompt.isShowing());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void childLockNoticeShowsAtStartAndAtMostEachTenSeconds() {
		start(true);
		// The start showed the first notice. A back within 10 s of it shows no second one, but 11
		// s later it does, and still no prompt opens.
		assertNotice(1);
		back();
		assertNotice(1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		back();
		assertNotice(2);
		assertFalse(promptShowing());
	}

	@Test
	public void cornerGestureOpensTheExitPromptOnlyUnderTheLock() {
		start(false);
		// Points 5 px inside each edge fall within the corner squares, whose side is a fifth of
		// the shorter screen side.
		float left = 5, top = 5, right = width - 5, bottom = height - 5;
		press(left, top);
		press(right, top);
		press(right, bottom);
		press(left, bottom);
		// Without the lock the gesture is ignored and its progress stays at 0.
		assertFalse(promptShowing());

		lock(true);
		// Traced: top left gives 1, top right 2, the centre resets to 0, and both bottom corners
		// then stay at 0. Top left gives 1 again, but bottom right out of turn drops it to 0, and
		// bottom left leaves it at 0.
		press(left, top);
		press(right, top);
		press(width / 2, height / 2);
		press(right, bottom);
		press(left, bottom);
		press(left, top);
		press(right, bottom);
		press(left, bottom);
		assertFalse(promptShowing());
		// Top left, top right and bottom right bring the count to 3.
		press(left, top);
		press(right, top);
		press(right, bottom);
		// The last corner arrives as a second pointer going down. The guard reads the pointer at
		// the action index, at left bottom, and not pointer 0 at right bottom.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1,
				right, bottom, left, bottom);
		assertTrue(promptShowing());
	}

	@Test
	public void screenOffPausesAndScreenOnResumes() throws Exception {
		start(true);
		FluidSimulation simulation = simulation();
		// While the screen is off, the normals array must stay the same for the whole 200 ms.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(ticking(simulation));
		// Moving the clock past 10 s lets screen on show a second notice under the lock, along
		// with resuming the ticks.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(ticking(simulation));
		assertNotice(2);
	}

	@Test
	public void focusHidesTheStatusBar() {
		start(false);
		// The test checks the decor view, which is where ScreenModeHelperApi16 sets its flags.
		controller.windowFocusChanged(true);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void stopPausesStartResumesAndDestroyReleases() throws Exception {
		start(false);
		FluidSimulation simulation = simulation();
		// Pause and stop halt the ticks, and start and resume bring them back.
		controller.pause().stop();
		assertFalse(ticking(simulation));
		controller.start().resume();
		assertTrue(ticking(simulation));
		// Recreation for a configuration change releases the old engine view too.
		controller.recreate();
		// Waits up to 1 s for the released thread to end.
		simulation.join(1000);
		assertFalse(simulation.isAlive());
		// After recreate, the controller holds a new activity with its own simulation, which is
		// fetched again here.
		activity = controller.get();
		simulation = simulation();
		// Finishing first marks the activity as finishing, so this destroy is a final one rather
		// than a recreation.
		activity.finish();
		controller.pause().stop().destroy();
		simulation.join(1000);
		assertFalse(simulation.isAlive());
	}
}
