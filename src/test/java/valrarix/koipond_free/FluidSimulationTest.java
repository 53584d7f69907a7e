/*
 * Unit tests that step FluidSimulation by hand: they call tick() directly, never start its thread,
 * and then count the nonzero slope values in normals() to see where the water has moved. Drops are
 * placed in -1..1 coordinates, and rain is turned off with a zero rain delay.
 */
package valrarix.koipond_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valrarix._engine20.Vector4;

public class FluidSimulationTest {

	// How many slope values (of both kinds) in columns [fromX, toX) are not zero.
	static int rippled(FluidSimulation simulation, int fromX, int toX, int fromY, int toY) {
		float[] normals = simulation.normals();
		int width = (int) simulation.width(), count = 0;
		for (int y = fromY; y < toY; y++) {
			for (int x = fromX; x < toX; x++) {
				// normals holds two floats per cell in row-major order, so cell (x, y) sits at (y
				// * width + x) * 2 and the index after it.
				count += (normals[(y * width + x) * 2] != 0 ? 1 : 0)
						+ (normals[(y * width + x) * 2 + 1] != 0 ? 1 : 0);
			}
		}
		return count;
	}

	static int rippled(FluidSimulation simulation) {
		return rippled(simulation, 0, (int) simulation.width(), 0, (int) simulation.height());
	}

	private static FluidSimulation stillWater(int width, int height) {
		FluidSimulation simulation = new FluidSimulation(width, height);
		// A zero delay keeps rain from falling, which rainFallsOnlyWithADelayOnceItHasPassed
		// checks against a simulation that keeps the default delay.
		simulation.setRainDelay(0);
		return simulation;
	}

	static void tick(FluidSimulation simulation, int ticks) {
		for (int i = 0; i < ticks; i++) {
			simulation.tick();
		}
	}

	@Test
	public void dropRipplesOutwardAndResetCalms() {
		FluidSimulation simulation = stillWater(40, 40);
		// A drop at 0, 0 falls mid-pond, so after three ticks the centre columns 16 to 23 ripple
		// while columns 30 and up are still calm. Ten more ticks reach them.
		simulation.drop(new Vector4(0f, 0f, 1f, 3f));
		tick(simulation, 3);
		assertTrue(rippled(simulation, 16, 24, 16, 24) > 0);
		assertEquals(0, rippled(simulation, 30, 40, 0, 40));
		tick(simulation, 10);
		assertTrue(rippled(simulation, 30, 40, 0, 40) > 0);

		// A reset followed by one tick must leave every slope at zero.
		simulation.reset();
		simulation.tick();
		assertEquals(0, rippled(simulation));
	}

	@Test
	public void rainFallsOnlyWithADelayOnceItHasPassed() throws InterruptedException {
		FluidSimulation dry = stillWater(100, 60), rainy = new FluidSimulation(100, 60);
		dry.tick();
		rainy.tick();
		// Even with rain on, a fresh simulation has not rained by its first tick.
		assertEquals(0, rippled(rainy));
		// The time since the last tick counts from the tick after it.
		Thread.sleep(350);
		tick(dry, 3);
		tick(rainy, 3);
		assertEquals(0, rippled(dry));
		assertTrue(rippled(rainy) > 0);
	}

	@Test
	public void rainStaysInItsRange() throws InterruptedException {
		FluidSimulation simulation = new FluidSimulation(100, 40);
		// The 2 ms sleeps between ticks are longer than this 1 ms delay. setRainRange limits which
		// columns the rain may hit.
		simulation.setRainDelay(0.001f);
		simulation.setRainRange(40, 5);
		Thread.sleep(350);
		for (int i = 0; i < 8; i++) {
			simulation.tick();
			Thread.sleep(2);
		}
		// Rain must have landed somewhere in columns 35 to 49.
		assertTrue(rippled(simulation, 35, 50, 0, 40) > 0);
		// Ripples spread a cell a tick, and the blur two more.
		assertEquals(0, rippled(simulation, 0, 28, 0, 40) + rippled(simulation, 57, 100, 0, 40));
	}

	@Test
	public void columnZeroCarriesTheBlurredSlope() {
		FluidSimulation simulation = stillWater(20, 10);
		simulation.drop(new Vector4(-1f, 0f, 1f, 3f));
		tick(simulation, 3);
		// Index 5 * 20 * 2 is the first slope of column 0 in row 5, the middle of 10 rows. The
		// drop at x -1 sits on that left edge.
		assertNotEquals(0f, simulation.normals()[5 * 20 * 2], 0f);
	}
}
