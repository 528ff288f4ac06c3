/*
 * A scene named Scene_2 that plays the sceneScript setting's script when activated and ignores
 * deactivation.
 */
package unnamed;

public final class Scene2 extends ScriptObject {

	public Scene2(GameScreen owner) {
		super(owner);
	}

	@Override
	public final String getName() {
		return "Scene_2";
	}

	@Override
	public final void setActive(boolean enabled) {
		if (enabled) {
			playScene(Settings.getText("sceneScript"), 16, 32, 128);
		}
	}
}
