/*
 * Clears 1-1 in ring mode twice. First, 1-1's best is 79 and the run scores less, so one stage
 * stays below 80 and maxCharacter stays 1. Then every stage holds 80, so the clear raises it to 2
 * and saves it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Ring mode unlocks character 2 only when all nine stages hold 80 rings or more. */
public class RingUnlockTest {
	@Test
	public void eightyInAllNineStages() throws Exception {
		Host.startToTitle();
		int[] scores = Host.scores(80);
		scores[0] = 79;
		Host.reloadWorld1(Host.progress(1, 8, Host.NONE_CLEARED, scores));
		Host.play(true, 0);
		Host.walkToGoal();
		assertTrue(Host.game("stageCoins") < 79);
		assertEquals(1, Host.game("maxCharacter"));

		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(12, 2000);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitTitle(2000);
		Host.reloadWorld1(Host.progress(1, 8, Host.NONE_CLEARED, Host.scores(80)));
		Host.play(true, 0);
		Host.walkToGoal();
		assertEquals(2, Host.game("maxCharacter"));
		assertEquals(2, Host.record(2)[0]);
	}
}
