import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 20-24: talking to characters (story talk, the social menu and its results), the friends
 * list and escorts, the journal, relationship levels and gifts, and story yes/no prompts.
 */
public class PeopleTest {

    /** Holds a key (a digit: 1/3/7/9 walk along one map axis) until the player passes a coordinate. */
    static void walk(char key, int axis, int to) throws Exception {
        GameCanvas canvas = Host.start();
        canvas.keyPressed(key);
        // Keys 7 and 9 raise the coordinate and 1 and 3 lower it, so the stop test faces the right
        // way.
        boolean up = key == '7' || key == '9';
        int last = -1;
        // The walk stops at the target, after 15 frames without movement (blocked), or after 400
        // frames.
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

    /** From free play, travels to a place of zone 0 with the city map and plays on there. */
    static void travel(int place) throws Exception {
        go(place);
        Host.play();
        assertEquals(place, GameCanvas.currentPlace);
    }

    /** From free play, picks a place of zone 0 on the city map (pause menu, first row). */
    static void go(int place) throws Exception {
        Host.play();
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> GameCanvas.gameState == 15 && GameCanvas.phase == 30, 10000));
        Host.frames(5);
        // To the place's zone: Right runs through zones 0, 1, 2, 5, 6; Down from 0 goes to 3, Right from 3 to 4.
        int zone = Unit.placeZones[place];
        // At most 8 presses, so an unreachable zone cannot loop forever.
        for (int i = 0; i < 8 && GameCanvas.subState != zone; i++)
            Host.press(zone >= 3 && zone <= 4 && GameCanvas.subState == 0 ? Host.DOWN : Host.RIGHT);
        Host.press(Host.FIRE);
        Host.frames(5);
        // Place names are string 141 + place: place 9's row shows string 150.
        for (int i = 0; i < 12 && GameCanvas.menuRowTextIds[GameCanvas.menuParams[0]] != 141 + place; i++)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    /** Walks toward the tile in front of (below) a character until the game points at it. */
    static void approach(int index) throws Exception {
        Unit u = GameCanvas.units[index];
        // Clearing the low 8 bits gives the tile origin. Adding 128 aims at the tile's centre, and
        // 384 the centre of the tile below. Position (1300, 1300) gives (1408, 1664), tile (5, 6).
        int x = (u.position[0] & ~255) + 128, y = (u.position[1] & ~255) + 384;
        for (int i = 0; i < 6 && GameData.targetUnit != index; i++) {
            // Adding (-256, -256) to the spot below gives the tile left of the character, on its
            // row.
            if (i == 2) { // blocked below it: try its left side
                x -= 256;
                y -= 256;
            }
            // A tolerance of 100 is under half a tile (128), so the player ends on the aimed tile.
            if (Math.abs(at()[0] - x) > 100)
                walk(at()[0] < x ? '9' : '1', 0, x);
            if (Math.abs(at()[1] - y) > 100)
                walk(at()[1] < y ? '7' : '3', 1, y);
        }
        assertEquals("at " + at()[0] + "," + at()[1] + " to " + x + "," + y + " place " + GameCanvas.currentPlace, index, GameData.targetUnit);
    }

    /** Walks the player at place 1 up to the guide (units[4]) and presses FIRE. */
    static void talkToGuide() throws Exception {
        Host.play();
        // If the guide is already pointed at, the walk is skipped.
        if (GameData.targetUnit != 4) {
            MapTest.atHomeStart(); // from the start point, past the neighbour
            roundTheWall();
            approach(4);
        }
        Host.press(Host.FIRE);
    }

    /** At home, from the left of the wall to its right: down column 4. */
    static void roundTheWall() throws Exception {
        // Only when left of x 1300; tile 5 starts at 1280. The targets are tiles 2 (656), 4 (1150)
        // and 5 (1400).
        if (at()[0] < 1300) {
            walk('3', 1, 656);
            walk('9', 0, 1150);
            walk('7', 1, 1400);
        }
    }

