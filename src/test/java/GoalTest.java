/*
 * Clears stage 1-1 in ring mode and checks its rings reach world 1's save, then switches to
 * challenge mode and clears 1-1 again. It then checks that the furthest stage rose while the ring
 * score stayed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 9: ring mode keeps the best rings per stage, challenge mode the furthest stage; both saved. */
public class GoalTest {
	/** World 1's saved progress: maxCharacter, maxStageIndex, cleared stages 0-3, ring scores 0-8. */
	static int[] saved() throws Exception {
		// Record 2 follows the Host.progress layout: one byte, then fourteen ints. So index 6 is
		// stage 0's ring score (1 byte + maxStageIndex + 4 cleared).
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.record(2)));
		int[] values = new int[15];
		values[0] = in.readByte();
		for (int i = 1; i < 15; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	@Test
	public void ringModeThenChallengeMode() throws Exception {
		Host.startToTitle();
		Host.play(true, 0);
		Host.walkToGoal();
		int rings = Host.game("stageCoins");
		assertTrue(rings > 0);
		assertEquals(rings, saved()[6]);
		assertEquals(0, saved()[1]);
		Host.press(Host.FIRE);
		Host.awaitClock(20, 2000);
		assertEquals(1, Host.game("subState"));
		assertEquals(Host.MENU_KEYS, Host.softKeys());

		// Back out of the mode choice, move up to challenge mode, pick it, and start from 1-1.
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.awaitPlay();
		Host.walkToGoal();
		int[] saved = saved();
		assertEquals("furthest stage of character 0", 1, saved[2]);
		assertEquals("maxStageIndex", 1, saved[1]);
		assertEquals("ring score kept", rings, saved[6]);
		Host.press(Host.FIRE);
		Host.awaitPlay();
		assertEquals(1, Host.game("selectedStage"));
	}
}
