import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Test helper: runs the GloftMI3 MIDlet in MicroEmulator without a display, in this JVM, and
 * sends keys through its canvas the way the phone does.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_RIGHT = -7, SOFT_LEFT = -6, STAR = 42, POUND = 35;

    /** Starts the MIDlet and waits for the sound prompt (menu 133) at the end of the boot. */
    public static void boot() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftMI3"});
        waitMenu(133, 20000);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            GloftMI3.gameCanvas.keyPressed(key);
            sleep(250);
            GloftMI3.gameCanvas.keyReleased(key);
            sleep(250);
        }
    }

    public static void hold(int key, long ms) {
        GloftMI3.gameCanvas.keyPressed(key);
        sleep(ms);
        GloftMI3.gameCanvas.keyReleased(key);
        sleep(250);
    }

    /** Waits until the canvas shows the given state. */
    public static void waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.state + ", expected " + state);
            }
            sleep(50);
        }
    }

    public static void waitMenu(int menu, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.menuId != menu || GameCanvas.menuItems == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + GameCanvas.menuId + " in state " + GameCanvas.state + ", expected " + menu);
            }
            sleep(50);
        }
        sleep(300);
    }

    /** Moves the cursor down to the item whose label is the given pack-1 text index, then fires. */
    public static void choose(int label) {
        for (int n = 0; n < 12 && (GameCanvas.menuItems[GameCanvas.trackIndex] & 0xFFFF) != label; n++) {
            press(DOWN);
        }
        if ((GameCanvas.menuItems[GameCanvas.trackIndex] & 0xFFFF) != label) {
            throw new AssertionError("no item " + label + " in menu " + GameCanvas.menuId);
        }
        press(FIRE);
    }

    /** The game's own text lookup (private in GameCanvas). */
    public static String text(int pack, int index) {
        return (String) call("getText", new Class[] {int.class, int.class}, pack, index);
    }

    public static Object call(String name, Class[] types, Object... args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
