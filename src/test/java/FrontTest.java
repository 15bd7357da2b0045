import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The front end (jobs 1-9): boot, sound prompt, title, main menu, options, help, about, exit,
 * more games. Each test brings the shared game to the screen it needs with the keys a user
 * would press.
 */
public class FrontTest {

    /** Runs boot (state 4) again from step 0, as a restart does, and waits for the sound prompt. */
    private static void toSoundPrompt() throws Exception {
        toMenu();
        // Step 0 is set before the state change so boot runs from the start, not from where it
        // last stopped.
        GameCanvas.subState = 0;
        MenuRenderer.setScreenState(4);
        assertTrue("boot reaches the sound prompt", Host.waitState(3, 20000));
    }

    /** Brings the game to the built main menu (state 6) from wherever it is. */
    private static void toMenu() throws Exception {
        Host.start();
        // Each round handles one screen and at most 40 rounds are tried. Row 0 holding text 3 and
        // a subState of at least 0 mean the rows are built; -1 makes the menu rebuild them.
        for (int i = 0; i < 40; i++) {
            int s = GameCanvas.gameState;
            if (s == 6 && Unit.confirmText == null && GameCanvas.subState >= 0 && GameCanvas.menuRowTextIds[0] == 3) {
                return;
            } else if (s == 0 || s == 4 || s == 6) {
                if (s == 6 && Unit.confirmText != null) {
                    // RIGHT then FIRE answers no, as in exitAsksYesOrNo, so the exit box closes
                    // and the game goes on.
                    key(Host.RIGHT);
                    key(Host.FIRE);
                }
                Host.frames(3);
            } else if (s == 3) {
                key(Host.RIGHT_SOFT);
            } else if (s == 5) {
                // After a restart the title passes on to the menu by itself.
                Host.frames(3);
                if (GameCanvas.gameState == 5)
                    key(Host.FIRE);
            } else if (s == 7) {
                Host.waitFor(new Host.Condition() {
                    public boolean holds() {
                        return GameCanvas.gameState != 7;
                    }
                }, 20000);
            } else if (s == 19) {
                // Row 3 is the last options row and FIRE on it returns to the menu; on any other
                // row DOWN moves toward it.
                key(GameCanvas.menuParams[0] == 3 ? Host.FIRE : Host.DOWN);
            } else if (s == 20 || s == 21) {
                key(Host.RIGHT_SOFT);
            } else if (s == 23) {
                // The link box is answered first so that RIGHT_SOFT afterwards leaves the screen.
                if (MenuRenderer.linkConfirmOpen) {
                    key(Host.RIGHT);
                    key(Host.FIRE);
                } else {
                    key(Host.RIGHT_SOFT);
                }
            } else {
                // In game: the game's own restart (quit to the title, phase 82).
                GameCanvas.restarting = true;
                GameCanvas.subState = 0;
                MenuRenderer.setScreenState(4);
                Host.waitFor(new Host.Condition() {
                    public boolean holds() {
                        return GameCanvas.gameState != 4;
                    }
                }, 20000);
            }
        }
        throw new AssertionError("main menu not reached, state " + GameCanvas.gameState);
    }

    /** Presses and releases a key, then lets the frame that reads the release finish. */
    private static void key(int code) throws Exception {
        Host.press(code);
        // press already waits for the release; this extra frame lets the game act on it.
        Host.frames(1);
    }

    /** From the main menu, moves to the row of menu action a and picks it. */
    private static void pick(int action) throws Exception {
        int row = -1;
        // Checks all seven rows. If an action appears twice, the last row holding it is chosen.
        for (int i = 0; i < 7; i++)
            if (GameCanvas.menuRowTextIds[i] == action)
                row = i;
        assertTrue("menu row " + action, row >= 0);
        while (GameCanvas.menuParams[0] != row)
            key(Host.DOWN);
        key(Host.FIRE);
    }

    @Test
    public void bootReachesTheSoundPrompt() throws Exception {
        toSoundPrompt();
        assertNotNull(GameCanvas.fontSprite);
        assertNotNull(GameCanvas.currentImage);
        assertEquals("Enable sound?", GLoftMMN.getString(0));
    }

    @Test
    public void soundPromptLeftTurnsSoundOnRightOff() throws Exception {
        toSoundPrompt();
        key(Host.LEFT_SOFT);
        assertTrue(GLoftMMN.soundEnabled);
        assertEquals(5, GameCanvas.gameState);
        // The prompt is reached again so the second answer starts from the same point as the
        // first.
        toSoundPrompt();
        key(Host.RIGHT_SOFT);
        assertFalse(GLoftMMN.soundEnabled);
        assertEquals(5, GameCanvas.gameState);
    }

    @Test
    public void titleLoadsItsMusicAndFireOpensTheMenu() throws Exception {
        toSoundPrompt();
        key(Host.RIGHT_SOFT);
        Host.frames(2);
        assertEquals(5, GameCanvas.gameState);
        assertNotNull("title music /19 entry 20", GLoftMMN.soundData[5]);
        key(Host.FIRE);
        Host.frames(2);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(3, GameCanvas.menuRowTextIds[0]);
    }

