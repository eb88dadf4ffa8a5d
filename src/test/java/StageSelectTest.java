import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: mode, then character up to maxCharacter, and in ring mode the stage up to maxStageIndex. */
public class StageSelectTest {
	@Test
	public void modeCharacterAndStageWithinProgress() throws Exception {
		Host.startToTitle();
		Host.reloadWorld1(Host.progress(1, 2, Host.NONE_CLEARED, Host.scores(-1)));
		Host.toStageSelect();

		// challenge mode: the stage stays at 1-1
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT, 2);
		assertEquals(0, Host.game("selectedStage"));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, Host.game("subState"));

		// ring mode: character up to maxCharacter 1, stage up to maxStageIndex 2
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(1, Host.game("selectedMode"));
		Host.press(Host.UP, 2);
		assertEquals(1, Host.game("character"));
		Host.press(Host.DOWN, 2);
		assertEquals(0, Host.game("character"));
		Host.press(Host.RIGHT, 3);
		assertEquals(2, Host.game("selectedStage"));
		Host.press(Host.LEFT, 3);
		assertEquals(0, Host.game("selectedStage"));

		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, Host.game("subState"));
		assertEquals(1, Host.game("cursor"));
		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(12, 2000);
		assertEquals(Host.MENU_KEYS, Host.softKeys());
	}
}
