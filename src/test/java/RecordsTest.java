import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the challenge page, then ring pages of three stages, up to the page of stage 3-3. */
public class RecordsTest {
	@Test
	public void pagesWithinTheNineStages() throws Exception {
		Host.startToTitle();
		Host.reloadWorld1(
				Host.progress(1, 8, new int[] { 8, 3, 0, 0 }, new int[] { 100, 80, 79, -1, 5, 6, 7, 8, 9 }));
		Host.press(Host.FIRE);
		Host.press(Host.DOWN, 2);
		Host.press(Host.FIRE);
		Host.awaitClock(21, 2000);
		assertEquals("  /\u8fd4\u56de", Host.softKeys());
		assertEquals(0, Host.game("cursor"));
		// with maxStageIndex 8 the last page shows 3-1 to 3-3
		Host.pageThrough(3);
	}
}
