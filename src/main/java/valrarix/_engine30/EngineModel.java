package valrarix._engine30;

/**
 * What an EngineView drives: started once, paused and resumed with the view, released at the end.
 */
public interface EngineModel
{
	public void start();

	public void pause();

	public void resume();

	public void release();
}
