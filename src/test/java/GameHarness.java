import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet inside MicroEmulator's headless device in the test JVM, set up the way
 * org.microemu.app.Headless does it (no window, system class loader). One emulator and one memory
 * record store serve every start in the JVM, so a second start sees what the first one saved.
 */
public final class GameHarness {
    /** The run's device (src/main/resources/device/phone.xml): soft keys -1 / -4 as the game expects. */
    public static final String DEVICE = "device/phone.xml";
    /** Key codes that device sends; getGameAction maps the direction and select codes to Canvas.UP..FIRE. */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    private static Common emulator;
    /** While true, no record store opens, as on a phone whose storage is full. */
    public static volatile boolean storageFails;
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager() {
        @Override
        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            if (storageFails) throw new RecordStoreNotFoundException("storage full");
            return super.openRecordStore(name, create);
        }
    };
    private static final AtomicInteger FRAMES = new AtomicInteger();
    private static volatile Throwable lastError;

    public DOUBLEDRAGON midlet;
    public GameCanvas canvas;

    /** Creates and starts DOUBLEDRAGON (constructor and startApp run on this thread). */
    public DOUBLEDRAGON start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            emulator = (Common) get(new Headless(), "emulator");
            emulator.setRecordStoreManager(RMS);
            Message.addListener((level, title, text, error) -> {
                if (level == Message.ERROR) lastError = error != null ? error : new Error(title + ": " + text);
            });
        }
        lastError = null;
        List<String> params = new ArrayList<>(Arrays.asList("--appclassloader", "system", "DOUBLEDRAGON"));
        emulator.initParams(params, new DeviceEntry("Phone", null, DEVICE, true, false), J2SEDevice.class);
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> FRAMES.incrementAndGet());
        emulator.initMIDlet(true);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (!(current instanceof DOUBLEDRAGON)) throw new AssertionError("MIDlet did not start", lastError);
        midlet = (DOUBLEDRAGON) current;
        canvas = (GameCanvas) get(midlet, "gameCanvas");
        // MicroEmulator finds Image.createImage's resources through the MIDlet that startApp made
        // current; run(), started in the constructor, can reach its fonts before that. A font that
        // came back null is loaded again the way run() loads it.
        waitUntil("run() loaded its fonts", () -> (Long) get("lastFrameTime") != 0, 5000);
        String[] fonts = {"fontImage", "int", "fontMenu", "menu", "fontHighlight", "yellow", "fontGray", "gray"};
        for (int i = 0; i < fonts.length; i += 2) {
            if (get(fonts[i]) == null) set(fonts[i], invoke(null, "loadImage", "fonte_doubledragon_" + fonts[i + 1] + ".png"));
        }
        return midlet;
    }

    /** Key events go straight to the canvas on the calling thread, as Canvas.keyPressed(int). */
    public void press(int keyCode) { call(canvas, "keyPressed", keyCode); }
    public void release(int keyCode) { call(canvas, "keyReleased", keyCode); }
    public void tap(int keyCode) { press(keyCode); release(keyCode); }

    /** Repaints the emulator has drawn so far (counts across starts). */
    public int frames() { return FRAMES.get(); }

    /** Waits until n more repaints have reached the (offscreen) display. */
    public void waitFrames(int n) {
        int target = frames() + n;
        waitUntil("" + n + " frames", () -> frames() >= target, 5000 + 100L * n);
    }

    /** Polls cond every 5 ms; AssertionError after timeoutMs. */
    public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Field of the canvas, by name. */
    public Object get(String name) { return get(canvas, name); }

    /** A numeric (byte, short, int, long; boolean as 0/1) canvas field as an int. */
    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return ((Number) v).intValue();
    }

    public void set(String name, Object value) { set(canvas, name, value); }
    /** True once the MIDlet called notifyDestroyed or was destroyed by the emulator or stop(). */
    public boolean destroyed() {
        return midlet != null && ((Boolean) get(midlet, "destroyed") || MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** What the display shows now (the emulator's offscreen screen image). */
    public BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** Destroys the MIDlet (destroyApp(true)) unless it is gone already. Record stores stay. */
    public void stop() throws Exception {
        if (midlet != null && !destroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Empties the in-memory record stores shared by all starts. */
    public static void clearRecordStores() { RMS.deleteStores(); }

    public static Object get(Object target, String name) {
        try { return field(target.getClass(), name).get(target); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    /** Sets a field; a Number is narrowed to a byte or short field's type. */
    public static void set(Object target, String name, Object value) {
        try {
            Field f = field(target.getClass(), name);
            Class<?> t = f.getType();
            Number n = value instanceof Number ? (Number) value : null;
            if (t == byte.class && n != null) value = n.byteValue();
            else if (t == short.class && n != null) value = n.shortValue();
            f.set(target, value);
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    /** Calls a method taking one int (any visibility, declared anywhere up the class chain). */
    public static Object call(Object target, String name, int arg) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !Arrays.equals(m.getParameterTypes(), new Class<?>[] {int.class})) continue;
                m.setAccessible(true);
                try { return m.invoke(target, arg); } catch (ReflectiveOperationException e) { throw new AssertionError(e.getCause() != null ? e.getCause() : e); }
            }
        }
        throw new AssertionError("no method " + name + "(int)");
    }

    private static Object invoke(Object target, String name, Object arg) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, arg.getClass());
            m.setAccessible(true);
            return m.invoke(target, arg);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new AssertionError("no field " + name);
    }
}
