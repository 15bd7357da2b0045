import javax.microedition.lcdui.Display;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the host starts it,
 * with the suite descriptor's app properties, and drives it.
 */
final class Host {

    static synchronized GameCanvas start() throws Exception {
        if (GLoftMMN.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GLoftMMN", "--propertiesjad", "src/main/jad/GLoftMMN.jad"});
            waitFor(new Condition() {
                public boolean holds() {
                    return GLoftMMN.instance != null && GameCanvas.frameCounter > 0;
                }
            }, 10000);
        }
        return (GameCanvas) Display.getDisplay(GLoftMMN.instance).getCurrent();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Presses and releases a key as the host does, a few frames apart.
     */
    static void press(int keyCode) throws Exception {
        GameCanvas canvas = start();
        canvas.keyPressed(keyCode);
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

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }
}
