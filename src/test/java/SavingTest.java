import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: settings and world 1 read back at start, world 2 on world change; a goal saves record 3. */
public class SavingTest {
	@Test
	public void readAtStartAndOnWorldChangeSavedPerWorld() throws Exception {
		Host.start();
		byte[] world1 = Host.progress(1, 3, new int[] { 3, 0, 0, 0 }, Host.scores(-1));
		Host.saveStore(new byte[] { -1, 1, 0 }, world1, Host.progress(2, 5, Host.NONE_CLEARED, Host.scores(-1)));
		Host.awaitTitle(30000);
		assertEquals(-1, Host.game("soundOn"));
		assertEquals(1, Screen.vibrateDisabled);
		assertEquals(1, Host.game("maxCharacter"));
		assertEquals(3, Host.game("maxStageIndex"));
		assertFalse("no title music with sound off", SoundPlayer.isPlaying(0, true));

		Host.press(Host.DOWN);
		assertEquals(2, Host.game("maxCharacter"));
		assertEquals(5, Host.game("maxStageIndex"));
		Host.play(true, 0);
		Host.walkToGoal();
		byte[] world2 = Host.record(3);
		assertEquals(2, world2[0]);
		// ring score of stage 1-1: the int after maxCharacter, maxStageIndex and four cleared stages
		assertEquals(Host.game("stageCoins"), world2[24]);
		assertArrayEquals(world1, Host.record(2));
	}
}
