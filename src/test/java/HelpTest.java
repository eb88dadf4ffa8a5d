import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: nine help pages, paged left and right. */
public class HelpTest {
	@Test
	public void ninePages() throws Exception {
		Host.startToTitle();
		Host.press(Host.FIRE);
		Host.press(Host.DOWN, 3);
		Host.press(Host.FIRE);
		Host.awaitClock(23, 2000);
		Host.pageThrough(8);
	}
}
