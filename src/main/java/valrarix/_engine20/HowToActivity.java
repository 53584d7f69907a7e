package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Shows how to use the app. A subclass sets FULL_VERSION_PACKAGE and IS_FREE_VERSION before
 * super.onCreate; a free edition gets a button to the full edition's store page.
 */
public class HowToActivity extends Activity
{
	protected static String FULL_VERSION_PACKAGE;
	protected static boolean IS_FREE_VERSION;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.howto);
		View buy = this.findViewById(R.id.howto_buy);
		buy.setVisibility(IS_FREE_VERSION ? View.VISIBLE : View.GONE);
		buy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HowToActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + FULL_VERSION_PACKAGE)));
			}
		});
	}
}
