package Centurion.fm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas. Tasks draw on graphics, an off-screen buffer that paint shows; key holds
 * the key pressed now, 0 when none.
 */
public final class Screen extends Canvas {
  public static Screen canvas;
  public static int width;
  public static int height;
  public static int key;
  public static Graphics graphics;
  public static Font font;
  public static Font boldFont;
  public static Font smallFont;
  public static int lineHeight;
  private static Image buffer;

  public Screen() {
    canvas = this;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    buffer = Image.createImage(width, height);
    graphics = buffer.getGraphics();
  }

  protected final void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected final void keyPressed(int keyCode) {
    key = keyCode;
  }

  protected final void keyReleased(int keyCode) {
    key = 0;
  }
}
