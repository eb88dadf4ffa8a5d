import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 17: a save whose furthest stage lies past 3-3 makes the stage select throw while painting. */
public class ErrorAlertTest {
	@Test
	public void exceptionShowsTheErrorAlert() throws Exception {
		Host.startToTitle();
		Host.reloadWorld1(Host.progress(0, 9, Host.NONE_CLEARED, Host.scores(-1)));
		Host.toStageSelect();
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT, 9);
		Host.await("the error alert", 3000, () -> Display.getDisplay(Host.midlet).getCurrent() instanceof Alert);
		assertEquals("\u30a8\u30e9\u30fc\u767a\u751f", ((Alert) Display.getDisplay(Host.midlet).getCurrent()).getTitle());
	}
}
