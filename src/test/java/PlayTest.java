import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 6 on stage 1-1: holding right walks over the step (col 7), the rising slope (11), the
 * plateau, the falling slope (14) and the slow marker (16) to the up spring (18); then a wall stop
 * against the pillar (22) where a step-up would not fit, a jump, and the side spring (27) to the goal.
 */
public class PlayTest {
	static List<int[]> path = new ArrayList<int[]>();

	static int[] sample() throws Exception {
		int[] s = { Host.game("posX") >> 8, Host.game("posY") >> 8, (Boolean) Host.read(null, "showMarker") ? 1 : 0,
				Host.game("scrollX") };
		int[] last = path.isEmpty() ? null : path.get(path.size() - 1);
		if (last == null || last[0] != s[0] || last[1] != s[1]) {
			path.add(s);
		}
		return s;
	}

	static void track(Host.Condition until) throws Exception {
		Host.await("the frog", 15000, () -> {
			sample();
			return until.holds();
		});
	}

	/** The largest step between two samples that pass the test. */
	static int step(int axis, int fromX, int toX) {
		int most = 0;
		for (int i = 1; i < path.size(); i++) {
			int[] a = path.get(i - 1), b = path.get(i);
			if (a[0] >= fromX && b[0] < toX) {
				most = Math.max(most, Math.abs(b[axis] - a[axis]));
			}
		}
		return most;
	}

	static boolean seen(int x, int y) {
		for (int[] s : path) {
			if (s[0] == x && s[1] == y) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void walkStepSlopesMarkerSpringsWallJumpRingsAndView() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		// key codes 9 to 12 share the number-key table with 1 to 8 but stand for nothing
		for (int key = 9; key <= 12; key++) {
			Host.press(key);
		}
		assertEquals(48, Host.game("posX") >> 8);
		Host.hold(Host.RIGHT);
		// landed after the up spring, before the side spring
		track(() -> Host.game("posX") >> 8 >= 412 && Host.game("posY") >> 8 == 144
				&& !(Boolean) Host.read(null, "inAir"));
		Host.release(Host.RIGHT);

		assertTrue("stood on the step", seen(112, 128));
		assertTrue("up the rising slope", seen(184, 136) && seen(192, 128));
		assertTrue("down the falling slope", seen(244, 131) && seen(252, 138));
		int marker = 0;
		for (int[] s : path) {
			marker += s[2];
		}
		assertTrue("on the slow marker", marker > 0);
		assertEquals("half speed on the marker", 2, step(0, 258, 272));
		assertEquals("up spring kick", 8, step(1, 290, 320));
		assertTrue("up spring height", seen(352, 60));

		int rings = Host.game("stageCoins");
		assertTrue(rings > 20);
		assertEquals(rings, Host.game("coinCount"));
		assertTrue("the view scrolled", path.get(path.size() - 1)[3] > 200);

		Host.hold(Host.LEFT);
		track(() -> Host.game("posX") >> 8 == 373);
		Thread.sleep(300);
		assertEquals("stopped at the pillar", 373, Host.game("posX") >> 8);
		assertEquals("not stepped up", 144, Host.game("posY") >> 8);
		Host.release(Host.LEFT);

		Host.hold(Host.UP);
		track(() -> Host.game("posY") >> 8 <= 120);
		Host.release(Host.UP);
		track(() -> Host.game("posY") >> 8 == 144 && !(Boolean) Host.read(null, "inAir"));

		path.clear();
		Host.hold(Host.RIGHT);
		track(() -> Screen.clock == 52);
		Host.release(Host.RIGHT);
		assertEquals("side spring kick", 8, step(0, 448, 520));
	}
}
