/*
 * Window parts are drawn on the off-screen Screen.graphics and shown only when repaint is called;
 * larger parts are built from smaller ones, as drawPanel and drawButton use drawBox and drawButton
 * adds drawFocus. editText is the one part that leaves the canvas: it shows a system TextBox and
 * waits on its own thread until commandAction sets answer, then returns to the canvas.
 */
package Centurion.fm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import Centurion.lib.Text;

/**
 * Window parts drawn on Screen.graphics in the skin's colours: 1 light edge, 3 face, 4 shadow,
 * 6 and 7 the active and inactive title, 9 the progress bar.
 */
public final class Ui implements CommandListener {
  /**
   * Set by commandAction from the system's event thread and polled by editText, which resets it to
   * null before each box is shown.
   */
  private static Command answer;
  
  /**
   * serviceRepaints blocks until paint has copied the buffer, so what was drawn is on screen
   * before the caller goes on, for example to wait for a key.
   */
  public static final void repaint() {
    Screen.canvas.repaint();
    Screen.canvas.serviceRepaints();
  }
  
  private static final void setColor(int i) {
    Screen.graphics.setColor(App.colors[i][0], App.colors[i][1], App.colors[i][2]);
  }
  
  /* Заголовок окна от x до right; active рисует его цветом активного окна */
  public static final void drawTitle(boolean active, int x, int y, int right, Image icon, String title, int textRight) {
    setColor(active ? 6 : 7);
    // The band is one line plus two pixels high; an icon is centred in it, and the text starts
    // after the icon's width plus one pixel.
    Screen.graphics.fillRect(x, y, right - x, Screen.lineHeight + 2);
    int textX = x + 3;
    
    if(icon != null) {
      Screen.graphics.drawImage(icon, x + 1, y + (Screen.lineHeight + 2 - icon.getHeight())/2, Graphics.TOP | Graphics.LEFT);
      textX += icon.getWidth() + 1;
    }
    Text.draw(Screen.graphics, Screen.boldFont, title, textX, y + 1, 0, textRight);
  }
  
  /* Окно загрузки: полоса показывает value из max */
  public static final void drawProgress(boolean show, String title, int max, int value) {
    int w = Screen.width - Screen.lineHeight*2;
    int h = Screen.lineHeight*3 + 8;
    int x = (Screen.width - w)/2;
    int y = (Screen.height - h)/2;
    
    drawPanel(x, y, w, h);
    drawTitle(true, x + 2, y + 2, x + w - 2, null, title, x + w - 4);
    drawBox(x + 8, y + Screen.lineHeight*2, w - 16, Screen.lineHeight - 2, true);
    Screen.graphics.setColor(0xffffff);
    Screen.graphics.fillRect(x + 8, y + Screen.lineHeight*2, w - 16, Screen.lineHeight - 2);
    setColor(9);
    // The filled part is the share value/max of the inner width: with 200 pixels inside, value 3
    // and max 4 fill 150.
    Screen.graphics.fillRect(x + 8, y + Screen.lineHeight*2, (w - 16)*value/max, Screen.lineHeight - 2);
    repaint();
  }
  
  /* Выпуклая панель */
  public static final void drawPanel(int x, int y, int w, int h) {
    setColor(3);
    Screen.graphics.fillRect(x, y, w, h);
    // drawBox draws one pixel outside the rectangle it is given, so this inset frame lands on the
    // panel's own outer edge.
    drawBox(x + 1, y + 1, w - 2, h - 2, false);
  }
  
  /* Рамка вокруг прямоугольника: вдавленная или выпуклая */
  public static final void drawBox(int x, int y, int w, int h, boolean sunken) {
    // Raised boxes are light at top and left and dark at bottom and right; sunken ones swap the
    // two colours.
    setColor(sunken ? 4 : 1);
    Screen.graphics.drawLine(x - 1, y - 1, x + w, y - 1);
    Screen.graphics.drawLine(x - 1, y - 1, x - 1, y + h);
    setColor(sunken ? 1 : 4);
    Screen.graphics.drawLine(x - 1, y + h, x + w, y + h);
    Screen.graphics.drawLine(x + w, y - 1, x + w, y + h);
  }
  
  public static final void drawLine(int x, int y, int w) {
    setColor(4);
    Screen.graphics.drawLine(x, y, x + w - 1, y);
    setColor(1);
    Screen.graphics.drawLine(x, y + 1, x + w - 1, y + 1);
  }
  
