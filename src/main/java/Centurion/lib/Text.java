package Centurion.lib;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Text {
  /** Long text is cut with an ellipsis while this is set, and cut plainly while it is not. */
  public static boolean ellipsize = true;

  /**
   * Draws text in black from x, y (top left), cut to end before right.
   */
  public static final void draw(Graphics g, Font font, String text, int x, int y, int anchor, int right) {
    String s = text;
    if(font.stringWidth(s) > right - x) {
      String tail = ellipsize ? "..." : "";
      int n = s.length();
      while (n > 0 & font.stringWidth(s.substring(0, n) + tail) > right - x) n--;
      s = s.substring(0, n) + tail;
    }
    g.setFont(font);
    g.setColor(0x000000);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final int stringWidth(Font font, String text, int mode) {
    return font.stringWidth(text);
  }

  /**
   * Reads a UTF-8 text resource into an array of count entries, one line each.
   */
  public static final String[] loadLines(String path, int count) throws Exception {
    InputStream input = Text.class.getResourceAsStream(path);
    InputStreamReader reader = new InputStreamReader(input, "UTF-8");
    StringBuffer line = new StringBuffer();
    String[] lines = new String[count];
    int n = 0;
    int c;
    
    while ((c = reader.read()) != -1 & n < count) {
      if(c == '\n') {
        lines[n++] = line.toString();
        line.setLength(0);
      }
      else
      if(c != '\r') line.append((char)c);
    }
    if(n < count & line.length() > 0) lines[n] = line.toString();
    reader.close();
    return lines;
  }
}
