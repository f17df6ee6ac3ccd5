/*
 * Checks the in-level message queue and cutscenes. shownPriority reads the priority of the message
 * at the head of the queue, or -1 when the queue is empty, and the tests tell messages apart by
 * that number: 17 waits for a move key, 12 gives way to fire, and 16 shows strings[16]. Moving the
 * hero to fixed spots in the first level triggers each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest
{
    private static void place(int x, int y)
    {
        Sprite.hero.posX = x << 8;
        Sprite.hero.posY = y << 8;
    }

    private static int shownPriority()
    {
        return GameCanvas.msgCount == 0 ? -1 : GameCanvas.msgPriority[GameCanvas.msgHead];
    }

    @Test
    public void teachingPausingAndPortraitMessagesEachWaitForTheirKeys()
    {
        Game.newGame();
        // The first level opens with priority 17 and pauses play. Fire must leave the message up,
        // and key 6 clears it.
        Game.waitFor(() -> shownPriority() == 17, 3000);
        Game.frames(3);
        assertTrue(GameCanvas.paused);
        Game.press(Game.FIRE);
        assertEquals("fire does not dismiss a teaching message", 17, shownPriority());
        Game.digit(6);
        Game.waitFor(() -> GameCanvas.msgCount == 0, 3000);

        place(100, 60);
        Game.waitFor(() -> shownPriority() == 12, 3000);
        // Thirty frames later, the priority 12 message is still up and play is still paused, and
        // then fire ends it.
        Game.frames(30);
        assertEquals("a pausing message stays until 5 or its time", 12, shownPriority());
        assertTrue(GameCanvas.paused);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.msgCount == 0, 3000);

        place(260, 60);
        Game.waitFor(() -> shownPriority() == 16, 3000);
        Game.frames(30);
        // The shown text is private, so messageText reads it by reflection.
        assertEquals(GameCanvas.strings[16], messageText());

        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.msgCount == 0, 3000);
        // Two frames after the last message is gone, play must no longer be paused.
        Game.frames(2);
        assertFalse(GameCanvas.paused);
    }

    private static String messageText()
    {
        try
        {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("messageText");
            field.setAccessible(true);
            return (String)field.get(null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void cutscenesSkipWithFireUnlessMarkedNot()
    {
        Game.play();
        place(40, 200);
        // The cutscene started at (40, 200) gives way to fire after 6 frames and leaves autoScroll
        // set.
        Game.waitFor(() -> GameCanvas.cutsceneSprite != null, 3000);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.cutsceneSprite == null, 3000);
        assertTrue(GameCanvas.autoScroll);

        // instantCheat ends the level. Past the bonus screen, the next level opens with a cutscene
        // that ignores fire and runs for at least 28 frames.
        Sprite.instantCheat();
        Game.waitFor(() -> GameCanvas.gameState == 14, 20000);
        Game.press(Game.FIRE);
        Game.frames(40);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> (GameCanvas.gameState == 4) && (GameCanvas.cutsceneSprite != null), 30000);
        int start = GameCanvas.frameCounter;
        Game.frames(8);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.cutsceneSprite != null);
        Game.waitFor(() -> GameCanvas.cutsceneSprite == null, 5000);
        assertTrue(GameCanvas.frameCounter - start >= 28);
    }

    @Test
    public void hintsOffHidesTheMessages()
    {
        Game.play();
        // With hints off, the message spot at (100, 60) gives neither a message nor a pause. Hints
        // are switched back on for the other tests.
        GameCanvas.hintsOn = false;
        place(100, 60);
        Game.frames(10);
        assertEquals(0, GameCanvas.msgCount);
        assertFalse(GameCanvas.paused);
        GameCanvas.hintsOn = true;
        assertNull(GameCanvas.messageKey);
    }
}
