/*
 * Saves both worlds' progress while the title shows. It then checks that world changes load each
 * record's figures, that the menu opens and closes, and that exit asks before ending the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the world choice loads that world's progress; fire opens the menu; exit asks first. */
public class TitleTest {
	@Test
	public void worldChoiceAndExitPrompt() throws Exception {
		Host.startToTitle();
		Host.saveStore(Host.SOUND_ON, Host.progress(1, 2, Host.NONE_CLEARED, Host.scores(-1)),
				Host.progress(3, 8, Host.NONE_CLEARED, Host.scores(-1)));
		// Down from world 1 gives world 2, and down again wraps back to 1, reading that world's
		// record each time.
		Host.press(Host.DOWN);
		assertEquals(2, Host.game("world"));
		assertEquals(3, Host.game("maxCharacter"));
		assertEquals(8, Host.game("maxStageIndex"));
		Host.press(Host.DOWN);
		assertEquals(1, Host.game("world"));
		assertEquals(1, Host.game("maxCharacter"));
		assertEquals(2, Host.game("maxStageIndex"));
		Host.press(Host.UP);
		assertEquals(2, Host.game("world"));

		Host.press(Host.SOFT_LEFT);
		Host.awaitClock(12, 2000);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitTitle(2000);

		// The first right press asks, the second cancels, and the third asks again for the left
		// soft key to confirm.
		Host.press(Host.SOFT_RIGHT);
		assertEquals(Host.ASK_KEYS, Host.softKeys());
		Host.press(Host.SOFT_RIGHT);
		assertEquals(Host.TITLE_KEYS, Host.softKeys());
		assertTrue(Host.midletRunning());
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_LEFT);
		Host.await("the MIDlet to end", 2000, () -> !Host.midletRunning());
	}
}
