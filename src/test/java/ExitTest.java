/*
 * Opens the main menu's last item, backs out with the left soft key, reopens it, and expects the
 * right soft key to replace the emulator's current MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet()
    {
        Game.menu();

        // Key 4 steps back, and from item 0 it wraps to 5.
        while (GameCanvas.menuSelection != 5)
            Game.digit(4);

        Game.press(Game.FIRE);
        assertEquals(21, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        Game.press(Game.FIRE);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }
}
