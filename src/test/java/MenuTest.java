/*
 * Tests the sound prompt, the main menu and the screens behind its items, including the name and
 * high scores kept in the record store as GameCanvas reads them back. Most tests set levelIndex to
 * 0 before choosing an item, because the state that item 1 opens depends on it: 5 with 0, but 18
 * with 3. Two private GameCanvas fields are read by reflection, and each failed lookup becomes an
 * AssertionError.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void soundPromptLeavesWithEitherSoftKey()
    {
        Game.start();
        // State 1 with loadStep 4 is the condition Game.start waits for, and setting it reopens
        // the prompt. Right soft here turns sound on, and left soft turns it off.
        GameCanvas.gameState = 1;
        GameCanvas.loadStep = 4;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        assertTrue(GameCanvas.soundOn);

        GameCanvas.gameState = 1;
        GameCanvas.loadStep = 4;
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        assertFalse(GameCanvas.soundOn);
    }

    @Test
    public void mainMenuCyclesAndOpensEachItem()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        GameCanvas.menuSelection = 0;

        // Six presses of 6 go once round the six items and back to 0.
        for (int step = 0; step < 6; step++)
            Game.digit(6);

        assertEquals(0, GameCanvas.menuSelection);
        Game.digit(4);
        assertEquals(5, GameCanvas.menuSelection);

        // These are the states that items 0 to 5 open when levelIndex is 0, and left soft from
        // each returns to state 3.
        int[] states = { 16, 5, 8, 7, 6, 21 };

        for (int item = 0; item < 6; item++)
        {
            Game.choose(item);
            assertEquals(states[item], GameCanvas.gameState);
            Game.press(Game.LEFT_SOFT);
            Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        }

        // With levelIndex at 3, item 1 leads to state 18 instead of 5, and it is reset to 0
        // afterwards for the other tests.
        GameCanvas.levelIndex = 3;
        Game.frames(2);
        Game.choose(1);
        assertEquals(18, GameCanvas.gameState);
        GameCanvas.levelIndex = 0;
    }

    @Test
    public void optionsToggleSoundAndHints()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        Game.choose(1);
        assertEquals(5, GameCanvas.gameState);
        boolean sound = GameCanvas.soundOn;
        // Fire toggles the selected line, sound first. Key 8 moves down to hints, and toggling
        // hints must leave sound as it was.
        Game.press(Game.FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        Game.digit(8);
        boolean hints = GameCanvas.hintsOn;
        Game.press(Game.FIRE);
        assertEquals(!hints, GameCanvas.hintsOn);
        assertEquals(!sound, GameCanvas.soundOn);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
    }

    @Test
    public void helpAndAboutTurnTheirPages()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        Game.choose(3);
        assertEquals(7, GameCanvas.gameState);
        // In help, right soft turns to page 1, as animFrame shows.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.animFrame);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);

        Game.choose(4);
        assertEquals(6, GameCanvas.gameState);
        // The about text, string 28, must contain the MIDlet-Version property after its first
        // character.
        assertTrue(GameCanvas.strings[28].indexOf(BIA.game.midlet.getAppProperty("MIDlet-Version")) > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.frames(2);
        // Turning the about page must leave savedWrapPos non-zero.
        assertNotEquals(0, getSavedWrapPos());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
    }

    private static int getSavedWrapPos()
    {
        try
        {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("savedWrapPos");
            field.setAccessible(true);
            return field.getInt(null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void highScoresAreKeptInTheRecordStore()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        Game.choose(2);
        assertEquals(8, GameCanvas.gameState);
        byte[] table = GameCanvas.scoreTable.clone();

        // Each of the six 10-byte rows holds a 16-bit score at offset 2 and a name from offset 4,
        // whose first letter matches strings[120 + row]. Scores must fall strictly from row to
        // row; row 1, for example, compares the score at byte 12 with the one at byte 2.
        for (int row = 0; row < 6; row++)
        {
            assertEquals(GameCanvas.strings[120 + row].charAt(0), (char)table[row * 10 + 4]);

            if (row > 0)
                assertTrue(GameCanvas.readU16(table, row * 10 + 2) < GameCanvas.readU16(table, row * 10 - 8));
        }

        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        // Zeroing the table and reopening the screen must restore it byte for byte from the record
        // store.
        java.util.Arrays.fill(GameCanvas.scoreTable, (byte)0);
        Game.choose(2);
        assertArrayEquals(table, GameCanvas.scoreTable);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void newGameTakesATypedName()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        Game.choose(0);
        assertEquals(16, GameCanvas.gameState);

        // Four star presses leave the name empty, and right soft must then refuse it.
        for (int key = 0; key < 4; key++)
            Game.press(Game.STAR);

        Game.press(Game.RIGHT_SOFT);
        assertEquals("an empty name is not taken", 16, GameCanvas.gameState);

        // Keys 5, 5 and 3 give the name Kd: the second press of 5 selects its second letter,
        // capitalised as the first letter, and one press of 3 adds d.
        Game.digit(5);
        Game.digit(5);
        Game.digit(3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState != 16, 5000);
        assertEquals(18, GameCanvas.gameState);
        assertEquals("Kd", GameCanvas.playerName.trim());

        // Progress keeps the name's first byte at offset 6, so clearing that byte and reloading
        // shows the name came from the store.
        GameCanvas.progressBuf[6] = 0;
        GameCanvas.loadProgress(false, false);
        assertEquals('K', (char)GameCanvas.progressBuf[6]);
        // State 19, the one Game.menu also sets, sends the game back towards the main menu for the
        // next test.
        GameCanvas.gameState = 19;
    }
}
