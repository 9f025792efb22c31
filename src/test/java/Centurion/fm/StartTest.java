package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void selectedFilesAloneMakeTheListAndTheSelectionIsCleared() throws Exception {
    files("a.png", "b.png", "c.png", "notes.txt");
    start("Viewer-Folder: c/pics/\nViewer-File: b.png\nViewer-Selected: c.png, notes.txt, a.png\n");
    assertEquals(2, get("fileCount"));
    assertEquals("c.png", get("fileName"));
    assertEquals(-1, App.selectedLast);
  }
}
