package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator in this JVM once, without a window, and runs the MIDlet game.spook in it the
 * way the emulator's own start does. Tests drive the canvas with its key handler and wait on its
 * fields, while the game's own thread plays on.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** Addresses the game asked the device to open. */
    static final List<String> requests = new ArrayList<String>();
    private static Common common;
    /** The MIDlet started last. */
    private static spook current;

    private Emulator() {
    }

    /** The running game: the emulator is started on first use, a fresh MIDlet after that. */
    static synchronized spook start() {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return spook.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    requests.add(url);
                    return false;
                }
            };
            common = new Common(context);
            List<String> params = new ArrayList<String>();
            String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "game.spook"};
            for (String arg : args) {
                params.add(arg);
            }
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        common.initMIDlet(true);
        current = (spook) MIDletBridge.getCurrentMIDlet();
        return current;
    }

    /** Starts a fresh game and waits for its title menu. */
    static spook startAtTitle() {
        final spook midlet = start();
        await("the title menu", 10, () -> getInt(midlet.canvas, "state") == 0x100 && (Boolean) get(midlet.canvas, "setupDone"));
        return midlet;
    }

    /** Stops the game's thread. */
    static void stop(spook midlet) {
        if (midlet != null && midlet.canvas != null) {
            midlet.canvas.gameOver = true;
        }
    }

    /**
     * Waits up to the given seconds of real time for the condition, failing when it never holds.
     * A player who has paid (billing.Purchase) buys the full game when the trial limit asks.
     */
    static void await(String what, double seconds, Condition condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.holds()) {
            if (billing.Billing.purchase() && getInt(current.canvas, "state") == 0x700) {
                current.canvas.keyPressed(LEFT_SOFT);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            spook.sleep(10);
        }
    }

    /**
     * Waits for the condition while pressing FIRE on every dialogue page, as a player reading the
     * story does.
     */
    static void readUntil(String what, double seconds, final GameCanvas canvas, final Condition condition) {
        await(what, seconds, new Condition() {
            public boolean holds() {
                if (condition.holds()) {
                    return true;
                }
                if (getInt(canvas, "inputMode") == 1 && getInt(canvas, "opcode") == 13) {
                    canvas.keyPressed(FIRE);
                }
                spook.sleep(40);
                return false;
            }
        });
    }

    /** From the title menu: a new game, read through to the preparation menu of chapter 0. */
    static void newGame(final GameCanvas canvas) {
        canvas.keyPressed(FIRE);
        readUntil("the preparation menu", 60, canvas, () -> getInt(canvas, "state") == 0x202);
    }

    /** From the preparation menu: "进入战斗？" yes, then wait for the player's turn. */
    static void enterBattle(final GameCanvas canvas) {
        canvas.keyPressed(FIRE);
        canvas.keyPressed(UP);
        canvas.keyPressed(FIRE);
        await("the player's turn", 10, () -> getInt(canvas, "state") == 0x203 && getInt(canvas, "battleStep") == 3);
    }

    interface Condition {
        boolean holds();
    }

    /** Reads a field of the canvas (or of any object), private ones included. */
    static Object get(Object target, String name) {
        try {
            Field field = field(target.getClass(), name);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Paints one frame of the canvas onto a 240x320 image, as the device would. */
    static Image paint(GameCanvas canvas) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        canvas.paint(g);
        return image;
    }
}
