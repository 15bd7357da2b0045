import javax.microedition.lcdui.Graphics;

/**
 * One animated instance of a FrameSet: a position in 8.8 fixed point (relative to the parent
 * sprite when there is one), the running animation, the current step (aframe) in it with its
 * tick timer, and a horizontal mirror. Callers draw, then advance once per game frame.
 */
public final class Sprite {

    /**
     * Position in 8.8 fixed point, relative to the parent's position when parent is set.
     */
    int x;
    int y;
    /**
     * Running animation; negative draws nothing. Writing -1 makes the next setAnim restart.
     */
    int animIndex;
    /**
     * Current step (aframe) in the animation.
     */
    int frame;
    /**
     * Ticks already spent in the current step.
     */
    int timer;
    /**
     * 1 mirrors the sprite horizontally.
     */
    int flip;
    FrameSet frames;
    Sprite parent;

    /**
     * x and y are in pixels. The sprite starts on animation 0.
     */
    Sprite(FrameSet fs, int x, int y, Sprite parent) {
        // Pixels become 8.8, so 3 is stored as 768. A newly created sprite has frame and timer at
        // 0.
        frames = fs;
        this.x = x << 8;
        this.y = y << 8;
        this.parent = parent;
    }

    // Position in 8.8 with the parents' positions added.
    private int absX() {
        // Walks the whole parent chain, so the chain must end; a sprite that is its own ancestor
        // would recurse without end.
        return parent == null ? x : x + parent.absX();
    }

    private int absY() {
        return parent == null ? y : y + parent.absY();
    }

    /**
     * Starts animation a from its first step, unless it is already the running one.
     */
    void setAnim(int a) {
        // Asking again for the running animation keeps its step and timer, so calling this every
        // frame does not freeze the animation on step 0.
        if (a != animIndex) {
            animIndex = a;
            frame = 0;
            timer = 0;
        }
    }

    // Number of steps of the running animation, or 0 when there is none.
    private int animLength() {
        if (frames == null || frames.animLengths == null || animIndex < 0 || animIndex >= frames.animLengths.length)
            return 0;
        // The length is read as unsigned, 0 to 255.
        return frames.animLengths[animIndex] & 0xff;
    }

    /**
     * Paints the current step with the set's current palette. Does not advance.
     */
    void draw(Graphics g) {
        if (frames == null || animIndex < 0)
            return;
        // The arithmetic shift rounds down, so -1 (a 256th of a pixel left) draws at pixel -1, not
        // 0.
        frames.paintAFrame(g, animIndex, frame, absX() >> 8, absY() >> 8, flip, 0, 0);
    }

    /**
     * One tick: after the step's ticks the next step starts; animations always loop.
     */
    void advance() {
        int len = animLength();
        if (len == 0)
            return;
        // A step left over from a shorter animation, or set from outside, starts again at 0
        // instead of indexing past the end.
        if (frame < 0 || frame >= len)
            frame = 0;
        timer++;
        if (timer >= frames.getTicks(animIndex, frame)) {
            timer = 0;
            frame++;
            // When the last step ends, the animation loops back to step 0; there is no stop at the
            // end.
            if (frame >= len)
                frame = 0;
        }
    }

    /**
     * True on the last tick of the last step, once per loop; also true with no animation.
     */
    boolean isFinished() {
        int len = animLength();
        if (len == 0)
            return true;
        // The timer only reaches ticks - 1 before advance resets it. With 3 steps of 4 ticks this
        // is true only at frame 2, timer 3, one tick per loop.
        return frame >= len - 1 && timer >= frames.getTicks(animIndex, frame) - 1;
    }

    /**
     * Returns a new {x1, y1, x2, y2} in 8.8 around the image parts of the current step.
     */
    int[] getBounds() {
        int[] r = new int[4];
        int px = absX();
        int py = absY();
        if (frames == null) {
            // With no frame set the box has no size and sits at the sprite's position.
            r[0] = r[2] = px;
            r[1] = r[3] = py;
        } else
            frames.getAFrameRect(r, animIndex, frame, px, py, flip, 0, 0);
        return r;
    }

    /**
     * Returns a new {x, y} in pixels: the screen position of part k of the current step, or null
     * when there is no such part.
     */
    int[] getPoint(int k) {
        if (frames == null)
            return null;
        int[] p = frames.getPartPosition(animIndex, frame, k, flip);
        if (p != null) {
            // The part offset and the result are in whole pixels, unlike the 8.8 of the other
            // getPoint.
            p[0] += absX() >> 8;
            p[1] += absY() >> 8;
        }
        return p;
    }

    /**
     * Returns a new {x, y} in 8.8: the position of part 0 of the current step, or the sprite's
     * own position when the step has no part.
     */
    int[] getPoint() {
        int[] p = frames == null ? null : frames.getPartPosition(animIndex, frame, 0, flip);
        if (p == null)
            return new int[]{absX(), absY()};
        // The part offset is in pixels and is shifted to 8.8 before the position is added.
        p[0] = absX() + (p[0] << 8);
        p[1] = absY() + (p[1] << 8);
        return p;
    }

    /**
     * Total ticks of animation anim (at least 1).
     */
    int getAnimLength(int anim) {
        // Without a frame set this returns 1, so callers always get a length of at least 1.
        if (frames == null)
            return 1;
        return frames.getAnimLength(anim);
    }
}
