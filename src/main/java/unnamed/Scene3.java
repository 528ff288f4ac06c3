/*
 * A scene named Scene_3; activation plays the script named by sceneScript, and deactivation does
 * nothing.
 */
package unnamed;

public final class Scene3 extends ScriptObject {

	public Scene3(GameScreen owner) {
		super(owner);
	}

	@Override
	public final String getName() {
		return "Scene_3";
	}

	@Override
	public final void setActive(boolean enabled) {
		if (enabled) {
			playScene(Settings.getText("sceneScript"), 16, 32, 128);
		}
	}
}
