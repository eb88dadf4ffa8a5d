/*
 * Pauses and restarts the MIDlet through the emulator bridge, once in the main menu and once in
 * play. The pause screen must last through the restart until fire brings back the earlier screen
 * and soft keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: pauseApp shows the press-to-continue screen; fire returns with the soft keys. */
public class PauseTest {
	static void pauseAndResume(int clock, String keys) throws Exception {
		MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
		assertEquals(9, Screen.clock);
		assertEquals("  /  ", Host.softKeys());
		assertFalse(SoundPlayer.isPlaying(0, true));
		MIDletBridge.getMIDletAccess(Host.midlet).startApp();
		// The restart alone must not leave the pause screen; only the fire press does.
		Thread.sleep(300);
		assertEquals(9, Screen.clock);
		Host.press(Host.FIRE);
		assertEquals(clock, Screen.clock);
		assertEquals(keys, Host.softKeys());
	}

	@Test
	public void backToTheMenuAndToPlay() throws Exception {
		Host.startToTitle();
		Host.press(Host.FIRE);
		Host.awaitClock(12, 2000);
		pauseAndResume(12, Host.MENU_KEYS);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.awaitPlay();
		pauseAndResume(51, Host.PLAY_KEYS);
		Host.await("the music again", 2000, () -> SoundPlayer.isPlaying(0, true));
	}
}
