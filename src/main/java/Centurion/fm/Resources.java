package Centurion.fm;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Loads the fonts and the file manager's icons, at the start and again after a task dropped them
 * to free memory.
 */
public final class Resources {
  public static final void reloadFonts() {
    Screen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Screen.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Screen.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Screen.lineHeight = Screen.font.getHeight();
  }

  /* Icons 0 (the file manager), 5 (the selection mark) and 6 (busy) */
  public static final void reloadIcons() throws Exception {
    App.icons = new Image[7];
    int[] index = {0, 5, 6};
    for (int i = 0; i < index.length; i++)
      App.icons[index[i]] = Image.createImage("/Centurion/fm/i" + index[i] + ".png");
  }
}
