/*
 * Drives the game through the Host key simulator to check the pause menu, saving to the phone's
 * record store and continuing a save from the main menu. pauseRow opens the pause menu and moves
 * its cursor, and choose confirms a row and waits for the phase it leads to; the tests chain these
 * with raw key presses. The save test reads the stored record back directly, then quits with a
 * second save, zeroes the clock and continues, comparing a snapshot of place, position, clock,
 * stats, story variables and friends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 33, 5 (in game), 32, 34 and 11: the pause menu, saving into the phone's record store,
 * quitting to the main menu and continuing the saved game.
 */
public class SaveTest {

    /** Opens the pause menu with the left soft key and moves its cursor down to the row. */
    static void pauseRow(int row) throws Exception {
        Host.press(Host.LEFT_SOFT);
        // Sub-state 0 must be reached too, so the cursor only moves once the menu has settled.
        assertTrue("pause menu", Host.waitFor(() -> GameCanvas.phase == 32 && GameCanvas.subState == 0, 3000));
        for (int i = 0; i < row; i++)
            Host.press(Host.DOWN);
        // menuParams[0] is the cursor row, so this checks that each DOWN moved exactly one row
        // from row 0.
        assertEquals(row, GameCanvas.menuParams[0]);
    }

    /**
     * Fails with the expected phase in its message if FIRE does not reach it within 3 seconds.
     */
    static void choose(int phase) throws Exception {
        Host.press(Host.FIRE);
        assertTrue("phase " + phase, Host.waitFor(() -> GameCanvas.phase == phase, 3000));
    }

    @Test
    public void thePauseMenuRowsLeadWhereTheySayAndComeBackWhenShownAgain() throws Exception {
        Host.play();
        pauseRow(2);
        assertArrayEquals(new int[] {400, 792, 889, 794, 795, 0}, java.util.Arrays.copyOf(GameCanvas.menuRowTextIds, 6));
        choose(73); // options: the front end's rows
        assertArrayEquals(new int[] {891, 892, 893, 899}, java.util.Arrays.copyOf(GameCanvas.menuRowTextIds, 4));
        Host.press(Host.DOWN);
        int vibration = GameCanvas.vibrateLevel;
        Host.press(Host.FIRE);
        // The level flips between 0 and 1, e.g. 1 becomes 1 - 1 = 0; the second FIRE flips it back
        // for the other tests.
        assertEquals("vibration toggles", 1 - vibration, GameCanvas.vibrateLevel);
        Host.press(Host.FIRE);
        Host.press(Host.UP);
        Host.press(Host.UP);
        choose(32); // back
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        choose(74); // exit: asks first; no keeps the game
        choose(32);
        Host.press(Host.DOWN);
        choose(0); // resume
        GameCanvas canvas = Host.start();
        // Hiding and reshowing the canvas during play must reopen the pause menu by itself.
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue("paused on show", Host.waitFor(() -> GameCanvas.phase == 32 && GameCanvas.subState == 0, 3000));
        assertEquals("cursor on resume", 5, GameCanvas.menuParams[0]);
        choose(0);
        pauseRow(0);
        Host.press(Host.FIRE);
        // Row 0 leads to game state 15, the city map.
        assertTrue("city map", Host.waitState(15, 3000));
        Host.play();
    }

