import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it by keys.
final class Game
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int STAR = 42;

    static void start()
    {
        if (BIA.game == null)
            Headless.main(new String[] { "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "BIA" });

        waitFor(() -> (GameCanvas.gameState == 1 && GameCanvas.loadStep == 4) || (GameCanvas.gameState > 2), 60000);
    }

    static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + GameCanvas.gameState);

            frames(1);
        }
    }

    static void frames(int count)
    {
        int target = GameCanvas.frameCounter + count;
        long end = System.currentTimeMillis() + 200L * count + 2000L;

        while ((GameCanvas.frameCounter < target) && (System.currentTimeMillis() < end))
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                throw new AssertionError(ex);
            }
        }
    }

    static void press(int key)
    {
        BIA.game.keyPressed(key);
        frames(2);
        BIA.game.keyReleased(key);
        frames(2);
    }

    static void digit(int digit)
    {
        press('0' + digit);
    }

    static void choose(int item)
    {
        while (GameCanvas.menuSelection != item)
            digit(6);

        press(FIRE);
    }

    static void hold(int key, int count)
    {
        BIA.game.keyPressed(key);
        frames(count);
        BIA.game.keyReleased(key);
        frames(2);
    }

    // A new game's first level, from the main menu through the intro and the loading screen.
    static void newGame()
    {
        menu();
        GameCanvas.levelIndex = 0;
        choose(0);
        press(RIGHT_SOFT);
        waitFor(() -> GameCanvas.gameState == 18, 5000);
        press(FIRE);
        waitFor(() -> (GameCanvas.gameState == 4) && GameCanvas.inputEnabled, 30000);
    }

    // The same, past the teaching message at the start, which a move key ends.
    static void play()
    {
        newGame();
        waitFor(() -> GameCanvas.msgFlags != 0, 5000);
        press('8');
        waitFor(() -> GameCanvas.msgCount == 0, 3000);
    }

    // The main menu, answering the sound prompt with no sound if it is still open.
    static void menu()
    {
        start();

        if (GameCanvas.gameState == 1)
            press(LEFT_SOFT);
        else if (GameCanvas.gameState != 3)
        {
            waitFor(() -> GameCanvas.inputEnabled, 10000);
            GameCanvas.gameState = 19;
        }

        waitFor(() -> GameCanvas.gameState == 3, 5000);
        frames(2);
    }
}
