/*
 * Wraps a Graphics so each call sets its own colour and font; setGraphics swaps the target without
 * a new painter. Text and images are anchored at their top left corner.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenPainter {
	private Graphics g;

	ScreenPainter(Graphics g) {
		this.g = g;
	}

	void setGraphics(Graphics g) {
		this.g = g;
	}

	void fill(int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	void text(String s, Font font, int color, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void image(Image image, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
