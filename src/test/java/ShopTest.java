import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 25-27 (state 18, ScreenUpdater.updateShopFlow): the clothes shop, the wardrobe, the hair
 * salon and home decorating, from free play. The mall (place 9, /13 e9) has a clothes rack (kind 6,
 * action type 5) at (0,4), a wardrobe (kind 7, type 62) at (3,5) and a salon chair (kind 8, types
 * 18 and 64) at (4,7); home (place 1) has a lamp and a plant (kinds 9, 10; /20 e5 keys 3 and 4),
 * and so have the living room before story step 30 (place 0; keys 33, 50) and the homes from story
 * step 30 (places 22, 34; keys 10, 20 and 21, 23).
 * Prices: /20 e2 (tops $10, $15, $120, ...), furniture ($30/$50 the plant in place 22), walls $10.
 */
public class ShopTest {

    static Unit player() {
        return GameCanvas.units[0];
    }

    static void waitPhase(final int phase) throws Exception {
        // 20 s covers screens that reload a place; the three frames after let the new screen draw
        // before any key.
        assertTrue("phase " + phase + ", not " + GameCanvas.phase, Host.waitFor(() -> GameCanvas.phase == phase, 20000));
        Host.frames(3);
    }

    /** Moves the list cursor to the row, as a user watching it would. */
    static void row(int n) throws Exception {
        // screenVars[1] is the list cursor; n must be a row the list has, or one of these loops
        // never ends.
        while (GameCanvas.screenVars[1] < n)
            Host.press(Host.DOWN);
        while (GameCanvas.screenVars[1] > n)
            Host.press(Host.UP);
    }

    /** Free play at the mall, entered from home; the shops open after the first story step. */
    static void atTheMall() throws Exception {
        // Leaves any shop still open (state 18) so each test starts from free play.
        while (GameCanvas.gameState == 18)
            Host.press(Host.RIGHT_SOFT);
        MapTest.atHomeStart();
        GameLogic.setStateVar(0, 1); // the first story step (the landlord) is done
        // addStat adds, so adding the difference sets money to exactly $50.
        player().addStat(35, 50 - player().stats[35]); // $50, as at the start
        // An hour at a time, with frames so the opening hours are checked again.
        while (Unit.placeOpen[9] == 0) { // the mall is closed (at night): wait for it to open
            GameData.gameTime += 60 * StoryTest.MINUTE;
            Host.frames(3);
        }
        // FIRE at the exit opens the travel choice; the second FIRE picks the mall.
        MapTest.hold(Host.LEFT, 40); // to the exit at (0,7)
        Host.press(Host.FIRE);
        Host.frames(5);
        Host.press(Host.FIRE); // the mall
        Host.play();
        assertEquals(9, GameData.lastSelectedMap);
        walkTo(MapTest.KEY3, 11); // up to the clothes rack
    }

    /** Walks with the key until the object is pointed at (its name shows in the hint bar). */
    static void walkTo(int key, int entity) throws Exception {
        // At most 30 steps of three frames each; the assertion fails if the object is never
        // pointed at.
        for (int i = 0; i < 30 && GameData.targetEntity != entity; i++)
            MapTest.hold(key, 3);
        assertEquals(entity, GameData.targetEntity);
    }

    /** Down to the bottom row, then along it until the salon chair is pointed at. */
    static void toChair() throws Exception {
        MapTest.hold(MapTest.KEY7, 30);
        walkTo(MapTest.KEY9, 13);
    }

    /** FIRE on the object in front, the wheel slot by its key, FIRE; waits for what it opens. */
    static void use(int slotKey) throws Exception {
        Host.press(Host.FIRE);
        assertTrue("action wheel", Host.waitFor(() -> GameCanvas.phase == 3, 3000));
        // Without these frames the slot key arrives before the wheel takes input.
        Host.frames(15); // the wheel opens
        Host.press(slotKey);
        Host.press(Host.FIRE);
        // Ends on a shop (state 18), a message box (phase 17), or play with no pending phase; the
        // callers check which one came.
        Host.waitFor(() -> GameCanvas.gameState == 18 || GameCanvas.phase == 17
                || GameCanvas.phase == 0 && GameCanvas.nextPhase < 0, 30000);
    }

