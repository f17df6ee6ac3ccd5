/*
 * Stand-in for MMAPI's Manager, loaded ahead of MicroEmulator 2.0.4's own (README): the emulator's
 * WAV player answers getState() with 0 whatever it does, so SoundPlayer.playSound's wait for
 * REALIZED never ends and the game freezes. WAV goes to WavPlayer, MIDI to the emulator's player.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        Player player;

        if (type.equals("audio/x-wav"))
        {
            player = new WavPlayer(stream);
        }
        else if (type.equals("audio/midi"))
        {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        }
        else
        {
            throw new MediaException(type);
        }

        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
