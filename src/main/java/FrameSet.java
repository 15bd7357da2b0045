import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of indexed-colour modules (image pieces), frames made of parts, and animations made of
 * timed frame steps (aframes), with editable ARGB palettes and an Image cache per palette slot.
 * The font set also draws bitmap text, one module per glyph. The binary layout read by load is
 * described in tools/frameset.py (big-endian):
 * <pre>
 * u16 M; M x {u8 w, u8 h}; u16 P; u8 C; P x C x i32 ARGB; M x (w*h x u8 colour index);
 * u16 F; F x {u8 n; n x {u8 kind, u16 ref, s16 dx, s16 dy, u8 flags}};
 * u16 A; A x u8 length; (sum of lengths) x {u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags}
 * </pre>
 * Part kind 0 draws module ref, kind 1 is a point, kind 2 is a screen layout element whose ref
 * holds the two bytes passed to MenuRenderer.drawLayoutElement (only for sets loaded with a layout
 * hook).
 */
public final class FrameSet {

    /**
     * Width in pixels of the widest line of the last measured or drawn text.
     */
    static int textWidth;
    /**
     * Height of the last measured or drawn text: lines * lineHeight.
     */
    static int textHeight;
    /**
     * Glyph height plus line spacing; set by setLineSpacing on the font.
     */
    static int lineHeight;

    /**
     * Image cache slot used by the paint methods. Shared by every sprite playing this set.
     */
    int currentPalette;
    /**
     * Number of palettes, which is also the number of cache slots.
     */
    int paletteCount;
    /**
     * Number of modules; glyph rejects any module index at or above it, and setLineSpacing scans
     * this many heights.
     */
    int moduleCount;
    /**
     * ARGB colours, [palette][colour index]. Alpha 0 is transparent.
     */
    int[][] palettes;
    /**
     * Image cache, [slot][module]; built by cache from the indexed pixels.
     */
    Image[][] images;
    /**
     * Module sizes in pixels; kept after freeRaw.
     */
    int[] moduleWidths;
    int[] moduleHeights;
    /**
     * Aframes per animation (read & 0xff); its length is the animation count.
     */
    byte[] animLengths;
    /**
     * Index of each animation's first aframe.
     */
    short[] animStarts;
    /**
     * Five bytes per aframe: frame, ticks, dx, dy, flags (bit 0 mirrors X).
     */
    byte[] animData;
    /**
     * Character code to glyph module, read as charMap[c & 0xff] & 0xff.
     */
    byte[] charMap;
    // Placeholders the game clears to free memory; they hold nothing.
    Object texture;
    Object palette;
    Object colors;
    Object indices;
    Object mask;
    Object extra;
    Object buffer;
    /**
     * Colour indices per module, row-major; null once freed.
     */
    private byte[][] pixels;
    /**
     * Parts per frame, five ints each: kind, ref, dx, dy, flags.
     */
    private int[][] parts;
    /**
     * True when kind 2 parts call the screen layout hook.
     */
    private boolean layoutHook;
    /**
     * Characters drawText still shows while a reveal is running; -1 shows all.
     */
    private int revealCount = -1;

    FrameSet() {
    }

    /**
     * Unsigned byte, 0..255.
     */
    private static int u8(byte[] data, int pos) {
        return data[pos] & 0xff;
    }

