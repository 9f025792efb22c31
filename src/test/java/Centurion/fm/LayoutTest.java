package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LayoutTest {
  @Test
  public void theCompactLayoutIsKeptAcrossStarts() throws Exception {
    files("a.png");
    start("Viewer-Folder: c/pics/\n");
    int full = (Integer)get("viewWidth");
    action(8);
    assertEquals(Boolean.TRUE, get("compactLayout"));
    assertTrue((Integer)get("viewWidth") > full);
    action(3);
    assertTrue(ended());

    // A new start of the program: the static field is back at its default, the record stays.
    java.lang.reflect.Field f = Centurion.viewer.ImageViewer.class.getDeclaredField("compactLayout");
    f.setAccessible(true);
    f.set(null, false);
    Main.midlet = null;
    start("Viewer-Folder: c/pics/\n");
    assertEquals(Boolean.TRUE, get("compactLayout"));
  }
}
