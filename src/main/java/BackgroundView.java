/*
 * Shows one background image from GameDataLoader's shared image table: the constructor loads it by
 * id, draw paints it only once it is loaded, and release unloads it, so release belongs after the
 * last draw.
 */
import javax.microedition.lcdui.Image;

// 剧情背景图
public final class BackgroundView {
	private GameCanvas canvas;
	private int imageId;

	public BackgroundView(LandlordGame game, GameCanvas canvas, int imageId) {
		this.canvas = canvas;
		this.imageId = imageId;
		GameDataLoader.loadImage(imageId);
	}

	public final void draw(int x, int y) {
		Image image = GameDataLoader.getImages()[imageId];
		if (image != null) {
			canvas.graphics.drawImage(image, x, y, 0);
		}
	}

	public final void release() {
		GameDataLoader.unloadImage(imageId);
	}
}
