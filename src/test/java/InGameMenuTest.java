/*
 * Walks the menu that the left soft key opens in play. The cursor wraps up to the last entry,
 * continue resumes play, and options and help come back to the menu on the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the left soft key in play opens continue, options, help, title and exit. */
public class InGameMenuTest {
	static void open() throws Exception {
		Host.press(Host.SOFT_LEFT);
		Host.awaitClock(55, 2000);
		assertEquals(Host.MENU_KEYS, Host.softKeys());
	}

	@Test
	public void fiveEntries() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		open();
		Host.press(Host.UP);
		assertEquals(4, Host.game("cursor"));
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitClock(51, 2000);
		assertEquals(Host.PLAY_KEYS, Host.softKeys());

		open();
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitClock(22, 2000);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(55, 2000);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitClock(23, 2000);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(55, 2000);

		// The cursor stays on help, so two presses down reach exit, which asks first. Cancelling
		// and one press up reaches title, which leaves without asking.
		Host.press(Host.DOWN, 2);
		Host.press(Host.FIRE);
		assertEquals(Host.ASK_KEYS, Host.softKeys());
		Host.press(Host.SOFT_RIGHT);
		assertEquals(Host.MENU_KEYS, Host.softKeys());
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.awaitTitle(2000);
	}
}
