/*
 * Runs a frame-driven tile platform game on a MIDP canvas: update() reads input and advances the
 * screen chosen by the state number in clock, and paint() draws that same screen, so the two
 * switches must list the same states. Menu screens (title, main menu, stage select, options,
 * records, help, pause menu) move between states through setState and leave values such as cursor,
 * prevCursor and returnState for the next screen. A stage runs through loading, the gameplay loop,
 * goal, time-up and result screens. Movement, collision and the camera share static fields: the
 * fixed-point position, the packed tileMap and the flags inAir, isMoving, isFalling and inPit.
 * Settings and per-world progress persist in three RecordStore records, and all drawing uses
 * logical units doubled onto a centred 224 by 240 area.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Almost every field is static and written by many methods, so screens hand data to each other by
 * leaving values behind; cursor, subState, selectedStage and character are examples.
 */
public class GameScreen extends Screen implements GameConfig {
	/**
	 * Frames left to show the splash picture before the images load; it starts at 100 and
	 * updateLoading counts it down to below 0.
	 */
	int loadCounter;
	/**
	 * While true, the title, main menu and pause menu answer only code 17 (quit) or code 18 (stay)
	 * and draw the exit dialog on top.
	 */
	boolean exitPrompt;
	kaeruten owner;
	Image backlightImage, challengeImage, continueImage, exitImage, getRingImage,
			helpImage, modeImage, offImage, onImage, optionImage, playerImage,
			recordImage, soundImage, stageImage, titleImage, vibrationImage,
			volumeImage, startImage, getImage, aOneImage, characterImage,
			newImage, goodJobImage, clearImage, selectHelpImage, loadingImage,
			manuImage, optionTitleImage, recordTitleImage, selectTitleImage,
			clearTitleImage, goalImage, timeUpImage, hurryUpImage,
			gameOverImage;
	private static Random random = new Random();
	private static int loadStep = 0;
	/**
	 * Divisor for the loading bar width in drawLoadBar; loadStep counts the images read so far.
	 */
	private static int loadTotal = 55;
	/**
	 * State that the options and help screens go back to: 12 when they were opened from the main
	 * menu, 55 when opened from the pause menu.
	 */
	private static int returnState = 0;
	/**
	 * [0] is a frame counter (0 means idle) and [1], [2] are the column and row of the spring cell
	 * last used. updateGameplay runs the counter from 1 to 6, and drawGameplay shows the effect on
	 * odd counts.
	 */
	private static int[] springAnim = new int[3];
	/**
	 * Best coin count per stage in mode 1; -1 marks a stage never cleared, which the screens show
	 * as "---".
	 */
	private static int[] stageScores = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Per character, the number of stages cleared in mode 0; the records screen uses it directly
	 * as an index into levelNames.
	 */
	private static int[] clearedStages = { 0, 0, 0, 0 };
	/**
	 * Highest stage index the mode 1 stage picker allows; it also sets how many record pages exist
	 * (maxStageIndex / 3 + 1).
	 */
	private static int maxStageIndex = 0;
	/**
	 * Gameplay frames since the stage started; the time limit and the gauge both derive from 80 *
	 * elapsedTicks / 1000.
	 */
	private static int elapsedTicks;
	private static int animPhase = 0;
	private static int selectedStage = 0;
	/**
	 * 1 or 2. It picks the map file prefix, the record id (world + 1), the world-dependent tile
	 * images and the row of GameConfig.thresholds.
	 */
	private static int world = 1;
	private static boolean showMarker = false;
	private static int markerY;
	private static int lastState;
	/**
	 * Step counter reused by many screens and sequences; each transition sets it as the next
	 * screen needs, e.g. 11 before state 50 so a respawn skips the map reload.
	 */
	private static int subState;
	private static int loadPercent;
	private static int introPhase;
	private static boolean needRedraw;
	private static Font smallFont;
	private static int cursorWidth;
	private static int fontHeight;
	private static int screenOffsetX;
	private static int screenOffsetY;
	private static int stageCoins = 0;
	private static int coinCount = 0;
	/**
	 * 20 slots of [column, row, counter] for collected coins. Counter 1 means just taken (drawMap
	 * covers the tile), counts 2 and 3 show the sparkle, and reaching 4 frees the slot. With every
	 * slot busy the coin still counts but gets no animation.
	 */
	private static int[][] pickupAnims = new int[20][3];
	private static int cursor = 0;
	/**
	 * Cursor of the screen that opened a sub-screen, restored when the sub-screen is left with
	 * code 18.
	 */
	private static int prevCursor = 0;
	private static boolean warnPlayed = false;
	/**
	 * 0 means on. The options screen flips it with (byte)~, so off is -1, and it is saved and read
	 * back as a signed byte.
	 */
	private static int soundOn = 0;
	private static int vibrationOn = 0;
	/**
	 * 0 plays stages in sequence from stage 0; 1 plays one chosen stage and keeps its best coin
	 * count in stageScores.
	 */
	private static int selectedMode = 0;
	/**
	 * Soft-key commands are handed out in pairs through GameCanvas.setSoftKeys; the same pair is
	 * set again whenever a screen returns to a previous one.
	 */
	private static final Command homeCommand = new Command("\u9996\u9875", Command.SCREEN, 1);
	private static final Command backCommand = new Command("\u8fd4\u56de", Command.SCREEN, 1);
	private static final Command yesCommand = new Command("\u662f", Command.SCREEN, 1);
	private static final Command noCommand = new Command("\u5426", Command.SCREEN, 1);
	private static final Command okCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
	private static final Command exitCommand = new Command("\u9000\u51fa", Command.SCREEN, 1);
	private static final Command halfwidthCommand = new Command("\uff80\uff72\uff84\uff99", Command.SCREEN, 1);
	private static final Command returnCommand = new Command("\u623b\u308b", Command.SCREEN, 1);
	private static final Command menuCommand = new Command("\u83dc\u5355", Command.SCREEN, 1);
	private static final Command blankCommand = new Command("  ", Command.SCREEN, 1);
	/**
	 * inAir hands vertical motion to updateVerticalMove, isMoving hands the frame to
	 * updateKnockback, and isFalling swaps walking for updateSpring's air control; several exits
	 * reset all six flags together so the next stage starts in a neutral state.
	 */
	private static boolean inAir = false;
	private static boolean airJumpReady = false;
	private static boolean knockedBack = false;
	private static boolean isMoving = false;
	private static boolean isFalling = false;
	private static boolean inPit = false;
	private static int bumpTimer = 0;
	/**
	 * Screen x, in logical pixels, at which updateCamera tries to keep the player: 52 facing
	 * right, 76 facing left, or 64 - 3 * stepX while walking.
	 */
	private static int cameraTargetX = 64;
	/**
	 * The view keeps the player this many pixels below its top edge; once the player is within
	 * cameraMarginY of the map bottom, the view stops at the bottom instead.
	 */
	private static int cameraBiasY = 70;
	private static int cameraMarginY = 50;
	/**
	 * Pixel position shifted left by 8. Every move is written as (pos >> 8) + d << 8, so the low 8
	 * bits stay zero; 5 pixels is stored as 1280.
	 */
	private static int posX;
	private static int posY;
	private static int moveSpeed = 4;
	/**
	 * Vertical step in pixels for the next frame. 9 is stored on landing and never reached by the
	 * increments, and 0 is the apex of a jump.
	 */
	private static int velocityY = 9;
	/**
	 * Pixels moved this frame; updateCamera adds stepX to scrollX so the view keeps pace before
	 * its easing step.
	 */
	private static int stepX;
	private static int stepY;
	/**
	 * Position inside the current 16-pixel cell, 0..15, used to find the surface height on slope
	 * tiles.
	 */
	private static int tileCol;
	private static int tileRow;
	private static int facingLeft = 0;
	private static int character = 0;
	private static int shownCharacter = 0;
	/**
	 * Highest unlocked character, 0..3; characters are unlocked in updateGoalAnim and
	 * updateStageResult.
	 */
	private static int maxCharacter = 0;
	/**
	 * Spare lives, drawn as one digit in the HUD, so the coin bonus stops at 9.
	 */
	private static int lives = 3;
	/**
	 * Player position inside the view in logical pixels; screenY includes the 8-pixel downward
	 * offset of the map.
	 */
	private static int screenX = cameraTargetX;
	private static int screenY = 120 - cameraBiasY + 8;
	private static int scrollDelta = 0;
	private static int unusedValue = 0;
	private static boolean cameraMoving = false;
	private static int frameCount = 0;
	/**
	 * Shift applied to frameCount to get animBit: 2 toggles every 4 frames, 1 every 2 frames, 0
	 * every frame.
	 */
	private static int animSpeed = 2;
	private static int animBit = 0;
	/**
	 * Frames the current kick has run; updateKnockback ends the kick once actionTimer exceeds
	 * actionLimit.
	 */
	private static int actionTimer = 0;
	private static int actionLimit = 5;
	/**
	 * Per-frame displacement of the current kick in pixels; negative kickX goes left and negative
	 * kickY goes up.
	 */
	private static int kickX = 0;
	private static int kickY = 0;
	/**
	 * Spring cell last used, or -1. A spring does not fire again while the player is still on that
	 * cell, which stops a spring from re-launching every frame.
	 */
	private static int lastTileX = -1;
	private static int lastTileY = -1;
	private static int speedBoost = 0;
	/**
	 * 20 slots of [x, y, counter] in map pixels; counters run 1 to 10, frames are drawn for 3 to
	 * 7, and the slot frees at 11.
	 */
	private static int[][] particleAnims = new int[20][3];
	private static int[] dustAnim = new int[3];
	private static int hitResult = 0;
	/**
	 * Scratch value written by every tile lookup, including those inside tileCollision and
	 * drawMap, so it never survives a call to another method.
	 */
	private static int tileCode;
	/**
	 * Position at the start of this frame's movement. resolveTileOverlap restores it when the
	 * player ends inside a wall, and checkTileInteractions reads it on the next frame.
	 */
	private static int targetX;
	private static int targetY;
	private static int prevFacing;
	/**
	 * Offsets of the four corner probes of the player's body used by resolveTileOverlap: left and
	 * right at the top row and 15 pixels down.
	 */
	private static int[] dirX = { -4, 4, -4, 4 };
	private static int[] dirY = { 0, 0, 15, 15 };
	private static int pitTileX;
	private static int pitTileY;
	/**
	 * 256 by 256 backdrop buffer filled with tile 0 by drawTitleBackground; menu screens and
	 * drawMap only copy it, so the title screen must have been painted first.
	 */
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	static SoundPlayer sound = new SoundPlayer();
	private static int introTicks;
	/**
	 * Dust puff frames packed as in drawGameplay: source column in bits 12-15, source row in bits
	 * 8-11, width - 1 in bits 4-7 and height - 1 in bits 0-3, all in 8-pixel cells.
	 */
	private static final int[] spriteFrames = { 0, 4096, 8209 };
	private static int bounceDir;
	private static int targetScrollX;
	private static int scrollVelocity;
	private static boolean hasNewBest = false;
	/**
	 * Character just unlocked, or 0; it switches the result and ending screens to their unlock
	 * layout.
	 */
	private static int unlockedCharacter = 0;
	/**
	 * Vertical shift, in logical pixels, that moves result text up to make room for the unlock or
	 * new-record banners.
	 */
	private static int textOffsetY = 0;
	private static int savedSpeed;
	/**
	 * Offset of the rising figure in the pit sequence: bobX sways between -5 and 5, bobY grows by
	 * 3 per frame.
	 */
	private static int bobX;
	private static int bobY;
	private static int bobDir = 1;
	private static boolean showGameOver = false;
	/**
	 * Half width of the player's collision box in pixels; probes and wall snaps use posX plus or
	 * minus this value.
	 */
	private static int wallMargin = 4;
	private static InputStream mapStream = null;
	private static int unusedCounter = 0;
	/**
	 * Byte indexes splitting the packed map into four parts that loadStageChunk reads in separate
	 * frames.
	 */
	private static int quarter1End;
	private static int quarter2End;
	private static int quarter3End;
	private static int quarter4End;
	private static int loadingStage;
	// two 4-bit tile codes per byte, even cells in the high nibble
	private static byte[] tileMap = new byte[2048];
	/**
	 * Untouched copy of the loaded map. updateStageLoad copies it back over tileMap before every
	 * start and respawn, so coins taken during a failed attempt reappear.
	 */
	private static byte[] tileMapCopy = new byte[2048];
	/**
	 * Map size in 16-pixel cells; mapWidth * mapHeight must not exceed 4096, the capacity of the
	 * packed arrays.
	 */
	private static int mapWidth;
	private static int mapHeight;
	private static int pixelWidth;
	private static int pixelHeight;
	private static int maxScrollX;
	private static int maxScrollY;
	private static int visibleTileX;
	private static int visibleTileY;
	/**
	 * Top-left of the view in map pixels. The view is 112 pixels wide, so scrollX stays between 0
	 * and pixelWidth - 112.
	 */
	private static int scrollX;
	private static int scrollY;
	/**
	 * Index 0 is the start cell and index 1 the goal cell; reaching the goal cell starts state 52.
	 */
	private static short[] startTileX = new short[2];
	private static short[] startTileY = new short[2];
	/**
	 * Images read from image.jah: tile images by tileImageIndex, characters at 28..35, an effects
	 * sheet at 36 and the bitmap font at 37.
	 */
	private static Image[] tileImages = new Image[39];
	/**
	 * Frames left for the screen flash driven by updateVibration; only counted down while
	 * vibration is enabled.
	 */
	private static int flashTimer = 0;
	/**
	 * keyState is the bitmask of held keys, keyAction the code of a new key event this frame (-1
	 * if none), and keyPressed the event or a repeated held key.
	 */
	private static int keyState;
	private static int keyAction;
	private static int keyPressed;
	private static int keyHeldTicks = 0;
	private static int prevKeyState = 0;

