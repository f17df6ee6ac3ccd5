/*
 * Runs the game on one MIDP canvas. A background thread asks for a repaint about every 100 ms, and
 * each paint call runs updateState, which switches on gameState to drive one frame of the current
 * screen: splash loading, menus, level loading, play, pause, continue, bonus tally and high
 * scores. Key events are then latched for the next frame. Nearly all state is static and shared
 * with Sprite, PlayerSprite, EnemySprite, SoundPlayer and FontRenderer. Screens hand over by
 * writing gameState, returnState and nextState, and the flags screenDirty, refreshCount and
 * textDirty decide what is redrawn on the 130x130 screen. Level data comes from packed resource
 * files through openDataFile, play runs through updateWorld over a wrap-around tile buffer, and
 * progress, checkpoints and high scores live in record stores and byte buffers holding big-endian
 * 16-bit fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame thread and PlayerListener so that media end and error events
 * stop the current song.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * When true, the camera follows through Sprite.updateView, scripted sprites run their scripts,
     * and every visible sprite is drawn. It is cleared by high-priority messages, game over and
     * the level-end effect, and set again when a message is dismissed or the level restarts.
     */
    public static boolean                  autoScroll        = true;
    /**
     * Current level from 0 to 9, where 9 is the credits level: it has no HUD, no pause and no
     * checkpoint, and it scrolls the about text. The value also selects rows of the per-level
     * tables and the entries of pf.bin and scene.bin.
     */
    public static byte                     levelIndex;
    /**
     * Shared step counter whose meaning depends on the state: the splash stage, the
     * continue-screen phase (0 to 40, 50 or 80), the fade bar width, the page of the two-page
     * text, the name-entry cursor blink, and the credits frame count.
     */
    public static int                      animFrame;
    /**
     * The current level's scene.bin entry. It holds a u16 sprite count, then one record per scene
     * sprite whose first byte is the record length minus one. Sprites write their state back into
     * it through saveState.
     */
    public static byte[]                   sceneData;
    /**
     * Letterbox step. It counts 0 to 5 while bars close, slides the HUD down, and during game over
     * keeps counting to 41 before the level ends.
     */
    public static int                      transitionTimer;
    /**
     * Holds transitionTimer while the pause menu is open so the letterbox does not animate under
     * it.
     */
    public static int                      pendingTime;
    /**
     * Sprite running a scripted sequence. While it is set, drawMessages shows no queued messages,
     * and its animation 1 closes the letterbox.
     */
    public static Sprite                   cutsceneSprite;
    /**
     * Per-entity byte blocks read from scene.bin. Only the blocks that scene sprites mark as
     * needed are loaded; the other entries stay null.
     */
    public static byte[][]                 entityData;
    public static int                      entityCount;
    /**
     * Frames of camera shake left on each axis. updateWorld offsets the camera by an alternating,
     * shrinking amount while drawing and then restores it.
     */
    public static int                      shakeX;
    public static int                      shakeY;
    /**
     * The application object, used for the display, resource streams, the version property and
     * destroyApp when the frame loop ends.
     */
    public static BIA                      midlet;
    public static SoundPlayer              soundPlayer;
    /**
     * Cleared by state 9 and by confirming a quit; the frame loop then exits and destroys the
     * application.
     */
    private static boolean                 gameRunning       = true;
    /**
     * Incremented once per paint. It drives blinking and animation phases and the
     * Sprite.pauseStamp bookkeeping.
     */
    public static int                      frameCounter;
    public static long                     lastFrameTime;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set the frame loop only yields and
     * requests no repaints.
     */
    public static boolean                  hidden            = false;
    /**
     * The Graphics of the current paint call. Every draw helper uses it, so they may only run
     * inside paint.
     */
    public static Graphics                 graphics;
    /**
     * Screen states seen in updateState: 0 start, 1 title and sound prompt, 2 splash and boot
     * loading, 3 main menu, 4 play, 5 options, 6 about pages, 7 two-page text, 8 high scores, 9
     * quit, 10 continue, 11 pause, 12 level loading, 13 level-end effect, 14 bonus tally, 15 level
     * select, 16 name entry, 18 level intro, 19 reset to menu, 20 ending, 21 confirmation.
     */
    public static byte                     gameState;
    /**
     * Last state seen by paint; a difference marks the screen dirty for one frame.
     */
    public static byte                     prevState;
    /**
     * State 21 returns to returnState on bit 0x100000 and moves to nextState on bit 0x200000;
     * screens that need a confirmation fill both before switching to 21.
     */
    private static byte                    returnState;
    private static byte                    nextState;
    /**
     * Cursor positions for the main menu, pause menu, continue menu and options list. Each is kept
     * in range by cycleIndex.
     */
    static byte                            menuSelection;
    static byte                            pauseSelection;
    static byte                            menuCursor;
    static byte                            optionSelection;
    static boolean                         soundOn           = true;
    /**
     * When false, messageQueue rejects messages below priority 20.
     */
    static boolean                         hintsOn           = true;
    /**
     * Set by updateWorld when game over is confirmed or its timer expires. It opens the continue
     * screen and makes keyPressed and keyReleased ignore keys.
     */
    static boolean                         levelEnded;
    static boolean                         gameOver;
    /**
     * True for a frame after a state change or any new key press, and for one more frame after a
     * cursor move. Most screens redraw only while it is set.
     */
    static boolean                         screenDirty;
    /**
     * Continues used in this level. The second and later ones lead to the no-continue text unless
     * saveDone is set.
     */
    public static byte                     continueCount;
    /**
     * Set when the player accepts the no-continue text. Later game overs in the same level then go
     * straight to the continue menu; resetGame clears it.
     */
    public static boolean                  saveDone;
    /**
     * True while the high-score table blinks the newly entered row; it also keeps that screen
     * redrawing every frame.
     */
    public static boolean                  scoreEditing      = false;
    /**
     * Main-menu position of the entry that is hidden when there is no progress (levelIndex 0 or
     * 9). Positions from here on shift by one.
     */
    private static int                     continueItem      = 1;
    private static String                  loadingText;
    /**
     * The low byte counts the frames left to show the cheat notice; bit 0x100 is toggled by cheat
     * row 0.
     */
    public static int                      cheatFlags        = 0;
    /**
     * True after the arming key while a cheat sequence is being typed.
     */
    private static boolean                 cheatArmed;
    /**
     * Per-row cheat state. Row 0 stays on until entered again; rows 1 and 2 clear themselves after
     * one use.
     */
    private static boolean[]               cheatToggled      = new boolean[] { false, false, false, false };
    /**
     * Each row is an ordered sequence of three key bits from mapKey. The first bit alone selects
     * the row, so each row's first bit is distinct.
     */
    private int[][]                        cheatCodes        = new int[][] { { 256, 512, 1024 }, { 2048, 4096, 8192 }, { 16384, 32768, 65536 }, { 131072, 256, 512 } };
    private int                            cheatCount        = cheatCodes.length;
    /**
     * Row being typed, or -1 before its first key, and the position of the next expected key
     * within the row.
     */
    private static int                     cheatIndex        = -1;
    private static int                     cheatPos          = 0;
    /**
     * True while the screen opens after a level start or restart; fadeScreen(false) clears it when
     * the bars are gone.
     */
    private static boolean                 fadingIn;
    /**
     * Step counter for state 1 and for level loading in state 12. Level loading runs 0 to 66, with
     * most steps doing work only on even numbers.
     */
    public static int                      loadStep;
    /**
     * Random loading or continue text. It keeps its own reference, so it survives strings being
     * dropped during loading.
     */
    private static String                  statusText;
    /**
     * When false, commitInput discards key events. It is cleared during loading and set again once
     * a level has run 30 frames.
     */
    public static boolean                  inputEnabled      = true;
    /**
     * -1 or +1 for one frame after cycleIndex moved a cursor. It nudges the cursor one pixel and
     * keeps screenDirty set for the following frame.
     */
    private static int                     menuDir;
    static byte                            levelCursor;
    /**
     * Mission number for each of levels 0 to 8. It is shown on map screens and picks the map image
     * bmapN.png with N equal to the mission number minus one.
     */
    private static final byte[]            missionNumbers    = new byte[] { 1, 1, 1, 1, 2, 2, 2, 3, 3 };
    /**
     * Map marker positions, read as x at animCoords[i*2] and y at animCoords[i*2+1].
     */
    private static final short[]           animCoords        = new short[] { 20, 34, 50, 48, 82, 38, 110, 56, 25, 40, 65, 58, 105, 32, 35, 50, 95, 44, 65, 45 };
    /**
     * Two marker indices per level, read at animOrder[levelIndex*2] and animOrder[levelIndex*2+1],
     * each used as i in animCoords.
     */
    private static final byte[]            animOrder         = new byte[] { 0, 1, 0, 2, 1, 3, 2, 3, 4, 5, 4, 6, 5, 6, 7, 8, 7, 8, 9, 9 };
    /**
     * Points moved from bonus to score per frame on the bonus screen.
     */
    private static int                     tallyStep;
    /**
     * Set while the bonus screen plays the rank-up badge slide.
     */
    private static boolean                 rankRaised;
    /**
     * Glyph metrics taken from anims[31] and anims[32]. There are four bytes per glyph, with the
     * advance width at byte 2.
     */
    private static byte[]                  fontWidths;
    private static byte[]                  fontWidthsAlt;
    private static final byte[]            charMap           = new byte[] {};
    /**
     * Paragraph tracking filled by drawWrappedText and read by the credits scroll; see
     * drawWrappedText.
     */
    private static int                     wrapHeight;
    private static boolean                 wrapped;
    /**
     * HUD redraw request. A value of 2 or 3 clears the bar and redraws the name, after which 1 is
     * left; 1 redraws the weapon area. Setting 3 therefore redraws both.
     */
    public static int                      refreshCount;
    /**
     * Cached HUD values; -1 forces the next redraw of that part.
     */
    private static int                     lastHealth;
    private static byte                    lastWeapon;
    /**
     * Frames counted with an empty weapon and no clips; at 40 a few rounds are given back.
     */
    private static int                     refillTimer;
    /**
     * Packed value of the current weapon's ammo as shown by drawHud; see the comment where it is
     * built.
     */
    public static int                      ammoValue;
    public static int                      lastAmmo;
    /**
     * Frames of damage flash for the HUD health area. The loading screen also borrows it for the
     * progress bar y and then resets it to 0.
     */
    public static int                      shakeTimer;
    public static int                      lastGrenades;
    public static int                      lastScore;
    /**
     * Frames of ammo-counter blinking in the HUD.
     */
    public static int                      flickerTimer;
    /**
     * Shared overlay sprite for streak banners, the level-end effect, the bonus screen and the
     * ending.
     */
    public static Sprite                   effect;
    /**
     * Colour and remaining frames of the play-area border flash; the border is drawn on odd frame
     * counts.
     */
    public static int                      flashColor;
    public static int                      flashFrames;
    private static Player[]                sounds;
    /**
     * Id of the song being played, or -1. queueSound only passes on ids above it.
     */
    public static int                      songIndex         = -1;
    /**
     * Sprite slots. The first spriteCount mirror scene records by index; the 30 after them hold
     * sprites added at run time.
     */
    public static Sprite[]                 sprites;
    /**
     * Number of entries placed in drawOrder this frame.
     */
    public static short                    spriteCursor;
    /**
     * When true, updateWorld does not call update on sprites. It is set by high-priority messages,
     * game over, hiding and the level-end effect.
     */
    public static boolean                  paused;
    public static boolean                  lightning;
    /**
     * For each layer, the first drawOrder index of sprites whose kind reaches kindBounds[layer].
     * Filled in updateWorld; kindStarts[6] marks the last layer.
     */
    public static short[]                  kindStarts        = new short[7];
    public static final byte[]             kindBounds        = new byte[] { 0, 1, 2, 5, 9, 12, 15 };
    /**
     * Start y of the last line that drawWrappedText began above y 94.
     */
    private static int                     drawLineY;
    /**
     * Two x,y positions where anims[24] frame 1 is drawn during play on levels below 7.
     */
    public static int[]                    exitRects;
    /**
     * 78x94 buffer into which the credits text is drawn; it exists only on the credits level.
     */
    private static Image                   offscreenImage;
    private static Graphics                offscreenGraphics;
    /**
     * Current credits page offset. It becomes more negative as pages advance.
     */
    private static int                     creditsScroll;
    /**
     * Frames since the level started. Drawing and input start after 30, and the letterbox, shadows
     * and credits also wait for it.
     */
    private static int                     levelFrames       = 0;
    /**
     * Palette chunk count for sheets 2 to 5, indexed by the sheet number minus 2.
     */
    public static final int[]              sheetPalettes     = new int[] { 6, 2, 2, 2 };
    public static byte[]                   spriteBlob;
    /**
     * Lengths read from a sheet header: shared head, shared tail, and one palette chunk.
     */
    private static int                     sheetHead;
    private static int                     sheetTail;
    private static int                     sheetChunk;
    private static byte[]                  sheetBlob;
    /**
     * Font renderers: index 0 is the main font and index 1 the small font. The slots share
     * sheetPaths with the sprite sheets.
     */
    public static FontRenderer[]           fonts             = new FontRenderer[6];
    public static final String[]           sheetPaths        = new String[] { "/font0.bin", "/font1.bin", "/sheet2.bin", "/sheet3.bin", "/sheet4.bin", "/sheet5.bin" };
    /**
     * images slot filled from each sheet; indices 0 and 1 belong to the fonts.
     */
    public static final byte[]             sheetSlots        = new byte[] { 0, 0, 12, 2, 10, 11 };
    /**
     * Shared state of openDataFile: the entry-end table, the entry length, and the stream
     * positioned at the entry.
     */
    static byte[]                          dataIndex;
    static int                             dataLength;
    static DataInputStream                 dataStream;
    /**
     * Name shown in the HUD, or strings[100] when none was entered.
     */
    public static String                   playerName;
    /**
     * The 130 main strings. They are null between loading steps 0 and 64.
     */
    public static String[]                 strings;
    /**
     * String entries beyond the first 130, used as resource paths for image ids 130 and up.
     */
    public static String[]                 extraStrings;
    /**
     * Animation table read from anim.bin. Entries 0 to 27 are per-level and reloaded with each
     * level; entries 28 and up survive most resets.
     */
    public static SpriteData[]             anims;
    /**
     * Image cache for ids 130 to 161, at index id minus 130.
     */
    public static Image[]                  images            = new Image[32];
    /**
     * splashImage holds the logo or menu background; endingImage holds the mission map, ending
     * picture or bonus map, depending on the screen.
     */
    public static Image                    splashImage;
    public static Image                    endingImage;
    /**
     * Per-level lists of animation ids marked in animUnused, so loadAnims(false) releases them for
     * that level.
     */
    public static final byte[][]           unusedAnims       = new byte[][]
                                                             { new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 },
                                                               new byte[] { 0, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 8, 9, 11 } };
    public static boolean[]                animUnused;
    /**
     * Per-level lists of image ids marked in imageUnused, so loading skips them for that level.
     */
    public static final short[][]          unusedImages      = new short[][]
                                                             { new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 },
                                                               new short[] { 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 137, 141, 142 } };
    public static boolean[]                imageUnused;
    /**
     * Image ids loaded during loading steps 14 to 59, two steps per id.
     */
    public static final short[]            imageIds          = new short[] { 130, 133, 134, 135, 136, 137, 138, 139, 143, 156, 157, 158, 159, 160, 161, 144, 145, 146, 147, 148, 149, 150, 151 };
    /**
     * Range of map cells currently drawn in the tile buffer. The bonus screen also reuses
     * viewCellX as the x of the rank badge.
     */
    private static int                     viewCellX;
    private static int                     viewCellY;
    private static int                     viewMaxX;
    private static int                     viewMaxY;
    /**
     * Forces updateBackground to redraw every cell on its next call.
     */
    public static boolean                  resetView;
    public static Image                    tilesetA;
    public static Image                    tilesetB;
    public static int                      tilesPerRow;
    /**
     * Two bytes per map cell. The first holds flags (0x80 mirror, 0x40 vertical flip, 0x20 second
     * tileset) and the tile type in its low 5 bits; the second is the tile index.
     */
    public static byte[]                   tileData;
    public static int                      tilesetIdA;
    public static int                      tilesetIdB;
    public static int                      tileCols;
    public static int                      tileRows;
    /**
     * Map size in pixels; the scroll limits are the same size in 8.8 fixed point, the unit of all
     * sprite and camera positions.
     */
    public static int                      pixelW;
    public static int                      pixelH;
    public static int                      scrollLimitX;
    public static int                      scrollLimitY;
    /**
     * 144x104 wrap-around tile buffer, 18 by 13 cells, created once in state 1 and not released by
     * resetGame.
     */
    private static Image                   tempImage;
    private static Graphics                tempGraphics;
    /**
     * Per-frame list of active sprites, built, sorted and emptied by updateWorld. Its top slots
     * temporarily hold deferred sprites.
     */
    static Sprite[]                        drawOrder;
    public static int                      spriteCount;
    /**
     * Offset of each scene record in sceneData.
     */
    public static int[]                    spriteOffsets;
    /**
     * Entities to keep while scene.bin is read; it exists only during loading step 62.
     */
    private static boolean[]               spriteActive;
    /**
     * Frame counter for the bonus screen, ending and level intro timing.
     */
    static int                             introTimer;
    /**
     * Message ring buffer of three slots: msgHead is the oldest entry and msgCount the number
     * queued.
     */
    public static byte                     msgCount;
    public static byte                     msgTimer;
    protected static byte                  msgHead;
    protected static String[]              msgQueue          = new String[3];
    protected static byte[]                msgPriority       = new byte[3];
    /**
     * For a priority-17 message, the key bits from its first eight hex digits and the raw message.
     * paint dismisses the message when any of those bits is pressed or held.
     */
    public static String                   messageKey;
    public static int                      msgFlags;
    /**
     * Forces the message row to be cleared and redrawn on the next drawMessages.
     */
    private static boolean                 textDirty;
    private static int                     portraitAnim;
    private static int                     portraitFrame;
    private static String                  messageText;
    /**
     * keysDown and keysUp hold this frame's press and release bits; keysHeld holds the keys still
     * down.
     */
    public static int                      keysHeld;
    public static int                      keysDown;
    public static int                      keysUp;
    public static int                      lastKeyCode       = -1;
    /**
     * Key bits collected by keyPressed and keyReleased between frames, published by commitInput.
     */
    public static int                      keysPendingDown;
    public static int                      keysPendingUp;
    static RecordStore                     recordStore       = null;
    /**
     * Row of the newest high score, or 6 for none. It is stored at byte 60 of scoreTable.
     */
    public static byte                     bestRank;
    /**
     * Six rows of 10 bytes: a big-endian 32-bit score, then name characters from offset 4. Byte 60
     * holds bestRank.
     */
    static byte[]                          scoreTable        = new byte[61];
    /**
     * Saved progress: level, rank, big-endian 32-bit score, five name characters.
     */
    static byte[]                          progressBuf       = new byte[11];
    /**
     * Checkpoint: big-endian score, companion index, weapon, and a rank byte with ammo flags.
     */
    static byte[]                          levelBuf          = new byte[7];
    /**
     * Copy of sceneData at the checkpoint, restored by restartLevel.
     */
    static byte[]                          spriteBackup;
    /**
     * Five name characters, with '\0' marking empty slots; nameDisplay is the drawn copy with case
     * and cursor applied.
     */
    private static char[]                  nameChars         = new char[5];
    private static char[]                  nameDisplay       = new char[5];
    /**
     * Slot being edited in name entry, from 0 to 4.
     */
    private static int                     nameIndex;
    /**
     * Time stamp shared by splash timing and by the name-entry timeout.
     */
    private static long                    blinkTime         = 0L;
    /**
     * Key bits that set the current letter, or 0 when no letter is in progress.
     */
    public static int                      nameLastKey       = 0;
    /**
     * Set by a letter change or a delete; the one-second timeout only advances after a change.
     */
    private static boolean                 nameDirty         = false;
    /**
     * First letter of each digit key's group, starting with key 2. The next entry bounds the
     * group, and '[' follows 'Z' so the last group ends at Z.
     */
    private static final char[]            nameAlphabet      = new char[] { 'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '[' };
    /**
     * Paging state for the about text. wrapLine is the first line of the paragraph being drawn;
     * savedWrap and savedWrapPos carry it and the page start to the next page.
     */
    private static String                  wrapLine          = null;
    private static String                  savedWrap         = null;
    private static int                     savedWrapPos      = 0;

    /**
     * Makes this canvas current in full-screen mode and starts the frame thread, then creates and
     * starts the sound player with this canvas passed in.
     */
    public GameCanvas(BIA midletArg)
    {
        setFullScreenMode(true);
        midlet = midletArg;
        Display.getDisplay(midlet).setCurrent(this);

        new Thread(this).start();

        soundPlayer = new SoundPlayer(this, 5, 7);
        soundPlayer.start();
    }

    /**
     * Frame loop. While visible, each pass requests a repaint and then spins with yields until at
     * least 100 ms have passed since the pass began, so the game runs at about ten frames per
     * second or fewer.
     */
    public final void run()
    {
        while (gameRunning)
        {
            if (hidden)
            {
                Thread.yield();
            }
            else
            {
                lastFrameTime = System.currentTimeMillis();
                Thread.yield();
                repaint();

                do
                {
                    Thread.yield();
                }
                while (System.currentTimeMillis() < lastFrameTime + 100L);
            }
        }

        // Reached only after gameRunning is cleared by state 9 or a confirmed quit.
        midlet.destroyApp(true);
        midlet = null;
    }

    /**
     * Runs one frame: marks the screen dirty if needed, runs the current state, updates the dirty
     * flag, and latches input last. Because input is latched at the end, updateState always sees
     * the keys gathered up to the previous paint.
     */
    public final void paint(Graphics g)
    {
        // A state change or any new key press marks the screen dirty, which is the signal most
        // screens use to redraw at all.
        if ((prevState != gameState) || (keysDown != 0))
        {
            prevState = gameState;
            screenDirty = true;
        }

        graphics = g;
        updateState();

        // After a cursor move, menuDir is cleared but screenDirty stays set, so the screen redraws
        // once more without the one-pixel cursor nudge. Otherwise the flag is cleared for the next
        // frame.
        if (0 != menuDir)
            menuDir = 0;
        else
            screenDirty = false;

        // During play a priority-17 message sets msgFlags, and any of those key bits dismisses it
        // by maxing msgTimer and resuming the world. On that frame commitInput is skipped, so
        // keysDown keeps its value and pending bits wait for the next commit.
        if ((4 == gameState) && (0 != ((keysDown | keysHeld) & msgFlags)))
        {
            msgFlags = 0;
            messageKey = null;
            msgTimer = 80;
            paused = false;
            autoScroll = true;
        }
        else
        {
            commitInput();
        }

        frameCounter++;
    }

    public static final void setClip(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Runs one frame of the current screen. Each case draws only what it needs, usually gated by
     * screenDirty, and changes screens by writing gameState; exits that need a confirmation go
     * through state 21 with returnState and nextState. handleCheatInput runs after every case.
     */
    private final void updateState()
    {
        switch (gameState)
        {
            // State 0 only hands over to the splash sequence in state 2.
            case 0:
                gameState = 2;
                break;

            // State 1 scrolls strings[26] up from the bottom, waits three seconds, shows
            // strings[56], loads the menu background, and then asks the player to choose sound on
            // or off with the two soft-key bits.
            case 1:
                if ((0 == loadStep) || ((1 == loadStep) && screenDirty))
                {
                    clearScreen();
                    graphics.setClip(0, 0, 130, 130);

                    // The text starts at y 130 and rises 2 px per frame. Once animFrame passes 186
                    // (94 frames, with the top line at y -56) the step ends on a clean frame.
                    drawWrappedText(strings[26], 0, 130 - animFrame, 130, 512);
                    animFrame += 2;

                    if (!screenDirty && (animFrame > 186))
                    {
                        animFrame = 0;
                        loadStep++;
                        blinkTime = System.currentTimeMillis();
                    }
                }
                else if ((1 == loadStep) && (3000L < (System.currentTimeMillis() - blinkTime)))
                {
                    // The tile buffer used by drawTiles and blitBackground is created here once.
                    tempImage = Image.createImage(144, 104);
                    tempGraphics = tempImage.getGraphics();
                    blinkTime = System.currentTimeMillis();
                    loadStep++;
                }
                else if ((2 == loadStep) || ((2 < loadStep) && screenDirty))
                {
                    fonts[0].setPalette(0);
                    clearScreen();
                    drawWrappedText(strings[56], 0, 45, 130, 512);

                    if (!screenDirty)
                        loadStep++;
                }
                else if (3 == loadStep)
                {
                    // If the image fails to load, the method returns without advancing loadStep,
                    // so the load is retried next frame.
                    if (null == splashImage)
                        try
                        {
                            splashImage = Image.createImage("/splash.png");
                        }
                        catch (Exception ex)
                        {
                            return;
                        }

                    loadStep++;
                }

                if (4 == loadStep)
                {
                    drawPrompt(46, 47, null);

                    // Bit 0x200000 turns sound on and bit 0x100000 turns it off. Either choice
                    // loads the high scores and any saved name, then goes to state 19, which
                    // resets and opens the main menu.
                    if ((0 != (keysDown & 0x100000)) || (0 != (keysDown & 0x200000)))
                    {
                        soundOn = 0 != (keysDown & 0x200000);
                        loadStep = 0;
                        gameState = 19;
                        updateHighScores(false);
                        loadProgress(false, true);
                        loadingText = strings[129];
                    }
                }
                break;

            // State 2 is the splash and boot sequence. Each animFrame value does one job per frame
            // so the screen keeps updating: 1 draws part of the logo, 2 loads strings, 3 font 0, 4
            // animations, 5 shows strings[25] after three seconds, 6 loads sounds, 7 draws the
            // splash after three more seconds, 8 loads font 1, and 9 moves to state 1 after three
            // seconds.
            case 2:
                if (null == splashImage)
                {
                    try
                    {
                        splashImage = Image.createImage("/gameloft.png");
                    }
                    catch (Exception ex)
                    {
                        return;
                    }

                    // Starts the sequence at step 1 on the next frame.
                    animFrame = 1;
                }
                else
                {
                    if ((1 == animFrame) || (screenDirty && (5 > animFrame)))
                    {
                        clearScreen();
                        graphics.setClip(17, 53, 94, 24);
                        graphics.drawImage(splashImage, 17, 20, Graphics.TOP | Graphics.LEFT);

                        if (!screenDirty)
                        {
                            animFrame++;
                            blinkTime = System.currentTimeMillis();
                        }
                    }
                    else if (2 == animFrame)
                    {
                        loadStrings();
                        animFrame++;
                    }
                    else if (3 == animFrame)
                    {
                        loadFont(0);
                        animFrame++;
                    }
                    else if (4 == animFrame)
                    {
                        // loadAnims(true) reads every record, then releases entries 0 to 27 and
                        // keeps the rest, including the font metrics in 31 and 32 and the menu
                        // artwork in 33.
                        loadAnims(true);
                        animFrame++;
                    }
                    else if (((5 == animFrame) && (3000L < (System.currentTimeMillis() - blinkTime)))
                            || (screenDirty && (5 <= animFrame) && (7 > animFrame)))
                    {
                        clearScreen();
                        fonts[0].setPalette(0);
                        drawWrappedText(strings[25], 0, 45, 130, 512);

                        if (!screenDirty)
                        {
                            animFrame++;
                            blinkTime = System.currentTimeMillis();
                        }
                    }
                    else if (6 == animFrame)
                    {
                        soundPlayer.loadSounds();
                        animFrame++;
                    }
                    else if (((7 == animFrame) && (3000L < (System.currentTimeMillis() - blinkTime)))
                            || (screenDirty && (7 <= animFrame) && (9 > animFrame)))
                    {
                        clearScreen();

                        // Three clipped draws copy separate regions of the same image; each clip
                        // chooses which part appears.
                        graphics.setClip(16, 14, 31, 33);
                        graphics.drawImage(splashImage, 16, 14, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(47, 30, 67, 8);
                        graphics.drawImage(splashImage, 12, 30, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(0, 0, 130, 130);
                        fonts[0].setPalette(0);
                        drawWrappedText(strings[27], 0, 60, 130, 512);
                        graphics.setClip(27, 85, 77, 22);
                        graphics.drawImage(splashImage, -4, 77, Graphics.TOP | Graphics.LEFT);

                        if (!screenDirty)
                        {
                            animFrame++;
                            blinkTime = System.currentTimeMillis();
                        }
                    }
                    else if (8 == animFrame)
                    {
                        loadFont(1);
                        animFrame++;
                    }
                    else if ((9 == animFrame) && (3000L < (System.currentTimeMillis() - blinkTime)))
                    {
                        // The image is dropped so that state 1 can load the menu background into
                        // the same field.
                        splashImage = null;
                        gameState = 1;
                        animFrame = 0;
                    }
                }
                break;

            // State 3 is the main menu. It loads the background once and redraws only when the
            // screen is dirty.
            case 3:
                if (null == splashImage)
                {
                    try
                    {
                        splashImage = Image.createImage("/splash.png");
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }

                // Requested every frame; queueSound passes it on only when sound is on and 9 is
                // above songIndex.
                queueSound(9);

                if (!screenDirty)
                    break;

                returnState = 3;
                // Seven entries normally, six when there is no progress (levelIndex 0 or 9).
                menuSelection = cycleIndex((byte)((0 == levelIndex) || (9 == levelIndex) ? 6 : 7), menuSelection);
                drawMainMenu();

                // Bit 0x200000 or bits 0x1000 and 0x10 accept the entry.
                if (0 != (keysDown & 0x201010))
                {
                    queueSound(10);

                    // choices maps menu positions to states. When the entry at continueItem is
                    // hidden, later positions read one entry further; for example, levelIndex 0
                    // with position 1 gives choices[2], which is state 5.
                    byte[] choices = { 16, 18, 5, 8, 7, 6, 9 };

                    gameState = 0 != levelIndex && 9 != levelIndex || menuSelection < continueItem ? choices[menuSelection] : choices[menuSelection + 1];

                    if (gameState == 16)
                    {
                        // A new game starts name entry with three letters filled in and the cursor
                        // on the fourth.
                        nameChars = new char[5];
                        nameChars[0] = 'A';
                        nameChars[1] = 'A';
                        nameChars[2] = 'A';
                        nameIndex = 3;
                    }
                    else if (18 == gameState)
                    {
                        // Loads the saved name and level so the intro shows the saved level.
                        loadProgress(false, true);
                    }
                    else if (8 == gameState)
                    {
                        updateHighScores(false);
                    }
                    else if (6 == gameState)
                    {
                        frameCounter = -6;
                    }
                    else if (gameState == 7)
                    {
                        animFrame = 0;
                    }
                    else if (gameState == 9)
                    {
                        // Quitting goes through the confirmation screen first.
                        returnState = 3;
                        nextState = gameState;
                        gameState = 21;
                    }
                }
                break;

            // State 4 is play. Bit 0x200000 opens the pause menu except on the credits level;
            // updateWorld then runs and draws the world.
            case 4:
                if ((0 != (keysDown & 0x200000)) && (9 != levelIndex))
                {
                    queueSound(10);
                    gameState = 11;
                    pauseSelection = 0;
                    // pauseStamp is flipped between a frame stamp and a frame difference on pause
                    // and again on resume, so the paired flips move it forward by the paused time.
                    // Example: stamp 100, paused at frame 500, gives 400; resuming at 700 gives
                    // 300, which is 100 plus 200 paused frames.
                    Sprite.pauseStamp = frameCounter - Sprite.pauseStamp;
                }

                updateWorld();

                // The continue screen starts from its first phase with the menu cursor reset.
                if (levelEnded)
                {
                    transitionTimer = 0;
                    gameState = 10;
                    animFrame = 0;
                    menuCursor = 0;
                    queueSound(5);
                }

                if (levelIndex < 9)
                    anims[28].draw(5, 120, 122, false, false);

                break;

            // State 21 is the confirmation screen. Its text depends on nextState; bit 0x100000
            // goes back to returnState and bit 0x200000 goes on to nextState, ending the frame
            // loop when that state is 9.
            case 21:
                fonts[0].setPalette(0);
                clearScreen();
                int textIndex;

                if (19 == nextState)
                    textIndex = 118;
                else if (9 == nextState)
                    textIndex = 117;
                else
                    textIndex = 119;

                drawWrappedText(strings[textIndex], 0, 45, 130, 512);
                drawPrompt(46, 47, null);
                fonts[0].setPalette(0);

                if (0 != (keysDown & 0x100000))
                {
                    // Returning to the continue screen lands on its menu phase.
                    if (returnState == 10)
                        animFrame = 80;

                    gameState = returnState;
                }
                else if (0 != (keysDown & 0x200000))
                {
                    gameState = nextState;

                    if (gameState == 9)
                        gameRunning = false;
                }
                break;

            // State 5 holds the sound and hint toggles; bit 0x100000 goes back to the screen that
            // opened it.
            case 5:
                if (!screenDirty)
                    break;

                optionSelection = cycleIndex((byte)2, optionSelection);

                if (0 != (keysDown & 0x201010))
                {
                    if (optionSelection == 0)
                    {
                        soundOn = !soundOn;

                        if (!soundOn)
                        {
                            // Stops sound 5 and the current song. stopSound ignores a negative id,
                            // so this also works with no song playing.
                            stopSound(5);
                            stopSound(songIndex);
                        }
                    }
                    else
                    {
                        hintsOn = !hintsOn;
                    }

                    queueSound(10);
                }
                else if (0 != (keysDown & 0x100000))
                {
                    gameState = returnState;
                    // Forces a full HUD redraw in case play resumes.
                    refreshCount = 3;
                }

                drawOptions();
                break;

            // State 6 shows the about text a page at a time between y 23 and y 103. When the
            // previous page ended inside a paragraph, that paragraph's first line is repeated at
            // the top and the body starts 8 px lower.
            case 6:
                int nextPos;
                clearScreen();
                setClip(graphics, 0, 23, 130, 80);
                fonts[0].setPalette(0);

                if (null != savedWrap)
                {
                    drawWrappedText(savedWrap, 0, 23, 130, 512);
                    nextPos = drawPage(strings[28], savedWrapPos, 0, 31, 130, 72);
                }
                else
                {
                    nextPos = drawPage(strings[28], savedWrapPos, 0, 23, 130, 80);
                }

                // The next-page label strings[52] appears only while text remains; 65535 leaves it
                // empty.
                drawPrompt(48, nextPos >= strings[28].length() ? 65535 : 52, strings[37]);

                if (0 != (keysDown & 0x100000))
                {
                    gameState = returnState;
                    savedWrapPos = 0;
                    wrapLine = null;
                    savedWrap = null;
                }
                else if ((0 != (keysDown & 0x200000)) && (nextPos < strings[28].length()))
                {
                    savedWrapPos = nextPos;
                    savedWrap = wrapLine;
                }
                break;

            // State 7 shows strings[29] and, after bit 0x200000, strings[30]. drawPrompt moves its
            // bars for this state.
            case 7:
                if (!screenDirty)
                    break;

                if (0 != (keysDown & 0x200000))
                    animFrame = 1;

                clearScreen();
                drawPrompt(48, animFrame == 0 ? 52 : 65535, strings[36]);
                setClip(graphics, 0, 14, 130, 130);
                fonts[0].setPalette(0);
                drawWrappedText(strings[29 + animFrame], 0, 15, 130, 512);

                if (0 != (keysDown & 0x100000))
                {
                    gameState = returnState;
                    refreshCount = 3;
                    animFrame = 0;
                }
                break;

            // State 8 is the high-score table, redrawn on a dirty frame or on every frame while
            // the new entry blinks. Three columns are built as '^'-separated strings and drawn at
            // x 10, 50 and 90.
            case 8:
                if (!(screenDirty || scoreEditing))
                    break;

                String places = "";
                String names = "";
                String scores = "";
                fonts[0].setPalette(0);
                clearScreen();
                drawPrompt(48, 65535, strings[105]);

                for (int row = 0; row < 6; row++)
                {
                    int value = 0;
                    // Reassembles the row's big-endian 32-bit score; masking each shifted byte
                    // undoes sign extension.
                    value |= scoreTable[row * 10] << 24 & 0xff000000;
                    value |= scoreTable[row * 10 + 1] << 16 & 0xff0000;
                    value |= scoreTable[row * 10 + 2] << 8 & 0xff00;
                    value |= scoreTable[row * 10 + 3] & 0xff;

                    // the freshly entered rank blinks
                    if (!scoreEditing || row != bestRank || (System.currentTimeMillis() & 0x3ffL) < 512L)
                    {
                        for (int ch = 4; ch < 10; ch++)
                            names = names + (char)scoreTable[row * 10 + ch];

                        scores = scores + value;
                        places = places + (row + 1);
                    }

                    // Separators are added even for a hidden row, so the other rows keep their
                    // places while the new one blinks.
                    names = names + "^^";
                    scores = scores + "^^";
                    places = places + "^^";
                }

                drawWrappedText(places, 10, 25, 130, 256);
                drawWrappedText(names, 50, 25, 130, 256);
                drawWrappedText(scores, 90, 25, 130, 256);

                // Leaving resets the game and returns to the menu through state 19.
                if (0 != (keysDown & 0x100000))
                {
                    scoreEditing = false;
                    animFrame = 0;
                    gameState = 19;
                    resetGame(true);
                    refreshCount = 3;
                }
                break;

            // State 9 ends the frame loop, which then destroys the application.
            case 9:
                gameRunning = false;
                break;

            // State 10 is the continue screen, run by animFrame. drawContinueScreen counts from 0
            // to 40 while texts appear; at 40 a select picks 50 (no continues left) or 80 (menu).
            // At 80 the screen redraws only when dirty.
            case 10:
                if (!screenDirty && animFrame == 80)
                    break;

                levelEnded = false;
                returnState = 10;

                if (animFrame == 80)
                    menuCursor = cycleIndex((byte)3, menuCursor);

                if (0 != (keysDown & 0x201010))
                {
                    // A select before 40 does nothing; from 40 on it makes a sound.
                    if (animFrame >= 40)
                        queueSound(10);

                    if (animFrame > 40)
                    {
                        // A select at 50 sets saveDone and, because the next test fails, restarts
                        // from the checkpoint. restartLevel does not clear saveDone, so later game
                        // overs in this level go straight to the menu phase.
                        if (animFrame == 50)
                            saveDone = true;

                        statusText = null;

                        // At 80, entry 0 restarts from the checkpoint; entries 1 and 2 ask for
                        // confirmation before going to the level intro or the main menu.
                        if ((0 != menuCursor) && (50 != animFrame))
                        {
                            if (1 == menuCursor)
                            {
                                returnState = gameState;
                                nextState = 18;
                                gameState = 21;
                                animFrame = 0;
                            }
                            else if (menuCursor == 2)
                            {
                                returnState = gameState;
                                nextState = 19;
                                gameState = 21;
                            }
                            else
                            {
                                returnState = gameState;
                                nextState = 9;
                                gameState = 21;
                            }
                        }
                        else
                        {
                            restartLevel();
                        }
                    }
                    else if (40 == animFrame)
                    {
                        screenDirty = true;
                        // Example: continueCount 0 becomes 1, giving 80; at the next game over it
                        // becomes 2, giving 50 unless saveDone is set.
                        animFrame = !saveDone && (++continueCount > 1) ? 50 : 80;
                    }
                }
                else if ((0 != (keysDown & 0x100000)) && (50 == animFrame))
                {
                    animFrame = 80;
                }

                // A choice above may have left state 10, in which case nothing is drawn.
                if (10 == gameState)
                    drawContinueScreen();

                break;

            // State 11 is the pause menu, redrawn on dirty frames.
            case 11:
                if (!screenDirty)
                    break;

                returnState = 11;

                // The letterbox step is parked in pendingTime so drawHud does not slide the HUD
                // under the menu; it is put back when the menu is left.
                if (transitionTimer != 0)
                {
                    pendingTime = transitionTimer;
                    transitionTimer = 0;
                }

                flickerTimer = 0;
                drawPauseMenu();
                pauseSelection = cycleIndex((byte)6, pauseSelection);

                Sprite.hero.lastActionFrame = frameCounter - Sprite.random(0, 15);

                // Bit 0x100000 resumes play directly and flips pauseStamp back.
                if (0 != (keysDown & 0x100000))
                {
                    queueSound(10);
                    textDirty = true;
                    gameState = 4;
                    refreshCount = 3;
                    Sprite.pauseStamp = frameCounter - Sprite.pauseStamp;
                }
                else if (0 != (keysDown & 0x201010))
                {
                    queueSound(10);

                    // Positions map to resume, options, the two-page text, and three exits that
                    // need confirmation.
                    byte[] pauseChoices = { 4, 5, 7, 18, 19, 9 };

                    gameState = pauseChoices[pauseSelection];

                    if ((18 == gameState) || (9 == gameState) || (19 == gameState))
                    {
                        returnState = 11;
                        nextState = gameState;
                        gameState = 21;
                    }
                    else if (gameState == 7)
                    {
                        animFrame = 0;
                    }

                    // Resuming through the menu clears the key state, so the accept key is not
                    // also seen by the game, and flips pauseStamp back.
                    if (0 == pauseSelection)
                    {
                        keysDown = 0;
                        keysHeld = 0;
                        textDirty = true;
                        refreshCount = 3;
                        Sprite.pauseStamp = frameCounter - Sprite.pauseStamp;
                    }

                    transitionTimer = pendingTime;
                    pendingTime = 0;
                }
                break;

            // State 12 loads a level, one loadStage step per frame, behind a progress bar. strings
            // is null between steps 0 and 64, so only statusText and loadingText, which hold their
            // own references, are drawn.
            case 12:
                if (screenDirty || 1 >= loadStep)
                {
                    clearScreen();
                    fonts[0].setPalette(0);
                    drawWrappedText(statusText, 0, 11, 130, 512);
                    screenDirty = false;
                }

                if (0 < loadStep)
                {
                    setClip(graphics, 0, 0, 130, 130);
                    graphics.setColor(0);
                    graphics.fillRect(0, 62, 130, 130);
                    // The bar moves from y 64 at step 0 to y 110 at step 66, and the percentage
                    // from 0 to 100. At step 33 the bar is at y 87 and shows 50%. shakeTimer is
                    // borrowed for the y and reset afterwards.
                    shakeTimer = loadStep * 46 / 66 + 64;
                    anims[33].draw(0, 65, shakeTimer - 2, false, false);
                    setClip(graphics, 0, 0, 130, 130);
                    fonts[0].setPalette(4);
                    shakeTimer--;

                    drawWrappedText(loadingText, 21, shakeTimer, 130, 256);
                    drawWrappedText(loadStep * 100 / 66 + "%", 0, shakeTimer, 108, 768);
                    shakeTimer = 0;
                }

                loadStage();
                levelFrames = 0;
                // Input stays off until updateWorld has run 30 frames of the new level.
                inputEnabled = false;

                // Loading halts while paused is set, as it is after hideNotify.
                if (!paused)
                    loadStep++;

                break;

            // State 13 is the level-end effect. The effect sprite plays animation 12 at pixel
            // 65,47 (16640 and 12032 in 8.8 fixed point) while the world keeps updating; then
            // fadeScreen closes the screen and the bonus screen follows.
            case 13:
                if ((0 == animFrame) && (12 != effect.animId))
                {
                    effect.posX = 16640;
                    effect.posY = 12032;
                    effect.setAnim(12, 1);
                    autoScroll = false;
                    paused = true;
                }

                // showNotify sets resetView in this state; this extra updateWorld redraws the tile
                // buffer from scratch.
                if (resetView)
                    updateWorld();

                if (effect.animDone)
                {
                    // Closing adds 3 per frame, and bars of 65 px already cover the 130-px screen.
                    // Above 68, which is 23 frames after 0, the state moves on.
                    if (68 < animFrame)
                    {
                        gameState = 14;
                        screenDirty = false;
                        refreshCount = 3;
                        transitionTimer = 0;
                        animFrame = 0;
                    }

                    fadeScreen(true);
                }
                else
                {
                    updateWorld();
                    queueSound(7);
                }

                effect.draw(0, 0);
                effect.advanceFrame();
                break;

            case 14:
                drawBonusScreen();
                break;

            // State 15 is level select, opened through cheat row 3 from the main menu. Choosing a
            // level sets a fixed short name and opens that level's intro.
            case 15:
                if (!screenDirty)
                    break;

                if (0 != (keysDown & 0x100000)) //back button
                {
                    gameState = 19; 
                }
                else if (0 != (keysDown & 0x201010)) //select or fire action
                {
                    queueSound(10);
                    nameChars[0] = 'A';
                    nameChars[1] = 'a';
                    nameChars[2] = 'a';
                    playerName = String.valueOf(nameChars);
                    scoreEditing = false;
                    bestRank = 6;
                    levelIndex = levelCursor;
                    gameState = 18;
                    updateHighScores(false);
                }

                levelCursor = cycleIndex((byte)9, levelCursor);
                drawLevelSelect();
                break;

            case 16:
                drawNameEntry();
                break;

            // State 18 is the level intro; a select starts loading. The credits level skips the
            // intro and loads at once.
            case 18:
                if ((9 == levelIndex) || (0 != (keysDown & 0x201010)))
                {
                    queueSound(10);
                    gameState = 12;
                    screenDirty = true;
                    endingImage = null;
                    resetGame(true);
                }
                else if (0 != (keysDown & 0x100000))
                {
                    returnState = 18;
                    nextState = 19;
                    gameState = 21;
                    endingImage = null;
                }
                else
                {
                    drawLevelIntro();
                }
                break;

            // State 20 is the ending. The effect sprite plays animation 14, and once it is done
            // ending.png is drawn under it. For 20 frames the scene redraws every frame, after
            // that only on dirty frames; a select goes to state 18, which loads the credits level
            // because levelIndex is 9 by then.
            case 20:
                if ((20 > introTimer) || screenDirty)
                {
                    if (14 != effect.animId)
                    {
                        try
                        {
                            endingImage = Image.createImage("/ending.png");
                        }
                        catch (Exception ex) {}

                        effect.setAnim(14, 1);
                        effect.posX = 16640;
                        effect.posY = 5632;
                    }

                    clearScreen();

                    if (effect.animDone)
                    {
                        graphics.setClip(0, 0, 130, 130);
                        graphics.drawImage(endingImage, 65, 44, Graphics.HCENTER | Graphics.TOP);
                    }

                    effect.draw(0, 0);
                    introTimer++;
                }

                if (introTimer >= 20)
                {
                    drawPrompt(65535, 51, null);

                    if (0 != (keysDown & 0x201010))
                        gameState = 18;
                }
                break;

            // State 19 fully resets the game and opens the main menu; other screens use it as
            // their way back to the menu.
            case 19:
                resetGame(true);
                gameState = 3;
                break;

            default:
                break;
        }

        handleCheatInput();
    }

    /**
     * Reads cheat sequences and applies active cheats. Bit 0x80000 in the menu or in play arms
     * entry. The next key chooses the row whose first bit it matches and also counts as that row's
     * first key; each later key must match the next entry, or entry is disarmed. A completed row 3
     * opens level select from the menu and does nothing in play; rows 0 to 2 toggle their flag and
     * start the on-screen notice.
     */
    public final void handleCheatInput()
    {
        if (0 != (keysDown & 0x80000))
        {
            if ((gameState == 3) || (gameState == 4))
            {
                cheatArmed = true;
                cheatPos = 0;
                cheatIndex = -1;
            }
        }
        else if (cheatArmed && (0 != keysDown))
        {
            if (cheatIndex == -1)
            {
                int scan;

                for (scan = 0; scan < cheatCount; scan++)
                {
                    if (0 != (keysDown & cheatCodes[scan][0]))
                    {
                        cheatIndex = scan;
                        break;
                    }
                }

                // No row starts with the pressed key, so entry ends.
                if (scan == cheatCount)
                {
                    cheatArmed = false;
                    return;
                }
            }

            if (0 != (keysDown & cheatCodes[cheatIndex][cheatPos]))
            {
                if (cheatPos == cheatCodes[cheatIndex].length - 1)
                {
                    cheatArmed = false;

                    if ((3 == cheatIndex) && (3 == gameState))
                    {
                        gameState = 15;
                        return;
                    }

                    if (3 == cheatIndex)
                        return;

                    cheatToggled[cheatIndex] = !cheatToggled[cheatIndex];

                    if (cheatIndex == 0)
                        cheatFlags ^= 0x100;

                    // The low byte becomes 10, the number of frames the notice stays, and bit
                    // 0x100 is kept.
                    cheatFlags = cheatFlags & 0x100 | 0x0a;
                }
                else
                {
                    cheatPos++;
                }
            }
            else
            {
                cheatArmed = false;
            }
        }

        // Toggled cheats are applied on every frame of play.
        if (gameState == 4)
        {
            for (int idx = 0; idx < cheatCount; idx++)
            {
                if (cheatToggled[idx])
                    applyCheat(idx);
            }
        }

        if ((cheatFlags & 0xff) > 0)
        {
            cheatFlags--;
            setClip(graphics, 0, 0, 130, 130);
            fonts[0].setPalette(5);
            drawWrappedText("Cheat", 0, 12, 130, 256);
        }
    }

    /**
     * Row 0 refills health, ammo, clips, grenades and both extra ammo pools on every frame while
     * on. Rows 1 and 2 flip their own flag back after one application, so each entry of them acts
     * once.
     */
    private final void applyCheat(int idx)
    {
        switch (idx)
        {
            default:
                break;

            case 0:
                Sprite.hero.health = Sprite.hero.maxHealth;
                Sprite.hero.ammo = 30;
                Sprite.hero.clips = Sprite.maxClips;
                Sprite.hero.grenades = Sprite.maxGrenades;
                Sprite.secondaryAmmo = Sprite.secondaryAmmoMax;
                Sprite.tertiaryAmmo = Sprite.tertiaryAmmoMax;

                if (Sprite.vehicle != null)
                {
                    Sprite.vehicle.health = Sprite.vehicle.maxHealth;
                    Sprite.maxClips = 5;
                }

                break;

            case 1:
                Sprite.instantCheat();
                cheatToggled[1] = !cheatToggled[idx];
                break;

            case 2:
                cheatToggled[2] = !cheatToggled[idx];
                // Sets the score to the next rank threshold, which is the table value times 800
                // with the index clamped to the table. drawHud then raises the rank if it can
                // still rise.
                Sprite.score = PlayerSprite.rankThresholds[(PlayerSprite.rank < PlayerSprite.rankThresholds.length) ? PlayerSprite.rank : PlayerSprite.rankThresholds.length - 1] * 800;
                break;
        }
    }

    /**
     * Releases level objects. A partial reset, used by the bonus screen, keeps the hero, the
     * effect sprite, the vehicle, the hero's sprite slot and anims 1, 13, 28 and 30. A full reset
     * also clears score, streak and the extra ammo pools. Images and tiles are always dropped, and
     * anims 33 and up are never released here.
     */
    public static final void resetGame(boolean fullReset)
    {
        introTimer = 0;

        for (int idx = 0; idx < entityCount; idx++)
            entityData[idx] = null;

        entityData = null;
        entityCount = 0;
        autoScroll = true;

        if (cutsceneSprite != null)
        {
            cutsceneSprite.release();
            cutsceneSprite = null;
        }

        if (fullReset && (effect != null))
        {
            effect.release();
            effect = null;
        }

        if (fullReset && (Sprite.hero != null))
        {
            Sprite.hero.release();
            Sprite.hero = null;
        }

        if (Sprite.levelController != null)
        {
            Sprite.levelController.release();
            Sprite.levelController = null;
        }

        if (Sprite.swapTemp != null)
        {
            Sprite.swapTemp.release();
            Sprite.swapTemp = null;
        }

        if (fullReset && (Sprite.vehicle != null))
        {
            Sprite.vehicle.release();
            Sprite.vehicle = null;
        }

        if (sprites != null)
        {
            for (int idx = 0; idx < sprites.length; idx++)
            {
                // With fullReset false, Sprite.hero must be set whenever sprites exists, because
                // its index is read here.
                if ((sprites[idx] != null) && (fullReset || (idx != Sprite.hero.index)))
                    sprites[idx].release();

                drawOrder[idx] = null;
            }

            sprites = null;
        }

        drawOrder = null;
        spriteOffsets = null;
        gameOver = false;
        sceneData = null;
        spriteBackup = null;

        for (int idx = 0; idx < images.length; idx++)
            images[idx] = null;

        for (int idx = 0; idx < 33; idx++)
        {
            if (anims[idx] != null && (fullReset || (idx != 1 && idx != 30 && idx != 13 && idx != 28)))
            {
                anims[idx].release();
                anims[idx] = null;
            }
        }

        tilesetA = null;
        tilesetB = null;
        tileData = null;
        offscreenImage = null;
        offscreenGraphics = null;

        if (fullReset)
        {
            Sprite.score = 0;
            Sprite.hitCount = 0;
            Sprite.streak = 0;
            Sprite.shownStreak = 0;
            Sprite.secondaryAmmo = 0;
            Sprite.tertiaryAmmo = 0;
        }

        Sprite.focus = null;
        lightning = false;
        paused = false;
        PlayerSprite.inAction = false;
        animFrame = 0;
        Sprite.triggered = false;
        saveDone = false;
        continueCount = 0;
        Sprite.companionIndex = -1;
        EnemySprite.alertCount = 0;
        shakeTimer = 0;
        exitRects = null;
    }

    /**
     * Clears the whole 130x130 screen to black and resets the clip to it.
     */
    private static final void clearScreen()
    {
        setClip(graphics, 0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
    }

    /**
     * Draws four black bars, each animFrame pixels thick, from every edge. Closing grows them 3 px
     * per frame. Opening shrinks them and, once below zero, ends the fade and forces a full HUD
     * redraw. Starting from 65, which covers the screen, opening takes 22 frames.
     */
    private static final void fadeScreen(boolean closing)
    {
        graphics.setColor(0);
        setClip(graphics, 0, 0, 130, 130);
        graphics.fillRect(0, 0, animFrame, 130);
        graphics.fillRect(130 - animFrame, 0, 130, 130);
        graphics.fillRect(animFrame, 0, 130 - animFrame, animFrame);
        graphics.fillRect(animFrame, 130 - animFrame, 130 - animFrame, 130);

        if (closing)
        {
            animFrame += 3;
            return;
        }

        animFrame -= 3;

        if (0 > animFrame)
        {
            animFrame = 0;
            refreshCount = 3;
            fadingIn = false;
        }
    }

    /**
     * Performs the loading work of the current loadStep: 0 resets and marks unneeded resources, 2
     * reads the tile map, 4 builds the credits buffer, even steps 6 to 12 build sprite sheets,
     * even steps 14 to 58 load images, 60 loads animations, 62 reads the scene, 64 reloads
     * strings, and 66 starts play. Every other step does nothing.
     */
    private static final void loadStage()
    {
        if (loadStep == 0)
        {
            // Picks one of the loading texts before strings is dropped; statusText keeps its own
            // reference.
            statusText = strings[63 + Sprite.random(0, 6)];
            resetGame(true);
            strings = null;
            animUnused = new boolean[28];

            // The per-level lists mark animation ids and image ids (less 130) that this level does
            // not load.
            for (int idx = 0; idx < unusedAnims[levelIndex].length; idx++)
                animUnused[unusedAnims[levelIndex][idx]] = true;

            imageUnused = new boolean[32];

            for (int idx = 0; idx < unusedImages[levelIndex].length; idx++)
                imageUnused[unusedImages[levelIndex][idx] - 130] = true;
        }
        else if (loadStep == 2)
        {
            try
            {
                // Levels 0 to 2 read their own pf.bin entry, later levels the entry one below, and
                // the credits level entry 5. Levels 2 and 3 therefore share entry 2, and level 5
                // reads entry 4.
                openDataFile("/pf.bin", levelIndex == 9 ? 5 : levelIndex <= 2 ? levelIndex : levelIndex - 1);
                // A map entry starts with two tileset image ids and the map size in 8-pixel cells.
                // Sizes are kept in pixels and in 8.8 fixed point.
                tilesetIdA = dataStream.readUnsignedShort();
                tilesetIdB = dataStream.readUnsignedShort();
                tileCols = dataStream.readUnsignedShort();
                tileRows = dataStream.readUnsignedShort();
                pixelW = tileCols << 3;
                pixelH = tileRows << 3;
                scrollLimitX = pixelW << 8;
                scrollLimitY = pixelH << 8;
                // Two bytes per cell follow the 8-byte header.
                tileData = new byte[dataLength - 8];
                dataStream.readFully(tileData);
                closeDataFile();
            }
            catch (Exception ex) {}

            // Of the tileset images 157 to 161, only the two named by this map are loaded.
            for (int idx = 157; idx < 162; idx++)
            {
                if ((idx != tilesetIdA) && (idx != tilesetIdB))
                    imageUnused[idx - 130] = true;
            }
        }
        else if ((loadStep == 4) && (levelIndex == 9))
        {
            offscreenImage = Image.createImage(78, 94);
            offscreenGraphics = offscreenImage.getGraphics();
            setClip(offscreenGraphics, 0, 0, 78, 94);
            animFrame = 0;
        }
        else if ((loadStep >= 6) && (loadStep < 14))
        {
            // Steps 6, 8, 10 and 12 build sheets 2 to 5. A sheet is skipped when its image slot is
            // marked unneeded.
            int sheet = loadStep / 2 - 1;
            if (loadStep % 2 == 0 && !imageUnused[sheetSlots[sheet]])
            {
                loadSheet(sheet);

                // Sheet 2 gets its palette from a per-level table and is built only from level 3
                // on. Sheet 3 uses palette 0 below level 2 and 1 otherwise; sheets 4 and 5 use 0
                // on any level except 0. Example: sheet 3 on level 4 gives palette 1.
                if (sheet == 2)
                {
                    byte[] sheetTable = { 0, 1, 2, 3, 4, 5, 0 };

                    if (levelIndex >= 3)
                        extractFrame(sheetSlots[sheet], sheetTable[levelIndex - 3]);
                }
                else
                {
                    extractFrame(sheetSlots[sheet], ((sheet == 3 && levelIndex < 2) || (sheet != 3 && levelIndex != 0)) ? 0 : 1);
                }

                // The blobs are only needed while building, so both are released.
                sheetBlob = null;
                spriteBlob = null;
            }
        }
        else if ((loadStep >= 14) && (loadStep < 60))
        {
            int spriteIdx = (loadStep - 14) / 2;

            // Each of the 23 ids gets two steps from 14 to 59; the even step loads the image
            // unless it is marked unneeded.
            if ((loadStep % 2 == 0) && !imageUnused[imageIds[spriteIdx] - 130])
            {
                getImage(imageIds[spriteIdx]);
                return;
            }
        }
        else if (loadStep == 60)
        {
            imageUnused = null;
            extraStrings = null;
            // Tilesets are picked from the image cache by id; tilesPerRow assumes 8-pixel tiles.
            tilesetA = images[tilesetIdA - 130];
            tilesetB = images[tilesetIdB - 130];
            tilesPerRow = tilesetA.getWidth() / 8;
            // Reads the animations that are still missing and drops those marked unneeded for this
            // level.
            loadAnims(false);
            animUnused = null;
        }
        else if (loadStep == 62)
        {
            try
            {
                openDataFile("/scene.bin", levelIndex);
                sceneData = new byte[dataLength];
                dataStream.readFully(sceneData);
                // The stream is at the end of this level's entry. Skipping to the end of entry 9
                // reaches the entity section that follows the scene entries.
                dataStream.skip(readU16(dataIndex, 18) - readU16(dataIndex, levelIndex * 2));
                entityCount = dataStream.readShort();
                spriteActive = new boolean[entityCount];
                // Creates the hero and level controller, and marks in spriteActive the entities
                // that scene sprites refer to.
                loadSceneSprites();
                
                if (levelIndex < 9)
                {
                    effect = new Sprite(30, 0);
                }

                entityData = new byte[entityCount][];

                // Entity blocks are length-prefixed. Marked blocks are kept and the rest are
                // skipped.
                for (int idx = 0; idx < entityCount; idx++)
                {
                    short entityLen = dataStream.readShort();

                    if (spriteActive[idx])
                    {
                        entityData[idx] = new byte[entityLen];
                        dataStream.readFully(entityData[idx], 0, entityLen);
                    }
                    else
                    {
                        dataStream.skip(entityLen);
                    }
                }

                spriteActive = null;
                closeDataFile();
            }
            catch (Exception ex) {}
        }
        else if (loadStep == 64)
        {
            loadStrings();
        }
        else if (loadStep == 66)
        {
            loadProgress(false, false);
            // The starting state becomes the checkpoint: the scalar progress goes into levelBuf
            // and the scene into spriteBackup.
            checkpoint(true);
            snapshotSprites(true);
            Sprite.updateView(true);
            // -2 becomes -1 after state 12 increments it, so the next level load spends one idle
            // frame before step 0.
            loadStep = -2;

            if (levelIndex == 9)
            {
                animFrame = 0;
            }
            else
            {
                animFrame = 65;
                fadingIn = true;
            }

            // Falls back to the default name when none was entered or loaded.
            if (null == playerName)
                playerName = strings[100];

            PlayerSprite.updateRank();
            keysHeld = 0;
            gameState = 4;
            statusText = null;
            messageQueue(2, null, 0);
        }
    }

    // Moves a menu cursor with the direction keys and wraps it into [0, count).
    private static final byte cycleIndex(byte count, byte current)
    {
        // The main menu scrolls sideways, back with bits 4 or 2048 and forward with 8 or 8192;
        // other lists use 1 or 512 and 2 or 32768.
        if (0 != (keysDown & ((gameState == 3) ? 2052 : 513)))
        {
            current--;
            menuDir = -1;
        }
        else if (0 != (keysDown & ((gameState == 3) ? 8200 : 32770)))
        {
            current++;
            menuDir = 1;
        }

        // Adding count first keeps a step back from 0 in range; with count 7 and current -1 the
        // result is 6.
        return (byte)((current + count) % count);
    }

    /**
     * Draws the main menu as a carousel over the background: the current entry centred at y 114,
     * with the previous entry on the left and the next on the right.
     */
    private static final void drawMainMenu()
    {
        clearScreen();
        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        anims[33].draw(0, 65, 113, false, false);
        setClip(graphics, 0, 0, 130, 130);
        fonts[0].setPalette(4);

        int prevIdx = menuSelection - 1;
        int curIdx = menuSelection;
        int nextIdx = menuSelection + 1;

        // When the entry at continueItem is hidden, indices at or past it skip one label, matching
        // the choices shift in state 3.
        if ((0 == levelIndex) || (9 == levelIndex))
        {
            if (continueItem <= prevIdx)
                prevIdx++;

            if (continueItem <= curIdx)
                curIdx++;

            if (continueItem <= nextIdx)
                nextIdx++;
        }

        int leftIdx = (prevIdx + 7) % 7;
        int midIdx = curIdx % 7;
        int rightIdx = nextIdx % 7;
        // The centred draw returns its text width in the low 16 bits, and midW is the left margin.
        // Example: width 50 gives midW 40 and rightX 90, so the next label starts at x 98 and the
        // previous one is right-aligned to end at x 32.
        int midW = (130 - (drawWrappedText(strings[32 + midIdx], 0, 114, 130, 512) & 0xffff)) >> 1;
        int rightX = 130 - midW;
        drawWrappedText(strings[32 + rightIdx], rightX + 8, 114, 65 + midW - 8, 256);
        drawWrappedText(strings[32 + leftIdx], -65, 114, 65 + midW - 8, 768);
        // Arrows sit 4 px outside the centred label on both sides.
        anims[33].draw(2, midW - 4, 114, false, false);
        anims[33].draw(2, rightX + 4, 114, false, false);
        anims[33].draw(4, 120, 122, false, false);
    }

    /**
     * Lists nine levels 11 px apart from y 14, with the cursor beside levelCursor.
     */
    private static final void drawLevelSelect()
    {
        clearScreen();
        fonts[0].setPalette(0);

        for (int idx = 0; idx < 9; idx++)
            drawWrappedText(strings[41] + "  " + (idx + 1), 35, 14 + idx * 11, 130, 256);

        int cursorY = levelCursor * 11 + 14;
        anims[33].draw(3, 25, cursorY, false, false);
        drawPrompt(48, 49, strings[33]);
    }

    /**
     * Forces a full HUD redraw, then draws six entries 11 px apart from y 29, the score, and,
     * while the rank can still rise, the score needed for the next rank.
     */
    private static final void drawPauseMenu()
    {
        graphics.fillRect(0, 106, 130, 24);
        refreshCount = 3;
        drawHud();
        setClip(graphics, 0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 106);
        fonts[0].setPalette(0);

        for (int idx = 0; idx < 6; idx++)
            drawWrappedText(strings[76 + idx], 44, 29 + idx * 11, 130, 256);

        anims[33].draw(3, 34, pauseSelection * 11 + 29 + menuDir, false, false);
        anims[33].draw(1, 65, 106, false, false);
        drawPrompt(48, 49, null);
        fonts[0].setPalette(0);
        drawWrappedText(strings[101], 0, 8, 89, 768);

        if (PlayerSprite.rank < 4)
            drawWrappedText(strings[52], 0, 18, 89, 768);

        fonts[0].setPalette(2);
        drawWrappedText(String.valueOf(Sprite.score), 0, 8, 122, 768);

        if (PlayerSprite.rank < 4)
            drawWrappedText(String.valueOf(PlayerSprite.rankThresholds[PlayerSprite.rank] * 800), 0, 18, 122, 768);

        anims[33].draw(1, 65, 16, false, false);
    }
    
    /**
     * End-of-level tally, timed by introTimer. Up to 24 the mission map is drawn, with the marker
     * animating from 15; labels appear at 36. From 60 the bonus moves into the score tallyStep
     * points per frame; when it is empty introTimer jumps to 90 and a rating appears. A select
     * before 60 moves the whole bonus at once; once the tally is done, a select saves progress and
     * opens the next intro or, after level 8, the ending.
     */
    private static final void drawBonusScreen()
    {
        // First call: a partial reset that keeps the hero and effect, then setup of the map, hero
        // pose and counters.
        if (null == endingImage)
        {
            resetGame(false);

            try
            {
                endingImage = Image.createImage("/bmap" + (missionNumbers[levelIndex] - 1) + ".png");
                
                if (images[26] == null)
                {
                    getImage(156);
                }
            }
            catch (Exception ex)
            {
            }

            introTimer = 0;
            rankRaised = false;
            Sprite.hero.setAnim(62, 2);
            // Hero at pixel 11,90, in 8.8 fixed point; the effect is parked at 500,500, off
            // screen.
            Sprite.hero.posX = 2816;
            Sprite.hero.posY = 23040;
            Sprite.hero.hidden = false;
            effect.posX = 128000;
            effect.posY = 128000;
            viewCellX = 11;
            // About 15 transfer frames, with at least 15 points per frame. Example: a bonus of 300
            // moves 20 per frame for 15 frames; a bonus of 100 moves 15 per frame for 7 frames,
            // the last moving 10.
            tallyStep = Sprite.bonus / 15;

            if (tallyStep < 15)
                tallyStep = 15;

            clearScreen();
        }

        // The final prompt appears only when the bonus is empty and any badge slide has finished.
        if ((0 == Sprite.bonus) && (!rankRaised || (11 == viewCellX)) && (90 <= introTimer))
        {
            setClip(graphics, 0, 24, 130, 130);
            graphics.setColor(0);
            graphics.fillRect(65, 99, 130, 6);
            drawPrompt(65535, 51, strings[42] + "  " + missionNumbers[levelIndex]);
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(65, 99, 130, 6);
            drawPrompt(65535, 50, strings[42] + "  " + missionNumbers[levelIndex]);
        }

        if (0 != (keysDown & 0x201010))
        {
            if (60 > introTimer)
            {
                Sprite.score += Sprite.bonus;
                Sprite.bonus = 0;
                introTimer = 90;
            }
            else if ((0 == Sprite.bonus) && (!rankRaised || (11 == viewCellX)))
            {
                endingImage = null;

                // After level 8 the name's first character is cleared before saving, so a later
                // name-only load finds no name and leaves levelIndex alone. updateWorld restores
                // the character from playerName for the high-score entry.
                if (8 == levelIndex)
                {
                    nameChars[0] = '\0';
                    gameState = 20;
                }
                else
                {
                    gameState = 18;
                }

                introTimer = 0;
                levelIndex++;
                loadProgress(true, false);
                rankRaised = false;
                return;
            }
        }

        if ((24 > introTimer) || screenDirty)
        {
            setClip(graphics, 0, 24, 130, 130);
            graphics.setColor(0);
            graphics.fillRect(0, 24, 130, 75);
            graphics.drawImage(endingImage, 0, 24, Graphics.TOP | Graphics.LEFT);

            // Levels 0 and 2 skip the marker animation by jumping straight to 36.
            if ((15 <= introTimer) && (0 != levelIndex) && (2 != levelIndex))
                anims[33].draw(6 + ((introTimer > 24 ? 24 : introTimer) - 15) / 2, animCoords[levelIndex * 2], animCoords[levelIndex * 2 + 1], false, false);
            else if ((0 == levelIndex) || (2 == levelIndex))
                introTimer = 36;

            // Each level also shows two fixed markers chosen through animOrder.
            anims[33].draw(10, animCoords[animOrder[levelIndex * 2] * 2], animCoords[animOrder[levelIndex * 2] * 2 + 1], false, false);
            anims[33].draw(10, animCoords[animOrder[levelIndex * 2 + 1] * 2], animCoords[animOrder[levelIndex * 2 + 1] * 2 + 1], false, false);
        }

        // Black strips clear the label areas before they are redrawn.
        setClip(graphics, 0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 11);
        graphics.fillRect(0, 19, 130, 5);
        graphics.fillRect(0, 66, 27, 40);
        graphics.fillRect(71, 66, 130, 8);
        graphics.fillRect(71, 78, 130, 8);
        Sprite.hero.draw(0, 0);
        // The rank badge moves left 6 px per frame until it rests at x 11; viewCellX is reused
        // here as its x.
        anims[13].draw(8 + PlayerSprite.rank, viewCellX, 81, false, false);
        viewCellX -= 6;

        if (viewCellX < 11)
            viewCellX = 11;

        setClip(graphics, 0, 0, 130, 130);
        fonts[0].setPalette(0);

        // Labels are drawn once at 36, on dirty frames after that, and on every frame of a badge
        // slide.
        if ((36 == introTimer) || (screenDirty && (36 < introTimer)) || rankRaised)
        {
            if (11 == viewCellX)
                rankRaised = false;

            graphics.fillRect(27, 66, 76, 24);
            drawWrappedText(strings[101], 27, 66, 130, 256);
            drawWrappedText(strings[102], 27, 78, 130, 256);
            drawWrappedText(strings[103], 27, 90, 130, 256);
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(13069);
            graphics.drawLine(27, 74, 124, 74);
            graphics.drawLine(27, 86, 124, 86);
            graphics.drawLine(27, 98, 124, 98);
        }

        if ((36 <= introTimer) || (screenDirty && (90 < introTimer)))
        {
            drawWrappedText(Sprite.score + ((PlayerSprite.rank >= 4) ? "" : "/" + PlayerSprite.rankThresholds[PlayerSprite.rank] * 800), 71, 66, 130, 256);
            drawWrappedText(String.valueOf(Sprite.bonus), 71, 78, 130, 256);

            // The bonus total is shown from 36, but points move only from 60, leaving a short
            // pause.
            if ((36 <= introTimer) && (90 > introTimer))
            {
                if (Sprite.bonus < tallyStep)
                    tallyStep = Sprite.bonus;

                if (0 < tallyStep)
                {
                    if (60 <= introTimer)
                    {
                        Sprite.bonus -= tallyStep;
                        Sprite.score += tallyStep;
                    }
                }
                else
                {
                    introTimer = 90;
                }

                // While the score has reached the next threshold, the badge is pushed back to x 36
                // and the rank-up animations start. drawHud at the end of this frame raises the
                // rank, so the test stops holding.
                if ((PlayerSprite.rank < 4) && (Sprite.score >= PlayerSprite.rankThresholds[PlayerSprite.rank] * 800))
                {
                    rankRaised = true;
                    viewCellX = 36;
                    Sprite.hero.setAnim(62, 1);
                    effect.setAnim(13, 1);
                    effect.posX = 65;
                    effect.posY = 44032;
                }
            }
        }

        if ((90 == introTimer) || (screenDirty && (90 < introTimer)))
            drawWrappedText(strings[94 + Sprite.ratingIndex()], 61, 90, 130, 256);

        if (rankRaised && (90 == introTimer))
            PlayerSprite.updateRank();

        // The effect sprite is drawn only on every fourth frame.
        if (0 == introTimer % 4)
            effect.draw(0, 0);

        if (Sprite.hero.animDone)
            Sprite.hero.setAnim(62, 2);

        screenDirty = false;

        // Caps the counter so it cannot overflow while the screen waits.
        if (983040 < ++introTimer)
            introTimer = 983040;

        drawHud();
    }

    /**
     * Draws the continue screen for the current animFrame. Below 40 it counts up one per frame: a
     * living hero shows strings[84]; otherwise the level text's second section appears from 10,
     * the rank and name from 20, and strings[83] from 30. At 40 a random status line is shown, at
     * 50 the no-continue text, and at 80 a three-entry menu.
     */
    private static final void drawContinueScreen()
    {
        clearScreen();

        if (0 == animFrame)
            statusText = strings[70 + Sprite.random(0, 5)];

        if (50 != animFrame)
        {
            if (0 < Sprite.hero.health)
            {
                fonts[0].setPalette(0);
                drawWrappedText(strings[84], 0, 34, 130, 512);
            }
            else
            {
                if (10 <= animFrame)
                {
                    fonts[0].setPalette(3);
                    String line;
                    // Takes the part between the first '^^' and the next one in this level's intro
                    // text.
                    int start = (line = strings[85 + levelIndex]).indexOf("^^") + 2;
                    drawWrappedText(line.substring(start, line.indexOf("^^", start)), 0, 25, 130, 512);
                }

                if (20 <= animFrame)
                {
                    fonts[0].setPalette(0);
                    // strings[57] holds three characters per rank; rank 2, for example, uses
                    // characters 6 to 8.
                    drawWrappedText(strings[57].substring(PlayerSprite.rank * 3, PlayerSprite.rank * 3 + 3) + ". " + playerName.trim(), 0, 34, 130, 512);
                }

                if (30 <= animFrame)
                {
                    fonts[0].setPalette(2);
                    drawWrappedText(strings[83], 1, 44, 130, 512);
                }
            }
        }

        if (80 == animFrame)
        {
            fonts[0].setPalette(0);
            drawWrappedText(strings[82], 34, 64, 130, 256);

            // The menu entries are strings[82], strings[79] and strings[80]. The cursor y includes
            // menuDir for the one-frame nudge after a move.
            for (int idx = 1; idx < 3; idx++)
                drawWrappedText(strings[78 + idx], 34, 64 + idx * 11, 130, 256);

            int cursorY = menuCursor * 11 + 64 + menuDir;
            anims[33].draw(3, 24, cursorY, false, false);
        }
        else if (50 == animFrame)
        {
            fonts[0].setPalette(0);
            drawWrappedText(strings[106], 0, 44, 130, 512);
        }
        else if (40 == animFrame)
        {
            fonts[0].setPalette(0);
            drawWrappedText(statusText, 0, 54, 130, 512);
        }

        // Soft labels: none while counting, both at 50, and otherwise only the right-aligned
        // strings[49].
        int promptA = 65535;
        int promptB = 65535;

        if (animFrame < 40)
            animFrame++;
        else if (50 == animFrame)
        {
            promptA = 46;
            promptB = 47;
        }
        else
            promptB = 49;

        drawPrompt(promptA, promptB, strings[55]);
    }

    /**
     * Draws two option rows 11 px apart from y 55, each label on the left and its on or off text
     * right-aligned within x 30 to 100.
     */
    private static final void drawOptions()
    {
        clearScreen();
        fonts[0].setPalette(0);
        int y = 55;

        for (int idx = 0; idx < 2; idx++)
        {
            drawWrappedText(strings[39 + idx], 30, y, 70, 256);
            drawWrappedText(strings[(idx == 0 && soundOn) || (idx == 1 && hintsOn) ? 44 : 45], 30, y, 70, 768);
            y += 11;
        }

        anims[33].draw(3, 23, optionSelection * 11 + 55 + menuDir, false, false);
        drawPrompt(48, 54, strings[34]);
    }

    // 65535 leaves a soft-key label empty.
    private static final void drawPrompt(int optA, int optB, String text)
    {
        // When anims[33] has no image, image 131 is loaded into the cache and attached.
        if (null == anims[33].image)
        {
            getImage(131);
            anims[33].loadImage();
        }

        if (null != text)
        {
            // State 7 puts the title bar on the top row and the soft-key bar 10 px lower than on
            // other screens.
            if (gameState == 7)
                anims[33].draw(0, 65, 1, false, false);
            else
                anims[33].draw(0, 65, 11, false, false);

            setClip(graphics, 0, 0, 130, 130);
            fonts[0].setPalette(4);

            if (gameState == 7)
                drawWrappedText(text, 0, 2, 130, 512);
            else
                drawWrappedText(text, 0, 12, 130, 512);
        }

        if ((65535 != optA) || (65535 != optB))
        {
            fonts[0].setPalette(2);

            if (gameState == 7)
                anims[33].draw(1, 65, 116, false, false);
            else
                anims[33].draw(1, 65, 106, false, false);

            if (65535 != optA)
            {
                if (gameState == 7)
                {
                    setClip(graphics, 0, 0, 130, 130);
                    drawWrappedText(strings[optA], 1, 109, 129, 256);
                }
                else
                {
                    setClip(graphics, 0, 0, 130, 130);
                    drawWrappedText(strings[optA], 1, 99, 129, 256);
                }
            }

            if (65535 != optB)
                if (gameState == 7)
                {
                    setClip(graphics, 0, 0, 130, 130);
                    drawWrappedText(strings[optB], 0, 109, 130, 768);
                }
                else
                {
                    setClip(graphics, 0, 0, 130, 130);
                    drawWrappedText(strings[optB], 0, 99, 130, 768);
                }
        }
    }

    /**
     * Level intro screen. The first call drops the menu background, fully resets and loads the
     * mission map; after that the text and prompt redraw on dirty frames, and the level's marker
     * blinks three frames on and three off.
     */
    public final void drawLevelIntro()
    {
        if (screenDirty)
            clearScreen();

        if (endingImage == null)
        {
            splashImage = null;
            resetGame(true);

            try
            {
                endingImage = Image.createImage("/bmap" + (missionNumbers[levelIndex] - 1) + ".png");
            }
            catch (Exception ex)
            {
                return;
            }

            queueSound(11);
        }

        graphics.drawImage(endingImage, 0, 24, Graphics.TOP | Graphics.LEFT);

        if (screenDirty)
        {
            fonts[0].setPalette(0);
            drawWrappedText(strings[85 + levelIndex], 0, 65, 130, 512);
            drawPrompt(48, 49, strings[42] + "  " + missionNumbers[levelIndex]);
        }

        if (frameCounter % 6 < 3)
            anims[33].draw(5, animCoords[levelIndex * 2], animCoords[levelIndex * 2 + 1], false, false);

        anims[33].draw(10, animCoords[animOrder[levelIndex * 2] * 2], animCoords[animOrder[levelIndex * 2] * 2 + 1], false, false);
        anims[33].draw(10, animCoords[animOrder[levelIndex * 2 + 1] * 2], animCoords[animOrder[levelIndex * 2 + 1] * 2 + 1], false, false);
    }

    // Draws text with line wrapping; '^' breaks a line. Returns the final y in the
    // high 16 bits and the right edge of the widest line in the low bits.
    public static final int drawWrappedText(String text, int x, int y, int width, int flags)
    {
        if (text == null)
            return y;

        int length = text.length();
        int lineStart = 0;
        int pos = 0;
        int caretCount = 0;
        // limit is the bottom of the text area used by the paragraph tracking below: 103 on the
        // about screen and 94 elsewhere.
        int limit = gameState == 6 ? 103 : 94;
        int inBody = 0;
        Graphics target = graphics;

        // Flags: 0x100000 draws into the offscreen buffer, 0xf000 chooses the small font with 6-px
        // lines over font 0 with 8-px lines, and 0xf00 chooses alignment, with 512 centred, 768
        // right and anything else left.
        if ((flags & 0x100000) != 0)
            target = offscreenGraphics;

        int fontFlags = flags & 0xf000;
        int align = flags & 0xf00;
        int lineHeight = fontFlags == 0 ? 8 : 6;
        int maxWidth = 0;

        while (lineStart < length)
        {
            int lineWidth = 0;
            // breakPos and breakWidth remember the last space or '.' on this line that still fits.
            int breakPos = pos + 1;
            int breakWidth = 0;

            while (pos < length)
            {
                char ch = text.charAt(pos);

                if (ch == '^')
                {
                    pos++;
                    break;
                }

                byte charWidth;

                // Characters outside the font are measured as 2 px wide.
                if (fontFlags == 0)
                {
                    if (ch >= '!' && ch <= '~')
                        charWidth = fontWidths[(ch - 33 << 2) + 2];
                    else if (ch >= '\u00bf' && ch <= '\u00ff')
                        charWidth = fontWidths[(charMap[ch - 191] + 30 << 2) + 2];
                    else
                        charWidth = 2;
                }
                else if (ch >= '+' && ch <= '>')
                {
                    charWidth = fontWidthsAlt[(ch - 43 << 2) + 2];
                }
                else
                {
                    charWidth = 2;
                }

                // Each character adds its width plus 1 px of spacing. A space break leaves the
                // space out of the line width, while a '.' stays on the line.
                if ((lineWidth += charWidth) <= width)
                {
                    if (ch == ' ')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth - 2;
                    }
                    else if (ch == '.')
                    {
                        breakPos = pos;
                        breakWidth = lineWidth;
                    }

                    lineWidth++;
                    pos++;
                    continue;
                }

                // On overflow the line is cut back to the remembered break.
                pos = breakPos;

                if (breakPos > 0)
                    pos++;

                if (breakWidth > 0)
                    lineWidth = breakWidth;

                break;
            }

            // Lines more than one line height outside the screen are measured but not drawn.
            // Callers use this to measure text by drawing it far above the screen.
            if (y >= -lineHeight && y <= 130 + lineHeight)
            {
                int drawX = x;

                if (align == 768)
                    drawX += width - lineWidth;
                else if (align == 512)
                    drawX += (width - lineWidth) / 2;

                try
                {
                    for (int idx = lineStart; idx < pos; idx++)
                    {
                        int code = text.charAt(idx);

                        // A '^' stops drawing the line and is counted; a count above 1 at the next
                        // visible character means a paragraph break.
                        if (code == 94)
                        {
                            caretCount++;
                            break;
                        }

                        // inBody marks a paragraph that began inside limit, and wrapped is set
                        // when such a paragraph has a later line crossing limit. Together with
                        // wrapHeight below, this lets the credits scroll page by whole paragraphs.
                        if (caretCount == 1)
                        {
                            if (inBody != 0 && !wrapped && y + 8 > limit)
                                wrapped = true;

                            inBody = 0;
                        }

                        if (caretCount > 1 && y + 8 <= limit)
                            inBody = 1;

                        caretCount = 0;

                        if (fontFlags == 0)
                        {
                            // Font 0 covers '!' to '~', code 161 as glyph 117, and 191 to 255
                            // through charMap; other characters advance 3 px. The small font
                            // covers only '+' to '>'.
                            if (code < 128)
                            {
                                if (code < 33 || code > 126)
                                {
                                    drawX += 3;
                                    continue;
                                }

                                code -= 33;
                            }
                            else if (code == 161)
                            {
                                code = 117;
                            }
                            else
                            {
                                if (code < 191 || code > 255)
                                {
                                    drawX += 3;
                                    continue;
                                }

                                code = charMap[code - 191] + 30;
                            }
                        }
                        else
                        {
                            if (code < 43 || code > 62)
                            {
                                drawX += 2;
                                continue;
                            }

                            code -= 43;
                        }

                        int offset = code << 2;

                        // Lines starting above y 0 are not drawn, and glyphs left of x 0 are
                        // skipped but still advance the pen.
                        if (y >= 0)
                        {
                            if (fontFlags == 0)
                            {
                                if (drawX >= 0)
                                    fonts[0].drawChar(offset >> 2, drawX, y, target);

                                drawX += fontWidths[offset + 2] + 1;
                            }
                            else
                            {
                                if (drawX >= 0)
                                    fonts[1].drawChar(offset >> 2, drawX, y, target);

                                drawX += fontWidthsAlt[offset + 2] + 1;
                            }
                        }
                    }
                }
                catch (Exception ex) {}
            }

            lineStart = pos;

            // '^^' produces an empty line that advances lineHeight - 3, so a paragraph gap with
            // font 0 is 8 + 5 px.
            if (pos >= 2 && text.charAt(pos - 1) == '^' && text.charAt(pos - 2) == '^' && offscreenGraphics != graphics)
                y += lineHeight - 3;
            else
                y += lineHeight;

            // Records the last line start above y 94 for the credits clean-up.
            if (y < 94)
                drawLineY = y;

            // wrapHeight becomes the y where the latest paragraph starting inside limit begins.
            if (caretCount > 1 && y <= limit)
                wrapHeight = y;

            maxWidth = maxWidth < lineWidth ? lineWidth : maxWidth;
        }

        // Example: text ending at y 41 with a widest line of 60 px drawn from x 10 returns (41 <<
        // 16) | 70.
        return y << 16 | x + maxWidth;
    }

    /**
     * Draws the HUD bar from y 106 to 130 incrementally, redrawing each part only when its cached
     * value changes. It is skipped on the credits level and when transitionTimer is 5 or more.
     */
    public static final void drawHud()
    {
        if ((levelIndex != 9) && (transitionTimer < 5))
        {
            int offsetY = 0;

            // During the letterbox transition the HUD slides down 6 px per step, reaching 24 px at
            // step 4, and is fully redrawn each frame.
            if (transitionTimer > 0)
            {
                refreshCount = 3;
                offsetY = transitionTimer * 24 / 4;
            }

            setClip(graphics, 0, 0, 130, 130);
            graphics.setColor(0);

            if (refreshCount >= 2)
            {
                refreshCount -= 2;
                graphics.fillRect(0, 106, 130, 24);
                lastHealth = -1;
                fonts[0].setPalette(2);
                // The rank abbreviation from strings[57], three characters per rank, is followed
                // by the trimmed name.
                drawWrappedText(strings[57].substring(PlayerSprite.rank * 3, PlayerSprite.rank * 3 + 3) + ". " + playerName.trim(), 2, 110 + offsetY, 130, 256);
            }

            if (shakeTimer > 0)
            {
                lastHealth = -1;
                shakeTimer--;
            }

            // In a vehicle the bar shows the vehicle's health.
            int health = Sprite.vehicle == null ? Sprite.hero.health : Sprite.vehicle.health;

            if (lastHealth != health)
            {
                drawHealthBar(22, 121);
                lastHealth = health;
                anims[28].draw(shakeTimer > 0 ? 4 : 3, 2, 118 + offsetY, false, false);
                setClip(graphics, 0, 0, 130, 130);
                graphics.setColor(0);
            }

            // A weapon change gives the hero a held-item sprite for weapons 1 and 2 and forces a
            // redraw of the weapon area.
            if (lastWeapon != Sprite.weapon)
            {
                refreshCount = 1;
                lastWeapon = Sprite.weapon;

                if (lastWeapon == 1)
                    Sprite.hero.heldItem = new Sprite(16, 0);
                else if (lastWeapon == 2)
                    Sprite.hero.heldItem = new Sprite(17, 0);
                else
                    Sprite.hero.heldItem = null;
            }

            if (refreshCount == 1)
            {
                refreshCount = 0;
                lastAmmo = -1;
                lastGrenades = -1;
                lastScore = -1;

                if (Sprite.vehicle == null)
                {
                    graphics.fillRect(62, 106, 100, 24);
                    anims[28].draw(lastWeapon, 62, 110 + offsetY, false, false);
                    setClip(graphics, 0, 0, 130, 130);
                    graphics.setColor(0);
                }
            }

            if (lastScore != Sprite.score)
            {
                // The rank goes up when the score reaches the current threshold times 800, up to
                // rank 4.
                if ((PlayerSprite.rank < 4) && (Sprite.score >= PlayerSprite.rankThresholds[PlayerSprite.rank] * 800))
                {
                    PlayerSprite.rank++;
                    queueSound(6);
                    PlayerSprite.updateRank();
                }

                lastScore = Sprite.score;
            }

            // In a vehicle the ammo area shows maxClips icons, 5 px apart.
            if (Sprite.vehicle != null)
            {
                if (lastAmmo != Sprite.maxClips)
                {
                    lastAmmo = Sprite.maxClips;
                    graphics.fillRect(62, 106, 76, 22);

                    for (int idx = 0; idx < lastAmmo; idx++)
                        anims[28].draw(6, 62 + 5 * idx + 6, 110 + offsetY, false, false);
                }
            }
            else
            {
                // an empty weapon slowly gets a few rounds back
                if ((Sprite.hero.clips == 0) && (Sprite.hero.ammo <= 0))
                {
                    refillTimer++;

                    // Forty frames after the weapon runs empty with no clips, 6 rounds come back.
                    if (refillTimer >= 40)
                    {
                        refillTimer = 0;
                        Sprite.hero.ammo = 6;
                    }
                }

                // Weapon 0 packs its rounds into the low 9 bits and its clips plus 1 above them;
                // weapons 1 and 2 use their pools with no clip bits. Example: 12 rounds and 2
                // clips give 12 + (3 << 9) = 1548, shown as 12/2.
                ammoValue = new int[] { Sprite.hero.ammo + (Sprite.hero.clips + 1 << 9), Sprite.secondaryAmmo, Sprite.tertiaryAmmo }[lastWeapon & 0xff];

                if (lastGrenades != Sprite.hero.grenades)
                {
                    if (Sprite.hero.grenades < 0)
                        Sprite.hero.grenades = 0;

                    lastGrenades = Sprite.hero.grenades;
                    drawHudText(Integer.toString(lastGrenades), 120, 115 + offsetY, 22, lastGrenades == 0 ? 1 : 261);
                }

                if (ammoValue != lastAmmo)
                {
                    int clipsLeft = ammoValue >> 9;
                    drawHudText(Integer.toString(ammoValue & 0x1ff) + (clipsLeft == 0 ? "" : "/" + Integer.toString(clipsLeft - 1)),
                            PlayerSprite.weaponMode != 1 ? 85 : 88, 115 + offsetY, PlayerSprite.weaponMode != 1 ? 22 : 19,
                            ((ammoValue & 0x1ff) == 0 ? 1 : 5) + 256);
                    lastAmmo = ammoValue;

                    // Reaching zero on weapon 1 or 2 calls onAmmoEmpty once, when the change is
                    // drawn.
                    if (((ammoValue & 0x1ff) == 0) && (lastWeapon != 0))
                        Sprite.hero.onAmmoEmpty();
                }

                // While the hero is in animation 62 and recently hurt, the ammo area is blanked on
                // alternate pairs of frames.
                if ((Sprite.hero.animId == 62) && (Sprite.hero.hurtTimer < 25) && (Sprite.hero.hurtTimer % 4 >= 2))
                    graphics.fillRect(60, 110 + offsetY, 100, 22 - offsetY);

                // flickerTimer blanks the ammo count on alternate pairs of frames and forces it to
                // be redrawn.
                if (flickerTimer > 0)
                {
                    if (flickerTimer % 4 >= 2)
                    {
                        graphics.fillRect(85, 115 + offsetY, 22, 12);
                        lastAmmo = -1;
                    }

                    flickerTimer--;
                }
            }

            // Streak banners play effect animation streak / 2 - 1 at a fixed spot; a streak of 4,
            // for example, plays animation 1. A streak of 16 is capped back to 15, and going from
            // 15 to 16 plays animation 10.
            if ((Sprite.streak > 1) && (Sprite.shownStreak != Sprite.streak))
            {
                effect.posX = 28160;
                effect.posY = 6912;

                if ((Sprite.shownStreak == 15) && (Sprite.streak == 16))
                {
                    effect.setAnim(10, 1);
                    Sprite.streak = 15;
                }
                else
                {
                    effect.setAnim(Sprite.streak / 2 - 1, 1);
                    Sprite.shownStreak = Sprite.streak;

                    if (Sprite.streak == 16)
                    {
                        Sprite.streak = 15;
                        Sprite.shownStreak = 15;
                    }
                }
            }

            if (!effect.animDone)
            {
                effect.draw(0, 0);

                // When a banner ends and streak % 6 is 4, follow-up animation 8 + streak / 6
                // plays: streak 4 is followed by 8 and streak 10 by 9.
                if (effect.animDone && (Sprite.streak > 0) && (effect.animId < 8) && (Sprite.streak % 6 == 4))
                    effect.setAnim(8 + Sprite.streak / 6, 1);
            }

            // The border flash is drawn on odd counts only, so it blinks.
            if (flashFrames > 0)
            {
                if (flashFrames % 2 == 1)
                {
                    graphics.setColor(flashColor);
                    setClip(graphics, 0, 0, 130, 130);
                    graphics.drawRect(0, 12, 129, 93);
                }

                flashFrames--;
            }
        }
    }

    /**
     * Clears a 9-px-high box and sets the palette from the low byte of flags, on font 1 when
     * 0x1000 is set and on font 0 otherwise, then prints with the alignment bits of flags.
     * Example: 261 means palette 5, left-aligned, font 0.
     */
    private static final void drawHudText(String text, int x, int y, int width, int flags)
    {
        graphics.fillRect(x, y - 1, width, 9);

        if ((flags & 0x1000) != 0)
            fonts[1].setPalette(flags & 0xff);
        else
            fonts[0].setPalette(flags & 0xff);

        drawWrappedText(text, x, y, width, flags);
    }

    /**
     * Draws health as 3-px segments on a 4-px pitch over a dark bar of full width. The hero's bar
     * is maxHealth pixels wide; a vehicle's is 40, with health out of 100 scaled to it and never
     * below 1 while alive, so vehicle health 2 shows as 1.
     */
    private static final void drawHealthBar(int x, int y)
    {
        int offsetY = transitionTimer * 24 / 4;
        int barWidth;
        int value;

        if (Sprite.vehicle != null)
        {
            barWidth = 40;

            if (((value = Sprite.vehicle.health * 40 / 100) == 0) && (Sprite.vehicle.health != 0))
                value = 1;
        }
        else
        {
            barWidth = Sprite.hero.maxHealth;
            value = Sprite.hero.health;
        }

        // Damage starts the play-area border flash for as many frames as shakeTimer.
        if ((shakeTimer > 0) && (flashFrames == 0))
        {
            flashFrames = shakeTimer;
            flashColor = 16724497;
        }

        graphics.setColor(1781280);
        setClip(graphics, x, y + offsetY, barWidth, 4);
        graphics.fillRect(x, y + offsetY, barWidth, 4);

        if (value > 0)
        {
            int color;

            // The colour changes at a quarter and at half of the bar width.
            if (value <= barWidth >> 2)
                color = 16724497;
            else if (value <= barWidth >> 1)
                color = 16777010;
            else
                color = 5755904;

            graphics.setColor(color);
            // One segment per started 4 units, so a value of 10 gives 3 segments.
            int segments = value / 4 + (value % 4 == 0 ? 0 : 1);

            for (int idx = 0; idx < segments; idx++)
            {
                graphics.fillRect(x, y + offsetY, 3, 4);
                x += 4;
            }
        }
    }

    /**
     * Stops the current song when the media ends or fails; errors while handling the event are
     * ignored.
     */
    public final void playerUpdate(Player source, String event, Object data)
    {
        try
        {
            if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR))
                stopSound(songIndex);
        }
        catch (Exception ex) {}
    }

    /**
     * Only ids above songIndex are requested, so while a song plays, lower ids are not played.
     */
    public static final void queueSound(int id)
    {
        if (soundOn && (id > songIndex))
            soundPlayer.requestPlay(id);
    }

    /**
     * Requests a stop when id names a loaded stream; the request itself carries no id.
     */
    public static final void stopSound(int id)
    {
        if ((id >= 0) && (SoundPlayer.streams != null) && (SoundPlayer.streams[id] != null))
            soundPlayer.requestStop();
    }

    /**
     * Tests a scene sprite's box against the 130x94 view with a 12-px margin. Sprites not yet
     * created use the pixel position in bytes 5 to 8 of their scene record; live ones use their
     * 8.8 position. Bytes 9 to 12 are signed box-edge offsets in 2-px units.
     */
    public static final boolean isOnScreen(int idx)
    {
        int offset = spriteOffsets[idx];
        int posX;
        int posY;

        if (sprites[idx] == null)
        {
            posX = readU16(sceneData, offset + 5);
            posY = readU16(sceneData, offset + 7);
        }
        else
        {
            posX = sprites[idx].posX >> 8;
            posY = sprites[idx].posY >> 8;
        }

        if ((posX + (sceneData[offset + 9] << 1) <= (Sprite.cameraX >> 8) + 130 + 12)
                && (posY + (sceneData[offset + 10] << 1) <= (Sprite.cameraY >> 8) + 94 + 12)
                && (posX + (sceneData[offset + 11] << 1) >= (Sprite.cameraX >> 8) - 12)
                && (posY + (sceneData[offset + 12] << 1) >= (Sprite.cameraY >> 8) - 12))
            return true;

        return false;
    }

    /**
     * One frame of play: rebuild the active list from the scene, update every active sprite, move
     * the camera, and draw the background, shadows, depth-sorted sprites, overlays and HUD. It
     * then handles game over, the letterbox, messages and the credits scroll. Drawing and input
     * start only after the level has run 30 frames.
     */
    public final void updateWorld()
    {
        int layer = 1;
        int deferred = 0;
        spriteCursor = 0;

        // Slots below spriteCount mirror scene records; slots above are added at run time and are
        // dropped only when dead.
        for (int idx = 0; idx < sprites.length; idx++)
        {
            Sprite sprite = sprites[idx];

            if (idx < spriteCount)
            {
                if (sprite == null)
                {
                    byte flags;

                    // Record flag 8 allows spawning; without flag 4, the sprite is spawned only
                    // while on screen.
                    if (((flags = sceneData[spriteOffsets[idx] + 3]) & 8) != 0)
                    {
                        sprite = getSprite(idx);

                        if (((flags & 4) == 0) && !isOnScreen(idx))
                            sprite = null;
                    }
                }
                else if (!sprite.alive || !sprite.keepActive && !isOnScreen(idx))
                {
                    // A leaving sprite writes its state back into sceneData first, so it reappears
                    // as it was; dead ones are also released.
                    sprite.saveState();

                    if (!sprite.alive)
                        sprite.release();

                    sprite = null;
                }
            }
            else if ((sprite != null) && !sprite.alive)
            {
                sprite.release();
                sprite = null;
            }

            // After the scene slots, deferred sprites are moved in, in the order they were met,
            // and all remaining layers start here, so run-time sprites fall into the last layer.
            if (idx == spriteCount)
            {
                for (int back = 1; back <= deferred; back++)
                    drawOrder[spriteCursor++] = drawOrder[spriteCount + 30 - back];

                while (layer < kindBounds.length)
                    kindStarts[layer++] = spriteCursor;
            }

            if (sprite != null)
            {
                if (idx < spriteCount)
                {
                    // kindStarts is only meaningful when scene records are ordered by kind. Each
                    // threshold passed records where its layer begins; for example, a first sprite
                    // of kind 3 sets kindStarts[1] and kindStarts[2] to the current index and
                    // leaves layer at 3.
                    for (int step = layer; (step < kindBounds.length - 1) && (sprite.kind >= kindBounds[step]); step++)
                    {
                        kindStarts[step] = spriteCursor;
                        layer = step + 1;
                    }

                    // these are queued at the end of the buffer and drawn after the scene sprites
                    if ((sprite.kind == 1) && sprite.drawLast)
                    {
                        // Deferred sprites are stacked downward from the top of drawOrder, past
                        // the scene slots, until they are copied back.
                        deferred++;
                        drawOrder[spriteCount + 30 - deferred] = sprite;
                        continue;
                    }
                }

                drawOrder[spriteCursor++] = sprite;
            }
        }

        Sprite.hitFlag = false;

        if (!autoScroll && (cutsceneSprite != null))
            cutsceneSprite.updateScripted();

        // Scripted sprites, and kind 10, run their scripts while the camera follows. A kind-12
        // sprite in state 1 shakes the screen instead of updating, and everything else updates
        // unless paused.
        for (int idx = 0; idx < spriteCursor; idx++)
        {
            Sprite sprite;

            if ((sprite = drawOrder[idx]).hurtTimer > 0)
                sprite.hurtTimer--;

            if (autoScroll && sprite.scripted || (sprite.kind == 10))
                sprite.updateScripted();
            else if ((sprite.kind == 12) && (sprite.state == 1) && !paused)
            {
                shakeY = 4;
                queueSound(4);
            }
            else if (!paused)
                drawOrder[idx].update();
        }

        if (autoScroll)
            Sprite.updateView(false);

        int showPointer = 0;

        // The companion pointer shows in alternate 4-frame blocks while the companion is off view
        // and not yet reached, hero.findObstacle over the view area returns null, and the camera
        // follows on a normal level.
        if (((frameCounter & 4) == 0) && (Sprite.companionIndex != -1) && !sprites[Sprite.companionIndex].reached
                && ((sprites[Sprite.companionIndex].posX > Sprite.viewRight) || (sprites[Sprite.companionIndex].posY > Sprite.viewBottom)
                        || (sprites[Sprite.companionIndex].posX < Sprite.cameraX) || (sprites[Sprite.companionIndex].posY < Sprite.cameraY))
                && (Sprite.hero.findObstacle(Sprite.cameraX - Sprite.hero.posX, Sprite.cameraY - Sprite.hero.posY, Sprite.viewRight - Sprite.hero.posX, Sprite.viewBottom - Sprite.hero.posY) == null)
                && autoScroll && (levelIndex < 9))
            showPointer = 1;

        int savedCameraY = Sprite.cameraY;
        int savedCameraX = Sprite.cameraX;

        // screen shake
        if (shakeY > 0)
        {
            // Offsets alternate in sign and shrink: shakeY 4, 3, 2 and 1 move the camera -7, +5,
            // -3 and +1 px. The camera is clamped to the map and restored at the end of the frame.
            Sprite.cameraY += ((shakeY << 1) - 1) * (((shakeY & 1) << 1) - 1) << 8;
            // 24064 and 33280 are the 94-px and 130-px view sizes in 8.8 fixed point.
            Sprite.cameraY = Sprite.clamp(Sprite.cameraY, 0, scrollLimitY - 24064);
        }

        if (shakeX > 0)
        {
            Sprite.cameraX += ((shakeX << 1) - 1) * (((shakeX & 1) << 1) - 1) << 8;
            Sprite.cameraX = Sprite.clamp(Sprite.cameraX, 0, scrollLimitX - 33280);
        }

        if (levelFrames > 30)
        {
            updateBackground(Sprite.cameraX >> 8, Sprite.cameraY >> 8);

            // Outside vehicles and animation-1 cutscenes, the hero gets a shadow cycling through
            // anims[10] frames 2 to 4, 12 px below its position.
            if ((Sprite.vehicle == null) && (levelIndex < 9) && ((cutsceneSprite == null) || (cutsceneSprite.animId != 1)))
                anims[10].draw(2 + frameCounter % 3, Sprite.hero.posX - Sprite.cameraX >> 8, Sprite.hero.posY - Sprite.cameraY + 3072 >> 8, false, false);

            // Kind-9 sprites from kindStarts[6] on get shadow frame 0 below their feet.
            for (int idx = kindStarts[6]; idx < spriteCursor; idx++)
            {
                if (drawOrder[idx].kind == 9)
                    anims[10].draw(0, drawOrder[idx].posX - Sprite.cameraX >> 8, drawOrder[idx].posY + drawOrder[idx].footOffset - Sprite.cameraY + 3072 >> 8, false, false);
            }
        }

        // Sorting by foot y makes lower sprites draw later, on top; swapTemp is the sort's swap
        // slot and is cleared afterwards.
        sortSprites(0, spriteCursor - 1);
        Sprite.swapTemp = null;

        if (levelFrames > 30)
        {
            // When the camera is not following, kinds 0 and 13 are not drawn. drawOrder is emptied
            // as it is drawn.
            for (int idx = 0; idx < spriteCursor; idx++)
            {
                if (!drawOrder[idx].hidden && (autoScroll || (drawOrder[idx].kind != 0) && (drawOrder[idx].kind != 13)))
                    drawOrder[idx].draw(Sprite.cameraX, Sprite.cameraY);
                else if ((drawOrder[idx] == Sprite.hero) && (shakeTimer % 2 == 1))
                    drawOrder[idx].advanceFrame();

                drawOrder[idx] = null;
            }

            if ((cutsceneSprite == Sprite.hero) && (cutsceneSprite.overlay != null))
                cutsceneSprite.overlay.draw(Sprite.cameraX, Sprite.cameraY);

            if ((exitRects != null) && (levelIndex < 7))
            {
                anims[24].draw(1, exitRects[0], exitRects[1], false, false);
                anims[24].draw(1, exitRects[2], exitRects[3], false, false);
            }

            if (showPointer != 0)
                Sprite.drawCompanionPointer();

            // Lightning draws a random bolt with a spark at its lower end; during cutscenes it
            // also refreshes hero.lastActionFrame.
            if (lightning && (Sprite.random(0, 3) != 0))
            {
                setClip(graphics, 0, 12, 130, 94);
                graphics.setColor(Sprite.random(0, 2) == 0 ? 14914373 : 14656585);
                int startX = Sprite.random(0, 130);
                int endX = startX + Sprite.random(-3, 4);
                int startY = Sprite.random(12, 106);
                int endY = Sprite.random(12, 106);
                int lowY = endY >= startY ? endY : startY;
                int lowX = lowY == endY ? endX : startX;
                graphics.drawLine(startX, startY, endX, endY);
                anims[11].draw(Sprite.random(4, 7), lowX, lowY, false, false);

                if (!autoScroll)
                    Sprite.hero.lastActionFrame = frameCounter;
            }

            drawHud();
        }

        levelFrames++;

        if ((levelFrames > 30) && fadingIn)
            fadeScreen(false);

        // Game over: the world stops while the hero's or vehicle's animation keeps running. The
        // letterbox closes to 5, the hero's deathTimer then counts to 20, and the timer runs on
        // past 40, ending the level about 61 frames in unless bits 0x1010 end it sooner.
        if (gameOver)
        {
            autoScroll = false;
            paused = true;

            if (Sprite.vehicle != null)
                Sprite.vehicle.advanceFrame();
            else
                Sprite.hero.advanceFrame();

            if ((keysDown & 0x1010) != 0)
                levelEnded = true;

            if ((transitionTimer == 5) && (Sprite.hero.deathTimer < 20))
            {
                Sprite.hero.deathTimer++;
            }
            else
            {
                transitionTimer++;

                if (transitionTimer > 40)
                    levelEnded = true;
            }
        }
        else if (autoScroll)
        {
            // While the camera follows, the letterbox opens one step per frame with full HUD
            // redraws.
            if (transitionTimer > 0)
            {
                transitionTimer--;
                refreshCount = 3;
            }
        }
        else if ((cutsceneSprite != null) && (cutsceneSprite.animId == 1))
        {
            // During cutscene animation 1 the bars close to 5, and bits 0x1010 ask the cutscene to
            // skip unless scriptLock is set or property 4 is 9.
            if (++transitionTimer > 5)
                transitionTimer = 5;

            if (((keysDown & 0x1010) != 0) && (cutsceneSprite != null) && (Sprite.scriptLock == 0) && (9 != cutsceneSprite.properties[4]))
            {
                cutsceneSprite.skipRequested = true;
                keysHeld = 0;
            }
        }

        if ((transitionTimer > 0) && (levelFrames > 30))
        {
            // At step 5 the bars reach 12 px at the top and 24 px at the bottom, covering the
            // message row and HUD exactly; they are drawn from step 4 on.
            int topBar = transitionTimer * 12 / 5;
            int bottomBar = transitionTimer * 24 / 5;
            int heroY = (Sprite.hero.posY >> 8) - (Sprite.cameraY >> 8) + 12;
            setClip(graphics, 0, 0, 130, 130);
            graphics.setColor(0);

            if (transitionTimer > 3)
            {
                graphics.fillRect(0, 0, 130, topBar);
                graphics.fillRect(0, 130 - bottomBar, 130, bottomBar);
            }

            if ((transitionTimer == 5) && (cutsceneSprite != null) && (Sprite.scriptLock == 0) && (9 != cutsceneSprite.properties[4]) || (levelIndex == 9))
            {
                fonts[0].setPalette(5);
                drawWrappedText(strings[128], 0, 115, 130, 512);
            }

            // During game over the hero is redrawn above the bars once a bar reaches him.
            if (gameOver && ((topBar >= heroY - 28) || (bottomBar >= 106 - heroY)))
            {
                if (null != Sprite.vehicle)
                    Sprite.vehicle.draw(Sprite.cameraX, Sprite.cameraY);
                else
                    Sprite.hero.draw(Sprite.cameraX, Sprite.cameraY);
            }
        }

        if ((cutsceneSprite == null) || textDirty)
            drawMessages();

        // the credits level scrolls the about text instead of a HUD
        if ((levelIndex == 9) && (levelFrames > 30))
        {
            // The first credits frame clears the HUD area and starts at the top of the text.
            if (animFrame == 0)
            {
                setClip(graphics, 0, 106, 130, 24);
                graphics.setColor(0);
                graphics.fillRect(0, 106, 130, 24);
                creditsScroll = 0;
            }

            queueSound(9);

            // Every 40 frames a page is drawn into the buffer, centred, at creditsScroll. The next
            // page starts where the cut paragraph began if one was cut, and 88 px further
            // otherwise.
            if (animFrame++ % 40 == 0)
            {
                offscreenGraphics.setClip(0, 0, 78, 94);
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, 78, 94);
                fonts[0].setPalette(0);
                wrapHeight = 0;
                wrapped = false;
                drawWrappedText(strings[28], 0, creditsScroll, 76, 1049088);

                if (wrapped)
                {
                    creditsScroll -= wrapHeight;
                    offscreenGraphics.setClip(0, wrapHeight, 78, 24);
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(0, wrapHeight, 78, 24);
                }
                else
                {
                    creditsScroll -= 88;
                }

                // Blanks the last line started above y 94, as recorded by drawWrappedText.
                offscreenGraphics.fillRect(0, drawLineY, 78, 8);
            }

            // The buffer is copied below the message row on every frame.
            graphics.drawImage(offscreenImage, 0, 12, Graphics.TOP | Graphics.LEFT);

            // A select, or the end of the credits script, opens the high-score table with the new
            // entry blinking; bestRank 6 lets updateHighScores consider every row.
            if (((keysDown & 0x1010) != 0) || (cutsceneSprite == null))
            {
                if ((keysDown & 0x1010) != 0)
                    queueSound(10);

                gameState = 8;
                scoreEditing = true;
                animFrame = 0;
                // the name as typed: the last bonus screen cleared its first letter for the saved progress
                nameChars[0] = playerName.charAt(0);
                bestRank = 6;
                updateHighScores(true);
            }
        }

        if (levelFrames > 30)
            inputEnabled = true;

        // Restores the unshaken camera after drawing, so the offset never reaches game logic.
        if (shakeY > 0)
        {
            shakeY--;
            Sprite.cameraY = savedCameraY;
        }

        if (shakeX > 0)
        {
            shakeX--;
            Sprite.cameraX = savedCameraX;
        }
    }

    /**
     * Little-endian, as in sheet headers; readU16 and writeU16 are big-endian.
     */
    public static final short toShort(byte low, byte high)
    {
        return (short)(low & 0xff | (high & 0xff) << 8);
    }

    /**
     * Reads a sheet file: three little-endian lengths (shared head, shared tail, one palette
     * chunk), then head, tail, two more bytes and sheetPalettes[index - 2] chunks, all into one
     * blob. Only indices 2 to 5 have a palette count.
     */
    private static final void loadSheet(int index)
    {
        try
        {
            DataInputStream stream = new DataInputStream(sheetPaths[index].getClass().getResourceAsStream(sheetPaths[index]));
            byte[] header = new byte[6];
            stream.readFully(header, 0, 6);
            sheetHead = toShort(header[0], header[1]);
            sheetTail = toShort(header[2], header[3]);
            sheetChunk = toShort(header[4], header[5]);
            sheetBlob = new byte[sheetHead + sheetTail + sheetChunk * sheetPalettes[index - 2] + 2];
            stream.readFully(sheetBlob);
            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Builds a PNG from the shared header and trailer plus one palette chunk.
    public static final void extractFrame(int slot, int frame)
    {
        // A negative frame builds nothing, leaving the slot as it was.
        if (frame < 0)
            return;

        byte[] source = sheetBlob;
        spriteBlob = new byte[sheetHead + sheetTail + sheetChunk];
        System.arraycopy(source, 0, spriteBlob, 0, sheetHead);
        System.arraycopy(source, sheetHead, spriteBlob, sheetHead + sheetChunk, sheetTail);
        // The output order is head, chunk, tail. Chunk f is read after head, tail and two bytes;
        // for example, head 33, tail 12 and chunk 60 read frame 1 from offset 107.
        System.arraycopy(source, sheetHead + sheetTail + 2 + frame * sheetChunk, spriteBlob, sheetHead, sheetChunk);

        try
        {
            images[slot] = Image.createImage(spriteBlob, 0, sheetHead + sheetChunk + sheetTail);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the renderer in the slot and loads it from the matching path in sheetPaths.
     */
    public static final void loadFont(int index)
    {
        fonts[index] = new FontRenderer();
        fonts[index].load(sheetPaths[index]);
    }

    /**
     * Big-endian 16-bit value without sign.
     */
    static final int readU16(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    /**
     * Stores the low 16 bits of value big-endian; the caller writes the high half separately for
     * 32-bit values.
     */
    static final void writeU16(byte[] data, int offset, int value)
    {
        data[offset + 1] = (byte)(value & 0xff);
        data[offset] = (byte)(value >> 8 & 0xff);
    }

    // Opens a packed resource and positions the stream at the start of the given entry.
    static final void openDataFile(String path, int index) throws Exception
    {
        dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // Layout: an entry count, one big-endian end offset per entry, then the data. Entry i runs
        // from the end of entry i-1, or 0 for the first, to its own end. dataLength first holds
        // the count and then the entry's length; for example, ends 100 and 250 make entry 1 start
        // 100 bytes in and be 150 bytes long.
        dataLength = dataStream.readUnsignedShort();
        dataIndex = new byte[dataLength * 2];
        dataStream.readFully(dataIndex);
        int start = 0;

        if (index > 0)
            start = readU16(dataIndex, (index - 1) * 2);

        dataLength = readU16(dataIndex, index * 2) - start;
        dataStream.skip(start);
    }

    /**
     * Also drops the entry table, so callers needing dataIndex must read it before closing.
     */
    static final void closeDataFile() throws Exception
    {
        dataStream.close();
        dataStream = null;
        dataIndex = null;
    }

    /**
     * Reads string.bin: the first 130 strings into strings and up to 32 more into extraStrings,
     * which getImage uses as resource paths. Any read error leaves the arrays partly filled.
     */
    static final void loadStrings()
    {
        try
        {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
            int count = stream.readUnsignedShort();

            strings = new String[130];
            extraStrings = new String[32];
            int mainCount = 130 < count ? 130 : count;

            for (int idx = 0; idx < mainCount; idx++)
                strings[idx] = stream.readUTF();

            int extraCount = count - 130;

            for (int idx = 0; idx < extraCount; idx++)
                extraStrings[idx] = stream.readUTF();

            stream.close();

            // the about text carries a '|' where the application version goes
            int bar = strings[28].indexOf("|");
            // Replaces the first '|' with the MIDlet-Version property from the application
            // descriptor.
            strings[28] = strings[28].substring(0, bar) + midlet.getAppProperty("MIDlet-Version") + strings[28].substring(bar + 1);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads animation records into the empty slots of anims, which is sized from the file on first
     * use. With full set, slots 0 to 27 are released again; otherwise only the slots animUnused
     * marks. A filled slot's record is not read, so the stream stays in step only while filled
     * slots lie after every empty one.
     */
    public static final void loadAnims(boolean full)
    {
        try
        {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/anim.bin"));
            int count = stream.readUnsignedShort();

            if (anims == null)
                anims = new SpriteData[count];

            for (int idx = 0; idx < count; idx++)
            {
                if (anims[idx] == null)
                {
                    anims[idx] = new SpriteData();
                    anims[idx].read(stream);
                }

                if ((idx < 28) && (full || (animUnused != null) && animUnused[idx]))
                {
                    anims[idx].release();
                    anims[idx] = null;
                }
            }

            stream.close();

            if (full)
            {
                // Font metrics come from anims 31 and 32 and are taken only on the full load.
                fontWidths = anims[31].rects;
                fontWidthsAlt = anims[32].rects;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Image ids start at 130, so id 131 lives in images[1] with its path in extraStrings[1]. The
     * image is loaded once and then returned from the cache; a failed load leaves null.
     */
    private static final Image getImage(int id)
    {
        try
        {
            id -= 130;

            if (images[id] == null)
                images[id] = Image.createImage(extraStrings[id]);
        }
        catch (Exception ex) {}

        return images[id];
    }

    // Keeps the 144x104 wrap-around tile buffer in step with the camera and copies it to the screen.
    static final void updateBackground(int pixelX, int pixelY)
    {
        // The buffer holds 18 by 13 cells; the view uses cells cellX to cellX + 17 and cellY to
        // cellY + 12.
        int cellX = pixelX / 8;
        int cellMaxX = cellX + 17;
        int cellY = pixelY / 8;
        int cellMaxY = cellY + 12;

        // A jump larger than the buffer, or resetView, redraws every cell.
        if (resetView || ((viewCellX > cellX ? viewCellX - cellX : cellX - viewCellX) > 17)
                || ((viewCellY > cellY ? viewCellY - cellY : cellY - viewCellY) > 12))
        {
            resetView = false;
            viewCellX = cellX;
            viewCellY = cellY;
            viewMaxX = cellMaxX;
            viewMaxY = cellMaxY;
            drawTiles(cellX, cellY, cellMaxX, cellMaxY);
        }

        // Otherwise only newly exposed columns and then rows are drawn; rows use the new column
        // range.
        if (viewCellX != cellX)
        {
            int fromX;
            int toX;

            if (viewCellX < cellX)
            {
                fromX = viewMaxX + 1;
                toX = cellMaxX;
            }
            else
            {
                fromX = cellX;
                toX = viewCellX - 1;
            }

            drawTiles(fromX, cellY, toX, cellMaxY);
            viewCellX = cellX;
            viewMaxX = cellMaxX;
        }

        if (viewCellY != cellY)
        {
            int fromY;
            int toY;

            if (viewCellY < cellY)
            {
                fromY = viewMaxY + 1;
                toY = cellMaxY;
            }
            else
            {
                fromY = cellY;
                toY = viewCellY - 1;
            }

            drawTiles(cellX, fromY, cellMaxX, toY);
            viewCellY = cellY;
            viewMaxY = cellMaxY;
        }

        // The view wraps within the buffer, so it is copied in one, two or four pieces. Example:
        // pixelX 20 gives srcX 20 and endX 6, so buffer columns 20 to 143 fill screen x 0 to 123
        // and columns 0 to 5 fill x 124 to 129.
        int srcX = pixelX % 144;
        int srcY = pixelY % 104;
        int endX = (pixelX + 130) % 144;
        int endY = (pixelY + 94) % 104;

        if (endX > srcX)
        {
            if (endY > srcY)
            {
                blitBackground(srcX, srcY, 130, 94, 0, 12);
                return;
            }

            blitBackground(srcX, srcY, 130, 94 - endY, 0, 12);
            blitBackground(srcX, 0, 130, endY, 0, 106 - endY);
            return;
        }

        if (endY > srcY)
        {
            blitBackground(srcX, srcY, 130 - endX, 94, 0, 12);
            blitBackground(0, srcY, endX, 94, 130 - endX, 12);
            return;
        }

        blitBackground(srcX, srcY, 130 - endX, 94 - endY, 0, 12);
        blitBackground(srcX, 0, 130 - endX, endY, 0, 106 - endY);
        blitBackground(0, srcY, endX, 94 - endY, 130 - endX, 12);
        blitBackground(0, 0, endX, endY, 130 - endX, 106 - endY);
    }

    /**
     * Draws map cells into the buffer, each at its position modulo the buffer size; cells outside
     * the map keep their old content. Flags 0x80 and 0x40 give the standard Sprite transforms:
     * mirror (2), vertical flip (1), or both as a 180-degree rotation (3).
     */
    private static final void drawTiles(int fromX, int fromY, int toX, int toY)
    {
        int bufY = fromY * 8 % 104;

        for (int row = fromY; row <= toY; row++)
        {
            int bufX = fromX * 8 % 144;

            for (int col = fromX; col <= toX; col++)
            {
                int cell;

                if ((cell = (col >= 0) && (col < tileCols) && (row >= 0) && (row < tileRows) ? row * tileCols + col << 1 : -1) >= 0)
                {
                    int tile = tileData[cell + 1] & 0xff;
                    int tileY = tile / tilesPerRow * 8;
                    int tileX = tile % tilesPerRow * 8;
                    int flipX = tileData[cell] & 0x80;
                    int flipY = tileData[cell] & 0x40;
                    int useFirstSet = (tileData[cell] & 0x20) == 0 ? 1 : 0;
                    int transform = 0;

                    if (flipX != 0)
                        transform = 2;

                    if (flipY != 0)
                        transform |= 1;

                    setClip(tempGraphics, bufX, bufY, 8, 8);
                    tempGraphics.drawRegion(useFirstSet != 0 ? tilesetA : tilesetB, tileX, tileY, 8, 8, transform, bufX, bufY, Graphics.TOP | Graphics.LEFT);
                }

                bufX += 8;

                if (bufX >= 144)
                    bufX -= 144;
            }

            bufY += 8;

            if (bufY >= 104)
                bufY -= 104;
        }
    }

    /**
     * The clip height is cut so nothing is drawn below y 106, where the HUD starts.
     */
    private static final void blitBackground(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        setClip(graphics, destX, destY, width, destY + height <= 106 ? height : 106 - destY);
        graphics.drawImage(tempImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the low 5 bits of the cell's flag byte, or -1 outside the map.
     */
    public static final int getTileType(int cellX, int cellY)
    {
        if ((cellX >= 0) && (cellX < tileCols) && (cellY >= 0) && (cellY < tileRows))
            return tileData[cellY * tileCols + cellX << 1] & 0x1f;

        return -1;
    }

    /**
     * Takes pixel coordinates. The normal test passes tile types 0 to 2, and the strict test also
     * passes 5 and 7. Outside the map is never walkable.
     */
    public static final boolean isWalkable(int x, int y, boolean strict)
    {
        if ((x >= 0) && (x < pixelW) && (y >= 0) && (y < pixelH))
        {
            int type = tileData[(y >> 3) * tileCols + (x >> 3) << 1] & 0x1f;

            if (strict)
            {
                if ((type >= 3) && (type != 5) && (type != 7))
                    return false;

                return true;
            }

            if (type < 3)
                return true;

            return false;
        }

        return false;
    }

    // Quicksort of the draw list by foot position so lower sprites are drawn on top.
    public final void sortSprites(int low, int high)
    {
        if (low >= high)
            return;

        int left = low - 1;
        int right = high;
        // Partitions around the last element's foot y: left stops at the first element not below
        // the pivot, and right at the first not above it.
        int pivot = drawOrder[high].posY + drawOrder[high].footOffset;

        while (true)
        {
            if (drawOrder[++left].posY + drawOrder[left].footOffset < pivot)
                continue;

            while ((drawOrder[--right].posY + drawOrder[right].footOffset > pivot) && (left < right))
            {
            }

            // The pivot is swapped into place and both sides are sorted; ranges shorter than two
            // are skipped.
            if (left >= right)
            {
                Sprite.swapTemp = drawOrder[left];
                drawOrder[left] = drawOrder[high];
                drawOrder[high] = Sprite.swapTemp;

                if (low + 1 >= high)
                    return;

                if (low < left - 1)
                    sortSprites(low, left - 1);

                if (left + 1 < high)
                    sortSprites(left + 1, high);

                return;
            }

            Sprite.swapTemp = drawOrder[left];
            drawOrder[left] = drawOrder[right];
            drawOrder[right] = Sprite.swapTemp;
        }
    }

    /**
     * Indexes the scene records and sizes sprites and drawOrder with 30 spare slots. The kind-1
     * record whose byte 14 is 0 becomes the hero and the kind-0 record the level controller, both
     * created at once. Kind-14 records with byte 2 equal to 1 mark the entity at byte 16 as
     * needed.
     */
    public static final void loadSceneSprites()
    {
        spriteCount = readU16(sceneData, 0);
        sprites = new Sprite[spriteCount + 30];
        drawOrder = new Sprite[spriteCount + 30];
        spriteOffsets = new int[spriteCount];
        int offset = 2;

        for (int idx = 0; idx < spriteCount; idx++)
        {
            byte kind = sceneData[offset + 1];
            spriteOffsets[idx] = offset;

            if ((kind == 1) && (sceneData[offset + 13 + 1] == 0))
            {
                Sprite.hero = (PlayerSprite)getSprite(idx);
            }
            else if (kind == 0)
            {
                Sprite.levelController = getSprite(idx);
                Sprite.levelController.alive = true;
            }
            else if ((spriteActive != null) && (kind == 14) && (sceneData[offset + 2] == 1))
            {
                spriteActive[sceneData[offset + 13 + 3]] = true;
            }

            offset += 1 + sceneData[offset];
        }
    }

    /**
     * Returns the slot's sprite, creating it on first use: kinds 2 to 4 become EnemySprite, 1
     * becomes PlayerSprite and the rest Sprite, and the new sprite loads its state from the scene
     * record.
     */
    public static final Sprite getSprite(int index)
    {
        if (sprites[index] != null)
            return sprites[index];

        byte kind;

        if (((kind = sceneData[spriteOffsets[index] + 1]) != 2) && (kind != 3) && (kind != 4))
        {
            if (kind == 1)
                sprites[index] = new PlayerSprite();
            else
                sprites[index] = new Sprite();
        }
        else
        {
            sprites[index] = new EnemySprite();
        }

        sprites[index].index = index;
        sprites[index].load(index);
        return sprites[index];
    }

    // Message queue: 0 adds a message, 1 drops the oldest one, 2 clears the queue.
    public static final boolean messageQueue(int op, String text, int priority)
    {
        boolean result;

        switch (op)
        {
            case 0:
                // With hints off, only priority 20 and up is queued.
                if (!hintsOn && (20 > priority))
                    return false;

                if ((3 != msgCount) && (null != text))
                {
                    // A message that is the same object as the last one queued is not added again
                    // but still counts as success. A full queue or null text returns false.
                    if (msgQueue[(msgHead + msgCount + 3 - 1) % 3] != text)
                    {
                        msgQueue[(msgHead + msgCount) % 3] = text;
                        msgPriority[(msgHead + msgCount) % 3] = (byte)priority;
                        msgCount++;
                    }

                    result = true;
                    break;
                }

                result = false;
                break;

            case 1:
                if (0 == msgCount)
                {
                    result = false;
                    break;
                }

                // Dropping the head nulls its slot, so a later duplicate test against that slot
                // cannot match.
                msgQueue[msgHead] = null;
                msgHead = (byte)((msgHead + 1) % 3);
                msgCount--;
                result = true;
                break;

            case 2:
                for (int idx = 0; idx < 3; idx++)
                    msgQueue[idx] = null;

                msgTimer = 0;
                msgCount = 0;
                msgHead = 0;
                messageKey = null;
                msgFlags = 0;
                textDirty = true;
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Shows the head of the message queue. Priorities below 15 appear in the top bar, coloured by
     * range (below 5, below 10, below 15), with msgTimer counting each frame; the head is dropped
     * at 80 frames, or at 10 when more are waiting. Priority 10 and up stops the world while
     * shown. Priority 15 and up draws a centred box and counts only its first frame, so it stays
     * until a key maxes the timer.
     */
    public final void drawMessages()
    {
        if (textDirty)
        {
            setClip(graphics, 0, 0, 130, 12);
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 130, 12);
            graphics.setColor(color);
        }

        if ((msgCount > 0) && (cutsceneSprite == null))
        {
            // Without a key mask, bits 0x1010 dismiss a priority-10-or-higher message by maxing
            // its timer; priority 17 carries a mask and is dismissed in paint instead.
            if ((0 == msgFlags) && ((keysDown & 0x1010) != 0) && (msgPriority[msgHead] >= 10))
            {
                keysHeld = 0;
                keysDown = 0;
                msgTimer = 80;
            }

            if ((10 <= msgTimer) && (msgCount > 1) || (80 <= msgTimer))
            {
                messageQueue(1, null, 0);
                setClip(graphics, 0, 0, 130, 12);
                int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 12);
                graphics.setColor(color);
                msgTimer = 0;
                paused = false;
                autoScroll = true;
            }

            if (msgCount > 0)
            {
                if ((msgPriority[msgHead] >= 10) && (msgTimer == 0))
                {
                    autoScroll = false;
                    paused = true;
                }

                int align = 512;
                int barHeight = 12;

                // Priority 5 text longer than 29 characters gets a second line of bar.
                if ((5 == msgPriority[msgHead]) && (msgQueue[msgHead] != null) && (msgQueue[msgHead].length() > 29))
                {
                    barHeight += 8;
                    textDirty = true;
                }

                int textX = 0;
                int footerY = 77 - FontRenderer.charHeight - (FontRenderer.charHeight >> 1);

                if ((15 > msgPriority[msgHead]) && ((0 == msgTimer) || textDirty))
                {
                    if (5 > msgPriority[msgHead])
                        fonts[0].setPalette(1);
                    else if (10 > msgPriority[msgHead])
                        fonts[0].setPalette(0);
                    else
                        fonts[0].setPalette(3);

                    setClip(graphics, 0, 0, 130, barHeight);
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 130, barHeight);
                    graphics.setColor(color);
                    messageText = msgQueue[msgHead];
                    drawWrappedText(messageText, 0, 2, 130, 512);
                    msgTimer++;
                }
                else if ((15 <= msgPriority[msgHead]) && (0 == msgTimer))
                {
                    // 16: two-digit anim id and three-digit frame before the text
                    // 17: eight hex digits of key flags before the text
                    if (16 == msgPriority[msgHead])
                    {
                        portraitAnim = Integer.parseInt(msgQueue[msgHead].substring(0, 2));
                        portraitFrame = Integer.parseInt(msgQueue[msgHead].substring(2, 5));
                        messageText = msgQueue[msgHead].substring(5);
                    }
                    else if (17 == msgPriority[msgHead])
                    {
                        msgFlags = Integer.parseInt(msgQueue[msgHead].substring(0, 8), 16);
                        messageKey = msgQueue[msgHead];
                        messageText = messageKey.substring(8);
                    }
                    else
                    {
                        messageText = msgQueue[msgHead];
                    }

                    msgTimer++;
                }
                else if (15 > msgPriority[msgHead])
                {
                    msgTimer++;
                }

                if (15 <= msgPriority[msgHead])
                {
                    int boxHeight = 25;
                    int boxTop;
                    int textY;

                    if (17 == msgPriority[msgHead])
                    {
                        boxTop = 0;
                        textY = -drawWrappedText(messageText, 0, -25, 130, 512) >> 16 >> 1;
                    }
                    else
                    {
                        if (16 == msgPriority[msgHead])
                        {
                            textX = 25;
                            align = 256;
                        }

                        // Measuring: drawn from y -100, the text is not rendered, but its end y is
                        // returned. Example: two 8-px lines end at -84 and the footer line at -76,
                        // giving boxHeight 28, boxTop 51, text at y 53 and the footer at y 69.
                        int textHeight = drawWrappedText(messageText, textX, -100, 130, align) >> 16;
                        boxHeight = (drawWrappedText(strings[116], 0, textHeight, 130, align) >> 16) + 100 + 4;
                        boxTop = 65 - boxHeight / 2;
                        textY = boxTop + 2;
                        footerY = textY + 100 + textHeight;
                    }

                    fonts[0].setPalette(5);
                    setClip(graphics, 0, boxTop, 130, boxHeight);
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.fillRect(0, boxTop, 130, boxHeight);
                    graphics.setColor(color);

                    // Priority 16 draws the portrait frame at the left of the box, and the clip is
                    // then reset to the box.
                    if (16 == msgPriority[msgHead])
                    {
                        anims[portraitAnim].draw(portraitFrame, 12, textY + 12, false, false);
                        setClip(graphics, 0, boxTop, 130, boxHeight);
                    }

                    drawWrappedText(messageText, textX, textY, 130, align);

                    if ((15 <= msgPriority[msgHead]) && (17 != msgPriority[msgHead]))
                        drawWrappedText(strings[116], textX, footerY, 130, align);
                }
            }
        }

        // The bar is cleared at most once per textDirty request.
        textDirty = false;
    }

    // Maps a device key code to the game's key bit.
    private final int mapKey(int keyCode)
    {
        // 48 to 57, 35 and 42 are the standard Canvas key codes for digits 0 to 9, '#' and '*'.
        // Several codes share a bit, so game code tests bits rather than keys.
        switch (keyCode)
        {
            case -62:
                return 8;
            case -61:
                return 4;
            case -60:
                return 2;
            case -59:
                return 1;
            case -26:
                return 16;
            case -7:
                return 2097152;
            case -6:
                return 1048576;
            case -5:
                return 16;
            case -4:
                return 2097152;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1048576;
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            case 10:
                return 32;
            case 20:
                return 16;
            case 21:
                return 1048576;
            case 22:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Subtracting 50 makes digit 2 give 0, which name entry uses as its index into
        // nameAlphabet.
        lastKeyCode = keyCode - 50;

        // Keys are ignored once the level has ended.
        if (!levelEnded)
            keysPendingDown |= mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        lastKeyCode = keyCode - 50;

        if (!levelEnded)
            keysPendingUp |= mapKey(keyCode);
    }

    /**
     * Publishes the key events gathered since the last frame: keysDown and keysUp become this
     * frame's press and release bits, and keysHeld is updated from them. While input is off, the
     * events are discarded.
     */
    private final void commitInput()
    {
        if (inputEnabled)
        {
            keysDown = keysPendingDown;
            keysUp = keysPendingUp;
            keysHeld |= keysDown;
            keysHeld &= ~keysUp;
        }

        keysPendingDown = 0;
        keysPendingUp = 0;
    }

    /**
     * Stops repaints, clears all input, turns play into the pause menu and stops the song.
     */
    protected final void hideNotify()
    {
        hidden = true;
        paused = true;
        keysUp = 0;
        keysDown = 0;
        keysHeld = 0;
        keysPendingUp = 0;
        keysPendingDown = 0;

        if (gameState == 4)
            gameState = 11;

        stopSound(songIndex);
        SoundPlayer.currentSound = -1;
        songIndex = -1;
    }

    /**
     * Resumes after a 100 ms sleep, restores paused from the cutscene and message state, clears
     * input and forces full redraws. Play reopens as the pause menu, and the level-end effect gets
     * a full tile redraw.
     */
    protected final void showNotify()
    {
        hidden = false;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}

        // Input comes back on if the level was within its first 30 frames.
        if ((levelFrames > 0) && (levelFrames < 30))
            inputEnabled = true;

        if (cutsceneSprite != null)
            paused = false;
        else
            paused = (msgCount != 0) && (msgPriority[msgHead] >= 10);

        keysUp = 0;
        keysDown = 0;
        keysHeld = 0;
        keysPendingUp = 0;
        keysPendingDown = 0;
        screenDirty = true;
        textDirty = true;
        refreshCount = 3;

        if (gameState == 4)
        {
            gameState = 11;
            pauseSelection = 0;
            Sprite.pauseStamp = frameCounter - Sprite.pauseStamp;
            return;
        }

        if (13 == gameState)
            resetView = true;
    }

    // Loads the high score table, or inserts the current score into it when update is set.
    static final void updateHighScores(boolean update)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("/score.sav", true);

            // On first use, record 1 is created and six rows are filled with random descending
            // scores, row r lying between 20000 - 2000(r + 1) and 20000 - 2000r, with default
            // names from strings[120] to strings[125].
            if (recordStore.getNumRecords() < 1)
            {
                char[] chars = new char[5];

                // addRecord is repeated until it returns an id of 1 or more, so that record 1
                // exists for setRecord.
                while (recordStore.addRecord(null, 0, 0) < 1)
                {
                }

                for (int row = 0; row < 6; row++)
                {
                    int value = Sprite.random(20000 - (row + 1) * 2000, 20000 - row * 2000);
                    writeU16(scoreTable, row * 10, value >> 16);
                    writeU16(scoreTable, row * 10 + 2, value);
                    strings[120 + row].getChars(0, strings[120 + row].length(), chars, 0);

                    for (int ch = 0; ch < 5; ch++)
                    {
                        scoreTable[row * 10 + 4 + ch] = (byte)chars[ch];
                        chars[ch] = '\0';
                    }
                }

                scoreTable[60] = 6;
                recordStore.setRecord(1, scoreTable, 0, scoreTable.length);
            }

            if (update)
            {
                byte lastRow;

                // Rows 0 to bestRank, capped at 5, are searched for the first score not above the
                // player's. Rows from there down shift one place, dropping row lastRow. Example:
                // with bestRank 6 and a score between rows 0 and 1, the score goes in at row 1 and
                // row 5 is pushed out. If no row qualifies, nothing changes.
                if ((lastRow = bestRank) >= 6)
                    lastRow = 5;

                int row = 0;

                while (row <= lastRow)
                {
                    int value = 0;
                    value |= scoreTable[row * 10] << 24 & 0xff000000;
                    value |= scoreTable[row * 10 + 1] << 16 & 0xff0000;
                    value |= scoreTable[row * 10 + 2] << 8 & 0xff00;
                    value |= scoreTable[row * 10 + 3] & 0xff;

                    if (Sprite.score < value)
                    {
                        row++;
                        continue;
                    }

                    if (row < lastRow)
                    {
                        int moveLength = 10 * (lastRow - row);
                        byte[] moved = new byte[moveLength];
                        System.arraycopy(scoreTable, row * 10, moved, 0, moveLength);
                        System.arraycopy(moved, 0, scoreTable, (row + 1) * 10, moveLength);
                    }

                    writeU16(scoreTable, row * 10, Sprite.score >> 16);
                    writeU16(scoreTable, row * 10 + 2, Sprite.score);

                    for (int ch = 4; ch < 9; ch++)
                        scoreTable[row * 10 + ch] = (byte)nameChars[ch - 4];

                    // The new row is also kept in byte 60 so it survives in the record.
                    bestRank = (byte)row;
                    scoreTable[60] = bestRank;
                    break;
                }

                recordStore.setRecord(1, scoreTable, 0, scoreTable.length);
            }
            else
            {
                try
                {
                    if (recordStore.getNumRecords() > 0)
                    {
                        recordStore.getRecord(1, scoreTable, 0);
                        bestRank = scoreTable[60];
                    }
                }
                catch (Exception ex) {}
            }

            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception closeEx) {}
        }
    }

    /**
     * Saves or loads progress in record 1 of level.sav. A name-only load fills an empty nameChars
     * from the save and restores levelIndex when a name is found. A full load sets rank and score,
     * zero for a new game at level 0, and marks both extra ammo pools as not held with -1.
     */
    static final void loadProgress(boolean save, boolean nameOnly)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("/level.sav", true);

            if (recordStore.getNumRecords() < 1)
            {
                while (recordStore.addRecord(null, 0, 0) < 1)
                {
                }
            }

            if (save)
            {
                progressBuf[0] = levelIndex;
                progressBuf[1] = PlayerSprite.rank;
                writeU16(progressBuf, 2, Sprite.score >> 16);
                writeU16(progressBuf, 4, Sprite.score);

                for (int idx = 0; idx < 5; idx++)
                    progressBuf[6 + idx] = (byte)nameChars[idx];

                recordStore.setRecord(1, progressBuf, 0, progressBuf.length);
            }
            else
            {
                try
                {
                    if (recordStore.getNumRecords() > 0)
                        recordStore.getRecord(1, progressBuf, 0);
                }
                catch (Exception ex) {}

                if (nameOnly)
                {
                    if (nameChars[0] != '\0')
                    {
                        recordStore.closeRecordStore();
                        return;
                    }

                    for (int idx = 0; idx < 5; idx++)
                        nameChars[idx] = (char)progressBuf[6 + idx];

                    if (nameChars[0] == '\0')
                    {
                        recordStore.closeRecordStore();
                        return;
                    }

                    levelIndex = progressBuf[0];
                }
                else
                {
                    // Main-menu position 0 is the new-game entry, so a new game at level 0 starts
                    // from zero.
                    if ((menuSelection == 0) && (levelIndex == 0))
                    {
                        PlayerSprite.rank = 0;
                        Sprite.score = 0;
                    }
                    else
                    {
                        PlayerSprite.rank = progressBuf[1];
                        Sprite.levelStartScore = Sprite.score = (readU16(progressBuf, 2) << 16) + readU16(progressBuf, 4);

                        if (playerName == null)
                        {
                            for (int idx = 0; idx < 5; idx++)
                                nameChars[idx] = (char)progressBuf[6 + idx];

                            if (nameChars[0] == '\0')
                                playerName = strings[100];
                            else
                                playerName = String.valueOf(nameChars);
                        }
                    }

                    Sprite.secondaryAmmo = -1;
                    Sprite.tertiaryAmmo = -1;
                }
            }

            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    // Stores or restores the in-level checkpoint.
    static final void checkpoint(boolean save)
    {
        if (levelIndex == 9)
            return;

        // levelBuf holds the big-endian score, the companion index (-1 for none), the weapon, and
        // the rank in the low 5 bits, with 0x40 and 0x20 marking held extra ammo pools. Saving and
        // restoring are skipped on the credits level.
        if (save)
        {
            writeU16(levelBuf, 0, Sprite.score >> 16);
            writeU16(levelBuf, 2, Sprite.score);
            levelBuf[4] = (byte)Sprite.companionIndex;
            levelBuf[5] = Sprite.weapon;
            levelBuf[6] = PlayerSprite.rank;

            if (Sprite.secondaryAmmo >= 0)
                levelBuf[6] |= 0x40;

            if (Sprite.tertiaryAmmo >= 0)
                levelBuf[6] |= 0x20;
        }
        else
        {
            PlayerSprite.rank = (byte)(levelBuf[6] & 0x1f);
            PlayerSprite.updateRank();
            Sprite.secondaryAmmo = (levelBuf[6] & 0x40) == 0 ? -1 : Sprite.secondaryAmmoMax;
            Sprite.tertiaryAmmo = (levelBuf[6] & 0x20) == 0 ? -1 : Sprite.tertiaryAmmoMax;
            // A restore refills any held pool and gives 30 rounds, so Sprite.hero must exist.
            Sprite.hero.ammo = 30;
            Sprite.score = (readU16(levelBuf, 0) << 16) + readU16(levelBuf, 2);

            if (levelBuf[4] == -1)
            {
                Sprite.companionIndex = -1;
            }
            else
            {
                Sprite.companionIndex = levelBuf[4] & 0xff;
                // Creates the companion if needed; keepActive stops updateWorld from dropping it
                // off screen.
                getSprite(Sprite.companionIndex).keepActive = true;
            }

            Sprite.weapon = levelBuf[5];
        }
    }

    /**
     * Saving asks every live scene sprite to write its state into sceneData and then copies it to
     * spriteBackup. Restoring releases those sprites and copies the backup back; loadSceneSprites
     * must then recreate the hero and the controller.
     */
    static final void snapshotSprites(boolean save)
    {
        if (save)
        {
            for (int idx = 0; idx < spriteCount; idx++)
            {
                if (sprites[idx] != null)
                    sprites[idx].saveState();
            }

            if (spriteBackup == null)
                spriteBackup = new byte[sceneData.length];

            System.arraycopy(sceneData, 0, spriteBackup, 0, sceneData.length);
            return;
        }

        for (int idx = 0; idx < spriteCount; idx++)
        {
            if (sprites[idx] != null)
                sprites[idx].release();
        }

        Sprite.hero = null;
        Sprite.levelController = null;
        System.arraycopy(spriteBackup, 0, sceneData, 0, sceneData.length);
    }

    /**
     * Returns to the last checkpoint. The scene comes back from the backup and is indexed again,
     * which recreates the hero, and only then can checkpoint(false) refill him. HUD, fade and
     * message state restart, and play resumes with the screen opening from fully closed.
     */
    static final void restartLevel()
    {
        Sprite.focus = null;
        Sprite.swapTemp = null;
        Sprite.vehicle = null;
        cutsceneSprite = null;
        snapshotSprites(false);
        loadSceneSprites();
        checkpoint(false);
        Sprite.streak = 0;
        Sprite.shownStreak = 0;
        flashFrames = 0;
        refreshCount = 3;
        autoScroll = true;
        paused = false;
        animFrame = 65;
        fadingIn = true;
        gameOver = false;
        lightning = false;
        introTimer = 0;
        PlayerSprite.inAction = false;
        // -1 matches no weapon, so drawHud redraws the weapon area and held item.
        lastWeapon = -1;
        shakeTimer = 0;
        EnemySprite.alertCount = 0;
        exitRects = null;
        messageQueue(2, null, 0);
        keysHeld = 0;
        Sprite.updateView(true);
        gameState = 4;
    }

    /**
     * Name entry for up to five letters. Digit keys cycle letters, bit 8 moves on, bit 0x40000
     * deletes, bit 0x200000 confirms a name with at least one letter and starts level 0, and bit
     * 0x100000 returns to the menu.
     */
    private final void drawNameEntry()
    {
        clearScreen();
        drawPrompt(48, '\0' != nameChars[0] ? 49 : 65535, strings[43]);
        graphics.setColor(5325117);
        setClip(graphics, 0, 53, 130, 130);
        graphics.fillRect(37, 53, 54, 12);

        for (int idx = 0; idx < 5; idx++)
        {
            nameDisplay[idx] = nameChars[idx];

            if (nameChars[idx] != '\0')
            {
                // Letters after the first are shown in lower case and stored that way on confirm.
                // An empty slot under the cursor blinks '_', six frames on and six off.
                if ((idx > 0) && (nameChars[idx] >= 'A') && (nameChars[idx] <= 'Z'))
                    nameDisplay[idx] += 32;
            }
            else if ((idx == nameIndex) && (animFrame % 12 >= 6))
            {
                nameDisplay[idx] = '_';
            }
        }

        animFrame++;

        drawWrappedText(String.valueOf(nameDisplay), 0, 56, 130, 512);

        drawWrappedText(strings[104], 0, 91, 130, 512);

        if (keysDown != 0)
        {
            // Moving on needs a letter in the current slot and stops at the fifth.
            if ((keysDown & 8) != 0)
            {
                if (nameChars[nameIndex] != '\0')
                {
                    nameIndex++;

                    if (nameIndex > 4)
                        nameIndex = 4;
                    else
                        nameLastKey = 0;

                    nameDirty = false;
                }
            }
            else if ((keysDown & 0x40000) != 0)
            {
                nameLastKey = 0;

                // Deleting on an empty slot steps back first, so the previous letter is removed.
                if ((nameChars[nameIndex] == '\0') && (nameIndex > 0))
                    nameIndex--;

                nameChars[nameIndex] = '\0';
                nameDirty = true;

                if (nameIndex < 0)
                    nameIndex = 0;
            }
            else if ((keysDown & 0x200000) != 0)
            {
                queueSound(10);

                if (nameChars[0] != '\0')
                {
                    nameIndex = 0;

                    for (int idx = 0; idx < 5; idx++)
                    {
                        if ((nameChars[idx] != '\0') && (idx > 0) && (nameChars[idx] >= 'A') && (nameChars[idx] <= 'Z'))
                            nameChars[idx] += 32;
                    }

                    playerName = String.valueOf(nameChars);
                    levelIndex = 0;
                    gameState = 18;
                    PlayerSprite.rank = 0;
                    Sprite.score = 0;
                    Sprite.bonus = 0;
                    Sprite.levelStartScore = 0;
                    // The new profile is saved with rank and score zero.
                    loadProgress(true, false);
                    nameLastKey = 0;
                }
            }
            else if ((keysDown & 0x100000) != 0)
            {
                nameChars = new char[5];
                gameState = 19;
                nameIndex = 0;
                nameLastKey = 0;
            }
            else if ((keysDown & 0x1fe00) != 0)
            {
                // Bits 0x200 to 0x10000 are digit keys 2 to 9.
                cycleNameChar(5);
            }

            blinkTime = System.currentTimeMillis();
            return;
        }

        // after a second without input the cursor moves on to the next letter
        long now;

        if ((now = System.currentTimeMillis()) - blinkTime > 1000L)
        {
            if ((nameIndex < 4) && (nameChars[nameIndex] != '\0') && nameDirty)
            {
                nameDirty = false;
                nameIndex++;
                nameLastKey = 0;
            }

            blinkTime = now;
        }
    }

    // Multi-tap letter entry on the number keys.
    private final void cycleNameChar(int maxLength)
    {
        nameDirty = true;

        // A key different from the one that set the current letter moves to the next slot and
        // starts it with that key's first letter; on the last slot it changes nothing.
        if (((keysDown & nameLastKey) == 0) && (nameLastKey != 0))
        {
            if (nameIndex < maxLength - 1)
            {
                nameIndex++;
                nameChars[nameIndex] = nameAlphabet[lastKeyCode];
                nameLastKey = keysDown;
            }

            return;
        }

        // Otherwise the letter steps through the key's group and wraps: key 2 gives A, B, C and
        // then A again, and key 7 (index 5) gives P, Q, R, S.
        if ((nameLastKey == 0) && (nameAlphabet[lastKeyCode] != nameChars[nameIndex]))
            nameChars[nameIndex] = (char)(nameAlphabet[lastKeyCode] - 1);

        nameChars[nameIndex]++;

        if (nameChars[nameIndex] == nameAlphabet[lastKeyCode + 1])
            nameChars[nameIndex] = nameAlphabet[lastKeyCode];

        nameLastKey = keysDown;
    }

    // Draws one page of '^'-separated text and returns where the next page starts.
    private final int drawPage(String text, int pos, int x, int y, int width, int height)
    {
        int length = text.length();
        int lineY = y;
        int lineStart = pos;
        int bottom = y + height;
        fonts[0].setPalette(0);

        for (; pos < length; pos++)
        {
            // '^' ends a line; '^^' adds 5 px and starts a new paragraph, forgetting wrapLine.
            if ((pos >= 0) && (pos < length) && (text.charAt(pos) == '^'))
            {
                if ((pos >= 1) && (text.charAt(pos - 1) == '^'))
                {
                    lineY += 5;
                    lineStart = pos + 1;
                    wrapLine = null;
                }
                else
                {
                    if (lineY + 8 > bottom)
                        return lineStart;

                    // A paragraph's first line is drawn only with room for two lines and is kept
                    // in wrapLine, so state 6 can repeat it at the top of the next page. Later
                    // lines need room for one. Stopping returns the start of the undrawn line.
                    if (wrapLine == null)
                    {
                        if (lineY + 16 > bottom)
                            return lineStart;

                        wrapLine = text.substring(lineStart, pos + 1);
                        lineStart = pos + 1;
                        drawWrappedText(wrapLine, x, lineY, width, 512);
                        lineY += 8;
                    }
                    else
                    {
                        drawWrappedText(text.substring(lineStart, pos + 1), x, lineY, width, 512);
                        lineStart = pos + 1;
                        lineY += 8;
                    }
                }
            }
        }

        // Text after the last '^' is drawn without a fit check, and the returned position equals
        // the text length.
        drawWrappedText(text.substring(lineStart, pos), x, lineY, width, 512);
        return pos;
    }
}
