package art.servers.controller;

/*
 * A thread of the server whose run loop ends when exit is set
 */
public class Controller extends Thread
{
	protected boolean exit = false;

	public void close()
	{
		exit = true;
		interrupt();
	}
}
