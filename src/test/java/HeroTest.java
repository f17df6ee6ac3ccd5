/*
 * Checks the hero's movement, weapons, death and rank in the first level, each test starting from
 * Game.play and moving the hero by whole pixels through place. The tests rely on fixed map spots:
 * a wall short of x 112 on row 150, water at (164, 90), pickups at (100, 100) and (130, 100), and
 * a spot at (190, 90) that kills a hero left with 1 health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest
{
    private static void place(int x, int y)
    {
        // Positions are fixed point with 8 fraction bits, so x 90 is stored as 23040.
        Sprite.hero.posX = x << 8;
        Sprite.hero.posY = y << 8;
    }

    @Test
    public void wallsStopAndWaterSlowsTheHero()
    {
        Game.play();
        place(90, 150);
        Game.hold('6', 30);
        // Thirty frames of walking right from x 90 would carry the hero past 112. Ending between
        // 100 and 108 shows that the wall stopped it.
        assertTrue((Sprite.hero.posX >> 8) < 112 - 3);
        assertTrue((Sprite.hero.posX >> 8) > 100);

        place(140, 100);
        int start = Sprite.hero.posX;
        Game.hold('6', 10);
        int onGrass = Sprite.hero.posX - start;
        place(164, 90);
        start = Sprite.hero.posX;
        Game.hold('6', 10);
        int inWater = Sprite.hero.posX - start;
        assertTrue(inWater > 0);
        // Water must cut the speed by more than a third: if 10 frames on grass cover 600 units,
        // then 10 frames in water may cover at most 399, because 400 * 3 / 2 is not below 600.
        assertTrue(inWater * 3 / 2 < onGrass);
    }

    @Test
    public void rifleEmptiesReloadsAndRefillsSlowly()
    {
        Game.play();
        place(60, 60);
        int clips = Sprite.hero.clips;
        // Holding fire for 70 frames empties one clip and reloads from the next, so clips drops by
        // exactly one and some ammo is left.
        Game.hold('5', 70);
        assertEquals(clips - 1, Sprite.hero.clips);
        assertTrue(Sprite.hero.ammo > 0);

        // With no clips, the last round fires, and 45 frames later ammo has refilled to 6 on its
        // own.
        Sprite.hero.clips = 0;
        Sprite.hero.ammo = 1;
        Game.hold('5', 6);
        assertEquals(0, Sprite.hero.ammo);
        Game.frames(45);
        assertEquals(6, Sprite.hero.ammo);
    }

    @Test
    public void pickedUpWeaponsFireUntilEmptyAndGrenadesBlow()
    {
        Game.play();
        // A secondary ammo of -1 means nothing has been picked up, so star stays on weapon 0.
        assertEquals(-1, Sprite.secondaryAmmo);
        Game.press(Game.STAR);
        assertEquals(0, Sprite.weapon);

        // Three frames at each spot collect both pickups, which fills both kinds of ammo to their
        // maxima.
        place(100, 100);
        Game.frames(3);
        place(130, 100);
        Game.frames(3);
        assertEquals(Sprite.secondaryAmmoMax, Sprite.secondaryAmmo);
        assertEquals(Sprite.tertiaryAmmoMax, Sprite.tertiaryAmmo);

        place(60, 60);
        Game.press(Game.STAR);
        assertEquals(1, Sprite.weapon);
        assertNotNull(Sprite.hero.heldItem);
        // The hold allows two frames per round plus six. Once secondary ammo is spent, the weapon
        // falls back to 0.
        Game.hold('5', 2 * Sprite.secondaryAmmo + 6);
        assertEquals(0, Sprite.secondaryAmmo);
        assertEquals(0, Sprite.weapon);

        Game.press(Game.STAR);
        assertEquals(2, Sprite.weapon);
        // Three rounds of the third weapon run out within 12 frames, and the held item goes with
        // them.
        Sprite.tertiaryAmmo = 3;
        Game.hold('5', 12);
        assertEquals(0, Sprite.weapon);
        assertNull(Sprite.hero.heldItem);

        int grenades = Sprite.hero.grenades;
        // Key 0 throws a grenade, and its blast shows as a positive shakeY.
        Game.digit(0);
        assertEquals(grenades - 1, Sprite.hero.grenades);
        Game.waitFor(() -> GameCanvas.shakeY > 0, 3000);
    }

    @Test
    public void deadHeroContinuesFromTheLevelStart()
    {
        Game.play();
        int startX = Sprite.hero.posX;
        place(190, 90);
        Sprite.hero.health = 1;
        Game.waitFor(() -> GameCanvas.gameOver, 10000);
        // Game over leads to state 10. After a 45-frame wait, two fire presses return the hero to
        // its start position with full health.
        Game.waitFor(() -> GameCanvas.gameState == 10, 10000);
        Game.frames(45);
        Game.press(Game.FIRE);
        Game.frames(2);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.gameState == 4, 5000);
        assertFalse(GameCanvas.gameOver);
        assertEquals(startX, Sprite.hero.posX);
        assertEquals(Sprite.hero.maxHealth, Sprite.hero.health);
    }

    @Test
    public void scoreRaisesTheRankThroughTheSequence()
    {
        Game.play();
        assertEquals(0, PlayerSprite.rank);
        // A score of the first threshold times 800 raises the rank to 1. While the rank sequence
        // plays, the hero shows animation 62 and max health is still 24. Once it ends, max health
        // is 28 and maxClips is 5.
        Sprite.score = PlayerSprite.rankThresholds[0] * 800;
        Game.waitFor(() -> GameCanvas.cutsceneSprite == Sprite.hero, 3000);
        assertEquals(1, PlayerSprite.rank);
        assertEquals(62, Sprite.hero.animId);
        assertEquals(24, Sprite.hero.maxHealth);
        Game.waitFor(() -> GameCanvas.cutsceneSprite == null, 8000);
        assertEquals(28, Sprite.hero.maxHealth);
        assertEquals(5, Sprite.maxClips);
    }
}
