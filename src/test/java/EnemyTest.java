/*
 * Plays out enemy behaviour on the first scene sprite of a given kind: noticing and chasing the
 * hero, kill scoring with streaks, and a barrel blast. Each test places the hero by hand in
 * fixed-point units and then advances frames until a condition holds or a limit runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
    private static Sprite sceneSprite(int kind)
    {
        for (int idx = 0; idx < GameCanvas.spriteCount; idx++)
        {
            Sprite sprite = GameCanvas.getSprite(idx);

            if (sprite.kind == kind)
                return sprite;
        }

        // Fails the test when the scene lacks the kind.
        throw new AssertionError("no kind " + kind);
    }

    @Test
    public void enemyNoticesChasesAndHurtsTheHero()
    {
        Game.play();
        Sprite enemy = sceneSprite(2);
        // 70 px away lies inside the 80 px notice range, and along a straight line, so canSee can
        // succeed.
        Sprite.hero.posX = enemy.posX - (70 << 8);
        Sprite.hero.posY = enemy.posY;
        int startX = enemy.posX;
        Game.waitFor(() -> enemy.state == 1, 3000);
        assertEquals(1, EnemySprite.alertCount);
        Game.waitFor(() -> Sprite.hero.health < Sprite.hero.maxHealth, 10000);
        // The hero is to the left, so a chasing enemy must have moved left.
        assertTrue(enemy.posX < startX);
    }

    @Test
    public void killsRaiseScoreAndStreak()
    {
        Game.play();
        Sprite first = sceneSprite(2);
        Sprite second = sceneSprite(3);
        second.posX = first.posX;
        // The second enemy stands 8 px below the first, and the hero is 30 px to the left. The
        // raised health keeps the hero alive while holding fire for 60 frames.
        second.posY = first.posY + (8 << 8);
        Sprite.hero.posX = first.posX - (30 << 8);
        Sprite.hero.posY = first.posY + (4 << 8);
        Sprite.hero.health = 1000;
        Game.hold('5', 60);
        assertFalse(first.alive);
        assertFalse(second.alive);
        assertEquals(2, Sprite.hitCount);
        assertEquals(2, Sprite.streak);
        // The first kill of the streak gives 100 and the second 200, for 300 in total.
        assertEquals(300, Sprite.score);
        Game.frames(2);
        assertEquals(2, Sprite.shownStreak);
        assertEquals(0, GameCanvas.effect.animId);
    }

    @Test
    public void shotBarrelShakesTheScreenAndHurtsWhatIsNear()
    {
        Game.play();
        Sprite barrel = sceneSprite(12);
        // 22 px lies inside the barrel's 28 px blast radius. Four frames of fire reach the barrel
        // before the wait.
        Sprite.hero.posX = barrel.posX - (22 << 8);
        Sprite.hero.posY = barrel.posY;
        int health = Sprite.hero.health;
        Game.hold('5', 4);
        Game.waitFor(() -> barrel.state == 1, 2000);
        assertTrue(GameCanvas.shakeY > 0);
        // The hero loses exactly the barrel's blast damage of 10.
        assertEquals(health - 10, Sprite.hero.health);
        Game.waitFor(() -> !barrel.alive, 2000);
    }
}
