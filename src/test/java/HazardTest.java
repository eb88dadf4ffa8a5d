import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the hazard left of the start costs a life and restarts; with none left, game over. */
public class HazardTest {
	static void walkIntoHazard() throws Exception {
		Host.hold(Host.LEFT);
		Host.await("the fall", 3000, () -> (Boolean) Host.read(null, "inPit"));
		Host.release(Host.LEFT);
	}

	@Test
	public void livesThenGameOver() throws Exception {
		Host.startToTitle();
		Host.play(false, 0);
		assertEquals(2, Host.game("lives"));
		for (int lives = 1; lives >= 0; lives--) {
			walkIntoHazard();
			Host.awaitClock(50, 15000);
			assertTrue("rose off the screen", Host.game("bobY") > 100);
			assertEquals(lives, Host.game("lives"));
			Host.awaitPlay();
			assertEquals(48, Host.game("posX") >> 8);
		}
		walkIntoHazard();
		Host.await("game over", 15000, () -> (Boolean) Host.read(null, "showGameOver"));
		Thread.sleep(500);
		assertEquals(51, Screen.clock);
		// the fall clears the key queue each frame, so a press can be lost: press until it is read
		Host.await("the title", 5000, () -> {
			Host.press(Host.FIRE);
			return Screen.clock == 11;
		});
		Host.awaitTitle(1000);
	}
}
