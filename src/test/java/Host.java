import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the host starts it,
 * with the suite descriptor's app properties, and drives it.
 */
final class Host {

    static synchronized GameCanvas start() throws Exception {
        // Only the first call boots the game; later calls reuse it. Being synchronized, two
        // callers cannot both see no instance and boot twice.
        if (GLoftMMN.instance == null) {
            // With the system class loader the game and the tests share one copy of the static
            // fields that the tests read and set.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GLoftMMN", "--propertiesjad", "src/main/jad/GLoftMMN.jad"});
            waitFor(new Condition() {
                public boolean holds() {
                    // A frame count above 0 shows the game loop is running, not only that the
                    // MIDlet exists.
                    return GLoftMMN.instance != null && GameCanvas.frameCounter > 0;
                }
            }, 10000);
        }
        return (GameCanvas) Display.getDisplay(GLoftMMN.instance).getCurrent();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Free play: nothing pending, no message, sequence, fade or question up. */
    static boolean free() {
        return GameCanvas.gameState == 8 && GameCanvas.phase == 0 && GameCanvas.nextPhase == -1
                && GameCanvas.sequenceState == 0 && Unit.messageQueue.size() == 0 && Unit.confirmText == null
                && !GameData.fadePending && GameData.layer0 != null;
    }

    /**
     * Brings the game to free play from wherever it is, with the keys a user would press,
     * and waits until it stays free for ten frames with no new goal to read.
     */
    static void play() throws Exception {
        start();
        long end = System.currentTimeMillis() + 240000L;
        // calm goes back to 0 on any frame that is not free play or that has a new goal flag
        // (0x100). The loop ends after ten calm rounds in a row, or fails after 240 s.
        for (int calm = 0; calm < 10; calm = free() && (Unit.messageState & 0x100) == 0 ? calm + 1 : 0) {
            int s = GameCanvas.gameState, p = GameCanvas.phase;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("free play not reached: state " + s + " phase " + p);
            // && binds tighter than ||, so the phase tests apply only in state 8.
            if (s == 3 || s == 15 || s == 16 || s == 18 || s == 8 && (p == 3 || p == 4 || p == 16))
                press(RIGHT_SOFT); // no sound; leave the map, journal, a shop or a menu
            else if (s == 8 && (p == 22 || p == 32))
                { press(UP); press(FIRE); } // a travel menu: its last row, back; the pause menu: resume
            else if (s == 17 && Unit.confirmText == null)
                press(LEFT_SOFT); // keep the default look: done
            else if (Unit.confirmText != null && s == 17)
                { press(LEFT); press(FIRE); } // yes
            else if (Unit.confirmText != null)
                { press(RIGHT); press(FIRE); } // no
            else if (s == 5 || s == 6 || s == 8 && (p == 6 || p == 7 || p == 8 || p == 13 || p == 17 || p == 67 || p == 75))
                press(FIRE);
            else if (s == 8 && p == 0 && (Unit.messageState & 0x100) != 0)
                press(RIGHT_SOFT); // read the new goal in the journal
            else
                frames(1);
        }
    }

    /**
     * Presses and releases a key as the host does, a few frames apart.
     */
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = start();
        canvas.keyPressed(keyCode);
        // Two frames between press and release let at least one loop frame see the key held down.
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Waits until the game loop has run n more frames.
     */
    static void frames(int n) throws InterruptedException {
        final long until = GameCanvas.frameCounter + n;
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter >= until;
            }
        }, 5000L + n * 200L);
    }

    /**
     * Waits up to the given time for the game state.
     */
    static boolean waitState(final int state, long millis) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        }, millis);
    }

    /** Counts the black (text) pixels in a rectangle of an image; null: the screen as last painted. */
    static int ink(Image img, int x, int y, int w, int h) {
        if (img == null)
            img = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int c : rgb)
            n += (c & 0xffffff) == 0 ? 1 : 0;
        return n;
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // true even with a zero wait. After that it is polled every 20 ms.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
}
