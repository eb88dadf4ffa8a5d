/*
 * Starts challenge stage 1-1 and samples the loading bar while the clock is 50. It then reads the
 * map resource directly and compares its header, cells and start position with GameScreen's
 * fields.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 5, and how a map is read: header, cells (an odd count), goal cell, play at the start. */
public class StageLoadTest {
	@Test
	public void loadsTheMapStepByStepAndStartsAtItsStartCell() throws Exception {
		Host.startToTitle();
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		List<Integer> bar = new ArrayList<Integer>();
		// Only changes are kept, so repeated samples of one step add nothing; the loop ends when
		// the clock leaves 50.
		while (Screen.clock == 50) {
			int percent = Host.game("loadPercent");
			if (bar.isEmpty() || bar.get(bar.size() - 1) != percent) {
				bar.add(percent);
			}
			Thread.sleep(5);
		}
		assertTrue(bar.toString(), bar.containsAll(java.util.Arrays.asList(30, 50, 70, 90, 100)));
		Host.awaitPlay();

		DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/1_map1-1.map"));
		int startX = map.readShort(), startY = map.readShort(), goalX = map.readShort(), goalY = map.readShort();
		int width = map.readShort(), height = map.readShort();
		assertEquals(1, width * height % 2);
		// Cells pack two per byte, and the odd count rounds up: 15 cells need (15 + 1) / 2 = 8
		// bytes.
		byte[] cells = new byte[(width * height + 1) / 2];
		map.readFully(cells);
		assertEquals(width, Host.game("mapWidth"));
		assertEquals(height, Host.game("mapHeight"));
		short[] xs = (short[]) Host.read(null, "startTileX"), ys = (short[]) Host.read(null, "startTileY");
		assertArrayEquals(new short[] { (short) startX, (short) goalX }, xs);
		assertArrayEquals(new short[] { (short) startY, (short) goalY }, ys);
		byte[] tiles = (byte[]) Host.read(null, "tileMap");
		for (int i = 0; i < cells.length; i++) {
			assertEquals("byte " + i, cells[i], tiles[i]);
		}
		// Positions carry 8 fraction bits and tiles are 16 pixels, so start tile 3 gives posX >> 8
		// = 48.
		assertEquals(16 * startX, Host.game("posX") >> 8);
		assertEquals(16 * startY, Host.game("posY") >> 8);
		assertEquals(Host.PLAY_KEYS, Host.softKeys());
	}
}