    @Test
    public void theClothesShopSellsATopAndTheRightSoftKeyLeaves() throws Exception {
        atTheMall();
        use(Host.UP);
        waitPhase(38); // shop menu: clothes, furniture, walls
        Host.press(Host.FIRE);
        waitPhase(40); // catalogue, tops tab
        row(3);
        // $50 is short of $120, so the purchase is refused with a message instead.
        Host.press(Host.FIRE); // the $120 top
        waitPhase(57);
        assertEquals(GLoftMMN.getString(434), Unit.messageQueue.elementAt(0)); // not enough money
        Host.press(Host.FIRE);
        waitPhase(40);
        row(2); // the $15 top (list row 2 = top 1)
        Host.press(Host.FIRE);
        waitPhase(42); // colour pick
        Host.press(Host.RIGHT);
        // Read after RIGHT: the colour that will be bought.
        int colour = GameCanvas.screenVars[10];
        Host.press(Host.FIRE);
        waitPhase(43); // "Buy for $15"
        // LEFT selects yes.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        waitPhase(44); // wear it now?
        // $50 less the $15 top.
        assertEquals(35, player().stats[35]);
        // getCell(top, -1) is -1 for a top not owned, otherwise its colour.
        assertEquals(colour, GameLogic.getCell(1, -1)); // owned, in that colour
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        waitPhase(40);
        // Wearing it sets the top in stat 6 and its colour in stat 7.
        assertEquals(1, player().stats[6]);
        assertEquals(colour, player().stats[7]);
        Host.press(Host.RIGHT_SOFT); // frees the shop and reloads the mall
        Host.play();
        assertEquals(9, GameData.lastSelectedMap);
        // Leaving neither charges nor refunds.
        assertEquals(35, player().stats[35]);
    }

    @Test
    public void theWardrobeListsOnlyOwnedClothesAndChangesForFree() throws Exception {
        atTheMall();
        GameLogic.setCell(40, -1, (byte) 3); // top 40 in colour 3, bought before
        int owned = 0;
        // Tops 0 to 42.
        for (int i = 0; i < 43; i++)
            owned += GameLogic.getCell(i, -1) != -1 ? 1 : 0;
        int money = player().stats[35];
        walkTo(MapTest.KEY9, 12); // along to the wardrobe
        use(Host.UP);
        waitPhase(59);
        assertEquals("'none' + the owned tops", owned + 1, GameCanvas.screenVars[4]);
        // Top 40 is the last row only while tops 41 and 42 are not owned; with two owned tops its
        // row starts at y 46 + 16 * 2 = 78.
        Image label = Image.createImage(60, 16); // the row of top 40 (rows 16 high from y 46) reads as in the catalogue
        GameCanvas.fontSprite.drawText(label.getGraphics(), GLoftMMN.getString(855) + " 40", 0, 0, 20, 1);
        assertEquals(Host.ink(label, 0, 0, 60, 16), Host.ink(null, 10, 46 + 16 * owned, 60, 16));
        row(owned); // the last row: top 40
        Host.press(Host.FIRE);
        waitPhase(59);
        assertEquals(40, player().stats[6]);
        assertEquals(3, player().stats[7]);
        // Changing from the wardrobe costs nothing.
        assertEquals(money, player().stats[35]);
        Host.press(Host.RIGHT_SOFT);
        Host.play();
    }

    @Test
    public void theSalonNeedsCleanHairThenSellsAStyleAndColourForTen() throws Exception {
        atTheMall();
        toChair();
        use(Host.LEFT); // haircut
        assertEquals(GLoftMMN.getString(354), Unit.messageQueue.elementAt(0));
        Host.play();
        Unit p = player();
        p.addStat(22, 45); // what the chair's wash (type 18) gives, with story var 30
        GameLogic.setStateVar(30, 1);
        // Entered again, which resets money to $50 before it is read.
        atTheMall();
        toChair();
        int colour = p.stats[5], money = p.stats[35];
        use(Host.LEFT);
        waitPhase(62); // hairstyles
        row(2); // style 1
        Host.press(Host.FIRE);
        waitPhase(63); // colour
        // The colour is previewed on stat 5 as soon as it is picked.
        Host.press(Host.RIGHT);
        assertTrue(p.stats[5] != colour);
        Host.press(Host.RIGHT_SOFT); // backing out restores the old colour
        waitPhase(62);
        assertEquals(colour, p.stats[5]);
        Host.press(Host.FIRE);
        waitPhase(63);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        waitPhase(65); // "Buy for $10"
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.play();
        // Style 1 is kept in stat 4.
        assertEquals(1, p.stats[4]);
        assertTrue("colour changed", p.stats[5] != colour);
        assertEquals(money - 10, p.stats[35]);
    }

    /** At the rack: decorating, furniture, the living room; waits for its item list (phase 47). */
    static void livingRoom() throws Exception {
        use(Host.UP);
        waitPhase(38);
        // Row 1 of the shop menu.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // furniture
        waitPhase(45);
        Host.press(Host.FIRE); // the living room
        waitPhase(47);
    }

    /** Picks the item in the cursor, its second category and its second variant: up to the price (phase 50). */
    static void secondVariant() throws Exception {
        Host.press(Host.FIRE);
        waitPhase(48); // category
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        waitPhase(49); // variant
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        waitPhase(50);
    }

