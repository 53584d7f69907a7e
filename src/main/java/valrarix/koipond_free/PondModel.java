/*
 * Passes the engine's start, pause, resume and release calls on to the fluid simulation, and turns
 * touches into drops and double taps into a reset of the water.
 */
package valrarix.koipond_free;

import android.content.Context;
import android.util.DisplayMetrics;

import valrarix._engine20.Vector4;
import valrarix._engine30.EngineModel;

/**
 * The pond's water: a FluidSimulation 200 cells wide, with rows in the display's aspect.
 */
public class PondModel implements EngineModel {

	private static final float DROP_RADIUS = 3f;

	private final DisplayMetrics metrics;
	final FluidSimulation simulation;

	public PondModel(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		// On a 1080 by 1920 display this gives 200 * 1920 / 1080 = 355.6, rounded to 356 rows.
		simulation = new FluidSimulation(200,
				Math.round(200f * metrics.heightPixels / metrics.widthPixels));
	}

	// Maps screen pixels to -1..1 on both axes.
	public void onTouch(float x, float y, float pressure) {
		// For example, a touch at x 270 on a 1080-wide screen gives 270 / 1080 * 2 - 1 = -0.5.
		// Pressure goes in z and the radius goes in the fourth part.
		simulation.drop(new Vector4(x / metrics.widthPixels * 2f - 1f,
				y / metrics.heightPixels * 2f - 1f, pressure, DROP_RADIUS));
	}

	public void onDoubleTap() {
		simulation.reset();
	}

	@Override
	public void start() {
		simulation.start();
	}

	@Override
	public void pause() {
		simulation.setPaused(true);
	}

	@Override
	public void resume() {
		simulation.setPaused(false);
	}

	@Override
	public void release() {
		// Interrupting ends the simulation thread. Nothing here starts it again, so a model is not
		// reused after release.
		simulation.interrupt();
	}
}
