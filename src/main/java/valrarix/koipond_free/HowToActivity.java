/*
 * Sets the full-version package name and free-version flag before the base activity's onCreate
 * runs.
 */
package valrarix.koipond_free;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine20.HowToActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FULL_VERSION_PACKAGE = "valrarix.koipond";
		IS_FREE_VERSION = true;
		super.onCreate(savedInstanceState);
	}
}
