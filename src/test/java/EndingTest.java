import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: challenge mode through all nine stages shows the ending after 3-3 and unlocks the next
 * character. On the way every 100 rings give a life and the counter starts again.
 */
public class EndingTest {
	@Test
	public void clearingAllNineStagesUnlocksACharacter() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		int rings = 0;
		for (int stage = 0; stage < 9; stage++) {
			Host.awaitPlay();
			assertEquals(stage, Host.game("selectedStage"));
			Host.walkToGoal();
			rings += Host.game("stageCoins");
			assertEquals(rings % 100, Host.game("coinCount"));
			assertEquals(2 + rings / 100, Host.game("lives"));
			Host.press(Host.FIRE);
		}
		assertTrue(rings >= 100);
		Host.awaitClock(56, 2000);
		assertEquals(1, Host.game("maxCharacter"));
		assertEquals(1, Host.record(2)[0]);
		assertEquals("  /\u9996\u9875", Host.softKeys());
		Host.press(Host.FIRE);
		Host.awaitTitle(2000);
	}
}