	/**
	 * Draws in raw canvas pixels rather than through the doubling helpers, so the dialog stays at
	 * the same place whatever screenOffsetX is.
	 */
	public void drawExitDialog(Graphics g) {
		g.setColor(0);
		g.fillRect(38, 210, 164, 28);
		g.setColor(255, 255, 255);
		g.drawRect(38, 210, 164, 28);
		g.setColor(255, 0, 0);
		g.drawString("是否退出游戏？", 41, 213, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * destroyApp runs before the platform is told the MIDlet has ended.
	 */
	public void exitGame() {
		owner.destroyApp(false);
		owner.notifyDestroyed();
	}

	/**
	 * Loads every menu picture up front. The first failing resource ends the try block, so that
	 * image and all later ones stay null, and the error is only printed.
	 */
	public GameScreen(kaeruten midlet) {
		loadCounter = 100;
		exitPrompt = false;
		owner = null;
		backlightImage = null;
		challengeImage = null;
		continueImage = null;
		exitImage = null;
		getRingImage = null;
		helpImage = null;
		modeImage = null;
		offImage = null;
		onImage = null;
		optionImage = null;
		playerImage = null;
		recordImage = null;
		soundImage = null;
		stageImage = null;
		titleImage = null;
		vibrationImage = null;
		volumeImage = null;
		startImage = null;
		getImage = null;
		aOneImage = null;
		characterImage = null;
		newImage = null;
		goodJobImage = null;
		clearImage = null;
		selectHelpImage = null;
		loadingImage = null;
		manuImage = null;
		optionTitleImage = null;
		recordTitleImage = null;
		selectTitleImage = null;
		clearTitleImage = null;
		goalImage = null;
		timeUpImage = null;
		hurryUpImage = null;
		gameOverImage = null;
		// owner is only set here, after the field resets above, and exitGame depends on it.
		owner = midlet;
		try {
			backlightImage = Image.createImage("/backlight.png");
			challengeImage = Image.createImage("/challenge.png");
			continueImage = Image.createImage("/continue.png");
			exitImage = Image.createImage("/exit.png");
			getRingImage = Image.createImage("/getRing.png");
			helpImage = Image.createImage("/help.png");
			modeImage = Image.createImage("/mode.png");
			offImage = Image.createImage("/off.png");
			onImage = Image.createImage("/on.png");
			optionImage = Image.createImage("/opition.png");
			playerImage = Image.createImage("/player.png");
			recordImage = Image.createImage("/recoad.png");
			soundImage = Image.createImage("/sound.png");
			stageImage = Image.createImage("/stage.png");
			titleImage = Image.createImage("/title1.png");
			vibrationImage = Image.createImage("/vibration.png");
			volumeImage = Image.createImage("/vol.png");
			startImage = Image.createImage("/start.png");
			newImage = Image.createImage("/new1.png");
			goodJobImage = Image.createImage("/goodJob.png");
			aOneImage = Image.createImage("/Aone.png");
			characterImage = Image.createImage("/juese.png");
			getImage = Image.createImage("/get.png");
			clearImage = Image.createImage("/Clear.png");
			selectHelpImage = Image.createImage("/Shelp.png");
			loadingImage = Image.createImage("/Sloading.png");
			manuImage = Image.createImage("/Smanu.png");
			optionTitleImage = Image.createImage("/Soption.png");
			recordTitleImage = Image.createImage("/Srecord.png");
			selectTitleImage = Image.createImage("/SSelect.png");
			clearTitleImage = Image.createImage("/Sclear.png");
			goalImage = Image.createImage("/Goal.png");
			timeUpImage = Image.createImage("/timeUp.png");
			hurryUpImage = Image.createImage("/hurryUp.png");
			gameOverImage = Image.createImage("/gameover.png");
		} catch (Exception exception) {
			System.out.println(exception + "load map error!");
		}
	}

	public void handleError(Exception exception) {
	}

	/**
	 * Must run before the first update or paint: it measures the font, centres the 224 by 240 area
	 * (logical 112 by 120 doubled) and creates the backdrop buffer. A 240-pixel-wide canvas gives
	 * screenOffsetX = 8.
	 */
	public void start() {
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		fontHeight = smallFont.getHeight();
		cursorWidth = smallFont.stringWidth("■");
		screenOffsetX = (canvas.getWidth() - 224) / 2;
		screenOffsetY = (canvas.getHeight() - 240) / 2;
		offscreenImage = Image.createImage(256, 256);
		offscreenGraphics = offscreenImage.getGraphics();
		needRedraw = true;
		subState = 0;
		setState(10);
	}

	public void update() {
		// Channel 0 restarts the in-game tune whenever sound is on and nothing is playing, except
		// on the press-start, loading and title screens, which handle the title tune themselves.
		if (clock != 11 && soundOn == 0 && clock != 10 && clock != 9
				&& !SoundPlayer.isPlaying(0, true)) {
			sound.load(0, "/sound/bgm2.mid", true);
			SoundPlayer.play(0, 0, true);
		}

		// A redraw request from the canvas forces the next paint to refill the whole canvas
		// background, not only the centred area.
		if (canvas.getRedrawFlag()) {
			canvas.setRedrawFlag(false);
			needRedraw = true;
		}

		switch (clock) {
		case 9:
			updatePressStart();
			break;
		case 10:
			updateLoading();
			break;
		case 11:
			updateTitle();
			break;
		case 12:
			updateMainMenu();
			break;
		case 20:
			updateStageSelect();
			break;
		case 21:
			updateScoreList();
			break;
		case 22:
			updateOptions();
			break;
		case 23:
			updateInfoPages();
			break;
		case 50:
			updateStageLoad();
			break;
		case 51:
			updateGameplay();
			break;
		case 52:
			updateGoalAnim();
			break;
		case 53:
			updateTimeUp();
			break;
		case 54:
			updateStageResult();
			break;
		case 55:
			updateGameMenu();
			break;
		case 56:
			updateEnding();
			break;
		default:
			break;
		}
		// Runs after the screen update, so a flashTimer set during this frame's logic takes effect
		// in the same frame.
		updateVibration();
		if (vibrationOn == 0) {
			ColorSupport.setColorFlag(true);
		}
		requestRedraw();
	}

	public void requestRedraw() {
		canvas.repaintNow();
	}

	public void paint(Graphics g) {
		// The full background is drawn only when flagged; normal frames only redraw inside the
		// centred area.
		if (needRedraw) {
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			drawBackground(g);
		}
		g.setClip(screenOffsetX, screenOffsetY, 224, 240);
		g.setFont(smallFont);
		// States 51, 52 and 53 share drawGameplay, which tests clock itself to draw the goal and
		// time-up overlays.
		switch (clock) {
		case 9:
			drawPressStart(g);
			break;
		case 10:
			drawLoadBar(g);
			break;
		case 11:
			drawTitleMenu(g);
			break;
		case 12:
			drawMainMenu(g);
			break;
		case 20:
			drawStageSelect(g);
			break;
		case 21:
			drawScoreList(g);
			break;
		case 22:
			drawOptions(g);
			break;
		case 23:
			drawInfoPages(g);
			break;
		case 50:
			drawStageLoad(g);
			break;
		case 51:
		case 52:
		case 53:
			drawGameplay(g);
			break;
		case 54:
			drawStageResult(g);
			break;
		case 55:
			drawGameMenu(g);
			break;
		case 56:
			drawEnding(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses raw canvas coordinates and a 240 by 320 fill, not the doubled helpers.
	 */
	private void drawPressStart(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0, 0, 0);
		g.drawString("按确定键继续！", 50, 100, Graphics.TOP | Graphics.LEFT);
	}

	private void updatePressStart() {
		readKeys(0, 0);
		// Any of the confirm codes 16, 5 or 17 returns to the state saved in savedClock with the
		// soft keys held in softKeyLeft and softKeyRight.
		if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
			GameCanvas.setSoftKeys(softKeyLeft, softKeyRight);
			setState(savedClock);
			state = 0;
		}
	}

	/**
	 * Resets loadPercent and introPhase, which the loading screen expects to start at 0; subState
	 * is left to the caller.
	 */
	public void setState(int newState) {
		lastState = newState;
		clock = newState;
		loadPercent = 0;
		introPhase = 0;
	}

	private void drawBackground(Graphics g) {
		needRedraw = false;
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Fills the canvas with one colour and adds a 16-pixel square in every 32-pixel cell,
		// giving a checker pattern around the centred area.
		drawTileColor(g, 10990496);
		g.fillRect(0, 0, width, height);
		drawTileColor(g, 11647915);
		for (int x = 0; x < width; x += 32) {
			for (int y = 0; y < height; y += 32)
				g.fillRect(x, y, 16, 16);
		}

		for (int x = 16; x < width; x += 32) {
			for (int y = 16; y < height; y += 32)
				;
		}

	}

	private void updateLoading() { // 加载图片
		// Once the splash countdown is spent, all 39 images are loaded in this one call; until
		// then each frame only counts down and repaints the splash.
		if (loadCounter < 0) {
			byte[] buffer = new byte[4096];
			loadStep = 0;
			requestRedraw();
			ColorSupport.setColorFlag(true);
			try {
				InputStream stream = getClass().getResourceAsStream(
						"image.jah");
				// Images are read from one stream in order, so the index of each image is its
				// position in image.jah; a repaint after each lets the bar grow.
				for (int i = 0; i < 39; i++) {
					tileImages[i] = readImage(stream, buffer);
					loadStep++;
					requestRedraw();
				}

				stream.close();
				ColorSupport.setColorFlag(true);
			} catch (IOException e) {
			}

			// Record 1 brings back the settings before the colour flag is set from vibrationOn;
			// record 2 brings back world 1 progress for the title screen.
			loadRecord(1);
			if (vibrationOn == 0) {
				ColorSupport.setColorFlag(true);
			} else {
				ColorSupport.setColorFlag(false);
			}
			canvas.clearEvents();
			canvas.setLeftSoftKey(blankCommand);
			cursor = 0;
			world = 1;
			loadRecord(world + 1);
			setState(11);
			if (soundOn == 0) {
				sound.load(0, "/sound/title.mid", true);
				SoundPlayer.play(0, 1, true);
			}
			GameCanvas.setSoftKeys(okCommand, exitCommand);
			System.gc();

		} else {
			loadCounter--;
			requestRedraw();
		}
	}

	private void updateTitle() { // 静态标题画面
		// First frame only: starts the character parade off-screen at x -40 with character 0.
		if (subState == 0) {
			shownCharacter = 0;
			screenX = -40;
			subState++;
			playEffect(4358);
			animSpeed = 2;
		} else {
			readKeys(0, 0);
			if (!exitPrompt) {
				if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
					prevCursor = 0;
					cursor = 0;
					subState = 0;
					GameCanvas.setSoftKeys(okCommand, backCommand);
					setState(12);
					playEffect(12557);
					playEffect(4098);
				}
				// Codes 12 or 2 move the cursor back and 15 or 8 forward over two entries; cursor
				// 0 is world 1 and cursor 1 world 2, and that world's record is loaded at once.
				if (keyAction == 12 || keyAction == 2) {
					cursor--;
					if (cursor < 0) {
						cursor = 1;
						world = 2;
					} else {
						world = 1;
					}
					loadRecord(world + 1);
					playEffect(12559);
				}
				if (keyAction == 15 || keyAction == 8) {
					cursor++;
					if (cursor > 1) {
						cursor = 0;
						world = 1;
					} else {
						world = 2;
					}
					loadRecord(world + 1);
					playEffect(12559);
				}
				if (keyAction == 18) {
					System.out.println("ttttttttttttttt");
					exitPrompt = true;
					GameCanvas.setSoftKeys(yesCommand, noCommand);
				}
			} else {
				if (keyAction == 17) {
					System.out.println("ttttttttttttttt");
					exitGame();
				}

				if (keyAction == 18) {
					System.out.println("ttttttttttttttt");

					exitPrompt = false;
					GameCanvas.setSoftKeys(okCommand, exitCommand);

				}

			}
			// Character parade: screenX walks 4 pixels per frame from -40 to beyond 152, then the
			// next unlocked character enters, wrapping after maxCharacter.
			animPhase++;
			if (animPhase > 4) {
				animPhase = 0;
			}
			frameCount++;
			// animBit picks between two leg frames, flipping every 2^animSpeed frames.
			animBit = (frameCount >> animSpeed) & 1;
			facingLeft = 0;
			screenX += 4;
			if (screenX > 152) {
				screenX = -40;
				shownCharacter++;
				if (shownCharacter > maxCharacter) {
					shownCharacter = 0;
				}
			}
		}

	}

	private void drawTitleMenu(Graphics g) {
		// Nothing is drawn until updateTitle has run its setup frame; drawTitleBackground also
		// refills the backdrop buffer that the menu screens copy later.
		if (subState != 0) {
			drawTitleBackground(g);
			drawText(g, ".1", 61, 48, 8);
			drawText(g, ".2", 61, 65, 8);
			drawSprite(g, modeImage, 36, 45, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, modeImage, 36, 62, Graphics.TOP | Graphics.LEFT);
			// The two arrow tiles frame the selected world entry, 17 logical pixels per entry.
			drawTile(g, 15, 41 + cursor * 17, 2404369);
			drawTile(g, 81, 41 + cursor * 17, 2412561);
			drawFrame(g, 26, 0, 2, 0);
			facingLeft = 0;
			drawPlayer(g, screenX, 80, shownCharacter, 0);

			if (exitPrompt) {
				this.drawExitDialog(g);
			}
		}
	}

	private void updateMainMenu() { // 主菜单
		readKeys(0, 0);
		if (!exitPrompt) {
			if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
				subState = 0;
				prevCursor = cursor;
				// Cursor 0 opens stage select, 1 options, 2 records, 3 help and 4 the exit prompt;
				// options and help remember state 12 to come back here.
				switch (cursor) {
				case 0:
					GameCanvas.setSoftKeys(okCommand, backCommand);
					cursor = 0;
					selectedStage = 0;
					setState(20);
					break;

				case 1:
					GameCanvas.setSoftKeys(blankCommand, backCommand);
					cursor = 0;
					returnState = 12;
					setState(22);
					break;

				case 2:
					GameCanvas.setSoftKeys(blankCommand, backCommand);
					cursor = 0;
					setState(21);
					break;

				case 3:
					GameCanvas.setSoftKeys(blankCommand, backCommand);
					cursor = 0;
					returnState = 12;
					setState(23);
					break;
				case 4:
					exitPrompt = true;
					GameCanvas.setSoftKeys(yesCommand, noCommand);
					break;
				default:
					break;

				}
				playEffect(12557);
			}
			if (keyAction == 12 || keyAction == 2) {
				cursor--;
				if (cursor < 0) {
					cursor = 4;
				}
				playEffect(12559);
			}
			if (keyAction == 15 || keyAction == 8) {
				cursor++;
				if (cursor > 4) {
					cursor = 0;
				}
				playEffect(12559);
			}

			// Code 18 returns to the title with world 1 selected and its record loaded again,
			// restarting the title tune when sound is on.
			if (keyAction == 18) {
				cursor = 0;
				world = 1;
				loadRecord(world + 1);
				canvas.setLeftSoftKey(blankCommand);
				setState(11);
				if (soundOn == 0) {
					sound.load(0, "/sound/title.mid", true);
					SoundPlayer.play(0, 1, true);
				}
				GameCanvas.setSoftKeys(okCommand, exitCommand);
				playEffect(12558);
			}
		} else {
			if (keyAction == 17) {
				exitGame();
			}

			if (keyAction == 18) {
				exitPrompt = false;
				GameCanvas.setSoftKeys(okCommand, backCommand);

			}

		}

	}

	private void drawMainMenu(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, manuImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		// The arrows move 17 logical pixels per entry; the -10 lines them up with the entries that
		// start at y 23.
		drawTile(g, 5, 29 + cursor * 17 - 10, 2404369);
		drawTile(g, 91, 29 + cursor * 17 - 10, 2412561);
		drawSprite(g, startImage, 33, 23, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, optionImage, 33, 40, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, recordImage, 33, 57, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, helpImage, 33, 74, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, exitImage, 33, 91, Graphics.TOP | Graphics.LEFT);

		if (exitPrompt) {
			this.drawExitDialog(g);
		}
	}

	/**
	 * subState 0 picks the mode: cursor 0 or 1 becomes selectedMode. subState 1 picks the
	 * character, up to maxCharacter, and, in mode 1 only, the stage up to maxStageIndex.
	 * coinCount and lives are reset every frame here, so each run starts with 0 coins and 2 spare
	 * lives.
	 */
	private void updateStageSelect() {
		// Coins and lives are reset here on every frame, so lives and coinCount carried over in
		// mode 0 only start fresh from this screen.
		coinCount = 0;
		lives = 2;
		readKeys(0, 0);
		// Codes 13/4 and 14/6 change the stage only in the second step and only in mode 1, clamped
		// to 0..maxStageIndex; the sound plays only when the value really moved.
		if (keyAction == 13 || keyAction == 4) {
			if (subState != 0 && selectedMode != 0) {
				selectedStage--;
				if (selectedStage < 0) {
					selectedStage = 0;
				} else {
					playEffect(12559);
				}
			}
		}

		if (keyAction == 14 || keyAction == 6) {
			if (subState != 0 && selectedMode != 0) {
				selectedStage++;
				if (selectedStage > maxStageIndex) {
					selectedStage = maxStageIndex;
				} else {
					playEffect(12559);
				}
			}
		}
		// In the first step a confirm stores the mode and moves to character choice; in the second
		// it starts loading stage selectedStage (always 0 in mode 0) with state 50.
		if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
			if (subState == 0) {
				selectedMode = cursor;
				selectedStage = 0;
				subState = 1;
				cursor = 0;
				character = cursor;
			} else {
				character = cursor;
				subState = 0;
				GameCanvas.setSoftKeys(blankCommand, blankCommand);
				setState(50);
			}
			playEffect(12557);
		}

		// In the character step codes 12/2 raise the character and 15/8 lower it, clamped to
		// 0..maxCharacter, which is the reverse of their direction on the mode list.
		if (keyAction == 12 || keyAction == 2) {
			if (subState != 0) {
				cursor++;
				if (cursor > maxCharacter) {
					cursor = maxCharacter;
				} else {
					playEffect(12559);
				}
				character = cursor;
			} else {
				cursor--;
				if (cursor < 0) {
					cursor = 1;
				}
				playEffect(12559);

			}
		}

		if (keyAction == 15 || keyAction == 8) {
			if (subState != 0) {
				cursor--;
				if (cursor < 0) {
					cursor = 0;
				} else {
					playEffect(12559);
				}
				character = cursor;
			} else {

				cursor++;
				if (cursor > 1) {
					cursor = 0;
				}

				playEffect(12559);
			}
		}

		// Code 18 steps back one level: from character choice to mode choice, or from mode choice
		// to the main menu.
		if (keyAction == 18) {
			if (subState == 0) {
				cursor = prevCursor;
				GameCanvas.setSoftKeys(okCommand, backCommand);
				setState(12);
			} else {
				cursor = selectedMode;
				subState = 0;

			}
			playEffect(12558);
		}

		frameCount++;
		animBit = (frameCount >> animSpeed) & 1;
		facingLeft = 0;

	}

