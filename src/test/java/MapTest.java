import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Free play on the world of packs /1, /8, /11../17 (jobs 14-19), reached as a user reaches it:
 * New game, character creation, the scripted start on place 36, then place 1.
 * Uses from other packs: /9 rows for object kinds 0..5 (types 110..116), strings 120..125
 * (object names), 141+place (place names), /20 e0 (places 0,1,2,9,21,32 on the city map).
 * Place 1 (/13 e1): player start (3,5), sofa (3,3), fridge (1,5), computer (3,7), wall x=5 y=0..4,
 * exits to place 9 at (0,7) and to the city map at (11,5); screen areas at x 0 and 144.
 */
public class MapTest {

    /**
     * Digit keys by char code: 1 and 9 walk along x (-x, +x), 3 and 7 along y (-y, +y), as the
     * tests below use them.
     */
    static final int KEY1 = '1', KEY3 = '3', KEY7 = '7', KEY9 = '9';

    /**
     * Positions carry 8 fractional bits, 256 per tile: a position of 1408 is tile 5.
     */
    static int tileX() {
        return GameCanvas.units[0].position[0] >> 8;
    }

    static int tileY() {
        return GameCanvas.units[0].position[1] >> 8;
    }

    /** Free play on place 1 at its start point: travels there, then once more from place 1 itself. */
    static void atHomeStart() throws Exception {
        Host.play();
        // The first pass arrives from wherever the game was. The second reloads place 1 from place
        // 1, and the asserts below check the result of that second pass.
        for (int i = 0; i < 2; i++) {
            // what the travel menu does for an open place (GameCanvas phase 21)
            GameCanvas.currentPlace = 1;
            GameCanvas.nextPhase = 18;
            // The new phase is given a few frames to take effect before play is waited for.
            Host.frames(3);
            Host.play();
        }
        assertEquals(1, GameData.lastSelectedMap);
        assertEquals(3, tileX());
        assertEquals(5, tileY());
    }

    static void hold(int key, int frames) throws Exception {
        GameCanvas canvas = Host.start();
        canvas.keyPressed(key);
        Host.frames(frames);
        canvas.keyReleased(key);
        // The extra frames let the release be handled before the caller reads the position.
        Host.frames(3);
    }

    /** True when some pixel of the screen's rectangle is not black. */
    static boolean drawn(int x, int y, int w, int h) {
        return Host.ink(null, x, y, w, h) < w * h;
    }

    @Test
    public void walkingMovesSlidesAlongTheWallAndTheCameraFollows() throws Exception {
        atHomeStart();
        GameCanvas canvas = Host.start();
        // right goes +x -y, into the wall at x=5: the player slides up along it
        canvas.keyPressed(Host.RIGHT);
        // Every frame is checked, so a single frame spent inside a wall tile fails, not just the
        // end position.
        for (int i = 0; i < 40; i++) {
            Host.frames(1);
            assertTrue("inside the wall", !(tileX() == 5 && tileY() <= 4));
        }
        canvas.keyReleased(Host.RIGHT);
        // Column 4 with y below the start row 5 shows the player slid along the wall instead of
        // stopping at it.
        assertTrue("moved to " + tileX() + "," + tileY(), tileX() == 4 && tileY() < 3);
        atHomeStart();
        assertEquals(0, GameData.cameraX);
        hold(KEY9, 60); // diagonal key 9: +x along row 5 to the right screen area
        assertTrue("walked right", tileX() >= 9);
        // The camera is given 20 more frames to settle on the right screen area.
        Host.frames(20);
        assertEquals(144, GameData.cameraX);
    }

    @Test
    public void pointingPicksTheObjectInFrontAndShowsItsName() throws Exception {
        atHomeStart();
        hold(KEY3, 30); // -y towards the sofa at (3,3)
        assertEquals(5, GameData.targetEntity);
        Host.frames(10);
        assertTrue("hint " + GameData.lastMessage, GameData.lastMessage != null && GameData.lastMessage.indexOf("Sofa") >= 0);
    }

