import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6, air control: once a slope kick has died out, steering into the map's edge in mid-air
 * stops the frog beside it. World 2's stages 3-2 and 3-3 are test maps here (src/test/resources):
 * the frog starts on a ledge on a falling (3-2) or rising (3-3) slope tile, whose kick throws it
 * right or left towards the edge.
 */
public class AirControlTest {
	static void kickAndSteer(int stage, int key, int besideEdge) throws Exception {
		Host.play(true, stage);
		Host.hold(Host.UP);
		Host.hold(key);
		Host.await("the kick", 2000, () -> (Boolean) Host.read(null, "isFalling"));
		Host.release(Host.UP);
		Host.await("the landing", 5000, () -> Host.game("posY") >> 8 == 144);
		Host.release(key);
		assertEquals(besideEdge, Host.game("posX") >> 8);
	}

	@Test
	public void steeringIntoTheEdgeStopsBesideIt() throws Exception {
		Host.startToTitle();
		Host.saveStore(Host.SOUND_ON, Host.progress(0, 0, Host.NONE_CLEARED, Host.scores(-1)),
				Host.progress(0, 8, Host.NONE_CLEARED, Host.scores(-1)));
		Host.press(Host.DOWN);
		kickAndSteer(8, Host.LEFT, 5);
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.DOWN, 3);
		Host.press(Host.FIRE);
		Host.awaitTitle(2000);
		Host.press(Host.DOWN);
		kickAndSteer(7, Host.RIGHT, 256 - 5);
	}
}