    /** Walks the player at home (place 1) up to the neighbour (profile 3, a generic NPC), presses FIRE and returns the index. */
    static int talkToNeighbour() throws Exception {
        MapTest.atHomeStart(); // from the start point, whatever stands between
        int n = 1;
        // The neighbour is the first unit whose state[13] is 3.
        while (GameCanvas.units[n] == null || GameCanvas.units[n].state[13] != 3)
            n++;
        if (GameData.targetUnit != n) {
            roundTheWall();
            approach(n);
        }
        Host.press(Host.FIRE);
        return n;
    }

    /** Presses FIRE in the social menu and waits until the menu went one level down or the action started. */
    static void pick() throws Exception {
        Host.frames(8);
        // Captured by the lambda, so it must be final.
        final int depth = GameCanvas.selectionDepth;
        Host.press(Host.FIRE);
        assertTrue(Host.waitFor(() -> {
            int p = GameCanvas.phase;
            // && binds first: a deeper menu level, the option list (16), or any phase other than 4
            // and 34.
            return p == 4 && GameCanvas.selectionDepth > depth || p == 16 || p != 4 && p != 34;
        }, 8000));
    }

    /** Opens the social menu again with the character in front when the last action ended in play. */
    static void menu() throws Exception {
        if (GameCanvas.phase != 4) {
            Host.play();
            Host.press(Host.FIRE);
        }
        waitPhase(4);
    }

    static void waitPhase(final int phase) throws Exception {
        assertTrue("phase " + phase + " (at " + GameCanvas.phase + ")", Host.waitFor(() -> GameCanvas.phase == phase, 8000));
    }

    /** In the social menu (phase 4), moves to slot 0..3 (up, left, right, down) and picks it. */
    static void choose(int slot) throws Exception {
        Host.frames(8);
        // Waits up to 50 frames while the first menu actor still shows animation 15, before any
        // key is sent.
        for (int i = 0; i < 50 && GameCanvas.uiActors[0].animIndex == 15; i++) Host.frames(1);
        if (slot != 0)
            Host.press(new int[] {0, Host.LEFT, Host.RIGHT, Host.DOWN}[slot]);
        pick();
    }

    /** Runs the social action chosen so far to its end (speech, stat rows, messages) and back to the menu or play. */
    static boolean sawReward;