    /**
     * Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258.
     */
    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    /**
     * Parses the binary layout at off. palettes > 0 sets paletteCount and makes at least that
     * many palette rows, the extra rows being copies of the stored ones (row i copies i % P).
     */
    void load(byte[] data, int off, int palettes, boolean withLayoutHook) {
        // Sections are read strictly in file order. Each one starts where the previous ended, so
        // pos must advance by exactly the bytes each section used.
        int pos = off;
        int m = u16(data, pos);
        pos += 2;
        moduleCount = m;
        moduleWidths = new int[m];
        moduleHeights = new int[m];
        for (int i = 0; i < m; i++) {
            moduleWidths[i] = u8(data, pos);
            moduleHeights[i] = u8(data, pos + 1);
            pos += 2;
        }
        int p = u16(data, pos);
        int c = u8(data, pos + 2);
        pos += 3;
        // The row array is as long as the larger of the stored count and the requested count.
        int rows = p;
        if (palettes > rows)
            rows = palettes;
        this.palettes = new int[rows][];
        for (int i = 0; i < p; i++) {
            int[] row = new int[c];
            for (int j = 0; j < c; j++) {
                // Four bytes big-endian per colour, alpha in the top byte: FF 00 80 00 gives
                // 0xFF008000, which is opaque.
                row[j] = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                pos += 4;
            }
            this.palettes[i] = row;
        }
        // Extra rows are copies, not shared rows, so editing one palette leaves the others
        // unchanged. With P = 2 and palettes = 5, rows 2, 3 and 4 copy rows 0, 1 and 0.
        for (int i = p; i < rows; i++) {
            int[] src = this.palettes[i % p];
            int[] row = new int[src.length];
            System.arraycopy(src, 0, row, 0, src.length);
            this.palettes[i] = row;
        }
        // A requested count wins even when it is below P; the rows beyond it still exist.
        paletteCount = palettes > 0 ? palettes : p;
        pixels = new byte[m][];
        for (int i = 0; i < m; i++) {
            // A module 0 pixels wide or high has no pixel bytes in the file and gets an empty
            // array.
            int n = moduleWidths[i] * moduleHeights[i];
            byte[] px = new byte[n];
            System.arraycopy(data, pos, px, 0, n);
            pos += n;
            pixels[i] = px;
        }
        int f = u16(data, pos);
        pos += 2;
        parts = new int[f][];
        for (int i = 0; i < f; i++) {
            int n = u8(data, pos++);
            int[] list = new int[n * 5];
            for (int k = 0; k < n; k++) {
                list[k * 5] = u8(data, pos);
                list[k * 5 + 1] = u16(data, pos + 1);
                // The cast sign-extends the offsets: 0xFFFE becomes -2.
                list[k * 5 + 2] = (short) u16(data, pos + 3);
                list[k * 5 + 3] = (short) u16(data, pos + 5);
                list[k * 5 + 4] = u8(data, pos + 7);
                // Eight bytes per part: kind 1, ref 2, dx 2, dy 2, flags 1.
                pos += 8;
            }
            parts[i] = list;
        }
        int a = u16(data, pos);
        pos += 2;
        animLengths = new byte[a];
        animStarts = new short[a];
        int total = 0;
        for (int i = 0; i < a; i++) {
            // Lengths stay as signed bytes; read with & 0xff they range 0..255.
            animLengths[i] = data[pos++];
            // Starts are a running sum: lengths 3, 0, 2 give starts 0, 3, 3 and a total of 5
            // aframes.
            animStarts[i] = (short) total;
            total += animLengths[i] & 0xff;
        }
        // The aframe block is the last section; total * 5 bytes are copied.
        animData = new byte[total * 5];
        System.arraycopy(data, pos, animData, 0, total * 5);
        // Images from an earlier load no longer match, so cache must run again before anything is
        // painted.
        images = null;
        currentPalette = 0;
        layoutHook = withLayoutHook;
    }

    /**
     * Renders modules first..last (last < 0 means up to the end) with palettes[pal] into
     * images[slot], replacing what is there. Does nothing once the pixels are freed.
     */
    void cache(int pal, int first, int last, int unused, int slot) {
        // pal selects the colours and slot selects the cache row. They may differ, so one slot can
        // hold images made with another palette.
        if (pixels == null || palettes == null || pal < 0 || pal >= palettes.length || palettes[pal] == null)
            return;
        int[] colours = palettes[pal];
        // Out-of-range bounds are clamped, not rejected; last = -1 renders through the last
        // module.
        if (last < 0 || last >= moduleCount)
            last = moduleCount - 1;
        if (first < 0)
            first = 0;
        // A first cache makes at least paletteCount slots. A later slot past the array grows it
        // and keeps the slots already built.
        if (images == null)
            images = new Image[Math.max(paletteCount, slot + 1)][];
        else if (slot >= images.length) {
            Image[][] grown = new Image[slot + 1][];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        // The row is grown, not replaced, so images already cached for the slot survive.
        if (images[slot] == null)
            images[slot] = new Image[moduleCount];
        else if (images[slot].length < moduleCount) {
            Image[] grown = new Image[moduleCount];
            System.arraycopy(images[slot], 0, grown, 0, images[slot].length);
            images[slot] = grown;
        }
        for (int m = first; m <= last; m++) {
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            // Image.createRGBImage rejects a zero width or height, so empty modules keep a null
            // image and every paint skips them.
            if (w == 0 || h == 0) {
                images[slot][m] = null;
                continue;
            }
            byte[] px = pixels[m];
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                int idx = px[i] & 0xff;
                // Indices past the end of the palette row become 0, a fully transparent pixel.
                argb[i] = idx < colours.length ? colours[idx] : 0;
            }
            // processAlpha true keeps the alpha byte, so colours with alpha 0 draw as holes.
            images[slot][m] = Image.createRGBImage(argb, w, h, true);
        }
    }

