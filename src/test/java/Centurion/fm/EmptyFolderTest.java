/*
 * With the Russian locale and only a text file in the folder, the viewer counts no pictures, shows
 * its message in Russian and clears entry 1 of buttonEnabled.
 */
package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EmptyFolderTest {
  @Test
  public void aFolderWithNoPicturesSaysSoInTheLocalesLanguage() throws Exception {
    System.setProperty("microedition.locale", "ru");
    files("notes.txt");
    start("Viewer-Folder: c/pics/\n");
    assertEquals(0, get("fileCount"));
    assertEquals("Нет изображений", get("message"));
    assertEquals(Boolean.FALSE, ((boolean[])get("buttonEnabled"))[1]);
  }
}
