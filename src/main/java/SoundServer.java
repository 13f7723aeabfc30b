/*
 * Plays one sound at a time. Other code sets pendingIndex to a slot in players, and run, on its
 * own thread, stops the current player, moves the pending index into currentIndex, resets
 * pendingIndex to -1 and starts the new player. All fields are static, so every instance shares
 * them. players must be filled before an index is requested. The loop runs until running is
 * cleared.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The engine for playing sound.  This runs in a separate thread to the main event loop.
 */
final public class SoundServer implements Runnable
{
	public static int loadCount = 0;
	
    public static boolean running;
    /**
     * -1 means nothing is requested.
     */
    public static int pendingIndex = -1;
    public static int currentIndex = -1;
    public static Player[] players = null;

	static
	{
		String[] mimeTypes =
		{
			"",
			"audio/x-wav",
			"audio/midi"
		};
	}

	public static final int[] soundTypes =
	{
		0, 0, 0, 0,
		0, 0, 0, 2,

		2, 2, 2, 2,
		4, 4, 4, 4,

		2, 2, 5, 2,
		2, 4, 6, 2,

		2, 2, 7, 4,
		4, 4, 5, 2,

		4, 4, 4, 3,
		3, 3, 1, 4,

		2, 4, 4, 2,
		2, 0
	};

	private static void stopPlayer(int index)
	{
		try 
		{
			// A started player is stopped first, which leaves it prefetched so it can be
			// deallocated.
			if (Player.STARTED == players[index].getState()) 
			{
				players[index].stop();
			}
			if (Player.PREFETCHED == players[index].getState()) 
			{
				players[index].deallocate();
			}
		} 
		catch (Exception e) 
		{
			System.out.println("Stop Safe Sound");
			e.printStackTrace();
		}
	}

	public void run()
	{
		running = true;
		while(running)
		{
			if (pendingIndex != -1) 
			{
				try 
				{
					if ((currentIndex != -1) && (players[currentIndex] != null)) 
					{
						stopPlayer(currentIndex);
					}
					currentIndex = pendingIndex;
					pendingIndex = -1;
					// An empty slot still becomes current, so nothing plays.
					Player p = players[currentIndex];
					if (p != null) 
					{
						VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
						// 100 is the top of VolumeControl's 0 to 100 range.
						vc.setLevel(100);						
						p.start();
					}
				} 
				catch (Exception e) 
				{
					System.out.println("Sound Server Main Loop");
					e.printStackTrace();
				}
			}
			else
			{
				// When idle, the loop gives up the processor instead of busy-spinning.
				Thread.yield();
			}
		}
	}
};
