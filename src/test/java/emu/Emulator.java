package emu;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: boots MicroEmulator without a window (one emulator a JVM), starts a MIDlet by its
 * class name with the emulator's own MIDlet class loader, sends keys, reads the screen, and reads
 * or writes the game's fields through the MIDlet's class loader.
 */
public final class Emulator
{
    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    private static Common common;
    private static String started;
    private static Thread starter;

    private Emulator()
    {
    }

    /** Boots the emulator (once) with the default device and starts midletClass. */
    public static MIDlet start(String midletClass)
    {
        return start(midletClass, null);
    }

    /** As start, with a device description from the class path (null: the default device). */
    public static synchronized MIDlet start(String midletClass, String device)
    {
        System.setProperty("java.awt.headless", "true");
        if (common == null)
        {
            EmulatorContext context = new EmulatorContext()
            {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent()
                {
                    return DISPLAY;
                }

                public InputMethod getDeviceInputMethod()
                {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay()
                {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager()
                {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name)
                {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url)
                {
                    return false;
                }
            };
            common = new Common(context);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            // The MIDlet loader looks for resources only in its own class path: give it the
            // program's res/<program> folder from the test class path.
            for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            {
                java.io.File dir = new java.io.File(entry);
                if (dir.isDirectory() && dir.getParentFile() != null && dir.getParentFile().getName().equals("res"))
                {
                    args.add("--appclasspath");
                    args.add(entry);
                    // The program's suite descriptor, res/<program>.jad, where it has one.
                    if (new java.io.File(entry + ".jad").exists())
                    {
                        args.add("--propertiesjad");
                        args.add(entry + ".jad");
                    }
                }
            }
            args.add(midletClass);
            DeviceEntry entry = device == null
                    ? new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false)
                    : new DeviceEntry("Device", null, device, true, false);
            common.initParams(args, entry, J2SEDevice.class);
        }
        started = midletClass;
        return restart();
    }

    /**
     * Starts a new instance of the MIDlet in a new class loader (fresh static state, as at a new
     * launch); record stores are kept in memory across restarts.
     */
    public static MIDlet restart()
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (starter != null)
        {
            // The last start goes on to startApp after its MIDlet is current; a start that
            // overtakes it can leave the older MIDlet's canvas on the display. A startApp that
            // runs the game itself (program a) does not return: then go on after a second.
            try
            {
                starter.join(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        starter = new Thread(() -> common.initMIDlet(true), "midlet-start");
        starter.setDaemon(true);
        starter.start();
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals(started);
        }, 20000);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key, then lets the game run for millis. */
    public static void press(int key, long millis)
    {
        // Released on the display it was pressed on: a key that ends the MIDlet leaves none.
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(40);
        display.keyReleased(key);
        sleep(millis);
    }

    public static void press(int key)
    {
        press(key, 150);
    }

    /** Holds a key down for millis, with repeats as the phone sends them. */
    public static void hold(int key, long millis)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            sleep(50);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(key);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Calls hideNotify on the current screen, as when a call comes in. */
    public static void hideNotify()
    {
        invoke(Display.getDisplay(midlet()).getCurrent(), "hideNotify");
    }

    /** The screen as last painted, once two serial calls have passed. */
    public static BufferedImage screen()
    {
        Display display = Display.getDisplay(midlet());
        for (int i = 0; i < 2; i++)
        {
            final Object done = new Object();
            final boolean[] ran = new boolean[1];
            display.callSerially(() -> {
                synchronized (done)
                {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            synchronized (done)
            {
                long end = System.currentTimeMillis() + 2000;
                while (!ran[0] && System.currentTimeMillis() < end)
                {
                    try
                    {
                        done.wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
    }

    /** Waits up to millis for the condition; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (condition.getAsBoolean())
            {
                return true;
            }
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The game's class of that name, as the MIDlet's class loader holds it. */
    public static Class<?> type(String className)
    {
        try
        {
            return Class.forName(className, true, midlet().getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of the named game class. */
    public static Object get(String className, String name)
    {
        return get(type(className), null, name);
    }

    /** A field of a game object. */
    public static Object get(Object target, String name)
    {
        return get(target.getClass(), target, name);
    }

    private static Object get(Class<?> type, Object target, String name)
    {
        try
        {
            return field(type, name).get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field of the named game class. */
    public static void set(String className, String name, Object value)
    {
        set(type(className), null, name, value);
    }

    /** Sets a field of a game object. */
    public static void set(Object target, String name, Object value)
    {
        set(target.getClass(), target, name, value);
    }

    private static void set(Class<?> type, Object target, String name, Object value)
    {
        try
        {
            field(type, name).set(target, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of a game object (the first one of that name and argument count). */
    public static Object invoke(Object target, String name, Object... args)
    {
        return call(target.getClass(), target, name, args);
    }

    /** Calls a static method of the named game class. */
    public static Object call(String className, String name, Object... args)
    {
        return call(type(className), null, name, args);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        // Through a method handle: Method.invoke, after some calls, makes an
                        // accessor class that the MIDlet's class loader cannot load.
                        java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                        if (target != null)
                        {
                            handle = handle.bindTo(target);
                        }
                        return handle.invokeWithArguments(args);
                    }
                    catch (Throwable e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
