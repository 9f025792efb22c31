/*
 * The tests run in name order on one start, and each leaves the state the next one expects. files
 * draws a.png 40, b.jpg 50, c.png 60 and big.png 400 wide; notes.txt is no picture, and the last
 * test ends the program.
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

/** The toolbar's jobs on one start, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {
  @BeforeClass
  public static void open() throws Exception {
    files("a.png", "b.jpg", "c.png", "big.png", "notes.txt");
    start("Viewer-Folder: c/pics/\nViewer-File: b.jpg\n");
  }

  private static int width() throws Exception {
    return ((Image)get("image")).getWidth();
  }

  @Test
  public void a_opensTheFileUnderTheCursorFirst() throws Exception {
    assertEquals(4, get("fileCount"));
    assertEquals("b.jpg", get("fileName"));
    assertNull(get("message"));
    // b.jpg is the second name given to files, so it is 40 + 10 = 50 wide.
    assertEquals(50, width());
  }

  @Test
  public void b_previousAndNextWrapRound() throws Exception {
    action(5);
    assertEquals(3, get("fileIndex"));
    action(6);
    action(6);
    // From index 3, two forward steps reach 1 only by wrapping past the fourth file.
    assertEquals(1, get("fileIndex"));
    assertEquals("a.png", get("fileName"));
  }

  @Test
  public void c_zoomsAndRotatesBySteps() throws Exception {
    // Zoom 10 gives 40 * 1.1 = 44 and zoom -10 gives 40 * 0.9 = 36.
    action(9);
    assertEquals(10, get("zoomLevel"));
    assertEquals(44, width());
    action(10);
    action(10);
    assertEquals(-10, get("zoomLevel"));
    assertEquals(36, width());
    action(13);
    assertEquals(10, get("rotation"));
    // Two steps of -10 from 10 give -10, kept as 350.
    action(12);
    action(12);
    assertEquals(350, get("rotation"));
    assertTrue(width() > 36);
  }

  @Test
  public void d_pansAPictureLargerThanTheView() throws Exception {
    // The next file after a.png is big.png, wider than the view, so it can pan.
    action(6);
    assertEquals("big.png", get("fileName"));
    assertEquals(Boolean.TRUE, get("canPanX"));
    int x = ((Integer)get("drawX")).intValue();
    action(4);
    // RIGHT is held for 1.5 s in the mode that action 4 opens, and FIRE leaves it.
    Screen.canvas.keyPressed(key(Canvas.RIGHT));
    Thread.sleep(1500);
    Screen.canvas.keyReleased(key(Canvas.RIGHT));
    press(key(Canvas.FIRE));
    assertTrue(((Integer)get("drawX")).intValue() < x);
    assertTrue(((Integer)get("panX")).intValue() > 0);
  }

  @Test
  public void e_aboutShowsItsTextScrolledByTheToolbar() throws Exception {
    int before = screen();
    action(16);
    int about = screen();
    assertNotEquals(before, about);
    press(key(Canvas.DOWN));
    assertNotEquals(about, screen());
    // After FIRE the toolbar is scrolled; opening action 16 again shows the text from its start.
    press(key(Canvas.FIRE));
    assertTrue(((Integer)get("scrollOffset")).intValue() > 0);
    action(16);
    assertEquals(about, screen());
    press(key(Canvas.FIRE));
  }

  @Test
  public void f_removesFromTheListAndDeletes() throws Exception {
    String name = (String)get("fileName");
    // Action 7 only drops the entry, while action 2 with FIRE also deletes the file.
    action(7);
    assertEquals(3, get("fileCount"));
    assertTrue(new File(folder, name).exists());
    name = (String)get("fileName");
    action(2);
    press(key(Canvas.FIRE));
    Thread.sleep(500);
    assertFalse(new File(folder, name).exists());
    assertEquals(2, get("fileCount"));
    action(7);
    action(7);
    assertEquals(0, get("fileCount"));
    assertEquals("The list is empty", get("message"));
  }

  @Test
  public void g_minimizesAndResumes() throws Exception {
    action(15);
    assertTrue(Tasks.minimized[1]);
    Object offset = get("scrollOffset");
    press(key(Canvas.FIRE));
    Thread.sleep(500);
    assertFalse(Tasks.minimized[1]);
    assertEquals(offset, get("scrollOffset"));
    assertFalse(ended());
  }

  @Test
  public void h_exitEndsTheProgram() throws Exception {
    // This test sorts last by name, since exiting leaves nothing for later tests.
    action(3);
    Thread.sleep(500);
    assertTrue(ended());
  }
}