    static void finish() throws Exception {
        // Up to 100 rounds; it stops at the menu (4), at play (0), or when gameState leaves 8.
        for (int i = 0; i < 100 && GameCanvas.phase != 4 && GameCanvas.phase != 0 && GameCanvas.gameState == 8; i++) {
            Host.frames(2);
            int p = GameCanvas.phase;
            sawReward |= p == 8;
            Unit player = GameCanvas.units[0];
            if (p == 8 && Unit.rewardType > 0) // shown in a gift bottom: the save keeps its colour
                assertEquals((byte) player.stats[9], GameLogic.getCell(-1, player.stats[8]));
            // FIRE advances each of these phases; any other phase is left to run.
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
        // The reply depends on the affection (stats[39]) read before the chat: 30 or more gives
        // 300.
        assertEquals(GLoftMMN.getString(before >= 30 ? 300 : 301), Unit.replyText);
        // The first FIRE shows the reply whole, the second closes it.
        Host.press(Host.FIRE);
        assertEquals(13, GameCanvas.phase);
        // The bubble sits 76 pixels lower while the player stands high on the screen.
        int top = GameCanvas.actors[0].y >> 8 < 165 && GameData.progress[0] >= 1 ? 125 : 49;
        assertTrue("the whole reply", Host.ink(null, 6, top, 160, 40) > 0);
        Host.press(Host.FIRE);
        assertTrue(GameCanvas.phase != 13);
        finish();
        // Affection rises 10 from 30 up and 5 below it. The skill (stats[19]) gains only below 30.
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
        // A not-equal term gives its own result: condition 2 (false in the data) made the last
        // term of "0 == 0", "0 != 0" is still false.
        byte[] scripts = Unit.opTable;
        byte[] copy = new byte[scripts.length + 9];
        System.arraycopy(scripts, 0, copy, 0, scripts.length);
        System.arraycopy(new byte[] {16, -1, -1, 6, 2, 2, 5, 2, 2}, 0, copy, scripts.length, 9);
        // Bytes 6 and 7 point at the appended bytes, low byte first: a 1000-byte table gives 0xE8
        // then 0x03.
        copy[6] = (byte) scripts.length;
        copy[7] = (byte) (scripts.length >> 8);
        Unit.opTable = copy;
        boolean result = GameLogic.evalCondition(2, null, false);
        // The shared table is restored before the assert, so a failing check cannot leave it
        // patched.
        Unit.opTable = scripts;
        assertFalse("0 != 0", result);
    }

    @Test
    public void addingAFriendAndAskingThemAlong() throws Exception {
        talkToGuide(); // the guide refuses (/4 e4 condition 277): the game keeps units[4] for good
        waitPhase(4);
        choose(1);
        choose(2);
        waitPhase(13);
        assertEquals(GLoftMMN.getString(304), Unit.replyText);
        finish();
        assertTrue(!GameLogic.isInParty(GameCanvas.units[4]));
        int n = talkToNeighbour();
        Unit npc = GameCanvas.units[n];
        waitPhase(4);
        boolean was = GameLogic.isInParty(npc);
        choose(1); // friends
        choose(2); // add friend
        finish();
        assertTrue(GameLogic.isInParty(npc));
        if (!was) // accepted: the journal's friends tab opens
            assertTrue(GameCanvas.gameState == 16 && GameCanvas.phase == 27);
        Host.play();
        Host.press(Host.FIRE);
        waitPhase(4);
        choose(1);
        choose(2); // again: already a friend
        Host.frames(10);
        assertEquals(GLoftMMN.getString(npc.stats[1]) + GLoftMMN.getString(433), Unit.messageQueue.elementAt(0));
        finish();
        Host.play();
        // Nine friends who count (on a tile with no flag) fill the list: message 432.
        int[] kept = (int[]) Unit.partySlots.clone();
        for (int i = 0; i < 25; i++)
            Unit.partySlots[i] = i < 9 ? 4 : 0;
        Host.press(Host.FIRE);
        waitPhase(4);
        choose(1);
        choose(2);
        Host.frames(10);
        assertEquals(GLoftMMN.getString(432), Unit.messageQueue.elementAt(0));
        assertTrue(!GameLogic.isInParty(npc));
        finish();
        assertTrue(GameCanvas.gameState == 16 && GameCanvas.phase == 27); // the friends tab, to make room
        System.arraycopy(kept, 0, Unit.partySlots, 0, 25);
        Host.play();
        Host.press(Host.FIRE);
        waitPhase(4);
        choose(1);
        choose(0); // invite: the option list
        waitPhase(16);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // come along
        Host.frames(5);
        // progress[26] holds the escort's unit index; -1 once they leave.
        assertEquals(n, GameData.progress[26]);
        assertTrue(Unit.messageQueue.contains(GLoftMMN.getString(871)));
        // The escort follows into the home places only: at place 9 they go home.
        go(9);
        // Final so the lambda can capture it.
        final String home = GLoftMMN.getString(887) + GLoftMMN.getString(npc.stats[1]) + " goes home.";
        assertTrue(home, Host.waitFor(() -> Unit.messageQueue.contains(home), 20000));
        Host.play();
        assertEquals(-1, GameData.progress[26]);
        travel(1);
    }

    @Test
    public void storyQuestionAsksYesOrNo() throws Exception {
        travel(9);
        assertEquals(9, GameCanvas.currentPlace);
        int npc = 1;
        // The first unit with profile kind 18 and state[20] of 1.
        while (GameCanvas.units[npc] == null || BattleView.profileKind(GameCanvas.units[npc].state[13]) != 18 || GameCanvas.units[npc].state[20] != 1)
            npc++;
        approach(npc);
        assertEquals(18, BattleView.profileKind(GameCanvas.units[GameData.targetUnit].state[13]));
        // The balance is topped up to at least $10, so "yes" can never be refused for money.
        if (GameCanvas.units[0].stats[35] < 10) // "yes" costs $10
            GameCanvas.units[0].addStat(35, 10 - GameCanvas.units[0].stats[35]);
        int money = GameCanvas.units[0].stats[35];
        Host.press(Host.FIRE);
        for (int i = 0; i < 50 && GameCanvas.phase != 33 && GameCanvas.phase != 4; i++) {
            Host.frames(2);
            if (GameCanvas.phase == 17)
                Host.press(Host.FIRE);
        }
        // Once answered yes, progress[12] is 1 and the question is not asked again.
        if (GameData.progress[12] <= 0) { // the question is asked until it is answered yes
            assertEquals(33, GameCanvas.phase);
            assertEquals(GLoftMMN.getString(728), Unit.confirmText);
            Host.press(Host.LEFT); // yes
            Host.press(Host.FIRE);
            Host.frames(5);
            assertEquals(1, GameData.progress[12]);
            assertEquals(money - 10, GameCanvas.units[0].stats[35]);
            assertEquals(GLoftMMN.getString(750), Unit.messageQueue.elementAt(0));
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
        // A partner threshold (stat 41) past 40 makes the gift a new bottom.
        int threshold = npc.stats[41];
        // Lowered for the loop only and restored right after, so later tests see the original.
        npc.stats[41] = 60;
        // Fifteen +10 flirts reach 100 from any start, so the count is enough.
        for (int i = 0; i < 15 && npc.stats[39] < 100; i++) {
            menu();
            choose(2); // romance
            choose(0); // flirt: +10
            finish();
        }
        npc.stats[41] = threshold;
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
        // Teased from level 288 down to 287, the character is still close; below 287 not.
        int closeNow = player.stats[36];
        // From 72 to 69 and from 51 to 48: only the second crosses below 50, so only it lowers the
        // close count.
        for (int to : new int[] {69, 48}) {
            npc.stats[39] = to + 3;
            menu();
            choose(3);
            choose(0); // tease: -3
            finish();
            assertEquals(to, npc.stats[39]);
            assertEquals(to < 50 ? closeNow - 1 : closeNow, player.stats[36]);
        }
        Host.play();
    }

    @Test
    public void journalShowsGoalStatsAndFriends() throws Exception {
        Host.play();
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
        Host.play();
    }

    /** By day, travels to the landlord (place 32) and presses FIRE on him. */
    static void talkToLandlord() throws Exception {
        // Noon, so the landlord is there by day.
        StoryTest.clock(12, 0);
        travel(32);
        int n = 1;
        while (GameCanvas.units[n] == null || BattleView.profileKind(GameCanvas.units[n].state[13]) != 1 || GameCanvas.units[n].state[20] != 1)
            n++;
        approach(n);
        Host.press(Host.FIRE);
        finish();
    }

    /** The date places open on the first visit of place 12, which the landlord opens. */
    static void openDatePlaces() throws Exception {
        Host.play();
        // Place 7 open means the date places are already open.
        if (Unit.placeOpen[7] == 1)
            return;
        if (Unit.placeOpen[12] != 1) {
            GameData.progress[0] = 0; // not met yet (a test may have skipped the meeting)
            talkToLandlord();
        }
        travel(12);
    }

    /** Makes the neighbour a friend if needed and selects them in the journal's friends tab. */
    static Unit friendInFriendsTab() throws Exception {
        int n = talkToNeighbour();
        waitPhase(4);
        if (!GameLogic.isInParty(GameCanvas.units[n])) {
            choose(1);
            choose(2); // add friend
            finish();
        }
        Host.play();
        Host.press(Host.RIGHT_SOFT);
        waitPhase(24);
        Host.frames(5);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        waitPhase(27);
        Host.frames(5);
        // screenVars[1] is the cursor's row in partySlots. There are 10 presses at most.
        for (int i = 0; i < 10 && Unit.partySlots[GameCanvas.screenVars[1]] != n; i++)
            Host.press(Host.DOWN);
        assertEquals(n, Unit.partySlots[GameCanvas.screenVars[1]]);
        Host.press(Host.FIRE); // the friend options: date, remove, back
        waitPhase(77);
        Host.frames(5);
        return GameCanvas.units[n];
    }

    @Test
    public void aDateIsPlannedInTheJournalAndTheFriendWaitsThere() throws Exception {
        openDatePlaces();
        Unit npc = friendInFriendsTab();
        Host.press(Host.FIRE); // invite on a date: the places
        waitPhase(27);
        Host.frames(5);
        assertEquals(148, GameCanvas.menuRowTextIds[0]); // place 7
        Host.press(Host.FIRE);
        Host.frames(5);
        Host.press(Host.LEFT); // yes
        Host.press(Host.FIRE);
        Host.frames(5);
        // The date stores the friend's state[6] in progress[25] and the place in progress[24].
        assertEquals(npc.state[6], GameData.progress[25]);
        assertEquals(7, GameData.progress[24]);
        go(7);
        assertTrue(Host.waitFor(() -> Unit.messageQueue.contains("Your friend is waiting for you."), 20000));
        Host.play();
        assertEquals(1, npc.state[19]); // waiting there
        assertTrue(npc.visible);
        travel(9); // leaving without them ends the date
        assertEquals(-1, GameData.progress[25]);
    }

    @Test
    public void aFriendIsRemovedInTheJournal() throws Exception {
        openDatePlaces();
        Unit npc = friendInFriendsTab();
        Host.press(Host.DOWN); // remove friend
        Host.press(Host.FIRE);
        waitPhase(78);
        Host.frames(5);
        Host.press(Host.LEFT); // yes
        Host.press(Host.FIRE);
        waitPhase(27);
        assertTrue(!GameLogic.isInParty(npc));
        Host.play();
    }

    @Test
    public void aFriendOnADateCannotBeRemovedAndTheBoxSaysSo() throws Exception {
        openDatePlaces();
        friendInFriendsTab();
        // progress is a byte array, hence the cast.
        GameData.progress[25] = (byte) Unit.partySlots[GameCanvas.screenVars[1]]; // out on a date with them
        Host.press(Host.DOWN); // remove friend
        Host.press(Host.FIRE);
        waitPhase(79);
        Host.frames(60);
        assertTrue("the refusal's text", Host.ink(null, 6, 94, 150, 40) > 0);
        Host.press(Host.FIRE);
        waitPhase(27);
        GameData.progress[25] = -1;
        Host.play();
    }

    @Test
    public void theStoryStartsAtTheLandlordAndThePaidRentLetsPickACharacter() throws Exception {
        Host.play();
        Unit player = GameCanvas.units[0];
        GameData.progress[0] = 0; // a new story (other tests may have moved it on)
        talkToLandlord();
        assertEquals(1, GameData.progress[0]); // the mall's rack sells now
        assertTrue(GameData.progress[1] >= 2); // and the salon washes hair
        Host.play();
        // Money is set to exactly $99 first, so the next +1 is the step that reaches $100.
        player.addStat(35, 99 - player.stats[35]);
        player.addStat(35, 1); // the first $100: the rent is due
        assertEquals(1, GameData.progress[6]);
        Host.play();
        talkToLandlord(); // pays: after the goal tab the journal offers the pick
        assertEquals(8, GameData.progress[0]);
        // FIRE pages through the journal while it is open; RIGHT_SOFT opens it from elsewhere.
        for (int i = 0; i < 100 && GameCanvas.phase != 25; i++)
            Host.press(GameCanvas.gameState == 16 ? Host.FIRE : Host.RIGHT_SOFT);
        assertEquals(25, GameCanvas.phase);
        Host.frames(5);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT); // all three seen
        Host.press(Host.FIRE);
        Host.frames(5);
        Host.press(Host.FIRE); // the first of them
        Host.frames(5);
        assertEquals(1, GameData.progress[11]);
        assertEquals(1, Unit.placeOpen[11]);
        Host.play();
    }
}
