/*
 * JUnit tests that run the real MIDlet through Phone: the first-run path, the saved language and
 * sound settings, help, about and exit, and the 1-1-1 level cheat. waitMenu and firstStart are
 * also used by the other test classes. Menus are told apart by menuMode: 0 main, 2 the one leading
 * to sound and language, 3 language, 4 sound, 5 help, 7 level select.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start, language, sound, the menus and dialogs, and the cheat codes, through the real MIDlet. */
public class MenusTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (phone != null)
		{
			phone.stop();
		}
	}

	/** Waits for the menu to be up and taking keys. */
	static void waitMenu(Phone phone, int mode) throws Exception
	{
		// Allows 8 s for the mode. textPhase 4 and no dialog mean the menu takes keys, and the
		// extra 100 ms gives it time to settle.
		assertTrue("menu " + mode, phone.waitFor("menuMode", new Byte((byte)mode), 8000));
		assertTrue(phone.waitFor("textPhase", new Byte((byte)4), 3000));
		assertTrue(phone.waitForDialog(false, 3000));
		Thread.sleep(100);
	}

	/** First start: intro, language, sound, "press a key", main menu. */
	static Phone firstStart(int language, boolean sound) throws Exception
	{
		// With no saved data the intro leads to the language menu, mode 3.
		Phone phone = Phone.fresh();
		waitMenu(phone, 3);
		for (int i = 0; i < language; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		waitMenu(phone, 4);
		if (!sound)
		{
			// DOWN picks the second sound entry, off.
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		// gameState 3 is the "press a key" screen that FIRE leaves.
		assertTrue(phone.waitFor("gameState", new Byte((byte)3), 3000));
		phone.press(Phone.FIRE);
		waitMenu(phone, 0);
		return phone;
	}

	private String dialogText() throws Exception
	{
		assertTrue(phone.waitForDialog(true, 3000));
		Object dialog = phone.canvasField("dialog");
		// The dialog keeps its text as a public char array.
		return new String((char[])dialog.getClass().getField("text").get(dialog));
	}

	@Test
	public void startShowsTheLanguageMenuOnlyOnTheFirstRun() throws Exception
	{
		phone = firstStart(0, true);
		assertEquals(new Byte((byte)1), phone.get("gameState"));
		phone.stop();

		// Phone.start keeps the saved data, so start skips the language menu and opens on sound
		// with index 0 stored.
		phone = Phone.start();
		waitMenu(phone, 4);
		assertEquals(new Integer(0), phone.get("z.playw.alexa.GameMIDlet", "languageIndex"));
	}

	@Test
	public void theChosenLanguageIsKeptAndChangedInSettings() throws Exception
	{
		phone = firstStart(1, true);
		// strings[7] is the Play label, "JUGAR" in Spanish.
		assertEquals("JUGAR", phone.string(7).toUpperCase());
		phone.stop();

		phone = Phone.start();
		waitMenu(phone, 4);
		assertEquals("JUGAR", phone.string(7).toUpperCase());
		// Answers the sound menu and the "press a key" screen.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		waitMenu(phone, 0);

		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		waitMenu(phone, 2);
		// From mode 2, the second entry opens the language menu; FIRE picks English and returns to
		// mode 2.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		waitMenu(phone, 3);
		phone.press(Phone.FIRE);
		waitMenu(phone, 2);
		assertEquals("PLAY", phone.string(7).toUpperCase());
	}

	@Test
	public void soundOnPlaysTheMenuMusicAndOffStopsIt() throws Exception
	{
		phone = firstStart(0, true);
		// Fetched through the phone's class loader, so it is the MIDlet's own SoundPlayer.
		Object player = phone.type("game.SoundPlayer").getMethod("getInstance").invoke(null);
		assertTrue(((Boolean)phone.get("z.playw.alexa.GameMIDlet", "musicEnabled")).booleanValue());
		assertEquals(Boolean.TRUE, player.getClass().getField("enabled").get(player));

		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		waitMenu(phone, 2);
		phone.press(Phone.FIRE);
		waitMenu(phone, 4);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		waitMenu(phone, 2);
		assertFalse(((Boolean)phone.get("z.playw.alexa.GameMIDlet", "musicEnabled")).booleanValue());
		assertEquals(Boolean.FALSE, player.getClass().getField("enabled").get(player));
	}

	@Test
	public void helpAboutAndExitWithItsConfirmation() throws Exception
	{
		phone = firstStart(0, false);
		for (int i = 0; i < 4; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		waitMenu(phone, 5);
		phone.press(Phone.FIRE);
		assertEquals(phone.string(39), dialogText());
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(false, 3000));
		phone.press(Phone.RIGHT_SOFT);
		waitMenu(phone, 0);
		// Leaving help keeps the main-menu selection on its fifth entry.
		assertEquals(4, phone.canvasField("selected"));

		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// The about text carries " V.1.0.0" past its start.
		assertTrue(dialogText().indexOf(" V.1.0.0") > 0);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(false, 3000));

		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(phone.string(38), dialogText());
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitForDialog(false, 3000));
		// RIGHT_SOFT cancels the exit, and the game keeps running.
		assertEquals(Boolean.TRUE, phone.get("running"));
		phone.press(Phone.FIRE);
		assertEquals(phone.string(38), dialogText());
		phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertEquals(Boolean.FALSE, phone.get("running"));
		// The MIDlet has quit, so @After must not stop it again.
		phone = null;
	}

	@Test
	public void oneOneOneUnlocksAllLevels() throws Exception
	{
		phone = firstStart(0, false);
		// One level unlocked at first; after three presses of '1', all eight.
		assertEquals(new Integer(1), phone.get("unlockedLevels"));
		phone.press('1');
		phone.press('1');
		phone.press('1');
		assertEquals(new Integer(8), phone.get("unlockedLevels"));

		phone.press(Phone.FIRE);
		waitMenu(phone, 7);
		// Seven DOWNs reach the eighth level; choosing it shows strings[66].
		for (int i = 0; i < 7; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		assertEquals(phone.string(66), dialogText());
	}
}
