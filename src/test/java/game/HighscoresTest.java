/*
 * JUnit tests that drive the real MIDlet through Phone against a HighscoreServer started on port
 * 8642. They press keys and read or set static fields reflectively. Helpers walk the menus to the
 * upload, wait for the ranked table dialog, push game statistics into ServerRequest and type codes
 * by multi-tap, and they lean on MenusTest, PlayTest and ServerRequestTest. Several tests start a
 * new Phone midway, and the field keeps the latest for the @After cleanup.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import highscore.HighscoreServer;

/** Highscores against the stand-in server, the offer after the lose screen, and Buy. */
public class HighscoresTest
{
	/**
	 * Reassigned whenever a test starts another phone; stop() acts on the current one.
	 */
	private Phone phone;
	private HighscoreServer server;

	/**
	 * Runs after every test. Either field may be null, since the no-server test never starts a
	 * server.
	 */
	@After
	public void stop() throws Exception
	{
		if (phone != null)
		{
			phone.stop();
		}
		if (server != null)
		{
			server.stop();
		}
	}

	private String network(int index) throws Exception
	{
		// Texts come from the MIDlet's loaded networkStrings, so the assertions follow the chosen
		// language rather than fixed wording.
		return ((String[])phone.get("networkStrings"))[index];
	}

	/** Main menu, Highscores, Upload score. */
	static void openUpload(Phone phone) throws Exception
	{
		// Two DOWNs and FIRE select the third main-menu entry. The second FIRE waits in waitMenu
		// until mode 6 takes keys before picking its first entry.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 6);
		phone.press(Phone.FIRE);
	}

	/** Upload score, then yes to "Register now?". */
	private void uploadAndRegister() throws Exception
	{
		openUpload(phone);
		// The register question, networkStrings[2], must appear within 3 s; LEFT_SOFT answers yes.
		assertTrue(phone.waitForDialog(true, 3000));
		assertEquals(network(2), PlayTest.dialogText(phone));
		PlayTest.answer(phone, Phone.LEFT_SOFT);
	}

	private String waitText(String start) throws Exception
	{
		return PlayTest.waitText(phone, start);
	}

