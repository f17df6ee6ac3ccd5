import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends Thread implements PlayerListener
{
	static Player player;

	static ByteArrayInputStream[] streams;

	static int effectCount;

	static int musicCount;

	static int pendingLoad = -1;
	static int pendingSound = -1;
	static boolean pendingStop = false;
	static int currentSound = -1;

	public final void playerUpdate(Player player, String s, Object obj)
	{
		try
		{
			// Any end, error or stop clears both markers, so the next request for the same sound
			// builds a new player.
			if(s == PlayerListener.END_OF_MEDIA || s.equals(PlayerListener.ERROR))
			{
				GameCanvas.songIndex = -1;
				currentSound = -1;
			} else if(s == PlayerListener.STOPPED)
			{
				GameCanvas.songIndex = -1;
				currentSound = -1;
			}
		} 
		catch(Exception exception)
		{
			GameCanvas.songIndex = -1;
			currentSound = -1;
		}
	}

    public SoundPlayer(GameCanvas s, int e, int m) { effectCount = e; musicCount = m; streams = new ByteArrayInputStream[e+m]; }

	/**
	 * Requests set a pending field and notify. Each wake-up handles load, then play, then stop, in
	 * that order, and then waits again.
	 */
	public final synchronized void run()
	{
		for(;;)
		{
			long frameStart = System.currentTimeMillis();
			if(pendingLoad != -1) {
				loadSounds();
				pendingLoad = -1;
			}
			if(pendingSound != -1) {
				playSound(pendingSound);
				pendingSound = -1;
			}
			if(pendingStop) {
				stopPlayer();
				pendingStop = false;
			}
			try {
				wait();
			} catch(Exception e) {
				System.out.println(e);
			}
		}
	}

	final synchronized void requestLoad()
	{
		pendingLoad = 0;
		notify();
	}

	final synchronized void requestPlay(int s)
	{
		pendingSound = s;
		notify();
	}

	final synchronized void requestStop()
	{
		pendingStop = true;
		notify();
	}

	final void loadSounds()
	{
		byte[][] audioBufs = new byte[musicCount][];
		int accumTotal = 0;
		try
		{
			GameCanvas.openDataFile("/sound.bin", 0);
			GameCanvas.dataLength = 0;
			for(int i = 0; i < effectCount + musicCount; i++)
			{
				accumTotal += GameCanvas.dataLength;
				// The index table holds cumulative end offsets as shorts, and each size is that
				// end minus the bytes already read. For example, ends 100 and 250 give sizes 100
				// and 150.
				GameCanvas.dataLength = GameCanvas.readU16(GameCanvas.dataIndex, i * 2) - accumTotal;
				if(i < effectCount)
				{
					byte[] buf = new byte[GameCanvas.dataLength];
					GameCanvas.dataStream.readFully(buf);
					streams[i] = new ByteArrayInputStream(buf);
				} else
				{
					audioBufs[i - 5] = new byte[GameCanvas.dataLength];
					GameCanvas.dataStream.readFully(audioBufs[i - 5]);
				}
			}

			for(int i = 0; i < musicCount; i++)
				streams[i + effectCount] = new ByteArrayInputStream(audioBufs[i]);

			GameCanvas.closeDataFile();
		} 
		catch(Exception e)
		{
			System.out.println(e.toString());
			try { GameCanvas.closeDataFile(); } catch(Exception x) { }
		}
	}

	final void playSound(int s)
	{
		// State 400 is STARTED, so a request for the sound already playing is ignored.
		if(player != null && player.getState() == 400 && s == currentSound)
			return;
		if(player != null && player.getState() != 0)
		{
			player.close();
			currentSound = -1;
		}
		try
		{
			if(s != currentSound)
			{
				// Rewinding to the buffer start lets the same bytes feed a new player each time.
				streams[s].reset();
				// Indexes above 4 are MIDI music and the rest are WAV effects.
				if(s > 4)
				{
					player = Manager.createPlayer(streams[s],  "audio/midi");
					player.realize();
				} else
				{
					player = Manager.createPlayer(streams[s], "audio/x-wav");
					player.realize();
				}
			}
			// State 200 is REALIZED, and the loop spins until realize has finished before
			// listening and starting.
			while(player.getState() != 200)
				Thread.yield();
			player.addPlayerListener(this);
			player.start();
			GameCanvas.songIndex = s;
			currentSound = s;
		} 
		catch(Exception exception)
		{
			System.out.println(exception.toString());
		}
	}

	static final void stopPlayer()
	{
		if(player != null) {
			player.close();
			GameCanvas.songIndex = -1;
			currentSound = -1;
		}
	}
}
