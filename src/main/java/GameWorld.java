/*
 * Loads a map in numbered steps, then keeps its collision grid, draws it and runs the player's
 * approach to objects and units. loadStageData fills the tile, level, palette and object tables
 * once. loadMapStep is then called repeatedly: each call runs the step held in GameData.loadStep
 * and draws a progress bar, and the call that runs the last step returns true, with entity
 * records, cell flags, frame caches and units ready. drawMap paints the static map layers into a
 * wrapping offscreen image and copies it to the 176×176 view at screen y 20. It then draws
 * animated objects, units and the player on top in depth order. The state lives in static fields
 * of GameData, GameCanvas and Unit, shared with the rest of the game, and positions are mostly 8.8
 * fixed point with 256 per tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static methods and no fields of its own; everything it reads and writes lives in
 * GameData, GameCanvas, Unit and GLoftMMN.
 */
final class GameWorld
{

    /**
     * Reads the map-independent tables from pack /8: border frames into frameSets[2], tile records
     * (entry 1), the level table (entry 3), 16 palette colours (entry 4) and the object table
     * (entry 5). loadMapStep indexes these tables from step 6 on, so they have to be in place
     * first. Any exception ends the load silently and keeps whatever was read so far.
     */
    static void loadStageData(boolean loading)
    {
        // 98 slots: 0 takes ground tiles (step 13), 1 overlay tiles (step 15), 2 the border frames
        // loaded just below, and 3 + kind the frames of object kind 0..89 (step 9).
        GameData.frameSets = new FrameSet[98];

        try
        {
            GLoftMMN.openPack("/8");

            MenuRenderer.loadSprite(0, GameData.frameSets, 2, false, false, -1, false);

            GLoftMMN.seekEntry(1);
            int i;
            // The count byte is multiplied by 30 records of 3 bytes. Each map variant has 15
            // ground records and then 15 overlay records of (module column, palette row, extra
            // byte). Step 6 sets rowOffset = variant * 90 to pick one block: for example variant 2
            // starts at byte 180 and its overlay records at 225.
            GameData.tileData = new byte[i = GLoftMMN.readByte() * 30 * 3];
            GLoftMMN.readBytes(GameData.tileData, 0, i);
            GLoftMMN.seekEntry(3);
            // Three bytes per map: start level, end level and variant, read back in step 6 as
            // levelTable[3*mapIndex .. +2].
            GameData.levelTable = new byte[GLoftMMN.readByte() * 3];
            GLoftMMN.readBytes(GameData.levelTable, 0, GameData.levelTable.length);

            GLoftMMN.seekEntry(4);
            // Slots 2..17 become opaque ARGB colours built from RGB triples; -16777216 is
            // 0xFF000000. For example 255, 128, 0 gives 0xFFFF8000. setHudPalette picks among
            // these slots by time of day.
            GameData.palette = new int[18];
            for (i = 2; i < 18; i++)
            {
                int red = GLoftMMN.readByte();
                int green = GLoftMMN.readByte();
                int blue = GLoftMMN.readByte();
                GameData.palette[i] = -16777216 | red << 16 | green << 8 | blue;
            }
            // Slots 0 and 1 are not colours. setHudPalette overwrites them with the shade and
            // night values and reads slot 1 back to choose the background colour.
            GameData.palette[0] = -1;
            GameData.palette[1] = -1;
            // loadObjectTable reads entry 5 of the pack opened above, so it has to run before the
            // pack is closed.
            loadObjectTable();
            // The pack is closed and garbage collection requested only when the flag is true; with
            // false, pack /8 stays open after this method returns.
            if (loading)
            {
                GLoftMMN.closePack();
                System.gc();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * With true, loads four frame sets from pack /10 into uiSprites and builds the fixed UI actors
     * in uiActors. With false, drops both arrays, the per-unit frame caches, the shared status
     * sprites and tempImage. Step 2 of loadMapStep calls it with false and step 19 with true, so
     * the UI actors are absent between those steps.
     */
    static void loadUiSprites(boolean loading)
    {
        if (loading)
        {
            // 20 slots; this method fills 0..12 and 17..19 and leaves 13..16 null. In this class,
            // 7 shows the loading picture, 17 the interaction effect, 18 the indicator placed by
            // placeIndicator and 19 the emote marker drawn by drawPlayer.
            GameCanvas.uiSprites = new FrameSet[6];
            GameCanvas.uiActors = new Sprite[20];
            GLoftMMN.openPack("/10");
            MenuRenderer.loadSprite(3, GameCanvas.uiSprites, 3, true, true, 1, true);
            MenuRenderer.loadSprite(0, GameCanvas.uiSprites, 0, true, true, 1, true);
            MenuRenderer.loadSprite(1, GameCanvas.uiSprites, 1, true, true, 1, false);
            MenuRenderer.loadSprite(2, GameCanvas.uiSprites, 2, true, true, 1, false);

            GLoftMMN.closePack();

            // Several actors share one of the four frame sets just loaded, while each keeps its
            // own position and animation.
            GameCanvas.uiActors[7] = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
            GameCanvas.uiActors[0] = new Sprite(GameCanvas.uiSprites[0], 0, 0, null);
            GameCanvas.uiActors[3] = new Sprite(GameCanvas.uiSprites[0], 0, 0, null);
            GameCanvas.uiActors[4] = new Sprite(GameCanvas.uiSprites[0], 0, 0, null);
            GameCanvas.uiActors[1] = new Sprite(GameCanvas.uiSprites[0], 0, 0, null);
            GameCanvas.uiActors[2] = new Sprite(GameCanvas.uiSprites[0], 0, 0, null);

            GameCanvas.uiActors[17] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
            // Actors 17 and 18 start with animIndex -1, with no animation chosen until a later
            // setAnim; updateInteraction does this for 17.
            GameCanvas.uiActors[17].animIndex = -1;
            GameCanvas.uiActors[18] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
            GameCanvas.uiActors[18].animIndex = -1;
            GameCanvas.uiActors[19] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);

            GameCanvas.uiActors[9] = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
            GameCanvas.uiActors[10] = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);

            GameCanvas.uiActors[5] = new Sprite(GameCanvas.uiSprites[3], 0, 0, null);
            // Actor 5 is passed as the last constructor argument. drawPlayer sets the same parent
            // link on the emote marker through marker.parent.
            GameCanvas.uiActors[6] = new Sprite(GameCanvas.uiSprites[3], 0, 0, GameCanvas.uiActors[5]);
            // 88, 110 is the middle of the 176×220 screen, the same point that step 0 gives actor
            // 7 as 22528, 28160 in 8.8.
            GameCanvas.uiActors[8] = new Sprite(GameCanvas.uiSprites[3], 88, 110, null);
            GameCanvas.uiActors[8].setAnim(8);
            GameCanvas.uiActors[11] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
            GameCanvas.uiActors[12] = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
        }
        else
        {
            // Release path: every actor and frame set slot is cleared before the arrays themselves
            // are dropped.
            for (int i = 0; i < GameCanvas.uiActors.length; i++)
            {
                GameCanvas.uiActors[i] = null;
            }

            for (int i = 0; i < GameCanvas.uiSprites.length; i++)
            {
                GameCanvas.uiSprites[i] = null;
            }
            // units, or single entries in it, may be null here. Only the cached frames are
            // dropped; the units stay.
            if (GameCanvas.units != null)
            {
                for (int i = 0; i < GameCanvas.units.length; i++)
                {
                    if (GameCanvas.units[i] != null)
                    {
                        GameCanvas.units[i].frameCache = null;
                        GameCanvas.units[i].flipCache = null;
                    }
                }
            }
            Unit.statusBubbleSprite = null;
            Unit.statusIconSprite = null;
            GameData.tempImage = null;
            GameCanvas.uiSprites = null;
            GameCanvas.uiActors = null;
        }
    }

    /**
     * Loads the bitmap font from pack /2, caches two palette rows of it, then builds charMap from
     * character code to frame. Entry 0 holds the frames and entry 1 lists the codes of the extra
     * glyphs, and both are read in full before the pack is closed.
     */
    static void loadFont()
    {
        GLoftMMN.openPack("/2");
        GameCanvas.fontSprite = new FrameSet();
        GameCanvas.fontSprite.load(GLoftMMN.readEntry(0), 0, 2, false);
        GLoftMMN.seekEntry(1);
        byte extraGlyphs[] = new byte[GLoftMMN.entrySizes[1]];
        GLoftMMN.readFully(extraGlyphs);
        GLoftMMN.closePack();
        // Both palette rows are cached before freeRaw, the same load, cache, freeRaw order that
        // steps 10, 14 and 16 use for map frames.
        GameCanvas.fontSprite.cache(1, 0, -1, -1, 0);
        GameCanvas.fontSprite.cache(0, 0, -1, -1, 1);
        GameCanvas.fontSprite.freeRaw();
        GameCanvas.fontSprite.charMap = new byte[256];
        // Letters map to frames 3..28 and digits to 29..38: 'C' (67) gives 5 and '7' (55) gives
        // 36. Codes that are never assigned stay 0.
        for (int j = 'A'; j <= 'Z'; j++)
        {
            GameCanvas.fontSprite.charMap[j] = (byte) ((j - 65) + 3);
        }

        for (int k = '0'; k <= '9'; k++)
        {
            GameCanvas.fontSprite.charMap[k] = (byte) ((k - 48) + 26 + 3);
        }

        // remaining glyphs are listed in the pack entry by character code
        for (int i = 0; i < extraGlyphs.length; i++)
        {
            // The & 0xff turns byte codes 128..255 into valid indices. The i-th listed code gets
            // frame 39 + i, so the first extra glyph is frame 39.
            GameCanvas.fontSprite.charMap[extraGlyphs[i] & 0xff] = (byte) (39 + i);
        }

        // This is written after the extra list, so code 209 maps to frame 2 even when that list
        // names it.
        GameCanvas.fontSprite.charMap[209] = 2;
        GameCanvas.fontSprite.setLineSpacing(2);
    }

    /**
     * Fills every row of the frame set with the same colour list from the given pack entry. The first
     * byte is the colour count and the second byte is skipped. Any read error is swallowed, leaving the
     * rows as far as they were filled.
     */
    private static void loadPalettes(int entry, FrameSet frameset)
    {
        try
        {
            GLoftMMN.seekEntry(entry);
            // From here on the parameter entry holds the colour count; the byte after it is read
            // and dropped.
            entry = GLoftMMN.readByte() >> 0;
            GLoftMMN.readByte();
            int rowCount = frameset.paletteCount;
            for (int row = 0; row < rowCount; row++)
            {
                frameset.palettes[row] = new int[entry];
                for (int col = 0; col < entry; col++)
                {
                    // Each colour is a 16-bit 1-5-5-5 value that toArgb turns into ARGB. Every row
                    // gets the same colours in its own new array.
                    frameset.palettes[row][col] = toArgb(GLoftMMN.readShort());
                }

            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops the collision data, entity sprites and per-entity tables of the current map. Frame
     * sets 3 and up are removed, while 0..2 keep their objects and only have release() called on
     * them. layer0 and layer1 are dropped here too.
     */
    static void releaseStage()
    {
        GameData.cellFlags = null;
        GameData.cellSlots = null;
        if (GameData.sprites != null)
        {
            for (int i = 0; i < GameData.sprites.length; i++)
            {
                GameData.sprites[i] = null;
            }

        }
        GameData.sprites = null;
        if (GameData.frameSets != null)
        {
            // The loop starts at 3 so the ground, overlay and border sets keep their slots.
            for (int j = 3; j < GameData.frameSets.length; j++)
            {
                GameData.frameSets[j] = null;
            }

            if (GameData.frameSets[0] != null)
            {
                GameData.frameSets[0].release();
            }
            if (GameData.frameSets[1] != null)
            {
                GameData.frameSets[1].release();
            }
            if (GameData.frameSets[2] != null)
            {
                GameData.frameSets[2].release();
            }
        }
        GameData.groundTileModules = null;
        GameData.groundTilePalettes = null;
        GameData.overlayTileModules = null;
        GameData.overlayTilePalettes = null;
        GameData.overlayTileLift = null;
        GameData.groundTileKinds = null;
        GameData.entityWidth = null;
        GameData.entityHeight = null;
        GameData.entityBounds = null;
        GameData.pathBuffer = null;
        GameData.entityData = null;
        GameData.cellFlags = null;
        GameData.cellSlots = null;
        GameData.layer0 = null;
        GameData.layer1 = null;
    }

    /* drops the frames of the loaded level, as loading step 3 does */
    static void unloadLevel()
    {
        releaseAllFrames();
    }

    /* drops the map stage and level data, as loading steps 4 and 5 do */
    static void releaseResources()
    {
        releaseStage();
        GameData.layer0 = null;
        GameData.layer1 = null;
        GameData.mapData = null;
        System.gc();
    }

    /* runs one loading step per call; returns true once the scene is ready */
    static boolean loadMapStep(Graphics g, int mapIndex)
    {
        // Each call made while fullReload is true restarts at step 0, so the flag has to be
        // cleared after that first call for the steps to advance.
        if (GameCanvas.fullReload)
        {
            GameData.loadStep = 0;
        }
        // The player unit, used by steps 8 and 12.
        Unit unit = GameCanvas.units[0];
        // Game state 18 loads with less work. It skips the title image, the escort check, the UI
        // sprite reload and the NPC setup, and step 22 leaves the current phase alone.
        boolean minimalLoad = GameCanvas.gameState == 18;
        // Steps 0..21 each end at the progress bar and increment loadStep. Step 22 returns true
        // without incrementing, so loadStep stays at 22 once the load is done.
        switch (GameData.loadStep)
        {
        case 0:
            // Music uses sound slot 5. A musicTrack above 0 means step 17 loaded a track there, so
            // it is freed before anything new is loaded.
            GLoftMMN.stopSounds();
            if (GameData.musicTrack > 0)
            {
                GLoftMMN.freeSound(5);
                GameData.musicTrack = -1;
                System.gc();
            }
            // A full reload first reopens pack /3 and rebuilds the font and the UI actors; the
            // drawing below reads uiActors[7].
            if (GameCanvas.fullReload)
            {
                GLoftMMN.openPack("/3", 0);
                System.gc();
                loadFont();
                loadUiSprites(true);
            }
            Unit.messageQueue.removeAllElements();
            if (GameCanvas.freeMemoryOnLoad)
            {
                GameData.offscreen = null;
                GameData.offscreenGraphics = null;
                System.gc();
            }
            // Clears the whole 176×220 screen to black before the loading picture.
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            // The image from pack /1 entry 1 is kept in currentImage only for the draw of actor 7
            // below and is released right after it.
            if (!minimalLoad)
            {
                GLoftMMN.openPack("/1");
                byte imageData[] = GLoftMMN.readEntry(1);
                GLoftMMN.closePack();
                GameCanvas.currentImage = Image.createImage(imageData, 0, imageData.length);
            }
            Sprite sprite;
            (sprite = GameCanvas.uiActors[7]).x = 22528;
            sprite.y = 28160;
            sprite.setAnim(47);
            sprite.draw(g);

            GameCanvas.currentImage = null;
            System.gc();
            break;
        case 1:
            // progress[26] holds the unit index of the escort. The allowed maps are 22, 34, 35 and
            // 23 once progress[0] is 30 or more, and 0, 1, 2 and 5 before that. On any other map
            // the escort is hidden, a leave message is queued, its state[2] is restored from
            // state[4] and the escort slot becomes -1.
            if (GameData.progress[26] > 0 && !minimalLoad)
            {
                if ((GameData.progress[0] >= 30) == true && mapIndex != 22 && mapIndex != 34 && mapIndex != 35 && mapIndex != 23
                        || (GameData.progress[0] >= 30) == false && mapIndex != 0 && mapIndex != 1 && mapIndex != 2 && mapIndex != 5)
                {
                    Unit escort = GameCanvas.units[GameData.progress[26]];
                    escort.visible = false;
                    GameLogic.queueMessage(GLoftMMN.getString(887) + GLoftMMN.getString(escort.stats[1]) + GLoftMMN.getString(888));
                    escort.state[2] = escort.state[4];
                    escort.state[3] = 0;
                    escort.state[4] = -1;
                    GameData.progress[26] = -1;
                }
            }
            // Both copies of the map index are set here. updateNpcStates compares lastSelectedMap
            // with the stored map of the follower and of kept units.
            GameData.progress[7] = (byte) mapIndex;
            GameData.lastSelectedMap = (byte) mapIndex;
            if (GameCanvas.freeMemoryOnLoad)
            {
                GLoftMMN.soundData = null;
                GLoftMMN.soundPlayers = null;
            }
            // The font is dropped here and rebuilt by loadFont in step 20.
            GameCanvas.fontSprite = null;
            break;
        case 2:
            // The UI actors are dropped here and reloaded in step 19; in game state 18 they stay
            // loaded.
            if (!minimalLoad)
            {
                loadUiSprites(false);
            }
            GameData.pendingMessage = -1;
            GameCanvas.soundMuted = false;
            // A running sequence (nonzero sequenceState) resets the game state and empties every
            // party slot before the new map is read.
            if (GameCanvas.sequenceState != 0)
            {
                GameLogic.resetGame();
                GameLogic.updateTimedEvents(true);
                for (int i = 0; i < Unit.partySlots.length; i++)
                {
                    Unit.partySlots[i] = 0;
                }

            }
            GameData.statLabels = new String[4];
            break;
        case 3:
            // Steps 3 to 5 free the previous map before anything new is read: first the frames,
            // then the stage tables, then several garbage collections.
            releaseAllFrames();
            break;
        case 4:
            releaseStage();
            GameData.layer0 = null;
            GameData.layer1 = null;
            GameData.mapData = null;
            break;
        case 5:
            for (int j = 0; j < 5; j++)
            {
                System.gc();
            }

            break;

        case 6:
        {
            GameData.timeScale = 100L;
            // mapIndex selects three bytes of levelTable; for map 4 these are bytes 12, 13 and 14.
            int tableIndex = 3 * mapIndex;
            GameData.startLevel = GameData.levelTable[tableIndex];
            GameData.endLevel = GameData.levelTable[tableIndex + 1];
            GameData.variant = GameData.levelTable[tableIndex + 2];
            GLoftMMN.openPack("/8");
            GLoftMMN.seekEntry(2);
            // Entry 2 starts with the level count. Then each level has a width byte, a height byte
            // and width*height/2 bytes, each holding two 4-bit cells.
            GameData.mapData = new byte[GLoftMMN.readByte()][];
            // only the two levels used by this map are unpacked, the rest is skipped
            for (int level = 0; level <= GameData.endLevel; level++)
            {
                // The loop stops at endLevel, so later levels are never read. startLevel has to be
                // at or below endLevel, otherwise its slot stays null and the lines after the loop
                // fail.
                int levelWidth = GLoftMMN.readByte();
                int levelHeight = GLoftMMN.readByte();
                // For example a 20×16 level has 320 cells packed into 160 bytes, and those bytes
                // are skipped for unused levels.
                int packedSize = levelWidth * levelHeight >> 1;

                if (level != GameData.startLevel && level != GameData.endLevel)
                {
                    GLoftMMN.skip(packedSize);
                }
                else
                {
                    int writePos = 0;
                    // Two header bytes (width, height) come first, which is why every cell lookup
                    // in this class adds 2 to x + y * mapWidth.
                    GameData.mapData[level] = new byte[levelWidth * levelHeight + 2];
                    GameData.mapData[level][writePos++] = (byte) levelWidth;
                    GameData.mapData[level][writePos++] = (byte) levelHeight;
                    for (int i = 0; i < packedSize; i++)
                    {
                        int packed = GLoftMMN.readByte();
                        // High nibble first: a packed byte 0x3A yields cell 3 and then cell 10.
                        GameData.mapData[level][writePos++] = (byte) (packed >> 4 & 0xf);
                        GameData.mapData[level][writePos++] = (byte) (packed & 0xf);
                    }
                }
            }
            GLoftMMN.closePack();
            // layer0 is the ground layer and layer1 the overlay layer; both keep the two-byte
            // header.
            GameData.layer0 = GameData.mapData[GameData.startLevel];
            GameData.layer1 = GameData.mapData[GameData.endLevel];

            // mapWidth and mapHeight take the header bytes as signed values, while gridWidth and
            // gridHeight below mask them with 0xff. The two agree for sizes below 128.
            GameData.mapWidth = GameData.layer0[0];
            GameData.mapHeight = GameData.layer0[1];

            // Selects this variant's block of 30 tile records, 90 bytes per variant; variant 1
            // starts at byte 90.
            GameData.rowOffset = GameData.variant * (10 + 20) * 3;
            int gridWidth = GameData.mapData[GameData.startLevel][0] & 0xff;
            int gridHeight = GameData.mapData[GameData.startLevel][1] & 0xff;
            GameData.gridWidth = gridWidth;
            GameData.gridHeight = gridHeight;
            // Applies the same isoX[1]/isoY[1] weights as isoProject's screen y to the grid size,
            // then adds 48 pixels.
            GameData.cameraLimit = (gridHeight * GameData.isoX[1] + gridWidth * GameData.isoY[1]) * 16 >> 8;
            GameData.cameraLimit += 48;
        }
        break;
        case 7:
        {
            // Entry mapIndex of pack /13 lists the map's entities as records: a length byte n,
            // then n 16-bit values. A length of zero ends the list.
            GLoftMMN.openPack("/13");
            GLoftMMN.seekEntry(mapIndex);
            // At most 140 records fit. The fields used in this class are: 0 kind (below 90 a drawn
            // object, 90 and up a marker), 1 and 2 pixel position, 3 animation, 4 palette row or,
            // for markers, an id, 5 and 6 cell (5 = -127 hides an object), 7 link id, 8 mirror
            // flag, 9 and 10 condition or slot values.
            GameData.entityData = new short[140][];
            GameData.entityCount = 0;
            int recordLength;
            while ((recordLength = GLoftMMN.readByte()) != 0)
            {
                GameData.entityData[GameData.entityCount] = new short[recordLength];
                int writePos = 0;
                for (int i = 0; i < recordLength; i++)
                {
                    // Values are little-endian: bytes 0x10, 0x02 give 0x0210 = 528. Java evaluates
                    // the left readByte first, so the low byte is read first.
                    GameData.entityData[GameData.entityCount][writePos++] = (short) (GLoftMMN.readByte() | GLoftMMN.readByte() << 8);
                }

                GameData.entityData[GameData.entityCount][1] = (short) (GameData.entityData[GameData.entityCount][1] * 100 / 100);
                GameData.entityData[GameData.entityCount][2] = (short) (GameData.entityData[GameData.entityCount][2] * 100 / 100);
                GameData.entityCount++;
            }

            GLoftMMN.closePack();
            // Each map's list has to contain kind-95 and kind-96 records; findEntity returns -1
            // otherwise and the array lookup fails.
            int entityIndex = findEntity(95, -1);
            short record[] = GameData.entityData[entityIndex];
            // The 16 areaFlags come from fields 4..11 of kind 95 and fields 3..10 of kind 96.
            for (int i = 0; i < 8; i++)
            {
                GameData.areaFlags[i] = (byte) record[i + 4];
            }

            entityIndex = findEntity(96, -1);
            record = GameData.entityData[entityIndex];
            for (int i = 8; i < 16; i++)
            {
                GameData.areaFlags[i] = (byte) record[i - 8 + 3];
            }

            // A kind-91 record, when present, sets the player's start position. The kind-94 match
            // below, when one is found, overrides it.
            if ((entityIndex = findEntity(91, -1)) >= 0)
            {
                entityAnchor(entityIndex, GameCanvas.units[0].position);
            }
            // previousMap holds the previous map index (set in step 22). A kind-94 entity whose field
            // 4 matches it places the player at that entrance; 14 and negative values are
            // excluded.
            if (GameData.previousMap >= 0 && GameData.previousMap != 14)
            {
                for (int i = 0; i < GameData.entityCount; i++)
                {
                    if (GameData.entityData[i][0] == 94 && GameData.entityData[i][4] == GameData.previousMap)
                    {
                        entityAnchor(i, GameCanvas.units[0].position);
                        break;
                    }
                }

            }
        }
        break;
        case 8:
        {
            // Restores the save blob from saveRecord. The offsets below are the fixed layout of that
            // blob and have to stay in step with the code that writes it.
            if (GameData.fromSave)
            {
                // When loading a save, bytes 70..101 restore the progress values and 102..117 the
                // area flags. The area flags replace the ones step 7 read from kinds 95 and 96.
                for (int i = 0; i < 32; i++)
                {
                    GameData.progress[i] = GameCanvas.saveRecord[70 + i];
                }

                for (int i = 0; i < 16; i++)
                {
                    GameData.areaFlags[i] = GameCanvas.saveRecord[102 + i];
                }

                // Player stats start at byte 2. Stats 5, 7, 9 and 11 are read unsigned and all
                // others signed, so a byte 0xC8 gives 200 for stat 5 but -56 for stat 4.
                for (int i = 0; i < Unit.statCount; i++)
                {
                    if (i >= 4 && i <= 11 && (i - 4) % 2 == 1)
                    {
                        unit.stats[i] = GameCanvas.saveRecord[2 + i] & 0xff;
                    }
                    else
                    {
                        unit.stats[i] = GameCanvas.saveRecord[2 + i];
                    }
                }

                GameCanvas.actors[0].frames = GameCanvas.sprites[unit.stats[0]];
                // Player x and y (bytes 49 and 53) and stats[35] (byte 57) are 32-bit values.
                // stats[35] is the amount that startInteraction checks action costs against.
                unit.position[0] = MenuRenderer.readInt(GameCanvas.saveRecord, 49);
                unit.position[1] = MenuRenderer.readInt(GameCanvas.saveRecord, 53);
                unit.stats[35] = MenuRenderer.readInt(GameCanvas.saveRecord, 57);
                // Byte 62 holds the 64-bit game clock, the start value for both gameTime and
                // clockStart.
                GameData.gameTime = GameData.clockStart = MenuRenderer.readLong(GameCanvas.saveRecord, 62);
                // Three parallel place tables start at bytes 118, 157 and 196. A placeUnvisited
                // byte counts as true only when it equals 1.
                for (int i = 0; i < Unit.placeOpen.length; i++)
                {
                    Unit.placeOpen[i] = GameCanvas.saveRecord[118 + i];
                    Unit.placeKnown[i] = GameCanvas.saveRecord[157 + i];
                }

                for (int i = 0; i < Unit.placeUnvisited.length; i++)
                {
                    Unit.placeUnvisited[i] = GameCanvas.saveRecord[196 + i] == 1;
                }

                for (int i = 0; i < 16; i++)
                {
                    Unit.eventTimes[i] = MenuRenderer.readLong(GameCanvas.saveRecord, 235 + i * 8);
                }

                for (int i = 0; i < 46; i++)
                {
                    // 46 big-endian 16-bit timers start at byte 363: bytes 0x01, 0x2C give 300.
                    Unit.statTimers[i] = (short) (GameCanvas.saveRecord[363 + i * 2] << 8 | GameCanvas.saveRecord[364 + i * 2] & 0xff);
                }

                for (int i = 0; i < unit.statusEffects.length; i++)
                {
                    unit.statusEffects[i] = GameCanvas.saveRecord[455 + i];
                }

                for (int i = 0; i < GameData.slotTimes.length; i++)
                {
                    GameData.slotTimes[i] = MenuRenderer.readLong(GameCanvas.saveRecord, 495 + i * 8);
                }

                for (int i = 0; i < 25; i++)
                {
                    Unit.partySlots[i] = GameCanvas.saveRecord[1007 + i] & 0xff;
                }

                for (int i = 0; i < 168; i++)
                {
                    Unit.buffer[i] = GameCanvas.saveRecord[1032 + i] & 0xff;
                }

                Unit.messageState = MenuRenderer.readInt(GameCanvas.saveRecord, 1200);
                Unit.messageText = "";
                // Up to 200 characters from byte 1204, ending early at a zero byte; each byte is
                // taken as a character code 0..255.
                for (int i = 0; i < 200 && GameCanvas.saveRecord[1204 + i] != 0; i++)
                {
                    Unit.messageText += String.valueOf((char) (GameCanvas.saveRecord[1204 + i] & 0xff));
                }

                Unit.objectiveZone = GameCanvas.saveRecord[1404];
                for (int i = 0; i < 252; i++)
                {
                    GameCanvas.wardrobeCells[i] = GameCanvas.saveRecord[1405 + i];
                }

                for (int i = 0; i < 64; i++)
                {
                    GameCanvas.furnitureLooks[i] = GameCanvas.saveRecord[1657 + i];
                }

                for (int i = 0; i < 16; i++)
                {
                    GameCanvas.roomTileStyles[i] = GameCanvas.saveRecord[1721 + i];
                }

                int nameLength;
                // The name is up to 10 bytes long from byte 1737 and ends at the first byte equal
                // to -127. It is decoded with the platform's default charset, and typedName starts
                // as the same text.
                for (nameLength = 0; nameLength < 10 && GameCanvas.saveRecord[1737 + nameLength] != -127; nameLength++)
                {
                }
                GameCanvas.playerName = new String(GameCanvas.saveRecord, 1737, nameLength);
                GameCanvas.typedName = GameCanvas.playerName;
                // Every unit and actor except slot 0, the player's, is cleared before the
                // companions are rebuilt.
                for (int i = 1; i < GameCanvas.units.length; i++)
                {
                    GameCanvas.units[i] = null;
                }

                for (int i = 1; i < GameCanvas.actors.length; i++)
                {
                    GameCanvas.actors[i] = null;
                }

                // each saved companion record is 89 bytes long
                for (int slot = 0; slot < 25; slot++)
                {
                    // 25 companion records of 89 bytes start at byte 1747. Each holds: +0 unit id
                    // (0 or less means empty), +1..6 skill ids, +7..12 learned skills, +13..18
                    // preferred skills, +19..64 stats, +65..85 state and +86..88 kept location.
                    // Slot 3, for example, starts at byte 2014.
                    int base = 1747 + slot * 89;
                    byte unitId;
                    // The saved id is the index into units, so a companion returns to the slot it
                    // was saved from.
                    if ((unitId = GameCanvas.saveRecord[base]) > 0)
                    {
                        GameCanvas.units[unitId] = null;
                        System.gc();
                        GameCanvas.units[unitId] = new Unit(-1, -1, -1, true, true);
                        Unit companion = GameCanvas.units[unitId];
                        // Each six-byte skill list counts its entries other than -1 but copies
                        // that many entries from the start of the list, so used entries have to
                        // come before unused ones. A list with no used entries leaves the field as
                        // the Unit constructor set it.
                        int skillCount = 0;
                        for (int i = 0; i < 6; i++)
                        {
                            if (GameCanvas.saveRecord[base + 1 + i] != -1)
                            {
                                skillCount++;
                            }
                        }

                        if (skillCount > 0)
                        {
                            companion.skillIds = new byte[skillCount];
                            for (int i = 0; i < skillCount; i++)
                            {
                                companion.skillIds[i] = GameCanvas.saveRecord[base + 1 + i];
                            }

                        }
                        int learnedCount = 0;
                        for (int i = 0; i < 6; i++)
                        {
                            if (GameCanvas.saveRecord[base + 7 + i] != -1)
                            {
                                learnedCount++;
                            }
                        }

                        if (learnedCount > 0)
                        {
                            companion.learnedSkills = new byte[learnedCount];
                            for (int i = 0; i < learnedCount; i++)
                            {
                                companion.learnedSkills[i] = GameCanvas.saveRecord[base + 7 + i];
                            }

                        }
                        int preferredCount = 0;
                        for (int i = 0; i < 6; i++)
                        {
                            if (GameCanvas.saveRecord[base + 13 + i] != -1)
                            {
                                preferredCount++;
                            }
                        }

                        if (preferredCount > 0)
                        {
                            companion.preferredSkills = new byte[preferredCount];
                            for (int i = 0; i < preferredCount; i++)
                            {
                                companion.preferredSkills[i] = GameCanvas.saveRecord[base + 13 + i];
                            }

                        }
                        for (int i = 0; i < 46; i++)
                        {
                            companion.stats[i] = GameCanvas.saveRecord[base + 19 + i];
                        }

                        // stats[1] is used as a string id (step 1 calls
                        // getString(escort.stats[1])). The saved byte is an offset from 402, so a
                        // saved 5 becomes string 407.
                        companion.stats[1] += 402;
                        for (int i = 0; i < 21; i++)
                        {
                            companion.state[i] = GameCanvas.saveRecord[base + 65 + i];
                        }

                        // state[18] and state[3] are reset rather than restored from the save.
                        companion.state[18] = -1;
                        companion.state[3] = 0;
                        // A non-null keptLocation marks a companion that releaseAllFrames keeps
                        // across map loads. updateNpcStates places such a companion on the map and
                        // record stored here.
                        companion.keptLocation = new byte[3];
                        for (int i = 0; i < 3; i++)
                        {
                            companion.keptLocation[i] = GameCanvas.saveRecord[base + 86 + i];
                        }

                        // The companion takes the first free actor slot and records it in
                        // state[5].
                        for (int actorSlot = 0; actorSlot < GameCanvas.actors.length; actorSlot++)
                        {
                            if (GameCanvas.actors[actorSlot] == null)
                            {
                                companion.state[5] = (byte) actorSlot;
                                // (7 + 2*stats[0] - 7) / 2 is stats[0], so a stats[0] of 1 picks
                                // sprites[1].
                                int spriteIndex = (7 + companion.stats[0] * 2) - 7;
                                GameCanvas.actors[actorSlot] = new Sprite(GameCanvas.sprites[spriteIndex /= 2], 0, 0, null);
                                if (actorSlot == 0)
                                {
                                    GameCanvas.playerActionOverlay[0] = new Sprite(GameCanvas.sprites[spriteIndex], 0, 0, null);
                                    break;
                                }
                                break;
                            }
                        }

                    }
                    // This runs for all 25 slots, so lastClock equals clockStart after the loop
                    // even when no companion was saved.
                    Unit.lastClock = GameData.clockStart;
                }

                GameCanvas.sequenceVars[0] = -1;
                GameCanvas.sequenceVars[1] = -1;
                GameCanvas.sequenceVars[2] = 1;
                GameCanvas.sequenceVars[3] = 0;
                GameCanvas.sequenceVars[4] = 0;
                GameCanvas.sequenceVars[5] = 0;
                GameCanvas.sequenceVars[6] = 0;
            }
            // areaFlags[13] == 1 marks a night area. shade is 3 when BattleView reports night or
            // areaFlags[15] is 1, otherwise 1. Both values end up in palette slots 0 and 1 through
            // setHudPalette.
            GameData.nightMode = GameData.areaFlags[13] == 1;
            int night = GameData.nightMode ? 1 : 0;
            int shade;
            if (BattleView.isNight())
            {
                shade = 3;
            }
            else
            if (GameData.areaFlags[15] == 1)
            {
                shade = 3;
            }
            else
            {
                shade = 1;
            }
            // setHudPalette also recolours and caches frame set 2, the border frames that the loop
            // below stores and drawMapLayer paints.
            setHudPalette(night, shade);
            // store a border type in the high nibble of every ground cell
            for (int row = 0; row < GameData.mapHeight; row++)
            {
                for (int col = 0; col < GameData.mapWidth; col++)
                {
                    // Neighbour reads mask with 0xf because the cell to the left, and every cell
                    // in earlier rows, already carries a border in its high nibble.
                    int cell = 2 + col + row * GameData.mapWidth;
                    int leftTile = 0;
                    int rightTile = 0;
                    int lowerTile = 0;
                    if (col < GameData.mapWidth - 1)
                    {
                        rightTile = GameData.layer0[cell + 1] & 0xf;
                    }
                    if (col > 0)
                    {
                        leftTile = GameData.layer0[cell - 1] & 0xf;
                    }
                    if (row < GameData.mapHeight - 1)
                    {
                        lowerTile = GameData.layer0[cell + GameData.mapWidth] & 0xf;
                    }
                    int tile = GameData.layer0[cell] & 0xf;
                    int border = -1;
                    // Empty cells (tile 0) keep border -1, which is stored as 0 after the
                    // increment.
                    if (tile != 0)
                    {
                        int tileKind;
                        // Byte 2 of the ground record is the tile kind. Kind 1 gets border 5 with
                        // nothing below and 6 with a tile below, cleared when the left neighbour
                        // is kind 2. Kind 2 does the same towards the right with 7 or 8, cleared
                        // when the right neighbour is kind 1.
                        if ((tileKind = GameData.tileData[GameData.rowOffset + (tile - 1) * 3 + 2] & 0xff) == 1)
                        {
                            if (lowerTile == 0)
                            {
                                border = 5;
                            }
                            else
                            {
                                border = 6;
                            }
                            if (col > 0)
                            {
                                int neighbour;
                                if ((neighbour = GameData.layer0[cell - 1] & 0xf) > 0)
                                {
                                    if ((GameData.tileData[GameData.rowOffset + (neighbour - 1) * 3 + 2] & 0xff) == 2)
                                    {
                                        border = -1;
                                    }
                                }
                            }
                        }
                        else
                        if (tileKind == 2)
                        {
                            if (rightTile == 0)
                            {
                                border = 7;
                            }
                            else
                            {
                                border = 8;
                            }
                            if (col < GameData.mapWidth - 1)
                            {
                                int neighbour;
                                if ((neighbour = GameData.layer0[cell + 1] & 0xf) > 0)
                                {
                                    if ((GameData.tileData[GameData.rowOffset + (neighbour - 1) * 3 + 2] & 0xff) == 1)
                                    {
                                        border = -1;
                                    }
                                }
                            }
                        }
                        else
                        if (tile < 14)
                        {
                            int openCount;
                            // Other tiles below 14 get border 0 with exactly two filled
                            // neighbours. With three, they get 2 when the right side is the empty
                            // one and 1 otherwise. Any other count leaves no border.
                            if ((openCount = countOpenNeighbors(col, row)) == 2)
                            {
                                border = 0;
                            }
                            else
                            if (openCount == 3)
                            {
                                if (rightTile == 0 && leftTile != 0)
                                {
                                    border = 2;
                                }
                                else
                                {
                                    border = 1;
                                }
                            }
                        }
                        else
                        if (tile == 14)
                        {
                            border = 4;
                        }
                        else
                        if (tile == 15)
                        {
                            border = 3;
                        }
                    }
                    // The stored nibble is border + 1, with 0 meaning none, and drawMapLayer
                    // subtracts 1 again to pick the frame. For example a kind-1 tile with ground
                    // below stores 7 and draws frame 6.
                    border++;
                    GameData.layer0[cell] = (byte) (tile | border << 4);
                }
            }

            break;
        }
        case 9:
        {
            if (GameData.fromSave)
            {
                GameData.progress[2] = GameCanvas.saveRecord[72];
            }
            // One sprite slot per entity record; markers and hidden objects keep null.
            GameData.sprites = new Sprite[GameData.entityCount];
            // kindUsed marks each of the 90 object kinds that has at least one shown record, so
            // only those frame sets are loaded below.
            byte kindUsed[] = new byte[90];
            for (int i = 0; i < GameData.entityCount; i++)
            {
                short kind;
                int isMarker;
                if ((isMarker = (kind = GameData.entityData[i][0]) >= 90 ? 1 : 0) == 0)
                {
                    int condition;
                    // Field 9 minus 2 is a condition id when it is 0 or more. An object whose
                    // condition is false is hidden by setting field 5 to -127, which later steps
                    // and drawMap test.
                    if ((condition = GameData.entityData[i][9] - 2) >= 0 && !GameLogic.evalCondition(condition, null, false))
                    {
                        GameData.entityData[i][5] = -127;
                    }
                    else
                    {
                        kindUsed[kind] = 1;
                    }
                    // Kind 55 is hidden and not loaded, whatever its condition says.
                    if (kind == 55)
                    {
                        kindUsed[kind] = 0;
                        GameData.entityData[i][5] = -127;
                    }
                }
            }

            // Kind frame sets are spread over packs /14 to /17 in equal blocks, each as large as
            // the entry count of /14. With 25 entries per pack, entry 3 of /16 is kind 53. Kinds
            // 90 and up are skipped.
            int packEntries = -1;
            for (int pack = 0; pack < 4; pack++)
            {
                if (pack == 0)
                {
                    GLoftMMN.openPack("/14");
                }
                else
                if (pack == 1)
                {
                    GLoftMMN.openPack("/15");
                }
                else
                if (pack == 2)
                {
                    GLoftMMN.openPack("/16");
                }
                else
                {
                    GLoftMMN.openPack("/17");
                }
                if (pack == 0)
                {
                    packEntries = GLoftMMN.entryCount;
                }
                for (int entry = 0; entry < GLoftMMN.entryCount; entry++)
                {
                    int kind;
                    if ((kind = entry + pack * packEntries) < 90 && kindUsed[kind] == 1)
                    {
                        MenuRenderer.loadSprite(entry, GameData.frameSets, 3 + kind, false, false, -1, false);
                        FrameSet frameset = GameData.frameSets[3 + kind];
                        // Colour 0 of each palette row is set to 0, an ARGB value with alpha 0.
                        for (int row = 0; row < frameset.palettes.length; row++)
                        {
                            if (frameset.palettes[row] != null)
                            {
                                frameset.palettes[row][0] = 0;
                            }
                        }

                    }
                }

                GLoftMMN.closePack();
            }

            break;
        }
        case 10:
            // Creates a sprite for each shown object at its pixel position, chooses its animation
            // and palette row, and caches that row of the frame set.
            for (int i = 0; i < GameData.entityCount; i++)
            {
                short kind;
                int isMarker;
                if ((isMarker = (kind = GameData.entityData[i][0]) >= 90 ? 1 : 0) == 0 && GameData.entityData[i][5] != -127)
                {
                    short x = GameData.entityData[i][1];
                    short y = GameData.entityData[i][2];
                    FrameSet frameset = GameData.frameSets[3 + kind];
                    GameData.sprites[i] = new Sprite(frameset, x, y, null);
                    Sprite entitySprite = GameData.sprites[i];
                    int anim = GameData.entityData[i][3];
                    int paletteRow = GameData.entityData[i][4];
                    short animSlot;
                    // A field 10 above 0 names a furnitureLooks slot (1-based) for this place. Its
                    // look byte overrides the animation and palette row taken from fields 3 and 4.
                    if ((animSlot = GameData.entityData[i][10]) > 0)
                    {
                        int recordBase;
                        // furnitureRecords holds records of 17 shorts: 0 = map, 1 = frame-set kind, 2 =
                        // furnitureLooks slot + 1, 3.. = values. At most 64 records are scanned.
                        for (int record = 0; record < 64 && (recordBase = record * 17) < GameCanvas.furnitureRecords.length; record++)
                        {
                            short recordMap = GameCanvas.furnitureRecords[recordBase];
                            short slot;
                            if (GameCanvas.currentPlace == recordMap && (slot = GameCanvas.furnitureRecords[recordBase + 2]) == animSlot)
                            {
                                int animByte;
                                // The low nibble of the furnitureLooks byte gives the animation step
                                // and the high nibble gives the palette row.
                                int animStep = ((animByte = GameCanvas.furnitureLooks[slot - 1] & 0xff) & 0xf) >> 0;
                                int rowValue = (animByte & 0xf0) >> 4;
                                anim = BattleView.rangeStart(kind, animStep);
                                paletteRow = rowValue;
                                break;
                            }
                        }

                    }
                    // The chosen animation is written back, so later steps read the same value
                    // from field 3.
                    GameData.entityData[i][3] = (short) anim;
                    entitySprite.setAnim(anim);
                    if (GameData.entityData[i][8] == 1)
                    {
                        entitySprite.flip = 1;
                    }
                    int animLength = entitySprite.frames.animLengths[entitySprite.animIndex] & 0xff;
                    entitySprite.timer = 0;
                    // The starting frame is x modulo the animation length: x 103 with a 4-frame
                    // animation starts at frame 3.
                    entitySprite.frame = x % animLength;
                    int row = paletteRow;
                    // Palette rows come in three equal bands: day, night and evening. Unless
                    // areaFlags[15] is set, night adds a third of the row count and evening two
                    // thirds. With 6 rows, row 1 becomes 3 at night and 5 in the evening.
                    if (GameData.areaFlags[15] == 0 && BattleView.isNight())
                    {
                        row += frameset.paletteCount / 3;
                    }
                    else
                    if (GameData.areaFlags[15] == 0 && BattleView.isEvening())
                    {
                        row += frameset.paletteCount / 3 * 2;
                    }
                    // A negative row, from field 4 or from a furniture look, falls back to row 0
                    // and a random animation, and both are written back to the record.
                    if (row < 0)
                    {
                        row = 0;
                        GameData.entityData[i][4] = 0;
                        int randomAnim = GLoftMMN.randomInt(0, entitySprite.frames.animLengths.length);
                        GameData.entityData[i][3] = (short) randomAnim;
                        entitySprite.setAnim(randomAnim);
                    }
                    else
                    {
                        GameData.entityData[i][4] = (short) row;
                    }
                    // Each row is cached only once per frame set, since several entities of one
                    // kind can share a row.
                    if (frameset.images == null || frameset.images[row] == null)
                    {
                        frameset.cache(row, 0, -1, -1, row);
                    }
                }
            }

            // Once their rows are cached, the loaded kind frame sets drop their raw data.
            for (int setIndex = 3; setIndex < GameData.frameSets.length; setIndex++)
            {
                if (GameData.frameSets[setIndex] != null)
                {
                    boolean notListed = true;
                    int recordBase;
                    for (int record = 0; record < 64 && (recordBase = record * 17) < GameCanvas.furnitureRecords.length; record++)
                    {
                        if (mapIndex == GameCanvas.furnitureRecords[recordBase] && GameCanvas.furnitureRecords[recordBase + 1] == setIndex - 3)
                        {
                            notListed = false;
                            break;
                        }
                    }

                    // In gameMode 18, sets listed in furnitureRecords for this map are not rebuilt.
                    if (!minimalLoad || notListed)
                    {
                        GameData.frameSets[setIndex].freeRaw();
                    }
                }
            }

            // Sets kind-44 objects from areaFlags[0] before the cell pass.
            refreshItemSprites();
            break;
        case 11:
        {
            // Builds cellFlags for the grid. The low two bits give the cell type: 0 open, 1
            // blocked, 2 holds entities, 3 temporary. Bits 2..8 hold a cellSlots record and bits
            // 9..13 a unit index, which isPathBlocked and drawMapLayer read. The values 0x4000 and
            // 0x8000 (-32768) mark special cells taken from tileKindTable.
            byte groundCells[] = GameData.mapData[GameData.startLevel];
            GameData.cellFlags = new short[GameData.gridWidth * GameData.gridHeight];
            // 512 bytes hold 128 records of four entity indices, as many records as the 7-bit
            // field can address; -1 marks a free entry.
            GameData.cellSlots = new byte[512];
            for (int tileY = 0; tileY < GameData.gridHeight; tileY++)
            {
                for (int tileX = 0; tileX < GameData.gridWidth; tileX++)
                {
                    int cellFlag = 0;
                    int tile = groundCells[2 + tileX + tileY * GameData.gridWidth] & 0xf;
                    byte keyKind = 0;
                    int keyIndex;
                    // Looks for a tileKindTable record (map, tile-1, kind) whose kind is 1, 5 or 4. If
                    // the loop runs to the end, no record matched.
                    for (keyIndex = 0; keyIndex < GameCanvas.tileKindTable.length / 3 && (GameCanvas.tileKindTable[keyIndex * 3] != mapIndex || GameCanvas.tileKindTable[keyIndex * 3 + 1] + 1 != tile || (keyKind = GameCanvas.tileKindTable[keyIndex * 3 + 2]) != 1 && keyKind != 5 && keyKind != 4); keyIndex++)
                    {
                    }
                    // A matching tileKindTable record maps kind 1 to type 3, kind 5 to 0x4000 and
                    // kind 4 to 0x8000. Without a match, empty cells and ground tiles whose kind
                    // is not 0 are blocked.
                    if (keyIndex != GameCanvas.tileKindTable.length / 3)
                    {
                        if (keyKind == 1)
                        {
                            cellFlag = 3;
                        }
                        else
                        if (keyKind == 5)
                        {
                            cellFlag = 0x4000;
                        }
                        else
                        {
                            cellFlag = -32768;
                        }
                    }
                    else
                    if (tile == 0 || (GameData.tileData[GameData.rowOffset + (tile - 1) * 3 + 2] & 0xff) != 0)
                    {
                        cellFlag = 1;
                    }
                    GameData.cellFlags[tileX + tileY * GameData.gridWidth] = (short) cellFlag;
                }
            }

            // nextRecord hands out cellSlots records in the order in which cells are first
            // covered.
            int nextRecord = 0;
            for (int i = 0; i < GameData.cellSlots.length; i++)
            {
                GameData.cellSlots[i] = -1;
            }

            // mark the cells covered by each entity and remember up to four entities per cell
            for (int entity = 0; entity < GameData.entityCount; entity++)
            {
                short kind;
                int isMarker;
                // Markers are always placed; objects only when shown (field 5 not -127).
                if ((isMarker = (kind = GameData.entityData[entity][0]) >= 90 ? 1 : 0) != 0 || GameData.entityData[entity][5] != -127)
                {
                    // The footprint width and height come from the object table for the current
                    // animation. Widths above 4, and all markers, count as 1×1.
                    int footWidth = -1;
                    int footHeight = -1;
                    if (isMarker == 0)
                    {
                        short anim = GameData.entityData[entity][3];
                        footWidth = readTableField(kind, 1, anim);
                        footHeight = readTableField(kind, 2, anim);
                    }
                    if (footWidth > 4 || isMarker != 0)
                    {
                        footWidth = 1;
                        footHeight = 1;
                    }
                    // Field 8 = 1 mirrors an object: its probe point shifts left instead of right,
                    // and its width and height are swapped.
                    int mirrored = 0;
                    if (isMarker == 0 && GameData.entityData[entity][8] == 1)
                    {
                        mirrored = 1;
                    }
                    int anchor[] =
                    {
                        0, 0
                    };
                    short placedY;
                    short placedX;
                    if (isMarker != 0)
                    {
                        placedY = -1;
                        placedX = -1;
                    }
                    else
                    {
                        placedY = GameData.entityData[entity][5];
                        placedX = GameData.entityData[entity][6];
                    }
                    // An object with a preset cell uses it, with field 6 + 1 as x and field 5 + 1
                    // as y, and sets field 9 to -1. Other entities set field 9 to -2 and take
                    // their cell from the pixel position shifted 8 px right (left when mirrored),
                    // or by +16, -8 for markers.
                    if (isMarker == 0 && placedY != -1 && placedX != -1)
                    {
                        anchor[0] = GameData.entityData[entity][6] + 1;
                        anchor[1] = GameData.entityData[entity][5] + 1;
                        if (isMarker == 0)
                        {
                            GameData.entityData[entity][9] = -1;
                        }
                    }
                    else
                    {
                        if (isMarker == 0)
                        {
                            GameData.entityData[entity][9] = -2;
                        }
                        int px = GameData.entityData[entity][1];
                        int py = GameData.entityData[entity][2];
                        if (isMarker != 0)
                        {
                            px += 16;
                            py -= 8;
                        }
                        else
                        if (mirrored != 0)
                        {
                            px -= 8;
                        }
                        else
                        {
                            px += 8;
                        }
                        // isoUnproject gives 8.8 tile coordinates, and >> 8 keeps the whole tile.
                        isoUnproject(px, py, anchor);
                        anchor[0] >>= 8;
                        anchor[1] >>= 8;
                    }
                    // Fields 5 and 6 now hold the cell x and y, stored before clamping.
                    // drawMapRegion, findApproachPoint and faceEntity read them as such.
                    if (isMarker == 0)
                    {
                        GameData.entityData[entity][5] = (short) anchor[0];
                        GameData.entityData[entity][6] = (short) anchor[1];
                    }
                    if (anchor[0] < 0)
                    {
                        anchor[0] = 0;
                    }
                    if (anchor[1] < 0)
                    {
                        anchor[1] = 0;
                    }
                    // After the mirror swap, the footprint runs footHeight cells along +x and
                    // footWidth cells along -y from the anchor. For example a 2×3 unmirrored
                    // object anchored at (5, 9) covers x 5..7 and y 8..9.
                    if (mirrored != 0)
                    {
                        int swap = footWidth;
                        footWidth = footHeight;
                        footHeight = swap;
                    }
                    for (int dx = 0; dx < footHeight; dx++)
                    {
                        for (int dy = 0; dy < footWidth; dy++)
                        {
                            int cellX = anchor[0] + dx;
                            int cellY = anchor[1] - dy;
                            if (cellX >= 0 && cellX < GameData.gridWidth && cellY >= 0 && cellY < GameData.gridHeight)
                            {
                                short cellFlag;
                                int record;
                                // A cell already of type 2 reuses its record, so up to four
                                // entities share it; any other cell takes a new record. Entity
                                // indices below 140 fit in a byte, and a fifth entity on one
                                // record is not stored.
                                if (((cellFlag = GameData.cellFlags[cellX + cellY * GameData.gridWidth]) & 3) == 2)
                                {
                                    record = (cellFlag & 0x1fc) >> 2;
                                    for (int i = 0; i < 4; i++)
                                    {
                                    }

                                }
                                else
                                {
                                    record = nextRecord++;
                                }
                                for (int i = 0; i < 4; i++)
                                {
                                    if (GameData.cellSlots[record * 4 + i] != -1)
                                    {
                                        continue;
                                    }
                                    GameData.cellSlots[record * 4 + i] = (byte) (entity & 0xff);
                                    break;
                                }

                                // Blocked and special cells keep their flag, so such a tile stays
                                // unwalkable with an entity on it. Open and type-3 cells become
                                // type 2 with the record in bits 2..8.
                                if ((cellFlag = GameData.cellFlags[cellX + cellY * GameData.gridWidth]) != 1 && cellFlag != 0x4000 && cellFlag != -32768)
                                {
                                    GameData.cellFlags[cellX + cellY * GameData.gridWidth] = (short) (2 | record << 2);
                                }
                            }
                        }

                    }

                }
            }

            for (int i = 0; i < GameData.cellFlags.length; i++)
            {
                // Type 3 was only needed to tell tileKindTable cells apart while marking; they are then
                // stored as blocked.
                if (GameData.cellFlags[i] == 3)
                {
                    GameData.cellFlags[i] = 1;
                }
            }

            break;
        }
        case 12:
            if (!minimalLoad)
            {
                // On a new game (sequenceState 2, not from a save), units 1..3 are created from
                // starterIds: ids 49, 50 and 51 when the player's stats[0] is 0, otherwise 37, 44
                // and 45.
                if (!GameData.fromSave && GameCanvas.sequenceState == 2)
                {
                    int starterIds[] =
                    {
                        37, 44, 45, 49, 50, 51
                    };
                    int idOffset = 0;
                    if (unit.stats[0] == 0)
                    {
                        idOffset = 3;
                    }
                    for (int i = 0; i < 3; i++)
                    {
                        // state[6] is set to the unit index, the value that renderUnitImage later
                        // passes to buildImages.
                        GameCanvas.units[1 + i] = new Unit(-1, 1 + i, starterIds[i + idOffset], false, false);
                        GameCanvas.units[1 + i].state[6] = (byte) (1 + i);
                        GameCanvas.units[1 + i].markKept();
                    }

                }
                GameLogic.loadAnimations(false);
                // For a save or a new game, units 1..3 are drawn into portraits Unit.icons 0..2,
                // and from a save unit 4 into portrait 3. The frames of each drawn unit are freed
                // right after.
                if (GameData.fromSave || GameCanvas.sequenceState == 2)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        renderUnitImage(GameCanvas.units[1 + i], i);
                    }

                    for (int i = 0; i < 3; i++)
                    {
                        releaseUnitFrames(1 + i);
                    }

                    if (GameData.fromSave)
                    {
                        renderUnitImage(GameCanvas.units[4], 3);
                        releaseUnitFrames(4);
                    }
                    GameLogic.loadAnimations(true);
                    GameLogic.loadAnimations(false);
                }
                // updateNpcStates places the follower, the escort and the map NPCs using the
                // entity records from step 7.
                updateNpcStates();
                // bonusLevel values above 6 are reset to 0.
                if (Unit.bonusLevel > 6)
                {
                    Unit.bonusLevel = 0;
                }
            }
            break;
        case 13:
        {
            // Ground tile frames go into frameSets[0], with palettes chosen by time of day: entry
            // 2 at night, 3 in the evening and 1 otherwise. Any nonzero areaFlags[15] forces entry
            // 1.
            GLoftMMN.openPack("/11");
            MenuRenderer.loadSprite(0, GameData.frameSets, 0, false, false, 256, false);
            if (GameData.areaFlags[15] == 0)
            {
                if (BattleView.isNight())
                {
                    loadPalettes(2, GameData.frameSets[0]);
                }
                else
                if (BattleView.isEvening())
                {
                    loadPalettes(3, GameData.frameSets[0]);
                }
                else
                {
                    loadPalettes(1, GameData.frameSets[0]);
                }
            }
            else
            {
                loadPalettes(1, GameData.frameSets[0]);
            }
            GLoftMMN.closePack();
            // Marks which of the 15 ground tile ids (1..15, stored as 0..14) occur in layer0, so
            // step 14 caches only those.
            GameData.presentFlags = new byte[10 + 6];
            int cellCount = GameData.mapWidth * GameData.mapHeight;
            for (int i = 0; i < cellCount; i++)
            {
                int tileId;
                if ((tileId = GameData.layer0[2 + i] & 0xf) > 0)
                {
                    tileId--;
                    GameData.presentFlags[tileId] = 1;
                }
            }

            break;
        }
        case 14:
        {
            boolean tieredGround = false;
            GameData.tierIndex = -1;
            // These four maps take ground tiles 0..2 from roomTileStyles, one row of four bytes per
            // tier.
            if (mapIndex == 0 || mapIndex == 1 || mapIndex == 22 || mapIndex == 34)
            {
                tieredGround = true;
                if (mapIndex == 0)
                {
                    GameData.tierIndex = 0;
                }
                if (mapIndex == 1)
                {
                    GameData.tierIndex = 1;
                }
                if (mapIndex == 22)
                {
                    GameData.tierIndex = 2;
                }
                if (mapIndex == 34)
                {
                    GameData.tierIndex = 3;
                }
            }
            // Each present tile id caches one image, with the column from byte 0 and the palette
            // row from byte 1 of its ground record.
            for (int tileId = 0; tileId < 10 + 5; tileId++)
            {
                if (GameData.presentFlags[tileId] == 0)
                {
                    continue;
                }
                int row = GameData.tileData[GameData.rowOffset + tileId * 3 + 1] & 0xff;
                int column = GameData.tileData[GameData.rowOffset + tileId * 3] & 0xff;
                if (tieredGround)
                {
                    // Tile 0 takes bytes 2 and 3 of the tier row, tile 1 bytes 0 and 1, and tile 2
                    // the column after tile 1's. For a tier row {4, 1, 7, 0} that gives column 7
                    // row 0, column 4 row 1 and column 5 row 1.
                    if (tileId == 0)
                    {
                        column = GameCanvas.roomTileStyles[GameData.tierIndex * 4 + 2] & 0xff;
                        row = GameCanvas.roomTileStyles[GameData.tierIndex * 4 + 3] & 0xff;
                    }
                    if (tileId == 1)
                    {
                        column = GameCanvas.roomTileStyles[GameData.tierIndex * 4] & 0xff;
                        row = GameCanvas.roomTileStyles[GameData.tierIndex * 4 + 1] & 0xff;
                    }
                    else
                    if (tileId == 2)
                    {
                        column = (GameCanvas.roomTileStyles[GameData.tierIndex * 4] & 0xff) + 1;
                        row = GameCanvas.roomTileStyles[GameData.tierIndex * 4 + 1] & 0xff;
                    }
                    // The choice is written back into tileData, so step 22 and drawMapLayer's kind
                    // lookups use the same records.
                    GameData.tileData[GameData.rowOffset + tileId * 3] = (byte) column;
                    GameData.tileData[GameData.rowOffset + tileId * 3 + 1] = (byte) row;
                }
                // A row of 255 falls back to 0. A column of 255 means the tile has no image, and
                // nothing is cached for it.
                if (row == 255)
                {
                    row = 0;
                }
                if (column != 255)
                {
                    GameData.frameSets[0].cache(row, column, column, -1, row);
                }
            }

            // presentFlags is needed only until caching is done; step 15 builds a fresh one for
            // the overlay layer.
            GameData.presentFlags = null;
            // In phase 52 the ground frame set keeps its raw data and is not refreshed.
            if (GameCanvas.phase != 52)
            {
                GameData.frameSets[0].freeRaw();
                GameData.frameSets[0].refresh();
            }
            break;
        }
        case 15:
        {
            // Overlay frames go into frameSets[1]. Unlike step 13, an areaFlags[15] equal to 2
            // still follows the time of day here.
            GLoftMMN.openPack("/12");
            MenuRenderer.loadSprite(0, GameData.frameSets, 1, false, false, 64, false);
            if (GameData.areaFlags[15] != 0 && GameData.areaFlags[15] != 2)
            {
                loadPalettes(1, GameData.frameSets[1]);
            }
            else
            if (BattleView.isNight())
            {
                loadPalettes(2, GameData.frameSets[1]);
            }
            else
            if (BattleView.isEvening())
            {
                loadPalettes(3, GameData.frameSets[1]);
            }
            else
            {
                loadPalettes(1, GameData.frameSets[1]);
            }
            GLoftMMN.closePack();
            GameData.presentFlags = new byte[10 + 6];
            int cellCount = GameData.mapWidth * GameData.mapHeight;
            for (int i = 0; i < cellCount; i++)
            {
                int tileId;
                if ((tileId = GameData.layer1[2 + i] & 0xf) > 0)
                {
                    tileId--;
                    GameData.presentFlags[tileId] = 1;
                }
            }

            break;
        }
        case 16:
            // Overlay records lie 45 bytes after the ground records in the same variant block.
            for (int tileId = 0; tileId < 10 + 5; tileId++)
            {
                if (GameData.presentFlags[tileId] == 0)
                {
                    continue;
                }
                int row = GameData.tileData[GameData.rowOffset + 45 + tileId * 3 + 1] & 0xff;
                int column = GameData.tileData[GameData.rowOffset + 45 + tileId * 3] & 0xff;
                if (row == 255)
                {
                    row = 0;
                }
                if (column != 255)
                {
                    GameData.frameSets[1].cache(row, column, column, -1, row);
                }
            }

            // Unlike step 14, the overlay set always drops its raw data and refreshes, whatever
            // the phase.
            GameData.frameSets[1].freeRaw();
            GameData.frameSets[1].refresh();
            break;
        case 17:
        {
            byte track;
            // mapMusic gives a track per place, negative for none. musicTrack stores track + 1, so
            // track 0 still counts as above 0 in step 0, and -1 means no music. Step 22 plays slot
            // 5 whenever musicTrack is not -1.
            if ((track = Unit.mapMusic[GameCanvas.currentPlace]) >= 0)
            {
                GLoftMMN.openPack("/19");
                GLoftMMN.loadSound(track);
                GLoftMMN.closePack();
                System.gc();
                GameData.musicTrack = track + 1;
            }
            else
            {
                GameData.musicTrack = -1;
            }
            break;
        }
        case 18:
            // Pack /3 opened here stays open until step 22 closes it.
            GLoftMMN.openPack("/3", 0);
            break;
        case 19:
            // Steps 19 and 20 restore the UI actors and the font dropped in steps 2 and 1.
            if (!minimalLoad)
            {
                loadUiSprites(true);
            }
            break;
        case 20:
            loadFont();
            break;
        case 21:
            // The offscreen map buffer is recreated only if step 0 dropped it (freeMemoryOnLoad).
            if (GameData.offscreen == null)
            {
                GameData.offscreen = Image.createImage(GameData.screenW, GameData.screenH);
                GameData.offscreenGraphics = GameData.offscreen.getGraphics();
            }
            break;
        case 22:
        {
            // Copies this variant's 15 ground and 15 overlay tile records into per-slot arrays
            // that drawMapLayer reads directly.
            GameData.groundTileModules = new byte[10 + 5];
            GameData.groundTilePalettes = new byte[10 + 5];
            GameData.overlayTileModules = new byte[10 + 5];
            GameData.overlayTilePalettes = new byte[10 + 5];
            GameData.overlayTileLift = new byte[10 + 5];
            GameData.groundTileKinds = new byte[10 + 5];
            for (int slot = 0; slot < 10 + 5; slot++)
            {
                GameData.groundTileModules[slot] = (byte) (GameData.tileData[GameData.rowOffset + slot * 3] & 0xff);
                GameData.groundTilePalettes[slot] = (byte) (GameData.tileData[GameData.rowOffset + slot * 3 + 1] & 0xff);
                GameData.overlayTileModules[slot] = (byte) (GameData.tileData[GameData.rowOffset + 45 + slot * 3] & 0xff);
                GameData.overlayTilePalettes[slot] = (byte) (GameData.tileData[GameData.rowOffset + 45 + slot * 3 + 1] & 0xff);
                GameData.overlayTileLift[slot] = (byte) (GameData.tileData[GameData.rowOffset + 45 + slot * 3 + 2] * 100 / 100);
                GameData.groundTileKinds[slot] = (byte) (GameData.tileData[GameData.rowOffset + slot * 3 + 2] & 0xff);
            }

            // Holds a width, height and pixel bounds per entity. Markers and hidden objects keep 0
            // and null, and drawMap skips them with the same tests.
            GameData.entityWidth = new byte[GameData.entityCount];
            GameData.entityHeight = new byte[GameData.entityCount];
            GameData.entityBounds = new int[GameData.entityCount][];
            for (int entity = 0; entity < GameData.entityCount; entity++)
            {
                short record[] = GameData.entityData[entity];
                Sprite entitySprite = GameData.sprites[entity];
                if (record[0] >= 90 || record[5] == -127)
                {
                    continue;
                }
                GameData.entityWidth[entity] = (byte) readTableField(record[0], 1, record[3]);
                GameData.entityHeight[entity] = (byte) readTableField(record[0], 2, record[3]);
                // The sprite is placed at its map position in 8.8, so getBounds returns map pixel
                // bounds once shifted back by 8 bits; drawMap subtracts the camera from them
                // later.
                entitySprite.x = record[1] << 8;
                entitySprite.y = record[2] << 8;
                int bounds[] = entitySprite.getBounds();
                GameData.entityBounds[entity] = new int[4];
                GameData.entityBounds[entity][0] = bounds[0] >> 8;
                GameData.entityBounds[entity][1] = bounds[1] >> 8;
                GameData.entityBounds[entity][2] = bounds[2] >> 8;
                GameData.entityBounds[entity][3] = bounds[3] >> 8;
            }

            Unit.highlightIndex = -1;
            GameData.hoverEntity = -1;
            GameData.targetEntity = -1;
            GameData.dirty = true;
            GameData.targetUnit = -1;
            GameData.targetEntity = -1;
            // previousMap becomes the place being entered; step 7 of the next load uses it to find
            // the kind-94 entrance.
            GameData.previousMap = (byte) GameCanvas.currentPlace;
            // -1000 puts the camera far from the last one, so drawMap repaints everything on the
            // first frame.
            GameData.cameraX = -1000;
            GameData.cameraY = -1000;
            // Phase 19 starts play after the load, except in game state 18.
            if (!minimalLoad)
            {
                GameCanvas.phase = 19;
            }
            GameCanvas.nextPhase = -1;
            GameCanvas.subState = -1;
            GameCanvas.phaseTicks = 0;
            GameCanvas.phaseTime = 0;
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            if (GameData.pendingMessage >= 0)
            {
                GameLogic.queueMessageById(GameData.pendingMessage);
                GameData.pendingMessage = -1;
            }
            // sequenceState 1 and 2 set up scripted sequences. With 2 (a new game), unit 4 is
            // marked kept and gets portrait 3, all wardrobe cells are emptied, and two cells are
            // set from the player's stats 6..9.
            if (GameCanvas.sequenceState == 1)
            {
                GameCanvas.sequenceVars[0] = 20;
                GameCanvas.sequenceVars[1] = 0;
                GameCanvas.sequenceVars[2] = 0;
                GameCanvas.sequenceVars[3] = 1;
                GameCanvas.sequenceVars[5] = 35;
                GameData.dirty = true;
                GameCanvas.phase = 0;
            }
            else
            if (GameCanvas.sequenceState == 2)
            {
                GameCanvas.units[0].stats[22] = 0;
                GameData.progress[30] = 0;
                GameCanvas.sequenceVars[0] = 5;
                GameCanvas.sequenceVars[1] = 0;
                GameCanvas.sequenceVars[2] = 0;
                GameCanvas.sequenceVars[3] = 1;
                GameCanvas.units[4].markKept();
                renderUnitImage(GameCanvas.units[4], 3);
                for (int i = 0; i < GameCanvas.wardrobeCells.length; i++)
                {
                    GameCanvas.wardrobeCells[i] = -1;
                }

                GameLogic.setCell(GameCanvas.units[0].stats[6], -1, (byte) GameCanvas.units[0].stats[7]);
                GameLogic.setCell(-1, GameCanvas.units[0].stats[8], (byte) GameCanvas.units[0].stats[9]);
            }
            // Bit 8 (0x100) is cleared when not loading a save and the low byte of messageState is
            // 0.
            if (!GameData.fromSave && (Unit.messageState & 0xff) == 0)
            {
                Unit.messageState &= 0xfffffeff;
            }
            // fromSave is cleared, and sequenceState goes back to 0 unless it is 1.
            GameData.fromSave = false;
            if (GameCanvas.sequenceState != 1)
            {
                GameCanvas.sequenceState = 0;
            }
            GameLogic.grantMilestone(GameCanvas.currentPlace);
            // Closes pack /3, opened in step 18.
            GLoftMMN.closePack();
            Unit.dead = false;
            if (GameCanvas.actors[0] != null)
            {
                GameCanvas.actors[0].setAnim(0);
            }
            GameCanvas.recruitJoined = false;
            // Recomputes both home values from the current furniture looks; the old totals are
            // kept to tell whether anything changed.
            int oldFirstHome = GameData.firstHomeValue;
            int oldSecondHome = GameData.secondHomeValue;
            GameData.firstHomeValue = GameData.secondHomeValue = 0;
            for (int animSlot = 0; animSlot < 64; animSlot++)
            {
                if (GameCanvas.furnitureLooks[animSlot] == -1)
                {
                    continue;
                }
                int recordIndex = -1;
                // Finds the furnitureRecords record whose furnitureLooks slot is animSlot. The loop
                // assumes one exists; if none does, recordIndex stays -1 and the index is invalid.
                for (int offset = 0; offset < GameCanvas.furnitureRecords.length; offset += 17)
                {
                    if (GameCanvas.furnitureRecords[offset + 2] - 1 == animSlot)
                    {
                        recordIndex = offset / 17;
                        break;
                    }
                }

                short recordMap = GameCanvas.furnitureRecords[recordIndex * 17];
                // The look's low nibble picks one of the record's values from field 3 on, so step
                // 2 adds field 5. Records on maps 22 and 34 count for the second home, all others
                // for the first.
                int step = (GameCanvas.furnitureLooks[animSlot] & 0xf) >> 0;
                short bonus = GameCanvas.furnitureRecords[recordIndex * 17 + 3 + step];
                if (recordMap != 22 && recordMap != 34)
                {
                    GameData.firstHomeValue += bonus;
                }
                else
                {
                    GameData.secondHomeValue += bonus;
                }
            }

            // The score message shows only when the first home value was already nonzero before
            // this load and either total changed.
            if (oldFirstHome != 0 && (oldFirstHome != GameData.firstHomeValue || oldSecondHome != GameData.secondHomeValue))
            {
                GameLogic.showScoreMessage();
            }
            // Music starts only if step 17 loaded a track and sound is enabled. Place 36 passes 0
            // as the second argument, every other place 1.
            if (GameData.musicTrack != -1 && GLoftMMN.soundEnabled)
            {
                GLoftMMN.playSound(5, GameCanvas.currentPlace == 36 ? 0 : 1);
            }
            return true;
        }
        }
        // draw the progress bar
        if (!GameCanvas.restarting)
        {
            // The bar's clip widens with loadStep, up to 170 px. A new map runs over steps 0..21,
            // while a save starts 8 steps ahead on a scale of 29: step 10 clips at 80 px, or at
            // 105 px when loading a save.
            if (GameData.fromSave)
            {
                g.setClip(0, 0, 170 * (GameData.loadStep + 8) / 29, 220);
            }
            else
            {
                g.setClip(0, 0, 170 * GameData.loadStep / 21, 220);
            }
            g.setColor(0xff0000);
            g.fillRect(5, 195, 176, 2);
        }
        else
        {
            // While restarting, the screen is blanked instead of drawing the bar.
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        GameData.loadStep++;
        return false;
    }

    /**
     * Called from loadMapStep steps 12 and 22 with portrait slots 0..3.
     */
    private static void renderUnitImage(Unit unit, int slot)
    {
        // Draws the unit's idle frame (anim 66), centred on a white background, into portrait
        // slot. The image size is the sprite's bounds converted from 8.8.
        unit.buildImages(7 + unit.stats[0] * 2, unit.state[6], true);
        Sprite sprite;
        (sprite = GameCanvas.actors[unit.state[5]]).setAnim(66);
        // Palette row state[15] is the unit's colouring, the same row that drawUnitsOverlay uses.
        sprite.frames.currentPalette = unit.state[15];
        int bounds[] = sprite.getBounds();
        int width = (bounds[2] - bounds[0]) >> 8;
        int height = (bounds[3] - bounds[1]) >> 8;
        Unit.icons[slot] = Image.createImage(width, height);
        Graphics g;
        (g = Unit.icons[slot].getGraphics()).setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // Centres the sprite in the image, in 8.8: a 30×40 image puts it at 15, 20.
        sprite.x = (width / 2) << 8;
        sprite.y = (height / 2) << 8;
        sprite.draw(g);
    }

    static void refreshItemSprites()
    {
        for (int i = 0; i < GameData.sprites.length; i++)
        {
            int anim;
            // Kind 44 with anim 0 or 1 switches between those two according to areaFlags[0].
            if (GameData.sprites[i] != null && GameData.entityData[i][0] == 44 && ((anim = GameData.entityData[i][3]) == 0 || anim == 1))
            {
                if (GameData.areaFlags[0] == 0)
                {
                    GameData.sprites[i].setAnim(0);
                }
                else
                {
                    GameData.sprites[i].setAnim(1);
                }
                // The sprite's resulting animation index is written back to field 3.
                GameData.entityData[i][3] = (short) GameData.sprites[i].animIndex;
            }
        }

    }

    /* converts a 1-5-5-5 colour to ARGB */
    static int toArgb(int color)
    {
        // Alpha is 255 when bit 15 is set and 0 otherwise, and each 5-bit channel is scaled by
        // 255/31. For example 0xFFFF gives 0xFFFFFFFF and 0x7C00 gives 0x00FF0000.
        return (color >> 15 & 1) * 255 << 24 | ((color >> 10 & 0x1f) * 255) / 31 << 16 | ((color >> 5 & 0x1f) * 255) / 31 << 8 | ((color >> 0 & 0x1f) * 255) / 31;
    }

    /**
     * Returns the frame id of the sprite's current animation step. animData keeps five bytes per
     * step, and the first of them is the frame.
     */
    static int getCurrentFrame(Sprite sprite)
    {
        return sprite.frames.animData[(sprite.frames.animStarts[sprite.animIndex] + sprite.frame) * 5] & 0xff;
    }

    /**
     * Returns the first entity of the given kind or, when id is not -1, the first whose field 3
     * also equals id. Returns -1 when none matches.
     */
    static int findEntity(int kind, int id)
    {
        for (int i = 0; i < GameData.entityCount; i++)
        {
            if (GameData.entityData[i][0] == kind)
            {
                if (id == -1)
                {
                    return i;
                }
                if (GameData.entityData[i][3] == id)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Stores in anchor the 8.8 centre of the tile under the entity's pixel point moved by (+16,
     * -8): the low 8 bits are cleared and 127 is added. A raw value 0x0345 becomes 0x037F, in tile
     * 3.
     */
    static void entityAnchor(int objId, int[] anchor)
    {
        isoUnproject(GameData.entityData[objId][1] + 16, GameData.entityData[objId][2] - 8, anchor);
        anchor[0] &= 0xffffff00;
        anchor[1] &= 0xffffff00;
        anchor[0] += 127;
        anchor[1] += 127;
    }

    /**
     * Puts shade and night into palette slots 0 and 1. It then sets colour 1 of every border frame
     * row from the palette and caches row 0, and sets backColor to the palette slot one after that
     * choice.
     */
    private static void setHudPalette(int night, int shade)
    {
        GameData.palette[0] = shade;
        GameData.palette[1] = night;
        // areaFlags[14] values 1..4 force a time of day; any other value uses BattleView's current
        // time.
        byte forcedTime = GameData.areaFlags[14];
        // Chooses a palette entry: base 2 when the night flag is set, otherwise 10, then
        // +0/+2/+4/+6 for the forced time in areaFlags[14] (values 1..4) or for the current time
        // of day.
        shade = 0 + (night != 0 ? 2 : 10);
        if (forcedTime == 1)
        {
            shade += 0;
        }
        else
        if (forcedTime == 2)
        {
            shade += 2;
        }
        else
        if (forcedTime == 3)
        {
            shade += 4;
        }
        else
        if (forcedTime == 4)
        {
            shade += 6;
        }
        else
        if (BattleView.isMorning())
        {
            shade += 0;
        }
        else
        if (BattleView.isNight())
        {
            shade += 6;
        }
        else
        if (BattleView.isEvening())
        {
            shade += 4;
        }
        else
        {
            shade += 2;
        }
        // The parameter night is reused here as the row counter.
        for (night = 0; night < GameData.frameSets[2].palettes.length; night++)
        {
            if (GameData.frameSets[2].palettes[night] != null)
            {
                GameData.frameSets[2].palettes[night][1] = GameData.palette[shade];
            }
        }

        // Only row 0 of the border set is cached after the recolouring.
        GameData.frameSets[2].cache(0, 0, -1, -1, 0);
        // palette[1] holds night, so this uses the same base and offset as above, plus 1. In a
        // non-night area in the evening, the border colour is slot 14 and backColor slot 15.
        shade = 1 + (GameData.palette[1] != 0 ? 2 : 10);
        if (forcedTime == 1)
        {
            shade += 0;
        }
        else
        if (forcedTime == 2)
        {
            shade += 2;
        }
        else
        if (forcedTime == 3)
        {
            shade += 4;
        }
        else
        if (forcedTime == 4)
        {
            shade += 6;
        }
        else
        if (BattleView.isMorning())
        {
            shade += 0;
        }
        else
        if (BattleView.isNight())
        {
            shade += 6;
        }
        else
        if (BattleView.isEvening())
        {
            shade += 4;
        }
        else
        {
            shade += 2;
        }
        GameData.backColor = GameData.palette[shade];
    }

    /**
     * Projects 8.8 tile coordinates to map pixels, then subtracts the camera to give view
     * coordinates.
     */
    static void worldToScreen(int x, int y, int[] out)
    {
        isoProject(x, y, out);
        out[0] -= GameData.cameraX;
        out[1] -= GameData.cameraY;
    }

    /**
     * Converts 8.8 tile coordinates to map pixels. Each axis is weighted by isoX/isoY and scaled
     * by 32 for x and 16 for y. The result is offset so tile x and y start from mapHeight * 16
     * across and 40 px down.
     */
    private static void isoProject(int x, int y, int[] out)
    {
        int originX = GameData.mapHeight * 32 / 2;
        int screenX = ((x * GameData.isoX[0] + y * GameData.isoY[0]) >> 8) * 32;
        int screenY = ((x * GameData.isoX[1] + y * GameData.isoY[1]) >> 8) * 16;
        screenX >>= 8;
        screenY >>= 8;
        screenX += originX;
        screenY += 40;
        out[0] = screenX;
        out[1] = screenY;
    }

    /**
     * The inverse of the tile placement that drawMapLayer uses: turns a map pixel point into 8.8
     * tile coordinates from the sum and difference of (x − origin)/32 and (y − 40)/16. A point 32
     * px right of the origin and 16 px below the margin gives (512, 0), which is tile (2, 0).
     */
    static void isoUnproject(int x, int y, int[] out)
    {
        int originX = (GameData.mapHeight * 32 / 2) << 8;
        x <<= 8;
        y <<= 8;
        int marginY = 40 << 8;
        out[0] = ((x - originX) / 32 + (y - marginY) / 16);
        out[1] = ((y - marginY) / 16 - (x - originX) / 32);
    }

    /**
     * Layer 0 is masked to the tile id because its high nibble holds the border; layer 1 returns
     * the whole byte.
     */
    private static int getLayerCell(int layer, int x, int y)
    {
        if (layer == 0)
        {
            return (GameData.layer0[2 + x + y * GameData.mapWidth] & 0xff) & 0xf;
        }
        else
        {
            return GameData.layer1[2 + x + y * GameData.mapWidth] & 0xff;
        }
    }

    /**
     * Counts the four edge neighbours inside the map that have a ground tile, giving 0..4.
     */
    private static int countOpenNeighbors(int x, int y)
    {
        int count = 0;
        int offsets[][] =
        {
            {
                -1, 0
            }, {
                1, 0
            }, {
                0, -1
            }, {
                0, 1
            }
        };
        for (int dir = 0; dir < 4; dir++)
        {
            int nx = x + offsets[dir][0];
            int ny = y + offsets[dir][1];
            if (nx >= 0 && nx < GameData.mapWidth && ny >= 0 && ny < GameData.mapHeight && getLayerCell(0, nx, ny) != 0)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Blocked if any corner is off the grid or blocked, or if isPathBlocked reports a unit or
     * small object there. With size 128 the corners lie 64 (a quarter tile) from the point on each
     * axis.
     */
    static boolean isBlocked(int x, int y, int size)
    {
        // Checks the four corners of a box size wide around (x,y), all in 8.8.
        int topLeft = getCellFlags(x - size / 2, y - size / 2);
        int topRight = getCellFlags(x + size / 2, y - size / 2);
        int bottomRight = getCellFlags(x + size / 2, y + size / 2);
        int bottomLeft = getCellFlags(x - size / 2, y + size / 2);
        return topLeft == 1 || isPathBlocked(topLeft, x, y, 0, true) || topRight == 1 || isPathBlocked(topRight, x, y, 0, true) || bottomRight == 1 || isPathBlocked(bottomRight, x, y, 0, true) || bottomLeft == 1 || isPathBlocked(bottomLeft, x, y, 0, true);
    }

    /**
     * Returns the flags of the cell holding an 8.8 point; any point off the grid counts as blocked
     * (1).
     */
    static int getCellFlags(int x, int y)
    {
        if (x < 0 || x >= GameData.gridWidth << 8 || y < 0 || y >= GameData.gridHeight << 8)
        {
            return 1;
        }
        else
        {
            return GameData.cellFlags[(x >> 8) + (y >> 8) * GameData.gridWidth];
        }
    }

    static boolean isPathBlocked(int cellFlag, int x, int y, int ignoredUnit, boolean nearOnly)
    {
        // Bits 9-13 hold the unit standing on the cell. ignoredUnit excludes one unit index. When
        // nearOnly is true, the cell only blocks if the unit is within 128 (half a tile in 8.8) of the point.
        if ((cellFlag & 0x3e00) != 0)
        {
            // A point of -1 means no position, and then any unit on the cell blocks, including
            // ignoredUnit.
            if (x == -1 || y == -1)
            {
                return true;
            }
            int unitIndex = (cellFlag & 0x3e00) >> 9;
            if (ignoredUnit != unitIndex)
            {
                if (!nearOnly)
                {
                    return true;
                }
                Unit unit;
                int dx = (unit = GameCanvas.units[unitIndex]).position[0] - x;
                int dy = unit.position[1] - y;
                if (GLoftMMN.sqrt((long) (dx * dx + dy * dy)) <= 128)
                {
                    return true;
                }
            }
        }
        // An entity cell blocks only through a listed object whose table width for its current
        // animation is below 5; markers and wider objects do not block.
        if ((cellFlag & 3) == 2)
        {
            int slot = (cellFlag & 0x1fc) >> 2;
            for (int i = 0; i < 4; i++)
            {
                byte entry;
                if ((entry = GameData.cellSlots[slot * 4 + i]) != -1)
                {
                    int entity = entry & 0xff;
                    if (GameData.entityData[entity][0] < 90 && readTableField(GameData.entityData[entity][0], 1, GameData.entityData[entity][3]) < 5)
                    {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Draws the image only when it overlaps the current map clip held in GameData.clipX..clipH.
     */
    private static void drawIfVisible(Graphics g, Image image, int x, int y, int anchor)
    {
        if (rectOverlaps(x, y, image.getWidth(), image.getHeight(), GameData.clipX, GameData.clipY, GameData.clipX + GameData.clipW, GameData.clipY + GameData.clipH))
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Overlap test between a box given by width and height and a box given by edges. Touching
     * counts on one side only: x + width == left still overlaps, but x == right does not.
     */
    private static boolean rectOverlaps(int x, int y, int width, int height, int left, int top, int right, int bottom)
    {
        if (x >= right)
        {
            return false;
        }
        if (x + width < left)
        {
            return false;
        }
        if (y >= bottom)
        {
            return false;
        }
        return y + height >= top;
    }

    /**
     * The same test with both boxes given by edges: right == otherLeft counts as overlap, left ==
     * otherRight does not.
     */
    static boolean rectIntersects(int left, int top, int right, int bottom, int otherLeft, int otherTop, int otherRight, int otherBottom)
    {
        if (left >= otherRight)
        {
            return false;
        }
        if (right < otherLeft)
        {
            return false;
        }
        if (top >= otherBottom)
        {
            return false;
        }
        return bottom >= otherTop;
    }

    /* renders one layer of the map area (worldX, worldY, width, height) into the offscreen buffer at (destX, destY) */
    private static void drawMapLayer(Graphics g, int layer, int worldX, int worldY, int width, int height, int destX, int destY)
    {
        GameData.graphics.getClipWidth();
        GameData.graphics.getClipHeight();
        // The area's clip is stored in GameData so that drawIfVisible and the entity pass can test
        // against it.
        GameData.graphics.setClip(destX, destY, width, height);
        GameData.clipX = destX;
        GameData.clipY = destY;
        GameData.clipW = width;
        GameData.clipH = height;
        // The ground, overlay and entity layers extend the area 64 px down, since tiles are drawn
        // upward from their base point and a tile based below the area can still reach into it.
        if (layer < 3)
        {
            height += 64;
        }
        int spanW = width;
        int spanH = height;
        // A span below one tile (32×16 px) could put two unprojected corners on the same tile row,
        // and the slopes below divide by those row differences.
        if (spanW < 32)
        {
            spanW = 32;
        }
        if (spanH < 16)
        {
            spanH = 16;
        }
        if (layer == 0)
        {
            GameData.graphics.setColor(GameData.backColor);
            GameData.graphics.fillRect(destX, destY, width, height);
        }
        // The four view corners are unprojected into tile space, where the screen rectangle
        // becomes a diamond: topRight has the smallest tile row and bottomLeft the largest.
        isoUnproject(worldX, worldY, GameData.viewTopLeft);
        isoUnproject(worldX + spanW, worldY, GameData.viewTopRight);
        isoUnproject(worldX + spanW, worldY + spanH, GameData.viewBottomRight);
        isoUnproject(worldX, worldY + spanH, GameData.viewBottomLeft);
        int axis = 0;
        int slopeBA = 0;
        int slopeBC = 0;
        GameData.viewTopLeft[axis = 0] = GameData.viewTopLeft[axis] >> 8;
        GameData.viewTopLeft[axis = 1] = GameData.viewTopLeft[axis] >> 8;
        GameData.viewTopRight[axis = 0] = GameData.viewTopRight[axis] >> 8;
        GameData.viewTopRight[axis = 1] = GameData.viewTopRight[axis] >> 8;
        GameData.viewBottomRight[axis = 0] = GameData.viewBottomRight[axis] >> 8;
        GameData.viewBottomRight[axis = 1] = GameData.viewBottomRight[axis] >> 8;
        GameData.viewBottomLeft[axis = 0] = GameData.viewBottomLeft[axis] >> 8;
        GameData.viewBottomLeft[axis = 1] = GameData.viewBottomLeft[axis] >> 8;
        // rowCount covers the tile rows from topRight's to bottomLeft's, both included. The slopes
        // are 8.8 columns per tile row along the diamond edges: from topRight to topLeft (BA) and
        // to bottomRight (BC), then from topLeft and from bottomRight to bottomLeft.
        int rowCount = GameData.viewBottomLeft[1] - GameData.viewTopRight[1] + 1;
        slopeBA = (GameData.viewTopLeft[0] - GameData.viewTopRight[0] << 8) / (GameData.viewTopLeft[1] - GameData.viewTopRight[1]);
        slopeBC = (GameData.viewBottomRight[0] - GameData.viewTopRight[0] << 8) / (GameData.viewBottomRight[1] - GameData.viewTopRight[1]);
        int slopeAD = (GameData.viewBottomLeft[0] - GameData.viewTopLeft[0] << 8) / (GameData.viewBottomLeft[1] - GameData.viewTopLeft[1]);
        int slopeCD = (GameData.viewBottomLeft[0] - GameData.viewBottomRight[0] << 8) / (GameData.viewBottomLeft[1] - GameData.viewBottomRight[1]);
        // left and right tile column for every tile row of the visible diamond
        for (int row = 0; row < rowCount; row++)
        {
            int tileRow;
            // For each row from topRight down, the right edge follows B→C until bottomRight's row
            // and then C→D. The left edge follows B→A until topLeft's row and then A→D. scanLeft
            // and scanRight hold the columns in 8.8.
            if ((tileRow = row + GameData.viewTopRight[1]) < GameData.viewBottomRight[1])
            {
                GameData.scanRight[row] = (GameData.viewTopRight[0] << 8) + (tileRow - GameData.viewTopRight[1]) * slopeBC;
            }
            else
            {
                GameData.scanRight[row] = (GameData.viewBottomRight[0] << 8) + (tileRow - GameData.viewBottomRight[1]) * slopeCD;
            }
            if (tileRow < GameData.viewTopLeft[1])
            {
                GameData.scanLeft[row] = (GameData.viewTopRight[0] << 8) + (tileRow - GameData.viewTopRight[1]) * slopeBA;
            }
            else
            {
                GameData.scanLeft[row] = (GameData.viewTopLeft[0] << 8) + (tileRow - GameData.viewTopLeft[1]) * slopeAD;
            }
        }

        // Layer 2 draws only the single-frame entities collected by drawMap, moved from map to
        // buffer coordinates.
        if (layer == 2)
        {
            int offsetX = destX - worldX;
            int offsetY = destY - worldY;
            for (int i = 0; i < GameData.visibleCount; i++)
            {
                int entity = GameData.visibleIdx[i] & 0xff;
                int bounds[];
                if (rectIntersects((bounds = GameData.entityBounds[entity])[0] + offsetX, bounds[1] + offsetY, bounds[2] + offsetX, bounds[3] + offsetY, GameData.clipX, GameData.clipY, GameData.clipX + GameData.clipW, GameData.clipY + GameData.clipH))
                {
                    Sprite entitySprite = GameData.sprites[entity];
                    short record[] = GameData.entityData[entity];
                    entitySprite.x = offsetX + record[1] << 8;
                    entitySprite.y = offsetY + record[2] << 8;
                    entitySprite.frames.currentPalette = record[4];
                    entitySprite.draw(GameData.graphics);
                }
            }

            return;
        }
        // baseX and baseY place tile (0, 0) in buffer coordinates, including fixed shifts of -16
        // and +16 px.
        byte cells[] = layer != 0 ? GameData.layer1 : GameData.layer0;
        int baseX = (GameData.mapHeight * 32 / 2) + (destX - worldX - 16);
        int baseY = 40 + (destY - worldY + 16);
        Image images[][] = null;
        if (layer == 0)
        {
            images = GameData.frameSets[0].images;
        }
        else
        if (layer == 1)
        {
            images = GameData.frameSets[1].images;
        }
        // Layer 3 needs the player's tile to draw the player at the right point in the depth
        // order.
        int playerX = -1;
        int playerY = -1;
        if (layer == 3)
        {
            if (GameCanvas.units != null)
            {
                Unit unit;
                playerX = (unit = GameCanvas.units[0]).position[0] >> 8;
                playerY = unit.position[1] >> 8;
            }
        }
        for (int row = 0; row < rowCount; row++)
        {
            int tileY;
            if ((tileY = GameData.viewTopRight[1] + row) < 0 || tileY >= GameData.mapHeight)
            {
                continue;
            }
            // The scanned span is widened by one column on each side.
            int firstCol = (GameData.scanLeft[row] >> 8) - 1;
            int lastCol = (GameData.scanRight[row] >> 8) + 1;
            int rowStart = 2 + tileY * GameData.mapWidth;
            int gridRowStart = tileY * GameData.gridWidth;
            for (int tileX = firstCol; tileX <= lastCol; tileX++)
            {
                if (tileX < 0 || tileX >= GameData.mapWidth)
                {
                    continue;
                }
                // Layer 3 draws straight to the screen Graphics g, in the 176×176 viewport at y
                // 20. For each cell it draws the animated objects first, then the unit and the
                // player standing there.
                if (layer == 3)
                {
                    short cellFlag;
                    if (((cellFlag = GameData.cellFlags[tileX + gridRowStart]) & 3) == 2)
                    {
                        int slotRecord = (cellFlag & 0x1fc) >> 2;
                        int slotBase = slotRecord << 2;
                        byte entry;
                        for (int i = 0; i < 4 && (entry = GameData.cellSlots[slotBase + i]) != -1; i++)
                        {
                            int entity = entry & 0xff;
                            short entityRecord[];
                            if ((entityRecord = GameData.entityData[entity])[0] < 90)
                            {
                                Sprite entitySprite;
                                // Only objects with more than one frame are drawn here, since
                                // single-frame ones are already in the buffer. After each one,
                                // drawMapRegion repaints buffered entities in front of it within
                                // its bounds, and then its animation advances.
                                if (((entitySprite = GameData.sprites[entity]).frames.animLengths[entitySprite.animIndex] & 0xff) > 1)
                                {
                                    g.setClip(0, 20, 176, 176);
                                    entitySprite.x = entityRecord[1] - GameData.cameraX + 0 << 8;
                                    entitySprite.y = entityRecord[2] - GameData.cameraY + 20 << 8;
                                    entitySprite.frames.currentPalette = entityRecord[4];
                                    entitySprite.draw(g);
                                    int bounds[] = entitySprite.getBounds();
                                    bounds[0] >>= 8;
                                    bounds[1] >>= 8;
                                    bounds[2] >>= 8;
                                    bounds[3] >>= 8;
                                    drawMapRegion(g, bounds, tileX, tileY, null);
                                    entitySprite.advance();
                                }
                                // The target highlight is checked for every listed object on the
                                // cell, animated or not.
                                drawTargetHighlight(g, entity);
                            }
                        }

                    }
                    // a unit standing on this cell is drawn before or after the player by depth
                    int unitIndex = (cellFlag & 0x3e00) >> 9;
                    // Depth is the sum of the 8.8 coordinates, and the deeper of unit and player
                    // is drawn in the later pass, so it ends up in front. When the unit is deeper,
                    // playerPass becomes 0 and the player is drawn first.
                    int playerHere = tileX == playerX && tileY == playerY ? 1 : 0;
                    int pass = 0;
                    int playerPass = 1;
                    Unit unit;
                    int playerDepth = (unit = GameCanvas.units[0]).position[0] + unit.position[1];
                    int unitDepth = 0;
                    if (unitIndex > 0)
                    {
                        unitDepth = (unit = GameCanvas.units[unitIndex]).position[0] + unit.position[1];
                    }
                    if (unitDepth > playerDepth)
                    {
                        playerPass = 0;
                    }
                    g.setClip(0, 20, 176, 176);
                    for (; pass < 2; pass++)
                    {
                        if (pass != playerPass && unitIndex > 0)
                        {
                            g.setClip(0, 20, 176, 176);
                            unit.draw(g, false);
                        }
                        if (pass == playerPass && playerHere != 0)
                        {
                            g.setClip(0, 20, 176, 176);
                            // drawPlayer draws into GameData.graphics, so that is pointed at the
                            // screen here; drawMap sets it back to the offscreen buffer when it
                            // starts.
                            GameData.graphics = g;
                            drawPlayer(false);
                        }
                    }

                    // The overlay parts (true) of unit and player are drawn after both bodies.
                    if (unitIndex > 0)
                    {
                        unit.draw(g, true);
                    }
                    if (playerHere != 0)
                    {
                        drawPlayer(true);
                    }
                    continue;
                }
                int tileId;
                // Layers 0 and 1 skip empty cells. Tile ids are 1-based in the map and become
                // 0-based after the decrement below.
                if (layer > 2 || (tileId = cells[rowStart + tileX] & 0xf) <= 0)
                {
                    continue;
                }
                // Each step along x moves a tile 16 px right and 8 px down, and each step along y
                // 16 px left and 8 px down. So tile (3, 1) sits 32 px right of and 32 px below
                // tile (0, 0).
                int screenX = baseX + (tileX - tileY) * 32 / 2;
                int screenY = baseY + (tileX + tileY) * 16 / 2;
                int groundTile;
                if (layer == 0)
                {
                    groundTile = tileId;
                }
                else
                {
                    groundTile = GameData.layer0[rowStart + tileX] & 0xf;
                }
                // A ground tile of kind 1 shifts the tile, and any overlay above it, 16 px right.
                if (groundTile > 0 && GameData.groundTileKinds[groundTile - 1] == 1)
                {
                    screenX += 16;
                }
                tileId--;
                if (layer == 0)
                {
                    byte border;
                    // A nonzero high nibble draws border frame (nibble − 1) of frameSets[2] at its
                    // table offset. It is drawn before the ground image, which is then painted
                    // over it.
                    if ((border = (byte) ((cells[rowStart + tileX] & 0xf0) >> 4)) >= 1)
                    {
                        byte borderIndex = (byte) (border - 1);
                        GameData.frameSets[2].paintFrame(GameData.graphics, borderIndex, screenX + GameData.offsets[borderIndex][0], screenY + GameData.offsets[borderIndex][1], 0, 0, 0);
                    }
                    int column = GameData.groundTileModules[tileId] & 0xff;
                    Image image = images[GameData.groundTilePalettes[tileId] & 0xff][column];
                    // Anchor 20 is TOP | LEFT, and the y passed is screenY minus the image height,
                    // so the image's bottom edge sits on screenY.
                    drawIfVisible(GameData.graphics, image, screenX, (screenY - image.getHeight()), 20);
                    int rightTile;
                    // A kind-2 tile with a kind-1 tile to its right is drawn a second time, 16 px
                    // right and 8 px lower.
                    if ((GameData.tileData[GameData.rowOffset + tileId * 3 + 2] & 0xff) == 2 && tileX < GameData.mapWidth - 1 && (rightTile = cells[(rowStart + tileX) + 1] & 0xf) > 0 && (GameData.tileData[GameData.rowOffset + (rightTile - 1) * 3 + 2] & 0xff) == 1)
                    {
                        drawIfVisible(GameData.graphics, image, screenX + 16, screenY - image.getHeight() + 8, 20);
                    }
                }
                else
                {
                    int column;
                    // Column 255 marks a slot with no overlay. Overlays are raised by their lift
                    // value.
                    if (layer == 1 && (column = GameData.overlayTileModules[tileId] & 0xff) != 255)
                    {
                        Image overlay = images[GameData.overlayTilePalettes[tileId] & 0xff][column];
                        drawIfVisible(GameData.graphics, overlay, screenX, (screenY - overlay.getHeight()) - GameData.overlayTileLift[tileId], 20);
                    }
                }
            }

        }

    }

    /**
     * Brings the wrapping offscreen buffer up to date with the camera and copies it to the view,
     * then draws the live layer 3 and the unit overlays on top. lastCameraX and lastCameraY record
     * the camera position the buffer shows.
     */
    static void drawMap(Graphics g)
    {
        GameData.graphics = GameData.offscreenGraphics;
        int width = GameData.offscreen.getWidth();
        int height = GameData.offscreen.getHeight();
        int wrapX;
        // The offscreen buffer wraps around; wrapX/wrapY give the camera position in it, always
        // 0..size-1 even for negative camera values.
        if ((wrapX = GameData.cameraX % width) < 0)
        {
            wrapX += width;
        }
        int wrapY;
        if ((wrapY = GameData.cameraY % height) < 0)
        {
            wrapY += height;
        }
        // rightW and bottomH are the parts of the buffer from the wrap point to its edge, which
        // land at the view's top-left.
        int rightW = width - wrapX;
        int bottomH = height - wrapY;
        int scrollX = GameData.cameraX - GameData.lastCameraX;
        int scrollY = GameData.cameraY - GameData.lastCameraY;
        // Collects shown objects of width up to 7 whose bounds meet a buffer-sized area at the
        // camera. Single-frame ones go into visibleIdx for layer 2 and drawMapRegion, and every
        // match gets its palette row set.
        GameData.visibleCount = 0;
        for (int i = 0; i < GameData.entityCount; i++)
        {
            Sprite sprite = GameData.sprites[i];
            short record[];
            if ((record = GameData.entityData[i])[0] < 90 && record[5] != -127 && GameData.entityWidth[i] <= 7)
            {
                sprite.x = record[1] - GameData.cameraX << 8;
                sprite.y = record[2] - GameData.cameraY << 8;
                int bounds[];
                if (rectIntersects((bounds = GameData.entityBounds[i])[0] - GameData.cameraX, bounds[1] - GameData.cameraY, bounds[2] - GameData.cameraX, bounds[3] - GameData.cameraY, 0, 0, width, height))
                {
                    if ((sprite.frames.animLengths[sprite.animIndex] & 0xff) == 1)
                    {
                        GameData.visibleIdx[GameData.visibleCount] = (byte) i;
                        GameData.visibleCount++;
                    }
                    sprite.frames.currentPalette = record[4];
                }
            }
        }

        // small scrolls only redraw the exposed strips of the wrapping buffer
        if (Math.abs(scrollX) <= 32 && Math.abs(scrollY) <= 32)
        {
            // A horizontal scroll redraws a 16-px column at the new edge: on the right when moving
            // right, on the left otherwise. A column that crosses the buffer edge is drawn in two
            // passes, the second at the wrapped position, and each pass is split at wrapY.
            if (scrollX > 0 || scrollX < 0)
            {
                int stripX;
                int worldX;
                if (scrollX > 0)
                {
                    stripX = wrapX - 16;
                    worldX = GameData.cameraX + width - 16;
                }
                else
                {
                    stripX = wrapX;
                    worldX = GameData.cameraX;
                }
                int passes = 1;
                if (stripX < 0 || stripX + 16 >= width)
                {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++)
                {
                    for (int pass = 0; pass < passes; pass++)
                    {
                        if (pass == 1)
                        {
                            if (stripX < 0)
                            {
                                stripX = width + stripX;
                            }
                            else
                            if (stripX + 16 >= width)
                            {
                                stripX = -(width - stripX);
                            }
                        }
                        // The buffer's upper part (0..wrapY) shows the world rows below bottomH,
                        // and its lower part the rows from the camera top down.
                        drawMapLayer(null, layer, worldX, GameData.cameraY + bottomH, 16, wrapY, stripX, 0);
                        drawMapLayer(null, layer, worldX, GameData.cameraY, 16, bottomH, stripX, wrapY);
                    }
                }

                GameData.lastCameraX = GameData.cameraX;
            }
            // A vertical scroll redraws all four wrapped quadrants of the buffer for layers 0..2.
            if (scrollY > 0 || scrollY < 0)
            {
                int stripY;
                if (scrollY > 0)
                {
                    stripY = wrapY - 16;
                }
                else
                {
                    stripY = wrapY;
                }
                int passes = 1;
                if (stripY < 0 || stripY + 16 >= height)
                {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++)
                {
                    for (int pass = 0; pass < passes; pass++)
                    {
                        drawMapLayer(null, layer, GameData.cameraX, GameData.cameraY, rightW, bottomH, wrapX, wrapY);
                        drawMapLayer(null, layer, GameData.cameraX + rightW, GameData.cameraY + bottomH, wrapX, wrapY, 0, 0);
                        drawMapLayer(null, layer, GameData.cameraX, GameData.cameraY + bottomH, rightW, wrapY, wrapX, 0);
                        drawMapLayer(null, layer, GameData.cameraX + rightW, GameData.cameraY, wrapX, bottomH, 0, wrapY);
                    }
                }

                GameData.lastCameraY = GameData.cameraY;
            }
        }
        else
        {
            // A scroll of over 32 px on either axis redraws the whole buffer, in four quadrants
            // per layer.
            for (int layer = 0; layer < 3; layer++)
            {
                drawMapLayer(null, layer, GameData.cameraX, GameData.cameraY, rightW, bottomH, wrapX, wrapY);
                drawMapLayer(null, layer, GameData.cameraX + rightW, GameData.cameraY + bottomH, wrapX, wrapY, 0, 0);
                drawMapLayer(null, layer, GameData.cameraX, GameData.cameraY + bottomH, rightW, wrapY, wrapX, 0);
                drawMapLayer(null, layer, GameData.cameraX + rightW, GameData.cameraY, wrapX, bottomH, 0, wrapY);
            }

            GameData.lastCameraX = GameData.cameraX;
            GameData.lastCameraY = GameData.cameraY;
        }
        g.setClip(0, 20, 176, 176);
        // Each buffer quadrant goes to its view position: the part from the wrap point to the edge
        // goes top-left, and the rest follows to the right and below.
        blitOffscreen(g, 0, 0, wrapX, wrapY, rightW, bottomH);
        blitOffscreen(g, 0, wrapY, wrapX, bottomH, rightW, 0);
        blitOffscreen(g, wrapX, 0, rightW, wrapY, 0, bottomH);
        blitOffscreen(g, wrapX, wrapY, rightW, bottomH, 0, 0);
        g.setClip(0, 20, 176, 176);
        // Layer 3 and the unit overlays are drawn last, straight onto the screen.
        drawMapLayer(g, 3, GameData.cameraX, GameData.cameraY, 176, 176, 0, 20);
        drawUnitsOverlay(g);
    }

    /**
     * Copies a buffer region to the view at (x, y + 20), trimmed so it ends at 176 px. Empty sizes
     * and negative source positions are skipped.
     */
    private static void blitOffscreen(Graphics g, int srcX, int srcY, int w, int h, int x, int y)
    {
        if (x + w >= 176)
        {
            w -= x + w - 176;
        }
        if (y + h >= 176)
        {
            h -= y + h - 176;
        }
        if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0)
        {
            // Transform 0 means no rotation, and anchor 20 is TOP | LEFT.
            g.drawRegion(GameData.offscreen, srcX, srcY, w, h, 0, x + 0, y + 20, 20);
        }
    }

    /* redraws the visible entities that lie in front of the given tile inside the clip rectangle */
    private static void drawMapRegion(Graphics g, int[] clip, int tileX, int tileY, Unit unit)
    {
        // depth is the tile's x + y, and clip holds pixel edges left, top, right, bottom.
        int depth = tileX + tileY;
        int offX = -GameData.cameraX + 0;
        int offY = -GameData.cameraY + 20;
        for (int i = 0; i < GameData.visibleCount; i++)
        {
            int idx = GameData.visibleIdx[i] & 0xff;
            // Width-6 entities are never redrawn here, while width 7 is drawn whenever it meets
            // clip.
            if (GameData.entityWidth[idx] != 6)
            {
                int bounds[] = GameData.entityBounds[idx];
                short record[];
                int ex = (record = GameData.entityData[idx])[5] & 0xff;
                int ey = record[6] & 0xff;
                byte w = GameData.entityWidth[idx];
                byte h = GameData.entityHeight[idx];
                int entityDepth;
                // A small mirrored object measures depth from a corner of its footprint: the far-x
                // corner when its cell was preset (field 9 = -1), the opposite corner otherwise.
                // Other objects use the anchor cell.
                if (GameData.entityWidth[idx] < 5 && record[8] == 1)
                {
                    if (record[9] == -1)
                    {
                        entityDepth = ex + w - 1 + (ey - (h - 1));
                    }
                    else
                    {
                        entityDepth = ex - (w - 1) + (ey + (h - 1));
                    }
                }
                else
                {
                    entityDepth = ex + ey;
                }
                // An entity is redrawn when its bounds meet clip and it is deeper than the tile
                // with ex or ey at least the tile's, or at the same depth with a width below its
                // height.
                if ((GameData.entityWidth[idx] == 7 || entityDepth > depth && (ex >= tileX || ey >= tileY) || entityDepth == depth && w < h)
                        && rectIntersects(bounds[0] + offX, bounds[1] + offY, bounds[2] + offX, bounds[3] + offY, clip[0], clip[1], clip[2], clip[3]))
                {
                    byte w2 = GameData.entityWidth[idx];
                    byte h2 = GameData.entityHeight[idx];
                    int inside = 0;
                    // A multi-cell entity is not drawn over the unit standing inside its
                    // footprint; mirrored ones take w along x, the others h.
                    if (unit != null && (w2 > 1 || h2 > 1))
                    {
                        int ux = unit.position[0] >> 8;
                        int uy = unit.position[1] >> 8;
                        if (record[8] == 1)
                        {
                            if (ux >= ex && ux < ex + w2 && uy > ey - h2 && uy <= ey)
                            {
                                inside = 1;
                            }
                        }
                        else
                        if (ux >= ex && ux < ex + h2 && uy > ey - w2 && uy <= ey)
                        {
                            inside = 1;
                        }
                    }
                    if (inside == 0)
                    {
                        // The clip is the given box intersected with the viewport.
                        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                        g.clipRect(0, 20, 176, 176);
                        Sprite sprite;
                        (sprite = GameData.sprites[idx]).x = offX + record[1] << 8;
                        sprite.y = offY + record[2] << 8;
                        sprite.frames.currentPalette = record[4];
                        sprite.draw(g);
                    }
                }
            }
        }

    }

    /**
     * Redraws the objects in front of a unit, using its latest pixel bounds and its tile;
     * drawPlayer calls this after drawing the player's body.
     */
    static void drawOccluders(Graphics g, Unit unit)
    {
        drawMapRegion(g, unit.bounds, unit.position[0] >> 8, unit.position[1] >> 8, unit);
    }

    /**
     * Returns the kind-93 record whose 176×176 area contains the view point plus camera and whose
     * centre is nearest, or -1. The start value 100000 is above the largest squared distance
     * inside an area, 2 × 88² = 15488, so any containing area qualifies.
     */
    static int findScreenArea(int[] point)
    {
        int x = point[0] + GameData.cameraX;
        int y = point[1] + GameData.cameraY;
        int best = -1;
        int bestDist = 100000;
        for (int i = 0; i < GameData.entityCount; i++)
        {
            short record[];
            if ((record = GameData.entityData[i])[0] == 93 && x >= record[1] && y >= record[2] && x < record[1] + 176 && y < record[2] + 176)
            {
                int dx = x - (record[1] + 88);
                int dy = y - (record[2] + 88);
                int dist;
                if ((dist = dx * dx + dy * dy) < bestDist)
                {
                    best = i;
                    bestDist = dist;
                }
            }
        }

        return best;
    }

    /**
     * Returns 0, 1, 2 or 3 for a point within 11 px of the left, right, top or bottom edge,
     * checked in that order, and -1 otherwise. The top test subtracts 46 first, so it catches y
     * below 57: (5, 100) gives 0 and (80, 50) gives 2.
     */
    static int getScreenEdge(int[] point)
    {
        if (point[0] < 11)
        {
            return 0;
        }
        if (point[0] > 165)
        {
            return 1;
        }
        if (point[1] - 46 < 11)
        {
            return 2;
        }
        if (point[1] > 165)
        {
            return 3;
        }
        return -1;
    }

    /**
     * Indexes entry 5 of the open pack. Each of the 90 kinds has a count byte, one byte per
     * animation, a name count byte and that many name bytes. A kind with 3 animations and 2 names
     * takes 7 bytes, so the next kind starts 7 bytes later.
     */
    private static void loadObjectTable()
    {
        GameData.objectTable = GLoftMMN.readEntry(5);
        GameData.objectOffsets = new short[90];
        int offset = 0;
        for (int kind = 0; kind < 90; kind++)
        {
            GameData.objectOffsets[kind] = (short) offset;
            int cellCount = GameData.objectTable[offset++] & 0xff;
            int nameStart = offset + cellCount;
            int nameCount = GameData.objectTable[nameStart++] & 0xff;
            offset = nameStart + nameCount;
        }

    }

    /**
     * Finds the name string of an object kind by skipping the name counts of lower kinds in
     * entityNameIds and then reading entry index. If kinds 0 and 1 have 3 and 1 names, kind 2
     * index 0 reads entry 4. An entry of -1 gives the text UNKNOWN !, and kinds 90 and up return
     * null.
     */
    static String getEntityName(int kind, int index)
    {
        int offset = 0;
        int i = 0;
        while (i < 90)
        {
            int count = readTableField(i, 3, -1);
            if (i != kind)
            {
                offset += count;
                i++;
                continue;
            }
            byte id;
            if ((id = GameData.entityNameIds[offset + index]) == -1)
            {
                return "UNKNOWN !";
            }
            return GLoftMMN.getString(id & 0xff);
        }
        return null;
    }

    /**
     * Reads one field of an object kind: 0 the animation count, 1 and 2 the footprint width (byte
     * >> 3) and height (low 3 bits) for animation index, 3 the name count and 4 a name byte. A
     * byte 0x1A gives width 3 and height 2, and bytes of 128 and up give a negative width. Any
     * other field returns -1.
     */
    static int readTableField(int kind, int field, int index)
    {
        int pos = GameData.objectOffsets[kind];
        int count = GameData.objectTable[pos++] & 0xff;
        if (field == 0)
        {
            return count;
        }
        if (field == 1)
        {
            return GameData.objectTable[pos + index] >> 3;
        }
        if (field == 2)
        {
            return GameData.objectTable[pos + index] & 7;
        }
        int namePos = pos + count;
        if (field == 3)
        {
            return GameData.objectTable[namePos] & 0xff;
        }
        if (field == 4)
        {
            return GameData.objectTable[namePos + 1 + index] & 0xff;
        }
        return -1;
    }

    /**
     * Draws the player in two calls per frame. With false it draws the body with its costume
     * modules, then its occluders. With true it draws the info panel and the emote marker. Both
     * calls refresh unit.bounds in pixels, and in game state 18 the method returns before any of
     * this.
     */
    private static void drawPlayer(boolean overlay)
    {
        Unit unit = GameCanvas.units[0];
        Sprite sprite = GameCanvas.actors[0];
        if (GameCanvas.gameState == 18)
        {
            return;
        }
        if (!overlay)
        {
            unit.tickTimers();
            int screenPos[] =
            {
                0, 0
            };
            // With hidePlayer set, the animation only advances, so it keeps time while nothing is
            // drawn.
            if (GameData.hidePlayer)
            {
                sprite.advance();
                return;
            }
            // In phase 5 with no pending phase, the sprite keeps its last position.
            if (GameCanvas.phase != 5 || GameCanvas.nextPhase >= 0)
            {
                worldToScreen(unit.position[0], unit.position[1], screenPos);
                sprite.x = screenPos[0] + 0 << 8;
                sprite.y = screenPos[1] + 20 << 8;
            }
            // Row 0 of the player's frames is patched in place: modules that moduleParts marks as
            // part 5 take up to three costume images.
            sprite.frames.currentPalette = 0;
            Image modules[] = sprite.frames.images[0];
            int part = 0;
            // replace the costume parts of the player sprite
            for (int i = 0; i < sprite.frames.moduleCount; i++)
            {
                byte partKind;
                if ((partKind = GameCanvas.moduleParts[unit.stats[0]][i]) == 5)
                {
                    // A costume shows for stats[0] 0 with stats[4] 11, or when stats[22] is over
                    // 40 and progress[30] is 1. Otherwise progress[30] is cleared and the base
                    // images are used.
                    if (unit.stats[0] == 0 && unit.stats[4] == 11 || unit.stats[22] > 40 && GameData.progress[30] == 1)
                    {
                        int set = unit.stats[0];
                        // count is the number of styles in set 5. Set 0 has one style fewer and
                        // skips index count − 1. A costume at count or beyond borrows from the
                        // other set through the extra style tables: in set 1 with count 10,
                        // costume 12 uses secondaryExtraStyles[2] from set 0.
                        int count = GameCanvas.spriteGrid[set][5].moduleCount / GameCanvas.modulesPerStyle[set][5];
                        int costume = unit.stats[4];
                        if (unit.stats[0] == 0)
                        {
                            count--;
                        }
                        if (unit.stats[0] == 0 && costume >= count - 1)
                        {
                            costume++;
                        }
                        if (costume >= count)
                        {
                            int extra = costume - count;
                            if (unit.stats[0] == 0)
                            {
                                set = 1;
                                costume = Unit.primaryExtraStyles[extra];
                            }
                            else
                            {
                                set = 0;
                                costume = Unit.secondaryExtraStyles[extra];
                            }
                        }
                        // Each style has three images in row 0, so costume 4, part 1 is image 13.
                        modules[i] = GameCanvas.spriteGrid[set][5].images[0][costume * 3 + part];
                    }
                    else
                    {
                        GameData.progress[30] = 0;
                        modules[i] = Unit.baseImages[part];
                    }
                    if (++part == 3)
                    {
                        break;
                    }
                }
            }

            sprite.draw(GameData.graphics);
        }
        // Bounds are taken after drawing and kept in pixels for drawOccluders and
        // drawUnitsOverlay.
        unit.bounds = sprite.getBounds();
        unit.bounds[0] >>= 8;
        unit.bounds[1] >>= 8;
        unit.bounds[2] >>= 8;
        unit.bounds[3] >>= 8;
        if (overlay)
        {
            GameCanvas.screenGraphics.setClip(0, 20, 176, 176);
            // The info panel shows in phase 0 when an entity or a unit is targeted, except during
            // sequence 1.
            if (GameCanvas.phase == 0 && (GameData.targetEntity != -1 || GameData.targetUnit != -1) && GameCanvas.sequenceState != 1)
            {
                BattleView.drawUnitInfo(GameData.graphics, null, false, true, false, null);
            }
            Sprite marker = GameCanvas.uiActors[19];
            // The emote marker restarts whenever Unit.emoteAnim changes. It hangs as a child
            // sprite 46 px (11776 in 8.8) above the player. Animation 76 holds once finished,
            // while other animations keep advancing.
            if (Unit.emoteAnim >= 0)
            {
                if (marker.animIndex != Unit.emoteAnim)
                {
                    marker.animIndex = -1;
                    marker.setAnim(Unit.emoteAnim);
                    marker.parent = sprite;
                    marker.x = 0;
                    marker.y = -11776;
                }
                marker.draw(GameData.graphics);
                if (marker.animIndex != 76 || !marker.isFinished())
                {
                    marker.advance();
                }
            }
            else
            {
                marker.animIndex = -1;
            }
        }
        // In the body call, the occluders come after the player, then the animation advances
        // unless the phase is 1.
        if (!overlay)
        {
            drawOccluders(GameData.graphics, unit);
        }
        if (!overlay && GameCanvas.phase != 1)
        {
            sprite.advance();
        }
    }

    /**
     * Draws the info panel for the targeted entity, only in phase 0 and at most once until
     * highlightDrawn is reset.
     */
    private static void drawTargetHighlight(Graphics g, int entity)
    {
        if (GameCanvas.phase == 0 && !GameData.highlightDrawn && entity == GameData.targetEntity)
        {
            Sprite sprite = GameData.sprites[entity];
            short record[] = GameData.entityData[entity];
            GameData.highlightDrawn = true;
            g.setClip(0, 20, 176, 176);
            sprite.x = record[1] - GameData.cameraX + 0 << 8;
            sprite.y = record[2] - GameData.cameraY + 20 << 8;
            BattleView.drawUnitInfo(g, sprite, true, false, false, null);
        }
    }

    /**
     * Draws the player's action overlay in phase 5. For visible units in animation 67, it also
     * draws a frame of animation 68 over them.
     */
    private static void drawUnitsOverlay(Graphics g)
    {
        g.setClip(0, 20, 176, 176);
        // An item byte 10 of 255 skips the action overlay.
        if (GameCanvas.phase == 5 && GameCanvas.nextPhase < 0 && GameData.selectedAction > 0 && (BattleView.readItemByte(GameData.selectedAction, 10) & 0xff) != 255)
        {
            Sprite sprite;
            (sprite = GameCanvas.playerActionOverlay[0]).frames = GameCanvas.actors[0].frames;
            sprite.frames.currentPalette = GameCanvas.units[0].state[15];
            sprite.draw(g);
            sprite.advance();
        }
        for (int i = 1; i < GameCanvas.units.length; i++)
        {
            Unit unit;
            if ((unit = GameCanvas.units[i]) != null && unit.visible)
            {
                Sprite sprite = GameCanvas.actors[unit.state[5]];
                // Depths here are whole-tile sums of x and y.
                int depth = (unit.position[0] >> 8) + (unit.position[1] >> 8);
                int playerDepth = (GameCanvas.units[0].position[0] >> 8) + (GameCanvas.units[0].position[1] >> 8);
                if (sprite != null && sprite.animIndex == 67)
                {
                    g.setClip(0, 20, 176, 176);
                    sprite.frames.currentPalette = unit.state[15];
                    // The frame index cycles through 15 steps at half the frame counter rate, so
                    // counter 40 shows step 5.
                    sprite.frames.paintAFrame(g, 68, (int) (GameCanvas.frameCounter / 2L % 15L), sprite.x >> 8, sprite.y >> 8, sprite.flip, 0, 0);
                    // the player stands behind this unit: draw the player again on top
                    if (depth < playerDepth)
                    {
                        int rect[] = new int[4];
                        // When the unit's depth is below the player's and the frame's pixel rect
                        // meets the player's bounds, the player is redrawn clipped to that rect.
                        sprite.frames.getAFrameRect(rect, 68, (int) (GameCanvas.frameCounter / 2L % 15L), sprite.x, sprite.y, sprite.flip, 0, 0);
                        rect[0] >>= 8;
                        rect[1] >>= 8;
                        rect[2] >>= 8;
                        rect[3] >>= 8;
                        int bounds[] = GameCanvas.units[0].bounds;
                        g.setClip(0, 0, 176, 220);
                        if (rectIntersects(rect[0], rect[1], rect[2], rect[3], bounds[0], bounds[1], bounds[2], bounds[3]))
                        {
                            g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                            GameCanvas.actors[0].frames.currentPalette = GameCanvas.units[0].state[15];
                            GameCanvas.actors[0].draw(g);
                            drawPlayer(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the distance between two points in 8.8. Differences of (3, 4) become 768 and 1024,
     * whose squares sum to 1638400 with root 1280, which is 5.
     */
    static int distance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2 << 8;
        int dy = y1 - y2 << 8;
        return GLoftMMN.sqrt((long) (dx * dx + dy * dy));
    }

    /**
     * Returns the first object whose field 7 equals GameData.linkId, or -1.
     */
    static int findLinkedEntity()
    {
        for (int i = 0; i < GameData.entityCount; i++)
        {
            if (GameData.entityData[i][0] < 90 && GameData.entityData[i][7] == GameData.linkId)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns a view point (viewport at y 20) into 8.8 tile coordinates, in place.
     */
    private static void screenToTile(int[] point)
    {
        point[0] += GameData.cameraX - 0;
        point[1] += GameData.cameraY - 20;
        isoUnproject(point[0], point[1], point);
    }

    /**
     * Counts the active units standing on the entity's footprint. With none, it returns the first
     * of the sprite's points 0..3 whose cell is walkable (any cell at place 25) and free of units.
     * With n units, it returns point n. Points are in view coordinates, and null means no point
     * fits.
     */
    static int[] findApproachPoint(int entity)
    {
        short record[];
        short kind = (record = GameData.entityData[entity])[0];
        short anim = record[3];
        short tileX = record[5];
        short tileY = record[6];
        int w = readTableField(kind, 1, anim);
        int h = readTableField(kind, 2, anim);
        int occupied = 0;
        for (int j = 1; j < GameCanvas.units.length; j++)
        {
            if (GameCanvas.units[j] != null && GameCanvas.units[j].isActive())
            {
                int ux = GameCanvas.units[j].position[0] >> 8;
                int uy = GameCanvas.units[j].position[1] >> 8;
                if (ux >= tileX && ux < tileX + w && uy <= tileY && uy > tileY - h)
                {
                    occupied++;
                }
            }
        }

        GameData.sprites[entity].x = record[1] - GameData.cameraX + 0 << 8;
        GameData.sprites[entity].y = record[2] - GameData.cameraY + 20 << 8;
        if (occupied == 0)
        {
            for (int pointIndex = 0; pointIndex < 4; pointIndex++)
            {
                int point[];
                if ((point = GameData.sprites[entity].getPoint(pointIndex)) != null)
                {
                    screenToTile(point);
                    int tile;
                    if (((tile = getCellFlags(point[0], point[1])) != 1 || GameCanvas.currentPlace == 25) && (tile & 0x3e00) == 0)
                    {
                        // The tested point was converted in place, so the returned point comes
                        // from a new getPoint call.
                        return GameData.sprites[entity].getPoint(pointIndex);
                    }
                }
            }

            return null;
        }
        return GameData.sprites[entity].getPoint(occupied);
    }

    /**
     * Sets the unit's direction in 8.8 unit length and its screen-space direction. It picks
     * backAnim when facing up the screen and frontAnim otherwise, and flips the sprite when facing
     * left.
     */
    static void faceDirection(Unit unit, int dx, int dy, int backAnim, int frontAnim)
    {
        Sprite sprite = GameCanvas.actors[unit.state[5] & 0xff];
        unit.direction[0] = dx;
        unit.direction[1] = dy;
        normalize(unit.direction);
        unit.screenDirection[0] = dx * GameData.isoX[0] + dy * GameData.isoY[0] >> 8;
        unit.screenDirection[1] = dx * GameData.isoX[1] + dy * GameData.isoY[1] >> 8;
        normalize(unit.screenDirection);
        if (unit.screenDirection[1] < 0)
        {
            sprite.setAnim(backAnim);
        }
        else
        {
            sprite.setAnim(frontAnim);
        }
        if (unit.screenDirection[0] < 0)
        {
            sprite.flip = 1;
            return;
        }
        sprite.flip = 0;
    }

    static void faceEntity(int entity)
    {
        Unit unit = GameCanvas.units[0];
        short record[];
        int tx = ((record = GameData.entityData[entity])[5] << 8) + 127;
        int ty = (record[6] << 8) + 127;
        int w = readTableField(record[0], 1, record[3]);
        int h = readTableField(record[0], 2, record[3]);
        // Objects 2..4 cells wide are faced at their footprint centre: w 2, h 2 moves the target
        // one tile along +x and one along −y.
        if (w > 1 && w < 5)
        {
            tx += (w << 8) / 2;
            ty -= (h << 8) / 2;
        }
        // The player's own position is snapped to its tile centre first.
        faceDirection(unit, tx - ((unit.position[0] & ~0xff) + 127), ty - ((unit.position[1] & ~0xff) + 127), 1, 0);
    }

    static void faceUnit(Unit unit, Unit other)
    {
        int x = other.position[0];
        int y = other.position[1];
        faceDirection(unit, x - unit.position[0], y - unit.position[1], 1, 0);
    }

    /**
     * Scales a vector to length 256 (1.0 in 8.8) and leaves a zero vector alone. For example (3,
     * 4) becomes (153, 204).
     */
    static void normalize(int[] vec)
    {
        int len;
        if ((len = GLoftMMN.sqrt((long) (vec[0] * vec[0] + vec[1] * vec[1]))) != 0)
        {
            vec[0] = (vec[0] << 8) / len;
            vec[1] = (vec[1] << 8) / len;
        }
    }

    /**
     * With start true, it picks the destination, then either jumps there (instant) or sets phase
     * 2, and returns false. Later calls step the player towards moveTarget and return true on
     * arrival, turning to face the target object's tile.
     */
    static boolean moveToTarget(boolean start, boolean instant)
    {
        short record[] = null;
        if (GameData.targetEntity >= 0)
        {
            record = GameData.entityData[GameData.targetEntity];
        }
        if (start)
        {
            Unit unit = GameCanvas.units[0];
            // Item byte 9 of the selected target is a link id. When it is 0 or more, the player
            // moves to the entity whose field 7 matches, and that entity has to exist.
            GameData.linkId = (byte) BattleView.readItemByte(GameData.targetIndices[GameCanvas.selectedSlot], 9);
            int point[];
            if (GameData.linkId >= 0)
            {
                point = findApproachPoint(findLinkedEntity());
            }
            else
            {
                point = findApproachPoint(GameData.targetEntity);
            }
            if (point == null)
            {
                GameData.moveTarget[0] = unit.position[0];
                GameData.moveTarget[1] = unit.position[1];
            }
            else
            {
                screenToTile(point);
                int tile;
                // The approach point is used only if its cell is walkable and no unit stands
                // within half a tile of it; otherwise the player stays put.
                if ((tile = getCellFlags(point[0], point[1])) != 1 && !isPathBlocked(tile, point[0], point[1], 0, true))
                {
                    GameData.moveTarget[0] = point[0];
                    GameData.moveTarget[1] = point[1];
                }
                else
                {
                    GameData.moveTarget[0] = unit.position[0];
                    GameData.moveTarget[1] = unit.position[1];
                }
            }
            if (instant)
            {
                unit.position[0] = GameData.moveTarget[0];
                unit.position[1] = GameData.moveTarget[1];
            }
            else
            {
                GameCanvas.nextPhase = 2;
            }
            return false;
        }
        Unit unit;
        boolean arrived;
        if ((arrived = (unit = GameCanvas.units[0]).moveTowards(GameData.moveTarget)) && record != null)
        {
            int dx = (record[5] << 8) + 127 - unit.position[0];
            int dy = (record[6] << 8) + 127 - unit.position[1];
            // No turn is made when the offset is zero on either axis.
            if (dx != 0 && dy != 0)
            {
                faceDirection(unit, dx, dy, 1, 0);
            }
        }
        return arrived;
    }

    /**
     * With approach true, moves the player next to the target unit and opens the action wheel.
     * With false, turns the option picked on selectionStack into an action result and level,
     * starts both animations and sets phase 11.
     */
    static void startInteraction(Graphics g, boolean approach)
    {
        Unit unit = GameCanvas.units[GameData.targetUnit];
        Unit player = GameCanvas.units[0];
        if (approach)
        {
            int dir;
            if (player.position[0] > unit.position[0])
            {
                dir = 1;
            }
            else
            {
                dir = -1;
            }
            int ux = unit.position[0];
            int uy = unit.position[1];
            // 160 in 8.8 is 0.625 tile, taken along +x−y on the player's side of the target.
            int tx = ux + 160 * dir;
            int ty = uy - 160 * dir;
            int tile = getCellFlags(tx, ty);
            // A spot is rejected when it is blocked, has a unit within half a tile, or lies
            // outside view x 1..174. If both sides are rejected, the interaction is dropped and
            // phase 0 follows.
            int blocked = 0 | (tile != 1 && !isPathBlocked(tile, tx, ty, 0, true) ? 0 : 1);
            int screenPos[] =
            {
                0, 0
            };
            worldToScreen(tx, ty, screenPos);
            // try the other side of the unit when this one is blocked or off screen
            if ((blocked | (screenPos[0] > 0 && screenPos[0] < 175 ? 0 : 1)) != 0)
            {
                int opposite = dir * -1;
                tx = ux + 160 * opposite;
                ty = uy - 160 * opposite;
                int otherTile = getCellFlags(tx, ty);
                int otherBlocked = 0 | (otherTile != 1 && !isPathBlocked(otherTile, tx, ty, 0, true) ? 0 : 1);
                worldToScreen(tx, ty, screenPos);
                if ((otherBlocked | (screenPos[0] > 0 && screenPos[0] < 175 ? 0 : 1)) != 0)
                {
                    Unit.messageQueue.removeAllElements();
                    GameCanvas.nextPhase = 0;
                    return;
                }
            }
            GameData.moveTarget[0] = tx;
            GameData.moveTarget[1] = ty;
            // The player jumps to the spot, and the target turns to face the player.
            player.position[0] = GameData.moveTarget[0];
            player.position[1] = GameData.moveTarget[1];
            BattleView.openActionWheel(g, 4);
            faceUnit(unit, player);
            return;
        }
        Sprite sprite = GameCanvas.actors[unit.state[5] & 0xff];
        // The top three selection entries are category, action and option; an option of -1 means
        // the action itself.
        byte category = GameCanvas.selectionStack[GameCanvas.selectionDepth - 2];
        byte action = GameCanvas.selectionStack[GameCanvas.selectionDepth - 1];
        byte option = GameCanvas.selectionStack[GameCanvas.selectionDepth];
        byte choice = option;
        byte slot = option;
        if (option == -1)
        {
            slot = 0;
        }
        // There are seven counters per action and four actions per category, so category 1, action
        // 2, option 3 uses counter 45.
        int counter = slot + (category * 28 + action * 7);
        unit.actionCounts[counter]++;
        int count;
        GameCanvas.actionUseCount = (byte) (count = unit.actionCounts[counter] & 0xff);
        int defaultResult = -1;
        // An action record has the animation at +3, the default result at +4 and the condition
        // count at +6, followed by 4-byte conditions (negate, condition low, condition high,
        // result). Options follow, each a 4-byte header (skill low, skill high, default result,
        // count) plus its conditions. The loop walks past the earlier options to the chosen one.
        int offset = BattleView.findEntry(category, action);
        int conditions = GameData.actionRecords[offset + 6] & 0xff;
        int requiredSkill = -1;
        if (choice != -1)
        {
            offset += 7 + conditions * 4;
            for (int i = 0; i <= choice; i++)
            {
                if (i == choice)
                {
                    requiredSkill = GameData.actionRecords[offset] & 0xff | GameData.actionRecords[offset + 1] << 8;
                }
                defaultResult = GameData.actionRecords[offset + 2] & 0xff;
                conditions = GameData.actionRecords[offset + 3] & 0xff;
                offset += 4;
                if (i != choice)
                {
                    offset += conditions * 4;
                }
            }

        }
        else
        {
            defaultResult = GameData.actionRecords[offset + 4] & 0xff;
            conditions = GameData.actionRecords[offset + 6] & 0xff;
            offset += 7;
        }
        // With a required skill, relationType is 2, or 0 if the unit learned the skill, or 1 if it
        // prefers it. Preferred wins because it is checked last.
        if (requiredSkill != -1)
        {
            GameData.relationType = 2;
            if (unit.learnedSkills != null)
            {
                for (int i = 0; i < unit.learnedSkills.length; i++)
                {
                    if ((unit.learnedSkills[i] & 0xff) == requiredSkill)
                    {
                        GameData.relationType = 0;
                    }
                }

            }
            if (unit.preferredSkills != null)
            {
                for (int i = 0; i < unit.preferredSkills.length; i++)
                {
                    if ((unit.preferredSkills[i] & 0xff) == requiredSkill)
                    {
                        GameData.relationType = 1;
                    }
                }

            }
        }
        // The first condition that holds, after optional negation, replaces the default result.
        int result = defaultResult;
        for (int i = 0; i < conditions; i++)
        {
            int entry = offset + i * 4;
            int condition = GameData.actionRecords[entry + 1] & 0xff | (GameData.actionRecords[entry + 2] & 0xff) << 8;
            int target = GameData.actionRecords[offset + i * 4 + 3] & 0xff;
            int negate = GameData.actionRecords[offset + i * 4] & 0xff;
            boolean matched = GameLogic.evalCondition(condition, unit, true);
            if (negate == 1)
            {
                matched = !matched;
            }
            if (matched)
            {
                result = target;
                break;
            }
        }

        // Category 1 action 2 tries to recruit the unit, unless its profile kind is already set
        // (message 914). Recruiting runs only while the result still equals the default.
        // addPartyMember returning -3 means a full party, -2 gives another message, and any other
        // value means the unit joined.
        if (category == 1 && action == 2)
        {
            if (BattleView.profileKind(unit.state[13]) != -1)
            {
                GameLogic.queueMessageById(914);
            }
            else
            if (result == defaultResult)
            {
                int recruit;
                if ((recruit = GameLogic.addPartyMember(unit)) == -3)
                {
                    GameLogic.queueMessageById(432);
                    GameCanvas.partyFullNotice = true;
                }
                else
                if (recruit == -2)
                {
                    GameLogic.queueMessage(GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(433));
                }
                else
                {
                    GameCanvas.recruitJoined = true;
                }
            }
        }
        else
        if (result == defaultResult && category == 1 && action == 0 && choice == 1)
        {
            // Category 1 action 0 option 1 with the default result makes the unit the escort
            // (progress[26]) and sets the return map to 22 or 0 depending on progress[0]. Place 25
            // refuses with message 903.
            if (GameCanvas.currentPlace == 25)
            {
                GameLogic.queueMessageById(903);
            }
            else
            {
                byte unitSlot = unit.state[13];
                int found = -1;
                if (unitSlot != -2)
                {
                    found = BattleView.profileKind(unitSlot);
                }
                int recruit;
                if ((recruit = GameLogic.addPartyMember(unit)) != -3 && recruit != -1)
                {
                    if (recruit != -2 && found == -1)
                    {
                        GameLogic.queueMessage(GLoftMMN.getString(unit.stats[1]) + GLoftMMN.getString(431));
                    }
                }
                else
                {
                    GameLogic.queueMessageById(432);
                }
                if (recruit != -3)
                {
                    GameCanvas.units[GameData.targetUnit].setAnimation(0, 0, -1);
                    GameLogic.queueMessageById(871);
                    GameData.progress[26] = (byte) GameData.targetUnit;
                    if (GameData.progress[0] >= 30)
                    {
                        GameCanvas.returnMap = 22;
                    }
                    else
                    {
                        GameCanvas.returnMap = 0;
                    }
                }
            }
            GameCanvas.nextPhase = 0;
            return;
        }
        int actionOffset = BattleView.findEntry(category, action);
        int anim;
        // An animation of 255 falls back to the category's default entry (action -1).
        if ((anim = GameData.actionRecords[actionOffset + 3] & 0xff) == 255)
        {
            int fallback = BattleView.findEntry(category, -1);
            anim = GameData.actionRecords[fallback + 3] & 0xff;
        }
        // The result's actionTable block starts with a level count, and bytes 0 and 1 of each
        // level give the use-count range it covers. The first range that holds count wins; if none
        // does, level ends equal to entries.
        int entryOffset = GameLogic.actionEntryOffset(result);
        int entries = Unit.actionTable[entryOffset++] & 0xff;
        int level;
        for (level = 0; level < entries; level++)
        {
            entryOffset = GameLogic.skipEntries(result, level);
            int low = Unit.actionTable[entryOffset] & 0xff;
            int high = Unit.actionTable[entryOffset + 1] & 0xff;
            if (count >= low && count <= high)
            {
                break;
            }
        }

        int actionLevel = level;
        // applyStats returns a cost. The action is refused when the cost is above stats[35],
        // except in category 3 or for action 0.
        int cost = BattleView.applyStats(unit, Unit.actionTable, entryOffset + 10, false, true);
        if (category != 3 && action != 0 && cost > 0 && cost > player.stats[35])
        {
            GameLogic.queueMessage(GLoftMMN.getString(434) + " " + cost + "$");
            GameCanvas.nextPhase = 0;
            GameCanvas.selectionDepth = 0;
            return;
        }
        Sprite playerSprite;
        (playerSprite = GameCanvas.actors[0]).animIndex = -1;
        if (anim == 60 && result != 40)
        {
            playerSprite.setAnim(48);
        }
        else
        {
            playerSprite.setAnim(anim);
        }
        GameData.actionId = result;
        GameData.actionLevel = actionLevel;
        int entry = GameLogic.skipEntries(GameData.actionId, GameData.actionLevel);
        GameData.targetAnim = Unit.actionTable[entry + 3] & 0xff;
        GameData.animDelay = Unit.actionTable[entry + 4] & 0xff;
        GameData.targetDone = false;
        GameData.playerDone = false;
        sprite.animIndex = -1;
        sprite.setAnim(0);
        // Byte 2 is a percentage of 255 in 8.8, so 40 gives 102. The player is placed that far
        // along −x+y from the target, on the opposite side when the player sprite is flipped.
        int distance = (Unit.actionTable[entry + 2] & 0xff) * 255 / 100;
        if (playerSprite.flip == 1)
        {
            distance *= -1;
        }
        player.position[0] = unit.position[0] - distance;
        player.position[1] = unit.position[1] + distance;
        GameCanvas.nextPhase = 11;
    }

    /**
     * Runs each frame of phase 11. The target's animation waits animDelay ticks and then plays;
     * when each sprite finishes, it returns to animation 0 and sets targetDone or playerDone.
     */
    static void updateInteraction()
    {
        Sprite playerSprite = GameCanvas.actors[0];
        if (!GameData.targetDone)
        {
            Unit unit = GameCanvas.units[GameData.targetUnit];
            Sprite sprite = GameCanvas.actors[unit.state[5]];
            if (GameData.animDelay == 0)
            {
                sprite.animIndex = -1;
                sprite.setAnim(GameData.targetAnim);
                GameData.animDelay = -1;
                if (GameCanvas.phase == 11)
                {
                    int entry = GameLogic.skipEntries(GameData.actionId, GameData.actionLevel);
                    int effect;
                    // Byte 9 of the level entry, unless 255, is an effect animation shown on UI
                    // actor 17, with the indicator placed beside the target.
                    if ((effect = Unit.actionTable[entry + 9] & 0xff) != 255)
                    {
                        Unit.highlighted = unit;
                        GameCanvas.uiActors[17].setAnim(effect);
                        GameCanvas.uiActors[17].flip = 0;
                        placeIndicator(sprite, playerSprite.x > sprite.x);
                    }
                }
            }
            else
            if (GameData.animDelay == -1)
            {
                if (sprite.isFinished())
                {
                    GameData.targetDone = true;
                    sprite.animIndex = -1;
                    sprite.setAnim(0);
                }
            }
            else
            {
                GameData.animDelay--;
            }
        }
        if (!GameData.playerDone && playerSprite.isFinished())
        {
            GameData.playerDone = true;
            playerSprite.animIndex = -1;
            playerSprite.setAnim(0);
        }
    }

    /**
     * Puts UI actor 18 38 px above the sprite (−11776 + 2048 in 8.8) and 4 px to its left or
     * right, flipped when on the left.
     */
    static void placeIndicator(Sprite sprite, boolean left)
    {
        Sprite marker;
        (marker = GameCanvas.uiActors[18]).x = sprite.x;
        marker.y = sprite.y - 11776 + 2048;
        if (left)
        {
            marker.x -= 1024;
            marker.flip = 1;
            return;
        }
        marker.x += 1024;
        marker.flip = 0;
    }

    /**
     * Nulls every cached image of the unit's actor frames, including the row arrays; the frame set
     * itself stays.
     */
    static void releaseUnitFrames(int unitIndex)
    {
        FrameSet frameset;
        if ((frameset = GameCanvas.actors[GameCanvas.units[unitIndex].state[5]].frames) != null && frameset.images != null)
        {
            for (int j = 0; j < frameset.images.length; j++)
            {
                if (frameset.images[j] != null)
                {
                    for (int k = 0; k < frameset.images[j].length; k++)
                    {
                        frameset.images[j][k] = null;
                    }

                    frameset.images[j] = null;
                }
            }

        }
    }

    /**
     * Frees all unit and player frame images. Units without keptLocation are released and removed,
     * and kept ones have their action counts zeroed. spriteGrid has its cached images emptied but
     * keeps its row arrays.
     */
    static void releaseAllFrames()
    {
        for (int i = 0; i < GameCanvas.units.length; i++)
        {
            if (GameCanvas.units[i] != null)
            {
                releaseUnitFrames(i);
            }
        }

        for (int i = 0; i < 2; i++)
        {
            FrameSet frameset;
            if ((frameset = GameCanvas.sprites[i]) != null)
            {
                int j = 0;
                if (frameset.images != null)
                {
                    for (; j < frameset.images.length; j++)
                    {
                        if (frameset.images[j] != null)
                        {
                            for (int k = 0; k < frameset.images[j].length; k++)
                            {
                                frameset.images[j][k] = null;
                            }

                            frameset.images[j] = null;
                        }
                    }

                }
            }
        }

        GameCanvas.playerActionOverlay[0].frames = null;
        for (int i = 1; i < GameCanvas.units.length; i++)
        {
            Unit unit;
            if ((unit = GameCanvas.units[i]) != null)
            {
                if (unit.keptLocation == null)
                {
                    unit.release();
                    GameCanvas.units[i] = null;
                }
                else
                {
                    for (int j = 0; j < unit.actionCounts.length; j++)
                    {
                        unit.actionCounts[j] = 0;
                    }

                }
            }
        }

        for (int i = 0; i < GameCanvas.spriteGrid.length; i++)
        {
            if (GameCanvas.spriteGrid[i] != null)
            {
                for (int j = 0; j < GameCanvas.spriteGrid[i].length; j++)
                {
                    FrameSet frameset;
                    if ((frameset = GameCanvas.spriteGrid[i][j]) != null && frameset.images != null)
                    {
                        for (int k = 0; k < frameset.images.length; k++)
                        {
                            if (frameset.images[k] != null)
                            {
                                for (int frame = 0; frame < frameset.images[k].length; frame++)
                                {
                                    frameset.images[k][frame] = null;
                                }

                            }
                        }

                    }
                }

            }
        }

    }

    /**
     * Rebuilds the player's images and hides every unit, then places units from markers. Kind 92
     * takes the follower (progress[25]) or the escort (progress[26]), and kind 90 an NPC. Pass 0
     * places units already present; pass 1 creates units for kind-90 records that no unit matched.
     */
    private static void updateNpcStates()
    {
        GameData.escortActive = false;
        int gender = GameCanvas.units[0].stats[0];
        Unit.imageSetCounters[0] = 0;
        Unit.imageSetCounters[1] = 0;
        GameCanvas.units[0].buildImages(7 + GameCanvas.units[0].stats[0] * 2, 0, true);
        Unit.imageSetCounters[gender] = 1;
        for (int i = 0; i < GameCanvas.units.length; i++)
        {
            if (GameCanvas.units[i] != null)
            {
                // Only the follower keeps its state[19]; state[20] and visibility are cleared for
                // all units.
                if (GameData.progress[25] != i)
                {
                    GameCanvas.units[i].state[19] = 0;
                }
                GameCanvas.units[i].state[20] = 0;
                GameCanvas.units[i].visible = false;
            }
        }

        int free = 1;
        // first pass places existing units, second pass spawns missing ones
        for (int pass = 0; pass < 2; pass++)
        {
            for (int k = 0; k < GameData.entityCount; k++)
            {
                short kind;
                if ((kind = GameData.entityData[k][0]) == 90 || kind == 92)
                {
                    if (kind == 92)
                    {
                        // The follower is placed only when no escort is set and its stored map
                        // (progress[24]) is this map. Message 869 is queued on its first arrival.
                        if (pass == 0 && GameData.progress[25] > 0 && GameData.progress[26] <= 0)
                        {
                            Unit unit = GameCanvas.units[GameData.progress[25]];
                            if (GameData.progress[24] == GameData.lastSelectedMap)
                            {
                                entityAnchor(k, unit.position);
                                unit.setPosition(unit.position[0], unit.position[1]);
                                unit.state[4] = unit.state[2];
                                unit.setAnimation(0, -1, -1);
                                unit.buildImages(7 + unit.stats[0] * 2, GameData.progress[25], true);
                                if (unit.state[19] == 0)
                                {
                                    GameData.pendingMessage = 869;
                                }
                                unit.state[19] = 1;
                                unit.state[20] = 1;
                                unit.state[12] = 0;
                                unit.paused = false;
                            }
                        }
                        else
                        if (GameData.progress[26] > 0 && pass == 0)
                        {
                            Unit unit = GameCanvas.units[GameData.progress[26]];
                            // The escort stays on maps 22, 34 and 23 once progress[0] is 30 or
                            // more, and on 0 and 1 before that. On any other map it is marked
                            // inactive.
                            if ((GameData.progress[0] >= 30 ? 1 : 0) == 1 && (GameData.lastSelectedMap == 22 || GameData.lastSelectedMap == 34 || GameData.lastSelectedMap == 23)
                                    || (GameData.progress[0] >= 30 ? 1 : 0) == 0 && (GameData.lastSelectedMap == 0 || GameData.lastSelectedMap == 1))
                            {
                                entityAnchor(k, unit.position);
                                unit.setPosition(unit.position[0], unit.position[1]);
                                unit.state[4] = unit.state[2];
                                unit.setAnimation(0, -1, -1);
                                unit.buildImages(7 + unit.stats[0] * 2, GameData.progress[26], true);
                                if (unit.state[19] == 0)
                                {
                                    GameData.pendingMessage = 869;
                                }
                                unit.state[19] = 1;
                                unit.state[20] = 1;
                                unit.state[12] = 0;
                                unit.paused = false;
                                GameData.escortActive = true;
                            }
                            else
                            {
                                unit.state[19] = 0;
                                unit.state[20] = 0;
                            }
                        }
                    }
                    else
                    {
                        short cond1 = GameData.entityData[k][9];
                        short cond2 = GameData.entityData[k][10];
                        // Fields 9 and 10 are condition ids plus 2; values below 2 count as met.
                        int ok1 = cond1 >= 2 && !GameLogic.evalCondition(cond1 - 2, null, false) ? 0 : 1;
                        int ok2 = cond2 >= 2 && !GameLogic.evalCondition(cond2 - 2, null, false) ? 0 : 1;
                        if (ok1 != 0 && ok2 != 0)
                        {
                            int i;
                            Unit unit;
                            // A unit matches when it is kept and either its state[13] equals field
                            // 4 (with stats[43] not 127) or its keptLocation names this map and
                            // record k.
                            for (i = 1; i < GameCanvas.units.length && ((unit = GameCanvas.units[i]) == null || unit.keptLocation == null || (unit.stats[43]
                                    == 127 || GameData.entityData[k][4] != unit.state[13]) && (unit.keptLocation[0] != GameData.lastSelectedMap || (unit.keptLocation[1] & 0xff) != k)); i++)
                            {
                            }
                            if (i != GameCanvas.units.length)
                            {
                                // Pass 0 places the matched unit at the marker with its animation,
                                // unless it is the follower.
                                if (pass == 0 && i != GameData.progress[25])
                                {
                                    GameCanvas.units[i].state[20] = 1;
                                    GameCanvas.units[i].state[14] = (byte) k;
                                    GameCanvas.units[i].state[3] = 0;
                                    GameCanvas.units[i].state[18] = -1;
                                    entityAnchor(k, GameCanvas.units[i].position);
                                    GameCanvas.units[i].setPosition(GameCanvas.units[i].position[0], GameCanvas.units[i].position[1]);
                                    GameCanvas.units[i].setAnimation(GameData.entityData[k][3], GameData.entityData[k][5], -1);
                                    GameCanvas.units[i].state[4] = -1;
                                    GameCanvas.units[i].buildImages(7 + GameCanvas.units[i].stats[0] * 2, i, true);
                                }
                            }
                            else
                            if (pass == 1)
                            {
                                // Pass 1 spawns a new unit in the first empty slot, with field 4
                                // as its id.
                                for (; free < GameCanvas.units.length && GameCanvas.units[free] != null; free++)
                                {
                                }
                                Unit spawned;
                                (spawned = new Unit(-1, free, GameData.entityData[k][4], false, true)).state[14] = (byte) k;
                                GameCanvas.units[free] = spawned;
                                spawned.state[6] = (byte) free;
                                entityAnchor(k, GameCanvas.units[free].position);
                                GameCanvas.units[free].setPosition(GameCanvas.units[free].position[0], GameCanvas.units[free].position[1]);
                                spawned.setAnimation(GameData.entityData[k][3], GameData.entityData[k][5], -1);
                            }
                        }
                    }
                }
            }

        }

        BattleView.pairUnits(-1);
        GameLogic.loadAnimations(true);
        Unit unit;
        // A follower that was active but belongs to another map is dismissed with message 879. If
        // it is also the escort and this is one of the escort's allowed maps, only the follower
        // slot is cleared.
        if (GameData.progress[25] > 0 && GameData.progress[24] != GameData.lastSelectedMap && (unit = GameCanvas.units[GameData.progress[25]]).state[19] == 1)
        {
            byte escort;
            if ((escort = GameData.progress[26]) == GameData.progress[25] && ((GameData.progress[0] >= 30 ? 1 : 0) == 1 && (GameData.lastSelectedMap == 22 || GameData.lastSelectedMap == 34 || GameData.lastSelectedMap == 23)
                    || (GameData.progress[0] >= 30 ? 1 : 0) == 0 && (GameData.lastSelectedMap == 0 || GameData.lastSelectedMap == 1)))
            {
                GameData.progress[25] = -1;
                return;
            }
            unit.state[19] = 0;
            GameData.progress[25] = -1;
            GameData.pendingMessage = 879;
        }
    }

}
