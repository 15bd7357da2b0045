import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 28-31: needs drifting on their timers, the clock and the day parts, opening hours,
 * story objectives and the message box, as they run under free play.
 */
public class StoryTest {

    static final long MINUTE = 1000L; // one game minute in gameTime units (ms)

    /** Sets the clock to the given hour and minute of the current game day. */
    static void clock(int hour, int minute) {
        // Keeps the current day and sets the time within it; clock(12, 0) gives the day's start
        // plus 720 * 1000 = 720000.
        GameData.gameTime = GameData.gameTime / (1440 * MINUTE) * (1440 * MINUTE) + (hour * 60 + minute) * MINUTE;
    }

    /** A forced trip: a message, then the place change once the queue is empty (as rent and story steps do). */
    static void travel(int place) throws Exception {
        // The trip waits for the message queue to empty, so the box must be closed with FIRE
        // first.
        GameCanvas.forcedTripPlace = (byte) place;
        GameLogic.queueMessageById(846);
        assertTrue(Host.waitFor(() -> GameCanvas.phase == 17, 3000));
        Host.press(Host.FIRE);
        Host.play();
        assertEquals("arrived", place, GameCanvas.currentPlace);
    }

    static boolean effect(int type) {
        // Eight slots of five bytes: the first byte is 1 when the slot is in use, the second is
        // the effect type.
        byte[] e = GameCanvas.units[0].statusEffects;
        for (int i = 0; i < 40; i += 5)
            if (e[i] == 1 && e[i + 1] == type)
                return true;
        return false;
    }

    @Test
    public void aNeedDriftsWithGameMinutesAndItsThresholdAddsAStatusEffect() throws Exception {
        Host.play();
        Unit player = GameCanvas.units[0];
        player.addStat(28, -100); // rested: below the threshold, effect off
        player.addStat(28, 34);
        assertTrue(!effect(34));
        Unit.statTimers[28] = 1; // one game minute to the next +2
        // 34 + 2 crosses the threshold.
        assertTrue("stat 28 drifts", Host.waitFor(() -> player.stats[28] == 36, 5000));
        assertTrue("status effect added", effect(34));
        // Re-armed to 75 game minutes, give or take 2.
        assertEquals("timer re-armed", 75L, Unit.statTimers[28], 2);
        assertTrue("its bubble over the player", Host.waitFor(() -> Unit.statusIconSprite != null && Unit.statusIconSprite.animIndex == 34, 5000));
        player.addStat(28, -100);
    }

    @Test
    public void theClockRunsAMinuteASecondAndTheNightPicksItsPalette() throws Exception {
        Host.play();
        clock(12, 0);
        long t = GameData.gameTime;
        Host.frames(40);
        // 40 frames must come to at least one game minute and fewer than ten.
        assertTrue("clock runs", GameData.gameTime - t >= MINUTE && GameData.gameTime - t < 10 * MINUTE);
        int day = GameData.backColor;
        clock(23, 0);
        GameCanvas.forcedTripPlace = (byte) GameCanvas.currentPlace; // a forced trip: reload this place
        GameLogic.queueMessageById(846);
        assertTrue(Host.waitFor(() -> GameCanvas.phase == 17, 3000));
        Host.press(Host.FIRE);
        Host.play();
        assertEquals("hour", 23, GameData.progress[2]);
        // The palette is picked when the place loads, hence the forced trip back to it.
        assertTrue("night palette", GameData.backColor != day);
        clock(12, 0);
    }

    @Test
    public void placesCloseByTheHour() throws Exception {
        Host.play();
        clock(23, 0);
        Host.frames(3);
        assertEquals("closed at night", 0, Unit.placeOpen[9]);
        clock(12, 0);
        Host.frames(3);
        assertEquals("open by day", 1, Unit.placeOpen[9]);
    }

