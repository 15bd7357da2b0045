/*
 * Draws and drives the game's menus, the yes/no box, screen wipes and screen-layout elements onto
 * GameCanvas's shared frame graphics, and stores settings and the main save through MIDP record
 * stores. Menus need a set order of calls: initMenuItems fills the shared row arrays and
 * menuParams, the caller sets the title and subtitle ids, and then each frame updateMenuSelection
 * moves the cursor before drawMenuPanel paints from the same arrays. Nearly all state lives in
 * static fields of GameCanvas, GameData and Unit, so gameState, phase and a UI actor's animation
 * index decide which branch of drawLayoutElement runs. saveOrLoadGame packs the player, world
 * flags, timers and up to 25 companions into one fixed-size byte block with big-endian helpers.
 * previewChoice and updateCamera change unit graphics and camera state as side effects.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, so each method works on the shared static fields of GameCanvas, GameData
 * and Unit rather than on instance state, and calls from different screens see each other's
 * changes.
 */
final class MenuRenderer {
    /**
     * Writes gameState directly, with no transition work; drawMenuPanel, drawConfirmBox and
     * drawLayoutElement read the new value on their next call.
     */
    static void setScreenState(int state) {
        GameCanvas.gameState = state;
    }

    /**
     * Builds a FrameSet from resource resourceId into frameSets[slot], replacing whatever was
     * there. Raw data is freed only when frames were cached first, because the cached images are
     * then the only copy left to draw from.
     */
    static void loadSprite(int resourceId, FrameSet[] frameSets, int slot, boolean cacheFrames, boolean freeRawData, int paletteCount, boolean layoutHook) {
        // The raw entry bytes are parsed from offset 0 below; paletteCount and layoutHook are
        // passed through to load unchanged.
        byte[] data = GLoftMMN.readEntry(resourceId);
        frameSets[slot] = new FrameSet();
        frameSets[slot].load(data, 0, paletteCount, layoutHook);
        // The cache call must come before freeRaw, since freeing is only guarded by both flags
        // being set and the cached images must already exist by then.
        if (cacheFrames)
            frameSets[slot].cache(0, 0, -1, -1, 0);
        if (cacheFrames && freeRawData)
            frameSets[slot].freeRaw();
        // Stored after load and cache, so a positive count replaces whatever value those calls
        // left in the field; zero or a negative count leaves it as load set it.
        if (paletteCount > 0)
            frameSets[slot].paletteCount = paletteCount;
    }

    /**
     * Draws a black wipe across the screen that grows with progress, where 500 means full, and
     * returns true once 500 is reached. Example: progress = 250 gives 250 << 8 / 500 = 128, so the width is
     * 176 * 128 >> 8 = 88 pixels, half the screen.
     */
    static boolean drawScreenWipe(int progress, int mode) {
        // The screen is taken as a fixed 176 by 220 pixels here and throughout this class; nothing
        // is read from the canvas size.
        int height = 220;
        int width = 176;
        // The clip is reset first so that a narrower clip left by earlier drawing cannot cut the
        // wipe short.
        GameCanvas.frameGraphics.setClip(0, 0, width, height);
        GameCanvas.frameGraphics.setColor(0);
        // Clamping keeps fill at most 256 below, so the black area never gets wider than the
        // screen.
        if (progress > 500)
            progress = 500;
        // fill is a fraction of the screen with 8 fractional bits, 0 to 256; progress 500 gives
        // 128000 / 500 = 256, and 176 * 256 >> 8 = 176, the full width.
        int fill = progress << 8;
        fill /= 500;
        // Mode 0 fills from the left edge. Mode 1 fills from the right edge by the remaining
        // width instead, so the black recedes and uncovers the screen from the left.
        if (mode == 0)
            GameCanvas.frameGraphics.fillRect(0, 0, width * fill >> 8, height);
        else if (mode == 1) {
            // Example: progress 125 gives fill 64, so 176 * 64 >> 8 = 44 pixels are uncovered and
            // the black rectangle starts at x 44 with width 132.
            fill = width - (width * fill >> 8);
            GameCanvas.frameGraphics.fillRect(width - fill, 0, fill, height);
        }
        // The test uses the clamped value, so any progress at or above 500 reports the wipe as
        // finished.
        if (progress >= 500)
            return true;
        return false;
    }

    /**
     * Sets up a menu of rowCount rows with selectedRow as the selected row. When withExtraRow is
     * set, one extra row is appended as the last entry with action 0 and state 21, so the caller's
     * rowCount does not count it.
     * Every other row gets text id 226, no state icon and no suffix. menuParams[4] and [5] are
     * reset to -1, so no phase jump happens on confirm unless a caller sets one.
     */
    static void initMenuItems(int rowCount, int selectedRow, boolean withExtraRow) {
        // The extra row is counted here so that the loop below and menuParams[1] both include it.
        if (withExtraRow)
            rowCount++;
        // menuParams layout used across this class: [0] selected row, [1] total row count, [2]
        // title text id, [3] subtitle text id, [4] confirm-jump guard, [5] phase to jump to;
        // callers set [2] and [3] after this call.
        GameCanvas.menuParams[1] = rowCount;
        GameCanvas.menuParams[0] = selectedRow;
        // Only rows below rowCount are reset, so the row arrays must hold at least that many
        // entries; rows beyond keep old values but are never drawn.
        for (int row = 0; row < rowCount; row++) {
            GameCanvas.menuRowTextIds[row] = 226;
            GameCanvas.menuRowIcons[row] = -1;
            GameCanvas.menuRowSuffixes[row] = null;
        }
        if (withExtraRow) {
            // The extra row gets text id 0 and icon frame 21, which drawMenuPanel paints from
            // uiSprites[1] next to the row.
            GameCanvas.menuRowTextIds[rowCount - 1] = 0;
            GameCanvas.menuRowIcons[rowCount - 1] = 21;
        }
        // With [4] at -1 the jump in updateMenuSelection is armed, and with [5] at -1 it would set
        // nextPhase to -1 unless a caller stores a real phase.
        GameCanvas.menuParams[4] = -1;
        GameCanvas.menuParams[5] = -1;
    }

