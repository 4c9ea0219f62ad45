/*
 * Tracks a numeric change described by values and paints translucent rectangles. flash sets a
 * color and frame count, and each drawLayer call paints that color with fading alpha and uses up
 * one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 画面数值与闪光层
// values: [0] 1 = 变化中, 2 = 完成; [1] 起始值; [2] 目标值; [4] 步数; [5] 当前值
public final class Counter {
	public int[] values = new int[6];
	private GameCanvas canvas;
	private int flashColor = 0;
	private int flashFrames = 0;
	private int flashTotal = 0;
	private int[] buffer = null;
	private Image image = null;
	private int imageColor = 0;

	public Counter(GameCanvas canvas) {
		this.canvas = canvas;
	}

	// 开始一次数值变化
	public final void start(int from, int to, int steps) {
		values[1] = from;
		values[2] = to;
		values[4] = steps;
		values[5] = from;
		values[0] = 1;
	}

	public final void flash(int r, int g, int b, int frames) {
		flashColor = (r << 16) | (g << 8) | b;
		flashFrames = frames;
		flashTotal = frames;
	}

	public final boolean isFlashDone() {
		return flashFrames <= 0;
	}

	public final void reset() {
		flashFrames = 0;
	}

	// 闪光层: 每绘制一次减弱一帧
	public final void drawLayer(Graphics g, int x, int y, int w, int h) {
		if (flashFrames > 0) {
			// Alpha falls linearly from 160: with 8 frames the first call uses 8*160/8 = 160 and
			// the last uses 1*160/8 = 20. flashTotal is nonzero whenever flashFrames is above
			// zero.
			fillAlpha(g, flashFrames * 160 / flashTotal, flashColor, x, y, w, h);
			flashFrames--;
		}
	}

	public final void drawLayer(Graphics g, int alpha, int rgb, int x, int y, int w, int h) {
		fillAlpha(g, alpha, rgb, x, y, w, h);
	}

	// 半透明矩形 (用带透明度的图片绘制, 以便与底图混合)
	public final void fillAlpha(Graphics g, int alpha, int rgb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int argb = (alpha << 24) | (rgb & 0xffffff);
		// The ARGB image is rebuilt only when the size or color changes, and the buffer is reused
		// when it is big enough, so repeated identical fills cost one drawImage.
		if (image == null || image.getWidth() != w || image.getHeight() != h || argb != imageColor) {
			if (buffer == null || buffer.length < w * h) {
				buffer = new int[w * h];
			}
			for (int i = 0; i < w * h; i++) {
				buffer[i] = argb;
			}
			// The true flag keeps the alpha channel, so the rectangle blends with what is beneath
			// it.
			image = Image.createRGBImage(buffer, w, h, true);
			imageColor = argb;
		}
		g.drawImage(image, x, y, 0);
	}
}
