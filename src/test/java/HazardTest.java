/*
 * Plays three levels reached through the level select cheat and checks their hazards: a companion
 * that must reach the exit with the hero, a vehicle the hero enters that fires shells and can be
 * destroyed, and lightning that hurts a standing hero but not one kept moving. Each test moves
 * sprites by writing fixed-point positions, 256 units to a pixel, then drives keys and frames
 * through Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest
{
    // A level through the level select cheat, the intro and the loading screen.
    private static void level(int index)
    {
        Game.menu();
        // Typing # then 0, 1 and 2 brings up the level cursor, which key 8 advances until it
        // reaches the index.
        Game.press('#');
        Game.digit(0);
        Game.digit(1);
        Game.digit(2);

        while (GameCanvas.levelCursor != index)
            Game.digit(8);

        // Two fire presses lead on to loading, and the wait lasts until state 4 takes input.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> (GameCanvas.gameState == 4) && GameCanvas.inputEnabled, 30000);
    }

    @Test
    public void companionFollowsToTheExitAndTheLevelNeedsIt()
    {
        level(2);
        assertTrue(Sprite.companionIndex >= 0);
        Sprite companion = GameCanvas.sprites[Sprite.companionIndex];
        assertNotNull(companion);
        Sprite.hero.posX = 320 << 8;
        Sprite.hero.posY = 250 << 8;
        Game.frames(4);
        // The hero is moved far right, which leaves the companion behind the camera, so walking
        // onto the exit must not end the level.
        assertTrue(companion.posX < Sprite.cameraX);
        Game.hold('6', 8);
        assertEquals("the exit waits for the companion", 4, GameCanvas.gameState);

        // With the companion 20 pixels behind the hero, a short step back and then forward reaches
        // the exit together, and state 13 follows.
        companion.posX = Sprite.hero.posX - (20 << 8);
        companion.posY = Sprite.hero.posY;
        Game.hold('4', 4);
        Game.hold('6', 6);
        Game.waitFor(() -> GameCanvas.gameState == 13, 3000);
        assertTrue(companion.reached);
    }

    @Test
    public void vehicleDrivesFiresShellsAndIsLost()
    {
        level(4);
        Game.hold('6', 18);
        assertNotNull(Sprite.vehicle);
        assertTrue(Sprite.hero.hidden);
        int x = Sprite.vehicle.posX;
        Game.hold('6', 6);
        assertTrue(Sprite.vehicle.posX > x);
        assertEquals(Sprite.hero.posX, Sprite.vehicle.posX);

        int shells = Sprite.maxClips;
        Game.press(Game.FIRE);
        assertEquals(shells - 1, Sprite.maxClips);

        // A vehicle with 1 health moved to (180, 80) must be lost and end in game over, while the
        // hero keeps some health.
        Sprite.vehicle.health = 1;
        Sprite.vehicle.posX = 180 << 8;
        Sprite.vehicle.posY = 80 << 8;
        Game.waitFor(() -> GameCanvas.gameOver, 10000);
        assertEquals(0, Sprite.vehicle.health);
        assertTrue(Sprite.hero.health > 0);
    }

    @Test
    public void lightningHurtsTheHeroStandingStill()
    {
        level(5);
        assertTrue(GameCanvas.lightning);
        int health = Sprite.hero.health;
        // Seventy frames standing still must cost at least 4 health, and always in steps of 4.
        Game.frames(70);
        assertTrue(Sprite.hero.health <= health - 4);
        assertEquals(0, (health - Sprite.hero.health) % 4);
        health = Sprite.hero.health;

        // Six alternating 8-frame holds of right and left keep the hero moving, and no health may
        // be lost during them.
        for (int step = 0; step < 6; step++)
            Game.hold(step % 2 == 0 ? '6' : '4', 8);

        assertEquals(health, Sprite.hero.health);
        assertFalse(GameCanvas.gameOver);
    }
}
