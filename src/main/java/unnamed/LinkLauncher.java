package unnamed;

/**
 * On its own thread, asks the platform to open ActivationScreen's link, waits three seconds, then
 * ends the MIDlet.
 */
final class LinkLauncher extends Thread
{
	public final void run()
	{
		try
		{
			ActivationScreen.getMidlet().platformRequest(ActivationScreen.getMoreUrl());
			Thread.sleep(3000L);
			ActivationScreen.getMidlet().notifyDestroyed();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
