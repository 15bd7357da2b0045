import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Also holds the shared services: resource packs (/0../21), the string table of
 * pack /3, the sound slots, and random/integer-math helpers.
 *
 * Pack file format (little-endian): u16 entry count N, then N x i32 entry sizes, then the
 * entries' bytes one after the other. Built by tools/packs.py.
 */
public class GLoftMMN extends MIDlet {

    /**
     * The running MIDlet; set by startApp before the canvas is created.
     */
    static GLoftMMN instance;
    /**
     * The game canvas; created by the first startApp and kept across pauses.
     */
    static GameCanvas canvas;
    /**
     * Set once destroyApp has run, so repeated calls do nothing.
     */
    static boolean destroyed;

    /**
     * User sound option; when false nothing is played (sounds still load).
     */
    static boolean soundEnabled;
    /**
     * Encoded audio per slot: 0..4 effects from /18, 5 music. Callers may null it.
     */
    static byte[][] soundData;
    /**
     * Player per slot, created from soundData. Callers may null it.
     */
    static Player[] soundPlayers;
    /**
     * The players array the sound code last filled; players left in it after callers drop
     * soundPlayers are closed by updateSounds.
     */
    private static Player[] ownPlayers;
    /**
     * Slot and Player playing on channel 0; -1 and null for none.
     */
    private static int channelSlot = -1;
    private static Player channelPlayer;

    /**
     * Byte size of each entry of the open pack, and their number.
     */
    static int[] entrySizes;
    static int entryCount;
    /**
     * Open pack: its path, its entry bytes, the start of each entry, and the read cursor.
     */
    private static String packPath;
    private static byte[] packData;
    private static int[] entryOffsets;
    private static int packPos;

    /**
     * Strings of the section of /3 loaded last; kept after closePack.
     */
    private static String[] strings;

    static Random random = new Random();

    public GLoftMMN() {
    }

    // ------------------------------------------------------------------------------------------
    // MIDlet lifecycle

    /**
     * First start creates the canvas and its thread; a resume only shows the canvas again.
     */
    protected void startApp() {
        // Set on every start, so it also names this MIDlet after a resume.
        instance = this;
        // A non-null canvas means its thread already runs; starting another would run two game
        // loops.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // Players are stopped, not closed, so their slots keep their data for later plays.
        stopSounds();
    }

    /**
     * Ends the game loop, releases sound and pack, opens the chosen URL if any, and exits.
     * Called by the game itself too, so it runs only once.
     */
    public void destroyApp(boolean unconditional) {
        // Runs before the destroyed check, so every call resets the game state, repeated calls
        // included.
        GameCanvas.resetState();
        if (destroyed)
            return;
        destroyed = true;
        // Every failure while releasing is ignored so that notifyDestroyed is always reached.
        try {
            stopSounds();
            releasePlayers(soundPlayers);
            releasePlayers(ownPlayers);
            closePack();
        } catch (Throwable t) {
        }
        if (GameCanvas.exitUrlPending) {
            try {
                // Requested before notifyDestroyed, while the MIDlet is still running.
                platformRequest(GameCanvas.exitUrl);
            } catch (Throwable t) {
            }
        }
        notifyDestroyed();
    }

    // ------------------------------------------------------------------------------------------
    // Packs

