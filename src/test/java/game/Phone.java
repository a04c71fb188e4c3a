package game;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator (headless, its own class loader as on a phone) and presses its keys. */
public final class Phone
{
	/**
	 * Key codes passed straight to keyPressed; digits use their char code.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Points user.home at target, so the emulator's record stores are kept there; fresh() deletes
	 * them.
	 */
	static
	{
		File home = new File("target/phone-home");
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
	}

	private Object canvas;

	/** A phone with no saved data. */
	public static Phone fresh() throws Exception
	{
		// With "--rms file" the record stores live under .microemulator, so deleting it removes
		// every save.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		return start();
	}

	/** Starts the MIDlet from the built classes with the JAD's settings. */
	public static Phone start() throws Exception
	{
		// File-backed RMS keeps saves across stop() and a new start(); the JAD supplies the
		// MIDlet's properties.
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "--propertiesjad", "target/alexa.jad", "--appclasspath", "target/classes",
				"z.playw.alexa.GameMIDlet"});
		Phone phone = new Phone();
		// The canvas shows up only after the MIDlet starts. After 10 s canvas stays null, and
		// later calls fail.
		long end = System.currentTimeMillis() + 10000;
		while (phone.canvas == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			phone.canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		return phone;
	}

	public void stop() throws Exception
	{
		Object midlet = get("z.playw.alexa.GameMIDlet", "instance");
		try
		{
			// quit may throw once the emulator has ended the MIDlet itself. The pause lets it wind
			// down.
			midlet.getClass().getMethod("quit").invoke(midlet);
		}
		catch (Exception e)
		{
			// the emulator may end the MIDlet's context itself
		}
		Thread.sleep(300);
	}

	/** A key pressed and let go, as a user does. */
	public void press(int code) throws Exception
	{
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
		// The pauses give the game's thread time to handle each event before the next one.
		Thread.sleep(90);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
		Thread.sleep(90);
	}

	public void press(char digit) throws Exception
	{
		press((int)digit);
	}

	/** A key held down for a while. */
	public void hold(int code, long millis) throws Exception
	{
		keyDown(code);
		Thread.sleep(millis);
		keyUp(code);
		Thread.sleep(90);
	}

	public void keyDown(int code) throws Exception
	{
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
	}

	public void keyUp(int code) throws Exception
	{
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
	}

	/** A static field of one of the MIDlet's classes, as the MIDlet sees it. */
	public Object get(String className, String field) throws Exception
	{
		return field(className, field).get(null);
	}

	public Object get(String field) throws Exception
	{
		return get("game.GameCanvas", field);
	}

	public void set(String className, String field, Object value) throws Exception
	{
		field(className, field).set(null, value);
	}

	public Object canvasField(String field) throws Exception
	{
		return canvas.getClass().getField(field).get(canvas);
	}

	public Class type(String className) throws Exception
	{
		// The MIDlet's classes come from the emulator's class loader. The test's own game classes
		// are other classes with other statics, so every lookup goes through this loader.
		return Class.forName(className, true, canvas.getClass().getClassLoader());
	}

	private Field field(String className, String name) throws Exception
	{
		Field field = type(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Waits until the GameCanvas field has the value; false when it never does. */
	public boolean waitFor(String field, Object value, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			// Compared as strings, so a Byte value matches whatever boxed type the field holds,
			// and null does not throw.
			if (String.valueOf(get(field)).equals(String.valueOf(value)))
			{
				return true;
			}
			Thread.sleep(40);
		}
		return false;
	}

	/** Waits until a dialog is up (or gone). */
	public boolean waitForDialog(boolean shown, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if ((canvasField("dialog") != null) == shown)
			{
				return true;
			}
			Thread.sleep(40);
		}
		return false;
	}

	public String string(int index) throws Exception
	{
		return ((String[])get("strings"))[index];
	}

	private static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path.
		for (int i = 0; children != null && i < children.length; i++)
		{
			deleteTree(children[i]);
		}
		file.delete();
	}
}
