import static org.junit.Assert.*;

import org.junit.Test;

/** Time up with no life left returns to the title, with its soft keys and theme. */
public class TimeUpWithoutLivesTest {
	@Test
	public void titleReturns() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		for (int lives = 1; lives >= 0; lives--) {
			HazardTest.walkIntoHazard();
			Host.awaitClock(50, 15000);
			Host.awaitPlay();
		}
		assertEquals(0, Host.game("lives"));
		Host.awaitClock(53, 80000);
		Host.awaitTitle(6000);
		assertTrue(SoundPlayer.isPlaying(0, true));
	}
}
