/*
 * Tests music and effects through SoundPlayer, with sound enabled at the prompt. playing waits for
 * songIndex to reach a number while the player reports STARTED. ended waits for songIndex -1 with
 * the player back at PREFETCHED and returns that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// Needs a sound device: the build points ALSA at the null device of .ci/asound.conf.
public class SoundTest
{
    private static void soundOnAtThePrompt()
    {
        Game.start();
        GameCanvas.gameState = 1;
        GameCanvas.loadStep = 4;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
    }

    private static void playing(int sound)
    {
        Game.waitFor(() -> GameCanvas.songIndex == sound, 10000);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
    }

    // The player of the sound that has just ended.
    private static Player ended()
    {
        Player[] last = new Player[1];
        // The lambda cannot assign a local, so the array slot keeps the player read on the last
        // check, and the player returned is the one that met the condition.
        Game.waitFor(() -> ((last[0] = SoundPlayer.player).getState() == Player.PREFETCHED) && (GameCanvas.songIndex == -1), 5000);
        return last[0];
    }

    @Test
    public void menuTuneAndSelectJinglePlayWithoutFreezing()
    {
        soundOnAtThePrompt();
        // Number 9 plays on the menu and 10 after item 1 is chosen. The frame count afterwards
        // shows the game kept running once it ended.
        playing(9);
        GameCanvas.levelIndex = 0;
        Game.choose(1);
        assertEquals(5, GameCanvas.gameState);
        playing(10);
        Game.waitFor(() -> GameCanvas.songIndex == -1, 10000);
        int frame = GameCanvas.frameCounter;
        Game.frames(10);
        assertTrue(GameCanvas.frameCounter >= frame + 10);
        Game.press(Game.LEFT_SOFT);
        playing(9);
    }

    @Test
    public void soundOffStopsWhatPlaysAndThenNothingPlays()
    {
        soundOnAtThePrompt();
        playing(9);
        // Hiding the canvas closes the player, and showing it starts number 9 again.
        BIA.game.hideNotify();
        Game.waitFor(() -> SoundPlayer.player.getState() == Player.CLOSED, 5000);
        BIA.game.showNotify();

        playing(9);
        GameCanvas.levelIndex = 0;
        Game.choose(1);
        playing(10);
        // Fire in options turns sound off and closes the player. Later, with soundOn forced back
        // on and the prompt answered with left soft, nothing plays and SoundPlayer.player is still
        // the closed one.
        Game.press(Game.FIRE);
        Game.waitFor(() -> SoundPlayer.player.getState() == Player.CLOSED, 5000);
        Player closed = SoundPlayer.player;
        Game.press(Game.LEFT_SOFT);
        Game.frames(20);
        assertEquals(-1, GameCanvas.songIndex);

        GameCanvas.soundOn = true;
        GameCanvas.gameState = 1;
        GameCanvas.loadStep = 4;
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        Game.choose(1);
        Game.frames(20);
        assertEquals(-1, GameCanvas.songIndex);
        assertSame(closed, SoundPlayer.player);
    }

    @Test
    public void shotsAndExplosionsPlayInPlay()
    {
        soundOnAtThePrompt();
        Game.play();
        Game.waitFor(() -> GameCanvas.songIndex == -1, 10000);
        Game.press(Game.FIRE);
        playing(0);
        Player shot = ended();

        // the same shot again while the ended one's marker still stands
        SoundPlayer.currentSound = 0;
        Game.press(Game.FIRE);
        playing(0);
        // A new shot must close the player of the previous one.
        assertEquals(Player.CLOSED, shot.getState());
        shot = ended();

        // Key 0 throws a grenade, whose sound is number 4, and starting it closes the last shot's
        // player.
        Game.digit(0);
        playing(4);
        assertEquals(Player.CLOSED, shot.getState());
        Game.waitFor(() -> GameCanvas.songIndex == -1, 5000);
    }
}