    @Test
    public void decoratingBuysAFurnitureStyleAndTheNewHomeValueIsAnnounced() throws Exception {
        atTheMall();
        GameLogic.setStateVar(0, 30); // story step 30: the homes are places 22 and 34
        int value = GameData.secondHomeValue, money = player().stats[35];
        livingRoom(); // place 22
        // screenVars[12] is the item under the cursor, counted from 0.
        while (GameCanvas.screenVars[12] != 1)
            Host.press(Host.RIGHT); // the plant (the lamp is first)
        secondVariant(); // "Buy for $50"
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        waitPhase(47);
        assertEquals(money - 50, player().stats[35]);
        // furnitureLooks is indexed by key - 1, so the plant, key 20, is entry 19; high nibble
        // variant, low nibble category.
        assertEquals(0x11, GameCanvas.furnitureLooks[19]); // variant 1, category 1
        Host.press(Host.RIGHT_SOFT); // back to the rooms
        waitPhase(45);
        // Row 2 of the room list leaves.
        while (GameCanvas.menuParams[0] != 2)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE); // back: the mall reloads, the home value is summed and announced
        assertTrue(Host.waitFor(() -> GameCanvas.phase == 17, 30000));
        // The plant's old $30 is replaced by the $50 variant in the summed value.
        assertEquals(value - 30 + 50, GameData.secondHomeValue);
        assertEquals(GLoftMMN.getString(919) + "$ " + GameData.secondHomeValue + " !", Unit.messageQueue.elementAt(0));
        Host.play();
        // Story step and plant look are put back so other tests see the defaults.
        GameLogic.setStateVar(0, 1);
        GameCanvas.furnitureLooks[19] = 0; // the plant back to its default for the other tests
    }

    @Test
    public void theLivingRoomRefusesAShortPurseInWordsThenSellsAndShowsTheLamp() throws Exception {
        atTheMall(); // story step 1: the rooms are places 0 and 1
        player().addStat(35, 20 - player().stats[35]);
        livingRoom(); // place 0
        int key = GameCanvas.itemList[1], look = GameCanvas.furnitureLooks[key - 1];
        secondVariant(); // the tall one: $20 is short of $30: message 434
        // Time for the refusal box to draw; any ink in that area counts as its text.
        Host.frames(60);
        assertTrue("the refusal's text", Host.ink(null, 6, 94, 150, 40) > 0);
        Host.press(Host.FIRE);
        waitPhase(47);
        // A refusal changes neither the look nor the money.
        assertEquals(look, GameCanvas.furnitureLooks[key - 1]);
        assertEquals(20, player().stats[35]);
        player().addStat(35, 30);
        secondVariant(); // now "Buy for $30"
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        waitPhase(47);
        // $50 less the $30 price.
        assertEquals(20, player().stats[35]);
        Host.press(Host.RIGHT_SOFT); // back to the rooms, then out
        waitPhase(45);
        while (GameCanvas.menuParams[0] != 2)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.play();
        GameCanvas.currentPlace = 0; // to the living room, as the travel menu goes
        GameCanvas.nextPhase = 18;
        Host.frames(3);
        Host.play();
        assertEquals(0, GameData.lastSelectedMap);
        int j = 0;
        // Finds the placed object whose slot 10 holds the key; rows shorter than 11 entries are
        // skipped.
        while (GameData.entityData[j].length < 11 || GameData.entityData[j][10] != key)
            j++;
        assertEquals(1, GameData.entityData[j][4]); // the variant bought
        GameCanvas.furnitureLooks[key - 1] = (byte) look;
    }

    @Test
    public void aWallAndFloorStyleIsBoughtForTheWallsPrice() throws Exception {
        atTheMall();
        int money = player().stats[35], wall = GameCanvas.roomTileStyles[4], floor = GameCanvas.roomTileStyles[6];
        use(Host.UP);
        waitPhase(38);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // walls and floor
        waitPhase(45);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE); // bedroom (place 1: roomTileStyles row 1)
        waitPhase(53);
        Host.press(Host.RIGHT); // the next wall style
        Host.press(Host.FIRE); // its colours
        // The first FIRE opens the colours, the second takes one; the floor below works the same.
        Host.press(Host.FIRE);
        waitPhase(54);
        Host.press(Host.RIGHT); // the next floor style
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        waitPhase(55); // "Buy for $10"
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.play();
        // One $10 price covers wall and floor together.
        assertEquals(money - 10, player().stats[35]);
        assertTrue("wall style", GameCanvas.roomTileStyles[4] != wall);
        assertTrue("floor style", GameCanvas.roomTileStyles[6] != floor);
    }
}
