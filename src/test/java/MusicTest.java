import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: the title theme plays once; the background music loops elsewhere; none with sound off. */
public class MusicTest {
	@Test
	public void titleOnceThenLoopingMusicUntilSoundOff() throws Exception {
		Host.startToTitle();
		assertTrue(SoundPlayer.isPlaying(0, true));
		Host.await("the title theme to end", 6000, () -> !SoundPlayer.isPlaying(0, true));
		Thread.sleep(1000);
		assertFalse("played once", SoundPlayer.isPlaying(0, true));

		Host.press(Host.FIRE);
		Host.await("the background music", 2000, () -> SoundPlayer.isPlaying(0, true));
		// longer than the three-second file: it loops
		for (int i = 0; i < 45; i++) {
			assertTrue(SoundPlayer.isPlaying(0, true));
			Thread.sleep(100);
		}
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(12, 2000);
		Thread.sleep(1000);
		assertFalse(SoundPlayer.isPlaying(0, true));
	}
}
