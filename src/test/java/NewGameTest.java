import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game: loading (state 7), character creation (17), the opening choice (8/67) and the scripted
 * start that ends in free play at place 1.
 */
public class NewGameTest {

    /** From wherever the game is, starts the new-game loading and waits for character creation. */
    static void toCreation() throws Exception {
        Host.start();
        // Waits up to 20 s for the game to leave states 0 and 4. Whether it reached creation is
        // asserted below, not here.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState != 0 && GameCanvas.gameState != 4;
            }
        }, 20000);
        // Any other state, such as a game already in play, starts new-game loading directly.
        // continueMode is cleared so the load does not resume a saved game.
        if (GameCanvas.gameState != 17) {
            GameData.continueMode = false;
            GameCanvas.subState = 0;
            MenuRenderer.setScreenState(7);
        }
        assertTrue("character creation", Host.waitState(17, 15000));
        Host.frames(3);
    }

    /** Finishes character creation (left soft key, yes) and picks the third opening choice. */
    static void chooseOpening() throws Exception {
        toCreation();
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 8 && GameCanvas.phase == 67;
            }
        }, 5000));
        // DOWN twice from the first row selects the third choice, and
        // openingChoiceIsStoredInTheStoryVariables expects 2 for it.
        Host.frames(2);
        Host.press(Host.FIRE);
        int first = barRow();
        Host.press(Host.DOWN);
        assertTrue("the cursor bar moves down a row", barRow() > first);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    /** The top row of the choice screen's cursor bar, read from the screen buffer. */
    static int barRow() {
        int[] column = new int[GameData.bufferHeight];
        // With scan size 1, each pixel of column 30 lands at column[y], top to bottom.
        GameData.bufferImage.getRGB(column, 0, 1, 30, 0, 1, column.length);
        for (int y = 0; y < column.length; y++)
            if ((column[y] & 0xffffff) == 16545380)
                return y;
        // -1 when no row of the column has the bar's colour.
        return -1;
    }

    static void key(char c) throws Exception {
        GameCanvas canvas = Host.start();
        canvas.keyPressed(c);
        Host.frames(2);
        canvas.keyReleased(c);
        Host.frames(2);
    }

    @Test
    public void loadingReachesCharacterCreationWithTheTablesLoaded() throws Exception {
        toCreation();
        assertEquals(46, Unit.statCount);
        assertTrue("object actions", GameData.entityActionRowCount >= 2);
        assertEquals(32, GameData.progress.length);
        assertNotNull(GameCanvas.spriteGrid[1][5]);
        assertNotNull(GameCanvas.units[0]);
    }

    @Test
    public void creationChangesTheLookAndTheNameEditorCommitsLetters() throws Exception {
        toCreation();
        Unit player = GameCanvas.units[0];
        // subState is the selected creation row. Row 3 is the one whose Right changes stats[4].
        while (GameCanvas.subState != 3)
            Host.press(Host.DOWN);
        int hair = player.stats[4];
        Host.press(Host.RIGHT);
        assertTrue("hair style changed", player.stats[4] != hair);

        while (GameCanvas.subState != 1)
            Host.press(Host.UP);
        Host.press(Host.FIRE);
        // FIRE on row 1 opens the name editor, subState 63.
        assertEquals(63, GameCanvas.subState);
        // The right soft key deletes a letter; the same string removes a friend.
        assertEquals("Delete", GLoftMMN.getString(908));
        // Phone multi-tap: 2 twice gives B, and 3 once gives D.
        key('2');
        key('2');
        key('3');
        // A real-time pause, not frames, lets the pending letter commit before the name is read.
        Thread.sleep(1200);
        Host.frames(2);
        assertTrue(GameCanvas.typedName, GameCanvas.typedName.startsWith("BD-"));
        Host.press(Host.LEFT_SOFT);
        // Two letters are too short: the default name comes back. OK closes only the editor.
        assertEquals(GLoftMMN.getString(player.stats[0] == 0 ? 402 : 417), GameCanvas.playerName);
        assertNull("finish box", Unit.confirmText);

        // A name confirmed with FIRE keeps the look chosen on the rows.
        String look = java.util.Arrays.toString(player.stats);
        Host.press(Host.FIRE);
        // One press per key gives each key's first letter: 2, 3, 4 spell ADG.
        key('2');
        key('3');
        key('4');
        Host.press(Host.FIRE);
        assertEquals("ADG", GameCanvas.playerName);
        assertEquals(look, java.util.Arrays.toString(player.stats));
    }

    @Test
    public void openingChoiceIsStoredInTheStoryVariables() throws Exception {
        // As a game played until late leaves the clock.
        GameData.gameTime = 5000000L;
        chooseOpening();
        Host.frames(2);
        assertEquals(2, GameData.progress[29]);
        // Then place 36 (the opening scene) loads.
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 20 && GameCanvas.currentPlace == 36;
            }
        }, 5000));
        // The new game resets the clock, and the intro timer counts from the new one.
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.phase != 20;
            }
        }, 20000));
        // 540333 allows at most 333 over 09:00 (540000); the 5000000 set above would be far past
        // it.
        assertTrue("intro timer at " + Unit.eventTimes[1], Unit.eventTimes[1] <= 540333L);
    }

    @Test
    public void scriptedStartEndsInFreePlayAtPlaceOne() throws Exception {
        chooseOpening();
        boolean free = false;
        // This allows up to 1000 frames, with FIRE dismissing each message box (phase 17) along
        // the way.
        for (int i = 0; i < 200 && !free; i++) {
            Host.frames(5);
            if (GameCanvas.phase == 17)
                Host.press(Host.FIRE);
            free = GameCanvas.phase == 0 && GameCanvas.currentPlace == 1 && GameCanvas.sequenceState == 0;
        }
        assertTrue("free play at place 1", free);
        // The clock counts 1000 per game minute: 09:00 is 540000.
        assertEquals(9, GameData.gameTime / 60000L);
        assertEquals(50, GameCanvas.units[0].stats[35]);
        // the load freed what the body part sets keep only for loading (their frames) and built
        // the guide's portrait from them; the costume's slot 0 images stay
        FrameSet hair = GameCanvas.spriteGrid[GameCanvas.units[0].stats[0]][5];
        assertTrue(hair.animData == null && hair.images[0] != null && Unit.icons[3] != null);
        assertTrue("tutorial message", Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 17 && Unit.messageQueue.size() > 0;
            }
        }, 5000));
        assertEquals(GLoftMMN.getString(847), Unit.messageQueue.elementAt(0));
    }
}
