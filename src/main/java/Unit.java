/*
 * Models one character on the map and keeps the game-wide state that all characters share in
 * static fields. A unit's data lives in its stats array, a small state byte array and a
 * fixed-point position with eight fraction bits, so a tile coordinate is the value shifted right
 * by 8. The constructor fills these, builds the unit's composed frame images and claims a free
 * actor sprite. After that, update() runs the action timeline or walks a route through moveTowards
 * and setPosition. draw() is called in a rendering pass and then an overlay pass that relies on
 * the visibility the first pass recorded, and stat changes go through addStat, which clamps the
 * value and hands it to onStatChanged for milestone messages, status effects and story progress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Indexed by stat id and sized to statCount. stats[0] picks the body sheet, stats[1] holds the
     * name string id, and stats[4] to stats[11] hold the costume styles and colours that
     * buildImages reads.
     */
    int[] stats;
    /**
     * Per-unit bytes as this class uses them: [2] current action, [5] actor sprite slot, [6] unit
     * index, [7] saved flip or -1, [8] to [10] timeline delay, tick and length, [11] action
     * animation, [12] partner unit index, [13] profile, [14] route entity, [15] image set, [18]
     * next route node (-1 before the route starts), [20] 1 while active.
     */
    byte[] state;
    /**
     * World coordinates with 8 fraction bits, so 256 units make one tile. An x of -255 parks the
     * unit off the map, and setPosition then marks no tile.
     */
    int[] position;
    /**
     * Screen rectangle in whole pixels, taken from the sprite's getBounds during the rendering
     * pass of draw.
     */
    int[] bounds;
    /**
     * Set by markKept: [0] is the map selected at that moment and [1] the unit's route entity.
     * isActive compares [0] with the current map.
     */
    byte[] keptLocation;
    static byte[] placeKnown = null;
    /**
     * Holds each of the values 0 to 38 exactly once, the same 39 entries as the per-place arrays
     * below.
     */
    static byte[] displayOrder = {4, 0, 1, 2, 5, 6, 9, 11, 3, 28, 30, 31, 12, 7, 10, 14, 19, 16, 17, 8, 15, 13, 18, 29, 20,
            22, 23, 24, 27, 26, 25, 21, 32, 33, 34, 35, 36, 37, 38};
    /**
     * Zone of each of the 39 places, with values 0 to 6.
     */
    static byte[] placeZones;
    /**
     * A 7 by 7 table stored row by row and read at row * 7 + column, with zero wherever row equals
     * column. It is not symmetric: entry 9 (row 1, column 2) is 70, while entry 15 (row 2, column
     * 1) is 60.
     */
    static int[] zoneTravelMinutes;
    /**
     * Per body sheet, the next image slot that buildImages fills. Each full build uses the current
     * value and then adds one, so each built unit gets its own slot.
     */
    static byte[] imageSetCounters;
    /**
     * Stat ids whose values in the player's stats are averaged in refreshStats. skillIds[0] also
     * names the skill shown by updateTitles.
     */
    byte[] skillIds;
    byte[] learnedSkills;
    /**
     * Drawn by GameLogic.pickRandomSubset from learnedSkills, while skillIds and learnedSkills are
     * drawn with a null source.
     */
    byte[] preferredSkills;
    /**
     * Set by move: the velocity turned into screen axes through the isometric rows of GameData,
     * then normalised.
     */
    int[] screenDirection;
    /**
     * World-space direction of the last move call, normalised.
     */
    int[] direction;
    /**
     * Reset to 0 each time the player unit moves.
     */
    static long idleTime;
    /**
     * Player-only countdowns, one per stat, where -1 leaves a stat without a timer. tickTimers
     * handles a stat whose timer stands at 0 and reloads it with that stat's period.
     */
    static long[] statTimers;
    /**
     * Cleared when loadProfile reloads a profile partially.
     */
    byte[] actionCounts;
    /**
     * Written by the rendering pass of draw and read by its overlay pass, so the overlay pass must
     * come after it in the same frame.
     */
    boolean visible;
    int playerDistanceSquared;
    static int selection;
    /**
     * Added to each animation the player plays through move. refreshStats sets it to 6 while the
     * player's stat 26 is 50 or more, and back to 0 when the stat drops.
     */
    static int animationOffset;
    static int mode;
    /**
     * The unit whose overlay pass plays the selection marker and arrow instead of the info panel.
     */
    static Unit highlighted;
    /**
     * Follows the body sprite 46 pixels higher, and exists only while the current action names an
     * effect animation.
     */
    Sprite effectSprite;
    Sprite effectOverlay;
    /**
     * A paused unit skips update entirely, and so does any unit paired with it.
     */
    boolean paused;
    /**
     * Six stat ids, each of which heads a group of rows in statMilestones.
     */
    static byte[] trackedStats;
    static int profileCursor;
    static int statCount;
    static byte[] extraData;
    static int[] values;
    static int[] partySlots;
    /**
     * Value of stat 35 before its latest change, or -1 until the first change.
     */
    static int previousMoney;
    static int[] buffer;
    static int count;
    static byte kind;
    static int level;
    static String message;
    static Vector messageQueue;
    static int offset;
    static byte phase;
    static int score;
    static long timestamp;
    static Sprite statusBubbleSprite;
    static Sprite statusIconSprite;
    static Image[] icons;
    static byte currentPage;
    static byte previousPage;
    static byte[] primaryExtraStyles;
    static byte[] secondaryExtraStyles;
    static Image[] previewImages;
    // Objective hint zone (city map zone 0..6, -1 none): blinks on the city map, saved at 1404.
    static byte objectiveZone;
    static String titleText;
    static String skillText;
    static String infoText;
    static int infoValue;
    static long infoTime;
    /**
     * Game times of scheduled events; onStatChanged sets entry 0 from GameData.gameTime.
     */
    static long[] eventTimes;
    /**
     * One flag per place, set to 1 when a story step opens that place.
     */
    static byte[] placeOpen;
    static boolean[] placeUnvisited;
    static short[][] statMilestones;
    static String lastText;
    static byte selectedStat;
    // Music track of each place's map in pack /19; -1 means the map has no music.
    static byte[] mapMusic;
    /**
     * Eight five-byte records laid out as resetStatusEffects describes. They are allocated by
     * resetStatusEffects, which the constructor calls for the player unit.
     */
    byte[] statusEffects;
    static byte activeTab;
    static byte[] tabs;
    static short[] collectedIds;
    static byte menuPosition;
    static byte[] menuItems;
    static byte[] menuFlags;
    /**
     * Set by onStatChanged story steps alongside the messages they queue.
     */
    static boolean skipInteractionMenu;
    /**
     * Position of the route node the unit is walking to, allocated the first time update starts a
     * route.
     */
    int[] waypoint;
    byte[] dialogScript;
    Image[] frameCache;
    Image[] flipCache;
    static boolean actionBlocked;
    // Pack /4 entry 5: a count byte, then records with a 10-byte header and a stat block.
    static byte[] actionTable;
    // Pack /4 entry 4: condition scripts.
    static byte[] opTable;
    // Pack /4 entry 6: movement reaction rules.
    static byte[] movementRules;
    // Pack /4 entry 0: the stat table, and the offset of each stat's record in it.
    static byte[] tableData;
    static int[] tableOffsets;
    // Text and portrait of the current message; bit 0x100 of messageState marks it pending and bit
    // 0x200 is a once-flag. messageTime is the game time it was raised.
    static String messageText;
    static int messageState;
    static long messageTime;
    // Text of the open yes/no box and its choice id.
    static String confirmText;
    static byte confirmChoice;
    static String replyText;
    static int replyReveal;
    static long nameScrollTime;
    // Highest active indicator (emote) animation, -1 for none.
    static int emoteAnim;
    static int pendingMenu;
    static byte pendingPhase;
    // Reward decoded after an interaction: rewardType is -(outfit + 1) or item + 1, rewardValue
    // the colour.
    static byte rewardType;
    static byte rewardValue;
    static byte shownStatusEffect;
    // Number of results a condition check collected in collectedIds.
    static byte collectedCount;
    static short lastReplyId;
    static int replyRepeat;
    static int lastPartner;
    static int stance;
    static int savedStance;
    static int bonusLevel;
    static byte iconId;
    static long lastClock;
    static int eventTarget;
    static int selectedTarget;
    static int highlightIndex;
    static int unitLimit;
    static boolean dead;
    // The player's own three costume-part images, put back when the costume is taken off.
    static Image[] baseImages;
    static Object pendingAction;
    static byte[] cachedData;
    static Image[] cachedFrames;
    static String[] cachedNames;
    static byte[] scheduleData;
    static byte[] unitData;
    static byte[] eventTable;

    static {
        byte[][] groups = {{21}, {7, 10}, {0, 1}, {7, 10, 3}};
        // 39 entries, one per place, matching placeOpen and placeUnvisited.
        placeZones = new byte[]{0, 0, 0, 6, 0, 0, 0, 5, 5, 0, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 2, 2, 1, 3, 3, 1, 6,
                5, 6, 6, 4, 4, 2, 2, 2, 2, 2};
        zoneTravelMinutes = new int[]{0, 60, 70, 80, 90, 100, 110, 60, 0, 70, 80, 90, 100, 110, 70, 60, 0, 80, 70, 60, 80, 80,
                90, 100, 0, 60, 80, 90, 80, 80, 70, 60, 0, 70, 80, 100, 90, 60, 80, 60, 0, 60, 110, 90, 70, 110, 90, 60,
                0};
        selection = -1;
        animationOffset = 0;
        mode = 0;
        // Each of these ids has a header row in statMilestones below.
        trackedStats = new byte[]{13, 16, 17, 19, 20, 30};
        partySlots = new int[25];
        previousMoney = -1;
        buffer = new int[168];
        messageQueue = new Vector<>();
        score = 0;
        icons = new Image[4];
        primaryExtraStyles = new byte[]{1, 3, 4};
        secondaryExtraStyles = new byte[]{1, 3, 6, 7, 8, 12};
        eventTimes = new long[16];
        placeOpen = new byte[39];
        placeUnvisited = new boolean[39];
        // Each single-entry row names a stat; the rows after it are {from, below, message[, extra message]}
        statMilestones = new short[][]{{13}, {1, 1, 505}, {10, 10, 506}, {25, 25, 508}, {45, 45, 510, 756},
                {60, 60, 512}, {85, 85, 514}, {16}, {1, 1, 516}, {10, 10, 517}, {25, 25, 519}, {35, 35, 521, 757},
                {60, 60, 523}, {80, 80, 525}, {17}, {10, 10, 528}, {25, 25, 530}, {45, 45, 532}, {60, 60, 534},
                {90, 90, 536}, {19}, {10, 10, 539}, {20, 20, 541}, {40, 40, 543}, {61, 61, 545}, {85, 85, 547}, {20},
                {10, 10, 551}, {20, 20, 549}, {25, 25, 553}, {40, 40, 555}, {60, 60, 557}, {95, 95, 559}, {30},
                {1, 1, 572}, {10, 10, 573}, {20, 20, 575}, {35, 35, 577, 759}, {45, 45, 579}, {70, 70, 581},
                {95, 95, 583}};
        mapMusic = new byte[]{12, 12, 12, 18, 1, 13, 1, 1, 1, 11, 8, 18, 1, 1, 8, 1, 1, 12, 1, 8, 1, 4, 11, 13, -1, 10,
                5, -1, 18, 15, 18, 18, 6, -1, 11, 11, 9, 11, 11};
        collectedIds = new short[16];
        emoteAnim = -1;
        baseImages = new Image[3];
    }

    /**
     * Records where the unit was kept so that isActive can hide it on other maps; byte 2 stays 0.
     */
    final void markKept() {
        keptLocation = new byte[3];
        keptLocation[0] = GameData.lastSelectedMap;
        keptLocation[1] = state[14];
    }

    /**
     * An active unit counts as present when it was never kept, when its stats[43] is not 127, when
     * the selected map is the one markKept recorded, or when state[19] is 1. With state[20] at 0
     * the unit is absent whatever else holds.
     */
    final boolean isActive() {
        if (state[20] == 1 && (keptLocation == null || stats[43] != 127 || keptLocation[0] == GameData.lastSelectedMap
                || state[19] == 1)) {
            return true;
        }
        return false;
    }

    final void setPosition(int x, int y) {
        // Bits 9-13 of a map tile hold the index of the unit standing on it
        int oldTile = (position[0] >> 8) + (position[1] >> 8) * GameData.mapWidth;
        // Clear the occupant bits of the old tile first, so a unit never stays marked on a tile it
        // has left.
        GameData.cellFlags[oldTile] &= ~0x3e00;
        position[0] = x;
        position[1] = y;
        // Parking at -255 leaves the old tile cleared and marks no new tile.
        if (x == -255) {
            return;
        }
        // For example, position (0x0A80, 0x0340) on a 40-wide map is tile (10, 3), which is cell 3
        // * 40 + 10 = 130.
        int newTile = (position[0] >> 8) + (position[1] >> 8) * GameData.mapWidth;
        GameData.cellFlags[newTile] &= ~0x3e00;
        // state[6] is written into a five-bit field, so the unit index must lie in 0 to 31 to stay
        // inside bits 9 to 13.
        GameData.cellFlags[newTile] |= (state[6] & 0xff) << 9;
    }

    /**
     * Draws the unit in two calls per frame. With overlay false it places and paints the body,
     * records bounds and visibility, and may paint the action effect. With overlay true it paints
     * the selection marker or the info panel over a unit that the first pass found visible.
     */
    final void draw(Graphics graphics, boolean overlay) {
        // Nothing is drawn in game state 18.
        if (GameCanvas.gameState == 18) {
            return;
        }
        int[] screen = {0, 0};
        Sprite sprite = GameCanvas.actors[state[5]];
        GameWorld.worldToScreen(position[0], position[1], screen);
        // unitActionTable has one leading byte and then five bytes per action. Byte 4 of a record
        // is the effect animation, and 255 means none.
        int actionEntry = 1 + (state[2] & 0xff) * 5;
        int effectAnimation;
        if ((effectAnimation = GameData.unitActionTable[actionEntry + 4] & 0xff) != 255) {
            if (effectSprite == null) {
                // Created once and reused; the offset places it 46 pixels above the body sprite it
                // follows.
                effectSprite = new Sprite(GameCanvas.uiSprites[1], 0, -46, sprite);
            }
            if (this.effectOverlay == null) {
                this.effectOverlay = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
            }
            effectSprite.setAnim(effectAnimation);
            this.effectOverlay.setAnim(effectAnimation);
        } else {
            // Dropping the effect sprite lets a later action with an effect create it again; the
            // overlay sprite is kept.
            effectSprite = null;
        }
        // The shift binds after the addition, so these are (screen[0] + 0) << 8 and (screen[1] +
        // 20) << 8. The body is drawn in fixed point, 20 pixels below the projected point.
        sprite.x = screen[0] + 0 << 8;
        sprite.y = screen[1] + 20 << 8;
        // Animation 67 is moved 4 pixels down and either 4 pixels right or, when flipped, 7 pixels
        // left (1024 and 1792 in 8.8 units).
        if (sprite.animIndex == 67) {
            if (sprite.flip != 0) {
                sprite.y += 1024;
                sprite.x -= 1792;
            } else {
                sprite.y += 1024;
                sprite.x += 1024;
            }
        }
        if (!overlay) {
            // getBounds returns 8.8 units; the shifts turn the four values into pixels.
            bounds = sprite.getBounds();
            bounds[0] >>= 8;
            bounds[1] >>= 8;
            bounds[2] >>= 8;
            bounds[3] >>= 8;
            // Cleared first so that a unit which left the play area gets no overlay pass.
            visible = false;
            // Tests against the play area below the 20-pixel top strip, the same 176 by 176 region
            // used later as the clip.
            if (GameWorld.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], 0, 20, 176, 196)) {
                visible = true;
                // Draws with the unit's own image set, chosen by buildImages and stored in
                // state[15].
                sprite.frames.currentPalette = state[15];
                sprite.draw(graphics);
                GameWorld.drawOccluders(graphics, this);
                // The effect shows only when no menu is open and this unit is
                // GameData.nearestIndex.
                if (effectSprite != null && GameCanvas.menuState == 0 && GameData.nearestIndex == state[6]) {
                    graphics.setClip(0, 20, 176, 176);
                    // Effect animations below 63 are drawn at a marker. Frame 1 of marker
                    // animation 30 is painted at the indicator spot, and the effect overlay is
                    // painted at the marker's top-left corner.
                    if (effectSprite.animIndex < 63) {
                        GameWorld.placeIndicator(sprite, sprite.flip == 0);
                        Sprite marker;
                        (marker = GameCanvas.uiActors[18]).setAnim(30);
                        marker.frame = 1;
                        marker.frames.paintAFrame(graphics, 30, 1, marker.x >> 8, marker.y >> 8, marker.flip, 0,
                                0);
                        int[] markerBounds = marker.getBounds();
                        this.effectOverlay.x = markerBounds[0];
                        this.effectOverlay.y = markerBounds[1];
                        this.effectOverlay.draw(graphics);
                        this.effectOverlay.advance();
                        // Resetting the marker's animation makes the highlighted unit's overlay
                        // pass restart the marker from animation 29.
                        marker.animIndex = -1;
                        return;
                    }
                    effectSprite.draw(graphics);
                    effectSprite.advance();
                }
            }
            return;
        }
        // The overlay pass depends on the visibility just recorded by the rendering pass.
        if (!visible) {
            return;
        }
        graphics.setClip(0, 20, 176, 176);
        if (this == highlighted) {
            Sprite marker;
            int markerAnimation;
            // markerAnimation doubles as a flag. It becomes 255 once intro animation 29 has
            // finished and animation 30 runs, and only then is the arrow drawn. On the very first
            // call it is -1, so no arrow appears.
            if ((markerAnimation = (marker = GameCanvas.uiActors[18]).animIndex) == -1) {
                marker.setAnim(29);
            } else if (marker.isFinished() && markerAnimation == 29) {
                marker.setAnim(30);
                markerAnimation = 255;
            } else {
                markerAnimation = 255;
            }
            marker.draw(graphics);
            if (!marker.isFinished()) {
                marker.advance();
            }
            if (markerAnimation == 255) {
                int[] markerBounds = marker.getBounds();
                Sprite arrow;
                (arrow = GameCanvas.uiActors[17]).x = markerBounds[0];
                arrow.y = markerBounds[1];
                arrow.draw(graphics);
                // The arrow advances until it finishes, then holds its last frame.
                if (!arrow.isFinished()) {
                    arrow.advance();
                    return;
                }
            }
        } else {
            // The unit targeted while no menu is open gets the emphasised info panel; other units
            // get the plain one.
            if (GameCanvas.menuState == 0 && GameData.targetUnit == state[6]) {
                BattleView.drawUnitInfo(graphics, sprite, true, false, true, this);
                return;
            }
            BattleView.drawUnitInfo(graphics, sprite, false, false, false, this);
        }
    }

    /**
     * Fills stats from one profile of GameData.profileTable. With full false, the appearance stats
     * 4 to 11 and stats above 35 (except 41) keep their values, so a unit that update reloads
     * keeps its costume indices.
     */
    private void loadProfile(int profile, boolean full) {
        int headerOffset = BattleView.profileFieldOffset(profile, 0);
        stats[0] = GameData.profileTable[headerOffset + 1];
        // Table layout: byte 0 is a column count, then two bytes per column, then the field count,
        // then one stat id per field. Field 0 is the header read above and is skipped.
        int columnCount = GameData.profileTable[0] & 0xff;
        int fieldCount = GameData.profileTable[1 + columnCount * 2] & 0xff;
        int cursor = BattleView.profileFieldOffset(profile, 1);
        for (int field = 1; field < fieldCount; field++) {
            int stat = GameData.profileTable[1 + columnCount * 2 + 1 + field] & 0xff;
            int apply = 1;
            if (!full && (stat >= 4 && stat <= 11 || stat > 35)) {
                apply = 0;
            }
            if (stat == 41) {
                apply = 1;
            }
            // The low two bits select a fixed value, a random range or a random pick from a list
            int encoding;
            // Encoding 0 stores one fixed byte. Encoding 1 stores two bytes, passed to randomInt
            // as low and high + 1. Encoding 2 stores a list whose length is the upper six bits.
            // Type 3 reads no value bytes.
            int valueType;
            if ((valueType = (encoding = GameData.profileTable[cursor++] & 0xff) & 3) == 0) {
                if (apply != 0) {
                    stats[stat] = GameData.profileTable[cursor];
                }
                cursor++;
            } else if (valueType == 1) {
                if (apply != 0) {
                    stats[stat] = GLoftMMN.randomInt(GameData.profileTable[cursor], GameData.profileTable[cursor + 1] + 1);
                }
                cursor += 2;
            } else if (valueType == 2) {
                // For example, encoding 0x0E is type 2 with 3 choices. One of the next three bytes
                // is picked, and the cursor still moves past all three so that the next field
                // lines up.
                int choices = (encoding & 0xfc) >> 2;
                int pick = GLoftMMN.randomInt(0, choices);
                // Counts down through every list entry; only the entry where pick reaches 0 is
                // stored.
                while (true) {
                    int remaining = choices;
                    choices = remaining - 1;
                    if (remaining <= 0) {
                        break;
                    }
                    if (pick == 0 && apply != 0) {
                        stats[stat] = GameData.profileTable[cursor];
                    }
                    cursor++;
                    pick--;
                }
            }
            // The condition reduces to stats 13 to 26, or stat 41. These are raised by
            // progress[17] percent and capped one below the stat's table maximum (column 3). For
            // example, 20 with progress[17] at 10 becomes 20 * 110 / 100 = 22.
            if (stat >= 13 && stat <= 33 && stat <= 26 || stat == 41) {
                stats[stat] = stats[stat] * (GameData.progress[17] + 100) / 100;
                int max = GameLogic.readTableValue(stat, 3);
                if (stats[stat] >= max) {
                    stats[stat] = max - 1;
                }
            }
        }
        profileCursor = BattleView.profileFieldOffset(profile, -1);
        // skillIds and learnedSkills are drawn first, then preferredSkills is drawn from
        // learnedSkills, so learnedSkills must be filled before it.
        skillIds = GameLogic.pickRandomSubset(null);
        learnedSkills = GameLogic.pickRandomSubset(null);
        preferredSkills = GameLogic.pickRandomSubset(learnedSkills);
        // stats[1] holds the string id of the unit's name
        int characterId;
        // A profile tied to a character gets name string 474 plus its id. Other profiles draw a
        // random name id from one range when stats[0] is 0 and from another range otherwise.
        if ((characterId = BattleView.profileKind(profile)) >= 0) {
            stats[1] = 474 + characterId;
        } else if (stats[0] == 0) {
            stats[1] = GLoftMMN.randomInt(402, 417);
        } else {
            stats[1] = GLoftMMN.randomInt(417, 429);
        }
        // A partial reload starts stats 39 and 42 and the action counts from zero.
        if (!full) {
            stats[39] = 0;
            stats[42] = 0;
            for (int entry = 0; entry < actionCounts.length; entry++) {
                actionCounts[entry] = 0;
            }
        }
    }

    /**
     * Builds a unit. A placeholder gets only its arrays, with state[20] left at 0, so isActive
     * reports it absent, and it gets no actor sprite or images. Index 0 is the player, whose stats
     * start from column 4 of the stat table. Other indices load the given profile, and their body
     * type is then taken from stats[0].
     */
    Unit(int bodyType, int index, int profile, boolean placeholder, boolean buildImages) {
        try {
            bounds = new int[4];
            actionCounts = new byte[112];
            state = new byte[21];
            state[7] = -1;
            // statCount must be set before the first unit is built, since stats and statTimers are
            // sized by it.
            stats = new int[statCount];
            screenDirection = new int[2];
            direction = new int[2];
            if (!placeholder) {
                state[4] = -1;
                state[6] = (byte) index;
                state[18] = -1;
                state[20] = 1;
            }
            // The player also owns the static statTimers, so building unit 0 again resets every
            // timer.
            if (index == 0) {
                statTimers = new long[statCount];
                for (int stat = 0; stat < statCount; stat++) {
                    statTimers[stat] = -1L;
                }
                for (int stat = 0; stat < statCount; stat++) {
                    stats[stat] = GameLogic.readTableValue(stat, 4);
                    if (stat == 35) {
                        // Stat 35 starts at five times its table value.
                        stats[stat] *= 5;
                    }
                }
                // Reload periods of the timed stats, the same values that tickTimers writes back.
                statTimers[28] = 75L;
                statTimers[25] = 60L;
                statTimers[24] = 180L;
                statTimers[22] = 70L;
                statTimers[29] = 115L;
                statTimers[26] = 120L;
                resetStatusEffects();
            } else if (!placeholder) {
                state[13] = (byte) profile;
                loadProfile(profile, true);
                // Overrides the argument, so bodyIndex = (bodyType - 7) / 2 then equals stats[0].
                // For example, stats[0] of 1 gives body type 9 and sheet 1.
                bodyType = 7 + stats[0] * 2;
            }
            if (!placeholder) {
                state[0] = (byte) bodyType;
            }
            position = new int[2];
            position[0] = 0;
            position[1] = 0;
            int bodyIndex = (bodyType - 7) / 2;
            if (!placeholder) {
                if (buildImages) {
                    buildImages(bodyType, index, true);
                }
                // Takes the first free actor slot. Slot 0 also gets the player's action overlay
                // sprite.
                for (int slot = 0; slot < GameCanvas.actors.length; slot++) {
                    if (GameCanvas.actors[slot] == null) {
                        state[5] = (byte) slot;
                        GameCanvas.actors[slot] = new Sprite(GameCanvas.sprites[bodyIndex], 0, 0, null);
                        if (slot == 0) {
                            GameCanvas.playerActionOverlay[0] = new Sprite(GameCanvas.sprites[bodyIndex], 0, 0, null);
                        }
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Frees the unit's actor slot and arrays. The unit cannot be drawn or updated afterwards,
     * because state is null.
     */
    final void release() {
        stats = null;
        // Must run before state is cleared, since state[5] names the slot.
        GameCanvas.actors[state[5]] = null;
        state = null;
        position = null;
        screenDirection = null;
        direction = null;
        System.gc();
    }

    /**
     * Composes the unit's frames into one image set of its body sheet. GameCanvas.moduleParts tags
     * each body frame with a part, and parts[] says per part whether to use the body's own frame
     * (-1), a bare frame from the body's last palette set (0), or style n - 1 of that part's sheet
     * (n). With fresh true, the set index is stored in state[15] for draw. A non-player with fresh
     * false instead copies parts 2 and 4 from other units and returns.
     */
    final void buildImages(int bodyType, int index, boolean fresh) {
        // In place 30, while progress[2] is 8 to 19, non-player units show parts 2 and 4 bare. The
        // same flag also allows body frames from 113 on.
        int hideOutfit = GameCanvas.currentPlace == 30 && GameData.progress[2] >= 8 && GameData.progress[2] <= 19 ? 1 : 0;
        Unit source = this;
        int bodyIndex = (bodyType - 7) / 2;
        FrameSet body = GameCanvas.sprites[bodyIndex];
        byte imageSet = imageSetCounters[bodyIndex];
        if (fresh) {
            this.state[15] = (byte) imageSet;
        }
        if (body.images == null) {
            body.images = new Image[body.paletteCount][];
        }
        int[] parts = new int[6];
        int[] colors = new int[6];
        for (int part = 0; part < 6; part++) {
            parts[part] = -1;
        }
        // The player's parts come from its own costume stats.
        if (index == 0) {
            parts[4] = stats[8] + 1;
            colors[4] = stats[9] & 0xff;
            parts[5] = stats[4] + 1;
            colors[5] = stats[5] & 0xff;
            parts[3] = 1;
            // Part 3 uses the part-4 colour shifted by 40, wrapped to the part-3 sheet's palette
            // count. For example, colour 30 with 64 palettes gives 70 % 64 = 6.
            colors[3] = ((stats[9] & 0xff) + 40) % GameCanvas.spriteGrid[bodyIndex][4].paletteCount;
            // An outfit is a triple in outfitStyles: top style, bottom style and a colour shift
            // for the bottom. Top and bottom are also written to stats[43] and stats[44].
            if (stats[6] != -1) {
                byte top = GameCanvas.outfitStyles[bodyIndex][stats[6] * 3];
                byte bottom = GameCanvas.outfitStyles[bodyIndex][stats[6] * 3 + 1];
                byte colorShift = GameCanvas.outfitStyles[bodyIndex][stats[6] * 3 + 2];
                stats[43] = top;
                parts[2] = top + 1;
                colors[2] = stats[7] & 0xff;
                stats[44] = bottom;
                parts[0] = bottom + 1;
                colors[0] = (stats[7] & 0xff) + colorShift;
                colors[0] %= GameCanvas.spriteGrid[bodyIndex][0].paletteCount;
            }
            // No outfit, or place 36, leaves parts 0, 2 and 4 bare.
            if (stats[6] == -1 || GameCanvas.currentPlace == 36) {
                parts[2] = 0;
                parts[0] = 0;
                parts[4] = 0;
            }
            // Part 1 mirrors part 0.
            parts[1] = parts[0];
            colors[1] = colors[0] & 0xff;
            FrameSet hair = GameCanvas.spriteGrid[0][5];
            byte styleFrames = GameCanvas.modulesPerStyle[0][5];
            int styleCount;
            int lastStyle;
            // The frames of the last hair style on sheet 0 are cached in the player's hair colour
            // into the second-to-last palette slot and kept in previewImages. For example, 40
            // modules at 4 per style give styles 0 to 9, so frames 36 to 39 are used.
            int firstFrame = (lastStyle = (styleCount = hair.moduleCount / styleFrames) - 1) * styleFrames;
            previewImages = new Image[styleFrames];
            for (int frame = firstFrame; frame < firstFrame + styleFrames; frame++) {
                hair.cache(colors[5] & 0xff, frame, frame, -1, hair.paletteCount - 2);
                previewImages[frame - firstFrame] = hair.images[hair.paletteCount - 2][frame];
            }
        } else {
            if (!fresh) {
                // Reuse the images of randomly chosen units of the same kind
                int[] donors = new int[6];
                for (int part = 0; part < 6; part++) {
                    donors[part] = -1;
                }
                byte targetSet = this.state[15];
                int[] partFrameIndex = new int[6];
                // Only parts 2 and 4 pass this test.
                for (int frame = 0; frame < body.moduleCount; frame++) {
                    byte part;
                    if ((part = GameCanvas.moduleParts[bodyIndex][frame]) > 0 && part != 0 && part != 1 && part != 3
                            && part != 5) {
                        // Walks the units of the same body, accepting one when randomInt(0, 100)
                        // gives 10 or less, and repeats until a donor is picked. At least one
                        // matching active unit must exist for the search to end.
                        while (donors[part] == -1) {
                            for (int unitIndex = 1; unitIndex < GameCanvas.units.length; unitIndex++) {
                                if ((source = GameCanvas.units[unitIndex]) != null && source.stats[0] == stats[0]
                                        && (source.state[20] != 0 || unitIndex == 0)
                                        && GLoftMMN.randomInt(0, 100) <= 10) {
                                    donors[part] = unitIndex;
                                    break;
                                }
                            }
                        }
                        source = GameCanvas.units[donors[part]];
                        int style = -1;
                        int copy = 1;
                        if (part == 2) {
                            style = source.stats[6];
                        } else if (part == 5) {
                            style = source.stats[4];
                            // A donor hair style within the last two of this body's own styles is
                            // not copied.
                            if (style >= GameCanvas.spriteGrid[bodyIndex][5].moduleCount
                                    / GameCanvas.modulesPerStyle[bodyIndex][5] - 2) {
                                copy = 0;
                            }
                        } else if (part == 4) {
                            style = source.stats[8];
                        }
                        if (copy != 0) {
                            FrameSet partSet = GameCanvas.spriteGrid[bodyIndex][part];
                            int partFrame;
                            // The k-th frame of a part maps to frame k of the donor's style block.
                            // For example, style 3 with 4 modules per style gives frames 12 to 15.
                            int sourceFrame = (partFrame = partFrameIndex[part])
                                    + style * GameCanvas.modulesPerStyle[bodyIndex][part];
                            body.images[targetSet][frame] = partSet.images[0][sourceFrame];
                        }
                        partFrameIndex[part]++;
                    }
                }
                // Returns before the set counter is bumped, so the unit keeps writing into its
                // existing set, state[15].
                return;
            }
            Unit player = GameCanvas.units[0];
            parts[2] = stats[6] + 1;
            colors[2] = stats[7] & 0xff;
            parts[4] = stats[8] + 1;
            colors[4] = stats[9] & 0xff;
            parts[5] = stats[4] + 1;
            colors[5] = stats[5] & 0xff;
            // In the hidden-outfit case, parts 2 and 4 are shown bare.
            if (hideOutfit != 0) {
                parts[2] = 0;
                colors[2] = 0;
                parts[4] = 0;
                colors[4] = 0;
            }
            // With stats[0] of 0, part 3 uses style 0; otherwise it uses the player's stats[10]
            // style. The colour follows the player's stats[11] in both cases.
            if (stats[0] == 0) {
                parts[3] = 1;
            } else {
                parts[3] = player.stats[10] + 1;
            }
            colors[3] = player.stats[11] & 0xff;
            // Parts 0 and 1 are bare for non-player units.
            parts[0] = 0;
            colors[0] = 0;
            parts[1] = parts[0];
            colors[1] = colors[0];
        }
        int[] partFrameIndex = new int[6];
        FrameSet baseBody = GameCanvas.sprites[0];
        Object cached = null;
        int loadedCount = 0;
        int skippedCount = 0;
        int reusedCount = 0;
        int createdCount = 0;
        if (body.images[imageSet] == null) {
            body.images[imageSet] = new Image[body.moduleCount];
        }
        for (int frame = 0; frame < body.moduleCount; frame++) {
            byte part;
            if ((part = GameCanvas.moduleParts[bodyIndex][frame]) == -1) {
                int sharedFrame;
                // These frames use the body's own art. Frames 64 to 112 are shared with sheet 0's
                // palette set 0, and other sheets are offset by 5; for example, frame 74 of sheet
                // 1 maps to shared frame 69.
                if (bodyIndex == 0) {
                    sharedFrame = frame;
                } else {
                    int originalFrame = frame;
                    sharedFrame = frame - 69 + 64;
                }
                if (sharedFrame >= 64 && sharedFrame < 113) {
                    if (baseBody.images == null || baseBody.images[0] == null
                            || baseBody.images[0][sharedFrame] == null) {
                        baseBody.cache(0, sharedFrame, sharedFrame, -1, 0);
                    }
                    body.images[imageSet][frame] = baseBody.images[0][sharedFrame];
                } else {
                    // Frames outside the shared range come from this sheet's palette set 0. Frames
                    // from 113 on are used only when hideOutfit is set.
                    int use = 1;
                    if (hideOutfit != 0) {
                        if (sharedFrame >= 113) {
                            use = 1;
                        }
                    } else if (sharedFrame >= 113) {
                        use = 0;
                    }
                    if (use != 0) {
                        if (body.images == null || body.images[0] == null || body.images[0][frame] == null) {
                            body.cache(0, frame, frame, -1, 0);
                        }
                        body.images[imageSet][frame] = body.images[0][frame];
                    }
                }
            } else if (parts[part] == 0) {
                // Bare parts reuse the frame from the sheet's last palette set, caching it there
                // first if needed.
                int lastSet = body.paletteCount - 1;
                int loaded;
                if ((loaded = body.images != null && body.images[lastSet] != null
                        && body.images[lastSet][frame] != null ? 1 : 0) == 0) {
                    body.cache(0, frame, frame, -1, lastSet);
                }
                if (body.images[imageSet] == null) {
                    body.images[imageSet] = new Image[body.moduleCount];
                }
                body.images[imageSet][frame] = body.images[lastSet][frame];
            } else {
                FrameSet partSet = GameCanvas.spriteGrid[bodyIndex][part];
                int partFrame = partFrameIndex[part];
                Object unusedPart = null;
                int setIndex = bodyIndex;
                // parts[5] is rewritten below for the lookup and restored after each frame, so
                // every hair frame remaps from the same chosen style.
                int savedStyle = parts[part];
                int special = 0;
                if (part == 5) {
                    // Hair styles past the body's own ones come from the extra style lists
                    int style = parts[5] - 1;
                    // baseStyles counts the hair styles on this body's own sheet, minus one when
                    // stats[0] is 0. state[1] becomes the total number of selectable styles,
                    // including the extra list of 3 or 6.
                    int baseStyles = GameCanvas.spriteGrid[bodyIndex][5].moduleCount
                            / GameCanvas.modulesPerStyle[bodyIndex][5];
                    if (stats[0] == 0) {
                        baseStyles--;
                    }
                    source.state[1] = (byte) baseStyles;
                    int primary;
                    if ((primary = stats[0] == 0 ? 1 : 0) != 0) {
                        source.state[1] += primaryExtraStyles.length;
                    } else {
                        source.state[1] += secondaryExtraStyles.length;
                    }
                    int lastSpecial;
                    if (primary != 0) {
                        lastSpecial = baseStyles - 1;
                    } else {
                        lastSpecial = source.state[1] - 1;
                    }
                    // The last selectable style is special. For stats[0] of 0 it maps to own style
                    // baseStyles - 1; otherwise it maps to the last entry of secondaryExtraStyles
                    // on sheet 0. For stats[0] of 0, styles from baseStyles - 1 upward move up by
                    // one, skipping that slot.
                    if (style == source.state[1] - 1) {
                        special = 1;
                        if (primary == 0) {
                            setIndex = 0;
                            style = secondaryExtraStyles[style - baseStyles];
                        } else {
                            style = lastSpecial;
                        }
                    } else if (style >= lastSpecial && stats[0] == 0) {
                        style++;
                    }
                    // Example with stats[0] of 0 and 10 own styles: baseStyles is 9 and there are
                    // 12 choices. Choice 5 stays 5. Choice 8 becomes 9 and then
                    // primaryExtraStyles[0] = 1 on sheet 1. Choice 11 becomes own style 8.
                    if (special == 0 && style >= baseStyles) {
                        int extra = style - baseStyles;
                        if (primary != 0) {
                            setIndex = 1;
                            style = primaryExtraStyles[extra];
                        } else {
                            setIndex = 0;
                            style = secondaryExtraStyles[extra];
                        }
                    }
                    partSet = GameCanvas.spriteGrid[setIndex][part];
                    parts[part] = style + 1;
                }
                // For example, style 2 (parts value 3) at the third frame of the part (partFrame
                // 2), with 4 modules per style, gives 2 + 2 * 4 = 10.
                int sourceFrame = partFrame + (parts[part] - 1) * GameCanvas.modulesPerStyle[setIndex][part];
                // In game states 17 and 18 the frame is recached in this unit's colour even if an
                // image is already stored. Otherwise an existing image in set 0 is reused as it
                // is.
                if (GameCanvas.gameState == 17 || GameCanvas.gameState == 18 || partSet.images == null
                        || partSet.images[0] == null || partSet.images[0][sourceFrame] == null) {
                    partSet.cache(colors[part], sourceFrame, sourceFrame, -1, 0);
                }
                if (body.images[imageSet] == null) {
                    body.images[imageSet] = new Image[body.moduleCount];
                }
                body.images[imageSet][frame] = partSet.images[0][sourceFrame];
                // The player's first three part 5 images are kept in baseImages, which the map
                // view puts back when it stops drawing the costume over them.
                if (index == 0 && part == 5 && partFrame < baseImages.length) {
                    baseImages[partFrame] = body.images[imageSet][frame];
                }
                // Counts frames per part, giving each next frame of a part its offset within the
                // style block.
                partFrameIndex[part]++;
                parts[part] = savedStyle;
            }
        }
        // Advances the sheet's counter so the next full build takes a new set.
        imageSetCounters[bodyIndex]++;
    }

    /**
     * Adds amount and clamps the result. Stat 35 is clamped to 0..1000000000 and always notified.
     * Other stats are clamped to their table minimum and maximum (columns 2 and 3) and notified
     * only on a real change, except stat 39, which is notified even when unchanged.
     */
    final void addStat(int stat, int amount) {
        if (stat == 35) {
            int before;
            previousMoney = before = stats[35];
            stats[35] += amount;
            if (stats[35] < 0) {
                stats[35] = 0;
            }
            if (stats[35] > 1000000000) {
                stats[35] = 1000000000;
            }
            onStatChanged(35, before, stats[35]);
            return;
        }
        int min = GameLogic.readTableValue(stat, 2);
        int max = GameLogic.readTableValue(stat, 3);
        int before = stats[stat];
        stats[stat] += amount;
        // For example, a stat at 98 with maximum 100 that gets +5 ends at 100 and is reported as
        // going from 98 to 100.
        if (stats[stat] < min) {
            stats[stat] = min;
        }
        if (stats[stat] > max) {
            stats[stat] = max;
        }
        if (stat == 39 || stats[stat] != before) {
            onStatChanged(stat, before, stats[stat]);
        }
    }

    /**
     * Chooses the title from whichever of stats 13, 19 and 30 is largest. The strict comparison
     * keeps the earlier stat on ties, so values 40, 40 and 30 pick stat 13.
     */
    final void updateTitles() {
        int best = 0;
        int[] candidates = {13, 19, 30};
        for (int candidate = 1; candidate < 3; candidate++) {
            if (stats[candidates[candidate]] > stats[candidates[best]]) {
                best = candidate;
            }
        }
        int bestStat;
        if ((bestStat = candidates[best]) == 13) {
            titleText = GLoftMMN.getString(843);
        } else if (bestStat == 19) {
            titleText = GLoftMMN.getString(844);
        } else {
            titleText = GLoftMMN.getString(845);
        }
        // The skill line uses column 0 of the stat table row for the first skill id as a string
        // id.
        skillText = GLoftMMN.getString(GameLogic.readTableValue(skillIds[0] & 0xff, 0));
    }

    /**
     * Acts only on timers standing at exactly 0: it applies that stat's step and reloads the
     * period. Timers at -1 or above 0 are left alone here.
     */
    final void tickTimers() {
        for (int stat = 0; stat < statCount; stat++) {
            if (statTimers[stat] == 0L) {
                switch (stat) {
                    case 22:
                        addStat(22, -1);
                        statTimers[22] = 70L;
                        break;
                    case 24:
                        addStat(24, -1);
                        statTimers[24] = 180L;
                        break;
                    case 25:
                        addStat(25, 1);
                        statTimers[25] = 60L;
                        break;
                    case 26:
                        addStat(26, -10);
                        statTimers[26] = 120L;
                        break;
                    case 28:
                        addStat(28, 2);
                        statTimers[28] = 75L;
                        break;
                    // Stat 29 grows only while the player's animation is not 56, but its timer is
                    // reloaded either way.
                    case 29:
                        if (GameCanvas.actors[0].animIndex != 56) {
                            addStat(29, 6);
                        }
                        statTimers[29] = 115L;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reacts to a stat moving from before to after. A stat with milestone rows is handled by the
     * table, after which the method returns. Other stats fall through to fixed rules that queue
     * messages, add or remove the player's status effects, change other player stats through
     * addStat, and advance story state.
     */
    private void onStatChanged(int stat, int before, int after) {
        Unit player = GameCanvas.units[0];
        int row = 0;
        while (row < statMilestones.length) {
            // Skips forward to the header row of this stat.
            if (statMilestones[row].length != 1 || statMilestones[row][0] != stat) {
                row++;
                continue;
            }
            row++;
            for (; row < statMilestones.length && statMilestones[row].length != 1; row++) {
                // A row fires when the value ends at or above its first number after starting
                // below its second. Both numbers are equal in every row, so a row fires on an
                // upward crossing. For example, stat 13 going from 20 to 30 fires only {25, 25,
                // 508}; going from 0 to 50 fires the rows at 1, 10, 25 and 45, and the last also
                // queues message 756.
                if (after >= statMilestones[row][0] && before < statMilestones[row][1]) {
                    GameLogic.queueMessageById(statMilestones[row][2]);
                    if (statMilestones[row].length == 4) {
                        GameLogic.queueMessageById(statMilestones[row][3]);
                    }
                }
            }
            break;
        }
        // The scan for a stat without rows ends at the table's length and falls through. So does
        // the scan for stat 30, the last header, whose rows run to the end of the table.
        if (row != statMilestones.length) {
            return;
        }
        int handled = 0;
        if (stat == 22) {
            // Dropping from above 37 to below 36 costs stat 17 two points. Any other change ending
            // below 40 costs stat 16 two points.
            if (after < 36 && before > 37) {
                GameLogic.queueMessageById(675);
                player.addStat(17, -2);
            } else if (after < 40) {
                player.addStat(16, -2);
            }
        }
        if (stat == 24) {
            // These tests are exclusive, so one jump from below 50 to 80 or more adds the effect
            // without the message at 80.
            if (after >= 50 && before < 50) {
                // The message id is stored in the effect record as messageId - 798, so 799 becomes
                // 1.
                player.addStatusEffect((byte) 13, (byte) 0, 799);
            } else if (after >= 80 && before < 80) {
                GameLogic.queueMessageById(355);
            } else if (after < 50 && before >= 50) {
                player.removeStatusEffect((byte) 13);
            }
        }
        // Any value below 50 removes effect 22. The message at 85 is reached only by a change that
        // stays at 50 or above.
        if (stat == 25) {
            if (after >= 50 && before < 50) {
                player.addStatusEffect((byte) 22, (byte) 0, 800);
            } else if (after < 50) {
                player.removeStatusEffect((byte) 22);
            } else if (after >= 85 && before < 85) {
                GameLogic.queueMessageById(562);
            }
        }
        if (stat == 28) {
            if (after >= 35 && before < 35) {
                player.addStatusEffect((byte) 34, (byte) 0, 798);
            } else if (after < 35) {
                player.removeStatusEffect((byte) 34);
            }
            // Crossing 55 also costs stat 30 three points. The messages at 70 and 85 are
            // exclusive, so a jump past both shows only the first.
            if (after >= 55 && before < 55) {
                GameLogic.queueMessageById(758);
                player.addStat(30, -3);
            }
            if (after >= 70 && before < 70) {
                GameLogic.queueMessageById(569);
            } else if (after >= 85 && before < 85) {
                GameLogic.queueMessageById(570);
            }
        }
        if (stat == 29) {
            // Animation 56 on the player's sprite counts as not awake here.
            int awake = GameCanvas.actors[0].animIndex != 56 ? 1 : 0;
            // While awake, crossing 55 adds effect 20. Any later change that stays at 55 or more
            // without falling costs stat 16 a point and repeats message 676. Values of 50 to 54
            // neither add nor remove the effect.
            if (after >= 55 && before < 55 && awake != 0) {
                player.addStatusEffect((byte) 20, (byte) 0, 801);
                player.addStat(16, -1);
                GameLogic.queueMessageById(676);
            } else if (after >= 55 && after >= before && awake != 0) {
                player.addStat(16, -1);
                GameLogic.queueMessageById(676);
            } else if (after < 50) {
                player.removeStatusEffect((byte) 20);
            } else if (after >= 75 && before < 75 && awake != 0) {
                GameLogic.queueMessageById(571);
            }
        }
        // The first time stat 35 reaches 100 while progress[0] is below 6, the story moves on and
        // a message is shown, with its second argument chosen by the player's stats[0].
        if (stat == 35 && after >= 100 && before < 100 && GameData.progress[0] < 6) {
            GameLogic.setStateVar(0, 6);
            GameLogic.setStateVar(6, 1);
            if (GameCanvas.units[0].stats[0] == 1) {
                GameLogic.showLocalizedMessage(612, 2);
            } else {
                GameLogic.showLocalizedMessage(612, 13);
            }
            objectiveZone = 0;
            GameLogic.setStateVar(3, 3);
        }
        if (stat == 36) {
            if (after == 1 && before == 0) {
                GameLogic.queueMessageById(677);
            }
            // At place 14 with progress[8] at 1, each gain counts up area flag 6. The first count
            // moves the story on; later counts only show message 662.
            if (after > before) {
                if (GameData.progress[8] == 1 && GameCanvas.currentPlace == 14) {
                    GameLogic.setFlag(6, GameData.areaFlags[6] + 1);
                    if (GameData.areaFlags[6] == 1) {
                        GameLogic.setStateVar(8, 4);
                        GameLogic.queueMessageById(658);
                        if (GameCanvas.units[0].stats[0] == 1) {
                            GameLogic.setMessage(GLoftMMN.getString(659), 2);
                        } else {
                            GameLogic.setMessage(GLoftMMN.getString(659), 13);
                        }
                        skipInteractionMenu = true;
                        GameLogic.setStateVar(0, 24);
                    } else {
                        GameLogic.queueMessageById(662);
                        skipInteractionMenu = true;
                    }
                }
                int companionId;
                if (GameData.targetUnit > 0 && (companionId = BattleView
                        .profileKind(GameCanvas.units[GameData.targetUnit].state[13])) == -1) {
                    GameLogic.queueMessageById(883);
                }
            }
            // Reaching exactly 10, 20, 30, 35 or 40 raises progress[17] to 10, 20, 30, 40 or 50.
            // This is the percentage that loadProfile adds to stats 13 to 26 and 41 of later
            // profiles.
            if (after == 10 && GameData.progress[17] < 10) {
                GameLogic.queueMessageById(772);
                GameLogic.setStateVar(17, 10);
            } else if (after == 20 && GameData.progress[17] < 20) {
                GameLogic.queueMessageById(772);
                GameLogic.setStateVar(17, 20);
            } else if (after == 30 && GameData.progress[17] < 30) {
                GameLogic.queueMessageById(772);
                GameLogic.setStateVar(17, 30);
            } else if (after == 35 && GameData.progress[17] < 35) {
                GameLogic.queueMessageById(772);
                GameLogic.setStateVar(17, 40);
            } else if (after == 40 && GameData.progress[17] < 40) {
                GameLogic.queueMessageById(772);
                GameLogic.setStateVar(17, 50);
            }
        }
        int companionId;
        if (stat == 37 && GameData.targetUnit > 0 && (companionId = BattleView
                .profileKind(GameCanvas.units[GameData.targetUnit].state[13])) == -1) {
            GameLogic.queueMessageById(883);
        }
        // The place and route types come from the last two entries of the selection stack, so
        // selectionDepth must be at least 2.
        if (stat == 39) {
            int characterId = BattleView.profileKind(this.state[13]);
            byte previousStop = GameCanvas.selectionStack[GameCanvas.selectionDepth - 2];
            byte currentStop = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1];
            int placeOffset = BattleView.findEntry(previousStop, -1);
            byte placeType = GameData.actionRecords[placeOffset];
            int routeOffset = BattleView.findEntry(previousStop, currentStop);
            byte routeType = GameData.actionRecords[routeOffset];
            // Recomputes stat 40 before the checks below read it.
            refreshStats();
            // When a generic unit's value falls while stats[40] is below stats[41] and stats[42]
            // is set, message 760 is queued and the player's stat 38 gains a point. stats[42] is
            // then zeroed directly, without a notification.
            if (after < before && stats[40] < stats[41] && stats[42] > 0 && characterId == -1) {
                GameLogic.queueMessageById(760);
                player.addStat(38, 1);
                stats[42] = 0;
                return;
            }
            if ((placeType == 65 || placeType == 66) && stats[42] == 0 && stats[40] >= stats[41]
                    && !GameLogic.evalCondition(11, this, false)) {
                GameLogic.queueMessageById(637);
            }
            // For place type 67 and route type 77 or 78, a change that does not fall with
            // stats[40] at or above stats[41] moves stats[40] into stats[42] through addStat, so
            // the stat 42 rules run.
            if (placeType == 67 && (routeType == 78 || routeType == 77) && stats[42] == 0 && stats[40] >= stats[41]
                    && after >= before) {
                addStat(42, stats[40]);
            }
            // findRangeValue maps the value to a level id; the rules below compare ids 285 to 289.
            int levelBefore = GameLogic.findRangeValue(39, before);
            int levelAfter;
            if ((levelAfter = GameLogic.findRangeValue(39, after)) > levelBefore) {
                // Crossing into level 287 or above adds one to the player's stat 36; falling back
                // below 287 removes it.
                if (levelAfter > levelBefore && levelBefore < 287 && levelAfter > 286) {
                    player.addStat(36, 1);
                }
                // At level 285, a unit not yet in the party is added if it has a character id.
                // Characters 3 and 14 also set state variable 4 to 1.
                if (levelAfter == 285) {
                    if (!GameLogic.isInParty(this)) {
                        if (characterId != -1) {
                            GameLogic.addPartyMember(this);
                        }
                        if (characterId == 3 || characterId == 14) {
                            GameLogic.setStateVar(4, 1);
                        }
                    }
                } else if (levelAfter == 286) {
                    if (characterId == 0) {
                        GameLogic.queueMessageById(497);
                        GameLogic.queueMessageById(638);
                        GameLogic.setStateVar(5, 1);
                        placeOpen[17] = 1;
                        GameCanvas.forcedTripPlace = 17;
                    } else if (characterId == 4 && GameData.progress[3] < 2) {
                        GameLogic.setStateVar(3, 2);
                        GameLogic.queueMessageById(626);
                        GameLogic.queueMessageById(627);
                        skipInteractionMenu = true;
                        // The money before and after the 100 reward is kept in statSnapshot 70 and
                        // 71.
                        int moneyBefore = player.stats[35];
                        player.addStat(35, 100);
                        GameData.statSnapshot[70] = moneyBefore;
                        GameData.statSnapshot[71] = moneyBefore + 100;
                    } else if (GameData.progress[4] < 2 && (characterId == 3 || characterId == 14 || characterId == 9
                            || characterId == 15 || characterId == 10 || characterId == 16)) {
                        GameLogic.queueMessageById(629);
                        GameLogic.queueMessageById(639);
                        GameLogic.setStateVar(4, 2);
                        GameLogic.queueMessageById(776);
                        if (GameCanvas.units[0].stats[0] == 1) {
                            GameLogic.setMessage(GLoftMMN.getString(663), 2);
                        } else {
                            GameLogic.setMessage(GLoftMMN.getString(663), 13);
                        }
                        objectiveZone = 0;
                        GameCanvas.forcedTripPlace = 1;
                    } else if (characterId == 8) {
                        GameLogic.setFlag(4, 1);
                        if (GameData.progress[0] == 24) {
                            GameLogic.setStateVar(0, 25);
                        }
                        placeOpen[19] = 1;
                        GameLogic.queueMessageById(664);
                        skipInteractionMenu = true;
                    } else if (characterId == 11) {
                        GameLogic.setStateVar(0, 26);
                        GameLogic.queueMessageById(679);
                        if (GameCanvas.units[0].stats[0] == 1) {
                            GameLogic.setMessage(GLoftMMN.getString(680), 2);
                        } else {
                            GameLogic.setMessage(GLoftMMN.getString(680), 13);
                        }
                        objectiveZone = 4;
                        skipInteractionMenu = true;
                    } else if (characterId == -1 && GameData.progress[16] == 0) {
                        GameLogic.setStateVar(16, 1);
                        GameLogic.queueMessageById(761);
                        GameLogic.queueMessageById(762);
                    }
                } else if (levelAfter == 287) {
                    if (characterId == 12) {
                        GameLogic.setStateVar(0, 40);
                        GameLogic.queueMessageById(681);
                        GameLogic.queueMessageById(682);
                        skipInteractionMenu = true;
                        if (GameCanvas.units[0].stats[0] == 1) {
                            GameLogic.setMessage(GLoftMMN.getString(683), 2);
                        } else {
                            GameLogic.setMessage(GLoftMMN.getString(683), 13);
                        }
                        objectiveZone = 2;
                        placeOpen[20] = 1;
                        placeKnown[20] = 1;
                    } else {
                        if (characterId == 22) {
                            GameLogic.setStateVar(0, 46);
                            // Character 22 plays action 87 facing the side it faces now, then
                            // returns, skipping the rest of the stat handling.
                            setAnimation(87, GameCanvas.actors[this.state[5]].flip != 0 ? 1 : 0, -1);
                            GameLogic.queueMessageById(684);
                            GameLogic.setMessage(GLoftMMN.getString(684), 22);
                            skipInteractionMenu = true;
                            return;
                        }
                        if (characterId == 19) {
                            GameLogic.setStateVar(0, 42);
                        }
                    }
                } else if (levelAfter == 288) {
                    // The message is string 593 followed by the unit's name string, stats[1].
                    GameLogic.queueMessage(new StringBuffer().append(GLoftMMN.getString(593))
                            .append(GLoftMMN.getString(stats[1])).toString());
                    int partnerId;
                    if (GameData.targetUnit > 0 && (partnerId = BattleView
                            .profileKind(GameCanvas.units[GameData.targetUnit].state[13])) == -1) {
                        GameLogic.queueMessageById(883);
                    }
                } else if (levelAfter == 289) {
                    GameLogic.queueMessage(new StringBuffer().append(GLoftMMN.getString(657)).append(" ")
                            .append(GLoftMMN.getString(stats[1])).append(GLoftMMN.getString(594)).toString());
                }
            } else if (levelAfter < levelBefore) {
                if (levelBefore >= 287 && levelAfter < 287) {
                    player.addStat(36, -1);
                }
                // Falling back to level 285 undoes character 0's state variable 5.
                if (levelAfter == 285 && characterId == 0 && GameData.progress[5] == 1) {
                    GameLogic.setStateVar(5, 0);
                }
            }
        }
        // When stat 42 turns positive, character-specific story steps run and the player's stat 37
        // gains one. When it drops back to 0 for character 1, state variable 6 is reset and event
        // 0 is scheduled.
        if (stat == 42) {
            int characterId = BattleView.profileKind(this.state[13]);
            if (after > 0 && before == 0) {
                if (characterId != 3 && characterId != 14 && characterId != 9 && characterId != 15
                        && characterId != 10 && characterId != 16) {
                    if (characterId != 20 && characterId != 21) {
                        if (characterId == 1) {
                            GameLogic.queueMessageById(686);
                            GameLogic.setStateVar(6, 3);
                        }
                    } else if (GameData.progress[0] < 44) {
                        GameLogic.setStateVar(0, 44);
                        GameLogic.queueMessageById(685);
                        skipInteractionMenu = true;
                    }
                } else if (GameData.progress[4] == 5) {
                    GameLogic.setStateVar(4, 7);
                }
                player.addStat(37, 1);
                return;
            }
            if (after == 0 && before > 0 && characterId == 1) {
                GameLogic.setStateVar(6, 0);
                // The event time is counted from the current game time.
                eventTimes[0] = GameData.gameTime + 10080000L;
                GameLogic.queueMessageById(687);
            }
        }
    }

    /**
     * Recomputes derived stats in place. For other units, stat 40 becomes the mean of the player's
     * skill stats averaged with stats[39]. For the player, stats 22 and 26 switch emotes. Every
     * other value is written back unchanged.
     */
    final void refreshStats() {
        int isPlayer = state[6] == 0 ? 1 : 0;
        Unit player = GameCanvas.units[0];
        for (int stat = 0; stat < statCount; stat++) {
            int current;
            int updated = current = stats[stat];
            if (stat == 40 && isPlayer == 0) {
                // Average of the player's skills this unit cares about, blended with the relation stat
                int total = 0;
                for (int skill = 0; skill < skillIds.length; skill++) {
                    total += player.stats[skillIds[skill]];
                }
                int average;
                int combined;
                // For example, skills at 30, 40 and 50 average 40; with stats[39] at 60, stat 40
                // becomes (40 + 60) / 2 = 50. skillIds must not be empty.
                updated = (combined = (average = total / skillIds.length) + stats[39]) / 2;
            }
            if (isPlayer != 0) {
                if (stat == 22 && isPlayer != 0) {
                    // Stat 22 at 39 or less keeps emote 71 on.
                    GameLogic.trackEmoteAnim(current <= 39, 71);
                }
                if (stat == 26) {
                    if (current >= 50) {
                        GameLogic.trackEmoteAnim(true, 70);
                        animationOffset = 6;
                    } else {
                        GameLogic.trackEmoteAnim(false, 70);
                        // Only an offset of 6 set here is undone; any other value of
                        // animationOffset is left alone.
                        if (animationOffset == 6) {
                            animationOffset = 0;
                        }
                    }
                }
            }
            stats[stat] = updated;
        }
    }

    private void resetStatusEffects() {
        // Eight records of five bytes: active, type, source, flag, message index
        if (statusEffects == null) {
            statusEffects = new byte[40];
        }
        for (int effect = 0; effect < 8; effect++) {
            statusEffects[effect * 5] = 0;
        }
    }

    /**
     * Adds an active effect for this type and source. An identical active record leaves things
     * unchanged. An active record of the same type from another source is overwritten (the last
     * one found). Otherwise the first inactive slot is used, and with no slot free the effect is
     * dropped.
     */
    private void addStatusEffect(byte type, byte source, int messageId) {
        int recordOffset = 0;
        int targetSlot = -1;
        for (int effect = 0; effect < 8; effect++) {
            if (statusEffects[recordOffset] == 1) {
                if (statusEffects[recordOffset + 1] == type) {
                    if (statusEffects[recordOffset + 2] == source) {
                        return;
                    }
                    targetSlot = effect;
                }
            } else if (targetSlot == -1) {
                targetSlot = effect;
            }
            recordOffset += 5;
        }
        if (targetSlot == -1) {
            return;
        }
        int slotOffset = targetSlot * 5;
        statusEffects[slotOffset] = 1;
        statusEffects[slotOffset + 1] = type;
        statusEffects[slotOffset + 2] = source;
        statusEffects[slotOffset + 3] = 1;
        statusEffects[slotOffset + 4] = (byte) (messageId - 798);
    }

    /**
     * Clears the active byte of the first record whose type matches, whether or not that record
     * was active.
     */
    private void removeStatusEffect(byte type) {
        int recordOffset = 0;
        for (int effect = 0; effect < 8; effect++) {
            if (statusEffects[recordOffset + 1] == type) {
                statusEffects[recordOffset] = 0;
                return;
            }
            recordOffset += 5;
        }
    }

    /**
     * Reapplies the saved flip, restarts the current action with no blend, and lets BattleView
     * pair the unit again.
     */
    final void restoreAnimation() {
        Sprite sprite = GameCanvas.actors[state[5] & 0xff];
        if (state[7] != -1) {
            sprite.flip = state[7];
        }
        setAnimation(state[2], -1, -1);
        BattleView.pairUnits(state[6] & 0xff);
    }

    /**
     * Starts an action: records it in state[2] and stats[44], records its animation in state[11],
     * and sets up the timeline that update() plays. With previousAction -1 the animation starts at
     * once and the partner link in state[12] is cleared; otherwise the timeline covers the overlap
     * of both actions. A facing of 0 or 1 sets the flip; other values keep it.
     */
    final void setAnimation(int action, int facing, int previousAction) {
        Sprite sprite;
        (sprite = GameCanvas.actors[this.state[5] & 0xff]).animIndex = -1;
        // Negative actions become action 0.
        if (action < 0) {
            action = 0;
        }
        this.state[2] = (byte) action;
        stats[44] = action;
        int entry = 1 + action * 5;
        int animation = GameData.unitActionTable[entry] & 0xff;
        this.state[11] = (byte) animation;
        if (previousAction == -1) {
            sprite.setAnim(animation);
            this.state[8] = 0;
            this.state[9] = 0;
            this.state[10] = (byte) sprite.getAnimLength(animation);
            this.state[12] = 0;
        } else {
            // Byte 1 of an action record holds a delay in its upper five bits.
            int delay = (GameData.unitActionTable[entry + 1] & 0xff) >> 3;
            int previousEntry = 1 + previousAction * 5;
            int previousDelay = (GameData.unitActionTable[previousEntry + 1] & 0xff) >> 3;
            int previousAnimation = GameData.unitActionTable[previousEntry] & 0xff;
            int length = sprite.getAnimLength(animation);
            int previousLength = sprite.getAnimLength(previousAnimation);
            // The timeline lasts until the later of two ends: the new action after the old one's
            // delay, or the old animation after the new delay. For example, previous delay 2, new
            // length 10, new delay 0 and previous length 8 give max(12, 8) = 12 ticks.
            int total = previousDelay + length;
            if (delay + previousLength > total) {
                total = delay + previousLength;
            }
            // With a delay, the sprite idles on animation 0 until update starts the action at tick
            // delay - 1.
            if (previousDelay == 0) {
                sprite.setAnim(animation);
            } else {
                sprite.setAnim(0);
            }
            this.state[8] = (byte) previousDelay;
            this.state[9] = 0;
            this.state[10] = (byte) total;
        }
        if (facing == 0) {
            sprite.flip = 0;
            return;
        }
        if (facing == 1) {
            sprite.flip = 1;
        }
    }

    /**
     * Advances the unit one step, during the phases GameLogic allows. Actions whose animation is
     * not 4 or 6 run the timeline set by setAnimation. Animations 4 and 6 walk the route of the
     * unit's entity, node by node.
     */
    final void update() {
        if (!GameLogic.isUnitUpdatePhase()) {
            return;
        }
        if (paused) {
            return;
        }
        Sprite sprite = GameCanvas.actors[this.state[5] & 0xff];
        byte partnerIndex;
        // A paired unit waits: it stops if its partner is paused, and idles while the partner is
        // in state 1 and it is not.
        if ((partnerIndex = this.state[12]) != 0) {
            Unit partner;
            if ((partner = GameCanvas.units[partnerIndex]).paused) {
                return;
            }
            if (this.state[3] != 1 && partner.state[3] == 1) {
                sprite.setAnim(0);
                return;
            }
        }
        int animation;
        if ((animation = this.state[11] & 0xff) != 4 && animation != 6) {
            int tick = this.state[9] & 0xff;
            int delay;
            // The action starts at tick 0 when there is no delay, or otherwise at tick delay - 1.
            // For example, with delay 3 and length 12 the unit idles until tick 2 and starts
            // there; at tick 11 the tick wraps to 0 and the timeline repeats.
            if ((delay = this.state[8] & 0xff) == 0 && tick == 0 || tick == delay - 1) {
                sprite.setAnim(animation);
            } else {
                if (tick == (this.state[10] & 0xff) - 1) {
                    this.state[9] = 0;
                    return;
                }
                // A finished action animation falls back to idle animation 0 until the timeline
                // wraps.
                if (sprite.isFinished()) {
                    sprite.setAnim(0);
                }
            }
            this.state[9]++;
        } else {
            // A walking unit (animation 4) that becomes the target stops and turns to the player;
            // animation 6 keeps walking.
            if (animation != 6 && GameData.targetUnit == this.state[6]) {
                sprite.setAnim(0);
                GameWorld.faceUnit(this, GameCanvas.units[0]);
                return;
            }
            short[] route = GameData.entityData[this.state[14] & 0xff];
            // state[18] of -1 means the route has not started yet or must restart.
            if (this.state[18] == -1) {
                if (waypoint == null) {
                    waypoint = new int[2];
                } else if (!GameLogic.isInParty(this) && !GameCanvas.loading) {
                    // On a restart, a unit outside the party that is not loading gets a partial
                    // profile reload and images borrowed from other units, keeping its costume
                    // indices.
                    loadProfile(this.state[13], false);
                    buildImages(7 + stats[0] * 2, this.state[6], false);
                }
                // Starts at the node named by route[8], snaps to the entity's anchor and marks the
                // new tile.
                this.state[18] = (byte) route[8];
                // The old tile is cleared here because entityAnchor writes position directly.
                GameData.cellFlags[(position[0] >> 8) + (position[1] >> 8) * GameData.mapWidth] &= ~0x3e00;
                GameWorld.entityAnchor(this.state[14], position);
                setPosition(position[0], position[1]);
            }
            int node;
            // Node entities have type 97, and a node's anchor becomes the waypoint.
            GameWorld.entityAnchor(node = GameWorld.findEntity(97, this.state[18]), waypoint);
            // moveTowards writes position directly. The old position is therefore put back and the
            // new one applied through setPosition, which moves the occupant bits from the old tile
            // to the new one.
            int oldX = position[0];
            int oldY = position[1];
            boolean arrived = moveTowards(waypoint);
            int newX = position[0];
            int newY = position[1];
            position[0] = oldX;
            position[1] = oldY;
            setPosition(newX, newY);
            if (arrived) {
                short[] nodeData;
                short next;
                // Field 4 of the reached node says what follows. A value of -3 stops the unit here
                // on idle, -2 deactivates the unit and parks it off the map, and any other value
                // is the next node.
                if ((next = (nodeData = GameData.entityData[node])[4]) == -3) {
                    setAnimation(0, -1, -1);
                    return;
                }
                if (next == -2) {
                    this.state[20] = 0;
                    setPosition(-255, -255);
                    return;
                }
                this.state[18] = (byte) nodeData[4];
                return;
            }
        }
    }

    final void applyTick() {
        // Called once per frame for every active NPC right after its sprite advanced
        // (BattleView.refreshUnits, in the phases where units update). The action timeline and route
        // walking already run in update(), and NPCs have no stat timers, so there is nothing left to do.
    }

    /**
     * Takes one step toward target and returns true once within 32 units (an eighth of a tile),
     * snapping onto it. The step is fixed per call rather than scaled by frame time. When the
     * direct path is blocked, the step is steered through one of two neighbouring tiles.
     */
    final boolean moveTowards(int[] target) {
        int dx = target[0] - position[0];
        int dy = target[1] - position[1];
        int squared;
        int distance;
        // The direction is scaled to a length of 256, so the step below is 256 * 120 / 1000, about
        // 30 units per call.
        if ((distance = GLoftMMN.sqrt((long) (squared = dx * dx + dy * dy))) > 0) {
            dx = (dx << 8) / distance;
            dy = (dy << 8) / distance;
        }
        if (distance <= 32) {
            position[0] = target[0];
            position[1] = target[1];
            return true;
        }
        // Three candidate tiles of five values: tile x, tile y, free, distance from here, distance to target
        int[] candidates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int nextX = position[0] + dx * 60 * 2 / 1000;
        int nextY = position[1] + dy * 60 * 2 / 1000;
        int nextTileX = nextX >> 8;
        int nextTileY = nextY >> 8;
        int tileX = position[0] >> 8;
        int tileY = position[1] >> 8;
        int stepX = nextTileX - tileX;
        int stepY = nextTileY - tileY;
        candidates[0] = nextTileX;
        candidates[1] = nextTileY;
        // Diagonal steps try the two axis-aligned tiles; straight steps try the two tiles on
        // either side. For example, a step of +1 in x tries (tileX, tileY + 1) and (tileX, tileY -
        // 1).
        if (stepX != 0 && stepY != 0) {
            candidates[5] = tileX + stepX;
            candidates[6] = tileY;
            candidates[10] = tileX;
            candidates[11] = tileY + stepY;
        } else {
            candidates[5] = tileX - stepY;
            candidates[6] = tileY + stepX;
            candidates[10] = tileX + stepY;
            candidates[11] = tileY - stepX;
        }
        // Candidate 0 is tested at the exact next point, and the others at their tile centres
        // (+127).
        for (int candidate = 0; candidate < 3; candidate++) {
            int base = candidate * 5;
            int checkX = (candidates[base] << 8) + 127;
            int checkY = (candidates[base + 1] << 8) + 127;
            if (candidate == 0) {
                checkX = nextX;
                checkY = nextY;
            }
            int tileType;
            int walkable = (tileType = GameWorld.getCellFlags(checkX, checkY)) != 1 ? 1 : 0;
            int unblocked = !GameWorld.isPathBlocked(tileType, checkX, checkY, this.state[6], this == GameCanvas.units[0])
                    ? 1 : 0;
            int free = 0;
            if (walkable != 0 && unblocked != 0) {
                free = 1;
            }
            candidates[base + 2] = free;
            candidates[base + 3] = GameWorld.distance(tileX, tileY, candidates[base], candidates[base + 1]);
            candidates[base + 4] = GameWorld.distance(target[0] >> 8, target[1] >> 8, candidates[base],
                    candidates[base + 1]);
        }
        // When the direct step is blocked, the free candidate nearest the target wins and the step
        // aims at that tile. If none is free, the direct step is taken anyway.
        if (candidates[2] != 1) {
            int best = -1;
            int bestDistance = 100000;
            for (int candidate = 0; candidate < 3; candidate++) {
                int base = candidate * 5;
                if (candidates[base + 2] == 1 && candidates[base + 4] < bestDistance) {
                    bestDistance = candidates[base + 4];
                    best = candidate;
                }
            }
            if (best != -1) {
                int base = best * 5;
                int offsetX = candidates[base] - tileX << 8;
                int offsetY = candidates[base + 1] - tileY << 8;
                int offsetSquared;
                int length = GLoftMMN.sqrt((long) (offsetSquared = offsetX * offsetX + offsetY * offsetY));
                dx = (offsetX << 8) / length;
                dy = (offsetY << 8) / length;
            }
        }
        position[0] = position[0] + dx * 60 * 2 / 1000;
        position[1] = position[1] + dy * 60 * 2 / 1000;
        // Faces the unit along the step actually taken.
        GameWorld.faceDirection(this, dx, dy, 6, 4);
        return false;
    }

    /**
     * Moves by velocity dx, dy in units per second over the last frame time, capped at 200 ms. The
     * player is kept inside a screen area, and a blocked move slides along whichever axis is free.
     * An animation of -1 (after the player's offset is added) or a facing of -1 leaves that
     * property as it is.
     */
    final void move(int dx, int dy, int animation, int facing) {
        Sprite sprite;
        int isPlayer;
        if ((isPlayer = (sprite = GameCanvas.actors[state[5] & 0xff]) == GameCanvas.actors[0] ? 1 : 0) != 0) {
            animation += animationOffset;
        }
        if (animation != -1) {
            sprite.setAnim(animation);
        }
        if (facing != -1) {
            sprite.flip = facing;
        }
        int elapsed;
        if ((elapsed = (int) GameCanvas.frameDelta) > 200) {
            elapsed = 200;
        }
        // For example, dx 512 over a 50 ms frame moves 512 * 50 / 1000 = 25 units, and a 400 ms
        // frame counts as 200 ms.
        int newX = position[0] + dx * elapsed / 1000;
        int newY = position[1] + dy * elapsed / 1000;
        int blocked = 0;
        if (isPlayer != 0) {
            int[] screen = {0, 0};
            GameWorld.worldToScreen(newX, newY, screen);
            // The probe point sits 10 pixels ahead horizontally in screen space. A point outside
            // every area known to findScreenArea stops the move, although the direction below
            // still updates.
            if (dy < 0 || dx > 0) {
                screen[0] += 10;
            }
            if (dy > 0 || dx < 0) {
                screen[0] -= 10;
            }
            if (GameWorld.findScreenArea(screen) == -1) {
                blocked = 1;
            }
        }
        if (blocked == 0) {
            // Slide along walls when only one axis is free
            if (!GameWorld.isBlocked(newX, newY, 127)) {
                position[0] = newX;
                position[1] = newY;
            } else if (!GameWorld.isBlocked(newX, position[1], 127)) {
                position[0] = newX;
            } else if (!GameWorld.isBlocked(position[0], newY, 127)) {
                position[1] = newY;
            }
        }
        direction[0] = dx;
        direction[1] = dy;
        GameWorld.normalize(direction);
        // Rotates the velocity into screen axes using GameData.isoX and isoY, in 8.8 units.
        screenDirection[0] = dx * GameData.isoX[0] + dy * GameData.isoY[0] >> 8;
        screenDirection[1] = dx * GameData.isoX[1] + dy * GameData.isoY[1] >> 8;
        GameWorld.normalize(screenDirection);
        if (isPlayer != 0) {
            idleTime = 0L;
        }
    }
}
