import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: a system font drawn in a colour, with an optional drop shadow.
 */
public final class TextFont {

	public int color;
	public int shadowColor;
	private int shadowX;
	private int shadowY;
	private final Font font;

	public TextFont(int face, int style, int size) {
		font = Font.getFont(face, style, size);
	}

	/** Sets the drop shadow's offset; (0, 0) draws no shadow. */
	public final void setShadowOffset(int dx, int dy) {
		shadowX = dx;
		shadowY = dy;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(String text) {
		return font.stringWidth(text);
	}

	/** Width of length characters of text from start. */
	public final int measureText(String text, int start, int length) {
		return font.substringWidth(text, start, length);
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawSegment(g, text, 0, text.length(), x, y, anchor);
	}

	/** Draws length characters of text from start, the shadow first. */
	public final void drawSegment(Graphics g, String text, int start, int length, int x, int y, int anchor) {
		g.setFont(font);
		if (shadowX != 0 || shadowY != 0) {
			g.setColor(shadowColor);
			g.drawSubstring(text, start, length, x + shadowX, y + shadowY, anchor);
		}
		g.setColor(color);
		g.drawSubstring(text, start, length, x, y, anchor);
	}
}
