import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet _Project in MicroEmulator without a window, as org.microemu.app.Headless does. Tests say
 * {@code @RunWith(GameHarness.class)}: the runner loads the test class, this harness and the game through one
 * MicroEmulator MIDletClassLoader (the game instrumented as the emulator does, so "".getClass().getResourceAsStream
 * reads the MIDlet's resources), so tests see the MIDlet's statics (GameManager.currentState). Each test class gets
 * fresh game classes and an empty record store directory target/rms-* (file RMS), which {@link #restart()} keeps.
 */
public final class GameHarness extends BlockJUnit4ClassRunner {
    private static final Runnable NOTHING = () -> { };
    private static Common emulator;

    static { System.setProperty("java.awt.headless", "true"); }

    public GameHarness(Class<?> test) throws InitializationError {
        super(inEmulator(test));
    }

    private static Class<?> inEmulator(Class<?> test) throws InitializationError {
        final String tests = test.getProtectionDomain().getCodeSource().getLocation().toString();
        MIDletClassLoader loader = new MIDletClassLoader(GameHarness.class.getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    throw new ClassNotFoundException(name); // JUnit, MicroEmulator, JDK: the parent's
                } else if (!url.toString().startsWith(tests)) {
                    return super.findClass(name); // the game, instrumented
                }
                try { // test classes as compiled (the emulator's old ASM cannot read lambdas)
                    byte[] bytes = Files.readAllBytes(Paths.get(url.toURI()));
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        try {
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            loader.configure(config, true);
            loader.addURL(_Project.class.getProtectionDomain().getCodeSource().getLocation());
            loader.addURL(new URL(tests));
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Starts the MIDlet; returns once its first screen (the splash; the game canvas comes 4 s later) is set. */
    public static void start() {
        resetStatics();
        MIDletResourceLoader.classLoader = GameHarness.class.getClassLoader();
        try {
            if (emulator == null) { // record stores go to user.home/.microemulator: a new target/rms-* directory
                Path home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "rms-");
                System.setProperty("user.home", home.toAbsolutePath().toString());
                Field common = Headless.class.getDeclaredField("emulator"); // with Headless's no-window context
                common.setAccessible(true);
                emulator = (Common) common.get(new Headless());
                emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320")),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        J2SEDevice.class);
            }
            // what Common.initMIDlet does with the MIDlet class, here the class of this loader
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(emulator, _Project.class, MIDletBridge.getMIDletAccess());
        } catch (Exception e) {
            throw new AssertionError("cannot start the MIDlet", e);
        }
        for (int i = 0; i < 100 && current() == null; i++) {
            sleep(20);
        }
        assertTrue("the MIDlet did not start", MIDletBridge.getCurrentMIDlet() instanceof _Project && current() != null);
    }

    /** Destroys the MIDlet as the phone would (destroyApp), lets its threads end, clears the game's statics. */
    public static void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        try {
            if (access != null && access.midlet instanceof _Project) {
                access.destroyApp(true);
            }
        } catch (Exception e) {
            throw new AssertionError("destroyApp failed", e);
        }
        sleep(300); // destroyApp cleared _Project.running: the game loop ends within a frame
        resetStatics();
    }

    /** Stops and starts the MIDlet again, as a phone user would; the record stores are kept. */
    public static void restart() {
        stop();
        start();
    }

    /** Waits until GameManager.currentState == state, then one frame more (the state's loading); fails after timeoutMs. */
    public static void waitState(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameManager.currentState != state) {
            assertTrue("state " + state + " not reached in " + timeoutMs + " ms; state " + GameManager.currentState
                    + ", screen " + current(), System.currentTimeMillis() <= end);
            sleep(20);
        }
        sleep(100);
        onEventThread(NOTHING);
    }

    /** Presses a key and releases it 120 ms (about one frame) later. */
    public static void press(int keyCode) {
        hold(keyCode, 120);
    }

    /** Holds a key down for ms; the events go through the emulator's event thread, as from its window. */
    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        onEventThread(NOTHING);
        sleep(ms);
        display().keyReleased(keyCode);
        onEventThread(NOTHING);
    }

    /** Presses keyCode again and again (screens that ignore keys for a while) until the state is reached. */
    public static void pressUntil(int keyCode, int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameManager.currentState != state && System.currentTimeMillis() < end) {
            press(keyCode);
        }
        waitState(state, 0);
    }

    /** The Displayable shown now (com.LogoCanvas, GameCanvas, ...). */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Paints the current screen into a new 240x320 Image on the event thread (paint may advance game counters). */
    public static Image paint() {
        Image image = Image.createImage(240, 320);
        onEventThread(() -> display().paint(image.getGraphics()));
        return image;
    }

    /** The 0xRRGGBB colour of a pixel. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs r on the emulator's event thread after the key and paint events queued before it, and waits. */
    public static void onEventThread(Runnable r) {
        FutureTask<Void> task = new FutureTask<>(r, null);
        display().getDisplay().callSerially(task);
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("on the emulator's event thread", e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The game statics that a run leaves behind (a phone starts the MIDlet in a fresh VM). */
    private static void resetStatics() {
        _Project.running = false;
        _Project.instance = null;
        com.MIDletWrapper.midlet = null;
        GameManager.currentState = -1;
        GameManager.lastState = GameManager.nextAction = 0;
        GameManager.stateChanged = false;
        GameManager.screenId = GameManager.fullVersion = GameScreen.levelType = 0;
        LevelRunner.phase = LevelRunner.attackMode = PlayerController.direction = PlayerController.heartChange = 0;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
