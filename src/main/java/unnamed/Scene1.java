/*
 * A scene named Scene_1; activating it plays the sceneScript setting's script, and deactivating
 * does nothing.
 */
package unnamed;

public final class Scene1 extends ScriptObject {

	public Scene1(GameScreen owner) {
		super(owner);
	}

	@Override
	public final String getName() {
		return "Scene_1";
	}

	@Override
	public final void setActive(boolean enabled) {
		if (enabled) {
			playScene(Settings.getText("sceneScript"), 16, 32, 128);
		}
	}
}
