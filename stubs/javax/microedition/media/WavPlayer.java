/*
 * Stand-in for MMAPI's WAV player (see Manager): a Java Sound Clip that keeps the Player states
 * and sends STARTED, STOPPED, END_OF_MEDIA and CLOSED to its listeners.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;

final class WavPlayer implements Player, LineListener
{
    private final InputStream stream;
    private final Vector listeners = new Vector();
    private Clip clip;
    private int state = UNREALIZED;

    WavPlayer(InputStream stream)
    {
        this.stream = stream;
    }

    public synchronized void realize() throws MediaException
    {
        if (state != UNREALIZED)
            return;

        try
        {
            AudioInputStream audio = AudioSystem.getAudioInputStream(stream);
            clip = AudioSystem.getClip();
            clip.open(audio);
            clip.addLineListener(this);
        }
        catch (Exception ex)
        {
            throw new MediaException(ex.toString());
        }

        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException
    {
        realize();

        if (state == REALIZED)
            state = PREFETCHED;
    }

    public synchronized void start() throws MediaException
    {
        prefetch();

        if (state != PREFETCHED)
            return;

        state = STARTED;
        clip.start();
        send(PlayerListener.STARTED);
    }

    public synchronized void stop()
    {
        if (state != STARTED)
            return;

        state = PREFETCHED;
        clip.stop();
        send(PlayerListener.STOPPED);
    }

    public synchronized void update(LineEvent event)
    {
        if (event.getType() == LineEvent.Type.STOP && state == STARTED)
        {
            state = PREFETCHED;
            send(PlayerListener.END_OF_MEDIA);
        }
    }

    public synchronized void close()
    {
        if (state == CLOSED)
            return;

        state = CLOSED;

        if (clip != null)
            clip.close();

        MIDletBridge.removeMediaPlayer(this);
        send(PlayerListener.CLOSED);
    }

    /**
     * In MMAPI, deallocate takes a PREFETCHED or STARTED Player back to REALIZED and frees its
     * resources. This stub only calls stop, so a started player ends in PREFETCHED and its clip
     * stays open.
     */
    public synchronized void deallocate()
    {
        stop();
    }

    public int getState()
    {
        return state;
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    private void send(String event)
    {
        for (int idx = 0; idx < listeners.size(); idx++)
            ((PlayerListener)listeners.elementAt(idx)).playerUpdate(this, event, null);
    }

    public long setMediaTime(long time)
    {
        return TIME_UNKNOWN;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "audio/x-wav";
    }

    /**
     * This stub ignores the count, so a clip plays once. In MMAPI the count sets how many times
     * the media plays.
     */
    public void setLoopCount(int count)
    {
    }

    public Control getControl(String type)
    {
        return null;
    }

    public Control[] getControls()
    {
        return new Control[0];
    }
}
