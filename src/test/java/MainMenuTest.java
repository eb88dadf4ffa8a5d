/*
 * Checks that the main menu's cursor wraps both ways over five entries, and that the right soft
 * key returns to the title. Exit shows a prompt that keeps the menu when cancelled and ends the
 * MIDlet when confirmed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: five entries that wrap, back to the title, exit asks first. */
public class MainMenuTest {
	@Test
	public void entriesWrapBackAndExit() throws Exception {
		Host.startToTitle();
		Host.press(Host.FIRE);
		Host.awaitClock(12, 2000);
		assertEquals(Host.MENU_KEYS, Host.softKeys());
		Host.press(Host.UP);
		assertEquals(4, Host.game("cursor"));
		Host.press(Host.DOWN);
		assertEquals(0, Host.game("cursor"));
		Host.press(Host.DOWN, 4);
		assertEquals(4, Host.game("cursor"));

		Host.press(Host.SOFT_RIGHT);
		Host.awaitTitle(2000);
		Host.press(Host.FIRE);
		Host.awaitClock(12, 2000);

		Host.press(Host.UP);
		Host.press(Host.FIRE);
		assertEquals(Host.ASK_KEYS, Host.softKeys());
		Host.press(Host.SOFT_RIGHT);
		assertEquals(Host.MENU_KEYS, Host.softKeys());
		assertEquals(12, Screen.clock);
		// Cancelling leaves the cursor on exit, so fire asks again and the left soft key confirms.
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_LEFT);
		Host.await("the MIDlet to end", 2000, () -> !Host.midletRunning());
	}
}