	private void drawStageSelect(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, selectTitleImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		if (subState == 0) {
			drawSprite(g, challengeImage, 21, 36, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, modeImage, 69, 46, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, getRingImage, 21, 66, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, modeImage, 69, 76, Graphics.TOP | Graphics.LEFT);
			drawTile(g, 0, 37 + cursor * 30, 2404369);
			drawTile(g, 96, 37 + cursor * 30, 2412561);
		} else {
			drawSprite(g, stageImage, 38, 34, Graphics.TOP | Graphics.LEFT);
			// levelNames is indexed by selectedStage, so it needs at least nine entries.
			drawText(g, levelNames[selectedStage], 45, 48, 8);
			drawSprite(g, playerImage, 44, 76, Graphics.TOP | Graphics.LEFT);
			facingLeft = 0;
			drawPlayer(g, 56, 96, character, 1);
			if (selectedMode != 0) {
				// Side arrows appear only where selectedStage can still move, and the best score
				// is shown only in mode 1.
				if (selectedStage > 0) {
					drawTile(g, 29, 48, 2473984);
				}
				if (selectedStage < maxStageIndex) {
					drawTile(g, 77, 48, 2478080);
				}

				if (stageScores[selectedStage] < 0) {
					drawText(g, "---", 45, 60, 8);
				} else {
					drawText(g, formatThreeDigits(stageScores[selectedStage]),
							45, 60, 8);
				}
			}
			if (character > 0) {
				drawTile(g, 54, 112, 2486272);
			}
			if (character < maxCharacter) {
				drawTile(g, 54, 88, 2482176);
			}

		}
	}

	private void updateOptions() {

		readKeys(0, 0);
		if (keyAction == 12 || keyAction == 2) {
			cursor--;
			if (cursor < 0) {
				cursor = 1;
			}
			playEffect(12559);

		}
		if (keyAction == 15 || keyAction == 8) {
			cursor++;
			if (cursor > 1) {
				cursor = 0;
			}
			playEffect(12559);
		}

		// Left or right codes toggle the entry under the cursor; the cursor wraps between entries
		// 0 and 1 only.
		if (keyAction == 13 || keyAction == 14 || keyAction == 4
				|| keyAction == 6) {

			switch (cursor) {
			case 0:
				// (byte)~ flips 0 to -1 and -1 back to 0; turning sound off also stops channel 0.
				soundOn = (byte) ~soundOn;
				if (soundOn != 0) {
					SoundPlayer.stop(0, true);
				}
				break;

			case 1:
				// Enabling vibration gives immediate feedback: a 100 ms vibrate and a 5-frame
				// flash.
				if (Screen.vibrateDisabled == 0) {
					Screen.vibrateDisabled = 1;
				} else {
					Screen.vibrateDisabled = 0;
				}
				if (Screen.vibrateDisabled == 0) {
					flashTimer = 5;
					canvas.vibrate(100);
				}
				break;

			case 2:
				vibrationOn = (byte) ~vibrationOn;
				if (vibrationOn == 0) {
					ColorSupport.setColorFlag(true);
				} else {
					ColorSupport.setColorFlag(false);
				}
				break;
			default:
				break;
			}
			playEffect(12559);
		}
		// Settings are saved to record 1 only when leaving this screen, then control returns to
		// returnState.
		if (keyAction == 18) {
			saveRecord(1);
			cursor = prevCursor;
			GameCanvas.setSoftKeys(okCommand, backCommand);
			setState(returnState);
			playEffect(12558);
		}

	}

