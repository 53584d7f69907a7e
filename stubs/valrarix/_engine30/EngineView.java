/*
 * Stand-in for the engine's renderer, which is not rebuilt here: a plain View that draws nothing
 * and hands its start, pause, resume and release on to the model.
 */
package valrarix._engine30;

import android.content.Context;
import android.view.View;

public class EngineView extends View
{
	private final EngineModel model;

	public EngineView(Context context, EngineModel model)
	{
		super(context);
		this.model = model;
	}

	public void startRendering()
	{
		this.model.start();
	}

	public void pauseRendering()
	{
		this.model.pause();
	}

	public void resumeRendering()
	{
		this.model.resume();
	}

	public void release()
	{
		this.model.release();
	}
}
