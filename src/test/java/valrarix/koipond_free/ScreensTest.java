/*
 * Robolectric tests that the upsell screen and the how-to screen each show a visible buy button
 * whose click starts a view intent for the full edition's store page.
 */
package valrarix.koipond_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Visibility is checked first, because HowToActivity hides its button outside the free
	 * edition. The next started activity is the one launched by the click.
	 */
	private static void assertOpensStorePage(Activity activity, int button) {
		View view = activity.findViewById(button);
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=valrarix.koipond", intent.getDataString());
	}

	@Test
	public void upsellOpensTheFullEditionsStorePage() {
		// setup takes the activity through create and resume, so its layout and click listener are
		// in place before the helper clicks.
		assertOpensStorePage(Robolectric.buildActivity(UpsellActivity.class).setup().get(),
				R.id.upsell_buy);
	}

	@Test
	public void howToOffersTheFullEditionInTheFreeEdition() {
		assertOpensStorePage(Robolectric.buildActivity(HowToActivity.class).setup().get(),
				R.id.howto_buy);
	}
}
