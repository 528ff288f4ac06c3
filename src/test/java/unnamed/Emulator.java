/*
 * Starts MicroEmulator once per JVM, headless and with record stores kept in memory, and hands
 * every caller the same Common. start builds a Headless launcher, takes its private emulator field
 * by reflection and sets it up with the default device. config runs the shipped config script
 * through a ScriptHost with no screen.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device (headless, record stores in memory) once, so that tests
 * can use javax.microedition.lcdui and rms.
 */
public final class Emulator {

	/**
	 * Null until the first start; start is synchronized, so concurrent test classes cannot set it
	 * up twice.
	 */
	private static Common common;

	public static synchronized Common start() {
		if (common == null) {
			// Set before Headless is constructed, so no window system is needed.
			System.setProperty("java.awt.headless", "true");
			try {
				Headless headless = new Headless();
				// The emulator is a private field, so reflection is the only way in; any failure
				// becomes an IllegalStateException that stops the test class at setup.
				java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
				field.setAccessible(true);
				common = (Common) field.get(headless);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			List<String> params = new ArrayList<String>();
			params.add("--rms");
			params.add("memory");
			common.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		return common;
	}

	/** Runs the shipped /config.cs as GameScreen boots it, so that tests draw with its settings. */
	public static void config() {
		ScriptInstance config = ScriptInstance.create(new ScriptHost(null), 0, 0, 0, true);
		config.load("/config.cs");
		config.call("Main_0", null);
	}
}