    /**
     * Drops the indexed pixels; sizes, frames, animations and palettes stay.
     */
    void freeRaw() {
        pixels = null;
    }

    void refresh() {
    }

    /**
     * Drops the frames and animations, which the body part sets (GameCanvas.spriteGrid) never
     * draw with: they lend their sizes, pixels, palettes and images to the bodies.
     */
    void clear() {
        parts = null;
        animLengths = null;
        animStarts = null;
        animData = null;
    }

    /**
     * Drops the image cache but slot 0, which part images and the costume are read from (Unit
     * buildImages, GameWorld's costume); cache can rebuild the others while the pixels are kept.
     */
    void release() {
        for (int i = 1; images != null && i < images.length; i++)
            images[i] = null;
    }

    /**
     * Module sizes stay, but with moduleCount 0 every glyph is rejected, and with no images
     * nothing draws until load runs again.
     */
    void dispose() {
        images = null;
        pixels = null;
        palettes = null;
        parts = null;
        animLengths = null;
        animStarts = null;
        animData = null;
        charMap = null;
        moduleCount = 0;
        paletteCount = 0;
    }

    /**
     * Offset of the aframe record (animData index), or -1 when anim or aframe is out of range.
     */
    private int aframeRecord(int anim, int aframe) {
        if (animLengths == null || anim < 0 || anim >= animLengths.length || aframe < 0
                || aframe >= (animLengths[anim] & 0xff))
            return -1;
        // Example: for an animation starting at aframe 3, aframe 1 is record (3 + 1) * 5 = 20.
        return (animStarts[anim] + aframe) * 5;
    }

