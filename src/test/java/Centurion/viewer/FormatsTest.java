/*
 * Exercises the viewer end to end. The setup makes the listed files available and starts the
 * viewer on the folder c/pics/. Each test then steps to a file with show and reads the viewer's
 * state by name through get, for example image, animating, message and buttonEnabled. JUnit runs
 * the tests in any order, so every check starts from whichever file the previous test left
 * showing.
 */
package Centurion.viewer;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GIF, BMP and WebP files as the viewer opens them. */
public class FormatsTest {
  @BeforeClass
  public static void open() throws Exception {
    files("anim.gif", "still.gif", "bad.gif", "bgr24.bmp", "pal8.bmp", "mono1.bmp", "bad.bmp", "lossy.webp", "lossless.webp", "alpha.webp", "bad.webp");
    start("Viewer-Folder: c/pics/\n");
  }

  private static Image show(String name) throws Exception {
    // 12 tries are more than the 11 listed files, enough to reach any of them from where the
    // previous test stopped, provided action(6) cycles through the folder.
    for (int i = 0; i < 12 && !name.equals(get("fileName")); i++) action(6);
    assertEquals(name, get("fileName"));
    return (Image)get("image");
  }

  /**
   * Reads the current image on every call, so successive calls see animation frames as they
   * change.
   */
  private static int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    ((Image)get("image")).getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  @Test
  public void anAnimatedGifPlaysEachFrameInTurnUntilTheNextPicture() throws Exception {
    show("anim.gif");
    assertEquals(Boolean.TRUE, get("animating"));
    assertFalse(((boolean[])get("buttonEnabled"))[8]);
    int[] cycle = {0xffff0000, 0xff00ff00, 0xff0000ff};
    int last = pixel(0, 0);
    int changes = 0;
    // Samples about every 50 ms for some 3 seconds; each change must be to the next colour in red,
    // green, blue order, and 5 changes mean the cycle wrapped past its last frame.
    for (int t = 0; t < 60; t++, Thread.sleep(50)) {
      int now = pixel(0, 0);
      if(now == last) continue;
      int i = 0;
      while (cycle[i] != last) i++;
      assertEquals(cycle[(i + 1) % 3], now);
      last = now;
      changes++;
    }
    assertTrue(changes >= 5);
    // Opening another file must stop the animation.
    show("bad.bmp");
    assertEquals(Boolean.FALSE, get("animating"));
  }

  @Test
  public void aStillGifShowsWithItsSize() throws Exception {
    assertEquals(64, show("still.gif").getWidth());
    assertEquals(Boolean.FALSE, get("animating"));
  }

  @Test
  public void bmpFilesShowRightWayUpWithTheirSize() throws Exception {
    // Showing bad.webp first leaves an error on screen, which the next good file must clear.
    show("bad.webp");
    assertEquals(12, show("bgr24.bmp").getWidth());
    assertNull(get("message"));
    assertTrue(((boolean[])get("buttonEnabled"))[0]);
    // The top-left pixel must be red and (0,7) blue, which shows the rows are not upside down.
    assertEquals(0xff, (pixel(0, 0) >> 16) & 0xff);
    assertEquals(0xff, pixel(0, 7) & 0xff);
    assertEquals(40, show("pal8.bmp").getHeight());
    assertEquals(13, show("mono1.bmp").getWidth());
    assertNull(get("message"));
  }

  @Test
  public void webpFilesShowWithTheirColoursAndAlpha() throws Exception {
    assertEquals(24, show("lossy.webp").getWidth());
    assertEquals(16, show("lossless.webp").getHeight());
    assertEquals(0xff008000, pixel(0, 0));
    assertEquals(20, show("alpha.webp").getWidth());
    // In alpha.webp the top-left pixel is opaque red and (15,5) is fully transparent; >>> keeps
    // the sign bit from spreading into the alpha value.
    assertEquals(0xffff0000, pixel(0, 0));
    assertEquals(0, pixel(15, 5) >>> 24);
  }

  @Test
  public void aFileThatHoldsNoPictureShowsTheErrorText() throws Exception {
    String[] names = {"bad.gif", "bad.bmp", "bad.webp"};
    for (int i = 0; i < names.length; i++) {
      show(names[i]);
      assertEquals("Cannot open the file", get("message"));
      boolean[] enabled = (boolean[])get("buttonEnabled");
      // The non-short-circuit | evaluates all three flags, and the test fails if any of them is
      // enabled.
      assertFalse(enabled[0] | enabled[8] | enabled[11]);
    }
  }
}
