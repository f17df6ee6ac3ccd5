// Kind 1: the hero when properties[1] is 0, else an ally.
public final class PlayerSprite extends Sprite
{
    // per rank: health, clips, grenades, secondary rounds, tertiary rounds / 50
    private static final byte[] statTable = new byte[] { 24, 3, 3, 3, 1, 28, 5, 5, 5, 2, 32, 6, 7, 7, 4, 36, 10, 10, 10, 6, 40, 15, 15, 15, 10 };
    /**
     * Read by the tests: the score cheat sets the score to the first entry times 800.
     */
    public static final int[] rankThresholds = new int[] { 5, 15, 30, 50 };
    /**
     * Row of statTable. With 25 bytes in rows of five, ranks 0 to 4 have stats.
     */
    public static byte rank;
    public static boolean inAction;
    public static int weaponMode;
    /**
     * Rank-up progress: 1 means requested, 2 means the sequence is running, 3 means the stats are
     * being applied. It returns to 0 once updateRank has set the stats.
     */
    private static int rankStep;

    public int ammo;
    public int clips;
    public int grenades;
    public Sprite heldItem;
    public int lastActionFrame;
    public int deathTimer;
    /**
     * Frames left in the rank-up sequence. While above 0 the hero neither takes input nor takes
     * damage.
     */
    private int countdown;
    /**
     * Frames until a rifle reload finishes. Firing is blocked while it runs.
     */
    private int reloadTimer;

    // Outside play the rank's stats are set at once; in play the rank-up sequence runs first.
    public static final void updateRank()
    {
        // In play, the first call only marks the request. The hero's next update moves it to step
        // 2 and starts the sequence, and rankUp calls back with step 3 to fall through to the
        // stats.
        if ((GameCanvas.gameState == 4) && (hero != null))
        {
            if (rankStep <= 1)
            {
                rankStep = 1;
                return;
            }

            if (rankStep == 2)
            {
                hero.setAnim(62, 0);
                hero.countdown = 41;
                inAction = true;
                GameCanvas.cutsceneSprite = hero;
                return;
            }
        }

        rankStep = 0;
        // For example, rank 2 gives row 10: health 32, 6 clips, 7 grenades, 7 secondary rounds and
        // 4 × 50 = 200 tertiary rounds.
        int row = rank * 5;
        maxClips = statTable[row + 1];

        if ((GameCanvas.levelIndex == 4) || (GameCanvas.levelIndex == 6))
            maxClips = 5;

        maxGrenades = statTable[row + 2];
        secondaryAmmoMax = statTable[row + 3];
        tertiaryAmmoMax = statTable[row + 4] * 50;

        // A negative count is left alone, so only weapons already held are refilled.
        if (secondaryAmmo >= 0)
            secondaryAmmo = secondaryAmmoMax;

        if (tertiaryAmmo >= 0)
            tertiaryAmmo = tertiaryAmmoMax;

        if (hero != null)
        {
            hero.health = hero.maxHealth = statTable[row];
            hero.clips = maxClips;
            hero.grenades = maxGrenades;
        }

        GameCanvas.refreshCount = 3;
    }

    public final void load(int idx)
    {
        super.load(idx);

        // properties[1] separates the hero from an ally. The ally's scene index is kept so
        // levelRules, die and the pointer can find it.
        if (properties[1] == 0)
        {
            ammo = 30;
        }
        else
        {
            companionIndex = idx;
            keepActive = true;
        }
    }

    public final void update()
    {
        if (this != hero)
        {
            follow();
            return;
        }

        // While driving, the hero only rides along; drive moves the vehicle.
        if (vehicle != null)
        {
            posX = vehicle.posX;
            posY = vehicle.posY;
            return;
        }

        // A rank-up requested since the last frame starts here, inside the hero's own update.
        if (rankStep == 1)
        {
            rankStep = 2;
            updateRank();
        }

        if (countdown > 0)
        {
            rankUp();
            return;
        }

        control();
    }

    // The companion walks after the hero until it reaches the exit.
    private final void follow()
    {
        int dx = hero.posX - posX >> 8;
        int dy = hero.posY - posY >> 8;

        // The ally stands still once it has reached the exit, when it is within 16 px of the hero,
        // or when the hero is more than 90 px away on either axis.
        if (reached || (dx < 16) && (dx > -16) && (dy < 16) && (dy > -16) || (dx > 90) || (dx < -90) || (dy > 90) || (dy < -90))
        {
            if (animId != 0)
                setAnim(0, 0);

            return;
        }

        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;

        // Wall probes reach 5 px ahead horizontally and 3 px vertically. Each step moves 384/256 =
        // 1.5 px.
        if (GameCanvas.isWalkable((posX >> 8) + stepX * 5, posY >> 8, false))
            posX += stepX * 384;

        if (GameCanvas.isWalkable(posX >> 8, (posY >> 8) + stepY * 3, false))
            posY += stepY * 384;

        mirror = stepX < 0;

        if (animId != 1)
            setAnim(1, 0);
    }

    // The rank-up sequence: the effect at 40, the new stats at 25, the end at 0.
    private final void rankUp()
    {
        // updateRank sets 41, so the first decrement gives 40 and the effect starts on the next
        // frame.
        countdown--;

        if (countdown == 40)
        {
            overlay = new Sprite(30, 11);
            overlay.setAnim(11, 1);
            GameCanvas.queueSound(6);
        }
        else if (countdown == 25)
        {
            rankStep = 3;
            // Stats change mid-sequence, 15 frames after the effect starts.
            updateRank();
        }
        else if (countdown == 0)
        {
            overlay = null;
            inAction = false;
            GameCanvas.cutsceneSprite = null;
            setAnim(0, 0);
        }

        if (overlay != null)
        {
            overlay.posX = posX;
            // 4096 is 16 px above the hero.
            overlay.posY = posY - 4096;
        }
    }

