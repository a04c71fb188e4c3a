/*
 * Entry point of the game on a MIDP phone. On the first startApp it copies the JAD or manifest
 * properties into static fields and loads the player's settings from a one-record store. It then
 * shows a GameCanvas and runs it on its own thread; destroyApp and quit end that run by clearing
 * GameCanvas.running. The static helpers handle settings persistence and the encodings of the
 * highscore requests: length-prefixed UTF-8, the xor transform, Base64 and URL encoding.
 */
package z.playw.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.GameCanvas;

public final class GameMIDlet extends MIDlet
{
	/**
	 * Set in the constructor; the tests reach the running MIDlet through it to call quit.
	 */
	public static GameMIDlet instance;

	// settings of the JAD or manifest
	public static String serverUrl;
	public static String purchaseUrl;
	public static String purchaseCode;
	public static boolean onlineEnabled;
	public static boolean purchaseEnabled;
	public static boolean showSplashLogo;
	public static String gameCode;
	public static String gameId;
	public static String gameVersion;
	public static String version;
	public static String deviceName;
	public static long sessionId;

	// the player's settings, kept in the record store
	public static int languageIndex = -1;
	public static boolean musicEnabled = true;
	public static String registrationCode = "";
	public static String enteredCode = "";
	public static String playerName = "";

	public static final String[] languageCodes = {"en", "es"};
	public static final String[] languageNames = {"ENGLISH", "ESPA\u00d1OL"};
	public static final String[] languageTitles = {"LANGUAGE", "IDIOMA"};
	public static final short[] languageMenu = {0, 1};

	private static final String SETTINGS = "alexaSET";

	private GameCanvas canvas;

	public GameMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		// startApp runs again when the MIDlet resumes from pause. Returning here keeps a single
		// canvas and game thread, and keeps the settings already in memory.
		if (canvas != null)
		{
			return;
		}
		serverUrl = getAppProperty("serverUrl");
		purchaseUrl = getAppProperty("purchaseUrl");
		purchaseCode = getAppProperty("purchaseCode");
		onlineEnabled = "true".equals(getAppProperty("onlineEnabled"));
		purchaseEnabled = "true".equals(getAppProperty("purchaseEnabled"));
		showSplashLogo = "true".equals(getAppProperty("showSplashLogo"));
		gameCode = getAppProperty("gameCode");
		gameId = getAppProperty("gameId");
		gameVersion = getAppProperty("gameVersion");
		version = getAppProperty("version");
		deviceName = getAppProperty("deviceName");
		// Long.parseLong throws NumberFormatException when sessionId is absent or not decimal, so
		// the JAD must supply it.
		sessionId = Long.parseLong(getAppProperty("sessionId"));
		// The device name is only the default; loadSettings runs afterwards, so a saved name
		// replaces it.
		playerName = deviceName;
		loadSettings();

		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.running = false;
	}

	public final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	private static void loadSettings()
	{
		try
		{
			// loadRecord gives null when nothing was ever saved, and every default above is kept.
			DataInputStream input = loadRecord(SETTINGS);
			if (input != null)
			{
				// Read in exactly the order saveSettings writes; changing one side alone misreads
				// the record.
				languageIndex = input.readInt();
				musicEnabled = input.readBoolean();
				registrationCode = input.readUTF();
				enteredCode = input.readUTF();
				playerName = input.readUTF();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeInt(languageIndex);
			output.writeBoolean(musicEnabled);
			output.writeUTF(registrationCode);
			output.writeUTF(enteredCode);
			output.writeUTF(playerName);
			saveRecord(SETTINGS, buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// a string as its length byte and UTF-8 bytes
	public static final byte[] encodeString(String text)
	{
		try
		{
			byte[] bytes = text.getBytes("UTF-8");
			byte[] result = new byte[bytes.length + 1];
			// Example: "Ab" becomes {2, 'A', 'b'}; readString masks the length byte with 0xFF to
			// read it back.
			result[0] = (byte)bytes.length;
			System.arraycopy(bytes, 0, result, 1, bytes.length);
			return result;
		}
		catch (Exception e)
		{
			// A lone zero length byte, which readString turns back into "".
			return new byte[1];
		}
	}

	public static final String readString(ByteArrayInputStream input)
	{
		try
		{
			byte[] bytes = new byte[input.read() & 0xFF];
			input.read(bytes, 0, bytes.length);
			return new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// the payload transform of the highscore requests: each byte xored with a running key
	public static final byte[] encode(byte[] data)
	{
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			// Byte i is xored with the low byte of 0x5A + 7*i: 0x5A, 0x61, 0x68 and so on,
			// wrapping so that i = 24 gives 258, that is 0x02.
			result[i] = (byte)(data[i] ^ (0x5A + i * 7));
		}
		return result;
	}

	public static final byte[] decode(byte[] data)
	{
		// Xoring twice with the same key stream restores the input, so decoding is the same
		// transform.
		return encode(data);
	}

	private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static final String encodeBytes(byte[] data)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < data.length; i += 3)
		{
			// Each 3-byte group packs into 24 bits and yields four 6-bit indices, and a short last
			// group pads with '='. Example: "Ma" (0x4D, 0x61) gives n = 0x4D6100 and the text
			// "TWE=".
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length)
			{
				n |= (data[i + 1] & 0xFF) << 8;
			}
			if (i + 2 < data.length)
			{
				n |= data[i + 2] & 0xFF;
			}
			result.append(BASE64[(n >> 18) & 63]);
			result.append(BASE64[(n >> 12) & 63]);
			result.append(i + 1 < data.length ? BASE64[(n >> 6) & 63] : '=');
			result.append(i + 2 < data.length ? BASE64[n & 63] : '=');
		}
		return result.toString();
	}

	public static final String urlEncode(String text, boolean plusForSpace)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Letters, digits and - _ . pass unchanged; anything else becomes %XX, so a space is
			// "%20" unless plusForSpace makes it "+".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
			{
				result.append(c);
			}
			else if (c == ' ' && plusForSpace)
			{
				result.append('+');
			}
			else
			{
				result.append('%');
				result.append("0123456789ABCDEF".charAt((c >> 4) & 0xF));
				result.append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
		return result.toString();
	}

	public static final void saveRecord(String name, ByteArrayOutputStream data) throws Exception
	{
		// Deleting first leaves the store with exactly one record, which loadRecord reads back as
		// the first enumerated.
		deleteRecordStore(name);
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			byte[] bytes = data.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
		}
		finally
		{
			// Closes the store even when addRecord throws; the exception still reaches the caller.
			store.closeRecordStore();
		}
	}

	public static final DataInputStream loadRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] bytes = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(bytes));
		}
		catch (Exception e)
		{
			// Any failure, a missing store included, yields null instead of an exception.
			return null;
		}
	}

	public static final void deleteRecordStore(String name)
	{
		try
		{
			// A missing store is ignored, so the first save works.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}
}