	/** The table dialog (MenuScreen mode 1) from the answer; its rows' names. */
	private String[] table() throws Exception
	{
		// Polls at most 200 times at 50 ms, about 10 s, until the canvas holds a dialog in mode 1;
		// then it reads whatever saveEntries contain.
		for (int i = 0; i < 200 && (phone.canvasField("dialog") == null || !new Integer(1).equals(PlayTest.field(phone.canvasField("dialog"), "mode"))); i++)
		{
			Thread.sleep(50);
		}
		Object[] entries = (Object[])phone.get("saveEntries");
		String[] names = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			names[i] = (String)PlayTest.field(entries[i], "name");
		}
		return names;
	}

	private void addStats(long millis, int kills, int items, int levels) throws Exception
	{
		// Goes through phone.type, so the statistics land in the MIDlet's own copy of
		// ServerRequest, loaded by the emulator's class loader, not the test's.
		phone.type("game.ServerRequest").getMethod("addStats", long.class, int.class, int.class, int.class)
			.invoke(null, new Long(millis), new Integer(kills), new Integer(items), new Integer(levels));
	}

	/** Multi-tap: each letter by pressing its digit key as often as its place on the key. */
	private void typeCode(String code) throws Exception
	{
		// keyLetters[digit] lists the letters on that key. A letter at place 2 on key '2' means
		// three presses of '2'.
		char[][] letters = (char[][])phone.get("keyLetters");
		for (int c = 0; c < code.length(); c++)
		{
			for (int digit = 0; digit < letters.length; digit++)
			{
				int place = new String(letters[digit]).indexOf(code.charAt(c));
				for (int i = 0; place >= 0 && i <= place; i++)
				{
					phone.press((char)('0' + digit));
				}
			}
			// The pause between letters lets the multi-tap entry settle before the next letter's
			// presses.
			Thread.sleep(600);
		}
	}

	@Test
	public void registrationUploadAndTheRankedTableForTwoPhonesAndATypedCode() throws Exception
	{
		// Three phases: a first phone registers, a second phone registers, then the first phone
		// with its settings wiped recovers its code.
		server = HighscoreServer.start(8642);
		phone = MenusTest.firstStart(0, false);
		addStats(90000, 2, 1, 1);
		uploadAndRegister();
		String code = (String)phone.get("z.playw.alexa.GameMIDlet", "registrationCode");
		// The code dialog reads networkStrings[13], a space, then the six-character code now kept
		// in GameMIDlet.
		assertEquals(network(13) + " " + code, waitText(network(13)));
		assertEquals(6, code.length());
		PlayTest.answer(phone, Phone.FIRE);
		String[] names = table();
		assertEquals(1, names.length);
		assertEquals(phone.get("z.playw.alexa.GameMIDlet", "playerName"), names[0]);
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		MenusTest.waitMenu(phone, 0);
		phone.stop();

		// firstStart goes through Phone.fresh, which wipes the saved data, so this is a new
		// registration under another name.
		phone = MenusTest.firstStart(0, false);
		phone.set("z.playw.alexa.GameMIDlet", "deviceName", "SecondPhone");
		phone.set("z.playw.alexa.GameMIDlet", "playerName", "SecondPhone");
		addStats(30000, 5, 2, 3);
		uploadAndRegister();
		assertFalse(code.equals(phone.get("z.playw.alexa.GameMIDlet", "registrationCode")));
		PlayTest.answer(phone, Phone.FIRE);
		names = table();
		// The second phone's row comes first and the first phone's "MicroEmulator" second, and
		// saveCount reports both.
		assertEquals("SecondPhone", names[0]);
		assertEquals("MicroEmulator", names[1]);
		assertEquals(new Integer(2), phone.get("saveCount"));
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		phone.stop();

		// the first phone, its settings lost: it types its code, a wrong one first
		phone = MenusTest.firstStart(0, false);
		uploadAndRegister();
		// networkStrings[5] is the prompt for entering a code. A wrong code brings
		// networkStrings[10], and FIRE returns to the prompt.
		waitText(network(5));
		typeCode("XYZ");
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		assertEquals(network(10), waitText(network(10)));
		PlayTest.answer(phone, Phone.FIRE);
		waitText(network(5));
		typeCode(code);
		assertEquals(code, phone.get("typedText").toString());
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		MenusTest.waitMenu(phone, 0);
		// The typed code is accepted and stored as the registration code, and the next upload
		// still ranks this phone second.
		assertEquals(code, phone.get("z.playw.alexa.GameMIDlet", "registrationCode"));
		openUpload(phone);
		names = table();
		assertEquals("MicroEmulator", names[1]);
	}

	/** Twelve other phones upload first: the table shows the top ten, then the player's marked row, and scrolls. */
	@Test
	public void aLongTableScrollsAndEndsWithThePlayersRow() throws Exception
	{
		server = HighscoreServer.start(8642);
		phone = MenusTest.firstStart(0, false);
		// Twelve separate device names each register with kind 3, which must answer 4 in its first
		// byte. They then upload with kind 0, which must answer 0; kills rise with i.
		for (int i = 0; i < 12; i++)
		{
			phone.set("z.playw.alexa.GameMIDlet", "deviceName", "Phone" + i);
			addStats(1000, i, 0, 1);
			assertEquals(4, ServerRequestTest.request(phone, 3, new java.io.ByteArrayOutputStream())[0]);
			assertEquals(0, ServerRequestTest.request(phone, 0, ServerRequestTest.upload(phone))[0]);
		}
		phone.set("z.playw.alexa.GameMIDlet", "deviceName", "MicroEmulator");
		uploadAndRegister();
		waitText(network(13));
		PlayTest.answer(phone, Phone.FIRE);
		String[] names = table();
		// Eleven rows: ten from the top of the table plus the player's own.
		assertEquals(11, names.length);
		assertTrue("rank, level and name fit their 8-pixel boxes", ((Byte)PlayTest.field(phone.get("font"), "lineHeight")).byteValue() <= 8);
		assertEquals("Phone11", names[0]);
		assertEquals(phone.get("z.playw.alexa.GameMIDlet", "playerName"), names[10]);
		// Twelve others sit ahead of the player, so its row carries rank 13 although it is the
		// eleventh shown.
		assertEquals("its rank, after a gap", new Integer(13), PlayTest.field(((Object[])phone.get("saveEntries"))[10], "id"));
		Object dialog = phone.canvasField("dialog");
		assertEquals(Boolean.TRUE, PlayTest.field(dialog, "overflow"));
		// Holding DOWN for 600 ms must move the overflowing table's scroll above 0.
		phone.hold(Phone.DOWN, 600);
		assertTrue(((Integer)PlayTest.field(dialog, "scroll")).intValue() > 0);
	}

	@Test
	public void withNoServerTheErrorDialogShowsAndTheMenuStaysUsable() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		uploadAndRegister();
		// Nothing listens on the port, so the error dialog shows "-5: " followed by
		// networkStrings[7], ". " and networkStrings[14].
		assertEquals("-5: " + network(7) + ". " + network(14), waitText("-5"));
		PlayTest.answer(phone, Phone.RIGHT_SOFT);
		MenusTest.waitMenu(phone, 0);
		// Reaching menu mode 2 shows the main menu still responds after the failure.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 2);
	}

	@Test
	public void theLoseScreenOffersTheUpload() throws Exception
	{
		server = HighscoreServer.start(8642);
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		PlayTest.walkTo(phone, Phone.RIGHT, 450);
		// Walking right reaches scene 10 within 10 s; LEFT_SOFT then leads to the upload offer,
		// networkStrings[0].
		assertTrue(phone.waitFor("nextScene", new Byte((byte)10), 10000));
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		assertEquals(network(0), waitText(network(0)));
		// Accepts the offer, then answers the next question; the registration code dialog follows.
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		waitText(network(13));
		PlayTest.answer(phone, Phone.FIRE);
		assertEquals(1, table().length);
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		MenusTest.waitMenu(phone, 0);
	}

	@Test
	public void buyShowsNotAvailableOrOpensTheShopAndStopsTheGame() throws Exception
	{
		final Vector shown = new Vector();
		// Collects every message text the emulator shows, where the shop link is expected to
		// appear.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				shown.addElement(text);
			}
		});
		phone = MenusTest.firstStart(0, false);
		// Three DOWNs reach the fourth main-menu entry, Buy. With purchaseEnabled as the JAD
		// leaves it, the game shows strings[37].
		for (int i = 0; i < 3; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		assertEquals(phone.string(37), waitText(phone.string(37)));
		PlayTest.answer(phone, Phone.FIRE);
		MenusTest.waitMenu(phone, 0);

		phone.set("z.playw.alexa.GameMIDlet", "purchaseEnabled", Boolean.TRUE);
		// The selection is still on Buy, so FIRE now brings the confirmation strings[36].
		phone.press(Phone.FIRE);
		assertEquals(phone.string(36), waitText(phone.string(36)));
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		assertTrue(phone.waitFor("running", Boolean.FALSE, 3000));
		Thread.sleep(500);
		String url = (String)phone.get("z.playw.alexa.GameMIDlet", "purchaseUrl") + "?dat=";
		// Exactly one message, containing purchaseUrl followed by "?dat=" past its start.
		assertTrue(shown.toString(), shown.size() == 1 && ((String)shown.elementAt(0)).indexOf(url) > 0);
	}
}
