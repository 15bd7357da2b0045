import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 20-24: talking to characters (story talk, the social menu and its results), the friends
 * list and escorts, the journal, relationship levels and gifts, and story yes/no prompts.
 */
public class PeopleTest {

    static boolean free() {
        return GameCanvas.gameState == 8 && GameCanvas.phase == 0 && GameCanvas.nextPhase == -1
                && GameCanvas.sequenceState == 0 && Unit.queue.size() == 0 && Unit.milestoneKey == null
                && !GameData.fadePending;
    }

    /** Brings the game to free play from wherever it is, with the keys a user would press. */
    static void play() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000L;
        for (int calm = 0; calm < 10; calm = free() && (Unit.bestScore & 0x100) == 0 ? calm + 1 : 0) {
            int s = GameCanvas.gameState, p = GameCanvas.phase;
            assertTrue("free play not reached: state " + s + " phase " + p, System.currentTimeMillis() < end);
            if (s == 3 || s == 16)
                Host.press(Host.RIGHT_SOFT);
            else if (s == 17 && Unit.milestoneKey == null)
                Host.press(Host.LEFT_SOFT);
            else if (Unit.milestoneKey != null && s == 17)
                { Host.press(Host.LEFT); Host.press(Host.FIRE); }
            else if (Unit.milestoneKey != null)
                { Host.press(Host.RIGHT); Host.press(Host.FIRE); }
            else if (s == 5 || s == 6 || s == 8 && (p == 17 || p == 67 || p == 8 || p == 75 || p == 13 || p == 7))
                Host.press(Host.FIRE);
            else if (s == 8 && p == 22)
                { Host.press(Host.UP); Host.press(Host.FIRE); } // travel menu: back
            else if (s == 8 && (p == 3 || p == 4 || p == 16))
                Host.press(Host.RIGHT_SOFT);
            else if (s == 8 && p == 0 && (Unit.bestScore & 0x100) != 0)
                Host.press(Host.RIGHT_SOFT);
            else
                Host.frames(1);
        }
    }

    /** Holds a key (a digit: 1/3/7/9 walk along one map axis) until the player passes a coordinate. */
    static void walk(char key, int axis, int to) throws Exception {
        GameCanvas canvas = Host.start();
        canvas.keyPressed(key);
        boolean up = key == '7' || key == '9';
        int last = -1;
        for (int i = 0, still = 0; i < 400 && still < 15; i++) {
            Host.frames(1);
            int p = GameCanvas.units[0].position[axis];
            if (up ? p >= to : p <= to)
                break;
            still = p == last ? still + 1 : 0;
            last = p;
        }
        canvas.keyReleased(key);
        Host.frames(3);
    }

    static int[] at() {
        return GameCanvas.units[0].position;
    }

    /** From free play, travels to a place of zone 0 with the city map (pause menu, first row). */
    static void travel(int place) throws Exception {
        play();
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 15 && GameCanvas.phase == 30;
            }
        }, 10000));
        Host.frames(5);
        Host.press(Host.FIRE); // the zone of the current place
        Host.frames(5);
        for (int i = 0; i < 12 && GameCanvas.slotActions[GameCanvas.slotParams[0]] != 141 + place; i++)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        play();
        assertEquals(place, GameCanvas.pendingIndex);
    }

    /** Walks toward the tile in front of (below) a character until the game points at it. */
    static void approach(int index) throws Exception {
        Unit u = GameCanvas.units[index];
        int x = (u.position[0] & ~255) + 128, y = (u.position[1] & ~255) + 384;
        for (int i = 0; i < 6 && GameData.targetUnit != index; i++) {
            if (i == 2) { // blocked below it: try its left side
                x -= 256;
                y -= 256;
            }
            if (Math.abs(at()[0] - x) > 100)
                walk(at()[0] < x ? '9' : '1', 0, x);
            if (Math.abs(at()[1] - y) > 100)
                walk(at()[1] < y ? '7' : '3', 1, y);
        }
        assertEquals("at " + at()[0] + "," + at()[1] + " to " + x + "," + y + " place " + GameCanvas.pendingIndex, index, GameData.targetUnit);
    }

    /** Walks the player at place 1 up to the guide (units[4]) and presses FIRE. */
    static void talkToGuide() throws Exception {
        play();
        if (GameData.targetUnit != 4) {
            if (GameCanvas.pendingIndex != 1)
                travel(1);
            if (at()[0] < 1300) { // round the wall: down column 4
                walk('3', 1, 656);
                walk('9', 0, 1150);
                walk('7', 1, 1400);
            }
            approach(4);
        }
        Host.press(Host.FIRE);
    }

    /** Presses FIRE in the social menu and waits until the menu went one level down or the action started. */
    static void pick() throws Exception {
        Host.frames(8);
        final int depth = GameCanvas.selectionDepth;
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                int p = GameCanvas.phase;
                return p == 4 && GameCanvas.selectionDepth > depth || p == 16 || p != 4 && p != 34;
            }
        }, 8000));
    }

    /** Opens the social menu again with the character in front when the last action ended in play. */
    static void menu() throws Exception {
        if (GameCanvas.phase != 4) {
            play();
            Host.press(Host.FIRE);
        }
        waitPhase(4);
    }

    static void waitPhase(final int phase) throws Exception {
        assertTrue("phase " + phase + " (at " + GameCanvas.phase + ")", Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.phase == phase;
            }
        }, 8000));
    }

    /** In the social menu (phase 4), moves to slot 0..3 (up, left, right, down) and picks it. */
    static void choose(int slot) throws Exception {
        Host.frames(8);
        for (int i = 0; i < 50 && GameCanvas.uiActors[0].animIndex == 15; i++) Host.frames(1);
        if (slot != 0)
            Host.press(new int[] {0, Host.LEFT, Host.RIGHT, Host.DOWN}[slot]);
        pick();
    }

    /** Runs the social action chosen so far to its end (speech, stat rows, messages) and back to the menu or play. */
    static boolean sawReward;

    static void finish() throws Exception {
        for (int i = 0; i < 100 && GameCanvas.phase != 4 && GameCanvas.phase != 0 && GameCanvas.gameState == 8; i++) {
            Host.frames(2);
            int p = GameCanvas.phase;
            sawReward |= p == 8;
            if (p == 13 || p == 7 || p == 17 || p == 8 || p == 33)
                Host.press(Host.FIRE);
        }
    }

    @Test
    public void talkingRunsTheSocialMenuAndItsResult() throws Exception {
        talkToGuide();
        Unit npc = GameCanvas.units[4];
        waitPhase(4);
        choose(0); // talk
        assertEquals(1, GameCanvas.selectionDepth);
        int skill = GameCanvas.units[0].stats[19];
        int before = npc.stats[39];
        choose(0); // chat: condition 274 picks result 1 with reply 301
        waitPhase(13);
        assertEquals(GLoftMMN.getString(before >= 30 ? 300 : 301), Unit.speechText);
        finish();
        assertEquals(before + (before >= 30 ? 10 : 5), npc.stats[39]);
        assertEquals(skill + (before >= 30 ? 0 : 1), GameCanvas.units[0].stats[19]);
        // Back out level by level: into a category, up again, then out of the menu.
        choose(2);
        assertEquals(1, GameCanvas.selectionDepth);
        Host.frames(8);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameCanvas.selectionDepth);
        Host.frames(8);
        Host.press(Host.RIGHT_SOFT);
        waitPhase(0);
    }

    @Test
    public void addingAFriendAndAskingThemAlong() throws Exception {
        talkToGuide();
        Unit npc = GameCanvas.units[4];
        waitPhase(4);
        boolean was = GameLogic.isInParty(npc);
        choose(1); // friends
        choose(2); // add friend
        finish();
        assertTrue(GameLogic.isInParty(npc));
        if (!was) // accepted: the journal's friends tab opens
            assertTrue(GameCanvas.gameState == 16 && GameCanvas.phase == 27);
        play();
        Host.press(Host.FIRE);
        waitPhase(4);
        choose(1);
        choose(2); // again: already a friend
        Host.frames(10);
        assertEquals(GLoftMMN.getString(npc.stats[1]) + GLoftMMN.getString(433), Unit.queue.elementAt(0));
        finish();
        play();
        Host.press(Host.FIRE);
        waitPhase(4);
        choose(1);
        choose(0); // invite: the option list
        waitPhase(16);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // come along
        Host.frames(5);
        assertEquals(4, GameData.progress[26]);
        assertTrue(Unit.queue.contains(GLoftMMN.getString(871)));
        // The escort follows into the home places only: at place 9 they go home.
        travel(9);
        assertEquals(-1, GameData.progress[26]);
        travel(1);
    }

    @Test
    public void storyQuestionAsksYesOrNo() throws Exception {
        travel(9);
        assertEquals(9, GameCanvas.pendingIndex);
        int npc = 1;
        while (GameCanvas.units[npc] == null || BattleView.tileFlags(GameCanvas.units[npc].state[13]) != 18 || GameCanvas.units[npc].state[20] != 1)
            npc++;
        approach(npc);
        assertEquals(18, BattleView.tileFlags(GameCanvas.units[GameData.targetUnit].state[13]));
        int money = GameCanvas.units[0].stats[35];
        Host.press(Host.FIRE);
        for (int i = 0; i < 50 && GameCanvas.phase != 33 && GameCanvas.phase != 4; i++) {
            Host.frames(2);
            if (GameCanvas.phase == 17)
                Host.press(Host.FIRE);
        }
        if (GameData.progress[12] <= 0) { // the question is asked until it is answered yes
            assertEquals(33, GameCanvas.phase);
            assertEquals(GLoftMMN.getString(728), Unit.milestoneKey);
            Host.press(Host.LEFT); // yes
            Host.press(Host.FIRE);
            Host.frames(5);
            assertEquals(1, GameData.progress[12]);
            assertEquals(money - 10, GameCanvas.units[0].stats[35]);
            assertEquals(GLoftMMN.getString(750), Unit.queue.elementAt(0));
        }
    }

    @Test
    public void affectionRisesToPartnerGiftsAndBreakUps() throws Exception {
        talkToGuide();
        Unit npc = GameCanvas.units[4];
        Unit player = GameCanvas.units[0];
        int close = player.stats[36], partners = player.stats[37], breakups = player.stats[38];
        boolean wasClose = npc.stats[39] >= 50;
        sawReward = false;
        for (int i = 0; i < 15 && npc.stats[39] < 100; i++) {
            menu();
            choose(2); // romance
            choose(0); // flirt: +10
            finish();
        }
        assertEquals(100, npc.stats[39]);
        if (!wasClose) {
            assertEquals(close + 1, player.stats[36]); // level 287: close
            assertTrue("gift at level 288", sawReward);
        }
        menu();
        choose(2);
        choose(2); // ask out
        finish();
        assertTrue(npc.stats[42] > 0);
        assertEquals(partners + 1, player.stats[37]);
        menu();
        choose(2);
        choose(3); // break up
        finish();
        assertEquals(0, npc.stats[42]);
        assertEquals(breakups + 1, player.stats[38]);
        play();
    }

    @Test
    public void journalShowsGoalStatsAndFriends() throws Exception {
        play();
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitState(16, 5000));
        waitPhase(24);
        Host.frames(5);
        Host.press(Host.RIGHT);
        waitPhase(26);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        waitPhase(27);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitState(8, 5000));
        play();
    }
}