  public static final void drawGroup(int x, int y, int w, int h, String title, boolean enabled) {
    // The frame starts half a line down so the title sits across its top edge, and the
    // face-coloured fill behind the title breaks the frame there.
    int top = y + Screen.lineHeight/2;
    Screen.graphics.setColor(0xffffff);
    Screen.graphics.drawRect(x + 1, top + 1, w - 1, h - Screen.lineHeight/2 - 1);
    setColor(4);
    Screen.graphics.drawRect(x, top, w - 1, h - Screen.lineHeight/2 - 1);
    setColor(3);
    Screen.graphics.fillRect(x + 6, y, Screen.font.stringWidth(title) + 4, Screen.lineHeight);
    Text.draw(Screen.graphics, Screen.font, title, x + 8, y, 0, x + w - 4);
  }
  
  public static final void drawRadio(int kind, int x, int y, boolean checked) {
    int d = Screen.lineHeight - 2;
    Screen.graphics.setColor(0xffffff);
    Screen.graphics.fillArc(x, y, d, d, 0, 360);
    setColor(4);
    Screen.graphics.drawArc(x, y, d, d, 0, 360);
    
    if(checked) {
      Screen.graphics.setColor(0x000000);
      // With a 14-pixel line, d is 12, and the dot starts 4 pixels in and is 5 pixels wide.
      Screen.graphics.fillArc(x + d/3, y + d/3, d - (d/3)*2 + 1, d - (d/3)*2 + 1, 0, 360);
    }
  }
  
  /* Пунктирная рамка фокуса */
  public static final void drawFocus(int x, int y, int w, int h) {
    Screen.graphics.setColor(0x000000);
    Screen.graphics.setStrokeStyle(Graphics.DOTTED);
    Screen.graphics.drawRect(x, y, w - 1, h - 1);
    // The stroke is set back to solid because it stays on the shared graphics for all later
    // drawing.
    Screen.graphics.setStrokeStyle(Graphics.SOLID);
  }
  
  /* Кнопки внизу окна (x, y, w, h): pressed вдавливает, focused ставит рамку фокуса */
  public static final void drawLeftButton(String label, int x, int y, int w, int h, boolean pressed, boolean focused) {
    // Each button is w/2 - 12 wide, 8 pixels in from its side, and ends 6 pixels above the
    // window's bottom; in a 200-wide window both are 88 wide, at x + 8 and x + 104.
    drawButton(label, x + 8, y + h - Screen.lineHeight - 10, w/2 - 12, pressed, focused);
  }
  
  public static final void drawRightButton(String label, int x, int y, int w, int h, boolean pressed, boolean focused) {
    drawButton(label, x + w - 8 - (w/2 - 12), y + h - Screen.lineHeight - 10, w/2 - 12, pressed, focused);
  }
  
  private static final void drawButton(String label, int x, int y, int w, boolean pressed, boolean focused) {
    int h = Screen.lineHeight + 4;
    drawPanel(x, y, w, h);
    if(pressed) drawBox(x + 1, y + 1, w - 2, h - 2, true);
    int textX = x + (w - Screen.font.stringWidth(label))/2;
    // A label wider than the button starts 3 pixels in and is cut by Text.draw before the right
    // edge.
    if(textX < x + 3) textX = x + 3;
    Text.draw(Screen.graphics, Screen.font, label, textX, y + 2, 0, x + w - 3);
    if(focused) drawFocus(x + 3, y + 3, w - 6, h - 6);
  }
  
  /**
   * Edits text in the phone's own text box with OK and Cancel. Cancel answers the old text.
   */
  public static final String editText(String text, int x, int y, int w, int maxLength, boolean single) throws Exception {
    TextBox box = new TextBox(App.appName, text, maxLength, TextField.ANY);
    Command ok = new Command(App.strings[6], Command.OK, 1);
    box.addCommand(ok);
    box.addCommand(new Command(App.strings[46], Command.CANCEL, 1));
    box.setCommandListener(new Ui());
    answer = null;
    Display.getDisplay(Main.midlet).setCurrent(box);
    
    while (answer == null) Thread.sleep(App.delay);
    Display.getDisplay(Main.midlet).setCurrent(Screen.canvas);
    if(answer == ok) text = box.getString();
    return text;
  }
  
  public final void commandAction(Command c, Displayable d) {
    answer = c;
  }
}