    /**
     * Draws the menu built by initMenuItems: a title band, a subtitle band, then one row per item
     * with the selected row highlighted. The panel is sized to the widest text plus 38 pixels and
     * centered unless anchored ties it to uiActors[7]. With titleOnly set, only the title band
     * is drawn.
     */
    static void drawMenuPanel(Graphics graphics, boolean titleOnly, boolean anchored) {
        // Fixed screen size, the same 176 by 220 used by the rest of the class.
        int screenWidth = 176;
        int screenHeight = 220;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int panelWidth = 0;
        int panelX = 0;
        int panelY = 0;
        int rowCount;
        // Row-hiding rule shared with updateMenuSelection: in state 6 without valid app properties
        // the last row is left out, which with initMenuItems' extra row drops exactly that row.
        // The non-short-circuit & gives the same result here because both operands are plain
        // booleans.
        if (!GameCanvas.appPropsValid & GameCanvas.gameState == 6)
            rowCount = GameCanvas.menuParams[1] - 1;
        else
            rowCount = GameCanvas.menuParams[1];
        // panelWidth ends as the widest measured string; rows with a negative text id are not
        // measured.
        for (int row = 0; row < rowCount; row++) {
            if (GameCanvas.menuRowTextIds[row] >= 0) {
                String text = GLoftMMN.getString(GameCanvas.menuRowTextIds[row]);
                if (GameCanvas.menuRowSuffixes[row] != null)
                    text = new StringBuffer().append(text).append(GameCanvas.menuRowSuffixes[row]).toString();
                // measureText reports through the static FrameSet.textWidth, so each read of it
                // must follow its own measureText call.
                GameCanvas.fontSprite.measureText(text);
                if (FrameSet.textWidth > panelWidth)
                    panelWidth = FrameSet.textWidth;
            }
        }
        if (!titleOnly) {
            // The subtitle is measured only when it will be drawn, so in title-only mode it cannot
            // widen the panel.
            GameCanvas.fontSprite.measureText(GLoftMMN.getString(GameCanvas.menuParams[3]));
            if (FrameSet.textWidth > panelWidth)
                panelWidth = FrameSet.textWidth;
        }
        // The title is measured in both modes because it is drawn in both.
        GameCanvas.fontSprite.measureText(GLoftMMN.getString(GameCanvas.menuParams[2]));
        if (FrameSet.textWidth > panelWidth)
            panelWidth = FrameSet.textWidth;
        // Rows are 1.75 line heights tall, rounded down; a line height of 12 gives 21 pixels.
        int rowHeight = FrameSet.lineHeight * 7 / 4;
        int rowsHeight = 0;
        if (!GameCanvas.appPropsValid & GameCanvas.gameState == 6)
            rowsHeight = (GameCanvas.menuParams[1] - 1) * rowHeight;
        else
            rowsHeight = GameCanvas.menuParams[1] * rowHeight;
        // Two 13-pixel bands for title and subtitle plus one pixel. Example: 4 rows of 21 pixels
        // give 84 + 27 = 111, and panelY = (220 - 111) / 2 = 54.
        int panelHeight = rowsHeight + 13 + 13 + 1;
        // 38 pixels of padding are twice the 19-pixel left inset (1 + 18) at which subtitle and
        // row text start, giving a matching right margin.
        panelWidth += 38;
        // Centering example: widest text 100 gives a 138-pixel panel and panelX = (176 - 138) / 2
        // = 19.
        panelX = (176 - panelWidth) / 2;
        panelY = (220 - panelHeight) / 2;
        if (anchored) {
            // When anchored, point 10 of uiActors[7] sets the top edge, and the right edge is
            // placed at that point's x plus 2; no clamping to the screen is done.
            int[] anchor = GameCanvas.uiActors[7].getPoint(10);
            panelY = anchor[1];
            panelX = anchor[0] - panelWidth + 2;
        }
        if (!titleOnly)
            GameLogic.drawFramedRect(graphics, panelX, panelY, panelWidth, panelHeight, 16758678, 16777215, 0);
        // Narrowing by 2 lets the inner fills start at panelX + 1 and stay inside the 1-pixel
        // frame border on both sides.
        panelWidth -= 2;
        graphics.setColor(16777215);
        if (titleOnly)
            GameLogic.drawFramedRect(graphics, panelX, panelY, panelWidth + 1, 13, 16777215, 16777215, 0);
        else
            graphics.fillRect(panelX + 1, panelY + 1, panelWidth, 13);
        // The title is centred on the inner width; 17 matches Graphics TOP | HCENTER, as used for
        // centred text elsewhere in this class.
        GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(GameCanvas.menuParams[2]), panelX + panelWidth / 2, panelY + 1, 17, 1);
        if (titleOnly)
            return;
        // The subtitle band sits right under the title band at panelY + 13, with its text
        // left-aligned at the 19-pixel inset.
        graphics.setColor(13083291);
        graphics.fillRect(panelX + 1, panelY + 13, panelWidth, 13);
        GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(GameCanvas.menuParams[3]), panelX + 1 + 18, panelY + 13 + 1, 20, 0);
        graphics.setColor(16768665);
        // The selection highlight alternates between two colours, using the second for 6 of every
        // 8 phaseTicks.
        if (GameCanvas.phaseTicks % 8 < 6)
            graphics.setColor(16775323);
        // The highlight's y is the selected row's offset below the two 13-pixel bands, so
        // menuParams[0] must be within the drawn rows to stay inside the panel.
        graphics.fillRect(panelX + 1, panelY + 13 + 13 + GameCanvas.menuParams[0] * rowHeight, panelWidth, rowHeight);
        // Same row-hiding rule as above, so the drawn rows match the measured ones.
        if (!GameCanvas.appPropsValid && GameCanvas.gameState == 6)
            rowCount = GameCanvas.menuParams[1] - 1;
        else
            rowCount = GameCanvas.menuParams[1];
        for (int row = 0; row < rowCount; row++) {
            int rowY = panelY + 13 + 13 + row * rowHeight;
            String text = GLoftMMN.getString(GameCanvas.menuRowTextIds[row]);
            if (GameCanvas.menuRowSuffixes[row] != null)
                text = new StringBuffer().append(text).append(GameCanvas.menuRowSuffixes[row]).toString();
            // Row text uses font style 1 at the same 19-pixel inset as the subtitle, one pixel
            // below the row top.
            GameCanvas.fontSprite.drawText(graphics, text, panelX + 1 + 18, rowY + 1, 20, 1);
            // In state 6 a row icon blinks, drawn only when frameCounter % 12 is 6 or more; in
            // other states it is drawn every frame, 1 pixel left of the panel and 3 above the row.
            if (GameCanvas.menuRowIcons[row] != -1 && (GameCanvas.frameCounter % 12L >= 6L || GameCanvas.gameState != 6))
                GameCanvas.uiSprites[1].paintAFrame(graphics, GameCanvas.menuRowIcons[row], 0, panelX - 1, rowY - 3, 0, 0, 0);
        }
    }

    /**
     * Moves the selection with up (keyStates[1]) and down (keyStates[2]), wrapping at both ends.
     * The range shrinks by one row under the same hidden-row rule drawMenuPanel uses. With
     * jumpOnConfirm set, confirm jumps to the phase stored in menuParams[5], but only while
     * menuParams[4] is -1.
     */
    static void updateMenuSelection(boolean jumpOnConfirm) {
        // The jump is taken before the cursor moves and does not depend on which row is selected;
        // the stored phase is narrowed to a byte.
        if (jumpOnConfirm && GameCanvas.actionPressed && GameCanvas.menuParams[4] == -1)
            GameCanvas.nextPhase = (byte)GameCanvas.menuParams[5];
        // A negative key state counts as a press of up here, and of down in the next test.
        if (GameCanvas.keyStates[1] < 0) {
            // Up wraps from row 0 to the last visible row. Example: 4 rows including the extra
            // one, in state 6 without app properties, wraps to row 2 because row 3 is hidden.
            if (GameCanvas.menuParams[0] > 0)
                GameCanvas.menuParams[0]--;
            else if (GameCanvas.gameState == 6 && !GameCanvas.appPropsValid)
                GameCanvas.menuParams[0] = GameCanvas.menuParams[1] - 2;
            else
                GameCanvas.menuParams[0] = GameCanvas.menuParams[1] - 1;
        }
        if (GameCanvas.keyStates[2] < 0) {
            int lastRow = 0;
            if (!GameCanvas.appPropsValid && GameCanvas.gameState == 6)
                lastRow = GameCanvas.menuParams[1] - 2;
            else
                lastRow = GameCanvas.menuParams[1] - 1;
            // Down wraps from the last visible row back to row 0, using the same hidden-row range
            // as up.
            if (GameCanvas.menuParams[0] < lastRow)
                GameCanvas.menuParams[0]++;
            else
                GameCanvas.menuParams[0] = 0;
        }
    }

    /**
     * Big-endian: the high byte goes first, matching the order of the other write helpers.
     */
    private static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 8);
        buffer[offset + 1] = (byte)(value & 0xff);
    }

    /**
     * Writes the four bytes high to low; for example -2 becomes FF FF FF FE, and readInt turns
     * them back into -2.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)(value & 0xff);
    }

    static int readInt(byte[] buffer, int offset) {
        // Masking with 0xff undoes Java's sign extension of bytes, so a stored FF adds 255 rather
        // than -1.
        int value = (buffer[offset] & 0xff) << 24;
        value |= (buffer[offset + 1] & 0xff) << 16;
        value |= (buffer[offset + 2] & 0xff) << 8;
        value |= buffer[offset + 3] & 0xff;
        return value;
    }

    /**
     * Writes eight bytes high to low, the same order readLong expects.
     */
    private static void writeLong(long value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(int)(value >>> 56);
        buffer[offset + 1] = (byte)(int)(value >>> 48);
        buffer[offset + 2] = (byte)(int)(value >>> 40);
        buffer[offset + 3] = (byte)(int)(value >>> 32);
        buffer[offset + 4] = (byte)(int)(value >>> 24);
        buffer[offset + 5] = (byte)(int)(value >>> 16);
        buffer[offset + 6] = (byte)(int)(value >>> 8);
        buffer[offset + 7] = (byte)(int)(value & 0xffL);
    }

    static long readLong(byte[] buffer, int offset) {
        // Each byte is widened to long before shifting; an int shift by 56 would use only the low
        // 5 bits of the count and shift by 24 instead.
        long value = (long)(buffer[offset] & 0xff) << 56;
        value |= (long)(buffer[offset + 1] & 0xff) << 48;
        value |= (long)(buffer[offset + 2] & 0xff) << 40;
        value |= (long)(buffer[offset + 3] & 0xff) << 32;
        value |= (long)(buffer[offset + 4] & 0xff) << 24;
        value |= (long)(buffer[offset + 5] & 0xff) << 16;
        value |= (long)(buffer[offset + 6] & 0xff) << 8;
        value |= (long)(buffer[offset + 7] & 0xff);
        return value;
    }

    /**
     * One-byte settings record that holds only extrasVisited.
     */
    static final byte[] recordBuffer = new byte[1];

    /**
     * Keeps one byte in its own record store, separate from the main save. It saves when save is
     * set and fresh is not, and otherwise reads. The first record is overwritten if it exists, or
     * else a new record is added. Any failure, including a missing record, is swallowed and leaves
     * extrasVisited unchanged.
     */
    static void saveOrLoadSettings(boolean save, boolean fresh) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            // The settings live in a store named "MiamiNights1", apart from the main save; the
            // true argument creates the store when it does not exist.
            recordStore = RecordStore.openRecordStore("MiamiNights1", true);
            // No filter or comparator and no live updates; only the first record of the
            // enumeration is ever used.
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            // Writing needs save set and fresh clear; every other combination of the flags reads.
            if (!fresh && save) {
                // recordBuffer is shared and static, so the byte is staged there before it is
                // written.
                recordBuffer[0] = GameCanvas.extrasVisited;
                // Overwriting the first record keeps the store at one record after the first save.
                if (recordEnumeration.hasNextElement())
                    recordStore.setRecord(recordEnumeration.nextRecordId(), recordBuffer, 0, recordBuffer.length);
                else
                    recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            else {
                try {
                    // On an empty store nextRecordId throws InvalidRecordIDException, handled by
                    // the inner catch below.
                    byte[] data = recordStore.getRecord(recordEnumeration.nextRecordId());
                    // An empty record returns before anything is copied; the finally block still
                    // releases the store.
                    if (data.length < 1)
                        return;
                    // The copy length comes from the record; a record longer than one byte makes
                    // arraycopy throw before copying, the outer catch swallows it, and
                    // extrasVisited is not changed.
                    System.arraycopy(data, 0, recordBuffer, 0, data.length);
                    GameCanvas.extrasVisited = recordBuffer[0];
                    if (fresh)
                        return;
                } catch (InvalidRecordIDException e) {
                    // Returns with extrasVisited unchanged when no record exists yet.
                    recordEnumeration.reset();
                    return;
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a full or unopenable store, is also dropped without
            // changing state.
            return;
        } finally {
            // The finally block runs on every return inside the try, so the enumeration is
            // destroyed and the store closed even on early returns.
            if (recordEnumeration != null)
                recordEnumeration.destroy();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    // a failed close is ignored
                }
            }
        }
    }

    /**
     * Saves or loads the main game record, which is a fixed 3982-byte block (3620 + 362). Save
     * happens when save is set and fresh is not. Otherwise the whole block is read into saveRecord.
     * A fresh read only copies the bytes in. A normal read also applies vibration and difficulty,
     * and unless startNew is set it also applies currentPlace and marks the game as loaded from a
     * save. Returns true only on a completed write or read.
     */
    static boolean saveOrLoadGame(boolean save, boolean fresh, boolean startNew) {
        boolean result = false;
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // The block is allocated once and reused by later calls, so any bytes not rewritten by
            // a save keep their earlier values.
            if (GameCanvas.saveRecord == null)
                GameCanvas.saveRecord = new byte[3620 + 362];
            // The main store's name is "MiamiNights" followed by 0, distinct from the settings
            // store; it is created if missing.
            rs = RecordStore.openRecordStore(new StringBuffer().append("MiamiNights").append(0).toString(), true);
            re = rs.enumerateRecords(null, null, false);
            if (!fresh && save) {
                // the game state is packed into a fixed-size record at fixed offsets
                Unit unit = GameCanvas.units[0];
                // Vibration and difficulty are single bytes, read back by the load branch below.
                GameCanvas.saveRecord[0] = GameCanvas.vibrateLevel;
                GameCanvas.saveRecord[1] = GameCanvas.difficultyLevel;
                // Stats are truncated to one byte each; statCount must be at most 47 to stay below
                // the position field at offset 49.
                for (int i = 0; i < Unit.statCount; i++)
                    GameCanvas.saveRecord[2 + i] = (byte)unit.stats[i];
                // Layout: 0 vibration, 1 difficulty, 2.. stats, 49/53 position, 57 gold, 61
                // currentPlace, 62 total time, 70 story flags, 102 area flags, 118/157/196 three
                // 39-entry tables, 235 sixteen longs, 363 forty-six shorts, 455 slot table. Each
                // offset is the one before it plus its width. For example, 235 + 16 * 8 = 363.
                writeInt(unit.position[0], GameCanvas.saveRecord, 49);
                // Position y takes bytes 53 to 56, right after x at 49 to 52.
                writeInt(unit.position[1], GameCanvas.saveRecord, 53);
                // Stat 35 is stored again as a full four-byte int at 57 to 60, since a single byte
                // cannot hold larger values.
                writeInt(unit.stats[35], GameCanvas.saveRecord, 57);
                // Stored as one byte and read back as a signed byte, so a place above 127 would
                // return negative.
                GameCanvas.saveRecord[61] = (byte)GameCanvas.currentPlace;
                // The total game time fills the eight bytes 62 to 69.
                writeLong(GameData.gameTime, GameCanvas.saveRecord, 62);
                // 32 story-flag bytes fill 70 to 101.
                for (int i = 0; i < 32; i++)
                    GameCanvas.saveRecord[70 + i] = GameData.progress[i];
                // 16 area-flag bytes fill 102 to 117.
                for (int i = 0; i < 16; i++)
                    GameCanvas.saveRecord[102 + i] = GameData.areaFlags[i];
                // The open and known tables each take 39 bytes, at 118 to 156 and 157 to 195.
                for (int i = 0; i < 39; i++) {
                    GameCanvas.saveRecord[118 + i] = Unit.placeOpen[i];
                    GameCanvas.saveRecord[157 + i] = Unit.placeKnown[i];
                }
                // The unvisited booleans become 0 or 1 at 196 to 234.
                for (int i = 0; i < 39; i++)
                    GameCanvas.saveRecord[196 + i] = ((Unit.placeUnvisited[i]) ? (byte) 1 : (byte) 0);
                // Sixteen eight-byte event times fill 235 to 362.
                for (int i = 0; i < 16; i++)
                    writeLong(Unit.eventTimes[i], GameCanvas.saveRecord, 235 + i * 8);
                // 46 timers are stored as shorts at 363 to 454, so values outside the short range
                // wrap.
                for (int i = 0; i < 46; i++)
                    writeShort((short)Unit.statTimers[i], GameCanvas.saveRecord, 363 + i * 2);
                // Status effects start at 455; their length must be at most 40 to stay below the
                // slot table at 495.
                for (int i = 0; i < unit.statusEffects.length; i++)
                    GameCanvas.saveRecord[455 + i] = unit.statusEffects[i];
                // 64 slots of eight bytes fill 495 to 1006; when slotTimes is shorter, the
                // remaining slots keep their earlier bytes.
                for (int i = 0; i < 64; i++) {
                    if (i < GameData.slotTimes.length)
                        writeLong(GameData.slotTimes[i], GameCanvas.saveRecord, 495 + i * 8);
                }
                // 25 party-slot bytes fill 1007 to 1031.
                for (int i = 0; i < 25; i++)
                    GameCanvas.saveRecord[1007 + i] = (byte)Unit.partySlots[i];
                // 7 * 24 = 168 bytes, running from 1032 to 1199, right before messageState at 1200.
                for (int i = 0; i < 7 * 24; i++)
                    GameCanvas.saveRecord[1032 + i] = (byte)Unit.buffer[i];
                // messageState takes bytes 1200 to 1203.
                writeInt(Unit.messageState, GameCanvas.saveRecord, 1200);
                // Up to 200 characters at 1204 to 1403, each cut to its low byte; shorter text is
                // padded with zeros and longer text is cut off.
                for (int i = 0; i < 200; i++) {
                    if (i < Unit.messageText.length())
                        GameCanvas.saveRecord[1204 + i] = (byte)Unit.messageText.charAt(i);
                    else
                        GameCanvas.saveRecord[1204 + i] = (byte)0;
                }
                // One byte at 1404, just before the wardrobe data.
                GameCanvas.saveRecord[1404] = Unit.objectiveZone;
                // 252 raw bytes copied from wardrobeCells, ending at 1656.
                for (int i = 0; i < 252; i++)
                    GameCanvas.saveRecord[1405 + i] = GameCanvas.wardrobeCells[i];
                // 64 furniture bytes fill 1657 to 1720.
                for (int i = 0; i < 64; i++)
                    GameCanvas.saveRecord[1657 + i] = GameCanvas.furnitureLooks[i];
                // 16 room tile style bytes fill 1721 to 1736, just before the name.
                for (int i = 0; i < 16; i++)
                    GameCanvas.saveRecord[1721 + i] = GameCanvas.roomTileStyles[i];
                // Up to 10 characters. Unused positions hold -127 rather than 0, which sets them
                // apart from the zero padding of messageText.
                for (int i = 0; i < 10; i++) {
                    // Each name character is cut to its low byte; ten bytes fill 1737 to 1746.
                    if (i < GameCanvas.playerName.length())
                        GameCanvas.saveRecord[1737 + i] = (byte)GameCanvas.playerName.charAt(i);
                    else
                        GameCanvas.saveRecord[1737 + i] = (byte)-127;
                }
                // Companion entries start at 1747 and take 89 bytes each: index 1, three skill
                // tables 18, stats 46, state 21, location 3. 25 entries end at 3972, inside the
                // 3982-byte block.
                int companionCount = 0;
                for (int index = 1; index < GameCanvas.units.length; index++) {
                    Unit companion = GameCanvas.units[index];
                    // The offset uses the count of stored companions, not the unit index, so
                    // entries are packed with no gaps for skipped units.
                    int offset = 1747 + companionCount * 89;
                    if (companion != null && companion.keptLocation != null) {
                        // A 26th companion returns false before the store is written, although
                        // saveRecord already holds the new data.
                        if (companionCount >= 25)
                            return result;
                        // The unit index is stored so a load can find the slot again; 0 can serve
                        // as the empty marker because the loop starts at 1.
                        GameCanvas.saveRecord[offset] = (byte)index;
                        // A null or shorter skill table leaves the remaining bytes of its 6-byte
                        // field with whatever saveRecord already held.
                        if (companion.skillIds != null) {
                            for (int k = 0; k < 6; k++) {
                                if (k < companion.skillIds.length)
                                    GameCanvas.saveRecord[offset + 1 + k] = companion.skillIds[k];
                            }
                        }
                        if (companion.learnedSkills != null) {
                            for (int k = 0; k < 6; k++) {
                                if (k < companion.learnedSkills.length)
                                    GameCanvas.saveRecord[offset + 7 + k] = companion.learnedSkills[k];
                            }
                        }
                        if (companion.preferredSkills != null) {
                            for (int k = 0; k < 6; k++) {
                                if (k < companion.preferredSkills.length)
                                    GameCanvas.saveRecord[offset + 13 + k] = companion.preferredSkills[k];
                            }
                        }
                        for (int k = 0; k < 46; k++) {
                            GameCanvas.saveRecord[offset + 19 + k] = (byte)companion.stats[k];
                            if (k == 1)
                                GameCanvas.saveRecord[offset + 19 + k] -= 402;
                        }
                        // 21 state bytes at offset 65 to 85 of the entry.
                        for (int k = 0; k < 21; k++)
                            GameCanvas.saveRecord[offset + 65 + k] = companion.state[k];
                        // The 3-byte location ends the entry at offset 88.
                        for (int k = 0; k < 3; k++)
                            GameCanvas.saveRecord[offset + 86 + k] = companion.keptLocation[k];
                        // Only stored companions are counted, which keeps the loop below and the
                        // offsets in step.
                        companionCount++;
                    }
                }
                // Entries past the last companion are marked empty (id 0), so entries left in
                // saveRecord by an earlier save or read are not restored as companions.
                for (int i = companionCount; i < 25; i++)
                    GameCanvas.saveRecord[1747 + i * 89] = 0;
                // The first record is overwritten when present, so the store keeps one save
                // record.
                if (re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), GameCanvas.saveRecord, 0, GameCanvas.saveRecord.length);
                else
                    rs.addRecord(GameCanvas.saveRecord, 0, GameCanvas.saveRecord.length);
                // Set only after the write returns; a store exception skips it and the call
                // returns false.
                result = true;
            } else {
                try {
                    // Reads the first record; on an empty store this throws
                    // InvalidRecordIDException, caught below.
                    byte[] data = rs.getRecord(re.nextRecordId());
                    // A record shorter than the full block returns false and leaves saveRecord
                    // untouched.
                    if (data.length < 3620 + 362)
                        return result;
                    // The copy length comes from the record, so a record longer than saveRecord
                    // would not fit in it.
                    System.arraycopy(data, 0, GameCanvas.saveRecord, 0, data.length);
                    // A fresh read only fills saveRecord and reports success without applying any
                    // field.
                    if (fresh)
                        result = true;
                    else {
                        // Vibration and difficulty are applied on every normal read, even when
                        // starting a new game.
                        GameCanvas.vibrateLevel = GameCanvas.saveRecord[0];
                        GameCanvas.difficultyLevel = GameCanvas.saveRecord[1];
                        // With startNew set, currentPlace and fromSave are left as they are, so
                        // only the settings come from the save.
                        if (!startNew) {
                            GameCanvas.currentPlace = GameCanvas.saveRecord[61];
                            GameData.fromSave = true;
                        }
                        result = true;
                    }
                } catch (InvalidRecordIDException e) {
                    // No record yet: the call returns false.
                    re.reset();
                    return result;
                }
            }
        } catch (Exception e) {
            // Any other exception returns false, or true if the write had already completed.
            return result;
        } finally {
            if (re != null)
                re.destroy();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    // a failed close is ignored
                }
            }
            // Runs after every call, success or failure, because it sits in the finally block.
            System.gc();
        }
        return result;
    }

    /**
     * Draws the yes/no box. It shows the title, an optional wrapped message from confirmText, and
     * two buttons with subState 0 and 1 as the choice. In state 23 confirming returns to
     * savedState, and the right button opens a message link. In other states except 6, confirming
     * applies the choice and clears the message.
     */
    static void drawConfirmBox(Graphics graphics) {
        // In state 16 a black strip 25 pixels high is cleared from y 189 before the box is drawn.
        if (GameCanvas.gameState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 189, 176, 220 - 195);
        }
        // The box is 171 by 66 at (2, 74); the 13-pixel title band inside it starts one pixel in.
        GameLogic.drawFramedRect(graphics, 2, 74, 171, 66, 16777215, 0, 0);
        graphics.setColor(296700);
        graphics.fillRect(3, 75, 169, 13);
        graphics.setColor(16777215);
        // On the first frame the box is shown, subState 0 is forced, which selects the right
        // button.
        if (GameCanvas.justShown)
            GameCanvas.subState = 0;
        // subState 1 means the left button: it gets the title-band colour while the right button
        // is white, and subState 0 reverses this.
        if (GameCanvas.subState == 1)
            graphics.setColor(296700);
        graphics.fillRect(3, 124, 84, 15);
        if (GameCanvas.subState == 0)
            graphics.setColor(296700);
        else
            graphics.setColor(16777215);
        graphics.fillRect(88, 124, 84, 15);
        graphics.setColor(0);
        // A one-pixel line separates the title band from the message area.
        graphics.fillRect(2, 88, 171, 1);
        // This variable holds the title text id first and is reused below as the pointer's x
        // position.
        int titleOrPointerX = 835;
        int leftLabelId = 276;
        int rightLabelId = 275;
        // States 6 and 23 use their own title and button labels.
        if (6 == GameCanvas.gameState || GameCanvas.gameState == 23) {
            leftLabelId = 13;
            rightLabelId = 14;
            titleOrPointerX = 41;
        }
        GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(titleOrPointerX), 88, 75, 17, 0);
        if (Unit.confirmText != null) {
            // The message is wrapped to 157 pixels and centred on x 88 under the title band.
            String message = GameLogic.wrapText(Unit.confirmText, 157);
            GameCanvas.fontSprite.drawText(graphics, message, 88, 89, 17, 1);
        }
        // The selected button's label uses style 0 and the other style 1: for the left label 1 -
        // subState is 0 when subState is 1.
        GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(leftLabelId), 12, 125, 20, 1 - GameCanvas.subState);
        GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(rightLabelId), 163, 125, 24, GameCanvas.subState);
        // The pointer sits at x 7 next to the left button for subState 1 and at x 167 for subState
        // 0.
        titleOrPointerX = 7;
        if (GameCanvas.subState == 0)
            titleOrPointerX = 167;
        // The pointer blinks, shown for 8 of every 12 frames.
        if (GameCanvas.frameCounter % 12L < 8L)
            GameCanvas.uiActors[5].frames.paintAFrame(graphics, 31, 0, titleOrPointerX, 121, 0, 0, 0);
        // Key 3 selects the left button and key 4 the right; this runs after drawing, so the
        // change shows on the next frame.
        if (GameCanvas.keyStates[3] < 0)
            GameCanvas.subState = 1;
        if (GameCanvas.keyStates[4] < 0)
            GameCanvas.subState = 0;
        if (GameCanvas.gameState != 23) {
            // In state 6 confirming does nothing here; elsewhere the choice id is masked to 0 to
            // 255 and the left button is passed as true.
            if (GameCanvas.actionPressed && 6 != GameCanvas.gameState) {
                GameLogic.applyChoice(Unit.confirmChoice & 0xff, GameCanvas.subState == 1);
                Unit.confirmText = null;
            }
        } else if (GameCanvas.actionPressed || GameCanvas.keyStates[14] < 0) {
            // In state 23, subState 1 (the left button) leaves for a link, after subState is put
            // back to chosenLinkIndex for use as the link index.
            if (GameCanvas.subState == 1) {
                GameCanvas.subState = chosenLinkIndex;
                linkConfirmOpen = false;
                // Link indices 3 to 6 take their address from optionUrls at selectedIndex; every
                // other index reads urlProperties by the index itself.
                if (GameCanvas.subState == 3 || GameCanvas.subState == 4 || GameCanvas.subState == 5 || GameCanvas.subState == 6)
                    GameCanvas.exitToUrl(GameCanvas.optionUrls[GameCanvas.selectedIndex]);
                else
                    GameCanvas.exitToUrl(GameCanvas.urlProperties[GameCanvas.subState]);
            }
            else {
                // The other button closes the box: subState is restored and the message cleared
                // without leaving.
                GameCanvas.subState = chosenLinkIndex;
                linkConfirmOpen = false;
                Unit.confirmText = null;
            }
        }
    }

    /**
     * Vibrates for duration milliseconds only when vibration is on. Devices that reject the call
     * are ignored.
     */
    static void vibrate(int duration) {
        // handleOptionMenu cycles vibrateLevel between 0 and 1, and only 1 vibrates.
        if (GameCanvas.vibrateLevel == 1) {
            try {
                Display.getDisplay(GLoftMMN.instance).vibrate(duration);
            } catch (Exception e) {
                // vibration is optional
            }
        }
    }

    /**
     * Cleared when the state-23 box in drawConfirmBox closes.
     */
    public static boolean linkConfirmOpen;
    /**
     * Restored into subState when the state-23 box closes, and then used as the link index.
     */
    public static int chosenLinkIndex;

    /**
     * Draws a frame behind actor 0 and plays its animations in turn. previewAnims[0] is the cursor
     * and previewAnims[1..] the animation list. The modulo keeps the cursor in 0 to length - 2, so
     * the +1 index always lands inside the list.
     */
    private static void drawActorPreview(Graphics graphics, int x, int y) {
        // Backdrop frame 86 of uiActors[17] is drawn under the actor at the same point.
        GameCanvas.uiActors[17].frames.paintAFrame(graphics, 86, 0, x, y, 0, 0, 0);
        Sprite sprite = GameCanvas.actors[0];
        // Sprite positions use 8 fractional bits, so pixel x and y are shifted left by 8.
        sprite.x = x << 8;
        sprite.y = y << 8;
        // The palette comes from the player unit's state[15], so the preview shows the current
        // colours.
        sprite.frames.currentPalette = GameCanvas.units[0].state[15];
        sprite.draw(graphics);
        sprite.advance();
        if (sprite.isFinished()) {
            GameCanvas.previewAnims[0]++;
            // Example: with 4 entries the cursor cycles 0, 1, 2 and plays entries 1, 2 and 3 in
            // turn.
            GameCanvas.previewAnims[0] %= GameCanvas.previewAnims.length - 1;
            sprite.setAnim(GameCanvas.previewAnims[GameCanvas.previewAnims[0] + 1]);
        }
    }

    /**
     * Draws one element of a screen layout. element is the element id, x/y the pixel position,
     * and the 255 markers in centerMark/rightMark choose the anchor. Text ids go into textId, icon
     * frames into iconFrame and literal text into text, and all three are drawn at the end.
     * altStyle picks the font style. Which branch runs depends on the current layout (the
     * animation of a UI actor), gameState and phase.
     */
    static void drawLayoutElement(Graphics graphics, int element, int centerMark, int rightMark, int x, int y) {
        // The three outputs start empty (-1 or null); a branch fills at most what it needs and the
        // shared code at the end draws them.
        int textId = -1;
        int iconFrame = -1;
        String text = null;
        int layout = 0;
        // In state 18, screenVars[0] being -1 selects uiActors[13]'s animation as the layout, and
        // any other value selects uiActors[14]'s; the list loops below rely on this.
        if (GameCanvas.gameState == 18) {
            if (GameCanvas.screenVars[0] == -1)
                layout = GameCanvas.uiActors[13].animIndex;
            else
                layout = GameCanvas.uiActors[14].animIndex;
        }
        else
            layout = GameCanvas.uiActors[7].animIndex;
        boolean altStyle = false;
        int anchor;
        // 17, 24 and 20 match Graphics TOP | HCENTER, TOP | RIGHT and TOP | LEFT.
        if (centerMark == 255)
            anchor = 17;
        else if (rightMark == 255)
            anchor = 24;
        else
            anchor = 20;
        // The clip is reset on each call, so a narrower clip set while drawing an earlier element
        // does not carry over.
        graphics.setClip(0, 0, 176, 220);
        // Layout 24 skips every branch, so nothing is drawn for it.
        if (layout != 24) {
        // Layout 25 is mirrored: x is measured from the right edge and the left and right anchors
        // swap. Example: x 10 becomes 166, anchored on its right.
        if (layout == 25) {
            Sprite sprite = GameCanvas.uiActors[5];
            if (centerMark == 255)
                anchor = 17;
            else if (rightMark == 255)
                anchor = 20;
            else
                anchor = 24;
            x = 176 - x;
            boolean enteringName = false;
            // State 17 with subState 63 is treated as name entry, which changes the texts of
            // elements 1, 2 and 4.
            if (GameCanvas.gameState == 17 && GameCanvas.subState == 63)
                enteringName = true;
            boolean basePhase = false;
            // basePhase is true when either the current or the next phase is 0, or the next phase
            // is 21.
            if (GameCanvas.nextPhase == 0 || GameCanvas.phase == 0 || GameCanvas.nextPhase == 21)
                basePhase = true;
            // Phase 25 leaves before any element of this layout is drawn.
            if (GameCanvas.phase == 25)
                return;
            switch (element) {
                case 1:
                    // Element 1: text 908 during name entry, or text 0 in states 15 and 16 outside
                    // phase 77.
                    if (enteringName) {
                        textId = 908;
                    } else if ((GameCanvas.gameState == 16 || GameCanvas.gameState == 15) && GameCanvas.phase != 77)
                        textId = 0;
                    break;
                case 2:
                    // Element 2 outside states 15 and 16 and name entry: a 40 by 22 black box is
                    // cleared at the bottom right, then uiActors[10] draws animation 3 there,
                    // except in state 17 or phase 67.
                    if (GameCanvas.gameState != 16 && !enteringName && GameCanvas.gameState != 15) {
                        if (GameCanvas.gameState != 17 && GameCanvas.phase != 67) {
                            graphics.setColor(0);
                            graphics.setClip(136, 198, 40, 22);
                            graphics.fillRect(136, 198, 40, 22);
                            GameCanvas.uiActors[10].setAnim(3);
                            GameCanvas.uiActors[10].x = x << 8;
                            GameCanvas.uiActors[10].y = y << 8;
                            GameCanvas.uiActors[10].draw(graphics);
                            // In state 18 and phases 3, 4, 16 and 34 it shows text 0 at 174, 208
                            // with anchor 40 (BOTTOM | RIGHT) and pointer frame 31; otherwise
                            // uiActors[5] plays animation 0 at the element.
                            if (GameCanvas.gameState == 18 || GameCanvas.phase == 3 || GameCanvas.phase == 4 || GameCanvas.phase == 34 || GameCanvas.phase == 16) {
                                GameCanvas.fontSprite.drawText(graphics, GLoftMMN.getString(0), 174, 208, 40, 0);
                                sprite.frames.paintAFrame(graphics, 31, 0, x, y, 0, 0, 0);
                            } else {
                                sprite.animIndex = -1;
                                sprite.setAnim(0);
                                sprite.x = x << 8;
                                sprite.y = y << 8;
                                sprite.draw(graphics);
                            }
                        }
                    } else if (GameCanvas.phase != 77)
                        sprite.frames.paintAFrame(graphics, 31, 0, x, y, 0, 0, 0);
                    break;
                case 3:
                    // Element 3 draws frame 31 unless either holds: state 8 outside phase 67 and
                    // basePhase, or state 16 outside phase 77 and not this case: phase 27, roster
                    // not empty, progress[31] 0, and place 14 open and visited or place 7 or 28
                    // open.
                    if (!((GameCanvas.phase != 67 && !basePhase && GameCanvas.gameState == 8)
                            || ((GameCanvas.phase != 27 || GameCanvas.rosterEmpty || GameData.progress[31] != 0
                            || (Unit.placeOpen[14] != 1 || Unit.placeUnvisited[14])
                                && Unit.placeOpen[7] != 1 && Unit.placeOpen[28] != 1)
                            && GameCanvas.phase != 77 && GameCanvas.gameState == 16)))
                        sprite.frames.paintAFrame(graphics, 31, 0, x, y, 0, 0, 0);
                    break;
                case 4:
                    // Element 4 picks one label by state first, then by phase; in phase 27 the
                    // label appears only when progress[31] is 0, one of places 14, 7 or 28 is open
                    // and the roster is not empty.
                    if (GameCanvas.gameState == 15)
                        textId = 401;
                    else if (GameCanvas.gameState == 17 && GameCanvas.subState == 63)
                        textId = 849;
                    else if (GameCanvas.gameState == 17)
                        textId = 848;
                    else if (GameCanvas.phase == 27 && GameData.progress[31] == 0) {
                        if ((Unit.placeOpen[14] == 1 || Unit.placeOpen[7] == 1 || Unit.placeOpen[28] == 1) && !GameCanvas.rosterEmpty)
                            textId = 874;
                    }
                    else if (GameCanvas.phase == 77)
                        textId = 849;
                    else if (GameCanvas.phase == 67)
                        textId = 849;
                    else if (GameCanvas.gameState != 16 && basePhase)
                        textId = 796;
                    break;
            }
        } else if (layout == 27 && element == 1) {
            iconFrame = 39;
        } else if (layout == 29 && element == 2) {
            iconFrame = 40;
        } else if (layout == 26 && element == 2) {
            // The icon frame is the low byte of Unit.iconId, so it is never negative.
            iconFrame = Unit.iconId & 0xff;
        } else if (layout == 47) {
            switch (element) {
                case 2:
                    // Layout 47 element 2 draws the current full image with its top-left corner at
                    // the element.
                    graphics.drawImage(GameCanvas.currentImage, x, y, 20);
                    break;
                case 3:
                    // The player preview is skipped in state 7 and after loading from a save, and
                    // also when the actor's first frame image is not built.
                    if (GameCanvas.gameState != 7 && !GameData.fromSave) {
                        Sprite sprite = GameCanvas.actors[0];
                        if (sprite.frames.images != null && sprite.frames.images[0] != null) {
                            GameCanvas.uiActors[17].frames.paintAFrame(graphics, 86, 0, x, y, 0, 0, 0);
                            sprite.setAnim(0);
                            sprite.x = x << 8;
                            sprite.y = y << 8;
                            sprite.frames.currentPalette = GameCanvas.units[0].state[15];
                            sprite.draw(graphics);
                        }
                    }
                    break;
                case 4:
                    if (Unit.messageText != null) {
                        // With bit 8 of messageState set and no sequence running, a fixed text
                        // replaces the summary.
                        if ((Unit.messageState & 0x100) == 256 && GameCanvas.sequenceState == 0)
                            text = GameLogic.wrapText(GLoftMMN.getString(913), 158);
                        else
                            text = GameLogic.wrapText(Unit.messageText, 158);
                        // The summary text is centred on the screen at x 88, not at the element's
                        // x.
                        anchor = 17;
                        x = 88;
                    }
                    break;
            }
        } else if (layout == 48) {
            if (element == 5) {
                altStyle = true;
                // Wrapped to 168 pixels, the screen width less 4 pixels on each side.
                text = GameLogic.wrapText(GLoftMMN.getString(820), 176 - (4 << 1));
            }
        } else if (layout == 49) {
            if (element > 0) {
                // Two text sets are chosen by the player's stat 0: element 1 gives 822 when it is
                // 0 and 925 otherwise, each element adding one.
                if (GameCanvas.units[0].stats[0] == 0)
                    textId = 822 + (element - 1);
                else
                    textId = 925 + (element - 1);
            }
            else
                textId = 821;
        } else if (layout == 50) {
            // The preview is drawn 15 pixels above the element's position.
            if (element == 1)
                drawActorPreview(graphics, x, y - 15);
        } else if (layout == 51) {
            if (element == 2)
                text = GameLogic.wrapText(GLoftMMN.getString(828), 176 - (4 << 1));
        }
        else
        switch (GameCanvas.gameState) {
            case 15:
                altStyle = false;
                switch (element) {
                    case 1:
                        // Element 1 sets text 862 and falls into case 10, which draws nothing
                        // more.
                        textId = 862;
                    case 10:
                        break;
                    case 2:
                        // Frame 0 for morning, 3 for night, 2 for evening and 1 otherwise; the
                        // checks run in that order, so morning wins if several hold.
                        int timeFrame = 1;
                        if (BattleView.isMorning())
                            timeFrame = 0;
                        else if (BattleView.isNight())
                            timeFrame = 3;
                        else if (BattleView.isEvening())
                            timeFrame = 2;
                        GameCanvas.uiSprites[5].paintAFrame(graphics, timeFrame, 0, x, y, 0, 0, 0);
                        break;
                    default:
                        // Elements from 3 up stand for zone element - 3; for example element 5 is
                        // zone 2.
                        int frame = 22;
                        int frameStep = 0;
                        int achievedCount = 0;
                        // Counts places in this zone that are both open and known; zero gives the
                        // empty frame 96 unless the zone is selected or the objective.
                        for (int entry = 0; entry < 39; entry++) {
                            if (Unit.placeZones[entry] == element - 3 && Unit.placeOpen[entry] == 1
                                    && Unit.placeKnown[entry] == 1)
                                achievedCount++;
                        }
                        // The order of priority is: the selected entry, then the entry matching
                        // the objective zone (blinking every 6 ticks), then the empty one.
                        if (GameCanvas.subState == element - 3)
                            frame = 23;
                        else if (Unit.objectiveZone == element - 3) {
                            // The objective zone alternates between frame steps 0 and 1 every 6
                            // phaseTicks.
                            frameStep = GameCanvas.phaseTicks % 12 < 6 ? 0 : 1;
                            frame = 24;
                        } else if (achievedCount == 0)
                            frame = 96;
                        // Frame 96 comes from uiSprites[1] while the other zone frames come from
                        // uiSprites[0].
                        if (frame == 96)
                            GameCanvas.uiSprites[1].paintAFrame(graphics, 96, 0, x, y, 0, 0, 0);
                        else
                            GameCanvas.uiSprites[0].paintAFrame(graphics, frame, frameStep, x, y, 0, 0, 0);
                        // The objective zone also gets overlay 88 at the same step, so both parts
                        // blink together.
                        if (frame == 24)
                            GameCanvas.uiSprites[1].paintAFrame(graphics, 88, frameStep, x, y, 0, 0, 0);
                        // The rectangle is computed from fixed-point coordinates, so its
                        // horizontal centre and top go into the marker sprite's position without
                        // shifting; animation 2 moves on to 3 once it finishes.
                        if (frame == 23) {
                            int[] rect = new int[4];
                            GameCanvas.uiSprites[0].getAFrameRect(rect, frame, 0, x << 8, y << 8, 0, 0, 0);
                            Sprite sprite = GameCanvas.uiActors[2];
                            sprite.x = (rect[0] + rect[2]) / 2;
                            sprite.y = rect[1];
                            sprite.draw(graphics);
                            sprite.advance();
                            if (sprite.animIndex == 2 && sprite.isFinished())
                                sprite.setAnim(3);
                        }
                        // The zone holding currentPlace gets frame 26, blinking for 8 of every 12
                        // frames.
                        if (element - 3 == Unit.placeZones[GameCanvas.currentPlace] && GameCanvas.frameCounter % 12L < 8L)
                            GameCanvas.uiSprites[0].paintAFrame(graphics, 26, 0, x, y, 0, 0, 0);
                        // Frame 25 marks zone 2 once progress[0] reaches 30, and zone 0 before
                        // that.
                        if ((GameData.progress[0] >= 30) == true && element - 3 == 2 || (GameData.progress[0] >= 30) == false && element - 3 == 0)
                            GameCanvas.uiSprites[0].paintAFrame(graphics, 25, 0, x, y, 0, 0, 0);
                        // When progress[25] is not -1, the zone of place progress[24] gets frame
                        // 94.
                        if (GameData.progress[25] != -1) {
                            if (element - 3 == Unit.placeZones[GameData.progress[24]])
                                GameCanvas.uiSprites[1].paintAFrame(graphics, 94, 0, x, y, 0, 0, 0);
                        }
                }
                break;
            case 16:
                Unit unit = GameCanvas.units[0];
                int targetSlot;
                switch (GameCanvas.phase) {
                    case 24:
                        if (layout == 13)
                            switch (element) {
                                case 12:
                                    textId = 859;
                                    break;
                                case 13:
                                    altStyle = true;
                                    // The second part uses units[4]'s stat 1 as a text id,
                                    // followed after a space.
                                    text = new StringBuffer().append(GLoftMMN.getString(860)).append(" ").append(GLoftMMN.getString(GameCanvas.units[4].stats[1]))
                                            .toString();
                                    break;
                                case 14: {
                                    altStyle = true;
                                    GameLogic.wrapText(Unit.messageText, 176 - (x << 1));
                                    anchor = 17;
                                    x = 88 - 6;
                                    // The message is wrapped to 156 pixels and centred on x 82.
                                    text = GameLogic.wrapText(Unit.messageText, 156);
                                    break;
                                }
                                case 15:
                                    // The icon's top-left is set back by half its size, so the
                                    // image is centred on the element.
                                    Image image = Unit.icons[3];
                                    graphics.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
                                    break;
                            }
                        break;
                    case 26:
                        // Elements 20 to 23, 24 to 27 and 33 to 36 each cover four stats picked
                        // through shownStatIds (filled by phase 26). Example: element 25 with
                        // offset 0 draws the bar for shownStatIds[1].
                        targetSlot = element + GameCanvas.screenVars[0];
                        // screenVars[0] shifts which slot each element reads. Example: element 21
                        // with offset 1 gives slot 2, so the label is 180 + shownStatIds[2].
                        if (element >= 20 && element <= 23) {
                            targetSlot -= 20;
                            textId = 180 + GameCanvas.shownStatIds[targetSlot];
                        }
                        else if (element >= 24 && element <= 27) {
                            targetSlot -= 24;
                            BattleView.drawStatBar(graphics, GameCanvas.shownStatIds[targetSlot], x, y, 5);
                        }
                        else if (element >= 33 && element <= 36) {
                            targetSlot -= 33;
                            altStyle = true;
                            text = Integer.toString(unit.stats[GameCanvas.shownStatIds[targetSlot]]);
                        }
                        else {
                            switch (element) {
                                case 19:
                                    text = GameCanvas.playerName;
                                    break;
                                case 28:
                                    // The class icon is frame 84 plus stat 0; the same formula is
                                    // used in phase 27 and state 17.
                                    iconFrame = 84 + unit.stats[0];
                                    break;
                                case 29:
                                    iconFrame = 79;
                                    break;
                                case 30:
                                    iconFrame = 92;
                                    break;
                                case 31:
                                    iconFrame = 62;
                                    break;
                                case 32:
                                    iconFrame = 95;
                                    break;
                                case 37:
                                    altStyle = true;
                                    // Gold is stat 35, the same value the save stores as a full
                                    // int.
                                    text = BattleView.formatGold(unit.stats[35]);
                                    break;
                                case 38:
                                    textId = 886;
                                    break;
                                case 39:
                                    text = Integer.toString(unit.stats[36]);
                                    break;
                                case 40:
                                    text = Integer.toString(unit.stats[37]);
                                    break;
                                case 41:
                                    text = Integer.toString(unit.stats[38]);
                                    break;
                                case 42:
                                    // The palette is set from state[15] before painting frame 0,
                                    // as in the previews.
                                    GameCanvas.actors[0].frames.currentPalette = unit.state[15];
                                    GameCanvas.actors[0].frames.paintAFrame(graphics, 0, 0, x, y, 0, 0, 0);
                                    break;
                            }
                        }
                        break;
                    case 25:
                        if (layout == 15) {
                            // The companion is units[1 + screenVars[0]], so screenVars[0] is a
                            // zero-based companion index.
                            Unit companion = GameCanvas.units[1 + GameCanvas.screenVars[0]];
                            altStyle = true;
                            switch (element) {
                                case 14:
                                    altStyle = false;
                                    textId = 856;
                                    break;
                                case 15:
                                    textId = companion.stats[1];
                                    break;
                                case 16:
                                    // Text 857 only when screenVars[2], [3] and [4] add up to
                                    // exactly 3, and 858 otherwise.
                                    if (GameCanvas.screenVars[2] + GameCanvas.screenVars[3] + GameCanvas.screenVars[4] == 3)
                                        textId = 857;
                                    else
                                        textId = 858;
                                    break;
                                case 17:
                                    Image image = Unit.icons[GameCanvas.screenVars[0]];
                                    graphics.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
                                    break;
                                case 18:
                                    // Each companion has its text two ids apart: index 0 uses 806
                                    // and index 1 uses 808, wrapped to the screen width less twice
                                    // x.
                                    text = GameLogic.wrapText(GLoftMMN.getString(806 + GameCanvas.screenVars[0] * 2), 176 - (x << 1));
                                    break;
                            }
                        }
                        break;
                    case 27:
                        if (layout == 20) {
                            altStyle = true;
                            switch (element) {
                                case 8:
                                    altStyle = false;
                                    textId = 802;
                                    break;
                                case 9:
                                    textId = 873;
                                    break;
                                case 10:
                                    textId = 803;
                                    break;
                            }
                        }
                        else {
                            // partySlots maps the selected slot in screenVars[0] to a unit index.
                            Unit slotUnit = GameCanvas.units[Unit.partySlots[GameCanvas.screenVars[0]]];
                            switch (element) {
                                case 3:
                                    iconFrame = 84 + slotUnit.stats[0];
                                    break;
                                case 4:
                                    if (layout == 21)
                                        altStyle = true;
                                    textId = slotUnit.stats[1];
                                    break;
                                case 5:
                                    GameLogic.drawGauge(graphics, slotUnit, x, y);
                                    break;
                            }
                        }
                }
                break;
            case 17:
                Unit player = GameCanvas.units[0];
                // gridRow works back to stat 0 (stat 0 of 1 gives graphicsId 9 and gridRow 1) and
                // indexes spriteGrid, while graphicsId is the value buildImages receives in
                // previewChoice.
                int graphicsId = 7 + player.stats[0] * 2;
                int gridRow = (graphicsId - 7) / 2;
                if (layout == 33) {
                    switch (element) {
                        case 25:
                            textId = 814;
                            break;
                        case 27:
                            textId = 180;
                            break;
                        case 29:
                            textId = 181;
                            break;
                        case 30:
                            iconFrame = 84 + player.stats[0];
                            break;
                        case 31:
                            text = GameCanvas.playerName;
                            break;
                        case 33:
                            textId = 884;
                            break;
                        case 35:
                            // These numbers are shown one-based: stats 4 and 6 plus 1 and stat 8
                            // plus 2.
                            text = new StringBuffer().append("").append(player.stats[4] + 1).toString();
                            break;
                        case 36:
                            text = new StringBuffer().append("").append(player.stats[6] + 1).toString();
                            break;
                        case 37:
                            text = new StringBuffer().append("").append(player.stats[8] + 2).toString();
                            break;
                        case 38:
                            // Each swatch is a 17 by 9 box filled with one palette colour of a
                            // spriteGrid part: part 5 entry 2, and parts 2 and 4 entry 5, with the
                            // palette picked by a stat.
                            graphics.setColor(GameCanvas.spriteGrid[gridRow][5].palettes[player.stats[5]][2]);
                            graphics.fillRect(x, y, 17, 9);
                            break;
                        case 39:
                            graphics.setColor(GameCanvas.spriteGrid[gridRow][2].palettes[player.stats[7]][5]);
                            graphics.fillRect(x, y, 17, 9);
                            break;
                        case 40:
                            graphics.setColor(GameCanvas.spriteGrid[gridRow][4].palettes[player.stats[9]][5]);
                            graphics.fillRect(x, y, 17, 9);
                            break;
                        case 42:
                            textId = 192;
                            break;
                        case 43:
                            // The last swatch uses unitColors indexed by stat 12.
                            graphics.setColor(GameCanvas.unitColors[player.stats[12]]);
                            graphics.fillRect(x, y, 17, 9);
                            break;
                    }
                }
                else if ((layout == 34 && element == 1) || (layout == 41 && element == 2)) {
                    // Plays the preview like drawActorPreview, but without its backdrop frame.
                    Sprite sprite = GameCanvas.actors[0];
                    sprite.x = x << 8;
                    sprite.y = y << 8;
                    sprite.frames.currentPalette = player.state[15];
                    sprite.draw(graphics);
                    sprite.advance();
                    if (sprite.isFinished()) {
                        GameCanvas.previewAnims[0]++;
                        GameCanvas.previewAnims[0] %= GameCanvas.previewAnims.length - 1;
                        sprite.setAnim(GameCanvas.previewAnims[GameCanvas.previewAnims[0] + 1]);
                    }
                } else if (GameCanvas.subState == 0) {
                    altStyle = true;
                    switch (element) {
                        case 2:
                            textId = 180;
                            break;
                        case 3:
                            iconFrame = 84 + player.stats[0];
                            break;
                    }
                } else if (GameCanvas.subState == 1 || GameCanvas.subState == 63) {
                    altStyle = true;
                    switch (element) {
                        case 2:
                            textId = 181;
                            break;
                        case 3:
                            text = GameCanvas.playerName;
                            break;
                    }
                } else if (GameCanvas.subState == 2) {
                    altStyle = true;
                    textId = 884;
                } else if (layout == 44) {
                    altStyle = false;
                    if (element == 5) {
                        graphics.setColor(GameCanvas.spriteGrid[gridRow][5].palettes[player.stats[5]][2]);
                        graphics.fillRect(x, y, 17, 9);
                    } else if (element == 6) {
                        graphics.setColor(GameCanvas.spriteGrid[gridRow][2].palettes[player.stats[7]][5]);
                        graphics.fillRect(x, y, 17, 9);
                    } else if (element == 7) {
                        graphics.setColor(GameCanvas.spriteGrid[gridRow][4].palettes[player.stats[9]][5]);
                        graphics.fillRect(x, y, 17, 9);
                    }
                } else if (layout == 45) {
                    if (element == 3) {
                        graphics.setColor(GameCanvas.unitColors[player.stats[12]]);
                        graphics.fillRect(x, y, 17, 9);
                    } else if (element == 4) {
                        altStyle = true;
                        textId = 192;
                    }
                }
                break;
            case 18:
                Unit customer = GameCanvas.units[0];
                graphicsId = 7 + customer.stats[0] * 2;
                gridRow = (graphicsId - 7) / 2;
                Image image = null;
                // screenVars[1] is the selected list index across all pages, with 0 for the empty
                // entry.
                int selected = GameCanvas.screenVars[1];
                switch (GameCanvas.phase) {
                    case 40:
                    case 41:
                    case 42:
                    case 56:
                    case 59:
                    case 60:
                    case 62:
                    case 63:
                    case 64:
                        int rowAnim = 0;
                        // firstSide is 1 when screenVars[2] is 0, which makes cell lookups use the
                        // first argument; side 1 uses the second.
                        int firstSide = GameCanvas.screenVars[2] == 0 ? 1 : 0;
                        if (GameCanvas.screenVars[0] == -1) {
                            if (layout == 2) {
                                switch (element) {
                                    case 10:
                                        // Draws up to 9 rows of the current page (page =
                                        // screenVars[3], 9 rows each). The selected row's pixel
                                        // position is saved in screenVars[6] and [7].
                                        // screenVars[0] holds the row index while each row sprite
                                        // draws and goes back to -1 afterwards, because -1 is what
                                        // selects this list layout at the top of this method.
                                        for (int row = 0; row < 9; row++) {
                                            rowAnim = 9;
                                            int listIndex = row + GameCanvas.screenVars[3] * 9;
                                            if (listIndex == GameCanvas.screenVars[1]) {
                                                rowAnim = 11;
                                                GameCanvas.screenVars[6] = x;
                                                GameCanvas.screenVars[7] = y + row * 16;
                                            }
                                            // Row 0 is the empty entry, so ownedStyleCount + 1
                                            // rows exist in this list.
                                            if (listIndex <= GameCanvas.ownedStyleCount) {
                                                Sprite sprite = GameCanvas.uiActors[14];
                                                sprite.setAnim(rowAnim);
                                                sprite.x = x << 8;
                                                // The shift applies to the whole sum, so y becomes
                                                // (y + row * 16) << 8.
                                                sprite.y = y + row * 16 << 8;
                                                GameCanvas.screenVars[0] = row;
                                                sprite.draw(graphics);
                                            }
                                        }
                                        GameCanvas.screenVars[0] = -1;
                                        // Applies the choice only when screenVars[5] is exactly 2.
                                        // The first test is implied by the second. Index 0 means
                                        // no choice; otherwise the level id is offset by one.
                                        if (GameCanvas.screenVars[5] >= 2 && GameCanvas.screenVars[5] == 2) {
                                            if (selected == 0)
                                                previewChoice(0);
                                            else
                                                previewChoice(GameCanvas.ownedStyleList[selected - 1] + 1);
                                        }
                                        break;
                                }
                            } else if (layout == 1) {
                                switch (element) {
                                    case 12:
                                        for (int row = 0; row < 9; row++) {
                                            rowAnim = 9;
                                            int listIndex = row + GameCanvas.screenVars[3] * 9;
                                            if (listIndex == GameCanvas.screenVars[1]) {
                                                rowAnim = 11;
                                                GameCanvas.screenVars[6] = x;
                                                GameCanvas.screenVars[7] = y + row * 16;
                                            } else
                                                rowAnim = 10;
                                            // This list shows state[1] rows of the player unit;
                                            // unlike layout 2, unselected rows use animation 10.
                                            if (listIndex <= GameCanvas.units[0].state[1] - 1) {
                                                Sprite sprite = GameCanvas.uiActors[14];
                                                sprite.setAnim(rowAnim);
                                                sprite.x = x << 8;
                                                sprite.y = y + row * 16 << 8;
                                                GameCanvas.screenVars[0] = row;
                                                sprite.draw(graphics);
                                            }
                                        }
                                        GameCanvas.screenVars[0] = -1;
                                        break;
                                    case 13:
                                        // The selected index already counts the empty entry as 0,
                                        // which is the form previewChoice expects.
                                        if (GameCanvas.screenVars[5] >= 2
                                                && GameCanvas.screenVars[5] == 2)
                                            previewChoice(selected);
                                        break;
                                    case 14:
                                        // In phase 63, screenVars[0] is set to 1 while the sprite
                                        // draws, so the layout lookup uses uiActors[14]; it is set
                                        // back to -1 afterwards.
                                        if (GameCanvas.phase == 63) {
                                            GameCanvas.screenVars[0] = 1;
                                            Sprite sprite = GameCanvas.uiActors[14];
                                            sprite.setAnim(14);
                                            sprite.x = x << 8;
                                            sprite.y = y << 8;
                                            sprite.draw(graphics);
                                            GameCanvas.screenVars[0] = -1;
                                        }
                                        break;
                                    case 15:
                                        if (GameCanvas.phase != 63) {
                                            graphics.setColor(GameCanvas.spriteGrid[gridRow][5].palettes[customer.stats[5]][2]);
                                            graphics.fillRect(x, y, 17, 9);
                                        }
                                        break;
                                    case 16:
                                        altStyle = true;
                                        textId = 850;
                                        break;
                                    case 17:
                                        iconFrame = 79;
                                        break;
                                    case 18:
                                        altStyle = true;
                                        text = BattleView.formatGold(10);
                                        break;
                                    case 20:
                                        altStyle = true;
                                        textId = 170;
                                        break;
                                }
                            } else if (layout == 0) {
                                switch (element) {
                                    case 12:
                                        for (int row = 0; row < 9; row++) {
                                            rowAnim = 9;
                                            int listIndex = row + GameCanvas.screenVars[3] * 9;
                                            if (listIndex == GameCanvas.screenVars[1]) {
                                                rowAnim = 11;
                                                GameCanvas.screenVars[6] = x;
                                                GameCanvas.screenVars[7] = y + row * 16;
                                            }
                                            else if (listIndex == 0) {
                                                rowAnim = 10;
                                            }
                                            else if ((firstSide == 1 && (GameLogic.getCell
                                                    (listIndex - 1, -1) != -1))
                                                    || (firstSide == 0 && GameLogic.getCell
                                                    (-1, listIndex - 1) != -1))
                                                rowAnim = 10;
                                            // Rows at or past screenVars[4] are not drawn.
                                            if (listIndex < GameCanvas.screenVars[4]) {
                                                // Only indices below screenVars[4] have a row sprite
                                                // drawn.
                                                Sprite sprite = GameCanvas.uiActors[14];
                                                sprite.setAnim(rowAnim);
                                                sprite.x = x << 8;
                                                sprite.y = y + row * 16 << 8;
                                                GameCanvas.screenVars[0] = row;
                                                sprite.draw(graphics);
                                            }
                                        }
                                        GameCanvas.screenVars[0] = -1;
                                        break;
                                    case 13:
                                        if (GameCanvas.screenVars[5] >= 2
                                                && GameCanvas.screenVars[5] == 2)
                                            previewChoice(selected);
                                        break;
                                    case 14:
                                        if (GameCanvas.phase == 42) {
                                            GameCanvas.screenVars[0] = 1;
                                            Sprite sprite = GameCanvas.uiActors[14];
                                            sprite.setAnim(14);
                                            sprite.x = x << 8;
                                            sprite.y = y << 8;
                                            sprite.draw(graphics);
                                            GameCanvas.screenVars[0] = -1;
                                        }
                                        break;
                                    case 15:
                                        if (GameCanvas.phase != 42) {
                                            int colorIndex;
                                            // The colour comes from the cell of the selected entry
                                            // on the current side; -1 falls back to the player's
                                            // current colour stat.
                                            if (GameCanvas.screenVars[2] == 0)
                                                colorIndex = GameLogic.getCell
                                                        (selected - 1, -1);
                                            else
                                                colorIndex = GameLogic.getCell
                                                        (-1, selected - 1);
                                            if (colorIndex == -1) {
                                                if (GameCanvas.screenVars[2] == 0)
                                                    colorIndex
                                                            = customer.stats[7];
                                                else
                                                    colorIndex
                                                            = customer.stats[9];
                                            }
                                            graphics.setColor(GameCanvas.spriteGrid
                                                    [gridRow][2].palettes
                                                    [colorIndex & 0xff][5]);
                                            graphics.fillRect(x, y, 17, 9);
                                        }
                                        break;
                                    case 16:
                                        altStyle = true;
                                        textId = 850;
                                        break;
                                    case 17:
                                        iconFrame = 79;
                                        break;
                                    case 18:
                                        altStyle = true;
                                        // The price is looked up by player stat 0, side and
                                        // selected index; the empty entry shows 0.
                                        if (GameCanvas.screenVars[1] != 0)
                                            text
                                                    = BattleView.formatGold
                                                    (GameCanvas.itemPrices
                                                            [GameCanvas.units[0].stats
                                                                    [0]]
                                                            [GameCanvas.screenVars[2]]
                                                            [GameCanvas.screenVars
                                                                    [1]]);
                                        else
                                            text = BattleView.formatGold(0);
                                        break;
                                    case 19:
                                        // Text 851 appears only when a non-empty entry is selected
                                        // and its cell lookup gives a value.
                                        if ((GameCanvas.screenVars[1]) > 0) {
                                            int choice = GameCanvas.screenVars[1];
                                            int cell;
                                            if (GameCanvas.screenVars[2] == 0)
                                                cell = GameLogic.getCell
                                                        (choice - 1, -1);
                                            else
                                                cell = GameLogic.getCell
                                                        (-1, choice - 1);
                                            if (cell != -1)
                                                textId = 851;
                                        }
                                        break;
                                }
                            } else if (layout == 3) {
                                if (element == 1)
                                    drawActorPreview(graphics, x, y);
                            } else if (layout == 4 || layout == 6) {
                                altStyle = true;
                                // Element 1 shows text 852 and each following element the next id.
                                textId = 852 + (element - 1);
                            }
                        } else if (layout == 14) {
                            if (element == 3) {
                                // Phase 42 shows the colour held in screenVars[10]; phase 63 shows
                                // the player's current stat-5 colour.
                                if (GameCanvas.phase == 42)
                                    graphics.setColor(GameCanvas.spriteGrid
                                            [gridRow][2].palettes
                                            [GameCanvas.screenVars[10]][5]);
                                else if (GameCanvas.phase == 63)
                                    graphics.setColor(GameCanvas.spriteGrid
                                            [gridRow][5].palettes[customer.stats
                                            [5]][2]);
                                graphics.fillRect(x, y, 17, 9);
                            }
                        } else {
                            // Row labels take the row index from screenVars[0], set by the list
                            // loops while each row draws, plus nine per page.
                            int listIndex
                                    = GameCanvas.screenVars[0] + GameCanvas.screenVars[3] * 9;
                            altStyle = true;
                            // Phases 59 and 60 label each entry with its number from
                            // ownedStyleList; phases 62 to 64 use text 184 and the zero-based
                            // index; others use text 855. Row 0 is text 854 in each case.
                            if (GameCanvas.phase == 59
                                    || GameCanvas.phase == 60) {
                                if (listIndex == 0)
                                    textId = 854;
                                else
                                    text = new StringBuffer().append
                                            (GLoftMMN.getString(855)).append
                                            (" ").append
                                            (GameCanvas.ownedStyleList[listIndex - 1])
                                            .toString();
                            } else if (GameCanvas.phase == 62
                                    || GameCanvas.phase == 64
                                    || GameCanvas.phase == 63) {
                                if (listIndex == 0)
                                    textId = 854;
                                else
                                    text = new StringBuffer().append
                                            (GLoftMMN.getString(184)).append
                                            (" ").append(listIndex - 1)
                                            .toString();
                            } else if (listIndex == 0)
                                textId = 854;
                            else
                                text = new StringBuffer().append
                                        (GLoftMMN.getString(855)).append
                                        (" ").append(listIndex - 1)
                                        .toString();
                        }
                        break;
                    case 48:
                    case 49:
                        if (layout == 16) {
                            switch (element) {
                                case 6:
                                    // Backdrop frame 86 is drawn under the selected entry's
                                    // sprite.
                                    GameCanvas.uiActors[17].frames.paintAFrame(graphics, 86, 0, x,
                                            y, 0, 0, 0);
                                    Sprite sprite
                                            = (GameData
                                            .sprites[GameData.selectedEntry]);
                                    sprite.x = x << 8;
                                    sprite.y = y << 8;
                                    // The bounds are in the same fixed point as sprite.x; the two
                                    // subtractions move the sprite so its bounds start at the
                                    // element's point.
                                    int[] bounds = sprite.getBounds();
                                    sprite.x
                                            -= bounds[0] - (x << 8);
                                    sprite.y
                                            -= bounds[1] - (y << 8);
                                    // Then it moves left by half its width and up by its full
                                    // height, so the bottom centre lands on the point, and 2560
                                    // (10 << 8) moves it 10 pixels down.
                                    sprite.x -= (bounds[2] - bounds[0]) / 2;
                                    sprite.y -= bounds[3] - bounds[1];
                                    sprite.y += 2560;
                                    sprite.draw(graphics);
                                    break;
                                case 8:
                                    altStyle = true;
                                    textId = 850;
                                    break;
                                case 9:
                                    iconFrame = 79;
                                    break;
                                case 10:
                                    altStyle = true;
                                    // The price comes from screenVars[19], filled outside this
                                    // method.
                                    text = BattleView.formatGold(GameCanvas.screenVars[19]);
                                    break;
                            }
                        }
                        else if (layout == 19) {
                            switch (element) {
                                case 3:
                                    Sprite sprite
                                            = (GameData.sprites[GameData.selectedEntry]);
                                    // The swatch shows entry 1 of the sprite's current palette.
                                    graphics.setColor(sprite.frames.palettes[sprite.frames.currentPalette][1]);
                                    graphics.fillRect(x, y, 17, 9);
                                    break;
                            }
                        }
                        break;
                    case 53:
                    case 54:
                        // All room tile pieces are painted from GameData.frameSets[0].
                        FrameSet frameset = GameData.frameSets[0];
                        if (layout == 16) {
                            switch (element) {
                                case 6:
                                    // roomTileStyles holds 4 bytes per tile style: module, palette,
                                    // module, palette. Entries 2 and 3 draw the four base tiles
                                    // and entries 0 and 1 draw the parts above them.
                                    int baseModule
                                            = GameCanvas.roomTileStyles[GameData.tierIndex * 4 + 2] & 0xff;
                                    frameset.currentPalette
                                            = GameCanvas.roomTileStyles
                                            [GameData.tierIndex * 4 + 3] & 0xff;
                                    int[] tileOffsets
                                            = {-16, 0, -16, 16, -32, 8, 0, 8};
                                    for (int tile = 0; tile < 4; tile ++)
                                        frameset.paintFrame(graphics, baseModule,
                                                x
                                                        + tileOffsets[tile * 2],
                                                y + tileOffsets[tile
                                                        * 2 + 1],
                                                0, 0, 0);
                                    int topModule
                                            = GameCanvas.roomTileStyles
                                            [GameData.tierIndex * 4] & 0xff;
                                    frameset.currentPalette
                                            = GameCanvas.roomTileStyles
                                            [GameData.tierIndex * 4 + 1] & 0xff;
                                    // The top module is drawn at (-16, -8) and (-32, 0), and the
                                    // next module at (0, -8) and (16, 0), over the base tiles.
                                    frameset.paintFrame(graphics, topModule,
                                            x + -16, y + -8, 0, 0, 0);
                                    frameset.paintFrame(graphics, topModule,
                                            x + -32, y + -8 + 8, 0,
                                            0, 0);
                                    frameset.paintFrame(graphics, topModule + 1, x, y + -8, 0, 0, 0);
                                    frameset.paintFrame(graphics, topModule + 1, x + 16, y + -8 + 8, 0, 0, 0);
                                    break;
                                case 8:
                                    altStyle = true;
                                    textId = 850;
                                    break;
                                case 9:
                                    iconFrame = 79;
                                    break;
                                case 10:
                                    altStyle = true;
                                    text = BattleView.formatGold(GameCanvas.screenVars[16]);
                                    break;
                            }
                        }
                        else if (layout == 19) {
                            switch (element) {
                                case 3:
                                    // Phase 54 shows the base tiles' palette (entry 3) and other
                                    // phases the top parts' palette (entry 1).
                                    int paletteSlot = 1;
                                    if (GameCanvas.phase == 54)
                                        paletteSlot = 3;
                                    graphics.setColor(frameset.palettes[GameCanvas.roomTileStyles
                                            [GameData.tierIndex * 4 + paletteSlot] & 0xff][2]);
                                    graphics.fillRect(x, y, 17, 9);
                                    break;
                            }
                        }
                        break;
                }
                break;
            }
        }
        // Text ids are resolved last, so a branch can give either a text id or literal text.
        if (textId >= 0)
            text = GLoftMMN.getString(textId);
        if (text != null)
            GameCanvas.fontSprite.drawText(graphics, text, x, y, anchor, altStyle ? 1 : 0);
        if (iconFrame >= 0)
            GameCanvas.uiSprites[1].paintAFrame(graphics, iconFrame, 0, x, y, 0, 0, 0);
    }

    /**
     * Previews a choice by reloading the unit's graphics. choice is the picked entry plus one, and
     * 0 keeps the current values. Phases 62 to 64 set stat 4. Otherwise side 0 sets stats 6 and
     * 7, and side 1 sets stats 8 and 9. Phase 42 takes its colour from screenVars[10], and other
     * phases use the cell lookup when it gives a value.
     */
    private static void previewChoice(int choice) {
        Unit unit = GameCanvas.units[0];
        // graphicsId is what buildImages receives, and gridRow, equal to stat 0, picks the counter
        // that is reset below.
        int graphicsId = 7 + unit.stats[0] * 2;
        int gridRow = (graphicsId - 7) / 2;
        // Both style and colour stats for the two parts are saved first, so the temporary choice
        // can be undone after the rebuild.
        int savedPart2Style = unit.stats[6];
        int savedPart4Style = unit.stats[8];
        int savedPart2Color = unit.stats[7] & 0xff;
        int savedPart4Color = unit.stats[9] & 0xff;
        if (choice > 0) {
            // Phases 62 to 64 change only stat 4, which is not among the restored values, so that
            // change remains after the call.
            if (GameCanvas.phase >= 62 && GameCanvas.phase <= 64)
                unit.stats[4] = choice - 1;
            else if (GameCanvas.screenVars[2] == 0) {
                if (GameCanvas.phase == 42)
                    unit.stats[7] = GameCanvas.screenVars[10];
                else {
                    int cell = GameLogic.getCell(choice - 1, -1);
                    if (cell != -1)
                        unit.stats[7] = cell;
                }
                // Example: choice 3 sets stat 6 to 2, the third entry.
                unit.stats[6] = choice - 1;
            }
            else {
                if (GameCanvas.phase == 42)
                    unit.stats[9] = GameCanvas.screenVars[10];
                else {
                    int cell = GameLogic.getCell(-1, choice - 1);
                    if (cell != -1)
                        unit.stats[9] = cell;
                }
                unit.stats[8] = choice - 1;
            }
        }
        // The previewed values are copied to screenVars[11..14] before the stats are restored.
        GameCanvas.screenVars[11] = unit.stats[8];
        // Colours are masked to 0 to 255, matching how the saved copies were taken.
        GameCanvas.screenVars[12] = unit.stats[9] & 0xff;
        GameCanvas.screenVars[13] = unit.stats[6];
        GameCanvas.screenVars[14] = unit.stats[7] & 0xff;
        // Resetting this row's counter and releasing unit 0's frames comes before the rebuild
        // below.
        Unit.imageSetCounters[gridRow] = 0;
        GameWorld.releaseUnitFrames(0);
        // drop cached frame images so the graphics are rebuilt with the new choice
        for (int row = 0; row < GameCanvas.spriteGrid.length; row++) {
            if (GameCanvas.spriteGrid[row] != null) {
                for (int part = 0; part < GameCanvas.spriteGrid[row].length; part++) {
                    if (GameCanvas.spriteGrid[row][part] != null
                            && GameCanvas.spriteGrid[row][part].images != null)
                        GameCanvas.spriteGrid[row][part].images = null;
                }
            }
        }
        // Collection is requested after the cached images are dropped and before buildImages
        // builds new ones.
        System.gc();
        // The images are built while the chosen values are still in the stats; the restore
        // follows.
        unit.buildImages(graphicsId, 0, true);
        // the chosen values only apply to the reloaded graphics; the stored ones are restored
        unit.stats[6] = savedPart2Style;
        unit.stats[8] = savedPart4Style;
        unit.stats[7] = savedPart2Color;
        unit.stats[9] = savedPart4Color;
    }

    /**
     * Outside phase 1, or in state 18, checks whether the unit's camera point lies in an edge zone
     * or snapping is on. If so, it picks the nearest marker and, when that marker differs from the
     * current target, queues phase 1 to move to it. In phase 1 it moves the camera towards the
     * target.
     */
    static void updateCamera(Unit unit) {
        int[] screenPos = new int[2];
        // The unit's world position is turned into a screen point for the edge and area checks.
        GameWorld.worldToScreen(unit.position[0], unit.position[1], screenPos);
        short[] marker = null;
        // This branch runs outside phase 1, or in state 18 in any phase; phases 20 and 67 are left
        // out below.
        if (GameCanvas.gameState == 18 || GameCanvas.phase != 1) {
            if (GameCanvas.phase != 20 && GameCanvas.phase != 67) {
                // An edge of -1 means the point is in no edge zone, so only the dirty flag can
                // trigger a marker search.
                int edge = GameWorld.getScreenEdge(screenPos);
                int markerIndex = 0;
                if (GameData.dirty || edge != -1) {
                    // The marker is only fetched when an area is found, and the move is only
                    // queued when its point (entries 1 and 2) differs from the current target.
                    if ((markerIndex = GameWorld.findScreenArea(screenPos)) != -1 && ((marker = GameData.entityData[markerIndex])[1] != GameCanvas.cameraTargetX
                            || marker[2] != GameCanvas.cameraTargetY)) {
                        GameCanvas.cameraTargetX = marker[1];
                        GameCanvas.cameraTargetY = marker[2];
                        // The current phase is kept so the move can return to it when done.
                        GameCanvas.cameraReturnPhase = GameCanvas.phase;
                        GameCanvas.nextPhase = 1;
                    }
                    if (GameData.dirty) {
                        GameData.lastCameraX = -10000;
                        GameData.lastCameraY = -10000;
                        if (marker != null) {
                            GameCanvas.cameraTargetX = marker[1];
                            GameCanvas.cameraTargetY = marker[2];
                            // When dirty, the camera jumps straight to the marker instead of
                            // moving in steps.
                            GameData.cameraX = GameCanvas.cameraTargetX;
                            GameData.cameraY = GameCanvas.cameraTargetY;
                        } else {
                            // No marker: the target is set to -1, -1.
                            GameCanvas.cameraTargetX = -1;
                            GameCanvas.cameraTargetY = -1;
                        }
                        // In phase 0 the top bar is redrawn after the snap.
                        if (GameCanvas.phase == 0)
                            BattleView.drawTopBar(GameCanvas.frameGraphics, true, true);
                        // The snap is done once; left set, it would snap and clear both bars
                        // every frame.
                        GameData.dirty = false;
                    }
                }
            }
        }
        else {
            // move the camera 16 pixels per step towards the selection
            int dx = GameCanvas.cameraTargetX - GameData.cameraX;
            int dy = GameCanvas.cameraTargetY - GameData.cameraY;
            // Example: dx 60, dy 80 gives distance 100.
            int distSq = dx * dx + dy * dy;
            int dist;
            // Within 16 pixels the camera snaps to the target and hands off to the saved phase, or
            // to phase 0 when none is saved.
            if ((dist = GLoftMMN.sqrt(distSq)) < 16) {
                GameData.cameraX = GameCanvas.cameraTargetX;
                GameData.cameraY = GameCanvas.cameraTargetY;
                if (GameCanvas.cameraReturnPhase == -1)
                    GameCanvas.nextPhase = 0;
                else {
                    GameCanvas.nextPhase = GameCanvas.cameraReturnPhase;
                }
                // The saved return phase is used once and then cleared.
                GameCanvas.cameraReturnPhase = -1;
            }
            else {
                // Steps are unit vectors scaled by 256, then by 16. Example: dx 60, dy 80, dist
                // 100 give 153 and 204, then 2448 and 3264, then moves of 9 and 12 pixels, about
                // 15.
                int stepX = (dx << 8) / dist;
                int stepY = (dy << 8) / dist;
                stepX <<= 4;
                stepY <<= 4;
                GameData.cameraX += stepX >> 8;
                GameData.cameraY += stepY >> 8;
            }
        }
    }

    /**
     * Runs the options menu of sound, vibration and difficulty. Mode 1 builds it. Text ids count
     * from baseTextId: +0 title, +1 subtitle, +2 to +4 items, +5/+6 on/off, +7 to +9 difficulty,
     * +10 back. It returns true only when the back row (row 3) is confirmed.
     */
    static boolean handleOptionMenu(int baseTextId, int mode) {
        int height = 220;
        int width = 176;
        GameCanvas.frameGraphics.setClip(0, 0, width, height);
        // stateEntered is set on each call, so the background-image test near the end depends only
        // on currentImage.
        GameCanvas.stateEntered = true;
        if (mode == 1) {
            // Three items plus the extra row make four rows, with the back row at index 3.
            initMenuItems(3, 0, true);
            GameCanvas.menuParams[2] = baseTextId + 0;
            GameCanvas.menuParams[3] = baseTextId + 1;
            for (int item = 0; item < 3; item++)
                GameCanvas.menuRowTextIds[item] = baseTextId + item + 2;
            // The back row's text replaces the extra row's id 0, while its icon frame 21 stays.
            GameCanvas.menuRowTextIds[3] = baseTextId + 10;
            // Clearing the jump target means confirming here moves to no phase on its own; the
            // caller acts on the return value.
            GameCanvas.menuParams[5] = -1;
        }
        // The action uses the row selected at the start of the frame, since the cursor moves only
        // after it.
        int selected = GameCanvas.menuParams[0];
        if (mode != 1 && GameCanvas.actionPressed) {
            // In state 19 the background image is drawn centred on the screen (anchor 3 is HCENTER
            // | VCENTER at 88, 110).
            if (GameCanvas.gameState == 19)
                GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);
            // Confirming the back row returns true before any drawing, so no panel is painted on
            // that frame.
            if (selected == 0) {
                // Turning sound on plays sound 3 as feedback; turning it off stops all sounds.
                GLoftMMN.soundEnabled = !GLoftMMN.soundEnabled;
                if (GLoftMMN.soundEnabled)
                    GLoftMMN.playSound(3);
                else
                    GLoftMMN.stopSounds();
            }
            else if (selected == 1) {
                // Vibration cycles between 0 and 1; turning it on gives a one-second vibration as
                // feedback.
                GameCanvas.vibrateLevel = (byte)((GameCanvas.vibrateLevel + 1) % 2);
                if (GameCanvas.vibrateLevel == 1)
                    vibrate(1000);
            }
            else if (selected == 2) {
                // Difficulty cycles 0, 1, 2, matching labels +7 to +9; changing it also clears
                // difficultyPromptDue.
                GameCanvas.difficultyLevel = (byte)((GameCanvas.difficultyLevel + 1) % 3);
                GameCanvas.difficultyPromptDue = false;
            }
            else if (selected == 3)
                return true;
        }
        // +5 is the on label and +6 the off label, shared by the sound and vibration rows.
        int soundLabel = 6;
        if (GLoftMMN.soundEnabled)
            soundLabel = 5;
        // Suffixes are rebuilt each frame, so a toggle shows its new value on the same frame.
        GameCanvas.menuRowSuffixes[0] = new StringBuffer().append(": ").append(GLoftMMN.getString(baseTextId + soundLabel)).toString();
        int vibrateLabel = 6;
        if (GameCanvas.vibrateLevel == 1)
            vibrateLabel = 5;
        GameCanvas.menuRowSuffixes[1] = new StringBuffer().append(": ").append(GLoftMMN.getString(baseTextId + vibrateLabel)).toString();
        // Example: difficulty 2 shows text baseTextId + 9.
        GameCanvas.menuRowSuffixes[2] = new StringBuffer().append(": ").append(GLoftMMN.getString(baseTextId + 7 + GameCanvas.difficultyLevel)).toString();
        if ((mode == 1 || GameCanvas.stateEntered) && GameCanvas.currentImage != null)
            GameCanvas.frameGraphics.drawImage(GameCanvas.currentImage, 88, 110, 3);
        // Selection moves after the action and suffixes, so a key press changes the row only for
        // the next confirm.
        updateMenuSelection(false);
        // The panel is drawn in full and centred, never anchored.
        drawMenuPanel(GameCanvas.frameGraphics, false, false);
        return false;
    }
}