    @Test
    public void menuRowsFollowTheSaveAndTheAppProperties() throws Exception {
        toMenu();
        boolean saved = MenuRenderer.saveOrLoadGame(false, true, true);
        assertTrue(GameCanvas.appPropsValid);
        // Text 4 appears only when a save exists, so the menu has seven rows with a save and six
        // without.
        int[] want = saved ? new int[] {3, 4, 5, 7, 8, 9, 10} : new int[] {3, 5, 7, 8, 9, 10};
        for (int i = 0; i < want.length; i++)
            assertEquals(want[i], GameCanvas.menuRowTextIds[i]);
        // Without the app properties the More games row is hidden and the rows below still lead
        // to their own screens.
        GameCanvas.appPropsValid = false;
        try {
            // -1 makes the next frames rebuild the rows with the properties now marked invalid.
            GameCanvas.subState = -1;
            Host.frames(2);
            assertEquals(7, GameCanvas.menuRowTextIds[saved ? 2 : 1]);
            pick(7);
            assertEquals(19, GameCanvas.gameState);
        } finally {
            // The game is shared by all tests, so the flag is restored even when an assertion
            // fails.
            GameCanvas.appPropsValid = true;
        }
    }

    @Test
    public void optionsToggleSoundVibrationAndSavePrompt() throws Exception {
        toMenu();
        pick(7);
        assertEquals(19, GameCanvas.gameState);
        boolean sound = GLoftMMN.soundEnabled;
        int vibrate = GameCanvas.vibrateLevel, prompt = GameCanvas.difficultyLevel;
        key(Host.FIRE);
        assertEquals(!sound, GLoftMMN.soundEnabled);
        key(Host.DOWN);
        key(Host.FIRE);
        assertEquals((vibrate + 1) % 2, GameCanvas.vibrateLevel);
        key(Host.DOWN);
        key(Host.FIRE);
        // This setting has three values and wraps, so 2 goes back to 0.
        assertEquals((prompt + 1) % 3, GameCanvas.difficultyLevel);
        key(Host.DOWN);
        key(Host.FIRE);
        Host.frames(2);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void helpShowsTheTipsInTurn() throws Exception {
        toMenu();
        pick(8);
        Host.frames(2);
        assertEquals(21, GameCanvas.gameState);
        assertEquals(0, GameCanvas.subState);
        key(Host.LEFT_SOFT);
        // LEFT_SOFT steps through the tips and wraps after two, 0 to 1 to 0.
        assertEquals(1, GameCanvas.subState);
        key(Host.LEFT_SOFT);
        assertEquals(0, GameCanvas.subState);
        key(Host.RIGHT_SOFT);
        assertEquals(6, GameCanvas.gameState);
        assertEquals("New game", GLoftMMN.getString(3));
    }

    @Test
    public void aboutScrollsTheCreditsAndGoesBack() throws Exception {
        toMenu();
        pick(9);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 20 && GameCanvas.phase == 0;
            }
        }, 3000));
        assertEquals("About", GLoftMMN.getString(0));
        key(Host.RIGHT_SOFT);
        assertEquals(6, GameCanvas.gameState);
        assertEquals("New game", GLoftMMN.getString(3));
    }

    /**
     * 'No' closes the box and rebuilds the menu. 'Yes' calls destroyApp, which would end the one
     * game all tests share, so the test only checks that LEFT selects it; the end itself is seen
     * in MicroEmulator's window (the launcher comes back).
     */
    @Test
    public void exitAsksYesOrNo() throws Exception {
        toMenu();
        pick(10);
        assertEquals(GLoftMMN.getString(40), Unit.confirmText);
        // LEFT only moves the choice to yes (subState 1). FIRE is pressed only after RIGHT has
        // moved back to no, so destroyApp is never called.
        key(Host.LEFT);
        assertEquals(1, GameCanvas.subState);
        key(Host.RIGHT);
        key(Host.FIRE);
        Host.frames(2);
        assertNull(Unit.confirmText);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(3, GameCanvas.menuRowTextIds[0]);
        assertFalse(GLoftMMN.destroyed);
    }

    @Test
    public void moreGamesShowsOnePagePerPropertyAndGoesBack() throws Exception {
        toMenu();
        moreGames();
        // The descriptor gives three help pages and no links (all DEL or NO).
        assertEquals(0, GameCanvas.optionCount);
        assertEquals(3, GameCanvas.activeUrlCount);
        assertEquals(0, GameCanvas.subState);
        key(Host.RIGHT);
        assertEquals(1, GameCanvas.subState);
        // With three pages the second RIGHT from page 1 wraps to page 0.
        key(Host.RIGHT);
        key(Host.RIGHT);
        assertEquals("no link page", 0, GameCanvas.subState);
        key(Host.FIRE);
        assertTrue(MenuRenderer.linkConfirmOpen);
        key(Host.FIRE);
        assertFalse("no keeps the game", MenuRenderer.linkConfirmOpen);
        assertNull(GameCanvas.exitUrl);
        key(Host.RIGHT_SOFT);
        Host.frames(3);
        assertEquals(6, GameCanvas.gameState);
        // Opened again, the pages are counted afresh.
        moreGames();
        // Still 3 and not 6, so opening the screen again resets the count instead of adding to it.
        assertEquals(3, GameCanvas.activeUrlCount);
        key(Host.RIGHT_SOFT);
    }

    private static void moreGames() throws Exception {
        pick(5);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 23 && GameCanvas.phase == 71;
            }
        }, 5000));
    }
}
