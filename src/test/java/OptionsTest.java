/*
 * Wraps the emulator's device in a proxy that notes vibrate durations. It then turns sound off and
 * vibration off, on and off again in the options screen, and checks record 1 after leaving.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 12: sound off stops the music, vibration on buzzes; record 1 keeps both on leaving. */
public class OptionsTest {
	static int buzz;

	@Test
	public void soundAndVibrationSaved() throws Exception {
		Host.startToTitle();
		// the host's device, watched for vibrate calls
		Field field = DeviceFactory.class.getDeclaredField("device");
		field.setAccessible(true);
		Object device = field.get(null);
		// Every call still reaches the original device; the proxy only copies a vibrate call's
		// argument into buzz first.
		field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						buzz = (Integer) args[0];
					}
					return method.invoke(device, args);
				}));
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitClock(22, 2000);
		assertTrue(SoundPlayer.isPlaying(0, true));

		Host.press(Host.RIGHT);
		assertEquals(-1, Host.game("soundOn"));
		assertFalse(SoundPlayer.isPlaying(0, true));

		Host.press(Host.DOWN);
		Host.press(Host.RIGHT);
		assertEquals(1, Screen.vibrateDisabled);
		assertEquals(0, buzz);
		Host.press(Host.LEFT);
		assertEquals(0, Screen.vibrateDisabled);
		assertEquals(100, buzz);
		// This leaves vibration disabled, so the saved record's second byte is 1, which SavingTest
		// reads back as vibrateDisabled; the first byte is soundOn's -1.
		Host.press(Host.RIGHT);

		Host.press(Host.SOFT_RIGHT);
		Host.awaitClock(12, 2000);
		assertArrayEquals(new byte[] { -1, 1, 0 }, Host.record(1));
		Thread.sleep(500);
		assertFalse(SoundPlayer.isPlaying(0, true));
	}
}
