package Centurion.fm;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import Centurion.lib.Text;

/**
 * The file manager's shared state: settings, skin, keys, tasks' flags and the folder listing.
 */
public final class App {
  /** The name of the task opened now. */
  public static String appName;
  public static String title;
  public static String[] strings;
  public static Image[] icons;
  public static int[][] colors = {
    {255, 255, 255}, {255, 255, 255}, {64, 64, 64}, {192, 192, 192}, {128, 128, 128}, {224, 224, 224},
    {166, 202, 240}, {160, 160, 160}, {0, 0, 0}, {0, 0, 128}, {0, 0, 0}, {0, 0, 0}
  };
  public static int skinVersion = 1;
  /** 1 Russian, else English */
  public static int language;
  public static int delay = 100;
  public static int keyLeft;
  public static int keyRight;
  public static int keyUp;
  public static int keyDown;
  public static int keyFire;
  public static boolean keyRepeat = true;
  public static boolean repeatActive;
  public static boolean keyConsumed;
  public static boolean[] minimizeFlags = new boolean[3];
  public static boolean[] reopenFlags = new boolean[3];
  public static int windowLevel;
  public static int textWidth;
  public static int fileApi;
  /** The folder shown, without scheme and with a closing '/' */
  public static String currentPath = "";
  /** Index 0 is the parent entry; the folder's files and folders are 1..fileTotal. */
  public static String[] fileNames = {".."};
  public static int fileTotal;
  public static int cursor;
  public static int scroll;
  /** Full paths; selectedLast is the last index, -1 when nothing is selected. */
  public static String[] selectedFiles = new String[0];
  public static int selectedLast = -1;
  
  public static final void showMessage(String title, String text, boolean b1, boolean b2, boolean b3, boolean b4) throws Exception {
    dialog(title, text, false);
  }
  
  public static final void showAlert(String title, String text, boolean b1, boolean b2, boolean b3, boolean b4) throws Exception {
    showMessage(title, text, b1, b2, b3, b4);
  }
  
  /* Вопрос: OK слева, отмена справа */
  public static final boolean confirm(String title, String text, boolean b) throws Exception {
    return dialog(title, text, true);
  }
  
  public static final void showText(String title, String text) throws Exception {
    dialog(title, text, false);
  }
  
  /**
   * A window with the text wrapped to its width, scrolled with up and down. Left and right move
   * between the two buttons; fire answers whether OK was chosen.
   */
  private static final boolean dialog(String title, String text, boolean twoButtons) throws Exception {
    int lh = Screen.lineHeight;
    int w = Screen.width - 16;
    int x = 8;
    String[] lines = wrap(text, w - 12);
    int rows = (Screen.height - 40)/lh - 3;
    if(rows > lines.length) rows = lines.length;
    int h = (rows + 2)*lh + 20;
    int y = (Screen.height - h)/2;
    int top = 0;
    boolean ok = true;
    
    for (;;) {
      Ui.drawPanel(x, y, w, h);
      Ui.drawTitle(true, x + 2, y + 2, x + w - 2, null, title, x + w - 4);
      for (int i = 0; i < rows; i++)
        Text.draw(Screen.graphics, Screen.font, lines[top + i], x + 6, y + lh + 6 + i*lh, 0, x + w - 6);
      
      Ui.drawLeftButton(strings[6], x, y, w, h, false, ok);
      if(twoButtons) Ui.drawRightButton(strings[46], x, y, w, h, false, !ok);
      Ui.repaint();
      waitKey();
      
      if((Screen.key == keyUp | Screen.key == Canvas.KEY_NUM2) & top > 0) top--;
      if((Screen.key == keyDown | Screen.key == Canvas.KEY_NUM8) & top + rows < lines.length) top++;
      if((Screen.key == keyLeft | Screen.key == Canvas.KEY_NUM4 | Screen.key == keyRight | Screen.key == Canvas.KEY_NUM6) & twoButtons) ok = !ok;
      if(Screen.key == keyFire | Screen.key == Canvas.KEY_NUM5) return ok;
    }
  }
  
  private static final String[] wrap(String text, int width) {
    Vector lines = new Vector();
    int start = 0;
    int space = -1;
    
    for (int i = 0; i < text.length(); i++) {
      if(Screen.font.stringWidth(text.substring(start, i + 1)) > width & i > start) {
        int end = space > start ? space : i;
        lines.addElement(text.substring(start, end));
        start = end == space ? end + 1 : end;
        space = -1;
      }
      if(text.charAt(i) == ' ') space = i;
    }
    lines.addElement(text.substring(start));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  
  /* Ждать отпускания клавиши, затем нового нажатия */
  public static final void waitKey() throws Exception {
    while (Screen.key != 0) Thread.sleep(delay/2);
    while (Screen.key == 0) Thread.sleep(delay/2);
  }
  
  public static final boolean isImageFile(String name) {
    String s = name.toLowerCase();
    return s.endsWith(".png") | s.endsWith(".jpg") | s.endsWith(".jpeg") | s.endsWith(".gif") | s.endsWith(".bmp") | s.endsWith(".webp");
  }
  
  public static final void clearSelection() {
    selectedFiles = new String[0];
    selectedLast = -1;
  }
  
  /* Клавиша, нажатая сейчас, уже обработана */
  public static final void refreshState() {
    keyConsumed = true;
  }
  
  /**
   * Lists currentPath through JSR-75, sorted by name; folders end with '/'.
   */
  public static final void reloadDirectory(boolean keepCursor) throws Exception {
    FileConnection fc = (FileConnection)Connector.open("file:///" + currentPath);
    Vector names = new Vector();
    
    for (Enumeration e = fc.list(); e.hasMoreElements();) {
      String name = (String)e.nextElement();
      int i = names.size();
      while (i > 0 && ((String)names.elementAt(i - 1)).compareTo(name) > 0) i--;
      names.insertElementAt(name, i);
    }
    fc.close();
    names.insertElementAt("..", 0);
    fileNames = new String[names.size()];
    names.copyInto(fileNames);
    fileTotal = fileNames.length - 1;
  }
}