    @Test
    public void anExitTravelsToAnotherPlace() throws Exception {
        atHomeStart();
        hold(Host.LEFT, 40); // -x +y to the exit at (0,7)
        assertTrue("exit hovered", GameData.hoverEntity >= 0);
        Host.press(Host.FIRE);
        Host.frames(5);
        // FIRE on a hovered exit opens a list (phase 22) rather than travelling at once.
        assertEquals(22, GameCanvas.phase);
        Host.press(Host.FIRE); // first row: the place (9, open in the day)
        // The fade-in uncovers the new place from the left.
        assertTrue("uncovered on the left", Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // All three must hold at once: still fading (phase 19), at least 200 into it, and
                // the left 40-pixel strip no longer all black.
                return GameCanvas.phase == 19 && GameCanvas.phaseTime >= 200 && drawn(0, 40, 40, 140);
            }
        }, 10000));
        Host.play();
        assertEquals(9, GameData.lastSelectedMap);
    }

    @Test
    public void theCityMapMovesBetweenZonesAndTravelsAdvancingTheClock() throws Exception {
        atHomeStart();
        hold(KEY9, 60); // to the city-map exit at (11,5)
        Host.press(Host.FIRE);
        assertTrue(Host.waitState(15, 3000));
        Host.frames(5);
        // Zones are reached by keys: Right from 0 to 1, Left back, Down from 0 to 3, Right from 3
        // to 4.
        assertEquals(0, GameCanvas.subState); // place 1 is in zone 0
        Host.press(Host.RIGHT);
        assertEquals(1, GameCanvas.subState);
        Host.press(Host.LEFT);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        assertEquals(4, GameCanvas.subState);
        long before = GameData.gameTime;
        Host.press(Host.FIRE); // the zone's places: the lake (32)
        Host.frames(3);
        Host.press(Host.FIRE);
        Host.play();
        assertEquals(32, GameData.lastSelectedMap);
        // At 1000 per game minute, 90000 is at least an hour and a half of travel.
        assertTrue("travel time", GameData.gameTime - before >= 90000L);
    }

    @Test
    public void usingAnObjectChangesMoneyAndStats() throws Exception {
        atHomeStart();
        hold(KEY7, 30); // +y towards the computer at (3,7)
        assertEquals(8, GameData.targetEntity);
        Unit player = GameCanvas.units[0];
        int money = player.stats[35];
        int skill = player.stats[30];
        Host.press(Host.FIRE); // the action wheel
        Host.frames(3);
        assertEquals(3, GameCanvas.phase);
        Host.press(Host.UP); // first slot: work
        Host.press(Host.FIRE);
        assertTrue("level-up", Host.waitFor(() -> GameCanvas.phase == 8, 30000)); // the skill gain
        Host.frames(5);
        // After this FIRE only 5 frames pass, so the HUD must be back at once.
        Host.press(Host.FIRE); // closes it (phase 75): the HUD is drawn again at once
        Host.frames(5);
        assertTrue("clock", drawn(0, 0, 40, 20));
        assertTrue("MENU", drawn(0, 198, 20, 22));
        assertTrue("phone", drawn(140, 198, 20, 20));
        Host.play();
        // Work pays exactly $40, checked only after play resumes.
        assertEquals(money + 40, player.stats[35]);
        assertTrue("skill", player.stats[30] > skill);
    }

    @Test
    public void anActionCostingMoreThanTheMoneyIsRefused() throws Exception {
        atHomeStart();
        hold(KEY1, 30); // -x towards the fridge at (1,5)
        assertEquals(7, GameData.targetEntity);
        Unit player = GameCanvas.units[0];
        // addStat takes a change, not a value: from $50 this adds -48 and leaves exactly $2.
        player.addStat(35, 2 - player.stats[35]); // $2, eating costs $5
        Host.press(Host.FIRE);
        Host.frames(3);
        Host.press(Host.UP); // eat
        Host.press(Host.FIRE);
        assertTrue("refused", Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 17 && Unit.messageQueue.contains("Not enough money.");
            }
        }, 10000));
        // A refused action leaves the money untouched.
        assertEquals(2, player.stats[35]);
        // $12 covers the $5 meal.
        player.addStat(35, 10);
        Host.play();
        Host.press(Host.FIRE);
        Host.frames(3);
        Host.press(Host.UP); // eat, paid
        Host.press(Host.FIRE);
        Host.play();
        // the stat rows name the stat eating lowers by its stats-tab label (string 180 + stat)
        assertTrue(java.util.Arrays.asList(GameData.statLabels).contains("-Hunger#28"));
    }
}
