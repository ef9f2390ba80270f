import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

/**
 * The game running in MicroEmulator, played like a phone: keys in, GameScreen's state out.
 * On the test class path the MIDP API stubs come before MicroEmulator, so MicroEmulator runs in a
 * class loader of its own, and it loads the game in another one: both are reached by reflection only.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_5 = 53;
    static final long WAIT = 30000;
    static ClassLoader emulator;
    static Object midlet;
    static Object keys;

    /** Starts MainMIDlet the way the phone's application manager does (record stores in memory). */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        URL jar = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above this one, so the MIDP stubs on the
        // test class path can never shadow MicroEmulator's own classes.
        emulator = new URLClassLoader(new URL[] {jar}, null);
        // Threads started from here inherit this context loader.
        Thread.currentThread().setContextClassLoader(emulator);
        // The cast passes the String[] as one argument; without it, varargs would spread it into
        // three.
        call("org.microemu.app.Headless", "main", (Object) new String[] {"--appclasspath", "target/classes", "MainMIDlet"});
        waitFor("the MIDlet to start", () -> {
            Object m = call("org.microemu.MIDletBridge", "getCurrentMIDlet");
            // Only MainMIDlet is kept, and once set, midlet stays set; type() loads game classes
            // only after that.
            if (m != null && m.getClass().getName().equals("MainMIDlet")) midlet = m;
            return midlet != null;
        });
    }

    /** Starts the game, answers the sound prompt with "Sound off" and waits until the main menu takes keys. */
    static void toMenu() throws Exception {
        start();
        waitState(3);
        // The cursor starts on "Sound on"; one step down is "Sound off".
        key(DOWN);
        key(KEY_5);
        waitState(5);
        waitFor("the menu's intro animation to end", () -> {
            // Element 0 can be null while the menu is being built.
            Object scene = ((Object[]) get("GameScreen", "spriteList"))[0];
            return scene != null && ((Number) get(scene, "animIndex")).intValue() == 1;
        });
    }

    /**
     * From the main menu: Start, skip the story, page through the level's intro dialog, wait for play (34).
     * A level other than the first is chosen by setting levelIndex just before the level loads
     * (a shortcut that stands for playing the levels before it).
     */
    static void toPlay(int level) throws Exception {
        key(KEY_5);
        // Waiting for the story to start keeps the skip key from being lost.
        waitFor("the story to begin", () -> state() == 15 && num("GameScreen", "subState") > 0);
        key(SOFT_RIGHT);
        // Queued before level 33 arrives, so levelIndex is set before the level's logic reads it.
        if (level != 0) whenState(33, () -> set("GameScreen", "levelIndex", level));
        waitState(38);
        pressUntil(KEY_5, () -> state() != 38);
        waitState(34);
    }

    /** In the main menu: moves the cursor down from Start to the row and selects it. */
    static void choose(int row) throws InterruptedException {
        for (int i = 0; i < row; i++) key(DOWN);
        key(KEY_5);
    }

    /** From play: the last hit fills the gauge, the level-complete dialog is paged through, the results show (11). */
    static void completeLevel() throws InterruptedException {
        int right = target();
        set("GameScreen", "gauge", 95); // stands for the hits before the last one
        key(right);
        waitState(49);
        pressUntil(KEY_5, () -> state() != 49);
        waitState(11);
    }

    /** From play: the last ball is lost and the game-over dialog is paged through to the panel (9). */
    static void loseLastBall() throws InterruptedException {
        set("GameScreen", "ballCount", 1); // stands for the balls lost before
        set("GameScreen", "gauge", 1);
        waitState(45);
        pressUntil(KEY_5, () -> state() != 45);
        waitState(9);
    }

    /** Waits for a target of the keys 1, 2 or 3 to show and gives the key that hits it. */
    static int target() throws InterruptedException {
        // chosenSlot indexes slotKeyCodes, and only slots below 3 belong to keys 1 to 3.
        waitFor("a target", () -> flag("GameScreen", "spawnPending") && num("GameScreen", "chosenSlot") < 3);
        return ((int[]) get("GameScreen", "slotKeyCodes"))[num("GameScreen", "chosenSlot")];
    }

    /** A key as the phone delivers it: pressed, held past a frame, released. */
    static void key(int code) throws InterruptedException {
        press(code);
        // Pressed and released within one frame, the key could go unseen.
        Thread.sleep(150);
        release(code);
        // The gap keeps the next press from running into this release.
        Thread.sleep(100);
    }

    static void press(int code) {
        // Fetched at each press so it follows the MIDlet's current display; release() reuses the
        // one stored here.
        keys = call(call("org.microemu.MIDletBridge", "getMIDletAccess", midlet), "getDisplayAccess");
        call(keys, "keyPressed", code);
    }

    /** Released on the display that took the press: the MIDlet may have ended meanwhile (Exit). */
    static void release(int code) {
        call(keys, "keyReleased", code);
    }

    static void pressUntil(int code, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        // done is checked before each press, so nothing is pressed if it already holds; the
        // timeout is WAIT ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("pressing " + code + " got nowhere (state " + state() + ")");
            key(code);
        }
    }

    static int state() {
        return num("GameScreen", "state");
    }

    static void waitState(int wanted) throws InterruptedException {
        waitFor("state " + wanted, () -> state() == wanted);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!done.getAsBoolean()) {
            // Without a midlet, state() would look for GameScreen in the emulator's loader and
            // throw, hiding the timeout message.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + (midlet == null ? "" : " (state " + state() + ")"));
            Thread.sleep(10);
        }
    }

    /**
     * Runs r on the event thread as soon as the state is s. Every frame waits there for its paint,
     * so r runs before the game logic of state s does.
     */
    static void whenState(int s, Runnable r) {
        Object display = call("javax.microedition.lcdui.Display", "getDisplay", midlet);
        call(display, "callSerially", new Runnable() {
            public void run() {
                // Re-queued until the state matches; it never stops if state s never comes.
                if (state() == s) r.run();
                else call(display, "callSerially", this);
            }
        });
    }

    /** The int in record 1 of a record store, as GameScreen.saveScore writes it. */
    static int record(String name) throws IOException {
        // false keeps a missing store from being created.
        Object store = call("javax.microedition.rms.RecordStore", "openRecordStore", name, false);
        byte[] data = (byte[]) call(store, "getRecord", 1);
        call(store, "closeRecordStore");
        return new DataInputStream(new ByteArrayInputStream(data)).readInt();
    }

    /** A game class (from the MIDlet's loader) or an emulator class, by name; a Class is taken as it is. */
    static Class<?> type(Object cls) {
        if (cls instanceof Class) return (Class<?>) cls;
        String name = (String) cls;
        // Before the MIDlet exists, every name goes to the emulator's loader; after, all but
        // org.microemu classes go through the game's loader.
        boolean game = midlet != null && !name.startsWith("org.microemu.");
        try {
            // Passing false looks the class up without running its static initializers.
            return Class.forName(name, false, game ? midlet.getClass().getClassLoader() : emulator);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method: a static one when target names a class (String or Class), else the object's. */
    static Object call(Object target, String method, Object... args) {
        boolean isStatic = target instanceof String || target instanceof Class;
        for (Method m : (isStatic ? type(target) : target.getClass()).getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            try {
                // Public methods of a class that isn't public still need this before invoke.
                m.setAccessible(true);
                return m.invoke(isStatic ? null : target, args);
            } catch (IllegalArgumentException otherOverload) {
                continue;
            } catch (InvocationTargetException e) {
                // The game's own RuntimeException comes through unwrapped, with its type kept.
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new AssertionError(e.getCause());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no method " + method + " fits");
    }

    /** A field: static when owner names a class (String or Class), else the object's. */
    static Object get(Object owner, String name) {
        boolean isStatic = owner instanceof String || owner instanceof Class;
        try {
            return field(isStatic ? type(owner) : owner.getClass(), name).get(isStatic ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static boolean flag(Object cls, String name) {
        return (Boolean) get(cls, name);
    }

    /** Sets a static field; an int is narrowed to the field's byte or short. */
    static void set(Object cls, String name, Object value) {
        Field f = field(type(cls), name);
        // Field.set only widens: an Integer into a byte or short field throws, so 95 becomes
        // (byte) 95 first.
        if (f.getType() == byte.class) value = ((Number) value).byteValue();
        if (f.getType() == short.class) value = ((Number) value).shortValue();
        try {
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        try {
            // Only fields declared in c itself are found, not inherited ones.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
