/*
 * Without the camera.picture property, action 14 shows an alert that FIRE dismisses; entry 13 of
 * buttonEnabled then turns off, and a.png stays open.
 */
package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NoCameraTest {
  @Test
  public void withNoCameraTheAlertShowsAndTheButtonGoesOff() throws Exception {
    files("a.png");
    start("Viewer-Folder: c/pics/\n");
    action(14);
    int alert = screen();
    press(key(Canvas.FIRE));
    Thread.sleep(500);
    assertNotEquals(alert, screen());
    assertFalse(((boolean[])get("buttonEnabled"))[13]);
    assertEquals("a.png", get("fileName"));
  }
}
