/*
 * Runs audio on its own thread: the request methods set a static pending field and notify, and run
 * then performs a load, a play and a stop in that order before waiting again. If several play
 * requests arrive before the thread wakes, only the newest sound is kept. Sounds come from one
 * data file, effects first and music after, each held as a ByteArrayInputStream that is reset
 * before every play. playerUpdate clears songIndex and currentSound when playback ends, stops or
 * fails, so the same sound can start again.
 */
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

	public final void playerUpdate(Player player, String event, Object data)
	{
		try
		{
			if(event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR) || event == PlayerListener.STOPPED)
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

    /**
     * Effects take stream indexes 0 to effects - 1 and music follows them.
     */
    public SoundPlayer(GameCanvas canvas, int effects, int music) { effectCount = effects; musicCount = music; streams = new ByteArrayInputStream[effects + music]; }

	/**
	 * Holds the monitor except inside wait, so request calls block until the current job finishes.
	 */
	public final synchronized void run()
	{
		for(;;)
		{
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
				// The index holds cumulative 16-bit end offsets; subtracting the running total
				// gives each length, so ends 100 and 250 give lengths 100 and 150.
				GameCanvas.dataLength = GameCanvas.readU16(GameCanvas.dataIndex, i * 2) - accumTotal;
				if(i < effectCount)
				{
					byte[] buf = new byte[GameCanvas.dataLength];
					GameCanvas.dataStream.readFully(buf);
					streams[i] = new ByteArrayInputStream(buf);
				} else
				{
					audioBufs[i - effectCount] = new byte[GameCanvas.dataLength];
					GameCanvas.dataStream.readFully(audioBufs[i - effectCount]);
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
		// A request for the sound already playing is ignored.
		if(player != null && player.getState() == Player.STARTED && s == currentSound)
			return;
		// Any previous player is closed first, so only one plays at a time.
		if(player != null && player.getState() != Player.CLOSED)
		{
			player.close();
			currentSound = -1;
		}
		try
		{
			if(s != currentSound)
			{
				streams[s].reset();
				// Indexes past the effects are MIDI music and the rest are WAV effects.
				if(s >= effectCount)
				{
					player = Manager.createPlayer(streams[s],  "audio/midi");
					player.realize();
				} else
				{
					player = Manager.createPlayer(streams[s], "audio/x-wav");
					player.realize();
				}
			}
			// The loop spins until realize has finished before listening and starting.
			while(player.getState() != Player.REALIZED)
				Thread.yield();
			player.addPlayerListener(this);
			player.start();
			// songIndex and currentSound are set only after start succeeds.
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
