/*
 * Runs the game loop on its own thread, draws the current Screen and turns key and soft-key input
 * into events. run repaints a few times, sets started, then repeatedly registers any pending
 * screen, switches to slot currentScreenId and runs runScreen, which clears events, calls start,
 * then calls update every 80 ms. Key handlers, holding the canvas lock, push event numbers into a
 * 32-entry ring queue and set bits in keyState, which screens read through pollEvent and
 * consumeKeyState. An exception in paint or the loop is kept in lastError and sets gameState to
 * -2, which ends in a permanent error alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * ゲーム描画クラス
 *
 * イベント管理やループ処理などを担当
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
	/** 空のコマンド */
	private static final Command blankCommand = new Command("  ", Command.SCREEN, 1);
	Image splashImage = null;
	
	Image loadingBackground = null;
	Image loadingLogo = null;
	/** Display */
	private Display display;
	
	/**
	 * Stays 0 until run has issued its first repaints, so paint skips drawing before a screen is
	 * attached.
	 */
	private static int started=0;
	
	/** 基本フォント */
	private static final Font	font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/** ソフトキー */
	public static Command[] softKeys = new Command[2];

	/** ゲームの状態 */
	private static volatile int gameState;

	/** 現在の画面番号 */
	private static volatile int currentScreenId;

	/** 前回の画面番号 */
	private static volatile int prevScreenId;

	/** 現在の画面 */
	private static Screen currentScreen;

	/** 次の画面 */
	private static Screen nextScreen;

	/**
	 * Two slots indexed by screen id; registerScreen fills them and switchScreen reads them.
	 */
	private static Screen[] screens;

	/** 前回の画面の解放フラグ */
	private static boolean reloadPending;

	private static Exception lastError;

	/** スクリーンの幅 */
	public static int screenWidth;

	/** スクリーンの高さ */
	public static int screenHeight;

	/** スケール */
	public static int scale;
	/**
	 * Top-left of a centered 120x120 area, set once in the constructor.
	 */
	public static int offsetX,offsetY;

	/** このアプリケーションのMIDlet */
	private static MIDlet midlet;
	
	/** 再描画フラグ */
	private static boolean redrawFlag;
	
	/**
	 * Indexed by keyCode - 1, for codes 1 to 12. Key 1 gives up (12), 2 left (13), 5 right (14),
	 * 6 down (15), 8 fire (16). The same numbers come from the game actions in mapKeyCode.
	 */
	private final int[] numKeyActions = {
		12, 13, -1, -1, 14, 15, -1, 16, -1, -1, -1, -1,
	};
	
	/**
	 * Indexed by keyCode - '#': '#' gives 11, '*' gives 10, '0' to '9' give 0 to 9, and the other
	 * characters in that range give -1.
	 */
	private final int[] keyCodeActions = {
			11,  -1,  -1,  -1,  -1,  -1,  -1,  10,  -1,  -1,  -1,  -1,  -1,   0,
			 1,   2,   3,   4,   5,   6,   7,   8,   9,	
	};
	
	/** Initialize 状態フェーズ */
	private static int initPhase; 
	
	/** イベントキュー */
	private volatile int[] eventQueue;

	/** イベントキューポインタ */
	private volatile int queueHead, queueTail;

	/** キー押下状態 */
	private volatile int keyState;
	
	/** ソフトキー定義 */
	private static volatile Command leftCommand;
	private static volatile Command rightCommand;
	
	private static boolean initialized;

	/*
	 * 画面が隠れたときの処理
	 */
	public void hideNotify() {
		// Runs only while state is 0 and then sets state to 1, so a second hide before the screen
		// resets state does nothing; the clock and current soft keys are saved to Screen before
		// sound stops and the labels are blanked.
		if(currentScreen.state == 0) {
			currentScreen.savedClock = Screen.clock;
			currentScreen.setState(9);
			currentScreen.state = 1;
			Screen.softKeyLeft = GameCanvas.leftCommand;
			Screen.softKeyRight = GameCanvas.rightCommand;
			SoundPlayer.stop(0, true);
			setSoftKeys(blankCommand, blankCommand);
		}
	}

	public void vibrate(int millis) {
		// Vibrates only while vibration is enabled, and a failing vibrate call is ignored.
		if(Screen.vibrateDisabled == 0) {
			try {
				display.vibrate(millis);
			} catch(Exception e) {
				// do nothing
			}
		}
	}
	
	public GameCanvas(MIDlet midlet) {
		GameCanvas.midlet = midlet;
		started = 0;
		initPhase = 2;
		initialized = false;
		display = Display.getDisplay(GameCanvas.midlet);
		scale = 1;
		this.setFullScreenMode(true);
	
		try{
			splashImage = Image.createImage("/splash_1_2.png");
			loadingBackground = Image.createImage("/100logo.png");
			loadingLogo = Image.createImage("/g-modeRogo.png");
		} catch(Exception e) {
			System.out.println("load map error!");
		}
		
	
		// キューの生成
		eventQueue = new int[32];

		screenWidth = getWidth();
		screenHeight = getHeight();

		offsetX = 0;
		offsetY = 0;

		// For example a 240-wide screen gives offsetX = (240 - 120) / 2 = 60; screens 120 or
		// smaller keep offset 0.
		if((screenWidth - 120) > 0) {
			offsetX =(screenWidth - 120) / 2;
		}
		if((screenHeight - 120) > 0) {
			offsetY =(screenHeight - 120) / 2;
		}

		screens = new Screen[2];
		currentScreenId = -1;
		prevScreenId = -1;
	}

	/**
	 * 画面描画
	 */
	public final void paint(Graphics g) {
		if (started==0)
			return;

		// After an error the screen is no longer painted.
		if(gameState == -2) {
			return;
		}

		try {
			currentScreen.paint(g);
			drawSoftKeys(g);
		
		} catch(Exception e) {
			// Setting -2 here also ends the runScreen loop, which then returns -2 to run.
			lastError = e;
			gameState = -2;
		}
	}

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}
	
	/**
	 * 240x320画面下部にソフトキーのラベルを描画する
	 */
	void drawSoftKeys(Graphics g) {
		g.setFont(font);
		
		// The strip is laid out for a 240x320 display regardless of screenWidth and screenHeight:
		// a band from y 285 with labels at y 290.
		int w = 240;
		int h = 320;
		
		g.setClip(0, 285, w, 40);
		g.setColor(0xA7B3A0);
		g.fillRect(0, 285, w, 40);
	
		g.setColor(0x000000);
		
		int top = h - 30;
		if(softKeys[0] != null) {
			g.drawString(softKeys[0].getLabel(), 2, top, Graphics.LEFT | Graphics.TOP);
		}
		if(softKeys[1] != null) {
			g.drawString(softKeys[1].getLabel(), w - 10, top, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * ソフトキーの設定
	 *
	 * @param leftSoftKey		左ソフトキー
	 * @param rightSoftKey		右ソフトキー
	 */
	public static void setSoftKeys(Command leftSoftKey, Command rightSoftKey) {
		softKeys[0] = leftSoftKey;
		softKeys[1] = rightSoftKey;
		leftCommand = leftSoftKey;
		rightCommand = rightSoftKey;
	}

	/**
	 * ソフトキーの設定（左）
	 *
	 * @param leftSoftKey		左ソフトキー
	 */
	public final synchronized void setLeftSoftKey(Command leftSoftKey) {
		setSoftKeys(leftSoftKey, rightCommand);
	}

	/**
	 * キューからイベントを1つ取り出す
	 *
	 * @return イベント(無い場合は-1)
	 */
	public final int pollEvent() {
		// The queue and keyState are guarded by the canvas, the lock the key handlers hold.
		synchronized (this) {
			// Equal indices mean the queue is empty.
			if (queueHead == queueTail) {
				return -1;
			} else {
				final int r = eventQueue[queueHead];
				queueHead = (queueHead + 1) & 31;
				return r;
			}
		}
	}

	public final void clearEvents() {
		synchronized (this) {
			queueHead = queueTail;
			keyState = 0;
		}
	}

	/**
	 * イベントをキューにエンキューする
	 *
	 * @param e	イベント
	 */
	private void enqueueEvent(int e) {
		// The enqueue is not locked itself; every caller is a synchronized key or command handler.
		final int head = queueHead & 31;
		// キューが満杯に近い場合はイベントを捨てる
		if (((queueTail - head) & 31) < 30) {
			eventQueue[queueTail] = e;
			queueTail = (queueTail + 1) & 31;
		}
	}

	/**
	 * キー入力を取得する
	 *
	 * @return デバイス毎に定義されるキー入力(無い場合は-1)
	 */
	public final int consumeKeyState() {
		// Returns -1 until a screen is attached.
		int r = -1;
		if(currentScreen != null) {
			synchronized(this) {
				r = keyState;
				// ソフトキー(17:左, 18:右)の押下状態を解除
				keyState &= ~(1 << 17);
				// Soft keys arrive as commands with no release call, so their bits are cleared
				// after one read; other bits stay set until keyReleased.
				keyState &= ~(1 << 18);
			}
		}
		return r;
	}

	/* (非 Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final synchronized void commandAction(Command com, Displayable screen) {
		if (com == leftCommand) {
			enqueueEvent(17);
			keyState |= (1 << 17);
		} else if (com == rightCommand) {
			enqueueEvent(18);
			keyState |= (1 << 18);
		}
	}

	/* (非 Javadoc)
	 * @see javax.microedition.lcdui.Displayable#keyPressed(int)
	 */
	public final synchronized void keyPressed(int keyCode) {
		final int keyEvent = mapKeyCode(keyCode);
		if (keyEvent != -1) {
			enqueueEvent(keyEvent);
			// Each event number from 0 to 18 owns one bit of keyState, so several keys can be held
			// at once.
			keyState |= (1 << keyEvent);
		}
	}


	/* (非 Javadoc)
	 * @see javax.microedition.lcdui.Displayable#keyReleased(int)
	 */
	public final synchronized void keyReleased(int keyCode) {
		final int keyEvent = mapKeyCode(keyCode);
		if (keyEvent != -1) {
			keyState &= ~(1 << keyEvent);
		}
	}

	/**
	 * keyCodeからキーイベントタイプを取得
	 *
	 * @param keyCode
	 * @return キーイベントタイプ(該当なしは-1)
	 */
	private int mapKeyCode(int keyCode) {
		int gameAction;

		// 右ソフトキー
		if(keyCode == -7) {
			return 18;
		}

		// 左ソフトキー
		if(keyCode == -6) {
			return 17;
		}

		if(keyCode >= 1 && keyCode <= 12) {
			return numKeyActions[keyCode - 1];
		}

		// 文字コードで届くキー
		if(keyCode >= '#' && keyCode <= '9') {
			return keyCodeActions[keyCode - '#'];
		}

		// ゲームアクション
		gameAction = getGameAction(keyCode);
		if(Canvas.FIRE == gameAction) {
			return 16;
		} else if(Canvas.UP == gameAction) {
			return 12;
		} else if(Canvas.DOWN == gameAction) {
			return 15;
		} else if(Canvas.LEFT == gameAction) {
			return 13;
		} else if(Canvas.RIGHT == gameAction) {
			return 14;
		}

		return -1;
	}

	/**
	 * 指定番号の画面に切り替える
	 *
	 * @param nextScreenId				次の画面番号
	 */
	public final void switchScreen(int nextScreenId) {
		// attach is given prevScreenId as the slot, not nextScreenId.
		currentScreen = screens[nextScreenId];
		currentScreen.attach(this, prevScreenId);
	}

	/**
	 * 指定番号に新しい画面を割り当てる
	 *
	 * @param screen		新しい画面
	 * @param id			画面番号
	 */
	public final void registerScreen(Screen screen, int id) {
		// Any screen already in the slot is disposed first.
		unloadScreen(id);
		screens[id] = screen;
	}

	/**
	 * 指定番号の画面を解放する
	 *
	 */
	private synchronized void unloadScreen(int id) {
		// Empty slots are skipped; System.gc runs only after a screen was released.
		if (screens[id] != null) {
			screens[id].dispose();
			screens[id] = null;
			System.gc();
		}
	}

	/**
	 * 描画スレッドを構築
	 */
	public final void run() {
		// paint returns at once during these repaints because started is still 0.
		for (int i = 0; i < 5; i++) {
			repaintNow();
		}
		started = 1;
		currentScreenId = 0;
		reloadPending = false;
	
		for (;;) {
				if (reloadPending) {
					unloadScreen(prevScreenId);
					reloadPending = false;
				}
				// A pending screen replaces whatever occupies the current slot before the switch.
				if (nextScreen != null) {
					registerScreen(nextScreen, currentScreenId);
					nextScreen = null;
				}
	
				// Reattaches the screen each pass, so a screen whose loop ends is started again.
				switchScreen(currentScreenId);
	
				// -2 shows the error alert, which never returns. Any other result except MIN_VALUE
				// runs currentScreenId again.
				final int result = runScreen();
					if (result == -2) {
						setSoftKeys(null, null);
						currentScreen.handleError(lastError);
						showErrorAlert(lastError);
					} else if (result == Integer.MIN_VALUE) {
						/* 終了 */
						midlet.notifyDestroyed();
						// Spins after notifyDestroyed so the thread does no further game work.
						while (true) {
							Thread.yield();
						}
				}
		}
	}

	/**
	 * 各画面のメインループ
	 *
	 * @return	次の状態を示す値
	 */
	private int runScreen() {
		long lastTime = 0;
		long sleepTime = 0;

		try {
			// Clearing first keeps input from before start out of the new screen's queue.
			clearEvents();
			currentScreen.start();

			gameState = 1;
			// The loop ends only when gameState leaves 1; in this class that happens through the
			// -2 set on an exception here or in paint.
			while (gameState == 1) {
				final long t = System.currentTimeMillis();
				currentScreen.update();

				// 1フレーム80ms
				sleepTime = (t + 80) - System.currentTimeMillis();

				if(sleepTime > 0 && sleepTime <= 80)
					Thread.sleep(sleepTime);
			}
		}
		catch(Exception e)
		{
			lastError = e;
			gameState = -2;
		}
		return gameState;
	}

	/**
	 * エラーメッセージを表示し続ける
	 *
	 * @param e 発生したエラー
	 */
	public static final void showErrorAlert(Exception e) {
		String msg = "エラーが発生しました\nezplusを\n終了してください";
		Alert alert = new Alert("エラー発生", msg, null, AlertType.ERROR);
		alert.setTimeout(Integer.MAX_VALUE);
		Display d = Display.getDisplay(midlet);
		d.setCurrent(alert);

		// Never returns; when resume sets redrawFlag the alert is set as current again.
		for(;;) {
			if(redrawFlag) {
				redrawFlag = false;
				d.setCurrent(alert);
			}
		}
	}

	public final void resume() {
		// Lets the error loop in showErrorAlert show the alert again after a pause.
		redrawFlag = true;
		clearEvents();
	}
	
	public final void pause() {
		// Pausing does the same work as hiding the canvas.
		this.hideNotify();
	}
	
	/**
	 * @param redrawFlag
	 *            redrawFlag
	 */
	public final void setRedrawFlag(boolean redrawFlag) {
		GameCanvas.redrawFlag = redrawFlag;
	}

	/**
	 * @return redrawFlag
	 */
	public final boolean getRedrawFlag() {
		return redrawFlag;
	}
}
