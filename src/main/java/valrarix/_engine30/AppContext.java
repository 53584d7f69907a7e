package valrarix._engine30;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand.
 */
public final class AppContext
{
	private static Context context;

	public static void init(Context context)
	{
		AppContext.context = context;
	}

	public static Context get()
	{
		return AppContext.context;
	}

	public static boolean getBoolean(int resId)
	{
		return AppContext.context.getResources().getBoolean(resId);
	}
}
