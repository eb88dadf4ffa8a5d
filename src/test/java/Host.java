import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet kaeruten in MicroEmulator's headless host (memory record store, 240x320
 * device) and plays it through the keys of the GameCanvas the host shows. One start per JVM.
 */
class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final String TITLE_KEYS = "\u786e\u5b9a/\u9000\u51fa", MENU_KEYS = "\u786e\u5b9a/\u8fd4\u56de",
			ASK_KEYS = "\u662f/\u5426", PLAY_KEYS = "\u83dc\u5355/  ";
	static MIDlet midlet;
	static GameCanvas canvas;

	/** Starts the MIDlet as the host does; returns while the splash shows. */
	static void start() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader",
				"system", "kaeruten" });
		await("the MIDlet to show its canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof kaeruten
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	static void startToTitle() throws Exception {
		start();
		awaitTitle(30000);
	}

	static void awaitTitle(long millis) throws Exception {
		await("the title", millis, () -> Screen.clock == 11 && TITLE_KEYS.equals(softKeys()));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void await(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (clock " + Screen.clock + ")");
			}
			Thread.sleep(5);
		}
	}

	static void awaitClock(int clock, long millis) throws Exception {
		await("clock " + clock, millis, () -> Screen.clock == clock);
	}

	/** Presses and releases a key, then waits until the game has read it and a frame more. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		await("the key to be read", 2000, () -> read(canvas, "queueHead").equals(read(canvas, "queueTail")));
		Thread.sleep(120);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void hold(int key) {
		canvas.keyPressed(key);
	}

	static void release(int key) {
		canvas.keyReleased(key);
	}

	/** From the title through the main menu to the stage select. */
	static void toStageSelect() throws Exception {
		press(FIRE);
		awaitClock(12, 2000);
		press(FIRE);
		awaitClock(20, 2000);
	}

	/** From the title through the main menu and stage select into play of the given stage. */
	static void play(boolean ringMode, int stage) throws Exception {
		toStageSelect();
		if (ringMode) {
			press(DOWN);
		}
		press(FIRE);
		press(RIGHT, stage);
		press(FIRE);
		awaitPlay();
	}

	/** Waits for play past the start banner, when keys move the frog. */
	static void awaitPlay() throws Exception {
		await("play", 10000, () -> Screen.clock == 51 && game("introTicks") > 15);
	}

	/** Holds right from the start to the goal and waits for the result screen. */
	static void walkToGoal() throws Exception {
		hold(RIGHT);
		awaitClock(52, 20000);
		release(RIGHT);
		awaitClock(54, 10000);
	}

	/** A figure GameScreen keeps only in its own fields. */
	static int game(String field) throws Exception {
		return ((Number) read(null, field)).intValue();
	}

	static Object read(Object owner, String name) throws Exception {
		Field f = (owner == null ? GameScreen.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static String softKeys() {
		return label(0) + "/" + label(1);
	}

	private static String label(int i) {
		return GameCanvas.softKeys[i] == null ? null : GameCanvas.softKeys[i].getLabel();
	}

	static boolean midletRunning() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("KAERUTENSHI", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	/** Writes the store as a player's earlier run left it: settings, then world 1 and 2. */
	static void saveStore(byte[] settings, byte[] world1, byte[] world2) throws Exception {
		RecordStore store = RecordStore.openRecordStore("KAERUTENSHI", true);
		byte[][] records = { settings, world1, world2 };
		for (int id = 1; id <= 3; id++) {
			if (store.getNumRecords() < id) {
				store.addRecord(records[id - 1], 0, records[id - 1].length);
			} else {
				store.setRecord(id, records[id - 1], 0, records[id - 1].length);
			}
		}
		store.closeRecordStore();
	}

	/** Saves world 1's progress as an earlier run left it, and has the title read it back. */
	static void reloadWorld1(byte[] world1) throws Exception {
		saveStore(SOUND_ON, world1, progress(0, 0, NONE_CLEARED, scores(-1)));
		press(DOWN);
		press(UP);
	}

	/** Pages right to the last page and back, on a screen whose cursor is the page. */
	static void pageThrough(int last) throws Exception {
		press(RIGHT, last + 1);
		assertEquals(last, game("cursor"));
		press(LEFT, last + 1);
		assertEquals(0, game("cursor"));
		assertSame("no error while drawing the pages", canvas, Display.getDisplay(midlet).getCurrent());
		press(SOFT_RIGHT);
		awaitClock(12, 2000);
		assertEquals(MENU_KEYS, softKeys());
	}

	/** A world's progress record: maxCharacter, maxStageIndex, four cleared stages, nine ring scores. */
	static byte[] progress(int maxCharacter, int maxStageIndex, int[] cleared, int[] scores) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(maxCharacter);
		out.writeInt(maxStageIndex);
		for (int i = 0; i < 4; i++) {
			out.writeInt(cleared[i]);
		}
		for (int i = 0; i < 9; i++) {
			out.writeInt(scores[i]);
		}
		return bytes.toByteArray();
	}

	static int[] scores(int value) {
		int[] scores = new int[9];
		Arrays.fill(scores, value);
		return scores;
	}

	static final byte[] SOUND_ON = { 0, 0, 0 };
	static final int[] NONE_CLEARED = { 0, 0, 0, 0 };
}
