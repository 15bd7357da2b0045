import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared static state: the story and area variables, the clock, the tables
 * loaded from the packs, the current map and its entities, the camera, the targets and the
 * running action.
 */
public final class GameData {

    // ---- story and area variables

    /**
     * 32 story variables (pack /8 entry 6); [2] is the hour. Saved at offset 70.
     */
    static byte[] progress;
    /**
     * 16 area flags of the current map. Saved at offset 102.
     */
    static byte[] areaFlags;
    static boolean fromSave;
    static boolean continueMode;
    static int spawnMode;
    static boolean hasSpecial;
    static boolean goldDirty;

    // ---- clock

    /**
     * Game clock in ms.
     */
    static long gameTime;
    /**
     * Clock speed in percent: 100 = 1 s real time per game minute.
     */
    static long timeScale = 100L;
    /**
     * Game clock read from the save (offset 62).
     */
    static long clockStart;
    static int lastMinute;
    static int timerTarget;

    // ---- tables loaded from the packs

    /**
     * Pack /4 entry 1: groups of entries and options, walked by findEntry.
     */
    static byte[] actionRecords;
    /**
     * Pack /4 entry 2.
     */
    static byte[] profileTable;
    /**
     * Pack /4 entry 3: 1 + type * 5 + k.
     */
    static byte[] unitActionTable;
    /**
     * Pack /8 entry 3: 3 bytes per map.
     */
    static byte[] levelTable;
    static byte[] entityNameIds;
    static byte[] slotData;
    static int[] slotOffsets;
    /**
     * Purchase time of each item slot.
     */
    static long[] slotTimes;
    static int slotTypeCount;
    static byte[] entityActionRows;
    static int entityActionRowCount;
    static byte[] objectTable;
    static short[] objectOffsets;
    static byte[][] offsets = new byte[9][2];
    static int[] palette;
    static byte[] tileData;

    // ---- current map

    static byte lastSelectedMap;
    /**
     * Previous map, -1 for none.
     */
    static byte previousMap = -1;
    static int loadStep;
    static int loadedMap;
    static byte[][] mapData;
    static byte[] layer0;
    static byte[] layer1;
    static int mapWidth;
    static int mapHeight;
    static int gridWidth;
    static int gridHeight;
    static int rowOffset;
    static int startLevel;
    static int endLevel;
    static int variant;
    static int tierIndex;
    static int musicTrack;
    static int backColor;
    static boolean nightMode;
    static int firstHomeValue;
    static int secondHomeValue;
    /**
     * Per-tile flags; bits 9-13 hold the unit on the tile.
     */
    static short[] cellFlags;
    /**
     * Four slots per cell, -1 empty.
     */
    static byte[] cellSlots;
    static byte[] presentFlags;
    static byte[] groundTileModules;
    static byte[] groundTilePalettes;
    static byte[] overlayTileModules;
    static byte[] overlayTilePalettes;
    static byte[] overlayTileLift;
    static byte[] groundTileKinds;

    // ---- entities

    static short[][] entityData;
    static int entityCount;
    static byte[] entityWidth;
    static byte[] entityHeight;
    static int[][] entityBounds;
    static Sprite[] sprites;
    static FrameSet[] frameSets;
    static int selectedEntry;
    /**
     * Holds at most 140 visible entries. The entries are bytes, so an index above 127 reads back
     * negative unless masked with 0xff.
     */
    static byte[] visibleIdx = new byte[140];
    static int visibleCount;

    // ---- drawing and camera

    static Graphics graphics;
    static Image offscreen;
    static Graphics offscreenGraphics;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth = 192;
    static int bufferHeight = 192;
    static Image introImage;
    static Graphics introGraphics;
    static int screenW = 192;
    static int screenH = 192;
    static int cameraX;
    static int cameraY;
    static int lastCameraX;
    static int lastCameraY;
    static int cameraLimit;
    static boolean dirty;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    /**
     * 8.8 isometric basis.
     */
    static int[] isoX = {128, 128};
    static int[] isoY = {-128, 128};
    static int[] viewTopLeft = new int[2];
    static int[] viewTopRight = new int[2];
    static int[] viewBottomRight = new int[2];
    static int[] viewBottomLeft = new int[2];
    /**
     * One left and one right edge per scan row, for at most 32 rows.
     */
    static int[] scanLeft = new int[32];
    static int[] scanRight = new int[32];
    static boolean fadePending;
    static boolean hidePlayer;
    static boolean highlightDrawn;
    static int highlightIndex;

    // ---- targets

    /**
     * Unit index, -1 none.
     */
    static int targetUnit = -1;
    /**
     * Entity index, -1 none.
     */
    static int targetEntity = -1;
    /**
     * Spot entity under the cursor, -1 none.
     */
    static int hoverEntity = -1;
    /**
     * Nearest unit that has a body sprite, -1 none.
     */
    static byte nearestIndex = -1;
    static boolean needsRefresh;
    static int[] moveTarget = new int[2];
    static int destX;
    static int destY;
    static boolean playerDone;
    static boolean targetDone;
    static int relationType;
    static boolean escortActive;
    static int idleTicks;
    static byte linkId;

    // ---- actions

    /**
     * Shop action row, -1 none.
     */
    static byte selectedAction = -1;
    /**
     * Interaction id.
     */
    static int actionId;
    static int actionLevel;
    static int targetAnim;
    static int animDelay;
    static Sprite activeSprite;
    static byte actionCount;
    static int actionLength;
    static int actionMinutes;
    static long actionEndTime;
    static int actionCounter;
    static boolean actionFlag;
    static byte actionTarget;
    static int actionFrames;
    static int savedTargetAnim;
    static int[] targetIndices;
    static int targetCount;
    static boolean menuRequested;

    // ---- messages and stat changes

    /**
     * Hint-bar queue of Strings.
     */
    static Vector messages = new Vector();
    static String lastMessage;
    static int pendingMessage;
    static String pendingText;
    static int clockFormat = -1;
    /**
     * Labels of the stats changed by the last applyStats.
     */
    static String[] statLabels = new String[4];
    static Sprite[] menuRowSprites;
    /**
     * Stat values before (2k) and after (2k + 1) the last change.
     */
    static int[] statSnapshot = new int[92];

    // ---- released buffers

    static byte[] animData;
    static byte[] buildingData;
    static byte[][] collisionMap;
    static byte[] levelBytes;
    static byte[] mapLayers;
    static byte[] objectData;
    static byte[] pathBuffer;
    static byte[] pathData;
    static byte[] scriptData;
    static byte[] spriteData;
    static Image tempImage;
}
