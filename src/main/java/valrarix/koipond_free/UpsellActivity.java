/*
 * Shows the upsell layout, and a press of its buy button opens the full edition's store page
 * through a market view intent.
 */
package valrarix.koipond_free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Tells of the full edition and opens its store page.
 */
public class UpsellActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upsell);
		findViewById(R.id.upsell_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The package id is written out here, while HowToActivity builds it from
				// FULL_VERSION_PACKAGE.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=valrarix.koipond")));
			}
		});
	}
}
