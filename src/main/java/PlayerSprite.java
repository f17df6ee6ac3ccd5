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

    public final void onAmmoEmpty()
    {
        weapon = 0;
    }
}