    private final void control()
    {
        int keys = GameCanvas.keysHeld;
        // Several key bits count for each direction. When opposite directions are both held they
        // cancel to 0.
        int dx = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int dy = ((keys & 0x1c002) != 0 ? 1 : 0) - ((keys & 0x701) != 0 ? 1 : 0);

        // Weapon switching and grenades read keysDown, while movement and firing read keysHeld.
        if ((GameCanvas.keysDown & 0x40000) != 0)
            switchWeapon();

        if (((GameCanvas.keysDown & 0x20000) != 0) && (grenades > 0))
        {
            grenades--;
            Sprite grenade = spawn(9, 7, posX, posY);

            if (grenade != null)
            {
                grenade.owner = this;
                // The grenade travels 4 px per frame in the facing direction; its arc is in
                // Sprite.update, kind 9.
                grenade.speedX = mirror ? -1024 : 1024;
            }
        }

        if (reloadTimer > 0)
        {
            // The clip is spent only when the reload ends, and it refills the rifle to 30.
            if (--reloadTimer == 0)
            {
                clips--;
                ammo = 30;
            }
        }
        else if ((keys & 0x1010) != 0)
        {
            fire();
        }

        weaponMode = weapon != 0 ? 1 : 0;

        if ((dx | dy) == 0)
        {
            if (animId != 0)
                setAnim(0, 0);

            return;
        }

        // Movement counts as action. The storm in levelRules hurts only a hero idle for more than
        // 30 frames.
        lastActionFrame = GameCanvas.frameCounter;

        if (dx != 0)
            mirror = dx < 0;

        int x = posX >> 8;
        int y = posY >> 8;
        // Tiles are 8 px. Tile types 1 and 2 halve the step to 1 px per frame; others allow 2 px.
        int type = GameCanvas.getTileType(x >> 3, y >> 3);
        int step = (type == 1) || (type == 2) ? 256 : 512;

        if (GameCanvas.isWalkable(x + dx * 5, y, false))
            posX += dx * step;

        // The vertical probe uses the already moved x, so the hero can slide along a wall when one
        // axis is blocked.
        if (GameCanvas.isWalkable(posX >> 8, y + dy * 3, false))
            posY += dy * step;

        if (animId != 1)
            setAnim(1, 0);
    }

    // A round every other frame from the weapon in hand; the rifle reloads from the clips.
    private final void fire()
    {
        // Holding fire counts as action even on frames that do not shoot.
        lastActionFrame = GameCanvas.frameCounter;

        // Only even frames shoot, so each weapon fires at most one round every two frames.
        if ((GameCanvas.frameCounter & 1) != 0)
            return;

        if (weapon == 0)
        {
            if (ammo <= 0)
            {
                // An empty rifle with clips left starts an 8-frame reload instead of firing.
                // Without clips nothing happens.
                if (clips > 0)
                    reloadTimer = 8;

                return;
            }

            ammo--;
        }
        else if (weapon == 1)
        {
            if (secondaryAmmo <= 0)
                return;

            secondaryAmmo--;
        }
        else if (tertiaryAmmo > 0)
        {
            tertiaryAmmo--;
        }
        else
        {
            return;
        }

        // The aim point is 100 px ahead. shoot keeps only the direction, so the distance does not
        // change the speed.
        shoot(posX + (mirror ? -25600 : 25600), posY);
        GameCanvas.queueSound(weapon == 0 ? 0 : 1);

        if (weapon == 2)
            shoot(posX + (mirror ? -25600 : 25600), posY - 2048);
    }

    private final void switchWeapon()
    {
        for (int step = 1; step <= 2; step++)
        {
            // The next weapon is tried first, then the one after it. The rifle always qualifies,
            // so with weapon 1 and no tertiary rounds the choice ends on 0.
            int next = (weapon + step) % 3;

            if ((next == 0) || ((next == 1) && (secondaryAmmo > 0)) || ((next == 2) && (tertiaryAmmo > 0)))
            {
                weapon = (byte)next;
                return;
            }
        }
    }

    public final void hurt(int damage, Sprite attacker)
    {
        if (this != hero)
        {
            super.hurt(damage, attacker);
            return;
        }

        // The hero cannot be hurt during the rank-up, after game over, or while in the vehicle.
        if ((countdown > 0) || GameCanvas.gameOver || (vehicle != null))
            return;

        health -= damage;
        hurtTimer = 10;
        GameCanvas.shakeTimer = 8;

        if (health <= 0)
        {
            health = 0;
            deathTimer = 0;
            // The death animation plays once. gameOver stops enemy updates and further hurt calls.
            setAnim(2, 1);
            GameCanvas.gameOver = true;
        }
    }

    public final void draw(int camX, int camY)
    {
        super.draw(camX, camY);

        if (heldItem != null)
        {
            // The held item is drawn 4 px ahead of and 4 px above the hero, after the hero, so it
            // appears on top.
            heldItem.posX = posX + (mirror ? -1024 : 1024);
            heldItem.posY = posY - 1024;
            heldItem.mirror = mirror;
            heldItem.draw(camX, camY);
        }
    }

    public final void onAmmoEmpty()
    {
        weapon = 0;
    }
}
