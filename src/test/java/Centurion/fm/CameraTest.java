/*
 * The tests run in name order on one start, and the camera returns b.png. files draws a.png 40
 * wide and b.png 50 wide, so the image width tells which picture shows.
 */
package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stand-in camera sees c/pics/b.png, a 50x37 picture. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {
  @BeforeClass
  public static void open() throws Exception {
    files("a.png", "b.png");
    System.setProperty("camera.picture", new File(folder, "b.png").getPath());
    start("Viewer-Folder: c/pics/\n");
  }

  @Test
  public void a_theOtherButtonTakesNoPhoto() throws Exception {
    action(14);
    // LEFT moves to the other answer, so FIRE declines the photo and a.png stays.
    press(key(Canvas.LEFT), key(Canvas.FIRE));
    Thread.sleep(500);
    assertEquals("a.png", get("fileName"));
    assertEquals(40, ((Image)get("image")).getWidth());
  }

  @Test
  public void b_aPhotoShowsWithTheTimeAndIsOfferedForSaving() throws Exception {
    action(14);
    int frame = screen();
    press(key(Canvas.FIRE));
    Thread.sleep(800);
    assertEquals(50, ((Image)get("image")).getWidth());
    assertNotEquals(frame, screen());
    // FIRE offers saving: the text box is cancelled, then three DOWN presses and FIRE confirm, and
    // photo1.bmp must appear with the counter moved on.
    press(key(Canvas.FIRE));
    textBox(null);
    press(key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.FIRE));
    Thread.sleep(1000);
    assertTrue(new File(folder, "photo1.bmp").exists());
    assertEquals(2, get("photoCounter"));
  }
}