    @Test
    public void aSaveMadeInPlayComesBackWithContinueAfterQuittingToTheMainMenu() throws Exception {
        Host.play();
        Unit player = GameCanvas.units[0];
        player.addStat(35, 7); // earned, and a story variable set, as a service does
        GameLogic.setStateVar(30, 1);
        Host.play();
        pauseRow(1);
        choose(35);
        Host.press(Host.FIRE); // yes
        assertTrue("saved", Host.waitFor(() -> GameCanvas.phase == 0, 3000));
        // false opens the existing store without creating one; the first enumerated record is the
        // save.
        RecordStore store = RecordStore.openRecordStore("MiamiNights0", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals("record", 3982, record.length);
        // The money stat is read back as an int at byte offset 57 of the record.
        assertEquals("money in the record", player.stats[35], MenuRenderer.readInt(record, 57));
        // The live money now differs from the record, so continuing only matches the snapshot if
        // the quit prompt's save runs.
        player.addStat(35, 3);
        Host.play();

        pauseRow(3);
        int place = GameCanvas.currentPlace;
        int[] position = player.position.clone();
        long clock = GameData.gameTime;
        int[] stats = player.stats.clone();
        byte[] vars = GameData.progress.clone();
        String friends = friends();
        choose(74);
        Host.press(Host.LEFT);
        choose(81);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE); // save first? yes
        // Up to 10 seconds, since this path saves and then leaves the game.
        assertTrue("main menu", Host.waitState(6, 10000));
        assertTrue(Host.waitFor(() -> GameCanvas.subState == 0, 3000));
        assertEquals("continue offered", 4, GameCanvas.menuRowTextIds[1]);
        GameData.gameTime = 0; // the clock as a phone started afresh has it
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.play();

        player = GameCanvas.units[0];
        assertEquals("place", place, GameCanvas.currentPlace);
        assertArrayEquals("position", position, player.position);
        // At 1000 units a game minute, the loaded clock must lie within 600 game minutes after the
        // snapshot, which a clock left at zero fails.
        assertTrue("clock", GameData.gameTime >= clock && GameData.gameTime < clock + 600000L);
        assertEquals("money", stats[35], player.stats[35]);
        for (int i = 0; i < stats.length; i++)
            if (i != 35)
                assertEquals("stat " + i, (byte) stats[i], (byte) player.stats[i]);
        // Taking the live hour excludes it from the comparison.
        vars[2] = GameData.progress[2]; // the hour runs on
        assertArrayEquals("story variables", vars, GameData.progress);
        assertEquals("friends", friends, friends());
    }

    /** The characters met, with their affection. */
    static String friends() {
        // Unit 0 is the player and is skipped; only units with keptLocation set count, e.g. "3:12
        // 7:40 ".
        StringBuffer b = new StringBuffer();
        for (int i = 1; i < GameCanvas.units.length; i++)
            if (GameCanvas.units[i] != null && GameCanvas.units[i].keptLocation != null)
                b.append(i).append(':').append(GameCanvas.units[i].stats[39]).append(' ');
        return b.toString();
    }

    @Test
    public void theMidnightPromptOffersTheSave() throws Exception {
        Host.play();
        pauseRow(2);
        choose(73);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        // Each FIRE steps this setting; at most three presses, stopping once it reaches 2.
        for (int i = 0; i < 3 && GameCanvas.difficultyLevel != 2; i++)
            Host.press(Host.FIRE); // save prompt: at midnight
        assertEquals(2, GameCanvas.difficultyLevel);
        Host.press(Host.DOWN);
        choose(32);
        Host.press(Host.UP);
        choose(0);
        // Rounds gameTime down to a whole day of 1440000 units, then adds 1439500, e.g. 3000000
        // becomes 2880000 + 1439500 = 4319500.
        GameData.gameTime = GameData.gameTime / 1440000L * 1440000L + 1439500L; // 23:59:30
        long end = System.currentTimeMillis() + 8000L;
        // Polls for up to 8 seconds, dismissing message boxes on the way and otherwise advancing
        // one frame.
        while (GameCanvas.phase != 76 && System.currentTimeMillis() < end)
            if (GameCanvas.phase == 17)
                Host.press(Host.FIRE); // the night's own messages first
            else
                Host.frames(1);
        assertEquals("prompt", 76, GameCanvas.phase);
        Host.frames(5);
        Host.press(Host.LEFT);
        choose(35); // yes: the save's own confirmation
        // RIGHT picks the other answer, which returns to play.
        Host.press(Host.RIGHT);
        choose(0);
    }
}