    /**
     * Opens pack path (e.g. "/4"), closing the pack open before. A missing or broken pack is
     * opened as empty.
     */
    static void openPack(String path) {
        closePack();
        packPath = path;
        // Empty arrays come first, so any failure below leaves an open pack with no entries, and
        // readEntry returns empty arrays.
        entrySizes = new int[0];
        entryOffsets = new int[0];
        packData = new byte[0];
        InputStream in = null;
        try {
            in = GLoftMMN.class.getResourceAsStream(path);
            if (in == null) {
                System.out.println("GLoftMMN: missing pack " + path);
                return;
            }
            byte[] head = new byte[2];
            fill(in, head, 0, 2);
            // Little-endian: bytes 03 00 give 3 entries.
            int count = (head[0] & 0xff) | (head[1] & 0xff) << 8;
            byte[] sizes = new byte[count * 4];
            fill(in, sizes, 0, sizes.length);
            int[] sz = new int[count];
            int[] off = new int[count];
            int total = 0;
            for (int i = 0; i < count; i++) {
                // Offsets are a running sum: sizes 10 and 4 give offsets 0 and 10 and 14 data
                // bytes.
                sz[i] = (sizes[i * 4] & 0xff) | (sizes[i * 4 + 1] & 0xff) << 8
                        | (sizes[i * 4 + 2] & 0xff) << 16 | (sizes[i * 4 + 3] & 0xff) << 24;
                off[i] = total;
                total += sz[i];
            }
            // A short stream leaves the rest zero, because fill stops at end of stream without an
            // error.
            byte[] data = new byte[total];
            fill(in, data, 0, total);
            // The fields are set only after every read, so an exception leaves the empty pack from
            // above.
            packData = data;
            entrySizes = sz;
            entryOffsets = off;
            entryCount = count;
        } catch (Exception e) {
            System.out.println("GLoftMMN: cannot read pack " + path + ": " + e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens pack path (always "/3") and loads its string section as the getString table. The
     * pack stays open.
     */
    static void openPack(String path, int section) {
        // This replaces any open pack.
        openPack(path);
        // An absent section is an empty array; reading its count throws below and leaves an empty
        // table.
        byte[] b = readEntry(section);
        String[] table;
        try {
            // Section layout, little-endian: u16 count, then per string a u16 length and that many
            // bytes, one character per byte (0..255).
            int count = (b[0] & 0xff) | (b[1] & 0xff) << 8;
            table = new String[count];
            int p = 2;
            for (int i = 0; i < count; i++) {
                int len = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
                p += 2;
                // An empty string stands for an absent one.
                if (len > 0) {
                    char[] c = new char[len];
                    for (int k = 0; k < len; k++)
                        c[k] = (char) (b[p + k] & 0xff);
                    table[i] = new String(c);
                }
                p += len;
            }
        } catch (Exception e) {
            System.out.println("GLoftMMN: bad string section " + section + " of " + path);
            // A truncated section yields no strings at all, not the ones read so far.
            table = new String[0];
        }
        strings = table;
    }

    /**
     * Closes the open pack; safe with nothing open. Strings and sounds stay loaded.
     */
    static void closePack() {
        // Clearing packPath also makes loadSound put every entry in the music slot until /18 is
        // opened again.
        packPath = null;
        packData = null;
        entryOffsets = null;
        entrySizes = null;
        entryCount = 0;
        packPos = 0;
    }

    /**
     * Entry of the open pack as a new array of exactly entrySizes[entry] bytes; empty if absent.
     */
    static byte[] readEntry(int entry) {
        if (packData == null || entry < 0 || entry >= entryCount)
            return new byte[0];
        // A copy: changes to the returned array never reach the pack.
        byte[] b = new byte[entrySizes[entry]];
        System.arraycopy(packData, entryOffsets[entry], b, 0, b.length);
        // The cursor moves past the entry, so the next readByte continues at the following entry.
        packPos = entryOffsets[entry] + b.length;
        return b;
    }

    /**
     * Puts the read cursor at byte 0 of entry.
     */
    static void seekEntry(int entry) {
        if (packData == null || entry < 0 || entry >= entryCount)
            packPos = packData == null ? 0 : packData.length;
        else
            packPos = entryOffsets[entry];
    }

    /**
     * Next byte, unsigned 0..255; 0 past the end.
     */
    static int readByte() {
        if (packData == null || packPos >= packData.length)
            return 0;
        return packData[packPos++] & 0xff;
    }

    /**
     * Next 16-bit little-endian value, 0..65535.
     */
    static int readShort() {
        // Low byte first: 34 12 gives 0x1234.
        int lo = readByte();
        return lo | readByte() << 8;
    }

    /**
     * Next 32-bit little-endian signed value.
     */
    static int readInt() {
        int b0 = readByte();
        int b1 = readByte();
        int b2 = readByte();
        // The last byte lands in the sign bit: 01 00 00 80 gives 0x80000001, a negative value.
        return b0 | b1 << 8 | b2 << 16 | readByte() << 24;
    }

    /**
     * Fills b[off..off+len); bytes past the end of the pack read as 0.
     */
    static void readBytes(byte[] b, int off, int len) {
        int n = 0;
        if (packData != null && packPos < packData.length) {
            // Only the bytes left are copied; the cursor stops at the end.
            n = Math.min(len, packData.length - packPos);
            System.arraycopy(packData, packPos, b, off, n);
            packPos += n;
        }
        // Bytes past the end are set to 0 instead of keeping what b held before.
        for (int i = n; i < len; i++)
            b[off + i] = 0;
    }

    static void readFully(byte[] b) {
        readBytes(b, 0, b.length);
    }

    static void skip(int n) {
        // No bounds check; a cursor past the end only makes later reads return 0.
        packPos += n;
    }

    /**
     * Raw entry bytes (same as readEntry).
     */
    static byte[] getBytes(int entry) {
        return readEntry(entry);
    }

    /**
     * Entry read as a table of byte rows: u8 row count, then per row u16 LE length and bytes.
     */
    static byte[][] getByteTable(int entry) {
        byte[] b = readEntry(entry);
        if (b.length == 0)
            return new byte[0][];
        // At most 255 rows.
        int rows = b[0] & 0xff;
        byte[][] table = new byte[rows][];
        int p = 1;
        for (int r = 0; r < rows; r++) {
            int len = 0;
            // A row whose length field runs off the end gets length 0.
            if (p + 1 < b.length)
                len = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
            p += 2;
            // Lengths are clamped to the bytes left, so a bad length gives a shorter row, never an
            // exception.
            len = Math.max(0, Math.min(len, b.length - p));
            table[r] = new byte[len];
            if (len > 0)
                System.arraycopy(b, p, table[r], 0, len);
            p += len;
        }
        return table;
    }

    /**
     * Entry read as signed 16-bit little-endian values, entrySize / 2 of them.
     */
    static short[] getShorts(int entry) {
        byte[] b = readEntry(entry);
        // An odd last byte is ignored: 5 bytes give 2 values.
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) ((b[i * 2] & 0xff) | (b[i * 2 + 1] & 0xff) << 8);
        return s;
    }

    /**
     * Entry holding a PNG, as an Image.
     */
    static Image getImage(int entry) {
        byte[] b = readEntry(entry);
        // An absent entry is an empty array, which Image.createImage rejects with
        // IllegalArgumentException.
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Reads exactly len bytes of in (fewer only at end of stream).
     */
    private static void fill(InputStream in, byte[] b, int off, int len) throws java.io.IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            // read returns -1 at end of stream; the loop stops there.
            if (n <= 0)
                return;
            off += n;
            len -= n;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Strings

    /**
     * String id of the /3 section loaded last; null when the section lacks it.
     */
    static String getString(int id) {
        // Read once, so the bounds check and the lookup use the same table.
        String[] t = strings;
        if (t == null || id < 0 || id >= t.length)
            return null;
        // Also null for strings stored empty.
        return t[id];
    }

    // ------------------------------------------------------------------------------------------
    // Sound

    /**
     * Fresh slot arrays (6 slots), closing the players held before.
     */
    static void initSounds() {
        // Stopping first also clears channel 0, which may refer to a player about to be closed.
        stopSounds();
        releasePlayers(soundPlayers);
        releasePlayers(ownPlayers);
        soundData = new byte[6][];
        soundPlayers = new Player[6];
        // Sharing the array marks it as owned, so dropOrphans finds nothing to close.
        ownPlayers = soundPlayers;
    }

    /**
     * Loads entry of the open pack into a slot: /18 entries 0..4 into the same slot, anything
     * else (/18:5, /19) into the music slot 5. Loads even with sound off.
     */
    static void loadSound(int entry) {
        try {
            // Orphans are closed before the arrays may be remade, since they could no longer be
            // found afterwards.
            dropOrphans();
            // Callers may null the arrays; they are remade with 6 slots.
            if (soundData == null || soundData.length < 6)
                soundData = new byte[6][];
            if (soundPlayers == null || soundPlayers.length < 6) {
                soundPlayers = new Player[6];
                ownPlayers = soundPlayers;
            }
            // The slot depends on the open pack: entry 2 of /18 goes to slot 2, entry 2 of /19 to
            // slot 5.
            int slot = "/18".equals(packPath) && entry >= 0 && entry < 5 ? entry : 5;
            // The old player and data go first, so a failed or empty read leaves the slot empty
            // rather than stale.
            freeSound(slot);
            byte[] b = readEntry(entry);
            if (b.length > 0)
                soundData[slot] = b;
        } catch (Throwable t) {
        }
    }

    /**
     * Plays slot on channel 0: music (slot 5) loops, effects play once.
     */
    static void playSound(int slot) {
        playSound(slot, slot == 5 ? 1 : 0);
    }

    /**
     * Plays slot on channel 0, stopping what it played; loop 1 repeats forever, 0 plays once.
     * A new Player is made for each play (MicroEmulator's players close themselves when they
     * end or stop).
     */
    static void playSound(int slot, int loop) {
        if (!soundEnabled)
            return;
        try {
            dropOrphans();
            byte[][] data = soundData;
            Player[] players = soundPlayers;
            if (data == null || players == null || slot < 0 || slot >= data.length || slot >= players.length || data[slot] == null)
                return;
            // The channel is stopped before the slot's player closes, so the listener already
            // finds channelPlayer null.
            stopSound(0);
            closePlayer(players[slot]);
            players[slot] = null;
            Player p = createPlayer(data[slot]);
            if (p == null)
                return;
            players[slot] = p;
            channelSlot = slot;
            channelPlayer = p;
            // The default loop count of a new Player is 1 (play once).
            if (loop != 0)
                p.setLoopCount(-1);
            p.start();
        } catch (Throwable t) {
            // Any failure leaves channel 0 free, so isSoundPlaying reports false.
            channelSlot = -1;
            channelPlayer = null;
        }
    }

    /**
     * Stops every player.
     */
    static void stopSounds() {
        channelSlot = -1;
        channelPlayer = null;
        stopPlayers(soundPlayers);
        // When callers swapped the array, the players in the old one are stopped too.
        if (ownPlayers != soundPlayers)
            stopPlayers(ownPlayers);
    }

    /**
     * Stops what channel 0 plays (there is one channel).
     */
    static void stopSound(int channel) {
        Player p = channelPlayer;
        channelSlot = -1;
        channelPlayer = null;
        // Cleared before stopping, so the STOPPED event matches no channel player.
        stopPlayer(p);
    }

    /**
     * True while channel 0 is playing slot (until it ends or is stopped).
     */
    static boolean isSoundPlaying(int channel, int slot) {
        // Also false once the listener has seen the player end or stop.
        return slot >= 0 && slot == channelSlot && channelPlayer != null;
    }

    /**
     * Stops and closes the slot's player and drops its data.
     */
    static void freeSound(int slot) {
        try {
            // The channel is stopped only when it plays this slot.
            if (channelSlot == slot)
                stopSound(0);
            Player[] players = soundPlayers;
            if (players != null && slot >= 0 && slot < players.length) {
                closePlayer(players[slot]);
                players[slot] = null;
            }
            byte[][] data = soundData;
            if (data != null && slot >= 0 && slot < data.length)
                data[slot] = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Per-frame hook: closes the players left behind when callers drop soundPlayers.
     */
    static void updateSounds() {
        try {
            dropOrphans();
        } catch (Throwable t) {
        }
    }

    /**
     * Before a new game or continue load: silence, close any pack, free memory.
     */
    static void prepareLoading() {
        stopSounds();
        closePack();
        // closePack dropped the pack bytes just above, so this collection can free them before the
        // load allocates.
        System.gc();
    }

    /**
     * Prefetched Player for encoded audio, the type told by the header bytes. Null if it cannot
     * be played here.
     */
    private static Player createPlayer(byte[] b) {
        String type = "audio/x-wav";
        // The type comes from the header: "MThd" is MIDI, ".snd" is AU, "ID3" or an MPEG frame
        // sync (0xFF, then the top three bits set) is MP3; anything else is tried as WAV.
        if (b.length >= 4 && b[0] == 'M' && b[1] == 'T' && b[2] == 'h' && b[3] == 'd')
            type = "audio/midi";
        else if (b.length >= 4 && b[0] == '.' && b[1] == 's' && b[2] == 'n' && b[3] == 'd')
            type = "audio/basic";
        else if (b.length >= 3 && (b[0] == 'I' && b[1] == 'D' && b[2] == '3' || (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0))
            type = "audio/mpeg";
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(b), type);
            if (p != null) {
                // The listener is added before realize, so it hears every event of this player.
                p.addPlayerListener(new SoundListener());
                p.realize();
                // Realize and prefetch happen now so start has less to do. A failure closes the
                // player and returns null.
                p.prefetch();
            }
            return p;
        } catch (Throwable t) {
            closePlayer(p);
            return null;
        }
    }

    /**
     * Closes the players left in the array the callers replaced or nulled.
     */
    private static void dropOrphans() {
        // Arrays are compared by identity: a caller's new or null soundPlayers differs from the
        // owned one.
        if (ownPlayers != soundPlayers) {
            Player[] old = ownPlayers;
            ownPlayers = soundPlayers;
            // The channel player may be in the old array, so the channel is cleared before that
            // array is closed.
            channelSlot = -1;
            channelPlayer = null;
            releasePlayers(old);
        }
    }

    private static void stopPlayers(Player[] players) {
        if (players == null)
            return;
        for (int i = 0; i < players.length; i++)
            stopPlayer(players[i]);
    }

    private static void releasePlayers(Player[] players) {
        if (players == null)
            return;
        for (int i = 0; i < players.length; i++) {
            closePlayer(players[i]);
            // Nulled so no closed player is started later.
            players[i] = null;
        }
    }

    /**
     * Stops p; getState is not trusted (MicroEmulator's WAV player always reports 0).
     */
    private static void stopPlayer(Player p) {
        try {
            if (p != null)
                p.stop();
        } catch (Throwable t) {
        }
    }

    private static void closePlayer(Player p) {
        if (p == null)
            return;
        stopPlayer(p);
        try {
            p.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Frees channel 0 when its player ends, stops or fails.
     */
    private static final class SoundListener implements PlayerListener {
        public void playerUpdate(Player player, String event, Object eventData) {
            // Only the current channel player clears the channel; events from older players leave
            // a newer play alone.
            if (player == channelPlayer && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                    || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event))) {
                channelSlot = -1;
                channelPlayer = null;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Random and math

    /**
     * Uniform in [min, max); min when the range is empty.
     */
    static int randomInt(int min, int max) {
        int n = max - min;
        // n <= 0 also catches an overflowed range: randomInt(Integer.MIN_VALUE, Integer.MAX_VALUE)
        // has n = -1 and returns min. Random.nextInt(int) needs a positive bound.
        if (max <= min || n <= 0)
            return min;
        return min + random.nextInt(n);
    }

    /**
     * Uniform in [min, max) other than except; min when the range has at most one value.
     */
    static int randomExcept(int min, int max, int except) {
        if (max - min <= 1)
            return min;
        if (except < min || except >= max)
            return randomInt(min, max);
        // One value fewer is drawn, and values from except up shift by one. With min 0, max 5 and
        // except 2, the draw is 0..3, and 2 maps to 3 and 3 to 4.
        int r = randomInt(min, max - 1);
        return r >= except ? r + 1 : r;
    }

    /**
     * Integer floor square root; 0 for v <= 0.
     */
    static int sqrt(long v) {
        if (v <= 0)
            return 0;
        // 3037000499 is the floor square root of Long.MAX_VALUE; it bounds r so r * r cannot
        // overflow.
        long r = Math.min((long) Math.sqrt((double) v), 3037000499L);
        // The double estimate can be one off for large v; these loops correct it. v = 10 settles
        // on 3.
        while (r * r > v)
            r--;
        while (r < 3037000499L && (r + 1) * (r + 1) <= v)
            r++;
        // Roots of 2^31 and up (v of at least 2^62) are clamped to Integer.MAX_VALUE.
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }
}
