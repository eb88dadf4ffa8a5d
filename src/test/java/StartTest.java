import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: splash, the loading bar over image.jah, then the title with its soft keys and music. */
public class StartTest {
	@Test
	public void splashThenLoadingThenTitle() throws Exception {
		long started = System.currentTimeMillis();
		Host.start();
		Host.awaitClock(10, 2000);
		Host.awaitTitle(30000);
		// 100 splash frames of 80 ms come first
		assertTrue(System.currentTimeMillis() - started >= 100 * 80);
		assertEquals(39, Host.game("loadStep"));
		Object[] images = (Object[]) Host.read(null, "tileImages");
		for (int i = 0; i < 39; i++) {
			assertNotNull("image " + i, images[i]);
		}
		assertEquals(Host.TITLE_KEYS, Host.softKeys());
		assertTrue(SoundPlayer.isPlaying(0, true));
	}
}
