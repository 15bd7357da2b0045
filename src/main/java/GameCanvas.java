/*
 * Drives the game on a full-screen MIDP canvas. run() repaints about every 66 ms, and each paint
 * calls renderFrame, which measures frameDelta, calls updateState and then ages the key states
 * that keyPressed and keyReleased fill in. updateState switches on gameState: it handles the
 * loading sequence, the world, the travel map and the links menu here and passes the other states
 * to ScreenUpdater. In the world state, phase chooses both the input logic and the drawing for the
 * frame, while nextPhase queues the phase that follows; it takes effect only at the end of the
 * frame and resets phaseTicks to 0. All state lives in static fields shared with the other game
 * classes, so the order within a frame matters: logic runs before drawing, and key states change
 * only after updateState returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Outfit, price and preview tables loaded from pack /20 at boot.
     */
    static byte[][] outfitStyles;
    /**
     * Two price tables, filled from entries 2 and 3 of pack /20 during loading step 4.
     */
    static byte[][][] itemPrices;
    /**
     * Bytes of entry 4 of pack /20, read in loading step 4.
     */
    static byte[] previewAnims;
    /**
     * Raised when loading finishes after a quit-and-restart. In that case the load ends on screen
     * state 5 instead of 3.
     */
    public static boolean restartPending = false;
    static int[] rangeTable = {
            0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100,
            100, 2
    };
    /**
     * Starts true and is recomputed once by the constructor from the seven descriptor properties.
     * It is also false when reading them throws.
     */
    static boolean appPropsValid = true;
    static byte[] wardrobeCells = new byte[0xfc];
    static byte[] furnitureLooks = {
            0x16, 0x10, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4,
            0, 6, 3, -1, -1, -1, -1, 0x12, 0x18, 6, 0, 8, 0x10, 4, 4, 1, 2, 5, 2, 1, 7,
            1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1
    };
    static short[] furnitureRecords;
    /**
     * Frame set built from entry 0 of pack /21 in the links menu. Its modules 1 and 2 are drawn as
     * the soft-key labels and its frames 1 and 2 as the page arrows. Phase 70 clears it again.
     */
    static FrameSet backdrop;
    /**
     * Nine images of the links menu. Index 0 to 2 are the help page pictures, 3 to 6 the option
     * icons, and 7 and 8 the headers of the options page. They are read over steps 3 to 6 of phase
     * 69 and dropped in phase 70.
     */
    static Image[] menuImages;
    /**
     * Top of the highlight rectangle on the options page, kept at 52 + 35 * selectedIndex. That is
     * 8 pixels above each 35-pixel row, and the rows start at y 60.
     */
    static int menuCursorY = 52;
    /**
     * Number of pages the links menu can show: one for each of entries 0 to 2 not set to DEL, plus
     * one for the options page when any option link remains. Page arrows are drawn only when this
     * is above 1.
     */
    static int activeUrlCount = 0;
    /**
     * Number of option links (entries 3 to 6) left after blank, NO and DEL values are dropped. It
     * is also the length of optionUrls.
     */
    static int optionCount = 0;
    /**
     * Highlighted row on the options page. It wraps within 0 to optionCount - 1.
     */
    static int selectedIndex = 0;
    /**
     * The remaining option links packed in order, so row n of the options page is optionUrls[n].
     */
    static String[] optionUrls;
    static String[] urlProperties;
    /**
     * Set when the links page must be rebuilt in the off-screen buffer. The rebuild happens once,
     * and until the flag is set again later frames only copy the buffer to the screen.
     */
    static boolean redrawNeeded;

    /**
     * Allocates the 15-slot key arrays that keyToIndex indexes, so the canvas must exist before
     * any key event or frame arrives. The seven properties read here hold three help-page entries
     * (0 to 2) and four option-link entries (3 to 6).
     */
    GameCanvas() {
        keyStates = new byte[0xf];
        keyHeldTicks = new byte[0xf];
        MenuRenderer.setScreenState(0);
        try {
            urlProperties = new String[7];
            urlProperties[0] = GLoftMMN.instance.getAppProperty("URL-MDPL");
            urlProperties[1] = GLoftMMN.instance.getAppProperty("URL-NYN");
            urlProperties[2] = GLoftMMN.instance.getAppProperty("URL-LMNS");
            urlProperties[3] = GLoftMMN.instance.getAppProperty("URL-WH");
            urlProperties[4] = GLoftMMN.instance.getAppProperty("URL-BS");
            urlProperties[5] = GLoftMMN.instance.getAppProperty("URL-SIMULATIONS");
            urlProperties[6] = GLoftMMN.instance.getAppProperty("URL-OPERATOR");
            // appPropsValid stays true if any help entry is not "DEL" or any link entry is not
            // "DEL" or "NO"; an entry missing from the descriptor counts as hidden.
            appPropsValid = false;
            System.out.println("ENTERING");
            // For entries 0 to 2 only DEL counts as hidden, so a value of NO there still leaves
            // appPropsValid true.
            for (int i = 0; i < 3; i++) {
                if (urlProperties[i] == null || urlProperties[i].trim().toUpperCase().equals("DEL"))
                    continue;
                System.out.println("JJJJ  " + urlProperties[i] + "    yyy " + i);
                appPropsValid = true;
            }

            // For entries 3 to 6 both DEL and NO count as hidden.
            for (int i = 3; i < 7; i++) {
                if (urlProperties[i] == null || urlProperties[i].trim().toUpperCase().equals("DEL") || urlProperties[i].trim().toUpperCase().equals("NO"))
                    continue;
                System.out.println("JJJJ  " + urlProperties[i] + "    " + i);
                appPropsValid = true;
            }

        } catch (Exception e) {
            // Any exception while reading or comparing the properties leaves the menu treated as
            // having nothing to show.
            appPropsValid = false;
        }
    }

    /**
     * Paints the soft-key labels from backdrop modules into activeGraphics, with their bottom edge
     * 8 pixels above the screen bottom. Module 2 sits at the left edge and is drawn only when
     * showLeft is set; module 1 sits flush with the right edge. The callers point activeGraphics
     * at the off-screen buffer first.
     */
    private static void drawSoftKeys(boolean showLeft) {
        if (showLeft)
            backdrop.paintModule(activeGraphics, 2, 0, screenHeight - backdrop.moduleHeights[2] - 8, 0);
        backdrop.paintModule(activeGraphics, 1, screenWidth - backdrop.moduleWidths[1], screenHeight - backdrop.moduleHeights[1] - 8, 0);
    }

    // Mixes two RGB colours per channel; weight 256 gives colorA, 0 gives colorB.
    private static int blendColor(int colorA, int colorB, int weight) {
        // The loop runs once per channel, with the mask going 0xff0000, then 0xff00, then 0xff.
        // For red the weighted sum can pass the int range, but it stays below 2^32, so the bits
        // kept by the shift and the mask are still right. Blended results carry an opaque 0xff
        // alpha byte, while the two end cases return the input colour unchanged. Example: edge 0
        // and centre 0x88 at weight 135 give blue (0x88 * 121) >> 8 = 64.
        int mask = 0xff0000;
        int result = 0xff000000;
        if (weight <= 0)
            return colorB;
        if (weight >= 256)
            return colorA;
        for (; mask > 0; mask >>= 8)
            result |= (colorA & mask) * weight + (colorB & mask) * (256 - weight) >> 8 & mask;

        return result;
    }

    // Vertical gradient: edgeColor at top and bottom, centerColor in the middle.
    private static void fillGradient(int edgeColor, int centerColor) {
        // Cuts the screen into 34 bands of screenHeight / 34 pixels each; at 220 pixels that is 6,
        // so the bands cover rows 0 to 203. Band row gets weight distance * 256 / 17 toward
        // edgeColor. Band 0 (distance 17, weight 256) is therefore pure edgeColor, band 17
        // (distance 0) pure centerColor, and band 33 (distance 16, weight 240) almost edgeColor.
        int band = screenHeight / 34;
        for (int row = 0; row < 34; row++) {
            int distance;
            if (row < 17)
                distance = 17 - row;
            else
                distance = row - 17;
            int color = blendColor(edgeColor, centerColor, (distance << 8) / 17);
            activeGraphics.setColor(color);
            activeGraphics.fillRect(0, row * band, screenWidth, band);
        }

        int rest;
        // The rows the integer division leaves over, 220 - 204 = 16 here, are filled with
        // edgeColor, which continues the nearly edge-coloured last band to the bottom.
        if ((rest = screenHeight - 34 * band) != 0) {
            activeGraphics.setColor(edgeColor);
            activeGraphics.fillRect(0, 34 * band, screenWidth, rest);
        }
    }

    /**
     * Draws frames 2 and 1 of backdrop at x 0 and 175, y 101, straight into activeGraphics. They
     * are drawn after the page buffer has been copied, so the arrows lie on top of it.
     */
    private static void drawPageArrows() {
        backdrop.paintFrame(activeGraphics, 2, 0, 101, 0, 0, 0);
        backdrop.paintFrame(activeGraphics, 1, 175, 101, 0, 0, 0);
    }

    // Blinking text box; shown only on half of every 12 calls.
    private static void drawPopupText(int stringId, int x, int y, int anchor) {
        // renderFrame also increments frameCounter each frame. With one call per frame the counter
        // therefore moves by two per frame, and the box is hidden for three frames and then shown
        // for three.
        frameCounter++;
        if (frameCounter % 12L < 6L)
            return;
        String text = GLoftMMN.getString(stringId);
        // When y is 219 the text is not wrapped, so only its own line breaks apply.
        if (y != 219) {
            // The language checks compare fixed strings. With the values written here none of them
            // matches, so the wrap width used is 72.
            if ("IT".compareTo("DE") == 0 || "IT".compareTo("SP") == 0)
                text = GameLogic.wrapText(text, 96);
            else
            if ("IT".compareTo("FR") == 0)
                text = GameLogic.wrapText(text, 80);
            else
                text = GameLogic.wrapText(text, 72);
        }
        // measureText leaves the size of the text in FrameSet.textWidth and textHeight, and the
        // box adds 10 to each, a 5-pixel margin on every side.
        fontSprite.measureText(text);
        int boxWidth = 10 + FrameSet.textWidth;
        int boxHeight = 10 + FrameSet.textHeight;
        // anchor uses the Graphics bit values: 1 centres horizontally, 8 aligns right, 2 centres
        // vertically and 0x20 aligns to the bottom. With none of these bits, x and y are the
        // top-left corner. The links menu passes 3, which centres the box on (88, 110).
        if ((anchor & 1) != 0)
            x -= boxWidth >> 1;
        else
        if ((anchor & 8) != 0)
            x -= boxWidth;
        if ((anchor & 2) != 0)
            y -= boxHeight >> 1;
        else
        if ((anchor & 0x20) != 0)
            y -= boxHeight;
        // The box starts 3 pixels above y. The text starts 5 pixels below the box top and is drawn
        // top-centred (anchor 17) on the box's middle.
        int top = y - 3;
        activeGraphics.setColor(0xff0000);
        activeGraphics.fillRect(x, top, boxWidth, boxHeight);
        fontSprite.drawText(activeGraphics, text, x + boxWidth / 2, top + 5, 17, 0);
    }

    /**
     * Renders help page 0 to 2 into the off-screen buffer: the gradient, the page picture centred
     * at the top, then string 17 + page wrapped to three quarters of the screen width and drawn
     * bottom-centred (anchor 33) 4 pixels above the bottom edge, then the soft keys.
     * activeGraphics is swapped and restored around this so the shared helpers draw into the
     * buffer. The caller copies the buffer to the screen.
     */
    private static void drawHelpPanel(int page, boolean showLeft) {
        Graphics graphics = activeGraphics;
        activeGraphics = GameData.bufferGraphics;
        fillGradient(0, 0x88);
        activeGraphics.drawImage(menuImages[page], screenWidth / 2, 0, 17);
        String pageText = GLoftMMN.getString(17 + page);
        String wrappedText = GameLogic.wrapText(pageText, screenWidth * 3 / 4);
        fontSprite.drawText(activeGraphics, wrappedText, screenWidth / 2, screenHeight - 4, 33, 0);
        drawSoftKeys(showLeft);
        activeGraphics = graphics;
    }

    /**
     * Renders the options page into the buffer. Each flag tells whether option entry 3, 4, 5 or 6
     * exists. Present options stack in 35-pixel rows from y 60, so a missing option leaves no gap,
     * and row n lines up with optionUrls[n] and with the cursor at 52 + 35n. Options three and
     * four take two strings each, drawn 5 pixels above and below the row's line.
     */
    private static void drawMenuOptions(boolean first, boolean second, boolean third, boolean fourth) {
        Graphics graphics = activeGraphics;
        activeGraphics = GameData.bufferGraphics;
        fillGradient(0, 0x88);
        activeGraphics.drawImage(menuImages[7], screenWidth / 2, 5, 17);
        activeGraphics.drawImage(menuImages[8], screenWidth / 2, 30, 17);
        activeGraphics.setColor(255, 255, 255);
        // The cursor rectangle is drawn before the rows, so the icons and text paint over its
        // edges.
        activeGraphics.drawRect(17, menuCursorY, 141, 28);
        int y = 60;
        if (first) {
            activeGraphics.drawImage(menuImages[3], 20, 58, 20);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(48), 43, 60, 20, 0);
            y += 35;
        }
        if (second) {
            activeGraphics.drawImage(menuImages[4], 20, y - 2, 20);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(49), 43, y, 20, 0);
            y += 35;
        }
        if (third) {
            activeGraphics.drawImage(menuImages[5], 20, y - 2, 20);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(50), 43, y - 5, 20, 0);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(51), 43, y + 5, 20, 0);
            y += 35;
        }
        if (fourth) {
            activeGraphics.drawImage(menuImages[6], 20, y - 2, 20);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(52), 43, y - 5, 20, 0);
            fontSprite.drawText(activeGraphics, GLoftMMN.getString(53), 43, y + 5, 20, 0);
        }
        // The soft keys appear only when at least one option row was drawn.
        if (first || second || third || fourth)
            drawSoftKeys(true);
        activeGraphics = graphics;
    }

    /**
     * Records the link in exitUrl with exitUrlPending raised, then sets gameState to -1. That
     * makes run() leave its loop on its next check and call destroyApp.
     */
    static void exitToUrl(String text) {
        try {
            exitUrlPending = true;
            exitUrl = text;
            gameState = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads resource into frameSets[slot]; frames are built only when buildFrames is set, and
     * freeRaw only when both flags are set.
     */
    private static void loadSprite(int resource, FrameSet[] frameSets, int slot, boolean buildFrames, boolean finish, int palettes, boolean layoutHook) {
        // readEntry reads from the pack opened last, so callers open the right pack first; phase
        // 69 opens /21 before calling this.
        byte[] data = GLoftMMN.readEntry(resource);
        frameSets[slot] = new FrameSet();
        frameSets[slot].load(data, 0, palettes, layoutHook);
        if (buildFrames) {
            frameSets[slot].cache(0, 0, -1, -1, 0);
        }
        if (buildFrames && finish) {
            frameSets[slot].freeRaw();
        }
        // paletteCount is overwritten only for positive counts. A count of -1, as phase 69 passes,
        // keeps the value left after load.
        if (palettes > 0)
            frameSets[slot].paletteCount = palettes;
    }

    /**
     * Called once per frame from renderFrame, after the three Graphics fields have been pointed at
     * the paint Graphics. It dispatches on gameState; a state with no case here draws nothing.
     * renderFrame catches any exception thrown here, so key aging and sound updates still run for
     * that frame.
     */
    private static void updateState() {
        frameGraphics.translate(0, 0);
        switch (gameState) {
            case 0:
                MenuRenderer.setScreenState(4);
                return;

            case 3:
                ScreenUpdater.runSoundOptions();
                return;

            // Loading runs one step per frame, so the splash image stays on screen while the later
            // steps work. stateEntered, for example after the canvas comes back, restarts the
            // sequence at step 0.
            case 4:
                if (stateEntered)
                    subState = 0;
                switch (subState) {
                    // Step 0 drops the previous session's sprites, units and cached unit data so
                    // their memory can be reclaimed before the packs load. It then decodes entry 0
                    // of pack /0 as the splash image and centres it (anchor 3) at (88, 110).
                    case 0: {
                        units = null;
                        sprites = null;
                        actors = null;
                        spriteGrid = null;
                        uiSprites = null;
                        fontSprite = null;
                        playerActionOverlay = null;
                        Unit.cachedData = null;
                        Unit.cachedFrames = null;
                        Unit.icons = new Image[4];
                        Unit.cachedNames = null;
                        Unit.unitLimit = 10;
                        GameData.loadedMap = -1;
                        sprites = new FrameSet[2];
                        actors = new Sprite[2];
                        actors = null;
                        frameGraphics.setColor(0);
                        // 0xb0 by 0xdc is 176 by 220, the whole screen.
                        frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                        GLoftMMN.openPack("/0");
                        byte[] data = GLoftMMN.readEntry(0);
                        currentImage = Image.createImage(data, 0, data.length);
                        // When the load comes from a restart (restarting), the splash image is
                        // not drawn.
                        if (!restarting)
                            frameGraphics.drawImage(currentImage, 88, 110, 3);
                        break;
                    }

                    case 1:
                        GameData.loadedMap = -1;
                        phaseTicks = 0;
                        for (int i = 0; i < sequenceVars.length; i++)
                            sequenceVars[i] = 0;

                        break;

                    // Pack /0 from step 0 is still open, so entry 1 is read from it.
                    case 2: {
                        byte[] data = GLoftMMN.readEntry(1);
                        currentImage = Image.createImage(data, 0, data.length);
                        break;
                    }

                    case 3:
                        GameWorld.loadUiSprites(true);
                        break;

                    // Step 4 loads the font and opens and closes pack /3. It then reads the place
                    // and shop tables from pack /20: entry 0 into Unit.placeKnown, 1 outfit
                    // styles, 2 and 3 the two price tables, 4 preview animations and 5 furniture
                    // records.
                    case 4:
                        GameWorld.loadFont();
                        GLoftMMN.openPack("/3", 1);
                        GLoftMMN.closePack();
                        GLoftMMN.openPack("/20");
                        Unit.placeKnown = GLoftMMN.getBytes(0);
                        outfitStyles = GLoftMMN.getByteTable(1);
                        itemPrices = new byte[2][][];
                        itemPrices[0] = GLoftMMN.getByteTable(2);
                        itemPrices[1] = GLoftMMN.getByteTable(3);
                        itemPrices[1] = GLoftMMN.getByteTable(3);
                        previewAnims = GLoftMMN.getBytes(4);
                        furnitureRecords = GLoftMMN.getShorts(5);
                        GLoftMMN.closePack();
                        Unit.imageSetCounters = new byte[2];
                        break;

                    case 39:
                        GLoftMMN.initSounds();
                        GLoftMMN.openPack("/18");
                        GLoftMMN.loadSound(0);
                        GLoftMMN.loadSound(1);
                        GLoftMMN.loadSound(2);
                        GLoftMMN.loadSound(3);
                        GLoftMMN.loadSound(4);
                        GLoftMMN.closePack();
                        // Setting -1 makes the increment below leave subState at 0, ready for
                        // whatever state comes next.
                        subState = -1;
                        MenuRenderer.setScreenState(3);
                        if (restarting) {
                            MenuRenderer.setScreenState(5);
                            restartPending = true;
                            restarting = false;
                        }
                        break;

                    // Steps 5 to 38 do nothing. About 34 frames, roughly 2.2 seconds at the 66 ms
                    // pace, therefore pass with the splash shown before step 39 loads the sounds.
                    default:
                        break;
                }
                subState++;
                return;

            case 5:
                ScreenUpdater.runPressStart();
                return;

            case 6:
                ScreenUpdater.updateTitleMenu();
                return;

            case 7:
                ScreenUpdater.runLoadingSequence();
                return;

            // A world frame runs in this order: the queued-selection and clock pre-step, a phase
            // switch for input and logic, camera follow, the decision on redrawing the map, a
            // second phase switch for drawing, fade and transition handling, the HUD, and last
            // phaseTicks and the nextPhase switch. Logic that wants a new phase normally sets
            // nextPhase, so the drawing switch still sees the old phase in that frame.
            case 8: {
                Sprite player = actors[0];
                Unit playerUnit = units[0];
                // A building selection queued in sequenceVars[0] (at least 0) is used once,
                // when idle and no fade is pending, then set back to -1.
                if (!GameData.fadePending && (phase == 0 || phase == 19)) {
                    if (sequenceVars[0] >= 0) {
                        GameData.targetEntity = sequenceVars[0];
                        BattleView.refreshTargets(GameData.targetEntity);
                        selectedSlot = (byte) sequenceVars[1];
                        GameWorld.moveToTarget(true, true);
                        BattleView.startAction(GameData.targetIndices[selectedSlot], true);
                        phase = nextPhase;
                        nextPhase = -1;
                        sequenceVars[0] = -1;
                        BattleView.drawTopBar(frameGraphics, true, true);
                    }
                    if (sequenceVars[4] > 0) {
                        actors[0].setAnim(sequenceVars[4]);
                    }
                }
                // Game time moves only in phases 0 and 5 and while sequenceVars[3] is 0;
                // timeScale is a percentage, so 100 runs at real time.
                if (phase == 0 || phase == 5) {
                    if (sequenceVars[3] == 0) {
                        // Example: with frameDelta 66 ms and timeScale 200 the clock gains 66 *
                        // 200 / 100 = 132 ms this frame.
                        GameData.gameTime += frameDelta * GameData.timeScale / 100L;
                        // In phase 5 the clock stops at actionEndTime.
                        if (phase == 5 && GameData.gameTime > GameData.actionEndTime)
                            GameData.gameTime = GameData.actionEndTime;
                        playerUnit.update();
                        GameLogic.updateTimedEvents(false);
                    }
                    // A scripted sequence steps forward once a frame until sequenceVars[6]
                    // reaches sequenceVars[5], then sends the game to level load (phase 20).
                    if (sequenceState == 1) {
                        sequenceVars[6]++;
                        if (sequenceVars[6] >= sequenceVars[5]) {
                            sequenceVars[4] = -1;
                            sequenceState = 2;
                            currentPlace = 1;
                            phaseTime = 0;
                            phase = 20;
                            restartOnQuit = true;
                            nextPhase = -1;
                        } else {
                            GameLogic.queueOnceMessages(sequenceVars[6]);
                            if (!GameData.fadePending && Unit.messageQueue.size() > 0)
                                phase = 17;
                        }
                    }
                }
                switch (phase) {
                    case 0:
                        // Movement is locked while a sequence animation (sequenceVars[4]) is
                        // running.
                        if (sequenceVars[4] <= 0) {
                            // idleTime grows only in free movement. The wheel phases 3, 4 and 16
                            // set it back to 0, which the idle animations below rely on.
                            Unit.idleTime += frameDelta;
                            boolean left = keyStates[3] > 0;
                            boolean right = keyStates[4] > 0;
                            boolean up = keyStates[1] > 0;
                            boolean down = keyStates[2] > 0;
                            // Number keys 3, 1, 9 and 7 (slots 8, 7, 10, 9) or two held arrows
                            // give the diagonals, which move 721 along a single map axis. A single
                            // arrow moves ±512 on both axes for left and right and ±768 on both
                            // for up and down. Checks run in this order, so up+right wins over
                            // later pairs, and up or down alone keep the sprite's current flip.
                            if (up && right || keyStates[8] > 0) {
                                playerUnit.move(0, -721, 6, 0);
                            } else if (up && left || keyStates[7] > 0) {
                                playerUnit.move(-721, 0, 6, 1);
                            } else if (down && right || keyStates[10] > 0) {
                                playerUnit.move(721, 0, 4, 0);
                            } else if (down && left || keyStates[9] > 0) {
                                playerUnit.move(0, 721, 4, 1);
                            } else if (right) {
                                playerUnit.move(512, -512, 4, 0);
                            } else if (left) {
                                playerUnit.move(-512, 512, 4, 1);
                            } else if (up) {
                                playerUnit.move(-768, -768, 7, player.flip);
                            } else if (down) {
                                playerUnit.move(768, 768, 5, player.flip);
                            }
                        }
                        GameLogic.updateNpcMovement();
                        // A fire press picks what to act on in priority order: the targeted unit,
                        // then a building entity, then a hovered place entity.
                        if (actionPressed) {
                            selectionDepth = 0;
                            if (GameData.targetUnit >= 0) {
                                Unit target = units[GameData.targetUnit];
                                byte lockedId;
                                // A refusal (message 780, or the full friends list) blocks only
                                // the press that raised it.
                                Unit.actionBlocked = false;
                                // progress[25] above 0 locks units of that id until
                                // progress[24] equals currentPlace; the interaction is refused
                                // with a message.
                                if ((lockedId = GameData.progress[25]) > 0 && target.state[6] == lockedId && GameData.progress[24] != currentPlace) {
                                    GameLogic.queueMessageById(780);
                                    Unit.actionBlocked = true;
                                } else {
                                    // A state[7] of -1 is filled once, before the interaction
                                    // starts, with the flip of the unit's sprite, which state[5]
                                    // indexes.
                                    if (target.state[7] == -1)
                                        target.state[7] = (byte) actors[target.state[5]].flip;
                                    GameLogic.handleNpcInteraction(GameData.targetUnit);
                                    if (!Unit.actionBlocked)
                                        GameWorld.startInteraction(frameGraphics, true);
                                }
                            } else
                            if (GameData.targetEntity >= 0) {
                                BattleView.openActionWheel(frameGraphics, 3);
                            } else if (GameData.hoverEntity >= 0) {
                                // Entity field 4 holds a place id. 0 or more opens a two-row menu
                                // with the place name (141 + id) and text 400, -2 does nothing,
                                // and any other negative value opens the travel map through screen
                                // state 15.
                                short placeId;
                                if ((placeId = GameData.entityData[GameData.hoverEntity][4]) >= 0) {
                                    MenuRenderer.initMenuItems(2, 0, true);
                                    menuRowTextIds[0] = 141 + placeId;
                                    menuRowTextIds[1] = 400;
                                } else if (placeId != -2) {
                                    subState = -1;
                                    MenuRenderer.setScreenState(15);
                                    break;
                                }
                                // menuParams 2 and 3 take the title texts and 5 the phase 21 that
                                // handles the choice; nextPhase 22 runs the menu.
                                if (placeId >= 0) {
                                    subState = 0;
                                    menuParams[2] = 401;
                                    menuParams[3] = 0x30d;
                                    menuParams[5] = 21;
                                    nextPhase = 22;
                                }
                            }
                        }
                        // The block below runs on a fire press, or while the right soft key has
                        // not been released and the alert bit 0x100 is clear or under 5000 ms old.
                        // Otherwise, when that key is released or the alert has gone 5 s
                        // unanswered, the code after the block plays sound 3, opens screen state
                        // 16 in phase 24 and clears the alert bit.
                        if (keyStates[13] >= 0 && ((Unit.messageState & 0x100) != 256 || GameData.gameTime - Unit.messageTime < 5000L) || actionPressed) {
                            // The left soft key, or the first frame after the canvas shows again
                            // (stateEntered), opens the pause menu in phase 32. subState -2 makes
                            // that menu start on its last row.
                            if (keyStates[14] < 0 || stateEntered) {
                                phase = 32;
                                if (stateEntered)
                                    subState = -2;
                                else
                                    subState = -1;
                            }
                            // Stances 85 and 91 choose between two fixed pairs of poses. Any other
                            // non-zero stance uses the animation 8 higher than stance 0 would. In
                            // stance 0, after 6 s idle animation 3 replaces each finished
                            // animation; from 7 s on a roll picks 3 (below 25), 2 (below 50) or 0.
                            // Under 6 s the standing pose 0 or 1 is kept, depending on the current
                            // animation.
                            if (Unit.idleTime > 0L) {
                                boolean altPose = GameLogic.isAltPoseAnim(player.animIndex);
                                if (Unit.stance == 85)
                                    player.setAnim(altPose ? 88 : 87);
                                else
                                if (Unit.stance == 91)
                                    player.setAnim(altPose ? 94 : 93);
                                else {
                                    boolean special = Unit.stance != 0;
                                    int offset = 0;
                                    if (special)
                                        offset = 8;
                                    if (!special && Unit.idleTime >= 6000L) {
                                        if (Unit.idleTime < 7000L && player.isFinished()) {
                                            player.setAnim(3);
                                        } else
                                        if (Unit.idleTime >= 7000L && player.isFinished()) {
                                            int roll;
                                            if ((roll = GLoftMMN.randomInt(0, 100)) < 25) {
                                                player.setAnim(3);
                                            } else
                                            if (roll < 50) {
                                                player.setAnim(2);
                                            } else {
                                                player.setAnim(0);
                                            }
                                        }
                                    } else if (GameLogic.isAltPoseAnim(player.animIndex)) {
                                        player.setAnim(1 + offset);
                                    } else {
                                        player.setAnim(0 + offset);
                                    }
                                }
                            }
                            // With no phase queued, stances 0 to 6 look for a travel spot at the
                            // player's position and otherwise pick a nearby target. Higher
                            // stances, such as 85 and 91, clear both targets.
                            if (nextPhase == -1) {
                                if (Unit.stance <= 6) {
                                    if (!BattleView.checkTravelSpot(playerUnit.position[0], playerUnit.position[1]))
                                        BattleView.pickNearbyTarget(playerUnit.position[0], playerUnit.position[1]);
                                } else {
                                    GameData.targetUnit = -1;
                                    GameData.targetEntity = -1;
                                }
                            }
                            // phaseTicks > 0 keeps a queued message from opening on the first
                            // frame of phase 0. A pending confirm text opens phase 33 instead.
                            if (phaseTicks > 0 && !GameData.fadePending && Unit.messageQueue.size() > 0) {
                                nextPhase = 17;
                            } else if (Unit.confirmText != null) {
                                subState = 0;
                                nextPhase = 33;
                            }
                            // Tile flag 0x4000 forces stance 85, and any flag bit from bit 15 up
                            // forces 91; stances 0 to 6 are first saved in savedStance. On other
                            // tiles savedStance comes back. Example: stepping onto a 0x4000 tile
                            // in stance 2 saves 2, and stepping off sets stance 2 again.
                            if (phase == 0 && nextPhase == -1) {
                                int tileFlags;
                                if (((tileFlags = GameWorld.getCellFlags(playerUnit.position[0], playerUnit.position[1])) & 0x4000) != 0) {
                                    if (Unit.stance <= 6)
                                        Unit.savedStance = Unit.stance;
                                    Unit.stance = 85;
                                } else if ((tileFlags & ~0x7fff) != 0) {
                                    if (Unit.stance <= 6)
                                        Unit.savedStance = Unit.stance;
                                    Unit.stance = 91;
                                } else {
                                    Unit.stance = Unit.savedStance;
                                }
                            }
                            // The prompt opens once for each time difficultyPromptDue is raised,
                            // never at level 0, and not on the first frame of phase 0 or a re-show
                            // frame.
                            if (difficultyPromptDue && difficultyLevel != 0 && phaseTicks > 0 && !stateEntered) {
                                nextPhase = 76;
                                difficultyPromptDue = false;
                            }
                            break;
                        }
                        GLoftMMN.playSound(3);
                        MenuRenderer.setScreenState(16);
                        phase = 24;
                        Unit.messageState &= ~0x100;
                        phaseTicks = 0;
                        break;

                    // Walks to the selected building. moveToTarget(false, false) returns true on
                    // arrival; the item's cost is then checked against stats[35] and its waiting
                    // time against gameTime.
                    case 2:
                        if (phaseTicks == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        if (GameWorld.moveToTarget(false, false)) {
                            int itemId = BattleView.readItemByte(GameData.targetIndices[selectedSlot], 5);
                            int itemOffset = GameData.slotOffsets[BattleView.findItemSlot(itemId, -1)];
                            int cost;
                            if ((cost = BattleView.applyStats(units[0], GameData.slotData, itemOffset + 6, false, true)) > playerUnit.stats[35]) {
                                GameLogic.queueMessage(GLoftMMN.getString(434));
                                nextPhase = 0;
                                break;
                            }
                            int entryId;
                            int purchaseItemId;
                            int timeIndex = BattleView.findItemSlot(purchaseItemId = BattleView.readItemByte(entryId = GameData.targetIndices[selectedSlot], 5), -1);
                            int duration = BattleView.findItemSlot(purchaseItemId, 4);
                            long lastTime;
                            // readyTime adds duration * 60 * 1000 / 60, which is duration * 1000
                            // ms, to the last use time; a stored time of 0 counts as never used.
                            // Example: last use at 50000 with duration 30 is ready at 80000.
                            long readyTime = (lastTime = GameData.slotTimes[timeIndex]) + duration * 60L * 1000L / 60L;
                            if (!GameLogic.canAccess(purchaseItemId)) {
                                nextPhase = 0;
                                break;
                            }
                            // Before readyTime the action still starts, but with false as the
                            // second argument.
                            if (lastTime != 0L && GameData.gameTime < readyTime) {
                                BattleView.startAction(entryId, false);
                                break;
                            }
                            BattleView.startAction(entryId, true);
                        }
                        break;

                    case 3:
                    case 4:
                    case 16:
                        if (phase == 16) {
                            // The list length is byte 5 of the action record, read unsigned, which
                            // the last two entries pushed on selectionStack locate.
                            int count = 0xff & GameData.actionRecords[BattleView.findEntry(selectionStack[selectionDepth - 2], selectionStack[selectionDepth - 1]) + 5];
                            // Up wraps from 0 to count - 1 and down wraps from count - 1 to 0.
                            // With count 4, up from slot 0 gives -1 + 4 = 3.
                            if (keyStates[1] < 0) {
                                selectedSlot--;
                                if (selectedSlot < 0)
                                    selectedSlot += count;
                            } else
                            if (keyStates[2] < 0) {
                                selectedSlot++;
                                selectedSlot %= count;
                            } else
                            if (keyStates[13] >= 0 && keyStates[6] >= 0) {
                                if (actionPressed) {
                                    selectionStack[selectionDepth] = selectedSlot;
                                    GameWorld.startInteraction(frameGraphics, false);
                                }
                            } else {
                                GLoftMMN.playSound(3);
                                selectionDepth--;
                                BattleView.openActionWheel(frameGraphics, 4);
                            }
                        } else
                        if (phaseTicks >= 3)
                            if (keyStates[3] < 0 && panelRowCount >= 2) {
                                if (selectedSlot != 1) {
                                    slotChanged = true;
                                    selectedSlot = 1;
                                }
                            } else
                            if (keyStates[4] < 0 && panelRowCount >= 3) {
                                if (selectedSlot != 2) {
                                    selectedSlot = 2;
                                    slotChanged = true;
                                }
                            } else
                            if (keyStates[1] < 0) {
                                if (selectedSlot != 0) {
                                    selectedSlot = 0;
                                    slotChanged = true;
                                }
                            } else
                            if (keyStates[2] < 0 && panelRowCount >= 4) {
                                if (selectedSlot != 3) {
                                    selectedSlot = 3;
                                    slotChanged = true;
                                }
                            } else
                            if (actionPressed) {
                                subState = phase;
                                nextPhase = 34;
                            } else
                            if (keyStates[13] < 0 || keyStates[6] < 0) {
                                GLoftMMN.playSound(3);
                                // Backing out of the building wheel (3) returns to free movement
                                // at once, with a full repaint. The unit wheel pops one level, or
                                // at depth 0 ends the interaction through phase 15.
                                if (phase == 3) {
                                    phase = 0;
                                    stateEntered = true;
                                } else
                                if (selectionDepth <= 0) {
                                    nextPhase = 15;
                                } else {
                                    selectionDepth--;
                                    BattleView.openActionWheel(frameGraphics, 4);
                                }
                            }
                        if (phaseTicks == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        Unit.idleTime = 0L;
                        break;

                    case 5:
                        if (phaseTicks == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        BattleView.finishAction();
                        break;

                    case 10:
                        if (GameWorld.moveToTarget(false, false))
                            BattleView.openActionWheel(frameGraphics, 4);
                        break;

                    // Waits until both the player and the target report done, then reads the
                    // action's record: byte 5 is the player animation, 6 and 7 the destination and
                    // 8 the reward. A positive reward shows emote 0x4c and plays sound 0. Until
                    // both are done, updateInteraction keeps moving them.
                    case 11: {
                        int eventOffset = GameLogic.skipEntries(GameData.actionId, GameData.actionLevel);
                        byte reward = Unit.actionTable[eventOffset + 8];
                        if (GameData.playerDone && GameData.targetDone) {
                            GameData.destX = 0xff & Unit.actionTable[eventOffset + 6];
                            GameData.destY = 0xff & Unit.actionTable[eventOffset + 7];
                            player.animIndex = -1;
                            player.setAnim(0xff & Unit.actionTable[eventOffset + 5]);
                            GameData.playerDone = false;
                            GameData.targetDone = false;
                            GameWorld.updateInteraction();
                            if (reward > 0) {
                                Unit.eventTarget = -1;
                                GameLogic.trackEmoteAnim(true, 0x4c);
                                GLoftMMN.playSound(0);
                            }
                            nextPhase = 12;
                            break;
                        }
                        GameWorld.updateInteraction();
                        break;
                    }

                    // When both are done again, the first collected id becomes the reply text,
                    // wrapped at 153 pixels. replyRepeat counts the same reply coming again in a
                    // row; a new id or a partner other than lastPartner starts it over at 0.
                    case 12:
                        if (GameData.playerDone && GameData.targetDone) {
                            GameLogic.trackEmoteAnim(false, 0x4c);
                            nextPhase = 14;
                            if (Unit.collectedCount > 0) {
                                Object reply = null;
                                short replyId;
                                if ((replyId = Unit.collectedIds[0]) == Unit.lastReplyId)
                                    Unit.replyRepeat++;
                                else {
                                    Unit.lastReplyId = replyId;
                                    Unit.replyRepeat = 0;
                                }
                                GameLogic.skipEntries(GameData.actionId, GameData.actionLevel);
                                if (Unit.lastPartner != GameData.targetUnit)
                                    Unit.replyRepeat = 0;
                                Unit.replyText = null;
                                Unit.replyReveal = 0;
                                Unit.lastReplyId = replyId;
                                Unit.replyText = GameLogic.wrapText(GLoftMMN.getString(replyId), 153);
                                nextPhase = 13;
                            }
                            break;
                        }
                        GameWorld.updateInteraction();
                        break;

                    case 13:
                        if (actionPressed) {
                            nextPhase = 14;
                            if (Unit.replyText != null) {
                                // replyReveal runs at two steps per character; the first press
                                // shows the whole text and a second press closes it.
                                int fullLength = Unit.replyText.length() << 1;
                                if (Unit.replyReveal < fullLength) {
                                    Unit.replyReveal = fullLength;
                                    nextPhase = 13;
                                }
                            }
                            if (nextPhase == 14) {
                                Unit.replyReveal = 0;
                                Unit.replyText = null;
                            }
                        }
                        break;

                    // Applies the stat changes at record offset 10 to the player, adds the reward
                    // byte to the partner's stat 39 and vibrates on a non-zero reward.
                    // selectedSlot is set to the last wheel row. The frame then moves on to the
                    // stat rows in phase 7.
                    case 14: {
                        Unit.pendingAction = null;
                        Unit partner = units[GameData.targetUnit];
                        int eventOffset = GameLogic.skipEntries(GameData.actionId, GameData.actionLevel);
                        BattleView.applyStats(playerUnit, Unit.actionTable, eventOffset + 10, false, false);
                        lastActionReward = Unit.actionTable[eventOffset + 8];
                        partner.addStat(39, lastActionReward);
                        System.out.println("cGame.s_vibrateEnable=" + vibrateLevel);
                        if (lastActionReward != 0)
                            MenuRenderer.vibrate(1000);
                        selectedSlot = (byte) (panelRowCount - 1);
                        Unit.replyReveal = 0;
                        // After some failed actions there is a chance, at least 10%, from
                        // stats[24] - 20, to raise event 13 once progress[31] is 0.
                        if (lastActionReward < 0 && (selectionStack[0] == 2 && selectionStack[1] == 2 && actionUseCount >= 2 || selectionStack[0] == 3 && selectionStack[1] == 0)) {
                            // Example: stats[24] of 45 gives a chance of 25, so rolls up to 25
                            // raise the event; stats[24] of 25 gives 5, which is raised to 10.
                            int roll = GLoftMMN.randomInt(0, 100);
                            int chance;
                            if ((chance = units[0].stats[24] - 20) < 10)
                                chance = 10;
                            if (GameData.progress[31] == 0 && chance > 0 && roll <= chance)
                                GameLogic.setStateVar(13, 1);
                        }
                        nextPhase = 7;
                        break;
                    }

                    // Closes one step of the interaction. Depth 0 means the player backed out, so
                    // the partner's animation is restored and free movement resumes. Otherwise
                    // dialog choices are applied, and the outcome leads to the roster (a recruit),
                    // a message, a refusal that drops the target, or a fresh wheel.
                    case 15: {
                        Unit partner = units[GameData.targetUnit];
                        Unit.lastPartner = GameData.targetUnit;
                        player.setAnim(0);
                        BattleView.clearFinishedHighlight();
                        Unit.pendingAction = null;
                        uiActors[18].animIndex = -1;
                        partner.paused = false;
                        if (selectionDepth <= 0) {
                            selectionDepth = 0;
                            nextPhase = 0;
                            stateEntered = true;
                            partner.restoreAnimation();
                            break;
                        }
                        GameLogic.applyDialogChoices(partner);
                        selectionDepth = 0;
                        if (recruitJoined) {
                            partner.restoreAnimation();
                            gameState = 16;
                            phase = 27;
                            recruitJoined = false;
                            Unit.actionBlocked = false;
                            break;
                        }
                        if (Unit.messageQueue.size() > 0) {
                            nextPhase = 17;
                            break;
                        }
                        if (Unit.actionBlocked) {
                            partner.restoreAnimation();
                            nextPhase = 0;
                            stateEntered = true;
                            GameData.targetUnit = -1;
                            Unit.actionBlocked = false;
                            break;
                        }
                        BattleView.openActionWheel(frameGraphics, 4);
                        break;
                    }

                    case 17: {
                        int size = Unit.messageQueue.size();
                        // For the first 4 ticks a fire press is only stored as subState 255. A
                        // press that belongs to the previous screen therefore can't close the box
                        // early, but a quick press still closes it on tick 4.
                        if (phaseTicks < 4 && size > 0) {
                            if (actionPressed)
                                subState = 255;
                            break;
                        }
                        // Waiting goes on while messages remain and no press is new or stored.
                        if (size > 0 && !actionPressed && subState != 255)
                            break;
                        subState = 0;
                        Unit.replyReveal = 0;
                        Unit.replyText = null;
                        // Only the head of the queue is removed, so each message takes one press.
                        if (size > 0)
                            Unit.messageQueue.removeElementAt(0);
                        // The full-party notice closes the message and leaves for the roster screen in
                        // phase 27.
                        if (partyFullNotice) {
                            partyFullNotice = false;
                            gameState = 16;
                            phase = 27;
                            Unit.actionBlocked = true;
                            nextPhase = -1;
                            phaseTicks = 0;
                            break;
                        }
                        if (sequenceState == 1) {
                            nextPhase = 5;
                            break;
                        }
                        // updateScreen may queue another phase; the top bar is redrawn only when
                        // it leaves the return to phase 0 in place.
                        nextPhase = 0;
                        GameLogic.updateScreen(frameGraphics);
                        if (nextPhase == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        break;
                    }

                    case 22:
                        MenuRenderer.updateMenuSelection(true);
                        if (nextPhase >= 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        break;

                    // When subState is -1 or -2 the five-row pause menu is built once: row texts
                    // 400, 792, 889, 794 and 795 under titles 790 and 791.
                    case 32:
                        if (subState < 0) {
                            MenuRenderer.initMenuItems(5, 0, true);
                            if (subState == -2)
                                menuParams[0] = menuParams[1] - 1;
                            menuParams[2] = 790;
                            menuParams[3] = 791;
                            menuParams[5] = 0;
                            menuRowTextIds[0] = 400;
                            menuRowTextIds[1] = 792;
                            menuRowTextIds[2] = 889;
                            menuRowTextIds[3] = 794;
                            menuRowTextIds[4] = 795;
                            subState = 0;
                            BattleView.drawTopBar(frameGraphics, false, true);
                        }
                        MenuRenderer.updateMenuSelection(false);
                        // If the canvas is hidden and shown while paused, the menu is rebuilt on
                        // the next frame.
                        if (stateEntered) {
                            subState = -2;
                            break;
                        }
                        if (actionPressed) {
                            int choice;
                            // Pause menu choices: 0 travel, 1 save, 2 popup 889, 3 and 4 the quit
                            // dialog with restartOnQuit set or cleared; any other choice resumes
                            // play.
                            if ((choice = menuParams[0]) == 2) {
                                MenuRenderer.handleOptionMenu(889, 1);
                                nextPhase = 73;
                                break;
                            }
                            if (choice == 1) {
                                nextPhase = 35;
                                break;
                            }
                            if (choice == 0) {
                                if (GameData.progress[31] == 0) {
                                    subState = -1;
                                    MenuRenderer.setScreenState(15);
                                    break;
                                }
                                GameLogic.queueMessageById(902);
                                nextPhase = 0;
                                break;
                            }
                            if (choice == 3) {
                                restartOnQuit = true;
                                nextPhase = 74;
                                break;
                            }
                            if (choice == 4) {
                                restartOnQuit = false;
                                nextPhase = 74;
                                break;
                            }
                            // Resuming raises menuRequested and switches straight to phase 0 with
                            // a full repaint, without waiting for nextPhase.
                            stateEntered = true;
                            GameData.menuRequested = true;
                            phase = 0;
                            Unit.selectedTarget = -1;
                            BattleView.drawTopBar(frameGraphics, true, true);
                        }
                        break;

                    case 35:
                        if (phaseTicks == 0) {
                            GameLogic.openConfirmBox(GLoftMMN.getString(865), (byte) -56);
                            subState = 1;
                        }
                        // subState holds the confirm box's current choice, and the box opens on 1.
                        // A press on 0 returns to play. A press on 1 moves to stage 2, where tick
                        // 0 draws the saving text 834 and tick 1 saves, so the text is on screen
                        // during the frame spent saving; tick 2 returns to play.
                        if (subState < 2) {
                            MenuRenderer.drawConfirmBox(frameGraphics);
                            if (actionPressed)
                                if (subState == 0) {
                                    subState = 0;
                                    nextPhase = 0;
                                    stateEntered = true;
                                } else
                                if (subState == 1) {
                                    subState = 2;
                                    phaseTicks = 0;
                                }
                        }
                        if (subState >= 2) {
                            if (phaseTicks == 0) {
                                frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                                frameGraphics.setColor(0);
                                frameGraphics.fillRect(0, 109, 0xb0, FrameSet.textHeight + 5);
                                fontSprite.drawText(frameGraphics, GLoftMMN.getString(834), 88, 110, 17, 0);
                                break;
                            }
                            if (phaseTicks == 1) {
                                MenuRenderer.saveOrLoadGame(true, false, false);
                                break;
                            }
                            nextPhase = 0;
                            stateEntered = true;
                        }
                        break;

                    // Draws a six-entry selection screen into the off-screen buffer, creating the
                    // buffer if needed. The buffer is translated up 20 pixels so screen
                    // coordinates can be used, then copied to the screen at y 20, and the
                    // translation is undone at the end.
                    case 67: {
                        if (GameData.bufferImage == null) {
                            GameData.bufferImage = Image.createImage(GameData.bufferWidth, GameData.bufferHeight);
                            GameData.bufferGraphics = GameData.bufferImage.getGraphics();
                        }
                        Graphics graphics;
                        (graphics = GameData.bufferGraphics).translate(0, -20);
                        Sprite menuSprite = uiActors[7];
                        boolean confirmed = actionPressed || keyStates[14] < 0;
                        Sprite marker = uiActors[17];
                        // subState runs through -1 (the intro, waiting for fire or the left soft
                        // key), 0 to 5 (the highlighted entry) and -2 (the marker animation).
                        if (subState != -2) {
                            if (phaseTicks == 0) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 0xb0, 0xdc);
                                BattleView.drawTopBar(graphics, false, true);
                                menuSprite.setAnim(48);
                                menuSprite.x = 88 << 8;
                                menuSprite.y = 110 << 8;
                                menuSprite.draw(graphics);
                                GameLogic.setMessage(GLoftMMN.getString(828), 2);
                                Unit.messageState &= ~0x100;
                                subState = -1;
                            } else
                            if (subState == -1) {
                                menuSprite.setAnim(51);
                                menuSprite.draw(graphics);
                                if (confirmed) {
                                    subState = 0;
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 20, 0xb0, 176);
                                    menuSprite.setAnim(48);
                                    menuSprite.draw(graphics);
                                }
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(0, 130, 0xb0, 65);
                                if (keyStates[1] < 0)
                                    subState--;
                                else
                                if (keyStates[2] < 0)
                                    subState++;
                                // Up and down wrap: -1 becomes 5 here, and 6 becomes 0 through %
                                // 6.
                                if (subState < 0)
                                    subState = 5;
                                subState %= 6;
                                menuSprite.setAnim(49);
                                // Point 1 + subState of animation 49 gives the y of the
                                // highlighted row, where the bar and the row frames are drawn.
                                int[] point = menuSprite.getPoint(1 + subState);
                                graphics.setColor(16545380);
                                graphics.fillRect(0, point[1] + 4, 0xb0, 5);
                                for (int i = 0; i < 2; i++)
                                    uiSprites[1].paintAFrame(graphics, 92 + i, 0, i * 176, point[1], 0, 0, 0);

                                menuSprite.draw(graphics);
                                if (confirmed) {
                                    GLoftMMN.playSound(3);
                                    // The chosen entry is stored in progress[29] before the
                                    // marker animation plays.
                                    GameData.progress[29] = (byte) subState;
                                    marker.setAnim(89);
                                    marker.x = 88 << 8;
                                    marker.y = point[1] + 4 << 8;
                                    subState = -2;
                                }
                            }
                        }
                        if (subState != -2 && phase == 67) {
                            menuSprite.setAnim(50);
                            menuSprite.draw(graphics);
                        }
                        // The buffer goes to the screen before the marker, so the marker animation
                        // draws over the finished list.
                        frameGraphics.drawImage(GameData.bufferImage, 0, 20, 20);
                        if (subState == -2) {
                            marker.draw(frameGraphics);
                            // When the marker finishes, the scripted sequence starts:
                            // sequenceState 1, place 36, stats[22] set to 41, progress[30] set to
                            // 1, a message, and the level-load phase 20 with a fade.
                            if (marker.isFinished()) {
                                frameGraphics.setColor(0);
                                frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                                sequenceState = 1;
                                units[0].stats[22] = 41;
                                GameData.progress[30] = 1;
                                currentPlace = 36;
                                GameLogic.setMessage(GLoftMMN.getString(753), 2);
                                Unit.messageState &= ~0x100;
                                phaseTime = 0;
                                phase = 20;
                                nextPhase = -1;
                                GameData.fadePending = true;
                            } else {
                                marker.advance();
                            }
                        }
                        // Undoes the -20 translation so other users of the buffer get its normal
                        // origin.
                        graphics.translate(0, 20);
                        break;
                    }

                    default:
                        break;
                }
                // A phase may have changed gameState, for example to the roster or the travel map.
                // The rest of this frame is then skipped and the new state draws on the next one.
                if (gameState != 8)
                    return;
                // The camera follows the player except while loading, in the interaction phases 11
                // to 16, and on the stat rows in phase 7.
                if (phase != 20 && (phase < 11 || phase > 16) && phase != 7)
                    MenuRenderer.updateCamera(playerUnit);
                boolean firstTick = phaseTicks == 0;
                boolean redrawWorld = false;
                boolean fullScreen;
                // fullScreen phases paint the whole screen themselves. The map is redrawn each
                // frame unless the phase is fullScreen or a wheel or dialog (15, 33, 3, 4, 16), or
                // it is an overlay (7, 13, 17, 34, 32, 73, 74, 81) past its first tick.
                // stateEntered forces a clear and a redraw for any phase that isn't fullScreen.
                if (!(fullScreen = phase == 35 && !stateEntered || phase == 20 || phase == 8 || phase == 75 || phase == 67 || phase == 68)
                        && phase != 15 && phase != 33 && phase != 3 && phase != 4 && phase != 16 && (firstTick
                        || phase != 7 && phase != 13 && phase != 17 && phase != 34 && phase != 32 && phase != 73 && phase != 74 && phase != 81)) {
                    redrawWorld = true;
                }
                // When phase 17 queues itself again, the map is redrawn so the old box is wiped
                // before the next message.
                if (phase == 17 && nextPhase == 17) {
                    redrawWorld = true;
                }
                if (redrawWorld || stateEntered && !fullScreen) {
                    if (stateEntered) {
                        frameGraphics.setColor(0);
                        frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                    }
                    BattleView.updateNearest();
                    GameWorld.drawMap(frameGraphics);
                    BattleView.refreshUnits();
                }
                switch (phase) {
                    case 0:
                        if (GameData.hoverEntity >= 0)
                            BattleView.drawUnitInfo(frameGraphics, null, false, true, false, null);
                        break;

                    case 3:
                    case 4:
                        if (nextPhase < 0)
                            BattleView.drawActionWheel(frameGraphics, phase);
                        break;

                    case 6:
                        if (phaseTicks > 10) {
                            Unit.selectedTarget = -1;
                            nextPhase = 7;
                        }
                        break;

                    case 7:
                        BattleView.drawStatRows(frameGraphics);
                        break;

                    // On the first tick or a re-show this draws the static panel: title 657, the
                    // head of the message queue without its first character wrapped at 144 pixels,
                    // sound 1 and a vibration. The hero's animation is saved in state[16] for
                    // phase 75 and replaced by 43 with palette state[15].
                    case 8: {
                        Sprite hero = actors[0];
                        byte itemId = playerUnit.state[17];
                        int frameColor = 0xff9de9;
                        // The frame colour depends on the player's stat 0. Phase 68 also uses that
                        // stat to choose image set 7 + stat * 2.
                        if (units[0].stats[0] == 0)
                            frameColor = 0x0ac5ff;
                        // Later ticks animate over the panel. Sprite positions are 8.8 fixed
                        // point, so the hero at (22016, 25088) is pixel (86, 98), and the banners
                        // at x 512, 35328 and 18432 land at 2, 138 and 72, over the strips filled
                        // at x 3 and 138 and along the bottom.
                        if (phaseTicks != 0 && !stateEntered) {
                            frameGraphics.setColor(0x443e5e);
                            frameGraphics.fillRect(3, 35, 166, 73);
                            hero.x = 22016;
                            hero.y = 25088;
                            frameGraphics.setColor(0x5d5991);
                            frameGraphics.fillRect(53, 36, 68, 61);
                            uiActors[17].frames.paintAFrame(frameGraphics, 86, 0, hero.x >> 8, hero.y >> 8, 0, 0, 0);
                            frameGraphics.setColor(frameColor);
                            frameGraphics.fillRect(3, 24, 30, 10);
                            frameGraphics.fillRect(138, 24, 29, 10);
                            frameGraphics.fillRect(3, 177, 166, 11);
                            hero.draw(frameGraphics);
                            hero.advance();
                            Sprite sparkle;
                            (sparkle = uiActors[19]).parent = hero;
                            sparkle.x = 0;
                            sparkle.y = -11776;
                            sparkle.draw(frameGraphics);
                            sparkle.advance();
                            Sprite banner;
                            (banner = uiActors[17]).setAnim(69);
                            banner.x = 512;
                            banner.y = 5632;
                            banner.draw(frameGraphics);
                            banner.x += 34816;
                            banner.draw(frameGraphics);
                            banner.x = 18432;
                            banner.y = 44800;
                            banner.draw(frameGraphics);
                            banner.advance();
                            if (banner.isFinished()) {
                                banner.animIndex = -1;
                            }
                            if (itemId > 0) {
                                fontSprite.drawText(frameGraphics, GLoftMMN.getString(GameLogic.readTableValue(itemId, 0)), 88, 108, 17, 0);
                                BattleView.drawStatBar(frameGraphics, itemId, 58, 118, 5);
                            }
                            boolean anyKeyReleased = false;
                            for (int i = 0; i < keyStates.length; i++) {
                                if (keyStates[i] < 0) {
                                    anyKeyReleased = true;
                                    break;
                                }
                            }
                            // After 5 ticks, any key released ends the screen. A negative
                            // rewardType -n stores n - 1 in stats[6] and the low byte of
                            // rewardValue in stats[7]; a positive n stores n - 1 and the byte in
                            // stats[8] and stats[9]. Example: rewardType -3 sets stats[6] to 2. A
                            // reward goes through the reload phase 68, otherwise straight to 75.
                            if (anyKeyReleased && phaseTicks >= 5) {
                                if (Unit.rewardType != 0) {
                                    if (Unit.rewardType < 0) {
                                        units[0].stats[6] = -Unit.rewardType - 1;
                                        units[0].stats[7] = Unit.rewardValue & 0xff;
                                    } else {
                                        units[0].stats[8] = Unit.rewardType - 1;
                                        units[0].stats[9] = Unit.rewardValue & 0xff;
                                    }
                                    Unit.rewardType = 0;
                                    nextPhase = 68;
                                    subState = 0;
                                    break;
                                }
                                nextPhase = 75;
                            }
                            break;
                        }
                        nextPhase = -1;
                        playerUnit.state[16] = (byte) hero.animIndex;
                        hero.setAnim(43);
                        hero.frames.currentPalette = playerUnit.state[15];
                        uiActors[19].animIndex = -1;
                        uiActors[19].setAnim(75);
                        frameGraphics.setColor(0);
                        frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                        frameGraphics.setClip(0, 20, 176, 176);
                        frameGraphics.setColor(0x443e5e);
                        frameGraphics.fillRect(0, 20, 176, 176);
                        GameLogic.drawFramedRect(frameGraphics, 2, 23, 168, 167, frameColor, 0xffff8b, 0xffff8b);
                        fontSprite.drawText(frameGraphics, GLoftMMN.getString(657), 86, 23, 17, 0);
                        frameGraphics.setColor(0x443e5e);
                        frameGraphics.fillRect(3, 35, 166, 93);
                        // The queued string's first character is left out of the text shown.
                        String queuedText = (String) Unit.messageQueue.elementAt(0);
                        String messageText = queuedText.substring(1, queuedText.length());
                        String wrappedText = GameLogic.wrapText(messageText, 144);
                        fontSprite.drawText(frameGraphics, wrappedText, 88, 131, 17, 0);
                        frameGraphics.setColor(0xffff8b);
                        frameGraphics.fillRect(3, 34, 166, 1);
                        if (!stateEntered)
                            GLoftMMN.playSound(1);
                        MenuRenderer.vibrate(1000);
                        break;
                    }

                    case 16:
                        if (nextPhase < 0)
                            BattleView.drawMenuList(frameGraphics, false);
                        break;

                    // Handles the place menu's choice, where the place id is the row's text id
                    // minus 141. The last row returns to play and the row before it opens the
                    // travel map.
                    case 21: {
                        int choice = menuParams[0];
                        int placeId = menuRowTextIds[choice] - 141;
                        if (choice == menuParams[1] - 1) {
                            nextPhase = 0;
                            break;
                        }
                        if (choice == menuParams[1] - 2) {
                            subState = -1;
                            MenuRenderer.setScreenState(15);
                            break;
                        }
                        // A closed place shows its own message 0x1b3 + id if that string exists,
                        // else message 0x362. An open place becomes currentPlace, and the wipe in
                        // phase 18 leads on to loading.
                        if (Unit.placeOpen[placeId] == 0) {
                            String placeMessage;
                            if ((placeMessage = GLoftMMN.getString(0x1b3 + placeId)) != null)
                                GameLogic.queueMessage(placeMessage);
                            else
                                GameLogic.queueMessageById(0x362);
                            nextPhase = 0;
                            break;
                        }
                        currentPlace = placeId;
                        nextPhase = 18;
                        phaseTime = 0;
                        break;
                    }

                    case 22:
                    case 32:
                        if (subState >= 0) {
                            if (phaseTicks == 0)
                                BattleView.drawTopBar(frameGraphics, false, true);
                            MenuRenderer.drawMenuPanel(frameGraphics, false, false);
                        }
                        break;

                    // Row 0 travels to the place id stored in menuRowTextIds[2]; any other choice
                    // returns to play.
                    case 23:
                        if (menuParams[0] == 0) {
                            currentPlace = menuRowTextIds[2];
                            nextPhase = 18;
                            phaseTime = 0;
                            break;
                        }
                        nextPhase = 0;
                        break;

                    case 33:
                        if (phaseTicks == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        MenuRenderer.drawConfirmBox(frameGraphics);
                        if (actionPressed) {
                            if (GameData.targetUnit != -1)
                                units[GameData.targetUnit].paused = false;
                            nextPhase = 0;
                            BattleView.drawTopBar(frameGraphics, false, true);
                        }
                        break;

                    // Plays the wheel's confirm animation in uiActors[4]. When it ends, wheel 3
                    // (buildings) walks to the target, and wheel 4 pushes the chosen slot, up to
                    // three levels deep, and reopens the wheel for the next level.
                    case 34:
                        frameGraphics.setClip(0, 20, 176, 176);
                        BattleView.drawActionWheel(frameGraphics, subState);
                        if (uiActors[4].isFinished()) {
                            if (subState == 3) {
                                GameWorld.moveToTarget(true, false);
                                break;
                            }
                            if (selectionDepth < 3) {
                                selectionStack[selectionDepth++] = selectedSlot;
                                BattleView.openActionWheel(frameGraphics, 4);
                            }
                        }
                        break;

                    // Reloads graphics, one step per frame. Step 0 shows text 829, step 1 frees
                    // the buffer, the sounds and the UI sprites, steps 2 and 4 reload animations
                    // (false, then true), and step 3 rebuilds the player's images for stat 0. The
                    // last step recreates the buffer and the UI sprites and raises worldReloaded.
                    case 68:
                        if (subState == 0) {
                            frameGraphics.setColor(0);
                            frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                            fontSprite.drawText(frameGraphics, GLoftMMN.getString(829), 88, 110, 3, 0);
                        } else if (subState == 1) {
                            GameData.bufferImage = null;
                            GameData.bufferGraphics = null;
                            GLoftMMN.soundData = null;
                            GLoftMMN.soundPlayers = null;
                            GameWorld.loadUiSprites(false);
                        } else if (subState == 2) {
                            GameLogic.loadAnimations(false);
                        } else if (subState == 3) {
                            int character = units[0].stats[0];
                            Unit.imageSetCounters[character] = 0;
                            units[0].buildImages(7 + character * 2, 0, true);
                        } else if (subState == 4) {
                            GameLogic.loadAnimations(true);
                        } else {
                            worldReloaded = true;
                            GameData.bufferImage = Image.createImage(GameData.bufferWidth, GameData.bufferHeight);
                            GameData.bufferGraphics = GameData.bufferImage.getGraphics();
                            GLoftMMN.openPack("/3", 0);
                            GameWorld.loadUiSprites(true);
                            if (Unit.rewardType == 0)
                                nextPhase = 75;
                            else
                                nextPhase = 8;
                        }
                        subState++;
                        break;

                    // Option popup 889. When handleOptionMenu reports done, the pause menu is
                    // rebuilt through subState -1.
                    case 73:
                        if (actionPressed)
                            GameWorld.drawMap(frameGraphics);
                        if (MenuRenderer.handleOptionMenu(889, 2)) {
                            nextPhase = 32;
                            subState = -1;
                        }
                        break;

                    // Quit confirmation: choice 0 clears restartOnQuit and returns to the pause
                    // menu, choice 1 goes on to phase 81.
                    case 74:
                        if (Unit.confirmText == null) {
                            GameLogic.openConfirmBox(GLoftMMN.getString(865), (byte) -56);
                            subState = 0;
                        }
                        MenuRenderer.drawConfirmBox(frameGraphics);
                        if (actionPressed) {
                            Unit.confirmText = null;
                            if (subState == 0) {
                                nextPhase = 32;
                                restartOnQuit = false;
                                break;
                            }
                            if (subState == 1)
                                nextPhase = 81;
                        }
                        break;

                    case 75: {
                        actors[0].setAnim(playerUnit.state[16]);
                        if (Unit.messageQueue.size() > 0)
                            Unit.messageQueue.removeElementAt(0);
                        playerUnit.state[17] = 0;
                        nextPhase = 0;
                        GameLogic.updateScreen(frameGraphics);
                        // Only a move to the shop (4) or to a level load (18) from updateScreen
                        // is kept; anything else goes back to free movement.
                        if (nextPhase != 4) {
                            if (nextPhase == 17) {
                                nextPhase = 0;
                            } else if (nextPhase != 18) {
                                nextPhase = 0;
                            }
                        }
                        if (nextPhase == 18) {
                            phaseTime = 0;
                            phase = 20;
                            nextPhase = -1;
                        } else {
                            GameData.fadePending = true;
                            // The level-up screen covered the bars: draw them again.
                            BattleView.drawTopBar(frameGraphics, true, true);
                            // -10000 puts the last camera far off, so drawMap repaints everything.
                            GameData.lastCameraX = -10000;
                            GameData.lastCameraY = -10000;
                            Unit.selectedTarget = -1;
                        }
                        Unit.idleTime = 0L;
                        break;
                    }

                    case 76:
                        if (phaseTicks == 0) {
                            GameLogic.openConfirmBox(GLoftMMN.getString(905 + difficultyLevel - 1), (byte) -56);
                            subState = 0;
                            break;
                        }
                        if (phaseTicks > 3) {
                            MenuRenderer.drawConfirmBox(frameGraphics);
                            if (actionPressed) {
                                if (subState == 0) {
                                    nextPhase = 0;
                                    break;
                                }
                                if (subState == 1)
                                    nextPhase = 35;
                            }
                        }
                        break;

                    // Asks, with text 920, whether to save first: choice 1 saves through phase 83
                    // and anything else quits through phase 82.
                    case 81:
                        if (Unit.confirmText == null) {
                            GameLogic.openConfirmBox(GLoftMMN.getString(920), (byte) -56);
                            subState = 0;
                        }
                        MenuRenderer.drawConfirmBox(frameGraphics);
                        if (actionPressed) {
                            Unit.confirmText = null;
                            if (subState == 1) {
                                nextPhase = 83;
                                break;
                            }
                            nextPhase = 82;
                        }
                        break;

                    // Quitting: with restartOnQuit clear the app is destroyed; otherwise all level
                    // data is dropped and the game starts over from loading.
                    case 82:
                        if (!restartOnQuit) {
                            GLoftMMN.instance.destroyApp(true);
                            break;
                        }
                        restarting = true;
                        MenuRenderer.setScreenState(4);
                        GameData.loadStep = 0;
                        GameWorld.loadMapStep(frameGraphics, currentPlace);
                        GameWorld.unloadLevel();
                        GameWorld.releaseResources();
                        GameData.mapLayers = null;
                        Unit.scheduleData = null;
                        GameData.tileData = null;
                        Unit.actionTable = null;
                        GameData.buildingData = null;
                        Unit.unitData = null;
                        Unit.eventTable = null;
                        GameData.actionRecords = null;
                        GameData.slotData = null;
                        GameData.spriteData = null;
                        GameData.animData = null;
                        GameData.pathData = null;
                        GameData.objectData = null;
                        GameData.collisionMap = null;
                        GameData.levelBytes = null;
                        GameData.scriptData = null;
                        subState = 0;
                        // phase -1 makes this frame return just below, and the loading screen
                        // chosen by setScreenState(4) takes over.
                        phase = -1;
                        break;

                    // Draws the saving text first and saves on tick 1, so the text is visible
                    // during the save, then quits through phase 82.
                    case 83:
                        frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                        frameGraphics.setColor(0);
                        frameGraphics.fillRect(0, 109, 0xb0, FrameSet.textHeight + 5);
                        fontSprite.drawText(frameGraphics, GLoftMMN.getString(834), 88, 110, 17, 0);
                        if (phaseTicks == 1)
                            MenuRenderer.saveOrLoadGame(true, false, false);
                        if (phaseTicks > 1)
                            nextPhase = 82;
                        break;

                    default:
                        break;
                }
                if (phase == -1) {
                    return;
                }
                // A pending fade blanks the play area, not the bars; it is cleared only when no
                // phase change is waiting.
                if (GameData.fadePending && phase != 20) {
                    frameGraphics.setClip(0, 20, 176, 176);
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 20, 176, 176);
                    if (nextPhase == -1)
                        GameData.fadePending = false;
                }
                // Tick 0 repaints frame 3 of the left soft key sprite at its position.
                // drawScreenWipe returns true once the wipe for phaseTime ms is done, and until
                // then phaseTime grows by frameDelta. A re-show ends the wipe at once.
                if (phase == 18) {
                    if (phaseTicks == 0) {
                        frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                        uiActors[5].frames.paintAFrame(frameGraphics, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                    }
                    if (!MenuRenderer.drawScreenWipe(phaseTime, 0) && !stateEntered) {
                        phaseTime += (int) frameDelta;
                    } else {
                        phaseTime = 0;
                        nextPhase = 20;
                    }
                } else if (phase == 20) {
                    // Level loading spans frames: phaseTime 0 sets up the steps and 1 runs
                    // loadMapStep from then on.
                    if (phaseTime == 0) {
                        GameData.loadStep = 0;
                        phaseTime = 1;
                    } else if (phaseTime == 1) {
                        GameWorld.loadMapStep(frameGraphics, currentPlace);
                    }
                } else if (phase == 19) {
                    // While a building selection is queued in sequenceVars[0], the screen stays
                    // black until the pre-step at the top of this state handles it. Otherwise the
                    // wipe plays in mode 1 and then free movement resumes.
                    if (nextPhase == -1)
                        if (sequenceVars[0] >= 0) {
                            frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                            frameGraphics.setColor(0);
                            frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                        } else
                        if (!MenuRenderer.drawScreenWipe(phaseTime, 1) && !stateEntered) {
                            phaseTime += (int) frameDelta;
                        } else {
                            nextPhase = 0;
                            BattleView.drawTopBar(frameGraphics, true, true);
                            uiActors[6].draw(frameGraphics);
                        }
                } else if (phase != 67) {
                    if (phase == 17) {
                        if (phaseTicks == 0)
                            BattleView.drawTopBar(frameGraphics, false, true);
                        GameLogic.drawMessageBox(frameGraphics);
                    }
                    // The HUD (soft keys, messages, clock, gold and dialogs) is skipped during a
                    // scripted sequence and on the full-screen phases 8 and 68.
                    boolean popupPhase = phase == 8 || phase == 68;
                    if (sequenceState != 1 && !popupPhase) {
                        int tick = phaseTicks % 10;
                        if (stateEntered) {
                            BattleView.drawTopBar(frameGraphics, true, true);
                        }
                        boolean alert = (Unit.messageState & 0x100) == 256;
                        frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                        Sprite leftKey = uiActors[5];
                        Sprite rightKey = uiActors[6];
                        // While the alert bit is set during free movement, both soft keys blink.
                        // The right key copies the left one's timer and frame so the two stay in
                        // step.
                        if (alert && phase == 0 && phaseTicks != 0 && !stateEntered && nextPhase <= 0) {
                            leftKey.frames.paintAFrame(frameGraphics, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                            leftKey.setAnim(1);
                            leftKey.draw(frameGraphics);
                            rightKey.setAnim(5);
                            rightKey.timer = leftKey.timer;
                            rightKey.frame = leftKey.frame;
                            rightKey.draw(frameGraphics);
                            leftKey.advance();
                        } else {
                            rightKey.setAnim(4);
                            if (phase != 3 && phase != 4 && phase != 16 && phase != 34 && phase != 75) {
                                // When the alert ends (left animation still 1) or a phase starts,
                                // the 40 by 22 corner at (136, 198) is cleared before the plain
                                // left key is drawn.
                                if (leftKey.animIndex == 1 || phaseTicks == 0) {
                                    frameGraphics.setColor(0);
                                    frameGraphics.setClip(136, 198, 40, 22);
                                    frameGraphics.fillRect(136, 198, 40, 22);
                                    leftKey.frames.paintAFrame(frameGraphics, 3, 0, uiActors[5].x >> 8, uiActors[5].y >> 8, 0, 0, 0);
                                    leftKey.setAnim(0);
                                    leftKey.draw(frameGraphics);
                                }
                                frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                                rightKey.draw(frameGraphics);
                            }
                        }
                        // tick is phaseTicks % 10, so messages repaint on even ticks, or on every
                        // tick of a re-show frame.
                        if ((tick & 1) == 0 || stateEntered)
                            BattleView.drawMessages(frameGraphics);
                        BattleView.clearFinishedHighlight();
                        // drawClock gets true on most frames. It gets false on every 40th tick, in
                        // phase 5 and on re-show frames, and those cases are skipped while a phase
                        // change is queued.
                        if (phase != 1 || sequenceVars[0] < 0) {
                            if (tick != 0 && phase != 5 && !stateEntered) {
                                BattleView.drawClock(frameGraphics, true);
                            } else if (nextPhase < 0) {
                                if (phase != 5 && !stateEntered)
                                    BattleView.drawClock(frameGraphics, phaseTicks % 40 != 0);
                                else
                                    BattleView.drawClock(frameGraphics, false);
                            }
                            if (nextPhase < 0)
                                BattleView.drawGoldBar(frameGraphics, phase == 6);
                            if (phase == 0)
                                GameLogic.drawStatusEffectMarker(frameGraphics);
                        }
                        if (phase == 13) {
                            if (Unit.collectedCount > 0) {
                                GameLogic.drawDialog(frameGraphics, false, 0x4c, false);
                                GameLogic.drawDialog(frameGraphics, true, 0x4c, false);
                            } else {
                                GameLogic.drawDialog(frameGraphics, false, 143, false);
                            }
                            Unit.nameScrollTime = 0L;
                        } else
                        if (phase == 11 || phase == 12 || phase == 14 || phase == 7 && GameData.targetUnit != -1 || Unit.idleTime != 0L && GameData.targetUnit != -1 && phase != 16 && phase != 17) {
                            if (phase == 0 && uiActors[2].animIndex != 3) {
                                Unit.nameScrollTime = 0L;
                            } else {
                                GameLogic.drawDialog(frameGraphics, false, 143, phase == 0);
                            }
                        }
                        // In the building wheel the top row shows the item's duration, as minutes
                        // * 60 given to formatClock, on the left. When the cost is positive, it
                        // also shows "-cost$" right-aligned (anchor 24) at x 173.
                        if (GameData.targetEntity != -1 && phase == 3) {
                            frameGraphics.setClip(0, 20, 0xb0, 176);
                            int entryId;
                            int itemId = BattleView.readItemByte(entryId = GameData.targetIndices[selectedSlot], 5);
                            int minutes;
                            if ((minutes = BattleView.findItemSlot(BattleView.readItemByte(entryId, 5), 2)) > 0) {
                                GameLogic.drawFramedRect(frameGraphics, 0, 22, 88, 15, 0xc7c8f0, 0xffffff, 0);
                                fontSprite.drawText(frameGraphics, BattleView.formatClock(minutes * 60L, false), 3, 24, 20, 1);
                            }
                            int itemOffset = GameData.slotOffsets[BattleView.findItemSlot(itemId, -1)];
                            int cost;
                            if ((cost = BattleView.applyStats(units[0], GameData.slotData, itemOffset + 6, false, true)) > 0) {
                                GameLogic.drawFramedRect(frameGraphics, 88, 22, 88, 15, 0xffdd9b, 0xffffff, 0);
                                fontSprite.drawText(frameGraphics, (new StringBuffer()).append("-").append(BattleView.formatGold(cost)).append("$").toString(), 173, 24, 24, 1);
                            }
                        }
                    }
                }
                // This runs only while still in state 8. phaseTicks counts the frames spent in a
                // phase, and a queued nextPhase becomes phase with phaseTicks back at 0, which is
                // why many phases treat phaseTicks 0 as their first frame.
                if (gameState == 8) {
                    phaseTicks++;
                    if (nextPhase >= 0) {
                        phase = nextPhase;
                        nextPhase = -1;
                        phaseTicks = 0;
                    }
                }
                break;
            }

            // Travel map. subState -1 clears the screen, and -2 loads the map sprite and starts
            // zone selection (phase 30) on the current place's zone. In phase 30 subState is the
            // zone under the cursor, in phase 31 that zone's place list is open, and values of -3
            // or below show a refusal message.
            case 15: {
                Sprite menuSprite = uiActors[7];
                Sprite cursor = uiActors[2];
                if (stateEntered) {
                    BattleView.drawTopBar(frameGraphics, true, true);
                    int animation = menuSprite.animIndex;
                    BattleView.drawClock(frameGraphics, false);
                    menuSprite.setAnim(animation);
                    menuSprite.draw(frameGraphics);
                }
                if (subState == -1) {
                    frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                    frameGraphics.setColor(0);
                    frameGraphics.fillRect(0, 0, 0xb0, 0xdc);
                    subState = -2;
                    BattleView.drawTopBar(frameGraphics, false, true);
                }
                if (subState == -2) {
                    GameWorld.releaseResources();
                    GameData.bufferImage = null;
                    GameData.bufferGraphics = null;
                    // period chooses which palette of the map sprite is cached: 0 at night, 3 in
                    // the evening, 2 in the afternoon and 1 otherwise.
                    int period = 1;
                    if (BattleView.isNight())
                        period = 0;
                    else if (BattleView.isEvening())
                        period = 3;
                    else
                    if (BattleView.isAfternoon())
                        period = 2;
                    GLoftMMN.openPack("/1");
                    MenuRenderer.loadSprite(0, uiSprites, 5, false, true, 4, true);
                    uiSprites[5].cache(period, 0, -1, -1, 0);
                    GLoftMMN.closePack();
                    subState = Unit.placeZones[currentPlace];
                    phase = 30;
                    BattleView.drawTopBar(frameGraphics, true, true);
                    BattleView.drawClock(frameGraphics, false);
                    menuSprite.setAnim(32);
                    menuSprite.x = 88 << 8;
                    menuSprite.y = 110 << 8;
                    cursor.animIndex = -1;
                } else
                if (subState <= -3) {
                    GameLogic.drawMessageBox(frameGraphics);
                    if (actionPressed) {
                        GLoftMMN.playSound(3);
                        phase = 30;
                        // A refusal stores the zone as -zone - 3, and this line restores it. Zone
                        // 2 becomes -5, and -(-5) - 3 gives 2 back; zone 0 becomes -3.
                        subState = -subState - 3;
                    }
                } else {
                    // The title text is 783 plus the zone.
                    menuParams[2] = 783 + subState;
                    // The right soft key leaves the map and reloads the current place in phase 20
                    // of state 8.
                    if (keyStates[13] < 0) {
                        GLoftMMN.playSound(3);
                        MenuRenderer.setScreenState(8);
                        phase = 20;
                        restartOnQuit = true;
                        phaseTime = 0;
                    }
                    if (phase == 31) {
                        MenuRenderer.updateMenuSelection(false);
                        MenuRenderer.drawMenuPanel(frameGraphics, false, true);
                        if (actionPressed || keyStates[14] < 0)
                            if (menuParams[0] == menuParams[1] - 1)
                                phase = 30;
                            else {
                                int placeId = menuRowTextIds[menuParams[0]] - 141;
                                if (Unit.placeOpen[placeId] == 0) {
                                    GameLogic.queueMessageById(0x362);
                                    subState *= -1;
                                    subState -= 3;
                                } else {
                                    // Travel time comes from zoneTravelMinutes, with seven entries
                                    // per zone row indexed [from * 7 + to], read unsigned. It is
                                    // added to game time as travel * 1000 ms, so a value of 45
                                    // adds 45000 ms.
                                    int travel = 0xff & Unit.zoneTravelMinutes[Unit.placeZones[currentPlace] * 7 + subState];
                                    GameData.gameTime += travel * 60L * 1000L / 60L;
                                    BattleView.drawClock(null, true);
                                    currentPlace = placeId;
                                    MenuRenderer.setScreenState(8);
                                    phase = 20;
                                    phaseTime = 0;
                                }
                            }
                    } else
                    if (phase == 30) {
                        menuSprite.draw(frameGraphics);
                        boolean left = keyStates[3] < 0;
                        boolean right = keyStates[4] < 0;
                        boolean up = keyStates[1] < 0;
                        boolean down = keyStates[2] < 0;
                        // Neighbouring zone for left, right, up and down, four entries per zone.
                        byte[] neighbours = {
                                6, 1, 3, 3, 0, 2, 0, 4, 1, 5,
                                1, 5, 0, 4, 0, 0, 3, 5, 1, 0,
                                4, 6, 2, 0, 5, 0, 2, 0
                        };
                        int previous;
                        // Example: in zone 0, left goes to 6, right to 1, and up and down both to
                        // 3. A changed zone restarts the cursor animation.
                        int zone = previous = subState;
                        if (left)
                            zone = neighbours[subState * 4];
                        else if (right)
                            zone = neighbours[subState * 4 + 1];
                        else if (up)
                            zone = neighbours[subState * 4 + 2];
                        else if (down)
                            zone = neighbours[subState * 4 + 3];
                        if (zone != previous) {
                            cursor.animIndex = -1;
                            subState = zone;
                        }
                        int count = 0;
                        // Two passes over the places in displayOrder. The first counts this zone's
                        // known places (placeKnown 1) and sizes the menu; the second writes their
                        // row texts (141 + id) and icons. Icon 7 marks place progress[24] while
                        // progress[25] isn't -1, and icon 25 marks a closed place and overrides
                        // it. Text 400 goes in the row after the places.
                        for (int pass = 0; pass < 2; pass++) {
                            for (int i = 0; i < Unit.placeZones.length; i++) {
                                byte placeId = Unit.displayOrder[i];
                                if (Unit.placeZones[placeId] == subState && Unit.placeKnown[placeId] == 1) {
                                    if (pass == 1) {
                                        menuRowTextIds[count] = 141 + placeId;
                                        if (GameData.progress[25] != -1 && placeId == GameData.progress[24])
                                            menuRowIcons[count] = 7;
                                        if (Unit.placeOpen[placeId] == 0)
                                            menuRowIcons[count] = 25;
                                    }
                                    count++;
                                }
                            }

                            if (pass == 0) {
                                MenuRenderer.initMenuItems(count, 0, true);
                                menuRowTextIds[count] = 400;
                                count = 0;
                            }
                        }

                        menuParams[3] = 401;
                        menuParams[5] = -1;
                        // Fire or the left soft key opens the list only on a frame with no
                        // direction released.
                        if ((actionPressed || keyStates[14] < 0) && !left && !up && !right && !down)
                            phase = 31;
                        MenuRenderer.drawMenuPanel(frameGraphics, true, true);
                        byte currentZone = Unit.placeZones[currentPlace];
                        int targetZone = subState;
                        int travel;
                        // The box with the travel time is shown only when the chosen zone costs
                        // time from the current one.
                        if ((travel = 0xff & Unit.zoneTravelMinutes[currentZone * 7 + targetZone]) > 0) {
                            GameLogic.drawFramedRect(frameGraphics, 88, 177, 88, 15, 0xc7c8f0, 0xffffff, 0);
                            fontSprite.drawText(frameGraphics, BattleView.formatClock(travel * 60L, false), 91, 179, 20, 1);
                        }
                    }
                }
                frameGraphics.setClip(0, 0, 0xb0, 0xdc);
                if (cursor.animIndex == -1)
                    cursor.setAnim(2);
                // Leaving the map frees its sprite slot and image and asks for a garbage
                // collection.
                if (gameState != 15) {
                    uiSprites[5] = null;
                    currentImage = null;
                    System.gc();
                }
                phaseTicks++;
                return;
            }

            case 16:
                ScreenUpdater.updateMainFlow();
                return;

            case 17:
                ScreenUpdater.updateNameEntry();
                return;

            case 18:
                ScreenUpdater.updateShopFlow();
                return;

            // Option menu 28. When it reports done, screen state 6 follows with subState -1.
            case 19:
                if (MenuRenderer.handleOptionMenu(28, 2)) {
                    MenuRenderer.setScreenState(6);
                    subState = -1;
                    return;
                }
                break;

            case 20:
                ScreenUpdater.runIntroScroll();
                return;

            case 21:
                ScreenUpdater.runTipScreen();
                return;

            case 23: {
                Graphics graphics;
                (graphics = frameGraphics).setClip(0, 0, 0xb0, 0xdc);
                // While a link confirmation is open, the box is drawn over the page and the rest
                // of the frame is skipped, except on a re-show frame, when the page repaints as
                // well.
                if (MenuRenderer.linkConfirmOpen) {
                    GameLogic.openConfirmBox(GLoftMMN.getString(40), (byte) -56);
                    MenuRenderer.drawConfirmBox(graphics);
                    if (!stateEntered)
                        return;
                }
                boolean runOnce = true;
                boolean hasOptions = false;
                switch (phase) {
                    // Loads the links menu one step per frame. stateEntered frees the buffer and
                    // images and restarts at step 0. Step 1 shows entry 1 of /1, step 2 creates a
                    // 176 by 220 buffer and the backdrop from /21, steps 3 to 6 read the nine
                    // images, and step 6 also reads the link properties and moves on to phase 71.
                    case 69:
                        if (stateEntered) {
                            GameData.bufferImage = null;
                            GameData.bufferGraphics = null;
                            menuImages = null;
                            GLoftMMN.closePack();
                            subState = 0;
                        }
                        switch (subState) {
                            case 1: {
                                GLoftMMN.openPack("/1");
                                byte[] data = GLoftMMN.readEntry(1);
                                GLoftMMN.closePack();
                                currentImage = Image.createImage(data, 0, data.length);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 0xb0, 0xdc);
                                graphics.drawImage(currentImage, 0, 0, 20);
                                break;
                            }

                            case 2:
                                GameData.bufferImage = Image.createImage(0xb0, 0xdc);
                                GameData.bufferGraphics = GameData.bufferImage.getGraphics();
                                GLoftMMN.openPack("/21");
                                loadSprite(0, sprites, 0, true, true, -1, false);
                                backdrop = sprites[0];
                                break;

                            case 3:
                                menuImages = new Image[9];
                                menuImages[0] = GLoftMMN.getImage(1);
                                break;

                            case 4:
                                menuImages[1] = GLoftMMN.getImage(2);
                                break;

                            case 5:
                                menuImages[2] = GLoftMMN.getImage(3);
                                break;

                            case 6: {
                                menuImages[3] = GLoftMMN.getImage(4);
                                menuImages[4] = GLoftMMN.getImage(5);
                                menuImages[5] = GLoftMMN.getImage(6);
                                menuImages[6] = GLoftMMN.getImage(7);
                                menuImages[7] = GLoftMMN.getImage(8);
                                menuImages[8] = GLoftMMN.getImage(9);
                                GLoftMMN.closePack();
                                urlProperties = new String[7];
                                urlProperties[0] = GLoftMMN.instance.getAppProperty("URL-MDPL");
                                urlProperties[1] = GLoftMMN.instance.getAppProperty("URL-NYN");
                                urlProperties[2] = GLoftMMN.instance.getAppProperty("URL-LMNS");
                                urlProperties[3] = GLoftMMN.instance.getAppProperty("URL-WH");
                                urlProperties[4] = GLoftMMN.instance.getAppProperty("URL-BS");
                                urlProperties[5] = GLoftMMN.instance.getAppProperty("URL-SIMULATIONS");
                                urlProperties[6] = GLoftMMN.instance.getAppProperty("URL-OPERATOR");
                                // Entries 0 to 2 count as pages unless set to DEL, and any entry
                                // that is blank or NO becomes null. A DEL in entries 0 to 2 is
                                // kept, because the page logic below skips pages holding it, while
                                // a null help page is still shown, just without its link.
                                for (int i = 0; i < 7; i++) {
                                    if (i >= 0 && i <= 2 && urlProperties[i] != null && urlProperties[i].trim().toUpperCase().compareTo("DEL") != 0)
                                        activeUrlCount++;
                                    if (urlProperties[i] != null && urlProperties[i].trim().length() == 0 || urlProperties[i] != null && urlProperties[i].trim().toUpperCase().compareTo("NO") == 0)
                                        urlProperties[i] = null;
                                }

                                // Entries 3 to 6 set to DEL are dropped as well. The rest are
                                // counted into optionCount and packed in order into optionUrls.
                                for (int i = 3; i < 7; i++) {
                                    if (urlProperties[i] != null && urlProperties[i].trim().toUpperCase().compareTo("DEL") == 0)
                                        urlProperties[i] = null;
                                    if (i >= 3 && i <= 6 && urlProperties[i] != null) {
                                        hasOptions = true;
                                        optionCount++;
                                    }
                                }

                                optionUrls = new String[optionCount];
                                int next = 0;
                                for (int i = 3; i < 7; i++)
                                    if (urlProperties[i] != null)
                                        optionUrls[next++] = urlProperties[i];

                                // The options page counts as one more page when any option link is
                                // left.
                                if (hasOptions)
                                    activeUrlCount++;
                                phase = 71;
                                subState = -1;
                                stateEntered = true;
                                redrawNeeded = true;
                                break;
                            }

                            default:
                                break;
                        }
                        // Loading bar grows with each step.
                        graphics.setClip(0, 0, (170 * subState) / 5, 220);
                        // The clip width is 170 * subState / 5, so step 1 shows 34 pixels of the
                        // 2-pixel red line at y 195 and step 5 shows 170.
                        graphics.setColor(0xff0000);
                        graphics.fillRect(5, 195, 0xb0, 2);
                        subState++;
                        break;

                    // Frees every links-menu resource, reloads entry 1 of /0 as the current image
                    // and returns to screen state 6.
                    case 70: {
                        for (int i = 0; i < urlProperties.length; i++)
                            urlProperties[i] = null;

                        urlProperties = null;
                        for (int i = 0; i < menuImages.length; i++)
                            menuImages[i] = null;

                        menuImages = null;
                        GameData.bufferImage = null;
                        GameData.bufferGraphics = null;
                        currentImage = null;
                        sprites[0] = null;
                        backdrop = null;
                        GLoftMMN.openPack("/0");
                        byte[] data = GLoftMMN.readEntry(1);
                        currentImage = Image.createImage(data, 0, data.length);
                        MenuRenderer.setScreenState(6);
                        subState = -1;
                        break;
                    }

                    // subState is the page shown: 0 to 2 are help pages and 3 is the options page.
                    case 71: {
                        boolean left = keyStates[3] < 0;
                        boolean right = keyStates[4] < 0;
                        boolean up = keyStates[1] < 0;
                        boolean down = keyStates[2] < 0;
                        // A re-show repaints the page from scratch.
                        if (stateEntered) {
                            redrawNeeded = true;
                            stateEntered = false;
                        }
                        switch (subState) {
                            case 3:
                                if (redrawNeeded) {
                                    drawMenuOptions(urlProperties[subState] != null, urlProperties[subState + 1] != null, urlProperties[subState + 2] != null, urlProperties[subState + 3] != null);
                                    redrawNeeded = false;
                                }
                                graphics.drawImage(GameData.bufferImage, 0, 0, 20);
                                break;

                            default:
                                // The skip loop runs once per frame. Going forward, it passes over
                                // help pages holding DEL and over an options page whose four links
                                // are all null, wrapping from 4 to 0.
                                for (; runOnce; runOnce = false) {
                                    boolean skipped;
                                    do {
                                        skipped = false;
                                        if (subState >= 4)
                                            subState = 0;
                                        if (subState == 3 && urlProperties[subState] == null && subState == 3 && urlProperties[subState + 1] == null && subState == 3
                                                && urlProperties[subState + 2] == null && subState == 3 && urlProperties[subState + 3] == null) {
                                            subState++;
                                            skipped = true;
                                        }
                                        if (subState != 3 && urlProperties[subState] != null
                                                && urlProperties[subState].trim().toUpperCase().compareTo("DEL") == 0) {
                                            subState++;
                                            skipped = true;
                                        }
                                    } while (skipped);
                                }
                                // Reaching page 3 here only settles subState; the case-3 branch
                                // draws that page on the next frame.
                                if (subState != 3) {
                                    if (redrawNeeded) {
                                        drawHelpPanel(subState, urlProperties[subState] != null);
                                        redrawNeeded = false;
                                    }
                                    graphics.drawImage(GameData.bufferImage, 0, 0, 20);
                                    // The blinking hint, string 16, appears only on help pages
                                    // that have a link.
                                    if (urlProperties[subState] != null) {
                                        drawPopupText(16, 88, 110, 3);
                                    }
                                    break;
                                }
                                subState = 3;
                                break;
                        }
                        if (activeUrlCount > 1)
                            drawPageArrows();
                        // Up and down move the options cursor and wrap over optionCount rows; with
                        // 3 options, down from row 2 goes back to 0.
                        if (down && subState == 3) {
                            System.out.println("DOWN");
                            selectedIndex++;
                            if (selectedIndex > optionCount - 1)
                                selectedIndex = 0;
                            System.out.println(optionUrls[selectedIndex] + "   " + optionCount);
                            menuCursorY = 52 + 35 * selectedIndex;
                            redrawNeeded = true;
                        }
                        if (up && subState == 3) {
                            System.out.println("UP");
                            selectedIndex--;
                            if (selectedIndex < 0)
                                selectedIndex = optionCount - 1;
                            System.out.println(optionUrls[selectedIndex] + "   " + optionCount);
                            menuCursorY = 52 + 35 * selectedIndex;
                            redrawNeeded = true;
                        }
                        // Left steps back with the same skipping rules, wrapping from -1 to 3.
                        if (left) {
                            subState--;
                            boolean skipped;
                            do {
                                skipped = false;
                                if (subState < 0)
                                    subState = 3;
                                if (subState != 3 && urlProperties[subState] != null && urlProperties[subState].trim().toUpperCase().compareTo("DEL") == 0) {
                                    skipped = true;
                                    subState--;
                                }
                                if (subState == 3 && urlProperties[subState] == null && subState == 3 && urlProperties[subState + 1] == null && subState == 3
                                        && urlProperties[subState + 2] == null && subState == 3 && urlProperties[subState + 3] == null) {
                                    subState--;
                                    skipped = true;
                                }
                            } while (skipped);
                            redrawNeeded = true;
                        }
                        if (right) {
                            subState++;
                            boolean skipped;
                            do {
                                skipped = false;
                                if (subState >= 4)
                                    subState = 0;
                                if (subState == 3 && urlProperties[subState] == null && subState == 3 && urlProperties[subState + 1] == null && subState == 3
                                        && urlProperties[subState + 2] == null && subState == 3 && urlProperties[subState + 3] == null) {
                                    subState++;
                                    skipped = true;
                                }
                                if (subState != 3 && urlProperties[subState] != null && urlProperties[subState].trim().toUpperCase().compareTo("DEL") == 0) {
                                    subState++;
                                    skipped = true;
                                }
                            } while (skipped);
                            redrawNeeded = true;
                        }
                        // Fire or the left soft key asks to confirm a link on the options page, or
                        // on a help page whose entry isn't null. chosenLinkIndex gets the page,
                        // and subState goes back to 0.
                        if (actionPressed || keyStates[14] < 0) {
                            if (subState == 3) {
                                MenuRenderer.linkConfirmOpen = true;
                                MenuRenderer.chosenLinkIndex = subState;
                                subState = 0;
                            } else if (urlProperties[subState] != null) {
                                MenuRenderer.linkConfirmOpen = true;
                                MenuRenderer.chosenLinkIndex = subState;
                                subState = 0;
                            }
                        }
                        // The right soft key closes the links menu through phase 70.
                        if (keyStates[13] < 0)
                            phase = 70;
                        break;
                    }

                    default:
                        break;
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * The platform calls this when the canvas is hidden. Frames stop, held keys are dropped so
     * none stay stuck, and sounds stop in the world state.
     */
    public final void hideNotify() {
        paused = true;
        clearKeyStates();
        if (gameState == 8)
            GLoftMMN.stopSounds();
    }

    /**
     * run() also calls this after a long stall. stateEntered forces a full repaint and, in free
     * movement, opens the pause menu. Resetting lastFrameTime keeps the time spent away out of the
     * next frameDelta, so the game clock does not jump.
     */
    public final void showNotify() {
        stateEntered = true;
        paused = false;
        justShown = true;
        lastFrameTime = System.currentTimeMillis();
        if (gameState == 5 || gameState == 6) {
            GLoftMMN.stopSounds();
            GLoftMMN.playSound(5);
        }
    }

    /**
     * A negative gameState makes run() leave its loop and destroy the app.
     */
    static void resetState() {
        gameState = -1;
    }

    /**
     * Each pass repaints synchronously and then yields until 66 ms have passed since the frame
     * began, about 15 frames a second.
     */
    public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        canvasReady = true;
        do {
            if (gameState < 0)
                break;
            long loopStart = System.currentTimeMillis();
            lastFrameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            long elapsed;
            // A frame that took a second or more, or a clock that went backwards, skips the wait.
            if ((elapsed = System.currentTimeMillis() - lastFrameStart) < 1000L && elapsed >= 0L)
                while (System.currentTimeMillis() - lastFrameStart < 66L)
                    Thread.yield();
            // A long stall is treated like the canvas coming back into view.
            if (System.currentTimeMillis() - loopStart > 800L && (gameState == 8 || gameState == 6 || gameState == 5 || Unit.confirmText != null || gameState == 17) && phase != 20)
                showNotify();
        } while (true);
        // Reached once gameState goes negative, through resetState or exitToUrl.
        GLoftMMN.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(0, 0, 176, 1);
        renderFrame(graphics);
    }

    /**
     * Frames are skipped until run() has started and while the canvas is hidden. frameDelta is the
     * real time in ms since the last frame. After updateState the key counts age, and stateEntered
     * and justShown are cleared, so both last a single frame.
     */
    private void renderFrame(Graphics graphics) {
        if (!canvasReady)
            return;
        if (paused)
            return;
        frameNow = System.currentTimeMillis();
        frameDelta = frameNow - lastFrameTime;
        lastFrameTime = frameNow;
        frameCounter++;
        try {
            activeGraphics = graphics;
            frameGraphics = graphics;
            screenGraphics = graphics;
            updateState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateKeyStates();
        GLoftMMN.updateSounds();
        stateEntered = false;
        justShown = false;
    }

    /**
     * A key already counted as held is ignored, so a repeated press event can't restart its count.
     * A key released but not yet read (negative) starts again at 1.
     */
    protected final void keyPressed(int keyCode) {
        byte index = keyToIndex(keyCode);
        if (keyHeldTicks[index] > 0)
            return;
        if (keyHeldTicks[index] < 0)
            keyHeldTicks[index] = 0;
        if (keyHeldTicks[index] < 126)
            keyHeldTicks[index]++;
    }

    /**
     * Negating the count marks a release for the next frame and keeps how long the key was held,
     * so a key held 4 frames reads -4. lastKeyIndex is set only for a tap released before any
     * frame aged it.
     */
    protected final void keyReleased(int keyCode) {
        byte index;
        if (keyHeldTicks[index = keyToIndex(keyCode)] > 0) {
            if (keyHeldTicks[index] == 1)
                lastKeyIndex = index;
            keyHeldTicks[index] *= -1;
        }
    }

    // Maps soft keys, game actions and number keys to slots: 1 up, 2 down, 3 left, 4 right, 5 fire, 13 right soft, 14 left soft.
    private static byte keyToIndex(int keyCode) {
        // Codes -6, -7 and 53 are matched before the absolute value is taken. After that, codes 1
        // to 5 set keyIsAction. Digits 2, 4, 6 and 8 share the arrow slots; 1, 3, 7 and 9 get
        // slots 7 to 10, 0 gets slot 6, * slot 11 and # slot 12. Any other code goes to slot 0.
        keyIsAction = false;
        if (keyCode == -6)
            return 0xe;
        if (keyCode == -7)
            return 0xd;
        if (keyCode == 53)
            return 5;
        int code;
        if ((code = Math.abs(keyCode)) == 1) {
            keyIsAction = true;
            return 1;
        }
        if (code == 3) {
            keyIsAction = true;
            return 3;
        }
        if (code == 4) {
            keyIsAction = true;
            return 4;
        }
        if (code == 2) {
            keyIsAction = true;
            return 2;
        }
        if (code == 5) {
            keyIsAction = true;
            return 5;
        }
        if (code == 35)
            return 12;
        if (code == 42)
            return 11;
        if (code == 48)
            return 6;
        if (code == 49)
            return 7;
        if (code == 50)
            return 1;
        if (code == 51)
            return 8;
        if (code == 52)
            return 3;
        if (code == 54)
            return 4;
        if (code == 55)
            return 9;
        if (code == 56)
            return 2;
        if (code == 57)
            return 0xa;
        return 0;
    }

    // Positive counts mean held for that many frames, negative means released this frame.
    private static void updateKeyStates() {
        // Copies the counts into keyStates for this frame, then ages them: released (negative)
        // slots go back to 0 and held ones count up to 126. Soft keys 13 and 14 are negated right
        // after counting, so a soft-key press reads positive for one frame and negative the next,
        // as if released, even while still held.
        for (int i = 0; i < 15; i++) {
            keyStates[i] = keyHeldTicks[i];
            if (i == 5) {
                actionPressed = false;
                // Fire reads 1 on the first frame of a press, or -1 for a tap pressed and released
                // between two frames, so each press fires once.
                if (keyHeldTicks[i] == 1 || keyHeldTicks[i] == -1)
                    actionPressed = true;
            }
            if (keyHeldTicks[i] != 0)
                if (keyHeldTicks[i] < 0) {
                    keyHeldTicks[i] = 0;
                } else if (keyHeldTicks[i] < 126) {
                    keyHeldTicks[i]++;
                    if (i >= 13)
                        keyHeldTicks[i] *= -1;
                }
        }

    }

    /**
     * Zeroes both arrays, so no press or release survives into the next frame.
     */
    static void clearKeyStates() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
            keyHeldTicks[i] = 0;
        }

    }

    /**
     * Screen size in pixels. Many draw calls use the same 176 by 220 as fixed numbers (0xb0,
     * 0xdc).
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    static boolean exitUrlPending;
    static String exitUrl;
    /**
     * Top-level screen that updateState dispatches on; a negative value ends the run loop.
     */
    static int gameState;
    /**
     * Step counter or choice within a state or phase, with a meaning local to each one.
     */
    static int subState;
    /**
     * True for one frame after showNotify, or when code asks for a full repaint; renderFrame
     * clears it after each frame.
     */
    static boolean stateEntered;
    static boolean justShown;
    static byte forcedTripPlace = -1;
    static Sprite[] actors;
    static FrameSet[] sprites;
    static FrameSet[][] spriteGrid;
    static byte[][] moduleParts;
    static byte[][] modulesPerStyle;
    static Unit[] units;
    static Sprite[] playerActionOverlay;
    static FrameSet[] uiSprites;
    static Sprite[] uiActors;
    static byte lastActionReward;
    static byte actionUseCount;
    /**
     * World sub-state that both phase switches read; -1 after a quit with restart.
     */
    static byte phase;
    /**
     * -1 when no phase is queued. A queued phase is applied at the end of a world frame.
     */
    static byte nextPhase;
    static byte cameraReturnPhase = -1;
    static byte selectedSlot;
    static int panelRowCount;
    static int selectionDepth;
    /**
     * Slots chosen at each wheel level, up to three deep; selectionDepth is how many have been
     * pushed.
     */
    static byte[] selectionStack = {-1, -1, -1};
    static int cameraTargetX = -1;
    static int cameraTargetY = -1;
    static int currentPlace = 0;
    static int shopEntryPlace = -1;
    static boolean freeMemoryOnLoad = true;
    /**
     * Frames spent in the current phase, reset to 0 when nextPhase is applied.
     */
    static int phaseTicks;
    /**
     * Milliseconds of a wipe in phases 18 and 19. In phase 20 it is a flag: 0 sets up loading and
     * 1 runs the load steps.
     */
    static int phaseTime;
    static FrameSet fontSprite;
    /**
     * Index 0 holds a queued building entity (-1 for none) and 1 its slot. A non-zero 3 stops the
     * clock, and a positive 4 is an animation forced on the player that also locks movement. Index
     * 5 is the step count of a scripted sequence and 6 the step reached.
     */
    static int[] sequenceVars = {-1, -1, 1, 0, 0, 0, 0};
    static boolean recruitJoined = false;
    static boolean partyFullNotice = false;
    static Image currentImage;
    /**
     * String ids of up to 16 menu rows. Place rows use 141 + place id, so subtracting 141 gives
     * the place back.
     */
    static int[] menuRowTextIds = new int[16];
    static int[] menuRowIcons = new int[16];
    static String[] menuRowSuffixes = new String[16];
    /**
     * Index 0 is read as the highlighted row, and 2 and 3 receive title string ids.
     */
    static int[] menuParams = new int[7];
    static int[] shownStatIds = null;
    static int[] unitColors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    /**
     * 1 while a scripted sequence steps forward, 2 once it has finished.
     */
    static int sequenceState;
    /**
     * Chooses between destroying the app (false) and starting over from loading (true) when phase
     * 82 quits.
     */
    static boolean restartOnQuit;
    /**
     * Raised by a quit with restart. The loading state then skips the splash and clears this flag
     * at its last step.
     */
    static boolean restarting;
    static boolean slotChanged;
    static int[] ownedStyleList = new int[32];
    static int ownedStyleCount;
    static int[] itemList = new int[64];
    static int[] savedPlayerPosition = new int[2];
    static String playerName;
    static String typedName;
    static byte extrasVisited;
    static byte difficultyLevel = 2;
    static boolean difficultyPromptDue;
    static byte[] tileKindTable = {
            12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4,
            28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5,
            30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1,
            23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1
    };
    static boolean rosterEmpty;
    static boolean nameEntryStarted;
    static boolean worldReloaded;
    static boolean fullReload;
    static boolean loading;
    static byte menuState;
    static int returnMap;
    static Object saveHandle;
    static Graphics screenGraphics;
    static boolean soundMuted;
    static byte[] saveRecord = null;
    static byte vibrateLevel = 0;
    static Graphics frameGraphics = null;
    static Graphics activeGraphics = null;
    private long lastFrameStart;
    /**
     * Key state per slot for the current frame: a positive value counts held frames, a negative
     * value means released this frame, and 0 means idle.
     */
    static byte[] keyStates;
    /**
     * Written by the key callbacks and aged by updateKeyStates. The cap at 126 keeps the count
     * within a byte.
     */
    static byte[] keyHeldTicks;
    /**
     * True while the canvas is hidden; renderFrame draws nothing and run() skips repainting.
     */
    static boolean paused = false;
    static long frameNow;
    private boolean canvasReady = false;
    /**
     * Incremented once per frame by renderFrame and once more on each drawPopupText call.
     */
    static long frameCounter = 0L;
    /**
     * Real milliseconds between the last two frames; drives game time, idle time and wipes.
     */
    static long frameDelta = 0L;
    private static long lastFrameTime = 0L;
    static int lastKeyIndex;
    /**
     * Fire state for this frame, computed from slot 5 by updateKeyStates.
     */
    static boolean actionPressed;
    static boolean keyIsAction;
    static int[] screenVars = new int[21];
    static byte[] roomTileStyles = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    static int[] wallStyles = {41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            43, 10, 128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, 45,
            10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1, 47, 10, 1,
            1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1, 49, 10, 86, 10, 70, 81,
            85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1, 51, 10, 13, 13, 64, 80, 97,
            101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 53, 10, 13, 13, 64, 80, 97, 131, 136,
            146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 55, 10, 9, 9, 13, 64, 81, 96, 101, 131, 136,
            137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, 57, 10, 13, 13, 8, 64, 81, 98, 101, 136, 137, 147,
            160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1, 61, 10, 13, 4, 13, 64, 71, 81, 97, 101, 135, 136, 137, 145,
            146, 193, 194, 196, 197, 201, -1, -1, -1, 65, 10, 199, 12, 13, 64, 80, 97, 136, 137, 146, 160, 192, 194,
            196, 199, 201, -1, -1, -1, -1, -1, -1, 67, 10, 10, 10, 4, 13, 64, 71, 81, 82, 97, 147, 160, 192, 194, 196,
            200, -1, -1, -1, -1, -1, -1, 69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128, 136, 137, 146, 160, 194, 196, 197,
            200, 201, -1, -1, -1};
    static int[] floorStyles = {2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
            6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9, 81, 6, 9, 13, 81,
            97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100, 148, 194, 197, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136,
            144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136, 144, 148,
            160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197,
            -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197, -1, -1, -1,
            -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1, -1, -1, -1, -1, -1, -1,
            33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1, -1, -1, -1, -1};
}
