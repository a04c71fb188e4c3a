package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The first level played with the keys: its end, death, the pause menu, the save and the statistics. */
public class PlayTest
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

	static Object hero(Phone phone) throws Exception
	{
		return phone.get("game.Game", "hero");
	}

	static int heroX(Phone phone) throws Exception
	{
		Object hero = hero(phone);
		return ((Integer)hero.getClass().getMethod("getX").invoke(hero)).intValue();
	}

	/**
	 * Walks up the superclasses, because a field may be declared in a base class; the field must
	 * exist somewhere in that chain.
	 */
	static Object field(Object object, String name) throws Exception
	{
		Class type = object.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
			}
		}
	}

	static String dialogText(Phone phone) throws Exception
	{
		Object dialog = phone.canvasField("dialog");
		// Null when no dialog is up or it has no text.
		char[] text = dialog == null ? null : (char[])dialog.getClass().getField("text").get(dialog);
		return text == null ? null : new String(text);
	}

	/** Waits for a dialog whose text starts so (the loading dialog comes first). */
	static String waitText(Phone phone, String start) throws Exception
	{
		// Up to 200 × 50 ms = 10 s. After that it returns whatever is shown, even null, so the
		// caller's assertion reports it.
		for (int i = 0; i < 200; i++)
		{
			String text = dialogText(phone);
			if (text != null && text.startsWith(start))
			{
				return text;
			}
			Thread.sleep(50);
		}
		return dialogText(phone);
	}

	/** Answers the dialog once its text is shown in full. */
	static void answer(Phone phone, int key) throws Exception
	{
		assertTrue(phone.waitForDialog(true, 3000));
		Object dialog = phone.canvasField("dialog");
		// Waits up to 20 s for the text to finish. Afterwards it waits up to 3 s for this dialog
		// object to be replaced or gone.
		for (int i = 0; i < 400 && !Boolean.TRUE.equals(field(dialog, "finished")); i++)
		{
			Thread.sleep(50);
		}
		phone.press(key);
		for (int i = 0; i < 60 && phone.canvasField("dialog") == dialog; i++)
		{
			Thread.sleep(50);
		}
	}

	/** Confirms the story dialogs until the level runs. */
	static void confirmUntilPlaying(Phone phone) throws Exception
	{
		// Up to six rounds of 1.5 s. FIRE is pressed only while a dialog is up, so no press
		// reaches the running level.
		for (int i = 0; i < 6 && !phone.waitFor("gameState", new Byte((byte)2), 1500); i++)
		{
			if (phone.canvasField("dialog") != null)
			{
				phone.press(Phone.FIRE);
			}
		}
		assertTrue(phone.waitFor("gameState", new Byte((byte)2), 10000));
	}

	static Object mapItem(Phone phone, int index) throws Exception
	{
		return ((Object[])phone.get("mapItems"))[index];
	}

	/** Holds the key until the hero passes x or stops (pressed again when the hero was busy and did not start). */
	static void walkTo(Phone phone, int key, int x) throws Exception
	{
		// An attempt ends when the hero passes x, after 10 s, or after 600 ms without moving. Any
		// movement counts as done; a hero that never moved gets the key again, up to three times.
		for (int attempt = 0; attempt < 3; attempt++)
		{
			int start = heroX(phone);
			phone.keyDown(key);
			int last = start;
			long still = System.currentTimeMillis();
			long end = still + 10000;
			// RIGHT walks until x reaches the target from below; any other key walks until it
			// reaches it from above.
			while (System.currentTimeMillis() < end && (key == Phone.RIGHT ? heroX(phone) < x : heroX(phone) > x)
				&& System.currentTimeMillis() - still < 600)
			{
				Thread.sleep(50);
				if (heroX(phone) != last)
				{
					last = heroX(phone);
					still = System.currentTimeMillis();
				}
			}
			phone.keyUp(key);
			Thread.sleep(300);
			if (last != start)
			{
				return;
			}
		}
	}

	/** Level 1 from the spawn to its goal: the gun, the soldier, the block into the pit, the crawl. */
	static void playFirstLevel(Phone phone) throws Exception
	{
		walkTo(phone, Phone.RIGHT, 200);
		// Picking up the gun near x 200 enables slot 1.
		assertEquals(Boolean.TRUE, ((boolean[])field(hero(phone), "slotEnabled"))[1]);

		walkTo(phone, Phone.RIGHT, 330);
		// Up to 12 shots, 0.5 s apart, until the soldier is down.
		for (int i = 0; i < 12 && ((Integer)phone.get("game.Game", "kills")).intValue() == 0; i++)
		{
			phone.press(Phone.FIRE);
			Thread.sleep(500);
		}
		assertEquals(new Integer(1), phone.get("game.Game", "kills"));

		walkTo(phone, Phone.RIGHT, 560);
		for (int i = 0; i < 5 && !new Byte((byte)42).equals(field(hero(phone), "animId")); i++)
		{
			phone.press(Phone.FIRE);
			Thread.sleep(300);
			phone.press('#');
			Thread.sleep(200);
		}
		// The block is pushed until it rests at y 300 in the pit, where the hero can then cross on
		// it.
		Object block = mapItem(phone, 3);
		phone.keyDown(Phone.RIGHT);
		for (int i = 0; i < 100 && !new Integer(300).equals(block.getClass().getMethod("getY").invoke(block)); i++)
		{
			Thread.sleep(50);
		}
		phone.keyUp(Phone.RIGHT);
		assertEquals(new Integer(300), block.getClass().getMethod("getY").invoke(block));

		walkTo(phone, Phone.RIGHT, 700);
		assertTrue(heroX(phone) > 640);
		// DOWN is held before RIGHT. Both keys are released before the assertion, so a failure
		// leaves no key held.
		phone.keyDown(Phone.DOWN);
		Thread.sleep(400);
		phone.keyDown(Phone.RIGHT);
		// Menu mode 12 follows a level's end.
		boolean ended = phone.waitFor("menuMode", new Byte((byte)12), 8000);
		phone.keyUp(Phone.RIGHT);
		phone.keyUp(Phone.DOWN);
		assertTrue(ended);
	}

	@Test
	public void theFirstLevelIsPlayedToItsGoalAndTheSecondFollows() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		playFirstLevel(phone);
		// The score and the unlocked count after the first level.
		assertEquals(new Integer(600), phone.get("score"));
		assertEquals(new Integer(2), phone.get("unlockedLevels"));

		MenusTest.waitMenu(phone, 12);
		phone.press(Phone.FIRE);
		confirmUntilPlaying(phone);
		assertEquals(new Byte((byte)1), phone.get("levelIndex"));
		// The second level starts at its spawn, x 50.
		assertEquals(50, heroX(phone));
	}

	@Test
	public void theHeroTurnsJumpsClimbsTheLadderAndFiresTheSwitch() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		phone.press(Phone.LEFT);
		Thread.sleep(300);
		assertEquals(new Byte((byte)1), hero(phone).getClass().getMethod("getSide").invoke(hero(phone)));
		phone.press(Phone.UP);
		// Right after UP the hero is in the air; 800 ms later it is back on the ground at y 260.
		assertTrue(((Integer)hero(phone).getClass().getMethod("getY").invoke(hero(phone))).intValue() < 260);
		Thread.sleep(800);
		assertEquals(new Integer(260), hero(phone).getClass().getMethod("getY").invoke(hero(phone)));

		walkTo(phone, Phone.RIGHT, 390);
		// Up to five UP presses until animId is 29; then UP is held 3.5 s to climb to y 120.
		for (int i = 0; i < 5 && !new Byte((byte)29).equals(field(hero(phone), "animId")); i++)
		{
			phone.press(Phone.UP);
			Thread.sleep(400);
		}
		phone.hold(Phone.UP, 3500);
		Thread.sleep(500);
		assertEquals(new Integer(120), hero(phone).getClass().getMethod("getY").invoke(hero(phone)));
		walkTo(phone, Phone.LEFT, 300);
		phone.press(Phone.FIRE);
		// FIRE at the switch adds 100 to bonusTotal.
		assertEquals(new Integer(100), phone.get("game.Game", "bonusTotal"));
	}

	/** Level 4's lift, fired on, carries the hero to its other stop, with an idle lift in the level too (as a level may hold two). */
	@Test
	public void theLiftCarriesTheHeroPastAnIdleLift() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.unlockAllLevels(phone);
		LevelTest.enterLevel(phone, 3);
		// The stream Unit.readWait takes: ints 150 and 260, byte 1, ints 150 and 120. The unit
		// made stays at y 260 throughout.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(150);
		data.writeInt(260);
		data.writeByte(1);
		data.writeInt(150);
		data.writeInt(120);
		Object idle = phone.type("game.Unit").getMethod("readWait", DataInputStream.class).invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Object[] items = (Object[])phone.get("mapItems");
		// The array is made with the MIDlet's own component type, one longer, so it can be stored
		// in the field. A plain Object[] would not fit it.
		Object[] both = (Object[])Array.newInstance(items.getClass().getComponentType(), items.length + 1);
		System.arraycopy(items, 0, both, 0, items.length);
		both[items.length] = idle;
		phone.set("game.GameCanvas", "mapItems", both);

		Object lift = mapItem(phone, 4);
		// The waypoints are read as x, y pairs: stops[0] is where the hero boards and stops[3] the
		// other stop's y. The hero stands 20 above the lift.
		int[] stops = (int[])field(lift, "waypoints");
		walkTo(phone, Phone.RIGHT, stops[0]);
		phone.press(Phone.FIRE);
		// Waits up to 5 s while the lift moves.
		for (int i = 0; i < 100 && Boolean.TRUE.equals(phone.get("game.Game", "moving")); i++)
		{
			Thread.sleep(50);
		}
		assertEquals(new Integer(stops[3]), lift.getClass().getMethod("getY").invoke(lift));
		assertEquals(new Integer(stops[3] - 20), hero(phone).getClass().getMethod("getY").invoke(hero(phone)));
		assertEquals(new Integer(260), idle.getClass().getMethod("getY").invoke(idle));
	}

	/** Level 8 from beside its goal (placed there, past the boss): the score screen, the win screen, the upload offer. */
	@Test
	public void theLastLevelEndsWithTheWinScreen() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.unlockAllLevels(phone);
		LevelTest.enterLevel(phone, 7);
		Field x = phone.type("game.Entity").getField("posX");
		// posX is fixed point with 10 fraction bits: 1200 << 10 = 1228800 stands for x 1200.
		x.set(hero(phone), new Integer(1200 << 10));
		walkTo(phone, Phone.RIGHT, 1240);
		MenusTest.waitMenu(phone, 12);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(true, 3000));
		assertTrue(dialogText(phone).startsWith(phone.string(28)));
		declineTheOffer(phone);
	}

	@Test
	public void theSoldierKillsTheHeroAndTheLoseScreenLeadsToTheMainMenu() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		walkTo(phone, Phone.RIGHT, 450);
		// After the hero dies, nextScene reads 10 and a dialog follows.
		assertTrue(phone.waitFor("nextScene", new Byte((byte)10), 10000));
		assertTrue(phone.waitForDialog(true, 3000));
		assertEquals(0, ((Integer)field(hero(phone), "health")).intValue());
		assertEquals(phone.string(57), dialogText(phone));
		declineTheOffer(phone);
	}

	/** The win or lose screen closed, the offer to upload declined: the main menu. */
	private static void declineTheOffer(Phone phone) throws Exception
	{
		// LEFT_SOFT closes the end screen and the upload offer follows. RIGHT_SOFT declines it.
		answer(phone, Phone.LEFT_SOFT);
		assertEquals(((String[])phone.get("networkStrings"))[0], dialogText(phone));
		answer(phone, Phone.RIGHT_SOFT);
		MenusTest.waitMenu(phone, 0);
	}

	@Test
	public void thePauseMenuResumesAndTogglesTheSound() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitForDialog(true, 3000));
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(false, 3000));
		phone.hold(Phone.RIGHT, 600);
		assertTrue(heroX(phone) > 50);

		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.waitForDialog(true, 3000));
		assertEquals(phone.string(52), new String((char[])field(phone.canvasField("dialog"), "title")));
		assertEquals("Off, as chosen at the start", Boolean.FALSE, phone.get("z.playw.alexa.GameMIDlet", "musicEnabled"));
		// DOWN then FIRE toggles the sound; UP then FIRE resumes the level.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(Boolean.TRUE, phone.get("z.playw.alexa.GameMIDlet", "musicEnabled"));
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(false, 3000));
		assertEquals(new Byte((byte)2), phone.get("gameState"));
	}

	/** After a restart the saved game continues; New game deletes it; the statistics stay. */
	@Test
	public void continueAndNewGameAfterARestartAndTheStatisticsKept() throws Exception
	{
		phone = MenusTest.firstStart(0, false);
		LevelTest.enterLevel(phone, 0);
		playFirstLevel(phone);
		// Stopped after the first level, so the saved game and statistics are read back by the
		// next start.
		phone.stop();

		phone = Phone.start();
		// A later start opens the sound menu, then "press a key".
		MenusTest.waitMenu(phone, 4);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 0);
		phone.type("game.ServerRequest").getMethod("loadStats").invoke(null);
		assertEquals(new Integer(1), phone.get("game.ServerRequest", "totalLevels"));
		assertTrue(((Integer)phone.get("game.ServerRequest", "totalKills")).intValue() >= 2);

		phone.press(Phone.FIRE);
		// With a save, Play opens mode 1 with Continue first. The level select then opens on the
		// second level.
		MenusTest.waitMenu(phone, 1);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 7);
		assertEquals(new Integer(1), phone.canvasField("selected"));
		phone.press(Phone.FIRE);
		confirmUntilPlaying(phone);
		assertEquals(new Byte((byte)1), phone.get("levelIndex"));
		assertEquals(new Integer(2), phone.get("unlockedLevels"));
		assertEquals(new Integer(600), phone.get("score"));
		assertEquals(Boolean.TRUE, ((boolean[])field(hero(phone), "slotEnabled"))[1]);

		LevelTest.pauseToMainMenu(phone);
		phone.press(Phone.FIRE);
		MenusTest.waitMenu(phone, 1);
		// The second item, New game, asks for confirmation; LEFT_SOFT accepts it, and the score
		// and unlocked levels are reset.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertTrue(phone.waitForDialog(true, 3000));
		phone.press(Phone.LEFT_SOFT);
		MenusTest.waitMenu(phone, 7);
		assertEquals(new Integer(0), phone.get("score"));
		assertEquals(new Integer(1), phone.get("unlockedLevels"));
		LevelTest.chooseLevel(phone, 0);
		// The new game clears slot 1 again.
		assertFalse(((boolean[])field(hero(phone), "slotEnabled"))[1]);
	}
}
