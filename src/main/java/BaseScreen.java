/*
 * Plays one role's animation, loaded from GameDataLoader by the constructor and unloaded by
 * release. A sequence is a short array of (frame index, duration) pairs. step advances time
 * through those pairs and sets finished and loopCount on wrap. draw builds the current frame from
 * (image part, dx, dy) triples, looked up through the role's image index and drawn inside a pushed
 * clip.
 */
import javax.microedition.lcdui.Image;

// 动画精灵: 按 RoleAnimation 的动作序列播放帧, 帧由图片部件拼成
public class BaseScreen {
	public int posX = 0;
	public int posY = 0;
	public int offsetX = 0;
	public int shiftY = 0;
	public short effectId = 0;
	public boolean finished = false;
	public int loopCount = 0;
	public int baseFlags = 0;
	public int baseCount = 0;
	private GameCanvas canvas;
	private int animId;
	private RoleAnimation anim = null;
	private int frame = 0;
	private int frameTime = 0;

	public BaseScreen(LandlordGame game, GameCanvas canvas, int animId, int unused) {
		this.canvas = canvas;
		this.animId = animId;
		// A negative animId loads nothing, so anim stays null; step then marks finished at once
		// and draw draws nothing.
		if (animId >= 0) {
			GameDataLoader.loadRole(animId, 0);
			anim = GameDataLoader.getRoleAnimations()[animId];
		}
	}

	/**
	 * parent, endX and endY are not used; only position, loop count and the animation state are
	 * reset.
	 */
	public final void init(int id, int x, int y, BaseScreen parent, int endX, int endY, int startFrame) {
		posX = x;
		posY = y;
		loopCount = 0;
		setAnim(id, startFrame);
	}

	public final void setAnim(int state, int startFrame) {
		effectId = (short) state;
		frame = startFrame;
		frameTime = 0;
		finished = false;
	}

	private short[] sequence() {
		// Any missing data or out-of-range effectId gives null, which step and draw treat as
		// nothing to play.
		if (anim == null || anim.sequences == null || effectId < 0 || effectId >= anim.sequences.length) {
			return null;
		}
		return anim.sequences[effectId];
	}

	// 前进一帧; 动作播完一遍时 finished 为真, loopCount 记播完的遍数
	public final void step() {
		short[] seq = sequence();
		if (seq == null || seq.length < 2) {
			finished = true;
			return;
		}
		// seq[frame*2] is a frame index and seq[frame*2+1] its duration in steps. For seq
		// {4,2,5,3}, frame 0 lasts 2 steps and frame 1 lasts 3, so the sequence wraps on the 5th
		// step with loopCount 1.
		if (++frameTime >= seq[frame * 2 + 1]) {
			frameTime = 0;
			if (++frame * 2 >= seq.length) {
				frame = 0;
				// finished stays true after the wrap until setAnim clears it.
				finished = true;
				loopCount++;
			}
		}
	}

	public final void update() {
		step();
	}

	/**
	 * This overload only draws; it does not advance the animation.
	 */
	public final void update(int x, int y, int clipX, int clipY, int clipW, int clipH) {
		draw(x, y, clipX, clipY, clipW, clipH);
	}

	public final void draw(int x, int y, int clipX, int clipY, int clipW, int clipH) {
		short[] seq = sequence();
		if (seq == null || seq.length < 2 || canvas.graphics == null) {
			return;
		}
		// A trailing incomplete triple is skipped by the i + 2 < length guard.
		short[] parts = anim.frames[seq[frame * 2]];
		Image[] images = GameDataLoader.getImages();
		short[] ids = GameDataLoader.getImageIndex()[animId];
		canvas.pushClip(clipX, clipY, clipW, clipH);
		for (int i = 0; i + 2 < parts.length; i += 3) {
			Image image = images[ids[parts[i]]];
			if (image != null) {
				canvas.graphics.drawImage(image, x + posX + offsetX + parts[i + 1], y + posY + shiftY + parts[i + 2], 0);
			}
		}
		// Matches the pushClip above, so the caller's clip is restored.
		canvas.popClip();
	}

	public final int getValue() {
		return frame;
	}

	/**
	 * After release, step and draw behave as for an unloaded animation.
	 */
	public final void release() {
		GameDataLoader.unloadRole(animId);
		anim = null;
	}
}
