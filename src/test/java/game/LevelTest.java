package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play leads through the level select, the story and the loading bar into the level. */
public class LevelTest
{
	/**
	 * The phone of the running test; stop() ends its MIDlet after each test so the next test
	 * starts its own.
	 */
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		// Null when the test failed before a phone was started.
		if (phone != null)
		{
			phone.stop();
		}
	}

	/** From the main menu with no save: Play, the level, its story dialogs, the loading. */
	static void enterLevel(Phone phone, int level) throws Exception
	{
		// With no save, Play opens the level select (menu mode 7) straight away; with a save, mode
		// 1 comes first.
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 7);
		chooseLevel(phone, level);
	}

	/** The cheat code 1-1-1, pressed in the main menu. */
	static void unlockAllLevels(Phone phone) throws Exception
	{
		phone.press('1');
		phone.press('1');
		phone.press('1');
	}

	/** In the level select: the level, its story dialogs, the loading. */
	static void chooseLevel(Phone phone, int level) throws Exception
	{
		// Each DOWN moves one level down the list, so level 0 needs none.
		for (int i = 0; i < level; i++)
		{
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		// Level 0 shows one more story dialog first. The pause lets that dialog close, so the next
		// wait sees the following dialog and not this one.
		if (level == 0)
		{
			assertTrue(phone.waitForDialog(true, 3000));
			phone.press(Phone.FIRE);
			Thread.sleep(300);
		}
		assertTrue(phone.waitForDialog(true, 3000));
		phone.press(Phone.FIRE);
		// gameState 2 is the running level; loading may take up to 10 s.
		assertTrue(phone.waitFor("gameState", new Byte((byte)2), 10000));
		Thread.sleep(500);
	}

	@Test
	public void playEntersTheFirstLevelWithTheHeroAtItsSpawn() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		enterLevel(phone, 0);
		Object hero = phone.get("game.Game", "hero");
		assertNotNull(hero);
		int x = ((Integer)hero.getClass().getMethod("getX").invoke(hero)).intValue();
		int y = ((Integer)hero.getClass().getMethod("getY").invoke(hero)).intValue();
		assertEquals(phone.get("game.Game", "lastX"), new Integer(x));
		assertEquals(phone.get("game.Game", "lastY"), new Integer(y));
		assertEquals(Boolean.FALSE, phone.get("loading"));

	}

	/** With 1-1-1, each of the eight levels loads and draws; the pause menu leads back to the main menu. */
	@Test
	public void everyLevelLoadsAndDrawsAndThePauseMenuReturns() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		unlockAllLevels(phone);
		// The 1-1-1 code unlocks all eight levels, so each one can be chosen in turn.
		for (int level = 0; level < 8; level++)
		{
			enterLevel(phone, level);
			assertEquals(new Byte((byte)level), phone.get("levelIndex"));
			Object game = phone.get("game");
			assertNotNull(game);
			pauseToMainMenu(phone);
		}
	}

	/** The pause menu's third option, the main menu. */
	static void pauseToMainMenu(Phone phone) throws Exception
	{
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitForDialog(true, 3000));
		// Two DOWN move from the first option to the third.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 0);
	}
}
