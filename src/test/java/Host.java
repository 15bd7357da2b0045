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
