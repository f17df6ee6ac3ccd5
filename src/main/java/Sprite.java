/*
 * Models every scene entity: its load from and save to the packed scene records, fixed-point
 * movement, frame animation, and per-kind behaviour chosen in update. Scene sprites fill
 * GameCanvas.sprites from 0 to spriteCount, and spawned shots, grenades and blasts reuse free
 * slots after them. Shared static fields hold the hero, the vehicle, the camera, the score and the
 * ammunition, which subclasses and the canvas read and write. Damage flows from shots and blasts
 * through hostileTo and near into hurt and die.
 */
import java.util.Random;

// A scene entity: its record in GameCanvas.sceneData, its place, its animation and its rules.
public class Sprite
{
    public static PlayerSprite hero;
    /**
     * Set when the hero walks into a kind 7 sprite. While it is set, drive moves it, the hero
     * follows it, and the hero cannot be hurt.
     */
    public static Sprite vehicle;
    public static Sprite levelController;
    /**
     * The camera centres on this sprite when set, otherwise on the hero.
     */
    public static Sprite focus;
    public static Sprite swapTemp;
    public static int score;
    public static int bonus;
    public static int levelStartScore;
    public static int hitCount;
    public static int streak;
    public static int shownStreak;
    /**
     * -1 when the level has no ally.
     */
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

