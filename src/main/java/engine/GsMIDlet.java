/*
 * Maps scene names to script hosts, each built over the one GameScreen this MIDlet owns. pauseApp
 * leaves the screen running, and destroyApp stops its loop.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Scene1;
import unnamed.Scene2;
import unnamed.Scene3;
import unnamed.ScriptHost;

/**
 * The start: creates the GameScreen, which boots the scripts, and runs it on its own thread. The
 * screen asks it for the start scene and for each scene by name.
 */
public class GsMIDlet extends MIDlet {

	private GameScreen screen;

	protected void startApp() {
		// A second startApp after pauseApp finds the screen running.
		if (this.screen == null) {
			// The screen is stored before its thread starts, so a second startApp sees it and does
			// not start another loop.
			this.screen = new GameScreen(this);
			new Thread(this.screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// If destroyApp comes before any startApp, there is no screen and nothing is stopped.
		if (this.screen != null) {
			this.screen.stopLoop();
		}
	}

	/**
	 * Called at the end of the GameScreen constructor, once the scripts are booted; startApp then
	 * starts the screen's thread.
	 */
	public void onScreenReady() {
	}

	public String getStartScene() {
		return "Scene_1";
	}

	public ScriptHost createScene(String name) {
		// Names are matched exactly. Any other name, including a different case, falls through to
		// null.
		if (name.equals("Scene_1")) {
			return new Scene1(this.screen);
		}
		if (name.equals("Scene_2")) {
			return new Scene2(this.screen);
		}
		if (name.equals("Scene_3")) {
			return new Scene3(this.screen);
		}
		return null;
	}

	/**
	 * Drawn over every frame; this MIDlet adds nothing.
	 */
	public void paintOverlay(Graphics g) {
	}
}
