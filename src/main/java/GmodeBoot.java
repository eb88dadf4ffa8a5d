/*
 * Base MIDlet that, in its constructor, creates the GameCanvas, makes it current, lets the
 * subclass register screens through initGame and setScreen, then starts the canvas thread.
 * initGame runs before the thread starts, so the screens it registers are in place when run
 * switches to slot 0. startApp only resumes once pauseApp has set the static paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet起動用ベース
 */
public abstract class GmodeBoot extends MIDlet {
	/** 一時停止状態かどうか */
	private static boolean paused;

	/** ゲーム描画用Canvas */
	private GameCanvas gameCanvas;

	/**
	 * コンストラクタ
	 */
	public GmodeBoot()
	{
		Display d = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
		d.setCurrent(gameCanvas);
		initGame();
		Thread t = new Thread(gameCanvas);
		t.start();
	}

	public abstract void initGame();

	public void setScreen(Screen screen, int id) {
		gameCanvas.registerScreen(screen, id);
	}

	/**
	 * 起動時、再開時
	 */
	public final void startApp() {
		if (paused) {
			gameCanvas.resume();
			onResume();
		}
	}

	/**
	 * 一時停止時
	 */
	public final void pauseApp() {
		paused = true;
		gameCanvas.pause();
		onPause();
	}

	/*
	 * 本来のMIDletの起動時処理などの後に追加したい処理を書く
	 */
	public void onPause() {
	}
	public void onResume() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
