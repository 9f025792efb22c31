/*
 * In the first test, Viewer-Selected names c.png, notes.txt and a.png. Only the two pictures make
 * the list, the first of them opens instead of Viewer-File, and selectedLast resets to -1. The
 * second test ends that start with action 3 and clears Main.midlet, so start can launch again.
 */
package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  @Test
  public void selectedFilesAloneMakeTheListAndTheSelectionIsCleared() throws Exception {
    files("a.png", "b.png", "c.png", "notes.txt");
    start("Viewer-Folder: c/pics/\nViewer-File: b.png\nViewer-Selected: c.png, notes.txt, a.png\n");
    assertEquals(2, get("fileCount"));
    assertEquals("c.png", get("fileName"));
    assertEquals(-1, App.selectedLast);
  }

  @Test
  public void selectedFilesPastTheListsSizeFillItAndASavedPictureTakesItsLastPlace() throws Exception {
    action(3);
    Main.midlet = null;
    String selected = "Viewer-Selected: a.png";
    // Together with a.png, 201 names are selected. The list holds 200, and a saved picture takes
    // the last place instead of growing the list.
    for (int i = 0; i < 200; i++) {
      Files.copy(new File(folder, "a.png").toPath(), new File(folder, "p" + i + ".png").toPath());
      selected += ",\n p" + i + ".png";
    }
    start("Viewer-Folder: c/pics/\n" + selected + "\n");
    assertEquals(200, get("fileCount"));
    assertEquals(-1, App.selectedLast);
    SaveTest.save("shot", 0, false);
    assertEquals("shot.bmp", get("fileName"));
    assertEquals(200, get("fileCount"));
  }
}