    /**
     * Slot in GameCanvas.sprites; saveState uses it to find the record. spawn sets it for spawned
     * sprites.
     */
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
    /**
     * Positions carry 8 fractional bits, so 256 is one pixel.
     */
    public int posX;
    public int posY;
    public int anim;
    public int animId;
    public boolean animDone;
    public boolean mirror;
    public int speedX;
    public int speedY;
    public int timer;
    public Sprite owner;
    /**
     * Current frame number, or -1 when the animation has no part.
     */
    private int frame;
    /**
     * Byte offset into the part's list of (frame, duration) pairs.
     */
    private int partPos;
    private int frameTime;
    /**
     * Passes left before stopping. 0 loops forever.
     */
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
        // Spawned and overlay sprites start with animDone set. setAnim, called again by spawn,
        // recomputes it.
        animDone = true;
    }

    public void load(int idx)
    {
        byte[] data = GameCanvas.sceneData;
        int offset = GameCanvas.spriteOffsets[idx];
        kind = data[offset + 1];
        // The record stores the position as 16-bit pixels at bytes 5 to 8. It becomes fixed point
        // here and goes back to pixels in saveState.
        posX = GameCanvas.readU16(data, offset + 5) << 8;
        posY = GameCanvas.readU16(data, offset + 7) << 8;
        // Byte 0 holds the record length, and the properties run from byte 13 to its end. A length
        // of 20, for example, gives 8 properties.
        properties = new byte[data[offset] - 12];
        System.arraycopy(data, offset + 13, properties, 0, properties.length);
        anim = properties[0];
        health = maxHealth = properties[2];
        alive = true;
        // The level controller (kind 0) is kept active, and kind 14 runs through updateScripted.
        keepActive = kind == 0;
        scripted = kind == 14;
        setAnim(0, 0);
    }

    public void saveState()
    {
        int offset = GameCanvas.spriteOffsets[index];
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 5, posX >> 8);
        GameCanvas.writeU16(GameCanvas.sceneData, offset + 7, posY >> 8);

        // A dead sprite's record loses flag bit 8 of byte 3.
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

        // Returns null when no anim is set, or when the id is past the table or has an empty part.
        // In those cases setAnim marks the animation done.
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

        // With a duration of 3, the first two ticks return and the third advances to the next
        // pair.
        if (animDone || (part == null) || (++frameTime < part[partPos + 1]))
            return;

        frameTime = 0;
        partPos += 2;

        if (partPos >= part.length)
        {
            partPos = 0;

            // A limited animation stops on its last pair and keeps showing that frame.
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

        // A barrel that has exploded is removed once its blast animation ends.
        if ((kind == 12) && (state == 1) && animDone)
            alive = false;
    }

    // The level's rules (0), pickups (5), effects (6), grenades (9) and shots (11); the others stand.
    public void update()
    {
        if (kind == 0)
        {
            levelRules();
        }
        else if (kind == 7)
        {
            drive();
        }
        else if (kind == 5)
        {
            if (near(hero, 10))
            {
                // properties[3] picks the refill: 1 is secondary, 2 is tertiary, and anything else
                // gives the hero full clips.
                if (properties[3] == 1)
                    secondaryAmmo = secondaryAmmoMax;
                else if (properties[3] == 2)
                    tertiaryAmmo = tertiaryAmmoMax;
                else
                    hero.clips = maxClips;

                alive = false;
                GameCanvas.queueSound(3);
            }
        }
        else if (kind == 6)
        {
            // Blasts and other effects last exactly one play of their animation.
            alive = !animDone;
        }
        else if (kind == 9)
        {
            // ground is the baseline without the arc. Height is timer × (12 − timer) × 128, which
            // peaks at timer 6 with 4608, or 18 px, and is 0 again at 12, where the grenade
            // explodes.
            int ground = posY + footOffset + speedY;
            posX += speedX;
            timer++;
            footOffset = timer * (12 - timer) << 7;
            posY = ground - footOffset;

            if (timer >= 12)
            {
                alive = false;
                explode(posX, ground, 24, 12);
            }
        }
        else if (kind == 11)
        {
            posX += speedX;
            posY += speedY;

            // A shot dies on a wall or after 20 frames, which is about 120 px at 6 px per frame.
            if (!GameCanvas.isWalkable(posX >> 8, posY >> 8, true) || (++timer > 20))
                alive = false;

            for (int idx = 0; alive && (idx < GameCanvas.sprites.length); idx++)
            {
                Sprite other = GameCanvas.sprites[idx];

                // The first hostile sprite within 7 px takes 3 damage and stops the shot. The
                // attacker is the shot's owner, so side checks use the shooter.
                if ((other != null) && (other != owner) && other.hostileTo(owner) && near(other, 7))
                {
                    other.hurt(3, owner);
                    alive = false;
                }
            }
        }
    }

    // Whether a shot or blast from the attacker harms this sprite.
    final boolean hostileTo(Sprite attacker)
    {
        // Spawned sprites have no properties and are never hit. Kinds above 4 are immune except
        // intact barrels and the vehicle, and the hero is immune while driving.
        if (!alive || (properties == null) || (kind == 0) || ((kind > 4) && (kind != 12) && (this != vehicle))
                || ((this == hero) && (vehicle != null)))
            return false;

        if (kind == 12)
            return state == 0;

        boolean enemy = this instanceof EnemySprite;
        // A null attacker (a blast) hurts both sides. Otherwise only enemies and non-enemies hurt
        // each other.
        return (attacker == null) || (enemy != (attacker instanceof EnemySprite));
    }

    final boolean near(Sprite other, int pixels)
    {
        int range = pixels << 8;
        // The test is a box of ±pixels with strict bounds, and the other sprite's y is lifted 6 px
        // (1536).
        return (other != null) && (other.posX - posX < range) && (posX - other.posX < range)
                && (other.posY - 1536 - posY < range) && (posY - other.posY + 1536 < range);
    }

    public void hurt(int damage, Sprite attacker)
    {
        if (kind == 12)
        {
            // Any hit on a barrel sets it off: a blast of radius 28 and damage 10. The barrel
            // itself is removed later in draw.
            state = 1;
            setAnim(1, 1);
            explode(posX, posY, 28, 10);
            return;
        }

        health -= damage;
        hurtTimer = 10;

        if (health <= 0)
        {
            health = 0;
            die();
        }
    }

    void die()
    {
        alive = false;

        // Losing the vehicle or the ally ends the game.
        if ((this == vehicle) || (index == companionIndex))
            GameCanvas.gameOver = true;
    }

    // The vehicle: the hero gets in by walking into it, then drives it and fires its shells.
    private final void drive()
    {
        if (vehicle == null)
        {
            // The first kind 7 sprite the hero comes within 12 px of becomes the vehicle, with 100
            // health.
            if (!near(hero, 12))
                return;

            vehicle = this;
            hero.hidden = true;
            health = maxHealth = 100;
            keepActive = true;
        }

        // Any other kind 7 sprite stays inert while one vehicle is in use.
        if ((this != vehicle) || GameCanvas.gameOver)
            return;

        int keys = GameCanvas.keysHeld;
        int dx = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int dy = ((keys & 0x1c002) != 0 ? 1 : 0) - ((keys & 0x701) != 0 ? 1 : 0);

        if ((dx | dy) != 0)
        {
            hero.lastActionFrame = GameCanvas.frameCounter;
            // With no horizontal input the facing is kept.
            mirror = dx < 0 || (dx == 0) && mirror;

            // The vehicle probes 12 px ahead and moves 3 px (768) per frame.
            if (GameCanvas.isWalkable((posX >> 8) + dx * 12, posY >> 8, false))
                posX += dx * 768;

            if (GameCanvas.isWalkable(posX >> 8, (posY >> 8) + dy * 6, false))
                posY += dy * 768;
        }

        // Shells are counted in maxClips. Each press spends one for a blast of radius 20 and
        // damage 20, 48 px ahead.
        if (((GameCanvas.keysDown & 0x1010) != 0) && (maxClips > 0))
        {
            maxClips--;
            explode(posX + (mirror ? -12288 : 12288), posY, 20, 20);
        }
    }

    // A blast: shakes the screen and hurts what stands within the radius.
    static final void explode(int x, int y, int radius, int damage)
    {
        // The blast is a kind 6 effect, so update removes it after one play. If no slot is free,
        // nothing is hurt, but the shake and the sound still happen.
        Sprite blast = spawn(6, 6, x, y);

        if (blast != null)
        {
            blast.setAnim(0, 1);
            blast.alive = true;

            for (int idx = 0; idx < GameCanvas.sprites.length; idx++)
            {
                Sprite other = GameCanvas.sprites[idx];

                // Shots and the blast itself are skipped. Passing a null attacker makes the blast
                // hit both sides.
                if ((other != null) && (other != blast) && (other.kind != 11) && other.hostileTo(null) && blast.near(other, radius))
                    other.hurt(damage, null);
            }
        }

        GameCanvas.shakeY = 4;
        GameCanvas.queueSound(4);
    }

    // A free sprite in the slots after the scene's.
    static final Sprite spawn(int kind, int anim, int x, int y)
    {
        for (int idx = GameCanvas.spriteCount; idx < GameCanvas.sprites.length; idx++)
        {
            // Empty slots and dead sprites are both reused. A full array returns null, and callers
            // check for it.
            if ((GameCanvas.sprites[idx] == null) || !GameCanvas.sprites[idx].alive)
            {
                Sprite sprite = new Sprite(anim, 0);
                sprite.kind = kind;
                sprite.index = idx;
                sprite.posX = x;
                sprite.posY = y;
                sprite.setAnim(0, 0);
                GameCanvas.sprites[idx] = sprite;
                return sprite;
            }
        }

        return null;
    }

    // A shot from this sprite toward a point, 6 pixels a frame.
    final void shoot(int toX, int toY)
    {
        int dx = toX - posX >> 8;
        int dy = toY - posY >> 8;
        // The direction is scaled by its Manhattan length, so |speedX| + |speedY| is about 6 px.
        // For example, dx 30 and dy 40 give length 70, speedX 658 and speedY 877.
        int length = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);

        // A target on the sprite's own pixel fires nothing, which also avoids dividing by zero.
        if (length == 0)
            return;

        // Shots start 6 px (1536) above the shooter.
        Sprite shot = spawn(11, 5, posX, posY - 1536);

        if (shot != null)
        {
            shot.owner = this;
            shot.speedX = dx * 1536 / length;
            shot.speedY = dy * 1536 / length;
        }
    }

    // The credits level runs as a cutscene of the controller until the text has gone by; kind 14
    // runs its script when the hero comes near.
    public void updateScripted()
    {
        // The credits cutscene ends after 160 frames or on a skip, handing control back with
        // scrolling on.
        if ((kind == 0) && ((++timer > 160) || skipRequested))
        {
            GameCanvas.cutsceneSprite = null;
            GameCanvas.autoScroll = true;
        }
        else if (kind == 14)
        {
            runScript();
        }
    }

    // Script commands: 1 text priority (a message), 2 anim frame text (a portrait), 3 four key
    // bytes text (dismissed by those keys alone), 4 frames (a cutscene of that length).
    private int step;

    private final void runScript()
    {
        // properties[3] selects the script's bytes. step keeps the read position between frames.
        byte[] code = GameCanvas.entityData[properties[3]];

        if (GameCanvas.cutsceneSprite == this)
        {
            // While its own cutscene runs, the sprite waits out timer frames unless a skip was
            // requested, then resumes the script.
            if ((--timer > 0) && !skipRequested)
                return;

            GameCanvas.cutsceneSprite = null;
            GameCanvas.autoScroll = true;
            skipRequested = false;
        }
        else if ((step == 0) && !near(hero, 20))
        {
            return;
        }

        // Message commands run in the same frame until a cutscene command pauses the script.
        // Reaching the end removes the sprite.
        while (step < code.length)
        {
            int op = code[step];

            if (op == 1)
            {
                GameCanvas.messageQueue(0, GameCanvas.strings[code[step + 1] & 0xff], code[step + 2]);
                step += 3;
            }
            else if (op == 2)
            {
                // Two digits of the anim and three of the frame lead the text. For example, anim 7
                // and frame 42 give "07042".
                String head = String.valueOf(100 + code[step + 1]).substring(1) + String.valueOf(1000 + code[step + 2]).substring(1);
                GameCanvas.messageQueue(0, head + GameCanvas.strings[code[step + 3] & 0xff], 16);
                step += 4;
            }
            else if (op == 3)
            {
                int keys = (code[step + 1] & 0xff) << 24 | (code[step + 2] & 0xff) << 16 | (code[step + 3] & 0xff) << 8 | code[step + 4] & 0xff;
                // The four bytes form one big-endian int written as eight hex digits, so 0x1010
                // becomes "00001010".
                String hex = "0000000" + Integer.toHexString(keys);
                GameCanvas.messageQueue(0, hex.substring(hex.length() - 8) + GameCanvas.strings[code[step + 5] & 0xff], 17);
                step += 6;
            }
            else
            {
                // Any other opcode is taken as a cutscene of code[step + 1] frames. The return
                // lets later frames count it down.
                timer = code[step + 1];
                step += 2;
                animId = 1;
                GameCanvas.cutsceneSprite = this;
                GameCanvas.autoScroll = false;
                return;
            }
        }

        alive = false;
    }

    // Exit of levels 0 to 8, in map pixels.
    private static final int EXIT_X = 340;
    private static final int EXIT_Y = 250;

    private final void levelRules()
    {
        if (timer == 0)
        {
            timer = 1;
            // The bonus clock starts on the controller's first update.
            pauseStamp = GameCanvas.frameCounter;

            if (GameCanvas.levelIndex == 9)
            {
                GameCanvas.cutsceneSprite = this;
                GameCanvas.autoScroll = false;
                animId = 1;
            }
        }

        if (GameCanvas.levelIndex == 9)
            return;

        // the storm: standing still under the lightning costs 4 health every 30 frames
        GameCanvas.lightning = GameCanvas.levelIndex == 5;

        // state counts only idle frames past the first 30. Every 30th of them costs 4 health, so a
        // hero who keeps acting is never hurt.
        if (GameCanvas.lightning && (GameCanvas.frameCounter - hero.lastActionFrame > 30) && (++state % 30 == 0))
            hero.hurt(4, null);

        // The exit marker is placed in screen pixels, 12 px lower as sprites are, and is drawn as
        // a 16 px horizontal line.
        int x = EXIT_X - (cameraX >> 8);
        int y = EXIT_Y - (cameraY >> 8) + 12;
        GameCanvas.exitRects = new int[] { x - 8, y, x + 8, y };
        int dx = (hero.posX >> 8) - EXIT_X;
        int dy = (hero.posY >> 8) - EXIT_Y;

        Sprite companion = companionIndex >= 0 ? GameCanvas.sprites[companionIndex] : null;

        if (companion != null)
        {
            // The ally counts as arrived within 32 px of the exit on both axes. follow then keeps
            // it still.
            companion.reached = (companion.posX >> 8) - EXIT_X < 32 && EXIT_X - (companion.posX >> 8) < 32
                    && (companion.posY >> 8) - EXIT_Y < 32 && EXIT_Y - (companion.posY >> 8) < 32;
        }

        // The level ends when the hero is within 10 px of the exit and the ally, if any, has
        // arrived.
        if ((dx > -10) && (dx < 10) && (dy > -10) && (dy < 10) && ((companion == null) || companion.reached))
            complete();
    }

    // The level's goal is met: the time left is the bonus.
    static final void complete()
    {
        // Each frame since the level started costs 2 points. For example, 1234 frames give 3000 −
        // 2468 = 532, clamped to 0..3000 and rounded down to 530.
        bonus = clamp(3000 - (GameCanvas.frameCounter - pauseStamp) * 2, 0, 3000) / 10 * 10;
        GameCanvas.gameState = 13;
    }

    // The first hostile sprite whose place, relative to this one, lies inside the rectangle.
    public final Sprite findObstacle(int x1, int y1, int x2, int y2)
    {
        for (int idx = 0; idx < GameCanvas.sprites.length; idx++)
        {
            Sprite other = GameCanvas.sprites[idx];

            // The rectangle bounds are fixed-point offsets from this sprite, inclusive, and only
            // living enemies count.
            if ((other != null) && other.alive && (other instanceof EnemySprite) && (other.posX - posX >= x1)
                    && (other.posX - posX <= x2) && (other.posY - posY >= y1) && (other.posY - posY <= y2))
                return other;
        }

        return null;
    }

    public static final int random(int low, int high)
    {
        // The sign bit is masked off so the result runs from low to high − 1. high must exceed
        // low.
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
            // The view is 130 × 94 px (33280 and 24064). Subtracting half of it, 65 and 47 px,
            // centres the target, and the clamp keeps the view inside the scroll limits.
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
        // Four hits per rating step, capped at 5. For example, 14 hits give 3.
        return clamp(hitCount / 4, 0, 5);
    }

    public static final void instantCheat()
    {
        complete();
    }

    // An arrow at the edge of the play area, toward the companion.
    public static final void drawCompanionPointer()
    {
        Sprite companion = GameCanvas.sprites[companionIndex];
        // The ally is clamped into the play area. Only within 4 px of an edge does dx or dy become
        // ±4, so elsewhere the triangle collapses to a point.
        int x = clamp((companion.posX - cameraX >> 8), 4, 126);
        int y = clamp((companion.posY - cameraY >> 8) + 12, 16, 102);
        int dx = x < 8 ? -4 : x > 122 ? 4 : 0;
        int dy = y < 20 ? -4 : y > 98 ? 4 : 0;
        GameCanvas.setClip(GameCanvas.graphics, 0, 12, 130, 94);
        GameCanvas.graphics.setColor(0xffe060);
        // The tip sits at the offset, and the base is perpendicular. With dx 4 and dy 0 the points
        // are (x+4, y), (x−4, y+4) and (x−4, y−4), giving a right-pointing arrow.
        GameCanvas.graphics.fillTriangle(x + dx, y + dy, x - dx - dy, y - dy + dx, x - dx + dy, y - dy - dx);
    }
}
