import java.util.Random;

// A scene entity: its record in GameCanvas.sceneData, its place, its animation and its rules.
public class Sprite
{
    public static PlayerSprite hero;
    public static Sprite vehicle;
    public static Sprite levelController;
    public static Sprite focus;
    public static Sprite swapTemp;
    public static int score;
    public static int bonus;
    public static int levelStartScore;
    public static int hitCount;
    public static int streak;
    public static int shownStreak;
    public static int companionIndex = -1;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int pauseStamp;
    public static byte weapon;
    public static int maxClips;
    public static int maxGrenades;
    public static int secondaryAmmo;
    public static int secondaryAmmoMax;
    public static int tertiaryAmmo;
    public static int tertiaryAmmoMax;
    public static int scriptLock;
    public static boolean triggered;
    public static boolean hitFlag;
    private static final Random generator = new Random();

    public int index = -1;
    public int kind;
    public int state;
    public byte[] properties;
    public boolean alive;
    public boolean hidden;
    public boolean keepActive;
    public boolean drawLast;
    public boolean scripted;
    public boolean reached;
    public boolean skipRequested;
    public int health;
    public int maxHealth;
    public int hurtTimer;
    public int footOffset;
    public Sprite overlay;
    public int posX;
    public int posY;
    public int anim;
    public int animId;
    public boolean animDone;
    public boolean mirror;
    private int frame;
    private int partPos;
    private int frameTime;
    private int plays;

    public Sprite()
    {
    }

    public Sprite(int anim, int animId)
    {
        this.anim = anim;
        this.animId = animId;
        alive = true;
        setAnim(animId, 1);
        animDone = true;
    }

    public void load(int idx)
    {
        byte[] data = GameCanvas.sceneData;
        int offset = GameCanvas.spriteOffsets[idx];
        kind = data[offset + 1];
        posX = GameCanvas.readU16(data, offset + 5) << 8;
        posY = GameCanvas.readU16(data, offset + 7) << 8;
        properties = new byte[data[offset] - 12];
        System.arraycopy(data, offset + 13, properties, 0, properties.length);
        anim = properties[0];
        health = maxHealth = properties[2];
        alive = true;
        setAnim(0, 0);
    }

    public void saveState()
    {
        int offset = GameCanvas.spriteOffsets[index];
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 5, posX >> 8);
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 7, posY >> 8);

        if (!alive)
            GameCanvas.sceneData[offset + 3] &= ~8;
    }

    public void release()
    {
        properties = null;
        overlay = null;
    }

    private byte[] part()
    {
        SpriteData data = anim >= 0 ? GameCanvas.anims[anim] : null;

        if ((data == null) || (data.parts == null) || (animId >= data.parts.length) || (data.parts[animId].length == 0))
            return null;

        return data.parts[animId];
    }

    public final void setAnim(int id, int times)
    {
        animId = id;
        plays = times;
        partPos = 0;
        frameTime = 0;
        byte[] part = part();
        animDone = part == null;
        frame = part == null ? -1 : part[0];
    }

    public final void advanceFrame()
    {
        byte[] part = part();

        if (animDone || (part == null) || (++frameTime < part[partPos + 1]))
            return;

        frameTime = 0;
        partPos += 2;

        if (partPos >= part.length)
        {
            partPos = 0;

            if ((plays > 0) && (--plays == 0))
            {
                animDone = true;
                partPos = part.length - 2;
            }
        }

        frame = part[partPos];
    }

    public void draw(int camX, int camY)
    {
        SpriteData data = anim >= 0 ? GameCanvas.anims[anim] : null;

        if ((data != null) && (data.frames != null) && (frame < data.frames.length))
            data.draw(frame, posX - camX >> 8, posY - camY + 3072 >> 8, mirror, false);

        advanceFrame();
    }

    public void update()
    {
    }

    public void updateScripted()
    {
    }

    // The first hostile sprite whose place, relative to this one, lies inside the rectangle.
    public final Sprite findObstacle(int x1, int y1, int x2, int y2)
    {
        for (int idx = 0; idx < GameCanvas.sprites.length; idx++)
        {
            Sprite other = GameCanvas.sprites[idx];

            if ((other != null) && other.alive && (other instanceof EnemySprite) && (other.posX - posX >= x1)
                    && (other.posX - posX <= x2) && (other.posY - posY >= y1) && (other.posY - posY <= y2))
                return other;
        }

        return null;
    }

    public static final int random(int low, int high)
    {
        return low + (generator.nextInt() & 0x7fffffff) % (high - low);
    }

    public static final int clamp(int value, int low, int high)
    {
        return value < low ? low : value > high ? high : value;
    }

    public static final void updateView(boolean snap)
    {
        Sprite target = focus != null ? focus : hero;

        if (target != null)
        {
            cameraX = clamp(target.posX - 16640, 0, GameCanvas.scrollLimitX - 33280);
            cameraY = clamp(target.posY - 12032, 0, GameCanvas.scrollLimitY - 24064);
        }

        viewRight = cameraX + 33280;
        viewBottom = cameraY + 24064;

        if (snap)
            GameCanvas.resetView = true;
    }

    public static final int ratingIndex()
    {
        return clamp(hitCount / 4, 0, 5);
    }

    public static final void instantCheat()
    {
    }

    public static final void drawCompanionPointer()
    {
    }
}
