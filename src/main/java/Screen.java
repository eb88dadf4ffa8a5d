/*
 * Abstract base for the screens GameCanvas drives: runScreen calls start once, then update each
 * frame, paint draws, and handleError receives the stored exception after a failure. Static fields
 * share the clock, vibration switch and the soft keys saved by hideNotify.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Canvasに対して実際に描画するもののベースクラス
 *
 */
public abstract class Screen {
	public static int vibrateDisabled = 0;
	/**
	 * hideNotify acts only when this is 0 and sets it to 1.
	 */
	public int state = 0;
	public static Command softKeyLeft;
	public static Command softKeyRight;
	public static int clock = 0;
	public int savedClock = 0;
	

	/** 親描画 */
	public GameCanvas canvas;

	/** このScreenに割り当てられた番号 */
	public int slot;

	public abstract void setState(int state);
	public abstract void paint(Graphics g);
	public abstract void handleError(Exception e);
	public abstract void update();
	public abstract void start();

	/**
	 * 終了処理
	 */
	public void dispose() {
	}

	/**
	 * GameCanvasと自身の登録を行う
	 * @param gameCanvas		親描画
	 * @param slot				このScreenに割り当てたい番号
	 */
	public final void attach(GameCanvas gameCanvas, int slot) {
		canvas = gameCanvas;
		this.slot = slot;
	}

}
