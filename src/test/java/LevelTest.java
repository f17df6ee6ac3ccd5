/*
 * Covers the route from the main menu into a level, the camera, the pause menu and the animation
 * reader. The first tests drive keys and wait on GameCanvas state numbers. The last test reads
 * target/classes/anim.bin twice, once whole and once through a stream that returns at most one
 * byte per bulk read, and compares every parsed SpriteData array, so parsing must not depend on
 * how many bytes a single read returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void introLeadsThroughLoadingIntoPlay()
    {
        Game.menu();
        GameCanvas.levelIndex = 0;
        Game.choose(0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 18, 5000);
        // From state 18, left soft opens state 21, and a second left soft returns to 18 rather
        // than to the menu.
        Game.press(Game.LEFT_SOFT);
        assertEquals(21, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(18, GameCanvas.gameState);

        // Fire switches to state 12 at once, and loading then runs on until state 4, by which time
        // the tilesets, images, hero and level controller all exist.
        Game.press(Game.FIRE);
        assertEquals(12, GameCanvas.gameState);
        Game.waitFor(() -> GameCanvas.gameState == 4, 30000);
        assertNotNull(GameCanvas.tilesetA);
        assertNotNull(GameCanvas.images[2]);
        assertNotNull(Sprite.hero);
        assertNotNull(Sprite.levelController);
        assertEquals(24, Sprite.hero.maxHealth);
        assertEquals(30, Sprite.hero.ammo);
    }

    @Test
    public void cameraFollowsTheHeroAcrossTheMap()
    {
        Game.play();
        // The hero walks along row 96, and the camera starts at 0.
        Sprite.hero.posY = 96 << 8;
        int startX = Sprite.hero.posX;
        assertEquals(0, Sprite.cameraX);
        Game.hold('6', 60);
        assertTrue(Sprite.hero.posX > startX + 40 * 256);
        // While scrolling, the camera keeps the hero 65 pixels from its left edge in a view 130
        // pixels wide. For example, a hero at 200 px gives cameraX 135 px and viewRight 265 px,
        // each times 256.
        assertEquals(Sprite.hero.posX - 65 * 256, Sprite.cameraX);
        assertEquals(Sprite.cameraX + 130 * 256, Sprite.viewRight);
    }

    @Test
    public void pauseMenuDoesWhatEachItemSays()
    {
        Game.play();
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, GameCanvas.gameState);
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.gameState);

        // Hiding and then showing the canvas during play must reopen the pause menu, state 11.
        BIA.game.hideNotify();
        BIA.game.showNotify();
        Game.frames(2);
        assertEquals(11, GameCanvas.gameState);

        // With fire, pause items 1 to 5 open states 5, 7, 21, 21 and 21 in turn, and left soft
        // brings each back to state 11.
        int[] states = { 5, 7, 21, 21, 21 };
        int[] next = { 0, 0, 18, 19, 9 };

        for (int item = 1; item < 6; item++)
        {
            GameCanvas.pauseSelection = (byte)item;
            Game.press(Game.FIRE);
            assertEquals(states[item - 1], GameCanvas.gameState);
            Game.press(Game.LEFT_SOFT);
            assertEquals(11, GameCanvas.gameState);
        }

        // Item 3 confirmed with right soft goes to state 18, and fire then loads the level again.
        GameCanvas.pauseSelection = 3;
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(18, GameCanvas.gameState);
        Game.press(Game.FIRE);
        Game.waitFor(() -> (GameCanvas.gameState == 4) && GameCanvas.inputEnabled, 30000);

        // Item 4 confirmed the same way leads back to the main menu, state 3.
        Game.press(Game.RIGHT_SOFT);
        GameCanvas.pauseSelection = 4;
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
    }

    @Test
    public void animationsReadTheSameFromAStreamThatGivesOneByteAtATime() throws Exception
    {
        byte[] bytes = Files.readAllBytes(Paths.get("target/classes/anim.bin"));
        DataInputStream whole = new DataInputStream(new ByteArrayInputStream(bytes));
        DataInputStream trickle = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes))
        {
            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                // Math.min keeps a zero-length read at zero rather than asking for one byte.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        });
        // Both streams start with an unsigned 16-bit record count, and the two must agree before
        // the loop reads that many records.
        int count = whole.readUnsignedShort();
        assertEquals(count, trickle.readUnsignedShort());

        for (int idx = 0; idx < count; idx++)
        {
            SpriteData expected = new SpriteData();
            expected.read(whole);
            SpriteData actual = new SpriteData();
            actual.read(trickle);
            assertEquals(expected.id, actual.id);
            assertArrayEquals(expected.rects, actual.rects);
            assertArrayEquals(expected.frameOffsets, actual.frameOffsets);
            assertArrayEquals(expected.frames, actual.frames);
            assertArrayEquals(expected.parts, actual.parts);
        }
    }
}
