/*
 * Checks the cheat codes, each entered as '#' followed by three digits: level select from the
 * menu, then a refill, a rank raise and instant completion during play. It also checks that a
 * wrong digit cancels a code. Each test starts its own game state through the Game helper and
 * reads the results from GameCanvas and the Sprite statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CheatTest
{
    private static void enter(int... digits)
    {
        Game.press('#');

        for (int digit : digits)
            Game.digit(digit);
    }

    @Test
    public void levelSelectCheatStartsTheChosenLevel()
    {
        Game.menu();
        // In the menu, 0 1 2 opens level selection (state 15). Digits 8 8 and fire then start
        // level 2 (state 18).
        enter(0, 1, 2);
        assertEquals(15, GameCanvas.gameState);
        Game.digit(8);
        Game.digit(8);
        Game.press(Game.FIRE);
        assertEquals(18, GameCanvas.gameState);
        assertEquals(2, GameCanvas.levelIndex);
    }

    @Test
    public void playCheatsRefillCompleteAndRaiseTheRank()
    {
        Game.play();
        enter(1, 2, 3);
        Sprite.hero.health = 3;
        Sprite.hero.grenades = 0;
        // The refill shows two frames later as full health and grenades.
        Game.frames(2);
        assertEquals(Sprite.hero.maxHealth, Sprite.hero.health);
        assertEquals(Sprite.maxGrenades, Sprite.hero.grenades);
        // Entered a second time, the refill code restores nothing.
        enter(1, 2, 3);
        Sprite.hero.health = 3;
        Game.frames(2);
        assertEquals(3, Sprite.hero.health);

        enter(7, 8, 9);
        Game.frames(1);
        // One frame after 7 8 9, the score equals the first rank threshold times 800. The rank
        // then rises to 1 within 3000 iterations.
        assertEquals(PlayerSprite.rankThresholds[0] * 800, Sprite.score);
        Game.waitFor(() -> PlayerSprite.rank == 1, 3000);

        enter(4, 5, 6);
        // 4 5 6 completes the level, reaching state 13.
        Game.waitFor(() -> GameCanvas.gameState == 13, 2000);
    }

    @Test
    public void wrongKeyDisarmsTheCode()
    {
        Game.play();
        int score = Sprite.score;
        Game.press('#');
        Game.digit(7);
        // The 2 breaks 7 8 9. The 9 8 9 that follows matches no code, so neither the score nor the
        // game state may change.
        Game.digit(2);
        Game.digit(9);
        Game.digit(8);
        Game.digit(9);
        Game.frames(2);
        assertEquals(score, Sprite.score);
        assertNotEquals(13, GameCanvas.gameState);
    }
}
