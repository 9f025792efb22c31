/*
 * The tests run in name order on one start with a single 40-wide a.png. Each save must leave the
 * saved file as the current picture.
 */
package Centurion.fm;

import static Centurion.fm.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The save dialog: name, format and filter, saving and cancel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
  @BeforeClass
  public static void open() throws Exception {
    files("a.png");
    start("Viewer-Folder: c/pics/\n");
  }

  /** Saves under name with the format radio 0..2 (null name: Cancel in the text box), answering the filter question. */
  static void save(String name, int format, boolean filter) throws Exception {
    // Action 1 opens the dialog and the text box comes first. After format DOWN presses, FIRE
    // picks that radio, and 3 - format more presses reach the control below the radios.
    action(1);
    textBox(name);
    for (int i = 0; i < format; i++) press(key(Canvas.DOWN));
    press(key(Canvas.FIRE));
    for (int i = format; i < 3; i++) press(key(Canvas.DOWN));
    press(key(Canvas.FIRE));
    // Only format 1 asks about the filter; RIGHT moves to the second answer, which declines it.
    if(format == 1 & !filter) press(key(Canvas.RIGHT));
    if(format == 1) press(key(Canvas.FIRE));
    Thread.sleep(1500);
  }

  private static void assertSaved(String name, int bits) throws Exception {
    File file = new File(folder, name);
    assertTrue(name, file.exists());
    assertEquals(40, ImageIO.read(file).getWidth());
    // Byte 28 of a BMP is the low byte of its bits-per-pixel field; 0 skips this check for PNG.
    if(bits > 0) assertEquals(bits, java.nio.file.Files.readAllBytes(file.toPath())[28]);
    assertEquals(name, get("fileName"));
  }

  @Test
  public void a_savesAsBmp24AndTheFileJoinsTheList() throws Exception {
    save("shot", 0, false);
    assertSaved("shot.bmp", 24);
    assertEquals(2, get("fileCount"));
  }

  @Test
  public void b_aSecondSaveTakesTheNextFreeName() throws Exception {
    save("shot", 0, false);
    // shot.bmp exists from test a, so the new name gets an underscore.
    assertSaved("shot_.bmp", 24);
  }

  @Test
  public void c_savesAsBmp256WithAndWithoutTheFilter() throws Exception {
    save("dithered", 1, true);
    assertSaved("dithered.bmp", 8);
    while (!"a.png".equals(get("fileName"))) action(6);
    // The loop above steps back to a.png, so both 256-colour saves start from the same picture and
    // only the filter differs.
    save("plain", 1, false);
    assertSaved("plain.bmp", 8);
    assertFalse(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(folder, "dithered.bmp").toPath()),
        java.nio.file.Files.readAllBytes(new File(folder, "plain.bmp").toPath())));
  }

  @Test
  public void d_savesAsPng() throws Exception {
    save("shot", 2, false);
    assertSaved("shot.png", 0);
  }

  @Test
  public void e_anEmptiedNameSavesUnderTheDefaultName() throws Exception {
    save("", 0, false);
    // An emptied name falls back to the program's name plus _pic.
    assertSaved(App.appName + "_pic.bmp", 24);
  }

  @Test
  public void f_cancelSavesNothing() throws Exception {
    int files = folder.list().length;
    action(1);
    textBox(null);
    // Cancel in the text box, then down to the last control, RIGHT and FIRE; the folder's file
    // count must not change.
    press(key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.RIGHT), key(Canvas.FIRE));
    Thread.sleep(500);
    assertEquals(files, folder.list().length);
  }
}