    @Test
    public void aStoryStepSetsTheObjectiveAndTheJournalOpensOnItsOwn() throws Exception {
        Host.play();
        Unit player = GameCanvas.units[0];
        byte[] vars = GameData.progress.clone();
        int money = player.stats[35];
        GameData.progress[0] = 1; // before the first rent
        // Money taken to 0 first, so the +100 below is the first $100 earned.
        player.addStat(35, -money);
        player.addStat(35, 100); // earning the first $100 is a story step
        // Step 1 moves to step 6 once $100 is earned.
        assertEquals(6, GameData.progress[0]);
        assertEquals(GLoftMMN.getString(612), Unit.messageText);
        assertTrue("alert", (Unit.messageState & 0x100) != 0);
        assertTrue("journal opens", Host.waitState(16, 9000));
        assertEquals("goal tab", 24, GameCanvas.phase);
        Host.play();
        // Story variables and money put back; money - 100 plus the 100 added above gives the old
        // amount.
        System.arraycopy(vars, 0, GameData.progress, 0, vars.length);
        player.addStat(35, money - 100);
    }

    @Test
    public void aWarningShowsItsBoxIgnoresKeysAMomentAndFireClosesIt() throws Exception {
        Host.play();
        GameLogic.queueMessage("#" + GLoftMMN.getString(498));
        assertTrue(Host.waitFor(() -> GameCanvas.phase == 17, 3000));
        // Twenty frames with no key: the box stays open until FIRE.
        Host.frames(20);
        assertEquals("shown until FIRE", 17, GameCanvas.phase);
        Host.press(Host.FIRE);
        assertTrue("closed", Host.waitFor(() -> GameCanvas.phase == 0 && Unit.messageQueue.size() == 0, 3000));
    }

    @Test
    public void rentFallsDueAwayFromHomeLocksItAndTheLandlordTakesIt() throws Exception {
        Host.play();
        byte[] vars = GameData.progress.clone();
        Unit player = GameCanvas.units[0];
        GameData.progress[0] = 0;
        clock(12, 0);
        travel(32);
        int landlord = 1;
        // Starts at 1 to skip the player; a place without a profile-1 unit would run past the
        // array.
        while (BattleView.profileKind(GameCanvas.units[landlord].state[13]) != 1)
            landlord++;
        GameLogic.handleNpcInteraction(landlord); // first meeting: rent due in 3 days
        assertEquals('~', ((String) Unit.messageQueue.elementAt(0)).charAt(0)); // his speech box
        // 3 days = 3 * 1440 * 1000 = 4320000 units, within 10 minutes.
        assertEquals(GameData.gameTime + 3 * 1440 * MINUTE, Unit.eventTimes[0], 10 * MINUTE);
        Host.play();
        // Jumps the clock straight to the due time.
        GameData.gameTime = Unit.eventTimes[0];
        assertTrue("due, unpaid", Host.waitFor(() -> GameData.progress[6] == 1, 5000));
        assertEquals("home locked", 0, Unit.placeOpen[1]);
        Host.play();
        GameData.progress[0] = 8; // a later rent (the first one also starts a journal tutorial)
        player.addStat(35, 100);
        int money = player.stats[35];
        GameLogic.handleNpcInteraction(landlord);
        assertEquals("paid", money - 100, player.stats[35]);
        assertEquals("home open", 1, Unit.placeOpen[1]);
        // 7 days = 10080000 units.
        assertEquals("next in 7 days", GameData.gameTime + 7 * 1440 * MINUTE, Unit.eventTimes[0], 10 * MINUTE);
        Host.play();
        // Clears the rent event so it does not fall due in later tests.
        Unit.eventTimes[0] = 0;
        System.arraycopy(vars, 0, GameData.progress, 0, vars.length);
    }

    @Test
    public void theFirstVisitOfAPlaceGrantsItsMilestone() throws Exception {
        Host.play();
        // The first visit of place 4 opens place 6 and clears its unvisited flag, so the grant
        // happens once.
        Unit.placeUnvisited[4] = true;
        Unit.placeOpen[6] = 0;
        travel(4);
        assertEquals("place 6 opened", 1, Unit.placeOpen[6]);
        assertTrue("once", !Unit.placeUnvisited[4]);
    }
}
