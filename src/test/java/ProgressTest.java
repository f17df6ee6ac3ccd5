/*
 * Finishes levels and checks the bonus tally, the saved progress and the high score table.
 * finishGame sets levelIndex to 8 and calls Sprite.instantCheat, then steps through states 14 and
 * 20 and play at levelIndex 9, waiting up to 90 seconds for the table, state 8. Saved progress is
 * read back with GameCanvas.loadProgress into progressBuf.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest
{
    @Test
    public void finishedLevelTalliesTheBonusAndSavesProgress()
    {
        Game.play();
        // From (330, 250), a short step right ends the first level in state 13, and the bonus
        // screen, state 14, follows.
        Sprite.hero.posX = 330 << 8;
        Sprite.hero.posY = 250 << 8;
        Game.hold('6', 4);
        Game.waitFor(() -> GameCanvas.gameState == 13, 3000);
        Game.waitFor(() -> GameCanvas.gameState == 14, 20000);
        // The bonus is counted into the score until it reaches 0, so the final score must equal
        // the sum taken when the screen opened.
        int total = Sprite.score + Sprite.bonus;
        assertTrue(Sprite.bonus > 0);
        Game.waitFor(() -> Sprite.bonus == 0, 20000);
        assertEquals(total, Sprite.score);
        Game.frames(40);
        Game.press(Game.FIRE);
        assertEquals(18, GameCanvas.gameState);
        assertEquals(1, GameCanvas.levelIndex);

        // Progress keeps the level at byte 0 and the score as two 16-bit halves at bytes 2 and 4.
        // For example, 70000 reads back as 1 << 16 plus 4464.
        java.util.Arrays.fill(GameCanvas.progressBuf, (byte)0);
        GameCanvas.loadProgress(false, false);
        assertEquals(1, GameCanvas.progressBuf[0]);
        assertEquals(total, (GameCanvas.readU16(GameCanvas.progressBuf, 2) << 16) + GameCanvas.readU16(GameCanvas.progressBuf, 4));

        // Back on the main menu, item 1 now leads into level 1 with the saved score.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> GameCanvas.gameState == 3, 5000);
        Game.choose(1);
        assertEquals(18, GameCanvas.gameState);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.gameState == 4, 30000);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(total, Sprite.score);
    }

    @Test
    public void lastLevelEndsInTheCreditsAndTheHighScoreTable()
    {
        finishGame(30000);
        // A score of 30000 must take rank 0 in the table, stored with the name Aaa while it is
        // still being edited.
        assertTrue(GameCanvas.scoreEditing);
        assertEquals(0, GameCanvas.bestRank);
        assertEquals(Sprite.score, GameCanvas.readU16(GameCanvas.scoreTable, 2));
        assertEquals("Aaa", new String(GameCanvas.scoreTable, 4, 3));
        GameCanvas.loadProgress(false, false);
        assertEquals("the saved progress keeps no name", 0, GameCanvas.progressBuf[6]);

        byte[] table = GameCanvas.scoreTable.clone();
        java.util.Arrays.fill(GameCanvas.scoreTable, (byte)0);
        // updateHighScores(false) must bring back from the store the table that was saved.
        GameCanvas.updateHighScores(false);
        assertEquals(java.util.Arrays.toString(table), java.util.Arrays.toString(GameCanvas.scoreTable));

        // a second, higher game goes on top: the rows below move down one and the sixth drops out
        finishGame(40000);
        // Rows are 10 bytes each, so the old bytes 0 to 49 must reappear at bytes 10 to 59.
        assertEquals(0, GameCanvas.bestRank);
        assertEquals(Sprite.score, GameCanvas.readU16(GameCanvas.scoreTable, 2));
        assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOfRange(table, 0, 50)),
                java.util.Arrays.toString(java.util.Arrays.copyOfRange(GameCanvas.scoreTable, 10, 60)));
    }

    // A new game's last level with the given score, through the bonus screen, the ending and the credits to the table.
    private static void finishGame(int score)
    {
        Game.play();
        GameCanvas.levelIndex = 8;
        Sprite.score = score;
        Sprite.instantCheat();
        Game.waitFor(() -> GameCanvas.gameState == 14, 20000);
        Game.press(Game.FIRE);
        Game.frames(40);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.gameState == 20, 5000);
        Game.frames(25);
        Game.press(Game.FIRE);
        Game.waitFor(() -> (GameCanvas.gameState == 4) && (GameCanvas.levelIndex == 9), 30000);
        Game.waitFor(() -> GameCanvas.gameState == 8, 90000);
    }
}
