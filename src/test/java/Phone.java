import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.app.Headless;

/**
 * Test helper: runs the GloftMI3 MIDlet in MicroEmulator without a display, in this JVM, and
 * sends keys through its canvas the way the phone does. MicroEmulator loads the game's classes in
 * its own MIDlet class loader, so the game's fields and methods are reached by name.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_RIGHT = -7, SOFT_LEFT = -6, STAR = 42, POUND = 35;

    static ClassLoader game;

    /** Starts the MIDlet and waits for the sound prompt (menu 133) at the end of the boot. */
    public static void boot() {
        start();
        waitMenu(133, 20000);
    }

    /** Boots, answers No to the sound prompt and waits for the main menu. */
    public static void bootToMainMenu() {
        boot();
        press(FIRE);
        waitMenu(0, 3000);
    }

    /** Skips the briefing (state 29) and any opening cutscene, into play. */
    public static void play() {
        waitState(29, 10000);
        press(SOFT_LEFT);
        waitState(16, 3000);
        skipCutscene();
    }

    /** Skips the cutscene that plays, if any, with the left soft key. */
    public static void skipCutscene() {
        long end = System.currentTimeMillis() + 8000;
        while (b("inCutscene") && System.currentTimeMillis() < end) {
            press(SOFT_LEFT);
        }
        if (b("inCutscene")) {
            throw new AssertionError("the cutscene goes on");
        }
    }

    /** The cheat sequence * # 1 3 7 9 #, entered on a menu. */
    public static void cheat() {
        press(STAR, POUND, '1', '3', '7', '9', POUND);
    }

    /** Starts the MIDlet from the built jar, as the phone does. */
    public static void start() {
        Headless.main(new String[] {"--rms", "memory", new java.io.File(System.getProperty("game.jar")).toURI().toString()});
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, game);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(String cls, String name) {
        return field(type(cls), name);
    }

    static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of GameCanvas, or of another class as "Class.field". */
    public static Object get(String name) {
        int dot = name.indexOf('.');
        try {
            return dot < 0 ? field("GameCanvas", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** An instance field, e.g. of an Actor. */
    public static int of(Object obj, String name) {
        try {
            return field(obj.getClass(), name).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    public static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    public static int[] ints(String name) {
        return (int[]) get(name);
    }

    public static void set(String name, Object value) {
        int dot = name.indexOf('.');
        try {
            (dot < 0 ? field("GameCanvas", name) : field(name.substring(0, dot), name.substring(dot + 1))).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameCanvas (or "Class.method") by name and argument count. */
    public static Object call(String name, Object... args) {
        int dot = name.indexOf('.');
        Class<?> cls = type(dot < 0 ? "GameCanvas" : name.substring(0, dot));
        String method = name.substring(dot + 1);
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    static Object canvas() {
        return get("GloftMI3.gameCanvas");
    }

    static void key(String method, int code) {
        try {
            type("GameCanvas").getMethod(method, int.class).invoke(canvas(), code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void press(int... keys) {
        for (int key : keys) {
            hold(key, 250);
        }
    }

    public static void hold(int key, long ms) {
        key("keyPressed", key);
        sleep(ms);
        key("keyReleased", key);
        sleep(250);
    }

    /** Waits until the canvas shows the given state. */
    public static void waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (i("state") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + i("state") + ", expected " + state);
            }
            sleep(50);
        }
        sleep(300);
    }

    public static void waitMenu(int menu, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (game == null || i("menuId") != menu || get("menuItems") == null || i("state") == 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + i("menuId") + " in state " + i("state") + ", expected " + menu);
            }
            sleep(50);
        }
        sleep(300);
    }

    /** The label index of the highlighted menu item. */
    public static int item() {
        return ints("menuItems")[i("trackIndex")] & 0xFFFF;
    }

    /** Moves the cursor down to the item with the given label index, then fires. */
    public static void choose(int label) {
        for (int n = 0; n < 12 && item() != label; n++) {
            press(DOWN);
        }
        if (item() != label) {
            throw new AssertionError("no item " + label + " in menu " + i("menuId"));
        }
        press(FIRE);
    }

    /** The colour (0xRRGGBB) of a pixel of the canvas as last painted. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The canvas is painted into the display's paintable area, below the phone's status bar.
        display.getDisplayImage().getRGB(rgb, 0, 1, display.getDisplayPaintable().x + x, display.getDisplayPaintable().y + y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The game's own text lookup. */
    public static String text(int pack, int index) {
        return (String) call("getText", pack, index);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets an instance field, e.g. of an Actor. */
    public static void setOf(Object obj, String name, int value) {
        try {
            field(obj.getClass(), name).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Setup for a section of a stage: the player stands (state 1, upright, facing right) on column x - 1 and x, feet on the row. */
    public static void place(int x, int row) {
        Object player = get("Actor.player");
        setOf(player, "x", x << 12);
        setOf(player, "y", (row << 12) + 3840);
        setOf(player, "flags", of(player, "flags") & ~0x20001);
        setOf(player, "state", 1);
        sleep(300);
    }

    /** Waits until the player Actor is in the given state. */
    public static void waitPlayer(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (of(get("Actor.player"), "state") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("player state " + of(get("Actor.player"), "state") + ", expected " + state);
            }
            sleep(20);
        }
    }

    /** Waits until the camera stops moving, e.g. after the player was placed far away: objects update only in view. */
    public static void settle() {
        Object camera = get("camera");
        long end = System.currentTimeMillis() + 4000;
        int x = of(camera, "x") + 1;
        while (of(camera, "x") != x && System.currentTimeMillis() < end) {
            x = of(camera, "x");
            sleep(150);
        }
    }

    /** A boolean instance field, e.g. Actor.collidable (a pooled shot or grenade in use). */
    public static boolean flag(Object obj, String name) {
        try {
            return field(obj.getClass(), name).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The vars of an Actor (the player's: [5] weapon slot, [6] slots owned, [13] and [14] ammo). */
    public static int[] vars(Object actor) {
        try {
            return (int[]) field(actor.getClass(), "vars").get(actor);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The actors of a type in the stage's buckets, in bucket order. */
    public static java.util.List<Object> actors(int type) {
        java.util.List<Object> found = new java.util.ArrayList<Object>();
        Object[][] buckets = (Object[][]) get("actorBuckets");
        byte[] counts = (byte[]) get("bucketCounts");
        for (int bucket = 0; bucket < i("spawnCount"); bucket++) {
            for (int n = 0; n < counts[bucket]; n++) {
                if (of(buckets[bucket][n], "type") == type && !found.contains(buckets[bucket][n])) {
                    found.add(buckets[bucket][n]);
                }
            }
        }
        return found;
    }

    /** Waits until the condition holds. */
    public static void until(String what, long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            sleep(20);
        }
    }
}
