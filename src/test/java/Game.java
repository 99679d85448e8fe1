import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does,
 * sends it the phone's key codes and reads its state through the MIDlet's own class loader.
 */
class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int END = -11;

    // The canvas's screen states.
    static final int RUN = 0;
    static final int QUIT = 1;
    static final int MAIN_MENU = 2;
    static final int PAUSE = 3;
    static final int SCORE = 5;
    static final int NEW_GAME = 7;
    static final int LEVEL_SELECT = 8;
    static final int STORY = 9;
    static final int ENDING = 10;
    static final int CONTROLS = 11;
    static final int CREDITS = 12;
    static final int GAME_OVER = 13;

    private static Common emulator;

    private static Headless headless;

    final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; the record store lives in memory and is kept between starts. */
    static Game start() throws Exception {
        if (emulator == null) {
            headless = new Headless();
            emulator = (Common) field(Headless.class, "emulator").get(headless);
            List<String> params = new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", "--resizableDevice", "128", "128", "Pop2MIDlet"));
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("Pop2MIDlet")) {
            fail("the game did not start");
        }
        return new Game(midlet);
    }

    /** Deletes the saved progress, as on a phone where the game never ran. */
    static void clearRecords() {
        if (emulator != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
    }

    /** Ends the game's loop and waits until the MIDlet is gone. */
    void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            set("canvas", "running", (byte) 0);
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        }
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // ------------------------------------------------------------ keys

    /** The display's key input, null once the MIDlet has ended. */
    private DisplayAccess keys() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    void press(int key) {
        if (keys() != null) {
            keys().keyPressed(key);
        }
    }

    void release(int key) {
        if (keys() != null) {
            keys().keyReleased(key);
        }
    }

    /** A short press of about two frames. */
    void tap(int key) throws InterruptedException {
        press(key);
        Thread.sleep(160);
        release(key);
        Thread.sleep(120);
    }

    /** Holds the key until the condition holds. */
    void hold(int key, String what, Check done, long millis) throws Exception {
        press(key);
        try {
            waitFor(what, done, millis);
        } finally {
            release(key);
        }
    }

    // ------------------------------------------------------------ state

    Class<?> type(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field: "canvas" is the running canvas itself. */
    Object get(String cls, String name) throws Exception {
        if (cls.equals("canvas")) {
            return of(get("Pop2MIDlet", "canvas"), name);
        }
        return field(type(cls), name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        if (cls.equals("canvas")) {
            Object canvas = get("Pop2MIDlet", "canvas");
            field(canvas.getClass(), name).set(canvas, value);
        } else {
            field(type(cls), name).set(null, value);
        }
    }

    int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static Object of(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    static int num(Object object, String name) throws Exception {
        Object value = of(object, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void put(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    static Object call(Object object, String name, Object... args) throws Exception {
        return invoke(object.getClass(), object, name, args);
    }

    Object callStatic(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    private static Object invoke(Class<?> type, Object object, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(object, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int element(String cls, String name, int index) throws Exception {
        return ((Number) Array.get(get(cls, name), index)).intValue();
    }

    void setElement(String cls, String name, int index, int value) throws Exception {
        Object array = get(cls, name);
        Array.set(array, index, array instanceof byte[] ? (Object) (byte) value : (Object) (short) value);
    }

    /** The RGB colour of a pixel of the phone's screen as last painted. */
    int pixel(int x, int y) throws Exception {
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context").get(headless);
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
        return image.getRGB(x, y) & 0xffffff;
    }

    /** The index of the tone the speaker was last given, -1 if none. */
    int sound() throws Exception {
        Object sound = get("PrinceOfPersiaCanvas", "currentSound");
        byte[][] sounds = (byte[][]) get("PrinceOfPersiaCanvas", "sounds");
        Object tone = sound == null ? null : of(sound, "data");
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] == tone) {
                return i;
            }
        }
        return -1;
    }

    int screen() throws Exception {
        return num("PrinceOfPersiaCanvas", "screenState");
    }

    Object hero() throws Exception {
        return get("LevelManager", "hero");
    }

    /** A field of the hero, in px for x and y. */
    int hero(String name) throws Exception {
        int value = num(hero(), name);
        return name.equals("x") || name.equals("y") ? value >> 8 : value;
    }

    /** The sprites of the level of the given type that exist now. */
    List<Object> sprites(int type) throws Exception {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[]) get("LevelManager", "sprites");
        for (Object s : all) {
            if (s != null && num(s, "type") == type) {
                found.add(s);
            }
        }
        return found;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void waitScreen(int state, long millis) throws Exception {
        waitFor("screen state " + state, () -> screen() == state, millis);
    }

    // ------------------------------------------------------------ common routes

    /** Waits through the logo and the scrolling texts for the main menu. */
    void toMenu() throws Exception {
        waitScreen(MAIN_MENU, 15000);
        // Keys are ignored for the tick that left the scrolling texts.
        Thread.sleep(250);
    }

    /** Moves the main menu's cursor to the entry with the keys and selects it. */
    void choose(int entry) throws Exception {
        for (int i = 0; i < 8 && num("PrinceOfPersiaCanvas", "mainCursor") != entry; i++) {
            tap(DOWN);
        }
        tap(SOFT_RIGHT);
    }

    /** From the main menu: marks the levels before it completed and continues into the level. */
    void playLevel(int level) throws Exception {
        for (int i = 0; i < 6; i++) {
            setElement("PrinceOfPersiaCanvas", "levelCompleted", i, i < level - 1 ? 1 : 0);
        }
        choose(1);
        waitFor("level " + level + " to run", () -> screen() == RUN && num("PrinceOfPersiaCanvas", "currentLevel") == level - 1, 5000);
    }

    /** From a running level: the right soft key opens the pause menu. */
    void pause() throws Exception {
        tap(SOFT_RIGHT);
        waitScreen(PAUSE, 2000);
    }

    /** From the pause menu on Resume: plays on. */
    void resume() throws Exception {
        tap(SOFT_RIGHT);
        waitScreen(RUN, 2000);
    }

    /** From a running level: pause and choose Menu. */
    void leave() throws Exception {
        pause();
        tap(UP);
        tap(SOFT_RIGHT);
        waitScreen(MAIN_MENU, 2000);
    }

    static boolean flag(Object sprite, int index) throws Exception {
        return ((boolean[]) of(sprite, "flags"))[index];
    }

    void waitAction(int action, long millis) throws Exception {
        waitFor("the hero's action " + action, () -> hero("action") == action, millis);
    }

    /** Pauses, places the hero standing at px x, y facing the given way, and plays on. */
    void placeHero(int x, int y, boolean left) throws Exception {
        placeHero(x, y, left, 0);
    }

    /** As placeHero, in the action given; any action but standing starts in the air. */
    void placeHero(int x, int y, boolean left, int action) throws Exception {
        pause();
        Object hero = hero();
        put(hero, "x", x << 8);
        put(hero, "y", y << 8);
        put(hero, "velocityX", 0);
        put(hero, "velocityY", 0);
        call(hero, "setFacing", left);
        call(hero, "setAction", action, 1);
        if (action == 0) {
            call(hero, "alignToGround", true);
        } else {
            call(hero, "setGrounded", false);
        }
        callStatic("LevelManager", "moveCamera", true);
        resume();
    }
}