	private void drawOptions(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, optionTitleImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, soundImage, 20, 26, Graphics.TOP | Graphics.LEFT);
		if (soundOn == 0) {
			drawSprite(g, onImage, 80, 39, Graphics.TOP | Graphics.LEFT);
		} else {
			drawSprite(g, offImage, 80, 39, Graphics.TOP | Graphics.LEFT);
		}
		drawSprite(g, vibrationImage, 20, 53, Graphics.TOP | Graphics.LEFT);
		if (Screen.vibrateDisabled == 0) {
			drawSprite(g, onImage, 80, 66, Graphics.TOP | Graphics.LEFT);
		} else {
			drawSprite(g, offImage, 80, 66, Graphics.TOP | Graphics.LEFT);
		}
		drawTile(g, 64, 39 + cursor * 27, 2473984);
		drawTile(g, 100, 39 + cursor * 27, 2478080);
	}

	/**
	 * Cursor 0 is the mode 0 page; cursors 1 up to maxStageIndex / 3 + 1 are the mode 1 pages of
	 * three stages. With maxStageIndex 4 the last page is 2.
	 */
	private void updateScoreList() {
		readKeys(0, 0);
		if (keyAction == 13 || keyAction == 4) {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			} else {
				playEffect(12559);
			}
		}

		if (keyAction == 14 || keyAction == 6) {
			cursor++;
			if (cursor > maxStageIndex / 3 + 1) {
				cursor = maxStageIndex / 3 + 1;
			} else {
				playEffect(12559);
			}
		}

		if (keyAction == 18) {
			cursor = prevCursor;
			GameCanvas.setSoftKeys(okCommand, backCommand);
			setState(12);
			playEffect(12558);
		}

		frameCount++;
		animBit = (frameCount >> animSpeed) & 1;

	}

	private void drawScoreList(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, recordTitleImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		int i;
		if (cursor == 0) {
			drawSprite(g, challengeImage, 16, 22, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, modeImage, 64, 32, Graphics.TOP | Graphics.LEFT);
			facingLeft = 0;
			for (i = 0; i <= maxCharacter; i++) {
				// Characters are laid out two per column, 50 logical pixels apart, with the second
				// row 30 pixels lower.
				drawPlayer(g, 13 + i / 2 * 50, 44 + (i % 2) * 30, i, 1);
				drawText(g, levelNames[clearedStages[i]], 25 + i / 2 * 50,
						48 + (i % 2) * 30, 8);
			}

		} else {
			drawSprite(g, getRingImage, 16, 22, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, modeImage, 64, 32, Graphics.TOP | Graphics.LEFT);
			// Page p lists stages (p - 1) * 3 to (p - 1) * 3 + 2; page 2 shows stages 3, 4 and 5.
			for (i = 0; i < 3; i++) {
				drawText(g, levelNames[(cursor - 1) * 3 + i], 10, 51 + i * 18,
						8);
				if (stageScores[(cursor - 1) * 3 + i] < 0) {
					drawText(g, "---", 39, 51 + i * 18, 8);
				} else {
					drawText(g, formatThreeDigits(stageScores[(cursor - 1) * 3
							+ i]), 39, 51 + i * 18, 8);

				}
				drawText(g, "/100", 63, 51 + i * 18, 8);
				// A score of exactly 100 and a score of 80 or more get different badge tiles;
				// lower scores get none.
				if (stageScores[(cursor - 1) * 3 + i] == 100) {
					drawTile(g, 97, 49 + i * 18, 2547729);
				} else if (stageScores[(cursor - 1) * 3 + i] >= 80) {
					drawTile(g, 97, 49 + i * 18, 2539537);
				}
			}

		}
		// Page arrows show only in the directions where updateScoreList still lets the cursor
		// move.
		if (cursor < maxStageIndex / 3 + 1) {
			drawTile(g, 96, 103, 2482704);
		}
		if (cursor > 0) {
			drawTile(g, 4, 103, 2474512);
		}
	}

	/**
	 * Nine help pages, 0..8, one row of infoText each; left and right step without wrapping.
	 */
	private void updateInfoPages() {

		readKeys(0, 0);
		if (keyAction == 13 || keyAction == 4) {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			} else {
				playEffect(12559);
			}
		}

		if (keyAction == 14 || keyAction == 6) {
			cursor++;
			if (cursor > 8) {
				cursor = 8;
			} else {
				playEffect(12559);
			}
		}

		if (keyAction == 18) {
			cursor = prevCursor;
			GameCanvas.setSoftKeys(okCommand, backCommand);
			setState(returnState);
			playEffect(12558);
		}
	}

	private void drawInfoPages(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, selectHelpImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		drawTileColor(g, 6579300);
		// Each page is exactly seven lines, as infoText[cursor][0..6].
		for (int i = 0; i < 7; i++) {
			// centred text, line i of the page
			drawString(g, infoText[cursor][i], 40, 20, 0x1000 | i | 0x80);
		}
		// Arrows appear only where another page exists, matching the clamp in updateInfoPages.
		if (cursor < 8) {
			drawTile(g, 96, 112, 2482704);
		}
		if (cursor > 0) {
			drawTile(g, 4, 112, 2474512);
		}

	}

	/**
	 * One step per frame: 0 opens the map stream, 1 reads the map over several frames, 10 closes
	 * the stream, 11 places the player, 12 restores the map and starts play. A respawn enters at
	 * 11 and skips the file entirely.
	 */
	private void updateStageLoad() {
		switch (subState) {
		case 0:
			loadStage(selectedStage);
			loadPercent = 0;
			subState++;
			return;

		case 1:
			loadPercent = loadStageChunk();
			if (loadPercent == 100) {
				subState = 10;
			}
			return;
		case 10:
			closeStream();
			requestRedraw();
			subState++;
			return;
		case 11:
			// Start cell to pixels, then to fixed point: start column 3 gives 48 pixels, stored as
			// 12288. The view starts with the player 52 pixels from its left and top.
			posX = 16 * startTileX[0] << 8;
			posY = 16 * startTileY[0] << 8;
			scrollX = (posX >> 8) - 52;
			scrollY = (posY >> 8) - 52;
			lastTileX = -1;
			lastTileY = -1;
			targetX = posX;
			targetY = posY;
			updateCamera();
			facingLeft = 0;
			prevFacing = 0;
			elapsedTicks = 0;
			animPhase = 0;
			animSpeed = 2;
			bumpTimer = 0;
			springAnim[0] = 0;
			stageCoins = 0;
			subState++;
			return;
		case 12:
			// Copies the pristine map back, so coins collected before a death are available again.
			for (int idx = 0; idx < 2048; idx++) {
				tileMap[idx] = tileMapCopy[idx];
			}
			subState++;
			break;
		case 13:
			break;
		default:
			return;
		}
		// Both remaining steps fall through to here: the intro counter and hurry-up warning are
		// reset before play starts in state 51.
		introTicks = 0;
		warnPlayed = false;
		setState(51);
		playEffect(4096);
	}

	/**
	 * Only steps up to 10 draw the bar; the frame is built from nested rectangles in three shades
	 * with light and dark edges.
	 */
	private void drawStageLoad(Graphics g) {
		if (subState <= 10) {
			drawMenuBackground(g);
			drawSprite(g, loadingImage, 43, 3, Graphics.TOP | Graphics.LEFT);
			drawTileColor(g, 3158064);
			fillRectScaled(g, 31, 51, 50, 5);
			drawTileColor(g, 5263440);
			fillRectScaled(g, 32, 52, 49, 4);
			drawTileColor(g, 7368816);
			fillRectScaled(g, 33, 53, 48, 3);
			drawTileColor(g, 10987431);
			fillRectScaled(g, 31, 50, 50, 1);
			fillRectScaled(g, 30, 51, 1, 5);
			drawTileColor(g, 16777215);
			fillRectScaled(g, 31, 56, 50, 1);
			fillRectScaled(g, 81, 51, 1, 5);
			// introPhase 0 and 10 draw only the empty frame; from phase 1 on the fill is drawn,
			// half a logical pixel per percent, so 100 percent fills the 50-unit bar.
			switch (introPhase) {
			case 0:
				if (subState <= 10) {
					introPhase++;
					return;
				}
				introPhase = 11;
				return;
			case 1:
				introPhase++;
				break;
			case 2:
				break;
			case 10:
				introPhase++;
				return;
			default:
				return;
			}
			if (loadPercent > 1) {
				drawTileColor(g, 40960);
				fillRectScaled(g, 31, 51, loadPercent / 2, 5);
				drawTileColor(g, 1565975);
				fillRectScaled(g, 32, 52, loadPercent / 2 - 1, 4);
			}
		}

	}

	private void updateGameplay() {
		// The first 15 frames freeze play while the stage banner is drawn.
		if (introTicks < 15) {
			introTicks++;
			return;
		}
		// Frame 15 sets the in-game soft keys once; introTicks then stays at 16 for the rest of
		// the stage.
		if (introTicks == 15 && !inPit) {
			GameCanvas.setSoftKeys(menuCommand, blankCommand);
			introTicks++;
		}
		// Per-frame outputs are cleared before any mover runs, so stepX and stepY only hold what
		// this frame moved.
		hitResult = 0;
		stepX = 0;
		stepY = 0;
		readKeys(0, 0);
		// Runs before targetX/targetY are refreshed, so it still sees the position from before
		// last frame's movement.
		checkTileInteractions();
		targetX = posX;
		targetY = posY;
		prevFacing = facingLeft;
		if (inPit) {
			updatePitFall();
		} else {
			if (isMoving) {
				updateKnockback();
			} else {
				if (inAir) {
					updateVerticalMove();
				} else if ((tileCollision(posX >> 8, 0, posY >> 8, 0) & 0x80) == 0
						&& bumpTimer == 0) {
					// Cell holding the feet: the pixel row 15 below posY, divided by 16. posY 32
					// at x 40 gives row (32 + 15) >> 4 = 2, column 2.
					int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
							+ (posX >> 8 >> 4);
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
					switch (tileCode) {
					case 12:
						// On a slope tile with the jump key held, the player is launched along the
						// slope at 6 pixels per frame each way instead of jumping straight up.
						if ((keyState & 0x1000) != 0
								|| (keyState & 0x4) != 0) {
							playEffect(8455);
							isMoving = true;
							inAir = false;
							airJumpReady = false;
							isFalling = true;
							knockedBack = true;
							actionTimer = 0;
							actionLimit = 5;
							animSpeed = 1;
							kickX = 6;
							kickY = -6;
							facingLeft = 0;
						}
						break;

					case 13:
						if ((keyState & 0x1000) != 0
								|| (keyState & 0x4) != 0) {
							playEffect(8455);
							isMoving = true;
							inAir = false;
							airJumpReady = false;
							isFalling = true;
							knockedBack = true;
							actionTimer = 0;
							actionLimit = 5;
							animSpeed = 1;
							kickX = -6;
							kickY = -6;
							facingLeft = 1;
						}
						break;

					// No floor and no slope: start a fall from rest; updateVerticalMove treats
					// velocityY 0 as the apex.
					default:
						inAir = true;
						animSpeed = 1;
						velocityY = 0;
						break;
					}
				} else if ((keyState & 0x1000) != 0 || (keyState & 0x4) != 0) {
					int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
							+ (posX >> 8 >> 4);
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
					switch (tileCode) {
					case 12:
						isMoving = true;
						inAir = false;
						airJumpReady = false;
						isFalling = true;
						knockedBack = true;
						actionTimer = 0;
						actionLimit = 5;
						kickX = 6;
						kickY = -6;
						break;

					case 13:
						facingLeft = 1;
						isMoving = true;
						inAir = false;
						airJumpReady = false;
						isFalling = true;
						knockedBack = true;
						actionTimer = 0;
						actionLimit = 5;
						kickX = -6;
						kickY = -6;
						break;

					default:
						// A jump of -8 rises 8 + 7 + ... + 1 = 36 pixels before the apex;
						// characters 2 and 3 start at -10 and rise 55 pixels.
						velocityY = -8;
						if (character == 3 || character == 2) {
							velocityY -= 2;
						}
						inAir = true;
						break;
					}
					playEffect(8455);
					animSpeed = 1;
				}
				animPhase++;
				if (animPhase > 4) {
					animPhase = 0;
				}
				// bumpTimer counts 1, 2, then back to 0 while a ledge is climbed.
				if (bumpTimer > 0) {
					bumpTimer++;
					if (bumpTimer == 3) {
						bumpTimer = 0;
					}

				}

				// After the vertical step, horizontal motion is either air control (isFalling) or
				// walking.
				if (isFalling) {
					updateSpring();
				} else {
					updateWalkingCollision();
				}
			}
			// Runs after every mover so the frame cannot end with the player inside a wall or
			// above a slope surface.
			resolveTileOverlap();
			if (inPit) {
				canvas.clearEvents();
			} else {
				// Code 17 opens the pause menu; elapsedTicks stops because this method is not
				// called in state 55.
				if (keyAction == 17) {
					cursor = 0;
					canvas.clearEvents();
					GameCanvas.setSoftKeys(okCommand, backCommand);
					setState(55);
					playEffect(12557);
				}

				elapsedTicks++;
				// The time limit runs out when threshold * 1000 < 80 * elapsedTicks. A threshold
				// of 60 ends the stage on tick 751, since 60000 < 80 * 751 = 60080.
				if (GameConfig.thresholds[world - 1][selectedStage * 2
						+ selectedMode]
						* 1000 < 80 * elapsedTicks) {
					canvas.setLeftSoftKey(blankCommand);
					subState = 0;
					setState(53);
				}

			}
		}

		frameCount++;
		animBit = (frameCount >> animSpeed) & 1;
		// Turning round on the ground makes the camera ease toward the new side.
		if (facingLeft != prevFacing && !inAir) {
			cameraMoving = true;
		}
		updateCamera();
		// Spring effect counter advances 1 to 6, then returns to 0.
		if (springAnim[0] > 0) {
			springAnim[0]++;
			if (springAnim[0] > 6) {
				springAnim[0] = 0;
			}
		}
	}

	private void drawGameplay(Graphics g) {
		drawMap(g);
		int i;

		// The spring effect blinks, drawn only on odd counts of springAnim[0].
		if ((springAnim[0] & 1) == 1) {
			drawClippedFrame(g, 36, springAnim[1] * 16 - scrollX, springAnim[2]
					* 16 - scrollY + 8, 72, 0, 16, 16);
		}
		for (i = 0; i < 20; i++) {
			int count;
			// Pickup sparkle: a 8 by 8 frame per count, taken from the effects sheet; the counter
			// advances in paint, so its speed follows the repaint rate.
			if (pickupAnims[i][2] > 1) {
				count = pickupAnims[i][2];
				if (2 <= count && count <= 4) {
					drawClippedFrame(g, 36, pickupAnims[i][0] * 16 - scrollX
							+ 4, pickupAnims[i][1] * 16 - scrollY + 12,
							32 + (count - 2) * 8, 8, 8, 8);
				}
				pickupAnims[i][2]++;
				if (pickupAnims[i][2] == 4) {
					pickupAnims[i][2] = 0;
				}

			}

			if (particleAnims[i][2] > 0) {
				count = particleAnims[i][2];
				// Particles show three frames, each for two counts: counts 3..7 give source x 32,
				// 32, 40, 40, 48.
				if (3 <= count && count <= 7) {
					int srcOffset = (count - 3) / 2 * 8;
					drawClippedFrame(g, 36, particleAnims[i][0] - scrollX - 4,
							particleAnims[i][1] - scrollY + 4, 32 + srcOffset, 0, 8, 8);

				}
				particleAnims[i][2]++;
				if (particleAnims[i][2] == 11) {
					particleAnims[i][2] = 0;
				}

			}
		}
		int frame;
		if (dustAnim[2] > 0) {
			// Dust frame index is count / 2, clamped to the last of the three spriteFrames
			// entries; size and source come from the packed fields.
			int frameIndex = dustAnim[2] / 2;
			if (frameIndex >= 0) {
				if (frameIndex > 2) {
					frameIndex = 2;
				}
				frame = spriteFrames[frameIndex];
				int width = ((frame >> 4 & 0xf) + 1) * 8;
				int height = ((frame & 0xf) + 1) * 8;
				drawClippedFrame(g, 36, dustAnim[0] - scrollX - width / 2 - 4,
						dustAnim[1] - scrollY - height / 2 + 12, (frame >> 12 & 0xf)
								* 8, (frame >> 8 & 0xf) * 8, width, height);
			}
			dustAnim[2]++;
			if (dustAnim[2] == 6) {
				dustAnim[2] = 0;
			}
		}

		// goal flag, left half behind the player
		if (startTileX[1] * 16 > scrollX - 16
				&& startTileX[1] * 16 < scrollX + 112
				&& startTileY[1] * 16 > scrollY - 24
				&& startTileY[1] * 16 < scrollY + 112) {
			drawClippedFrame(g, 36, startTileX[1] * 16 - scrollX, startTileY[1]
					* 16 - scrollY, 56, 0, 8, 16);
			drawClippedFrame(g, 36, startTileX[1] * 16 - scrollX, startTileY[1]
					* 16 - scrollY + 16, 56, 8, 8, 8);
		}
		// Drawn between the two halves of the goal flag, so the player appears inside it.
		drawPlayer(g, screenX, screenY, character, 2);
		if (startTileX[1] * 16 > scrollX - 16
				&& startTileX[1] * 16 < scrollX + 112
				&& startTileY[1] * 16 > scrollY - 24
				&& startTileY[1] * 16 < scrollY + 112) {
			drawClippedFrame(g, 36, startTileX[1] * 16 - scrollX + 8,
					startTileY[1] * 16 - scrollY, 64, 0, 8, 16);
			drawClippedFrame(g, 36, startTileX[1] * 16 - scrollX + 8,
					startTileY[1] * 16 - scrollY + 16, 64, 8, 8, 8);
		}
		// The marker bobs one pixel, switching every 4 frames of elapsedTicks.
		if (showMarker) {
			drawClippedFrame(g, 36, screenX - 8, markerY - scrollY
					+ (elapsedTicks >> 2 & 1), 8, 8, 8, 8);
			drawClippedFrame(g, 36, screenX, markerY - scrollY
					+ (elapsedTicks >> 2 & 1), 8, 8, 8, 8);

		}

		// HUD row: lives as one digit at x 16 and coinCount as two digits at x 40 and 48; (n <<
		// 12) moves the source column of the digit tile.
		drawTile(g, 0, 0, 2490640);
		drawTile(g, 16, 0, 2490368 + (lives << 12));
		drawTile(g, 24, 0, 2498832);
		drawTile(g, 40, 0, 2490368 + (coinCount / 10 << 12));
		drawTile(g, 48, 0, 2490368 + (coinCount % 10 << 12));
		drawTile(g, 56, 0, 2507024);
		// During the ninth tenth of the limit (index 8) the first gauge cell blinks, switching
		// every 500 / 80 ticks, and the hurry-up banner and its one-off sound appear in the first
		// half of that tenth.
		if (80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage
				* 2 + selectedMode] / 10) == 8) {
			if ((80 * elapsedTicks / 500 & 1) == 0) {
				drawTile(g, 72, 0, 2515200);
				if (80 * elapsedTicks / 1000
						% (GameConfig.thresholds[world - 1][selectedStage * 2
								+ selectedMode] / 10) < GameConfig.thresholds[world - 1][selectedStage * 2
						+ selectedMode] / 10 / 2
						&& clock != 52) {
					if (!warnPlayed) {
						playEffect(4097);
						warnPlayed = true;
					}
					drawSprite(g, hurryUpImage, 45, 40, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				drawTile(g, 72, 0, 2523392);
			}
		} else {
			if (clock == 53) {
				drawTile(g, 72, 0, 2523392);
			} else if (80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage
					* 2 + selectedMode] / 10) == 9) {
				if ((80 * elapsedTicks / 250 & 1) == 0) {
					drawTile(g, 72, 0, 2519296);
				} else {
					drawTile(g, 72, 0, 2523392);
				}
			} else if (80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage
					* 2 + selectedMode] / 10) == 10) {
				if ((80 * elapsedTicks / 250 & 1) == 0) {
					drawTile(g, 72, 0, 2519296);
				} else {
					drawTile(g, 72, 0, 2523392);
				}
			} else {
				drawTile(g, 72, 0, gaugeTiles[getTimeGauge()][0]);
			}
		}

		// Each of the five gauge cells takes its tile from the row of gaugeTiles chosen by
		// getTimeGauge.
		drawTile(g, 80, 0, gaugeTiles[getTimeGauge()][1]);
		drawTile(g, 88, 0, gaugeTiles[getTimeGauge()][2]);
		drawTile(g, 96, 0, gaugeTiles[getTimeGauge()][3]);
		drawTile(g, 104, 0, gaugeTiles[getTimeGauge()][4]);

		// Stage banner shown during the 15 frozen intro frames.
		if (introTicks < 15) {
			drawSprite(g, startImage, 30, 25, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, stageImage, 23, 60, Graphics.TOP | Graphics.LEFT);
			drawText(g, levelNames[selectedStage], 65, 60, 8);

		}
		if (clock == 53) {
			drawSprite(g, timeUpImage, 30, 50, Graphics.TOP | Graphics.LEFT);
		}
		if (clock == 52) {
			drawSprite(g, goalImage, 45, 28, Graphics.TOP | Graphics.LEFT);

		}
		if (showGameOver) {
			drawSprite(g, gameOverImage, 30, 50, Graphics.TOP | Graphics.LEFT);

		}
	}

	private void updateGameMenu() {
		readKeys(0, 0);
		if (!exitPrompt) {
			if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
				prevCursor = cursor;
				// Cursor 0 resumes play, 1 opens options, 2 help, 3 returns to the title and 4
				// asks to quit; options and help come back to this menu through returnState 55.
				switch (cursor) {
				case 0:
					cursor = 0;
					GameCanvas.setSoftKeys(menuCommand, blankCommand);
					setState(51);
					playEffect(12558);
					break;

				case 1:
					cursor = 0;
					GameCanvas.setSoftKeys(blankCommand, backCommand);
					returnState = 55;
					setState(22);
					break;

				case 2:
					cursor = 0;
					GameCanvas.setSoftKeys(blankCommand, backCommand);
					returnState = 55;
					setState(23);
					break;

				// Leaving for the title clears every movement flag so the next stage does not
				// start mid-jump or in the pit sequence.
				case 3:
					isMoving = false;
					inAir = false;
					airJumpReady = false;
					knockedBack = false;
					isFalling = false;
					inPit = false;
					subState = 0;
					cursor = 0;
					world = 1;
					loadRecord(world + 1);
					canvas.setLeftSoftKey(blankCommand);
					setState(11);
					if (soundOn == 0) {
						sound.load(0, "/sound/title.mid", true);
						SoundPlayer.play(0, 1, true);
					}
					GameCanvas.setSoftKeys(okCommand, exitCommand);
					break;
				case 4:
					exitPrompt = true;
					GameCanvas.setSoftKeys(yesCommand, noCommand);
					break;
				default:
					break;

				}

				playEffect(12557);
			}
			if (keyAction == 12 || keyAction == 2) {
				cursor--;
				if (cursor < 0) {
					cursor = 4;
				}
				playEffect(12559);
			}
			if (keyAction == 15 || keyAction == 8) {
				cursor++;
				if (cursor > 4) {
					cursor = 0;
				}
				playEffect(12559);
			}
			// Code 18 resumes play exactly like cursor 0.
			if (keyAction == 18) {
				cursor = 0;
				GameCanvas.setSoftKeys(menuCommand, blankCommand);
				setState(51);
				playEffect(12558);
			}
		} else {
			if (keyAction == 17) {
				exitGame();
			}

			if (keyAction == 18) {
				exitPrompt = false;
				GameCanvas.setSoftKeys(okCommand, backCommand);

			}

		}

	}

	private void drawGameMenu(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, manuImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, continueImage, 33, 25, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, optionImage, 33, 42, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, helpImage, 33, 59, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, titleImage, 33, 76, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, exitImage, 33, 93, Graphics.TOP | Graphics.LEFT);

		// Arrows move 17 logical pixels per entry over the five entries.
		drawTile(g, 5, 25 + cursor * 17, 2404369);
		drawTile(g, 91, 25 + cursor * 17, 2412561);

		if (exitPrompt) {
			this.drawExitDialog(g);
		}

	}

	/**
	 * Goal sequence by subState. Below 10 the player walks right while the view scrolls toward the
	 * goal; targetScrollX holds a horizontal scroll target here. At 11..13 the player rises 4
	 * pixels each frame. Up to 59 the player bobs, with velocityY swinging between about -3 and 3.
	 * At 60 results are recorded and saved, and the result screen opens.
	 */
	private void updateGoalAnim() {
		frameCount++;
		animBit = (frameCount >> animSpeed) & 1;
		targetScrollX = startTileX[1] * 16 - 52;
		scrollVelocity = 0;
		if (subState == 0) {
			playEffect(4355);
		}
		// The view moves 4 pixels per frame toward the goal, clamped to the map edges;
		// scrollVelocity records that move so screenX can undo it.
		if (targetScrollX > scrollX) {
			scrollX += 4;
			if (targetScrollX < scrollX) {
				scrollX = targetScrollX;
			}
			if (scrollX + 112 > pixelWidth) {
				scrollX = pixelWidth - 112;
			}
			scrollVelocity = 4;
		} else if (targetScrollX < scrollX) {
			scrollX -= 4;
			if (targetScrollX > scrollX) {
				scrollX = targetScrollX;
			}
			if (scrollX < 0) {
				scrollX = 0;
			}
			scrollVelocity = -4;
		}
		if (subState < 10) {
			facingLeft = 0;
			animPhase++;
			if (animPhase > 4) {
				animPhase = 0;
			}
			// The player walks 4 map pixels per frame, so the view shift is subtracted to keep the
			// on-screen step right; the walk ends 36 pixels past the goal cell.
			screenX += 4 - scrollVelocity;
			if (screenX + scrollX > startTileX[1] * 16 + 36) {
				subState = 10;
				unlockedCharacter = 0;
				animPhase = 0;
				facingLeft = 1;
				velocityY = -3;
				bounceDir = 1;
			}
		} else if (subState == 10) {
			unlockedCharacter = 0;
			animPhase = 0;
			facingLeft = 1;
			velocityY = -3;
			bounceDir = 1;
		} else if (subState < 14) {
			inAir = true;
			animSpeed = 1;
			screenY -= 4;
		} else {
			if (subState == 60) {
				// Mode 0 records how far this character got and opens the next stage for mode 1;
				// clearing stage index 8 changes neither.
				if (selectedMode == 0) {
					if (selectedStage + 1 <= 8) {
						if (clearedStages[character] < selectedStage + 1) {
							clearedStages[character] = selectedStage + 1;
						}
						if (selectedStage + 1 > maxStageIndex) {
							maxStageIndex = selectedStage + 1;
						}
					}
				} else {
					// Ring mode keeps the best coin count per stage. At maxCharacter 1, 80 or more
					// coins in all nine stages unlocks character 2.
					if (stageScores[selectedStage] < stageCoins) {
						stageScores[selectedStage] = stageCoins;
						hasNewBest = true;
					}
					if (maxCharacter == 1) {
						maxCharacter = 2;
						for (int k = 0; k < 9; k++) {
							if (stageScores[k] < 80) {
								maxCharacter = 1;
								break;
							}
						}
						if (maxCharacter == 2) {
							unlockedCharacter = 2;
							shownCharacter = 2;
							character = 2;
						}
					}

				}
				// Both worlds share the same fields, so progress is saved to the record of the
				// current world only.
				textOffsetY = 0;
				saveRecord(world + 1);
				canvas.setLeftSoftKey(blankCommand);
				canvas.clearEvents();
				setState(54);
				return;
			}
			// velocityY changes by bounceDir each frame and the direction reverses outside -2..2,
			// making the player bob.
			screenY += velocityY;
			velocityY += bounceDir;
			if (velocityY > 2 || velocityY < -2) {
				bounceDir *= -1;
			}
		}
		subState++;
	}

	private void updateStageResult() {
		readKeys(0, 0);
		// Only codes 16 and 5 continue here; mode 0 goes on to the next stage, mode 1 returns to
		// the character step of stage select.
		if (keyAction == 16 || keyAction == 5) {
			isMoving = false;
			inAir = false;
			airJumpReady = false;
			knockedBack = false;
			isFalling = false;
			inPit = false;
			hasNewBest = false;
			if (selectedMode == 0) {
				selectedStage++;
				subState = 0;
				canvas.setLeftSoftKey(blankCommand);
				// Stage index 9 means the last stage was cleared: the first full clear unlocks
				// character 1, and a full clear with character 2 once 2 is unlocked unlocks
				// character 3.
				if (selectedStage == 9) {
					screenX = -40;
					shownCharacter = character;
					if (maxCharacter == 0) {
						maxCharacter = 1;
						unlockedCharacter = 1;
						shownCharacter = maxCharacter;
						character = shownCharacter;
						saveRecord(world + 1);
					}
					if (character == 2 && maxCharacter == 2) {
						maxCharacter = 3;
						unlockedCharacter = 3;
						shownCharacter = maxCharacter;
						character = shownCharacter;
						saveRecord(world + 1);
					}
					textOffsetY = 0;
					setState(56);
					GameCanvas.setSoftKeys(blankCommand, homeCommand);
					// Back to 8 so the ending and any later use of selectedStage stay within
					// levelNames.
					selectedStage--;
					playEffect(4357);
				} else {
					setState(50);
				}

			} else {
				subState = 1;
				cursor = character;
				GameCanvas.setSoftKeys(okCommand, backCommand);
				setState(20);
				playEffect(4098);
			}
			playEffect(12557);
		}

		// Only after character 2 is unlocked does the result screen run the parade animation.
		if (maxCharacter == 2) {
			animPhase++;
			if (animPhase > 4) {
				animPhase = 0;
			}
			frameCount++;
			animBit = (frameCount >> animSpeed) & 1;
			facingLeft = 0;
			screenX += 4;
			if (screenX > 152) {
				screenX = -40;

			}

		}
	}

	private void drawStageResult(Graphics g) {
		drawMenuBackground(g);
		drawSprite(g, recordTitleImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		// With an unlock or a new record, textOffsetY lifts the stage and coin lines to make room
		// for the banner.
		if (unlockedCharacter != 0) {
			drawSprite(g, getImage, 8, 70, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, aOneImage, 32, 70, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, newImage, 43, 85, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, characterImage, 55, 85, Graphics.TOP | Graphics.LEFT);
			textOffsetY = 10;
		} else if (hasNewBest) {
			drawSprite(g, newImage, 12, 80, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, recordImage, 24, 80, Graphics.TOP | Graphics.LEFT);
			textOffsetY = 10;
		}
		drawSprite(g, stageImage, 47, 30 - textOffsetY, Graphics.TOP | Graphics.LEFT);
		drawText(g, levelNames[selectedStage], 72, 45 - textOffsetY, 8);
		drawSprite(g, clearImage, 23, 30 - textOffsetY, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, getRingImage, 23, 60 - textOffsetY * 3 / 2, Graphics.TOP | Graphics.LEFT);
		drawText(g, formatThreeDigits(stageCoins) + "/100", 51,
				75 - textOffsetY * 3 / 2, 8);
		if (unlockedCharacter == 2) {
			facingLeft = 0;
			drawPlayer(g, screenX, 96, unlockedCharacter, 0);
		}
	}

	private void updateEnding() {
		readKeys(0, 0);
		// Any confirm code returns to the title with world 1 and character 0, restarting the title
		// tune when sound is on.
		if (keyAction == 16 || keyAction == 5 || keyAction == 17) {
			subState = 0;
			cursor = 0;
			shownCharacter = 0;
			character = 0;
			cursor = 0;
			world = 1;
			loadRecord(world + 1);
			canvas.setLeftSoftKey(blankCommand);
			setState(11);
			GameCanvas.setSoftKeys(okCommand, exitCommand);
			if (soundOn == 0) {
				sound.load(0, "/sound/title.mid", true);
				SoundPlayer.play(0, 1, true);
			}
			playEffect(12557);
		}
		animPhase++;
		if (animPhase > 4) {
			animPhase = 0;
		}
		frameCount++;
		animBit = (frameCount >> animSpeed) & 1;
		facingLeft = 0;
		screenX += 4;
		if (screenX > 152) {
			screenX = -40;
		}
	}

	private void drawEnding(Graphics g) {
		drawEndingBackground(g);
		drawSprite(g, clearTitleImage, 43, 3, Graphics.TOP | Graphics.LEFT);
		if (unlockedCharacter != 0) {
			drawSprite(g, getImage, 8, 55, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, aOneImage, 32, 55, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, newImage, 43, 70, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, characterImage, 55, 70, Graphics.TOP | Graphics.LEFT);
			textOffsetY = 10;
		}
		drawSprite(g, goodJobImage, 22, 40 - textOffsetY, Graphics.TOP | Graphics.LEFT);
		facingLeft = 0;
		drawPlayer(g, screenX, 96, shownCharacter, 0);

	}

	private void updateTimeUp() {
		readKeys(0, 0);
		// The time-up sound plays on the first frame; the overlay stays for 50 frames before lives
		// are checked.
		if (subState == 0) {
			playEffect(4356);
			canvas.setLeftSoftKey(blankCommand);
		}
		subState++;
		if (subState > 50) {
			isMoving = false;
			inAir = false;
			airJumpReady = false;
			knockedBack = false;
			isFalling = false;
			inPit = false;
			// No spare life left: back to the title. Otherwise one life is spent and stage loading
			// starts at step 11, so the map is restored but not reread.
			if (lives - 1 < 0) {
				subState = 0;
				cursor = 0;
				world = 1;
				loadRecord(world + 1);
				canvas.setLeftSoftKey(blankCommand);
				setState(11);
				GameCanvas.setSoftKeys(okCommand, exitCommand);
				if (soundOn == 0) {
					sound.load(0, "/sound/title.mid", true);
					SoundPlayer.play(0, 1, true);
				}
			} else {
				lives--;
				if (selectedMode != 0) {
					coinCount = 0;
				}
				subState = 11;
				canvas.setLeftSoftKey(blankCommand);
				setState(50);
			}
		}
	}

	/**
	 * character selects images 28 to 31, and facing left (facingLeft 1) adds 4, so 32 to 35 hold
	 * the mirrored sets. Mode 1 is a still pose and resets animPhase. Mode 2 is in play: air poses
	 * and the pit sequence return early, and standing falls through to the walk cycle of animPhase
	 * 0..4.
	 */
	private void drawPlayer(Graphics g, int x, int y, int character, int mode) {
		int frameImage = 28 + character;
		switch (mode) {
		case 1:
			if (facingLeft == 1) {
				frameImage += 4;
			}
			animPhase = 0;
			break;
		case 2:
			if (inPit) {
				// In the pit sequence the rising figure appears only after the 10-frame pause,
				// offset by bobX and bobY, while the body stays below.
				if (subState > 9) {
					drawClippedFrame(g, frameImage, x + bobX - 8, y - bobY - 8, 104,
							0, 16, 32);
					drawClippedFrame(g, frameImage, x + bobX - 16, y - bobY, 120, 0,
							8, 16);
					drawClippedFrame(g, frameImage, x + bobX + 8, y - bobY, 120, 16, 8,
							16);
				}
				if (facingLeft == 1) {
					frameImage += 4;
				}
				drawClippedFrame(g, frameImage, x - 12, y + 6, 80, 16, 24, 16);
			} else {
				if (facingLeft == 1) {
					frameImage += 4;
				}
				// A ground kick (isMoving without knockedBack) uses the low crouch frame; air
				// poses use the tall frame.
				if (isMoving && !knockedBack) {
					drawClippedFrame(g, frameImage, x - 12 - 2 + facingLeft * 4, y - 4, animBit * 24, 24, 24, 8);
					drawClippedFrame(g, frameImage, x - 12, y - 4, 80, 0, 24, 16);
				} else {
					// standing on the ground: fall through to the walk frames below
					if (!inAir && !knockedBack) {
						break;
					}
					drawClippedFrame(g, frameImage, x - 8 + 8 * facingLeft - 8, y - 3, animBit * 24, 24, 24, 8);
					drawClippedFrame(g, frameImage, x - 8 + 6 * facingLeft - 3, y - 5, 64, 0, 16, 24);
				}
			}
			return;
		default:
			break;
		}
		// Walk cycle: phases 0 and 4 share the standing frame, 1 and 2 the stride frame, and 3 its
		// own frame.
		switch (animPhase) {
		case 0:
		case 4:
			drawClippedFrame(g, frameImage, x - 12 - 1 + facingLeft * 2, y + 1, animBit * 24, 24, 24, 8);
			drawClippedFrame(g, frameImage, x - 8, y, 0, 0, 16, 16);
			// On about one frame in ten, an extra frame is drawn over the standing one.
			if (Math.abs(random.nextInt()) % 10 == 0) {
				drawClippedFrame(g, frameImage, x - 8, y, 0, 16, 16, 8);
			}
			break;

		case 1:
		case 2:
			drawClippedFrame(g, frameImage, x - 12 - 2 + facingLeft * 4, y - 2, animBit * 24, 24, 24, 8);
			drawClippedFrame(g, frameImage, x - 12, y - 4, 16, 0, 24, 24);
			break;

		case 3:
			drawClippedFrame(g, frameImage, x - 12, y - 3, animBit * 24, 24, 24, 8);
			drawClippedFrame(g, frameImage, x - 12, y - 2, 40, 0, 24, 16);
			break;
		default:
			break;
		}
	}

	private void checkTileInteractions() {
		showMarker = false;
		// Two cells are probed: the midpoint of last frame's move, which catches tiles passed by
		// fast moves such as 8-pixel kicks, and the cell at the player's middle.
		for (int j = 0; j < 2; j++) {
			int cellX;
			int cellY;
			if (j == 0) {
				// midpoint between the previous and the current position
				cellX = (targetX >> 8) + (posX >> 8) >> 1 >> 4;
				cellY = (targetY >> 8) + 8 + (posY >> 8) + 8 >> 1 >> 4;
			} else {
				cellX = posX >> 8 >> 4;
				cellY = (posY >> 8) + 8 >> 4;
			}
			int cellIdx = mapWidth * cellY + cellX;
			tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
					: tileMap[cellIdx / 2] & 0xf;
			switch (tileCode) {
			case 3: // 金币
				// The coin nibble is cleared in place: an even cell keeps only the low nibble, an
				// odd cell only the high one.
				if ((cellIdx & 1) == 0) {
					tileMap[cellIdx / 2] &= 0xf;
				} else {
					tileMap[cellIdx / 2] &= 0xf0;
				}

				for (int i = 0; i < 20; i++) {
					if (pickupAnims[i][2] == 0) {
						pickupAnims[i][0] = cellX;
						pickupAnims[i][1] = cellY;
						pickupAnims[i][2] = 1;
						break;
					}
				}

				coinCount++;
				stageCoins++;
				canvas.vibrate(100);
				playEffect(264);
				// Every 100 coins give a life, capped at 9, and the counter starts again at 0;
				// stageCoins keeps counting for the result.
				if (coinCount == 100) {
					if (lives < 9) {
						lives++;
					}
					coinCount = 0;
					playEffect(12556);
				}
				break;

			case 4:
				if (lastTileX == cellX && lastTileY == cellY) {
					break;
				}
				isMoving = true;
				inAir = false;
				// airJumpReady allows one mid-air jump later in updateSpring.
				airJumpReady = true;
				knockedBack = false;
				isFalling = true;
				actionTimer = 0;
				actionLimit = 12;
				animSpeed = 0;

				// The side spring kicks 8 pixels per frame in the direction faced.
				if (facingLeft != 0) {
					kickX = -8;
				} else {
					kickX = 8;
				}
				kickY = -3;
				lastTileY = cellY;
				lastTileX = cellX;
				springAnim[0] = 1;
				springAnim[1] = cellX;
				springAnim[2] = cellY;
				// The player is centred on the spring cell before the kick, so the launch always
				// starts from the same spot.
				posX = cellX * 16 + 8 << 8;
				posY = cellY * 16 << 8;
				flashTimer = 3;
				playEffect(8457);
				// Returns at once, so the second probe and the goal test wait until the next
				// frame.
				return;

			case 5:
				if (lastTileX == cellX && lastTileY == cellY) {
					break;
				}
				isMoving = true;
				inAir = false;
				airJumpReady = false;
				knockedBack = false;
				isFalling = false;
				actionTimer = 0;
				actionLimit = 5;
				animSpeed = 0;
				kickX = 0;
				kickY = -8;
				lastTileY = cellY;
				lastTileX = cellX;
				springAnim[0] = 1;
				springAnim[1] = cellX;
				springAnim[2] = cellY;
				posX = cellX * 16 + 8 << 8;
				posY = cellY * 16 << 8;
				flashTimer = 3;
				playEffect(8457);
				return;
			case 15:
				showMarker = true;
				markerY = cellY * 16 + 12;
				break;
			default:
				break;
			}
			// Reaching the goal cell clears all movement, centres the player on it and starts the
			// goal sequence with subState 0.
			if (startTileX[1] == cellX && startTileY[1] == cellY) {
				posX = cellX * 16 + 8 << 8;
				posY = cellY * 16 << 8;
				velocityY = 9;
				lastTileX = -1;
				lastTileY = -1;
				springAnim[0] = 0;
				animSpeed = 2;
				isMoving = false;
				inAir = false;
				knockedBack = false;
				isFalling = false;
				subState = 0;
				facingLeft = 0;
				flashTimer = 5;
				canvas.setLeftSoftKey(blankCommand);
				setState(52);
			}

		}

	}

	/**
	 * Airborne vertical motion. Falling (velocityY > 0) looks at the cell under the feet after the
	 * step, and rising probes upward with tileCollision. Falling speed grows by 1 per frame up to
	 * 8. Landing always stores 9, a value the increments never reach, together with inAir
	 * false.
	 */
	private void updateVerticalMove() {
		if (velocityY > 0) {
			// Cell under the feet after the step; only falling checks the floor.
			int cellIdx = mapWidth * ((posY >> 8) + velocityY + 15 >> 4)
					+ (posX >> 8 >> 4);
			tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
					: tileMap[cellIdx / 2] & 0xf;
			switch (tileCode) {
			case 6:
			case 7:
			case 14:
				// Rounds the landing y down to a cell boundary: y 40 falling 5 gives 45 - (45 &
				// 15) = 32, so the feet rest on the solid row.
				posY = (posY >> 8) + velocityY - ((posY >> 8) + velocityY & 0xf) << 8;
				velocityY = 9;
				animSpeed = 2;
				inAir = false;
				isFalling = false;
				cameraMoving = true;
				return;

			case 12:
			case 13:
				tileCol = posX >> 8 & 0xf;
				tileRow = (posY >> 8) + velocityY + 15 & 0xf;
				// On code 12 the surface is at row = column inside the cell, so x & 15 = 4 with
				// the feet at row 10 lifts the player 6 pixels; code 13 mirrors this with 15 -
				// column.
				if (tileCol < tileRow && tileCode == 12) {
					posY = (posY >> 8) + velocityY - (tileRow - tileCol) << 8;
					velocityY = 9;
					animSpeed = 2;
					inAir = false;
					isFalling = false;
					cameraMoving = true;
					return;
				}
				if (tileCol + tileRow > 15 && tileCode == 13) {
					posY = (posY >> 8) + velocityY - (tileRow - (15 - tileCol)) << 8;
					velocityY = 9;
					animSpeed = 2;
					inAir = false;
					isFalling = false;
					cameraMoving = true;
					return;
				}
				break;
			default:
				break;
			}
			posY = (posY >> 8) + velocityY << 8;
			stepY = velocityY;
			if (velocityY < 8) {
				velocityY++;
			}
		} else {
			// The apex frame does not move; the next frame starts the fall at 1.
			if (velocityY == 0) {
				stepY = velocityY;
				velocityY++;
				return;
			}
			hitResult = tileCollision(posX >> 8, 0, posY >> 8, velocityY);
			if ((hitResult & 0x80) == 0) {
				posY = (posY >> 8) + velocityY << 8;
				stepY = velocityY;
				velocityY++;
			} else {
				// Head bump: the top is placed just under the blocking row (row 2 gives y 48), and
				// the speed turns downward at one less, so -5 becomes 6.
				posY = (hitResult << 8 >> 24 << 4) + 16 << 8;
				velocityY = (velocityY - 1) * -1;
				if ((tileCollision(posX >> 8, 0, posY >> 8, 0) & 0x80) != 0) {
					velocityY = 9;
					animSpeed = 2;
					inAir = false;
					isFalling = false;
				}
			}

		}

	}

	private void updateKnockback() {
		// Upward kicks first test the ceiling; a hit ends the kick and places the player under the
		// blocking row.
		if (kickY < 0) {
			hitResult = tileCollision(posX >> 8, 0, posY >> 8, kickY);
			if ((hitResult & 0x80) != 0) {
				posY = (hitResult << 8 >> 24 << 4) + 16 << 8;
				velocityY = 8;
				lastTileX = 0;
				lastTileY = 0;
				isMoving = false;
				if (!knockedBack) {
					flashTimer = 3;
					playEffect(12554);
				}
				knockedBack = false;
				if ((tileCollision(posX >> 8, 0, posY >> 8, 0) & 0x80) != 0) {
					velocityY = 9;
					lastTileX = -1;
					lastTileY = -1;
					animSpeed = 2;
					inAir = false;
					isFalling = false;
				}
				return;
			}
			posY = (posY >> 8) + kickY << 8;
			stepY = kickY;
		}
		// A ground kick can be steered: held right sets kickX to 4, held left to -4.
		if (!isFalling) {
			if ((keyState & 0x4000) == 0 && (keyState & 0x40) == 0) {
				if ((keyState & 0x2000) != 0 || (keyState & 0x10) != 0) {
					kickX = -4 + speedBoost / 2;
				}
			} else {
				kickX = 4 + speedBoost / 2;
			}
		}
		// A blocked side move snaps to the wall: a hit in column 3 places x at 69. Unless the feet
		// are on a slope, the kick bounces back the other way.
		if (kickX < 0) {
			hitResult = tileCollision(posX >> 8, kickX, posY >> 8, 0);
			if ((hitResult & 0x80) == 0) {
				facingLeft = 1;
				posX = (posX >> 8) + kickX << 8;
				stepX = kickX;
			} else {
				posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
				int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
						+ (posX >> 8 >> 4);
				tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
						: tileMap[cellIdx / 2] & 0xf;
				if (tileCode != 12 && tileCode != 13) {
					facingLeft = 0;
					posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
					kickX *= -1;
					if (!knockedBack) {
						flashTimer = 3;
						playEffect(12554);
					}
				} else {
					// Hitting a wall while standing on a slope turns into a steep upward kick of
					// 16; actionTimer 9 leaves only a few frames before the kick ends.
					posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
					isMoving = true;
					inAir = false;
					airJumpReady = false;
					knockedBack = true;
					isFalling = false;
					actionTimer = 9;
					kickX = -2;
					kickY = -16;
					flashTimer = 3;
					playEffect(12554);

				}

			}
		} else if (kickX > 0) {
			hitResult = tileCollision(posX >> 8, kickX, posY >> 8, 0);
			if ((hitResult & 0x80) == 0) {
				facingLeft = 0;
				posX = (posX >> 8) + kickX << 8;
				stepX = kickX;
			} else {
				// Right-side snap: column 4 gives 64 - 2 - 4 = 58, just left of the wall.
				posX = (hitResult >> 24 << 4) - 2 - wallMargin << 8;
				int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
						+ (posX >> 8 >> 4);
				tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
						: tileMap[cellIdx / 2] & 0xf;
				if (tileCode != 12 && tileCode != 13) {
					facingLeft = 1;
					posX = (hitResult >> 24 << 4) - 2 - wallMargin << 8;
					kickX *= -1;
					if (!knockedBack) {
						flashTimer = 3;
						playEffect(12554);
					}
				} else {
					posX = (hitResult >> 24 << 4) - 2 - wallMargin << 8;
					isMoving = true;
					inAir = false;
					airJumpReady = false;
					knockedBack = true;
					isFalling = false;
					actionTimer = 9;
					kickX = 2;
					kickY = -16;
					flashTimer = 3;
					playEffect(12554);

				}
			}
		}
		// When the kick runs out, spring flights continue as air control with a small -3 hop;
		// other kicks become a jump of -8, or -16 for the knocked-back ones.
		actionTimer++;
		if (actionTimer > actionLimit) {
			lastTileX = -1;
			lastTileY = -1;
			isMoving = false;
			if (isFalling) {
				velocityY = -3;
			} else {
				inAir = true;
				if (knockedBack) {
					velocityY = -16;
				} else {
					velocityY = -8;
				}
			}
			knockedBack = false;
			return;
		}
		// Emits at most one particle per frame into a free particleAnims slot, except during a falling
		// knock-back. nextInt() % 5 gives a jitter of -4..4.
		if ((isFalling && !knockedBack) || !isFalling) {
			for (int i = 0; i < 20; i++) {
				if (particleAnims[i][2] == 0) {
					particleAnims[i][0] = (posX >> 8) + random.nextInt() % 5;
					particleAnims[i][1] = (posY >> 8) + random.nextInt() % 5;
					particleAnims[i][2] = 1;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Air control while isFalling. The kick speed decays by 1 per frame toward 0 while the keys
	 * add plus or minus 2. After a side spring (airJumpReady), pressing jump turns the flight into a
	 * -8 jump with a dust puff. airJumpReady is then cleared, so this works once per spring.
	 */
	private void updateSpring() {
		cameraMoving = true;
		int pushX = 0;
		// The mid-air jump needs both the jump key and airJumpReady; otherwise this frame is
		// ordinary air control.
		if (((keyState & 0x1000) == 0 && (keyState & 0x4) == 0) || !airJumpReady) {
			if ((keyState & 0x4000) == 0 && (keyState & 0x40) == 0) {
				if ((keyState & 0x2000) != 0 || (keyState & 0x10) != 0) {
					pushX = -2;
					facingLeft = 1;
				}
			} else {
				pushX = 2;
				facingLeft = 0;
			}
			// Kick speed moves one step toward 0 before the move, so a kick of 8 gives 7, 6, 5
			// pixels on later frames, plus 2 per frame from the keys.
			if (kickX < 0) {
				kickX++;
				hitResult = tileCollision(posX >> 8, kickX + pushX, posY >> 8, 0);
				if ((hitResult & 0x80) == 0) {
					posX = (posX >> 8) + kickX + pushX << 8;
					stepX = kickX;
				} else {
					// A wall stops the flight: x is snapped beside the column and air control
					// ends.
					posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
					isFalling = false;
				}
			} else if (kickX > 0) {
				kickX--;
				hitResult = tileCollision(posX >> 8, kickX + pushX, posY >> 8, 0);
				if ((hitResult & 0x80) == 0) {
					posX = (posX >> 8) + kickX + pushX << 8;
					stepX = kickX;
				} else {
					posX = (hitResult >> 24 << 4) - 1 - wallMargin << 8;
					isFalling = false;
				}
			} else {
				hitResult = tileCollision(posX >> 8, kickX + pushX, posY >> 8, 0);
				if ((hitResult & 0x80) == 0) {
					posX = (posX >> 8) + kickX + pushX << 8;
					stepX = kickX;
				} else {
					if (pushX > 0) {
						posX = (hitResult >> 24 << 4) - 1 - wallMargin << 8;
					}
					if (pushX < 0) {
						posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
					}
					isFalling = false;
				}
			}
			return;
		}
		velocityY = -8;
		isFalling = false;
		inAir = true;
		airJumpReady = false;
		dustAnim[0] = posX >> 8;
		dustAnim[1] = posY >> 8;
		dustAnim[2] = 1;
		flashTimer = 3;
		playEffect(8455);
	}

	/**
	 * Ground movement. Speed is 4, or 6 for characters 1 and 3, and is halved on a marker tile (code
	 * 15).
	 */
	private void updateWalkingCollision() {
		// Speed is chosen fresh on every call, so the halving on a marker tile lasts only that
		// frame.
		savedSpeed = moveSpeed;
		if (character != 1 && character != 3) {
			moveSpeed = 4;
		} else {
			moveSpeed = 6;
		}
		if (showMarker) {
			moveSpeed /= 2;
		}
		if ((keyState & 0x4000) == 0 && (keyState & 0x40) == 0) {
			if ((keyState & 0x2000) == 0 && (keyState & 0x10) == 0) {
				animPhase = 0;
			} else {
				if (!inAir && !isFalling) {
					int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
							+ (posX >> 8 >> 4);
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
					// On a slope the walk follows the surface diagonally: moving left on 12 goes
					// up, on 13 goes down; the move is skipped when the next cell is solid.
					switch (tileCode) {
					case 12: {
						int slopeIdx = mapWidth * ((posY >> 8) - moveSpeed + 15 >> 4)
								+ ((posX >> 8) - moveSpeed >> 4);
						tileCode = (slopeIdx & 1) == 0 ? (tileMap[slopeIdx / 2] & 0xf0) >> 4
								: tileMap[slopeIdx / 2] & 0xf;
						if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
							facingLeft = 1;
							posX = (posX >> 8) - moveSpeed << 8;
							stepX = -moveSpeed;
							posY = (posY >> 8) - moveSpeed << 8;
						}
						return;
					}
					case 13: {
						int slopeIdx = mapWidth * ((posY >> 8) + moveSpeed + 15 >> 4)
								+ ((posX >> 8) - moveSpeed >> 4);
						tileCode = (slopeIdx & 1) == 0 ? (tileMap[slopeIdx / 2] & 0xf0) >> 4
								: tileMap[slopeIdx / 2] & 0xf;
						if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
							facingLeft = 1;
							posX = (posX >> 8) - moveSpeed << 8;
							stepX = -moveSpeed;
							posY = (posY >> 8) + moveSpeed << 8;
						} else {
							int floorIdx = mapWidth * ((posY >> 8) + moveSpeed >> 4)
									+ ((posX >> 8) - moveSpeed >> 4);
							tileCode = (floorIdx & 1) == 0 ? (tileMap[floorIdx / 2] & 0xf0) >> 4
									: tileMap[floorIdx / 2] & 0xf;
							if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
								facingLeft = 1;
								posX = (posX >> 8) - moveSpeed << 8;
								stepX = -moveSpeed;
								// Walking down onto solid ground rounds y down to the cell
								// boundary so the feet rest on the floor.
								posY = (posY >> 8) + moveSpeed - ((posY >> 8) + moveSpeed & 0xf) << 8;
							}
						}
						return;
					}
					default:
						break;
					}
				}
				// Flat walking: move left by moveSpeed unless the probe hits a solid column.
				hitResult = tileCollision(posX >> 8, -moveSpeed, posY >> 8, 0);
				if ((hitResult & 0x80) == 0) {
					facingLeft = 1;
					posX = (posX >> 8) - moveSpeed << 8;
					stepX = -moveSpeed;
				} else {
					// When blocked, the player steps up 8 pixels if the cell one row above the
					// starting height is open. bumpTimer counts 1, 2 and back to 0 in
					// updateGameplay and holds off the fall check meanwhile, so a one-tile ledge
					// is climbed in two steps. Column 0 and being in the air take the wall case through the
					// value 20, which no case matches.
					if (!inAir && (posX >> 8) - moveSpeed - wallMargin >> 4 > 0) {
						int cellIdx = mapWidth * ((posY >> 8) - 16 + bumpTimer * 8 >> 4)
								+ ((posX >> 8) - moveSpeed - wallMargin >> 4);
						tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
								: tileMap[cellIdx / 2] & 0xf;
					} else {
						tileCode = 20;
					}
					switch (tileCode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						// free space above the wall: step up
						facingLeft = 1;
						posY = (posY >> 8) - 8 << 8;
						if (bumpTimer == 0) {
							bumpTimer = 1;
						}
						break;

					default:
						facingLeft = 1;
						posX = ((hitResult >> 24) + 1 << 4) + 1 + wallMargin << 8;
						break;
					}
				}
			}
		} else {
			if (!inAir && !isFalling) {
				int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4)
						+ (posX >> 8 >> 4);
				tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
						: tileMap[cellIdx / 2] & 0xf;
				switch (tileCode) {
				case 12: {
					int slopeIdx = mapWidth * ((posY >> 8) + moveSpeed + 15 >> 4)
							+ ((posX >> 8) + moveSpeed >> 4);
					tileCode = (slopeIdx & 1) == 0 ? (tileMap[slopeIdx / 2] & 0xf0) >> 4
							: tileMap[slopeIdx / 2] & 0xf;
					if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
						facingLeft = 0;
						posX = (posX >> 8) + moveSpeed << 8;
						stepX = moveSpeed;
						posY = (posY >> 8) + moveSpeed << 8;
					} else {
						int floorIdx = mapWidth * ((posY >> 8) + moveSpeed >> 4)
								+ ((posX >> 8) + moveSpeed >> 4);
						tileCode = (floorIdx & 1) == 0 ? (tileMap[floorIdx / 2] & 0xf0) >> 4
								: tileMap[floorIdx / 2] & 0xf;
						if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
							facingLeft = 0;
							posX = (posX >> 8) + moveSpeed << 8;
							stepX = moveSpeed;
							posY = (posY >> 8) + moveSpeed - ((posY >> 8) + moveSpeed & 0xf) << 8;
						}
					}
					return;
				}
				case 13: {
					int slopeIdx = mapWidth * ((posY >> 8) - moveSpeed + 15 >> 4)
							+ ((posX >> 8) + moveSpeed >> 4);
					tileCode = (slopeIdx & 1) == 0 ? (tileMap[slopeIdx / 2] & 0xf0) >> 4
							: tileMap[slopeIdx / 2] & 0xf;
					if (tileCode != 6 && tileCode != 7 && tileCode != 14) {
						facingLeft = 0;
						posX = (posX >> 8) + moveSpeed << 8;
						stepX = moveSpeed;
						posY = (posY >> 8) - moveSpeed << 8;
					}
					return;
				}
				default:
					break;
				}
			}
			// Same as the left branch, mirrored; the right edge test uses mapWidth - 1 instead of
			// column 0.
			hitResult = tileCollision(posX >> 8, moveSpeed, posY >> 8, 0);
			if ((hitResult & 0x80) == 0) {
				facingLeft = 0;
				posX = (posX >> 8) + moveSpeed << 8;
				stepX = moveSpeed;
			} else {
				// A step-up is tried only on the ground and while the cell ahead stays inside the
				// map.
				if (!inAir && mapWidth - 1 >= (posX >> 8) + wallMargin + moveSpeed >> 4) {
					int cellIdx = mapWidth * ((posY >> 8) - 16 + bumpTimer * 8 >> 4)
							+ ((posX >> 8) + wallMargin + moveSpeed >> 4);
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
				} else {
					tileCode = 20;
				}
				switch (tileCode) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					facingLeft = 0;
					posY = (posY >> 8) - 8 << 8;
					if (bumpTimer == 0) {
						bumpTimer = 1;
					}
					break;

				default:
					facingLeft = 0;
					// Snap left of the wall: a hit in column 4 gives 64 - 1 - 4 = 59, so x +
					// wallMargin stays inside column 3.
					posX = (hitResult >> 24 << 4) - 1 - wallMargin << 8;
					break;
				}
			}
		}
		moveSpeed = savedSpeed;
	}

	private void updatePitFall() {
		// The pit sequence reuses subState: 10 frames of pause, the fall sound at 10, then
		// subState stays at 11.
		if (subState == 1) {
			canvas.setLeftSoftKey(blankCommand);
		}
		if (subState < 10) {
			subState++;
			return;
		}
		if (subState == 10) {
			playEffect(4356);
			subState++;
		}
		// From then on the figure rises 3 pixels per frame and sways by bobDir until it leaves the
		// view.
		if (subState < 12) {
			bobX += bobDir;
			bobY += 3;
		}
		if (bobX < -4 || bobX > 4) {
			bobDir *= -1;
		}
		// Once the figure is more than 100 pixels above the view, the stage ends: a spare life
		// respawns through state 50 at step 11, otherwise the game-over overlay waits for code 16
		// or 5.
		if (screenY - bobY < -100) {
			if (lives - 1 < 0) {
				showGameOver = true;
				if (keyAction == 16 || keyAction == 5) {
					showGameOver = false;
					subState = 0;
					canvas.setLeftSoftKey(blankCommand);
					isMoving = false;
					inAir = false;
					airJumpReady = false;
					knockedBack = false;
					isFalling = false;
					inPit = false;
					cursor = 0;
					world = 1;
					loadRecord(world + 1);
					setState(11);
					GameCanvas.setSoftKeys(okCommand, exitCommand);
					if (soundOn == 0) {
						sound.load(0, "/sound/title.mid", true);
						SoundPlayer.play(0, 1, true);
					}
				}
			} else {
				lives--;
				subState = 11;
				if (selectedMode != 0) {
					coinCount = 0;
				}
				isMoving = false;
				inAir = false;
				airJumpReady = false;
				knockedBack = false;
				isFalling = false;
				inPit = false;
				canvas.setLeftSoftKey(blankCommand);
				setState(50);
			}
		}
	}

	// returns 0x80 on a blocking hit; the hit column is in bits 24 and up, the row in bits 16 to 23
	private int tileCollision(int px, int dx, int py, int dy) {
		// The low byte reports the last cell seen: 1 open, 2 slope code 12, 4 slope code 13; 0x80
		// returns at once on solid tiles or outside the map.
		int result = 1;
		int stepCol = 1;
		int stepRow = 1;
		if (dx == 0) {
			int startRow;
			int endRow;
			if (dy == 0) {
				// Standing probe: rows (py >> 4) + 1 up to (py + 17) >> 4. At py 32 only row 3,
				// the row under the feet, is tested.
				startRow = py >> 4;
				endRow = py + 16 + 1 >> 4;
			} else if (dy < 0) {
				stepRow = -1;
				startRow = py >> 4;
				endRow = py + dy >> 4;
			} else {
				startRow = py + 16 >> 4;
				endRow = py + 16 + dy >> 4;
			}
			// The start row is skipped, so only rows the moving edge enters are tested; a vertical
			// move that stays inside its row tests nothing.
			for (int row = startRow + stepRow; row != endRow + stepRow; row += stepRow) {
				for (int side = 0; side < 2; side++) {
					int col;
					if (side == 0) {
						// Each row is tested at both edges of the collision box, x plus and minus
						// wallMargin.
						col = px + wallMargin >> 4;
					} else {
						col = px - wallMargin >> 4;
					}
					// Cells outside the map block, so the map edge acts as a wall and a floor.
					if (col < 0 || mapWidth <= col || row < 0 || mapHeight <= row) {
						return 0x80 | col << 24 | row << 16;
					}
					int cellIdx = mapWidth * row + col;
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
					switch (tileCode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 8:
					case 9:
					case 10:
					case 11:
					case 15:
						result = 1 | col << 24 | row << 16;
						break;
					// Coins are taken as the probe passes over them, so a probe that is later
					// rejected still collects.
					case 3:
						if ((cellIdx & 1) == 0) {
							tileMap[cellIdx / 2] &= 0xf;
						} else {
							tileMap[cellIdx / 2] &= 0xf0;
						}
						for (int slot = 0; slot < 20; slot++) {
							if (pickupAnims[slot][2] == 0) {
								pickupAnims[slot][0] = col;
								pickupAnims[slot][1] = row;
								pickupAnims[slot][2] = 1;
								break;
							}
						}
						coinCount++;
						stageCoins++;
						canvas.vibrate(100);
						playEffect(264);
						if (coinCount == 100) {
							if (lives < 9) {
								lives++;
							}
							coinCount = 0;
							playEffect(12556);
						}
						break;
					case 6:
					case 7:
					case 14:
						return 0x80 | col << 24 | row << 16;
					case 12:
						result = 2 | col << 24 | row << 16;
						break;
					case 13:
						result = 4 | col << 24 | row << 16;
						break;
					default:
						break;
					}
				}
			}
			return result;
		}
		// Horizontal probe: the columns the leading edge enters, tested at the head row and at the
		// row 15 pixels down. At px 56 moving 4 right, column 4 is tested.
		if (dy == 0) {
			int startCol;
			int endCol;
			if (dx < 0) {
				stepCol = -1;
				startCol = px - wallMargin >> 4;
				endCol = px - wallMargin + dx >> 4;
			} else {
				startCol = px + wallMargin >> 4;
				endCol = px + wallMargin + dx >> 4;
			}
			for (int col = startCol + stepCol; col != endCol + stepCol; col += stepCol) {
				for (int side = 0; side < 2; side++) {
					int row;
					if (side == 0) {
						row = py >> 4;
					} else {
						row = py + 15 >> 4;
					}
					if (col < 0 || mapWidth <= col || row < 0 || mapHeight <= row) {
						return 0x80 | col << 24 | row << 16;
					}
					int cellIdx = mapWidth * row + col;
					tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
							: tileMap[cellIdx / 2] & 0xf;
					switch (tileCode) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 8:
					case 9:
					case 10:
					case 11:
					case 15:
						result = 1 | col << 24 | row << 16;
						break;
					case 3:
						if ((cellIdx & 1) == 0) {
							tileMap[cellIdx / 2] &= 0xf;
						} else {
							tileMap[cellIdx / 2] &= 0xf0;
						}
						for (int slot = 0; slot < 20; slot++) {
							if (pickupAnims[slot][2] == 0) {
								pickupAnims[slot][0] = col;
								pickupAnims[slot][1] = row;
								pickupAnims[slot][2] = 1;
								break;
							}
						}
						coinCount++;
						stageCoins++;
						canvas.vibrate(100);
						playEffect(264);
						if (coinCount == 100) {
							if (lives < 9) {
								lives++;
							}
							coinCount = 0;
							playEffect(12556);
						}
						break;
					case 6:
					case 7:
					case 14:
						return 0x80 | col << 24 | row << 16;
					case 12:
						result = 2 | col << 24 | row << 16;
						break;
					case 13:
						result = 4 | col << 24 | row << 16;
						break;
					default:
						break;
					}
				}
			}
			return result;
		}
		// Moves with both dx and dy non-zero are not probed and report open.
		return result;
	}

	/**
	 * Runs after movement each frame. Standing with either foot (x plus or minus 7) on a code 7
	 * tile sets inPit, which starts the updatePitFall sequence. Otherwise the player
	 * settles onto slopes, and a body corner inside a solid tile moves the player back to
	 * targetX/Y, the position at the start of this frame.
	 */
	private void resolveTileOverlap() {
		if (!inAir && !isMoving) {
			for (int side = 0; side < 2; side++) {
				// The two foot cells, 7 pixels left and right of centre in the row below the
				// player; a code 7 tile under either starts the pit.
				int cellIdx = mapWidth * ((posY >> 8) + 16 >> 4)
						+ ((posX >> 8) + 14 * side - 7 >> 4);
				tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
						: tileMap[cellIdx / 2] & 0xf;
				if (tileCode == 7) {
					pitTileX = posX >> 8 >> 4;
					pitTileY = (posY >> 8) + 16 >> 4;
					bobX = 0;
					bobY = 0;
					subState = 0;
					inPit = true;
					flashTimer = 3;
					canvas.clearEvents();
					clearDummy();
					playEffect(12555);
					return;
				}
			}
		}
		// Cell at the feet; slope tiles lift the player onto the surface, other tiles go through
		// the corner check.
		int cellIdx = mapWidth * ((posY >> 8) + 15 >> 4) + (posX >> 8 >> 4);
		tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
				: tileMap[cellIdx / 2] & 0xf;
		tileCol = posX >> 8 & 0xf;
		tileRow = (posY >> 8) + 15 & 0xf;
		switch (tileCode) {
		case 12:
			// Same surface rule as landing: on code 12, column 4 at row 10 lifts the player 6
			// pixels.
			if (tileCol < tileRow) {
				posY = (posY >> 8) - (tileRow - tileCol) << 8;
				animSpeed = 2;
				inAir = false;
				isFalling = false;
			}
			return;
		case 13:
			if (tileCol + tileRow > 15) {
				posY = (posY >> 8) - (tileRow - (15 - tileCol)) << 8;
				animSpeed = 2;
				inAir = false;
				isFalling = false;
			}
			return;
		default:
			// pushed into a wall: go back to the previous position
			for (int corner = 0; corner < 4; corner++) {
				// Each body corner in a solid tile moves the player back toward the start-of-frame
				// position.
				int cornerIdx = mapWidth * ((posY >> 8) + dirY[corner] >> 4)
						+ ((posX >> 8) + dirX[corner] >> 4);
				tileCode = (cornerIdx & 1) == 0 ? (tileMap[cornerIdx / 2] & 0xf0) >> 4
						: tileMap[cornerIdx / 2] & 0xf;
				switch (tileCode) {
				case 6:
				case 7:
				case 14: {
					// If the start-of-frame cell was a slope, only y is restored so the player can
					// keep sliding along it.
					int prevIdx = mapWidth * ((targetY >> 8) + 15 >> 4) + (targetX >> 8 >> 4);
					switch ((prevIdx & 1) == 0 ? (tileMap[prevIdx / 2] & 0xf0) >> 4
							: tileMap[prevIdx / 2] & 0xf) {
					case 12:
					case 13:
						posY = targetY;
						velocityY = 9;
						animSpeed = 2;
						inAir = false;
						isFalling = false;
						continue;
					default:
						posX = targetX;
						posY = targetY;
						velocityY = 9;
						animSpeed = 2;
						inAir = false;
						isFalling = false;
						continue;
					}
				}
				default:
					break;
				}
			}
			return;
		}
	}

	private void updateCamera() {
		// While the camera is settled and the player walks, the target leads the motion: stepX 4
		// gives 52, stepX -6 gives 82; the result is clamped to 16..96.
		if (!cameraMoving && stepX != 0) {
			cameraTargetX = 64 - stepX * 3;
		} else if (facingLeft == 0) {
			cameraTargetX = 52;
		} else {
			cameraTargetX = 76;
		}
		if (cameraTargetX > 96) {
			cameraTargetX = 96;
		} else if (cameraTargetX < 16) {
			cameraTargetX = 16;
		}
		scrollDelta = 0;
		// The view eases 2 pixels per frame toward the target, 1 pixel when one away, and stops
		// easing once the player is exactly on target.
		if (stepX != 0 || cameraMoving) {
			if (cameraTargetX - ((posX >> 8) - scrollX) > 0) {
				scrollDelta = -2;
				if (cameraTargetX - ((posX >> 8) - scrollX) == 1) {
					scrollDelta = -1;
				}
			} else if (cameraTargetX - ((posX >> 8) - scrollX) < 0) {
				scrollDelta = 2;
				if (cameraTargetX - ((posX >> 8) - scrollX) == -1) {
					scrollDelta = 1;
				}
			} else {
				scrollDelta = 0;
				cameraMoving = false;
			}
		}
		// scrollX also takes the player's whole step, so the easing is a correction on top of
		// following.
		scrollX += stepX + scrollDelta;
		if (scrollX > pixelWidth - 112) {
			scrollX = pixelWidth - 112;
		} else if (scrollX < 0) {
			scrollX = 0;
		}
		screenX = (posX >> 8) - scrollX;
		// Vertically the player sits cameraBiasY below the top, except near the top and bottom of
		// the map where the view stops at the edge.
		if (posY >> 8 < cameraBiasY) {
			scrollY = 0;
		} else if (posY >> 8 > pixelHeight - cameraMarginY) {
			scrollY = pixelHeight - 112;
		} else {
			scrollY = (posY >> 8) - cameraBiasY;
		}
		if (scrollY > pixelHeight - 112) {
			scrollY = pixelHeight - 112;
		} else if (scrollY < 0) {
			scrollY = 0;
		}
		// The + 8 matches the 8-pixel downward offset at which drawMap draws the map.
		screenY = (posY >> 8) - scrollY + 8;
	}

	private void loadStage(int stage) {
		loadingStage = stage;
		loadStep = 0;
		try {
			// Map resources are named by world and stage, e.g. world 2 gives "2_" followed by
			// GameConfig.mapFiles[stage].
			mapStream = getClass().getResourceAsStream(world + "_" + GameConfig.mapFiles[stage]);
		} catch (Exception e) {
		}
	}

	// reads the map in several steps and returns the progress in percent
	private int loadStageChunk() {
		int progress = 0;
		try {
			// One step per call: header and first quarter, then quarters two to four, then the
			// trailer, reporting 10, 30, 50, 70, 90 and 100 percent.
			switch (loadStep) {
			case 0:
				progress = 10;
				loadStep++;
				break;
			case 1: {
				for (int i = 0; i < 2; i++) {
					// Header values are big-endian 16-bit numbers: start cell, goal cell, then
					// width and height in cells.
					startTileX[i] = (short) (mapStream.read() << 8 | mapStream.read());
					startTileY[i] = (short) (mapStream.read() << 8 | mapStream.read());
				}
				mapWidth = mapStream.read() << 8 | mapStream.read();
				mapHeight = mapStream.read() << 8 | mapStream.read();
				pixelWidth = 16 * mapWidth;
				pixelHeight = 16 * mapHeight;
				maxScrollX = pixelWidth - 112;
				maxScrollY = pixelHeight - 112;
				// Two cells per byte, so a 30 by 17 map has 255 bytes, split at 63, 127, 191 and
				// 255.
				int byteCount = mapWidth * mapHeight / 2;
				quarter1End = byteCount * 1 / 4;
				quarter2End = byteCount * 2 / 4;
				quarter3End = byteCount * 3 / 4;
				quarter4End = byteCount * 4 / 4;
				for (int i = 0; i < quarter1End; i++) {
					tileMap[i] = (byte) mapStream.read();
					tileMapCopy[i] = tileMap[i];
				}
				progress = 30;
				loadStep++;
				break;
			}
			case 2:
				for (int i = quarter1End; i < quarter2End; i++) {
					tileMap[i] = (byte) mapStream.read();
					tileMapCopy[i] = tileMap[i];
				}
				progress = 50;
				loadStep++;
				break;
			case 3:
				for (int i = quarter2End; i < quarter3End; i++) {
					tileMap[i] = (byte) mapStream.read();
					tileMapCopy[i] = tileMap[i];
				}
				progress = 70;
				loadStep++;
				break;
			case 4: {
				int i;
				for (i = quarter3End; i < quarter4End; i++) {
					tileMap[i] = (byte) mapStream.read();
					tileMapCopy[i] = tileMap[i];
				}
				// With an odd cell count the last cell sits alone in the high nibble of one extra
				// byte.
				if (mapWidth * mapHeight % 2 != 0) {
					tileMap[i] = (byte) mapStream.read();
					tileMapCopy[i] = tileMap[i];
				}
				progress = 90;
				loadStep++;
				break;
			}
			case 5: {
				// Two trailing bytes are read and discarded so the whole resource is consumed.
				mapStream.read();
				mapStream.read();
				progress = 100;
				loadStep++;
				break;
			}
			default:
				progress = 100;
				break;
			}
		} catch (Exception e) {
			loadingStage = -1;
		}
		return progress;
	}

	/**
	 * Called once the map is in memory; the stream is dropped whether or not close succeeds.
	 */
	private void closeStream() {
		try {
			if (mapStream != null) {
				mapStream.close();
			}
		} catch (Exception e) {
		}
		mapStream = null;
		System.gc();
	}

	private void drawLoadBar(Graphics g) {
		if (loadCounter < 0) {
			// Bar width grows with loadStep; 11 images give 11 * 180 / 55 = 36 pixels. Before the
			// countdown ends, only the splash image is shown.
			int barWidth = loadStep * 180 / loadTotal;
			if (canvas.splashImage != null) {
				canvas.splashImage = null;
			}
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 262);
			if (canvas.loadingBackground != null) {
				g.drawImage(canvas.loadingBackground, 10, 35, Graphics.TOP | Graphics.LEFT);
			}
			if (canvas.loadingLogo != null) {
				g.drawImage(canvas.loadingLogo, 64, 120, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(4361389);
			g.drawRect(29, 212, 181, 4);
			g.setColor(6505026);
			g.fillRect(30, 213, 180, 3);
			g.setColor(6513663);
			g.fillRect(30, 213, barWidth, 3);
		} else {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 262);
			g.drawImage(canvas.splashImage, 120, 131, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static final String formatThreeDigits(int value) {
		// Keeps the last three characters: 7 becomes "007", 100 stays "100" and 1234 gives "234".
		String text = "000" + value;
		return text.substring(text.length() - 3);
	}

	/**
	 * Returns how many tenths of the time limit have passed, 0..10, as a row index into
	 * gaugeTiles. Every threshold must be at least 10, because threshold / 10 is a divisor here
	 * and in drawGameplay.
	 */
	private int getTimeGauge() {
		if (80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage * 2 + selectedMode] / 10) > 10) {
			return 10;
		}
		if (80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage * 2 + selectedMode] / 10) < 0) {
			return 0;
		}
		return 80 * elapsedTicks / 1000 / (GameConfig.thresholds[world - 1][selectedStage * 2 + selectedMode] / 10);
	}

	// maps a tile code to its image, some tiles differ per world
	private int tileImageIndex(int code) {
		// World 2 uses the image one place after world 1 for codes 0, 2, 6, 7 and 10 and above;
		// code 14 gives 22 in world 1 and 23 in world 2.
		if (code == 0) {
			return code + (world - 1);
		}
		if (code == 1) {
			return code + 1;
		}
		if (code == 2) {
			return code + 1 + (world - 1);
		}
		if (code == 6) {
			return code + 2 + (world - 1);
		}
		if (code == 7) {
			return code + 3 + (world - 1);
		}
		if (code > 2 && code < 6) {
			return code + 2;
		}
		if (code > 5 && code < 8) {
			return code + 2 + (world - 1);
		}
		if (code > 7 && code < 10) {
			return code + 4;
		}
		return code * 2 - 6 + (world - 1);
	}

	private void drawSprite(Graphics g, Image image, int x, int y, int anchor) {
		// Logical coordinates are doubled and shifted into the centred area: x 43 lands at
		// screenOffsetX + 86.
		g.drawImage(image, screenOffsetX + x * 200 / 100, screenOffsetY + y * 200 / 100, Graphics.TOP | Graphics.LEFT);
	}

	private void drawFrame(Graphics g, int index, int x, int y, int anchor) {
		g.drawImage(tileImages[index], screenOffsetX + x * 200 / 100, screenOffsetY + y * 200 / 100, Graphics.TOP | Graphics.LEFT);
	}

	private void drawClippedFrame(Graphics g, int index, int x, int y, int srcX, int srcY, int width, int height) {
		// Clips to the target box, draws the whole sheet shifted by the source offset so only the
		// wanted part shows, then restores the play-area clip.
		g.clipRect(screenOffsetX + x * 200 / 100, screenOffsetY + y * 200 / 100, width * 200 / 100, height * 200 / 100);
		g.drawImage(tileImages[index], screenOffsetX + x * 200 / 100 - srcX * 200 / 100,
				screenOffsetY + y * 200 / 100 - srcY * 200 / 100, Graphics.TOP | Graphics.LEFT);
		g.setClip(screenOffsetX, screenOffsetY, 224, 240);
	}

	private void drawFrameRaw(Graphics g, int index, int x, int y, int anchor) {
		// No centring offset: used to draw into the backdrop buffer, where logical cells 0..7 fill
		// 0..223 of its 256 pixels.
		g.drawImage(tileImages[index], x * 200 / 100, y * 200 / 100, Graphics.TOP | Graphics.LEFT);
	}

	// code: image index in bits 16 and up, source cell in bits 8-15, size in cells in bits 0-7
	private void drawTile(Graphics g, int x, int y, int code) {
		// A size field of 0 means one 8-pixel cell, 16 screen pixels after doubling; the source
		// cell fields select which 8-pixel cell of the image appears.
		int width = ((code >> 4 & 0xf) + 1) * 8 * 200 / 100;
		int height = ((code & 0xf) + 1) * 8 * 200 / 100;
		g.clipRect(screenOffsetX + x * 200 / 100, screenOffsetY + y * 200 / 100, width, height);
		g.drawImage(tileImages[code >> 16], screenOffsetX + x * 200 / 100 - (code >> 12 & 0xf) * 8 * 200 / 100,
				screenOffsetY + y * 200 / 100 - (code >> 8 & 0xf) * 8 * 200 / 100, Graphics.TOP | Graphics.LEFT);
		g.setClip(screenOffsetX, screenOffsetY, 224, 240);
	}

	private void fillRectScaled(Graphics g, int x, int y, int width, int height) {
		g.fillRect(screenOffsetX + x * 200 / 100, screenOffsetY + y * 200 / 100, width * 200 / 100, height * 200 / 100);
	}

	private void drawTileColor(Graphics g, int color) {
		g.setColor(color);
	}

	private void drawText(Graphics g, String text, int x, int y, int spacing) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int glyph = chars[i];
			// Digits map to glyphs 0..9 and letters of either case to 16 and up; '-', '/' and '!'
			// have their own glyphs, and '.' draws a small 3-pixel-high piece lower in the cell.
			// Other characters draw nothing but still advance x.
			if (48 <= glyph && glyph <= 57) {
				glyph -= 48;
			} else if (65 <= glyph && glyph <= 90) {
				glyph = glyph - 65 + 16;
			} else if (97 <= glyph && glyph <= 122) {
				glyph = glyph - 97 + 16;
			} else {
				switch (glyph) {
				case 33:
					glyph = 42;
					break;
				case 45:
					glyph = 10;
					break;
				case 46:
					glyph = -2;
					break;
				case 47:
					glyph = 11;
					break;
				default:
					glyph = -1;
					break;
				}
			}
			if (glyph >= 0) {
				// Glyph n is cut from font image 37 at column n % 16 and row n / 16 in 8-pixel
				// cells; "A-1" draws glyphs 16, 10 and 1.
				drawClippedFrame(g, 37, x, y, glyph % 16 * 8, glyph / 16 * 8, 8, 8);
			}
			if (glyph == -2) {
				drawClippedFrame(g, 37, x, y + 5, 80, 21, 8, 3);
			}
			x += spacing;
		}
	}

	// flags: 0x1000 centres the text, bits 4-11 give a width in characters, bits 0-3 the line
	private void drawString(Graphics g, String text, int x, int y, int flags) {
		int drawX = x * 200 / 100;
		int drawY = y * 200 / 100;
		if ((flags & 0x1000) != 0) {
			int charCount = flags >> 4 & 0xff;
			if (charCount == 0) {
				drawX -= smallFont.stringWidth(text) / 2;
			} else {
				drawX -= cursorWidth * charCount / 2;
			}
		}
		int lineY = drawY + (fontHeight + 1) * (flags & 0xf);
		g.drawString(text, screenOffsetX + drawX, screenOffsetY + lineY, Graphics.TOP | Graphics.LEFT);
	}

	private Image readImage(InputStream stream, byte[] buffer) {
		try {
			// Each entry starts with a 16-bit offset and a 16-bit length; its bytes are read into
			// the buffer at that offset, and the image is decoded from buffer[0 .. offset +
			// length), reusing bytes left earlier in the shared buffer.
			int offset = (stream.read() << 8) + stream.read();
			int length = (stream.read() << 8) + stream.read();
			stream.read(buffer, offset, length);
			return Image.createImage(buffer, 0, offset + length);
		} catch (Exception e) {
			return null;
		}
	}

	private void updateVibration() {
		// With vibration disabled the flash is dropped at once; otherwise the alternate colour
		// flag stays on while flashTimer counts down, when ColorSupport.getMaxColor() is 2.
		if (Screen.vibrateDisabled != 0) {
			ColorSupport.setAltColorFlag(false);
			flashTimer = 0;
			return;
		}
		if (flashTimer != 0) {
			if (ColorSupport.getMaxColor() == 2) {
				ColorSupport.setAltColorFlag(true);
			}
			flashTimer--;
		} else {
			ColorSupport.setAltColorFlag(false);
		}

	}

	private static void clearDummy() {
	}

	private static void playEffect(int effectId) {
	}

	// a held key repeats after delay frames, then every repeat frames
	private void readKeys(int delay, int repeat) {
		int event = canvas.pollEvent();
		keyState = canvas.consumeKeyState();
		keyPressed = -1;
		keyAction = -1;
		// A new event becomes both keyPressed and keyAction and restarts the hold counter.
		if (event != -1) {
			keyPressed = event;
			keyAction = event;
			keyHeldTicks = 0;
		} else if (keyState != 0 && keyState == prevKeyState) {
			keyHeldTicks++;
			if (repeat == 0) {
				repeat = 1;
			}
			if (keyHeldTicks >= delay && (keyHeldTicks - delay) % repeat == 0) {
				if ((keyState & 0x1) != 0) {
					keyPressed = 0;
				}
				if ((keyState & 0x2) != 0) {
					keyPressed = 1;
				}
				if ((keyState & 0x4) != 0) {
					keyPressed = 2;
				}
				if ((keyState & 0x8) != 0) {
					keyPressed = 3;
				}
				if ((keyState & 0x10) != 0) {
					keyPressed = 4;
				}
				if ((keyState & 0x20) != 0) {
					keyPressed = 5;
				}
				if ((keyState & 0x40) != 0) {
					keyPressed = 6;
				}
				if ((keyState & 0x80) != 0) {
					keyPressed = 7;
				}
				if ((keyState & 0x100) != 0) {
					keyPressed = 8;
				}
				if ((keyState & 0x200) != 0) {
					keyPressed = 9;
				}
				if ((keyState & 0x400) != 0) {
					keyPressed = 10;
				}
				if ((keyState & 0x800) != 0) {
					keyPressed = 11;
				}
				if ((keyState & 0x1000) != 0) {
					keyPressed = 12;
				}
				if ((keyState & 0x2000) != 0) {
					keyPressed = 13;
				}
				if ((keyState & 0x4000) != 0) {
					keyPressed = 14;
				}
				if ((keyState & 0x8000) != 0) {
					keyPressed = 15;
				}
				if ((keyState & 0x10000) != 0) {
					keyPressed = 16;
				}
				if ((keyState & 0x20000) != 0) {
					keyPressed = 17;
				}
				if ((keyState & 0x40000) != 0) {
					keyPressed = 18;
				}
			}
		} else {
			keyHeldTicks = 0;
		}
		prevKeyState = keyState;
	}

	private void drawTitleBackground(Graphics g) {
		// Fills the 8 by 8 cell backdrop buffer with the current world's tile 0, then draws it and
		// adds a fixed set of decorative tiles on screen only.
		for (int col = 0; col * 16 < 120; col++) {
			for (int row = 0; row * 16 < 120; row++) {
				drawFrameRaw(offscreenGraphics, tileImageIndex(0), col * 16, row * 16, 0);
			}
		}
		drawSprite(g, offscreenImage, 0, 0, 0);
		for (int col = 0; col * 16 < 120; col++) {
			for (int row = 0; row * 16 < 120; row++) {
				if (row == 3 && (col == 0 || col == 7) || row == 4 && (col == 1 || col == 6)) {
					drawFrame(g, tileImageIndex(2), col * 16, row * 16, 0);
				} else if (row == 5 && col == 3) {
					drawFrame(g, tileImageIndex(8), col * 16, row * 16, 0);
				} else if (row == 5 && col == 5) {
					drawFrame(g, tileImageIndex(9), col * 16, row * 16, 0);
				} else if (row == 5 && (col == 0 || col == 1 || col == 6 || col == 7) || row == 4 && (col == 0 || col == 7)) {
					drawFrame(g, tileImageIndex(10), col * 16, row * 16, 0);
				} else if (row == 6) {
					drawFrame(g, tileImageIndex(6), col * 16, row * 16, 0);
				} else if (row == 7) {
					drawFrame(g, tileImageIndex(14), col * 16, row * 16, 0);
				}
			}
		}
	}

	private void drawMenuBackground(Graphics g) {
		// Copies the backdrop last filled by the title screen and adds a few fixed decorative
		// tiles.
		drawSprite(g, offscreenImage, 0, 0, 0);
		for (int col = 0; col * 16 < 120; col++) {
			for (int row = 0; row * 16 < 120; row++) {
				if (col == 0 && row == 0 || col == 6 && row == 0) {
					drawFrame(g, tileImageIndex(3), col * 16, row * 16, 0);
				} else if (col == 0 && row == 6) {
					drawFrame(g, tileImageIndex(8), col * 16, row * 16, 0);
				} else if (col == 3 && row == 6 || col == 5 && row == 6) {
					drawFrame(g, tileImageIndex(11), col * 16, row * 16, 0);
				} else if (row == 7) {
					drawFrame(g, tileImageIndex(6), col * 16, row * 16, 0);
				}
			}
		}
	}

	private void drawEndingBackground(Graphics g) {
		// Copies the backdrop and paints a fixed ending scene of tiles over it.
		drawSprite(g, offscreenImage, 0, 0, 0);
		for (int col = 0; col * 16 < 120; col++) {
			for (int row = 0; row * 16 < 120; row++) {
				if (row == 0 && col == 0 || row == 0 && col == 6) {
					drawFrame(g, tileImageIndex(3), col * 16, row * 16, 0);
				} else if (row == 2 && col == 3 || row == 2 && col == 4 || row == 3 && col == 2) {
					drawFrame(g, tileImageIndex(1), col * 16, row * 16, 0);
				} else if (row == 3 && col == 6) {
					drawFrame(g, tileImageIndex(2), col * 16, row * 16, 0);
				} else if (row == 4 && col == 0) {
					drawFrame(g, tileImageIndex(9), col * 16, row * 16, 0);
				} else if (row == 4 && col == 5) {
					drawFrame(g, tileImageIndex(8), col * 16, row * 16, 0);
				} else if (row == 4 && col == 6) {
					drawFrame(g, tileImageIndex(10), col * 16, row * 16, 0);
				} else if (row == 5 && col == 1) {
					drawFrame(g, tileImageIndex(12), col * 16, row * 16, 0);
				} else if (row == 5 && col == 2) {
					drawFrame(g, tileImageIndex(11), col * 16, row * 16, 0);
				} else if (row == 5 && col == 4) {
					drawFrame(g, tileImageIndex(13), col * 16, row * 16, 0);
				} else if (row == 6 && (col == 0 || col == 1 || col == 4 || col == 5 || col == 6)) {
					drawFrame(g, tileImageIndex(14), col * 16, row * 16, 0);
				} else if (row == 5 && (col == 0 || col == 5 || col == 6) || row == 6 || row == 7) {
					drawFrame(g, tileImageIndex(6), col * 16, row * 16, 0);
				}
			}
		}
	}

	private void drawMap(Graphics g) {
		// The backdrop is shifted by the scroll position within a cell so its tile 0 pattern lines
		// up with the map grid; the map is drawn 8 pixels down, below the HUD row.
		int offsetX = -(scrollX & 0xf);
		int offsetY = -(scrollY & 0xf) + 8;
		int firstCol = scrollX >> 4;
		int firstRow = scrollY >> 4;
		drawSprite(g, offscreenImage, offsetX, offsetY, 0);
		int drawY = 0;
		// Eight rows and eight columns of 16 pixels cover the 112-pixel view even when it starts
		// mid-cell; cells past the map edge are not drawn.
		for (int row = firstRow; row < firstRow + 7 + 1 && row < mapHeight; row++) {
			int rowStart = mapWidth * row;
			int drawX = 0;
			for (int col = firstCol; col < firstCol + 7 + 1 && col < mapWidth; col++) {
				int cellIdx = rowStart + col;
				tileCode = (cellIdx & 1) == 0 ? (tileMap[cellIdx / 2] & 0xf0) >> 4
						: tileMap[cellIdx / 2] & 0xf;
				// Code 0 cells are skipped because the backdrop already shows tile 0 there.
				if (tileCode != 0) {
					drawFrame(g, tileImageIndex(tileCode), drawX + offsetX, drawY + offsetY, 0);
				}
				drawX += 16;
			}
			drawY += 16;
		}
		visibleTileX = firstCol;
		visibleTileY = firstRow;
		// a coin picked up this frame: paint the empty tile over it
		for (int i = 0; i < 20; i++) {
			if (pickupAnims[i][2] == 1) {
				drawFrame(g, tileImageIndex(0), (pickupAnims[i][0] - firstCol) * 16 + offsetX,
						(pickupAnims[i][1] - firstRow) * 16 + offsetY, 0);
				pickupAnims[i][2]++;
			}
		}
	}

	// record 1 holds the settings, records 2 and 3 the progress of each world
	private void createDefaultRecords(RecordStore store) {
		// Called only on an empty store, so addRecord hands out ids 1, 2 and 3 in that order.
		// Record 1 is three bytes. Records 2 and 3 are 57 bytes each: maxCharacter as a byte, then
		// maxStageIndex, four clearedStages and nine stageScores as ints, with -1 marking an
		// unplayed stage.
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.flush();
			byte[] settings = stream.toByteArray();
			// Reset between records so the progress bytes do not follow the settings bytes.
			stream.reset();
			store.addRecord(settings, 0, settings.length);
			out.writeByte(0);
			out.writeInt(0);
			for (int i = 0; i < 4; i++) {
				out.writeInt(0);
			}
			for (int i = 0; i < 9; i++) {
				out.writeInt(-1);
			}
			out.flush();
			byte[] progress = stream.toByteArray();
			stream.reset();
			store.addRecord(progress, 0, progress.length);
			store.addRecord(progress, 0, progress.length);
			out.close();
			stream.close();
		} catch (RecordStoreFullException e) {
		} catch (Exception e) {
		}
		// Garbage collection is requested after every store access, whether or not it succeeded.
		synchronized (this) {
			System.gc();
		}
	}

	private void saveRecord(int recordId) {
		RecordStore store;
		try {
			// The store is created if missing; an empty store first gets all three default records
			// so setRecord has a record to overwrite.
			store = RecordStore.openRecordStore("KAERUTENSHI", true);
		} catch (Exception e) {
			return;
		}
		try {
			if (store.getNumRecords() == 0) {
				createDefaultRecords(store);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			// Layouts match createDefaultRecords: three bytes for record 1, 57 bytes for records 2
			// and 3; any other id writes an empty record.
			switch (recordId) {
			case 1:
				out.writeByte(soundOn);
				out.writeByte(Screen.vibrateDisabled);
				out.writeByte(vibrationOn);
				break;
			case 2:
			case 3:
				out.writeByte(maxCharacter);
				out.writeInt(maxStageIndex);
				for (int i = 0; i < 4; i++) {
					out.writeInt(clearedStages[i]);
				}
				for (int i = 0; i < 9; i++) {
					out.writeInt(stageScores[i]);
				}
				break;
			default:
				break;
			}
			out.flush();
			byte[] data = stream.toByteArray();
			store.setRecord(recordId, data, 0, data.length);
			out.close();
			stream.close();
			store.closeRecordStore();
		} catch (RecordStoreFullException e) {
		} catch (Exception e) {
		}
		synchronized (this) {
			System.gc();
		}
	}

	private void loadRecord(int recordId) {
		RecordStore store;
		try {
			// Opened without creating it, so before the first save this returns at once and the
			// static defaults stay in place.
			store = RecordStore.openRecordStore("KAERUTENSHI", false);
		} catch (Exception e) {
			return;
		}
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(recordId));
			DataInputStream in = new DataInputStream(stream);
			switch (recordId) {
			case 1:
				// Settings come back as signed bytes, so a saved soundOn of -1 reads back as -1
				// and still means off.
				soundOn = in.readByte();
				Screen.vibrateDisabled = in.readByte();
				vibrationOn = in.readByte();
				break;
			case 2:
			case 3:
				// A failure partway leaves the fields read so far updated and the rest unchanged,
				// since the exception is swallowed.
				maxCharacter = in.readByte();
				maxStageIndex = in.readInt();
				for (int i = 0; i < 4; i++) {
					clearedStages[i] = in.readInt();
				}
				for (int i = 0; i < 9; i++) {
					stageScores[i] = in.readInt();
				}
				break;
			default:
				break;
			}
			in.close();
			stream.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		synchronized (this) {
			System.gc();
		}
	}
}
