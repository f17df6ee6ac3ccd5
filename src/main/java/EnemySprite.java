// Kinds 2 to 4: enemies that notice, chase and shoot the hero. 2 stands guard, 3 patrols, 4 is a
// gunner that shoots more often from farther away.
public final class EnemySprite extends Sprite
{
    public static int alertCount;
    private static int lastKill;

    public final void update()
    {
        if ((hero == null) || GameCanvas.gameOver)
            return;

        int dx = hero.posX - posX >> 8;
        int dy = hero.posY - posY >> 8;
        int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);

        if (state == 0)
        {
            if ((distance < 80) && canSee(dx, dy))
            {
                state = 1;
                alertCount++;
            }
            else if (kind == 3)
            {
                walk(timer++ % 60 < 30 ? 1 : -1, 0);
            }

            return;
        }

        if (distance > (kind == 4 ? 60 : 36))
            walk(dx > 4 ? 1 : dx < -4 ? -1 : 0, dy > 4 ? 1 : dy < -4 ? -1 : 0);
        else if (animId != 0)
            setAnim(0, 0);

        mirror = dx < 0;

        if ((++timer % (kind == 4 ? 10 : 20) == 0) && canSee(dx, dy))
        {
            shoot(hero.posX, hero.posY);
            GameCanvas.queueSound(0);
        }
    }

    private final void walk(int dx, int dy)
    {
        int x = (posX >> 8) + dx * 5;
        int y = (posY >> 8) + dy * 3;

        if (GameCanvas.isWalkable(x, posY >> 8, false))
            posX += dx * 256;

        if (GameCanvas.isWalkable(posX >> 8, y, false))
            posY += dy * 256;

        if (animId != 1)
            setAnim(1, 0);
    }

    // No wall between this enemy and the point dx, dy pixels away.
    private final boolean canSee(int dx, int dy)
    {
        int x = posX >> 8;
        int y = (posY >> 8) - 6;

        for (int step = 1; step < 8; step++)
        {
            if (!GameCanvas.isWalkable(x + dx * step / 8, y + dy * step / 8, true))
                return false;
        }

        return true;
    }

    void die()
    {
        alive = false;
        hitCount++;

        // a kill more than ten seconds after the last one starts a new streak
        if (GameCanvas.frameCounter - lastKill > 100)
            streak = 0;

        lastKill = GameCanvas.frameCounter;
        streak++;
        score += 100 * (streak < 5 ? streak : 5);

        if (state != 0)
            alertCount--;
    }
}
