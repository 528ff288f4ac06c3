/*
 * Tracks one animation's playback against the game tick. Every public call first runs update,
 * which reloads the animation through its pool and advances frame by the ticks since lastTick, so
 * frame is current only right after a call. play and playLoop start sequences, setPosition jumps
 * within them, and set and replace configure how the animation is drawn.
 */
package unnamed;

/**
 * An animation as a script plays it: the sequence (action) and its time (frame), a fixed-point
 * scale (0 draws at Fixed.ONE), a draw layer and the name replacements as (from, to) pairs. While
 * it plays, the frame moves on by one each game tick; at the sequence's duration one played once
 * stops on its last tick, and one played in a loop wraps to 0.
 */
public final class AnimationPlayer {
	public Animation animation;
	public int action;
	public int frame;
	public int scaleX;
	public int scaleY;
	public ObjectList replacements = new ObjectList();
	private int layer;
	private boolean playing;
	private boolean loop;
	private int lastTick;

	public AnimationPlayer(Animation animation) {
		this.animation = animation;
	}

	// Starts the sequence at the given frame, once, loading the images it needs.
	public void play(int action, int frame) {
		// The replacements in place at this moment are passed on when the sequence's images are
		// loaded.
		update().animation.loadResources(action, replacements);
		this.action = action;
		this.frame = frame;
		this.loop = false;
		this.playing = true;
		// lastTick restarts here, so the next update counts only the ticks after this start.
		this.lastTick = GameScreen.getTickCount();
	}

	// Without restart, the sequence already playing goes on from its current frame.
	public void playLoop(int action, boolean loop, boolean restart) {
		update();
		if(restart || !playing || action != this.action) {
			play(action, 0);
		}
		// loop is set after play, which clears it. So playLoop with restart false on the sequence
		// already playing only turns looping on or off.
		this.loop = loop;
	}

	// Nested animations named from are drawn as to; the first pair for a name wins.
	public void replace(String from, String to) {
		replacements.add(from);
		replacements.add(to);
	}

	// Moves to the given sequence and frame, playing on from there if it was playing.
	public void setPosition(int action, int frame) {
		// update runs first so the old sequence spends its elapsed ticks before the jump;
		// otherwise they would be added to the new frame.
		update();
		this.action = action;
		this.frame = frame;
	}

	// A negative scale mirrors that axis; layer is the draw queue the script draws it on.
	public void set(int scaleX, int scaleY, int layer) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Brings frame up to the current game tick and returns this. The animation is reached through
	 * Animation.load, so one in use stays loaded and one the pool freed is loaded again.
	 */
	public AnimationPlayer update() {
		animation = Animation.load(animation.name, animation.fastMode);
		int now = GameScreen.getTickCount();
		if(playing) {
			// Example: frame 3, 5 ticks since lastTick, duration 6: frame becomes 8. A looping
			// sequence wraps to 8 % 6 = 2; a sequence played once stops at 5.
			frame += now - lastTick;
			int end = animation.getSequenceDuration(action);
			if(frame >= end) {
				// end > 0 keeps the modulo from dividing by zero; an empty sequence stops at frame
				// 0.
				if(loop && end > 0) {
					frame %= end;
				}
				else {
					frame = Math.max(end - 1, 0);
					playing = false;
				}
			}
		}
		// lastTick moves even when stopped, so a later restart does not count the ticks spent
		// stopped.
		lastTick = now;
		return this;
	}
}
