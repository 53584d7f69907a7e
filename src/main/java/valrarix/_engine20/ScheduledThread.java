package valrarix._engine20;

/**
 * A thread that calls tick() at a fixed rate until it is interrupted. While paused it keeps its
 * rate but skips the ticks.
 */
public abstract class ScheduledThread extends Thread
{
	private final long periodNS;
	private final Object tickLock = new Object();
	private boolean paused;

	public ScheduledThread(String name, float ticksPerSecond)
	{
		super(name);
		this.periodNS = (long)(1000000000.0 / ticksPerSecond);
	}

	abstract public void tick();

	/**
	 * Waits for a tick in progress, so that no tick runs once this returns with true.
	 */
	public void setPaused(boolean paused)
	{
		synchronized(this.tickLock)
		{
			this.paused = paused;
		}
	}

	@Override
	public void run()
	{
		long next = System.nanoTime();
		while(!this.isInterrupted())
		{
			synchronized(this.tickLock)
			{
				if(!this.paused)
					this.tick();
			}
			next += this.periodNS;
			long waitNS = next - System.nanoTime();
			if(waitNS <= 0)
			{
				next = System.nanoTime();
				continue;
			}
			try
			{
				Thread.sleep(waitNS / 1000000L, (int)(waitNS % 1000000L));
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
