/*
 * Leaves stage 1-1's timer untouched. Hurry-up must fire between ticks 700 and 787, and time up
 * past 937 costs one of two lives. The stage then restarts at its start cell with the ticks reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7 on stage 1-1 (threshold 75 s, 937 frames): hurry-up at eight tenths, then time up. */
public class TimeLimitTest {
	@Test
	public void hurryUpThenTimeUpCostsALife() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		Host.await("hurry-up", 70000, () -> (Boolean) Host.read(null, "warnPlayed"));
		int ticks = Host.game("elapsedTicks");
		assertTrue("hurry-up at " + ticks, ticks >= 700 && ticks <= 787);
		Host.awaitClock(53, 20000);
		assertTrue(Host.game("elapsedTicks") > 937);
		assertEquals("  /  ", Host.softKeys());
		Host.awaitClock(50, 6000);
		assertEquals(1, Host.game("lives"));
		Host.awaitPlay();
		assertTrue(Host.game("elapsedTicks") < 50);
		assertEquals(48, Host.game("posX") >> 8);
	}
}
