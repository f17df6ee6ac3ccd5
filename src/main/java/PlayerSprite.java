// Kind 1: the hero when properties[1] is 0, else an ally.
public final class PlayerSprite extends Sprite
{
    // per rank: health, clips, grenades, secondary rounds, tertiary rounds / 50
    private static final byte[] statTable = new byte[] { 24, 3, 3, 3, 1, 28, 5, 5, 5, 2, 32, 6, 7, 7, 4, 36, 10, 10, 10, 6, 40, 15, 15, 15, 10 };
    public static final int[] rankThresholds = new int[] { 5, 15, 30, 50 };
    public static byte rank;
    public static boolean inAction;
    public static int weaponMode;

    public int ammo;
    public int clips;
    public int grenades;
    public Sprite heldItem;
    public int lastActionFrame;
    public int deathTimer;

    public static final void updateRank()
    {
        int row = rank * 5;
        maxClips = statTable[row + 1];
        maxGrenades = statTable[row + 2];
        secondaryAmmoMax = statTable[row + 3];
        tertiaryAmmoMax = statTable[row + 4] * 50;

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
    }

    public final void load(int idx)
    {
        super.load(idx);

        if (properties[1] == 0)
            ammo = 30;
    }

    public final void update()
    {
        if (this == hero)
            control();
    }

    private final void control()
    {
        int keys = GameCanvas.keysHeld;
        int dx = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int dy = ((keys & 0x1c002) != 0 ? 1 : 0) - ((keys & 0x701) != 0 ? 1 : 0);

        if ((dx | dy) == 0)
        {
            if (animId != 0)
                setAnim(0, 0);

            return;
        }

        lastActionFrame = GameCanvas.frameCounter;

        if (dx != 0)
            mirror = dx < 0;

        int x = posX >> 8;
        int y = posY >> 8;
        int type = GameCanvas.getTileType(x >> 3, y >> 3);
        int step = (type == 1) || (type == 2) ? 256 : 512;

        if (GameCanvas.isWalkable(x + dx * 5, y, false))
            posX += dx * step;

        if (GameCanvas.isWalkable(posX >> 8, y + dy * 3, false))
            posY += dy * step;

        if (animId != 1)
            setAnim(1, 0);
    }

    public final void onAmmoEmpty()
    {
        weapon = 0;
    }
}