    /**
     * Paints step aframe of animation anim at pixel (x, y); flags bit 0 mirrors X.
     */
    void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        int r = aframeRecord(anim, aframe);
        if (r < 0)
            return;
        // The caller's mirror and the aframe's own bit combine by XOR, so both set draws
        // unmirrored.
        int flip = (flags ^ animData[r + 4]) & 1;
        // Only the aframe's X offset is mirrored; dy keeps its sign.
        int dx = animData[r + 2];
        paintParts(g, animData[r] & 0xff, x + (flip != 0 ? -dx : dx), y + animData[r + 3], flip);
    }

    /**
     * Paints frame frame at pixel (x, y); flags bit 0 mirrors X.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        paintParts(g, frame, x, y, flags & 1);
    }

    /**
     * Paints the cached image of one module with its top-left corner at (x, y).
     */
    void paintModule(Graphics g, int module, int x, int y, int flags) {
        // Draws from the currentPalette slot; nothing when that module is not cached.
        Image img = cachedImage(module);
        if (img != null)
            drawImage(g, img, x, y, flags & 3);
    }

    /**
     * Null for any slot or module outside the cache, or not yet cached, so callers need only a
     * null check.
     */
    private Image cachedImage(int module) {
        if (images == null || currentPalette < 0 || currentPalette >= images.length)
            return null;
        Image[] row = images[currentPalette];
        if (row == null || module < 0 || module >= row.length)
            return null;
        return row[module];
    }

    // transform bits: 1 mirrors X, 2 mirrors Y
    private static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (transform == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int t;
        // MIDP has no separate flip transforms: mirror-Y is a mirror plus a 180 degree turn, and
        // both mirrors together equal a 180 degree turn.
        if (transform == 1)
            t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        else if (transform == 2)
            t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        else
            t = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        // With the TOP | LEFT anchor the transformed image's top-left sits at (x, y), so a
        // mirrored image fills the same box.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws every part of a frame in order. Image parts are placed by their top-left corner,
     * mirrored around x when flip is 1; points draw nothing; layout elements call the hook.
     */
    private void paintParts(Graphics g, int frame, int x, int y, int flip) {
        if (parts == null || frame < 0 || frame >= parts.length)
            return;
        int[] list = parts[frame];
        int n = list.length / 5;
        for (int k = 0; k < n; k++) {
            int kind = list[k * 5];
            int ref = list[k * 5 + 1];
            int dx = list[k * 5 + 2];
            int py = y + list[k * 5 + 3];
            // Kind 1 points match neither branch and draw nothing.
            if (kind == 0) {
                Image img = cachedImage(ref);
                if (img == null)
                    continue;
                // Mirrored, the part's right edge lands at x - dx. With x = 100, dx = 10 and width
                // 20, the part covers 110..130 unmirrored and 70..90 mirrored.
                int px = flip != 0 ? x - dx - img.getWidth() : x + dx;
                // The frame mirror flips bit 0 of the part's own flags, so a part stored mirrored
                // is drawn unmirrored in a mirrored frame; bit 1 passes through.
                drawImage(g, img, px, py, (list[k * 5 + 4] ^ flip) & 3);
            } else if (kind == 2 && layoutHook) {
                // A layout element is a point, so mirroring only negates its offset, with no width
                // to subtract.
                int px = flip != 0 ? x - dx : x + dx;
                // The hook sets its own clip; the caller's clip is put back for the next parts.
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                // The hook gets the part index k and the high and low bytes of ref: ref 0x0305
                // passes 3 and 5.
                MenuRenderer.drawLayoutElement(g, k, ref >> 8, ref & 0xff, px, py);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /**
     * Fills out with {x1, y1, x2, y2} in 8.8: the box around the image parts of the aframe drawn
     * at (x88, y88), or {x88, y88, x88, y88} when there are none.
     */
    void getAFrameRect(int[] out, int anim, int aframe, int x88, int y88, int flags, int hx, int hy) {
        // The empty box is a single point at the drawing position, so out always holds four valid
        // values.
        out[0] = out[2] = x88;
        out[1] = out[3] = y88;
        int r = aframeRecord(anim, aframe);
        if (r < 0)
            return;
        int frame = animData[r] & 0xff;
        if (parts == null || frame >= parts.length)
            return;
        int flip = (flags ^ animData[r + 4]) & 1;
        int ax = flip != 0 ? -animData[r + 2] : animData[r + 2];
        int ay = animData[r + 3];
        int[] list = parts[frame];
        boolean found = false;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        for (int k = 0; k < list.length; k += 5) {
            int m = list[k + 1];
            // Only image parts with a known, non-empty module count. Cached images are not
            // consulted, so the box also covers parts that would draw nothing.
            if (list[k] != 0 || m >= moduleCount || moduleWidths[m] == 0 || moduleHeights[m] == 0)
                continue;
            // Same placement as paintParts, in pixels relative to the drawing point.
            int px = ax + (flip != 0 ? -list[k + 2] - moduleWidths[m] : list[k + 2]);
            int py = ay + list[k + 3];
            // found makes the first part set all four edges; later parts only widen them.
            if (!found || px < x1)
                x1 = px;
            if (!found || py < y1)
                y1 = py;
            if (!found || px + moduleWidths[m] > x2)
                x2 = px + moduleWidths[m];
            if (!found || py + moduleHeights[m] > y2)
                y2 = py + moduleHeights[m];
            found = true;
        }
        if (found) {
            // Pixel offsets become 8.8 by shifting left 8: x1 = -5 adds -1280 to x88.
            out[0] = x88 + (x1 << 8);
            out[1] = y88 + (y1 << 8);
            out[2] = x88 + (x2 << 8);
            out[3] = y88 + (y2 << 8);
        }
    }

    /**
     * Position in pixels of part k of the aframe, relative to the drawing point, or null when the
     * aframe or the part does not exist.
     */
    int[] getPartPosition(int anim, int aframe, int k, int flags) {
        int r = aframeRecord(anim, aframe);
        if (r < 0)
            return null;
        int frame = animData[r] & 0xff;
        // frame comes from an unsigned byte, so it is never negative.
        if (parts == null || frame >= parts.length || k < 0 || k * 5 >= parts[frame].length)
            return null;
        int flip = (flags ^ animData[r + 4]) & 1;
        // The aframe offset and the part offset are mirrored as one: aframe dx 4 and part dx 6
        // give -10 when mirrored. No module width is subtracted, so this is the part's anchor
        // point, not its image corner.
        int dx = animData[r + 2] + parts[frame][k * 5 + 2];
        // A new array on every call.
        return new int[]{flip != 0 ? -dx : dx, animData[r + 3] + parts[frame][k * 5 + 3]};
    }

    /**
     * Total ticks of an animation: the sum of its aframe durations (each at least 1).
     */
    int getAnimLength(int anim) {
        // Asking for aframe 0 also rejects an animation with no aframes, which then counts as 1
        // tick, so the result is never 0.
        int r = aframeRecord(anim, 0);
        if (r < 0)
            return 1;
        int len = animLengths[anim] & 0xff;
        int total = 0;
        for (int i = 0; i < len; i++)
            total += Math.max(1, animData[r + i * 5 + 1] & 0xff);
        return total;
    }

    /**
     * Ticks of one aframe (at least 1).
     */
    int getTicks(int anim, int aframe) {
        int r = aframeRecord(anim, aframe);
        return r < 0 ? 1 : Math.max(1, animData[r + 1] & 0xff);
    }

    /**
     * Raw part offset within a frame, with no aframe offset or mirroring; 0 when out of range.
     */
    int getOffsetX(int frame, int part) {
        if (parts == null || frame < 0 || frame >= parts.length || part < 0 || part * 5 >= parts[frame].length)
            return 0;
        return parts[frame][part * 5 + 2];
    }

    int getOffsetY(int frame, int part) {
        if (parts == null || frame < 0 || frame >= parts.length || part < 0 || part * 5 >= parts[frame].length)
            return 0;
        return parts[frame][part * 5 + 3];
    }

    private int glyph(char c) {
        int m = charMap == null ? 0 : charMap[c & 0xff] & 0xff;
        // -1 means no glyph: the character neither draws nor advances.
        return m < moduleCount ? m : -1;
    }

    // Width of s from index start to the next '\n' or the end; a glyph advances its module width.
    private int lineWidth(String s, int start) {
        int w = 0;
        for (int i = start; i < s.length() && s.charAt(i) != '\n'; i++) {
            int m = glyph(s.charAt(i));
            if (m >= 0)
                w += moduleWidths[m];
        }
        return w;
    }

    /**
     * Sets textWidth to the widest line of s and textHeight to lines * lineHeight.
     */
    void measureText(String s) {
        // Lines are one more than the '\n' count: "ab\ncd\n" has 3 lines, the last of width 0.
        int lines = 1;
        int widest = lineWidth(s, 0);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
                int w = lineWidth(s, i + 1);
                if (w > widest)
                    widest = w;
            }
        }
        textWidth = widest;
        // lineHeight is static, so the last setLineSpacing on any set decides it.
        textHeight = lines * lineHeight;
    }

    /**
     * Draws bitmap text with the glyphs of cache slot pal. anchor takes the Graphics bits: the
     * block of lines is placed vertically (TOP, VCENTER, BOTTOM) and each line horizontally
     * (LEFT, HCENTER, RIGHT). During a reveal only the first characters are drawn.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor, int pal) {
        measureText(s);
        // Example: 3 lines at lineHeight 10 with VCENTER start 15 pixels above y.
        if ((anchor & Graphics.VCENTER) != 0)
            y -= textHeight / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= textHeight;
        Image[] row = null;
        // The glyph row comes from pal, not currentPalette. A missing or uncached slot still
        // measures and advances but draws nothing.
        if (images != null && pal >= 0 && pal < images.length)
            row = images[pal];
        // limit counts characters of the whole string, newlines included: "ab\ncd" with 4 revealed
        // shows a, b and c.
        int limit = revealed(s.length());
        int start = 0;
        while (true) {
            int px = x;
            if ((anchor & Graphics.HCENTER) != 0)
                px -= lineWidth(s, start) / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                px -= lineWidth(s, start);
            int i = start;
            for (; i < s.length() && s.charAt(i) != '\n'; i++) {
                int m = glyph(s.charAt(i));
                if (m < 0)
                    continue;
                // Hidden glyphs still advance px, so revealed text does not shift as more of it
                // appears.
                if (i < limit && row != null && m < row.length && row[m] != null)
                    g.drawImage(row[m], px, y, Graphics.TOP | Graphics.LEFT);
                px += moduleWidths[m];
            }
            // No '\n' left means this was the last line; a trailing '\n' adds one more, empty
            // line.
            if (i >= s.length())
                break;
            start = i + 1;
            y += lineHeight;
        }
    }

    /**
     * Starts a typewriter reveal: clips to the box and lets the following drawText calls show
     * only their first count characters (none when count <= 0). anchor is not used.
     */
    void beginReveal(Graphics g, int cx, int cy, int cw, int ch, int anchor, int count) {
        // endReveal leaves this clip in place; the caller restores its own.
        g.setClip(cx, cy, cw, ch);
        // revealCount belongs to this set, so a reveal on one font does not limit text drawn with
        // another.
        revealCount = count < 0 ? 0 : count;
    }

    /**
     * Characters of a text of this length that drawText shows now.
     */
    int revealed(int length) {
        return revealCount < 0 ? length : Math.min(revealCount, length);
    }

    /**
     * Ends the reveal started by beginReveal.
     */
    void endReveal() {
        revealCount = -1;
    }

    /**
     * Font setup: n pixels of spacing between lines. lineHeight becomes the tallest glyph plus n.
     */
    void setLineSpacing(int n) {
        int h = 0;
        // Every module counts, not only those the charMap uses.
        for (int i = 0; i < moduleCount; i++) {
            if (moduleHeights[i] > h)
                h = moduleHeights[i];
        }
        lineHeight = h + n;
    }
}
