/*
 * Generates the scripts the program ships with: edition.cs sets screen and key globals, config.cs
 * sets runtime settings and names the scene script, system.cs holds the loading and pause screens,
 * and scene.cs is a minimal scene loop. The set helper is also used by StartTest to build its
 * adapter script. Running main overwrites these files in src/main/resources.
 */
package unnamed;

import java.io.File;

import unnamed.ScriptWriter.Fn;

/** Writes the shipped scripts into src/main/resources (run from the project root). */
public final class ShippedScripts {

	static final int W = 176, H = 220;

	/** Sets the global name to value. */
	static Fn set(Fn f, String name, Object value) {
		// Pushes the name and 1, then the value; op 8 with -2 takes all three and stores the
		// global, the same pattern the tests use for pv.
		f.str(name).num(1);
		if (value instanceof String) {
			f.str((String) value);
		} else if (value instanceof Boolean) {
			f.bool((Boolean) value);
		} else {
			f.num((Integer) value);
		}
		return f.op(8, -2);
	}

	/** Sets the global name to an array of the numbers, built in variable 0. */
	static Fn array(Fn f, String name, int... values) {
		f.op(10, 0).op(22, 0);
		for (int v : values) {
			f.num(v).op(23, 0);
		}
		return f.str(name).num(1).load(0).op(8, -2);
	}

	/** Fills the screen with the colour r, g, b and writes text in its middle in white. */
	static Fn screen(Fn f, int r, int g, int b, String text) {
		f.num(r).num(g).num(b).run(ScriptWriter.hashed(-371755115, 3));
		f.num(1).num(-1).num(-1).run(ScriptWriter.hashed(727202108, 3));
		// The text goes at 88, 110, the middle of the 176 x 220 screen.
		return f.str(text).num(W / 2).num(H / 2).num(8).run(ScriptWriter.hashed(968341738, 4));
	}

	public static void main(String[] args) throws Exception {
		File dir = new File("src/main/resources");
		Fn edition = new Fn("Main_0");
		set(set(set(set(set(set(set(set(set(edition, "ScreenW", W), "ScreenH", H), "PrimalW", W), "OffsetX", 0),
				"OffsetY", 0), "Rotate", false), "Scale", false), "PixelByte", 4), "W958C", false);
		// The phone's up, down, left, right, fire and soft keys, and the logical keys they stand for.
		array(edition, "KeyArray", -1, -2, -3, -4, -5, -6, -7);
		array(edition, "ActArray", 1, 2, 3, 4, 5, 6, 7).ret();
		ScriptWriter.write(new File(dir, "edition.cs"), edition);
		Fn config = new Fn("Main_0");
		set(set(set(set(set(set(set(set(set(config, "PerSecondFrame", 20), "BasicMemory", 2048), "KeepMemory", 256),
				"ImageMemory", 1024), "EffectBuffer", W * H), "UseEffect", false), "sceneScript", "/scene.cs"),
				"ServerURL", ""), "Game_ID", 0).ret();
		ScriptWriter.write(new File(dir, "config.cs"), config);
		ScriptWriter.write(new File(dir, "system.cs"), new Fn("initResource_0").ret(),
				screen(new Fn("showLoading_1"), 0, 0, 128, "Loading...").ret(),
				screen(new Fn("showPause_1"), 64, 64, 64, "Paused: press a key").ret());
		// Shows the loading screen for a second, then draws a plain screen each frame until a key is
		// pressed or 10 seconds have passed, and ends the program.
		Fn scene = new Fn("Main_0").run(ScriptWriter.hashed(757325680, 0)).run(ScriptWriter.hashed(1647745739, 0));
		// Variable 0 counts down 200 frames; at the 20 frames a second set in config.cs that is
		// the 10 seconds described above.
		scene.num(200).store(0);
		int loop = scene.here();
		screen(scene, 0, 96, 0, "Press a key to quit").call(ScriptWriter.hashed(-1819965287, 0), 0).op(10, 0);
		int wait = scene.here();
		// The jump is emitted with target 0 and patched once its target exists; end marks the
		// ending call that follows it.
		int end = scene.jump(17, 0).op(9, 0).here();
		// The ending path is this call and ret; the jump at wait is then pointed just past it, at
		// the countdown.
		scene.run(ScriptWriter.hashed(-210896415, 0)).ret().patch(wait, scene.here());
		scene.num(1).num(12).op(11, 0).load(0).num(0).op(19, 2).jump(15, end);
		// After the last call, control goes back to loop to draw the next frame.
		scene.run(ScriptWriter.hashed(1252859529, 0)).jump(16, loop);
		ScriptWriter.write(new File(dir, "scene.cs"), scene);
	}
}
