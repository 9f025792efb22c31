/*
 * Checks the BMP decoder against ImageIO on test resources, after starting the emulator with an
 * empty folder and no properties. decode passes bytes through read and returns getImage, which
 * must be null for input that is no BMP.
 */
package Centurion.lib.bmp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Centurion.fm.Phone;

public class BmpDecoderTest {
  @BeforeClass
  public static void device() throws Exception {
    Phone.files();
    Phone.start("");
  }

  private static byte[] bytes(String name) throws Exception {
    return Files.readAllBytes(Paths.get(BmpDecoderTest.class.getResource("/" + name).toURI()));
  }

  private static Image decode(byte[] data) {
    BmpDecoder bmp = new BmpDecoder();
    bmp.read(new ByteArrayInputStream(data));
    return bmp.getImage();
  }

  @Test
  public void eachBitDepthPaletteAndRowPaddingReadsAsImageIOReadsIt() throws Exception {
    // Covers 1-, 4- and 8-bit palettes and 16-, 24- and 32-bit pixels.
    String[] names = {"mono1.bmp", "pal4.bmp", "pal8.bmp", "rgb16.bmp", "bgr24.bmp", "rgb32.bmp"};
    for (int i = 0; i < names.length; i++) {
      Image image = decode(bytes(names[i]));
      java.awt.image.BufferedImage expected = ImageIO.read(new ByteArrayInputStream(bytes(names[i])));
      assertEquals(names[i], expected.getWidth(), image.getWidth());
      int[] rgb = new int[1];
      for (int y = 0; y < image.getHeight(); y++)
        for (int x = 0; x < image.getWidth(); x++) {
          image.getRGB(rgb, 0, 1, x, y, 1, 1);
          // Channels of fewer than 8 bits may be widened by other rules: one step apart at most.
          for (int shift = 0; shift < 24; shift += 8)
            assertEquals(names[i] + " at " + x + "," + y, (expected.getRGB(x, y) >> shift) & 0xff, (rgb[0] >> shift) & 0xff, 1);
        }
    }
  }

  @Test
  public void aNegativeHeightReadsRowsTopDown() throws Exception {
    byte[] data = bytes("bgr24.bmp");
    byte[] flipped = data.clone();
    // bgr24.bmp is 12x8 at 3 bytes a pixel, so a row is 36 bytes with no padding; pixels start
    // after the 54-byte headers.
    int stride = 36;
    for (int y = 0; y < 8; y++) System.arraycopy(data, 54 + y*stride, flipped, 54 + (7 - y)*stride, stride);
    // The height sits at offset 22, little-endian, and F8 FF FF FF makes -8. Rows then read top
    // down, so the flipped copy must give the same pixels.
    flipped[22] = -8;
    flipped[23] = flipped[24] = flipped[25] = -1;
    Image a = decode(data);
    Image b = decode(flipped);
    int[] pa = new int[96];
    int[] pb = new int[96];
    a.getRGB(pa, 0, 12, 0, 0, 12, 8);
    b.getRGB(pb, 0, 12, 0, 0, 12, 8);
    assertArrayEquals(pa, pb);
  }

  @Test
  public void aFileThatIsNoBmpGivesNoImage() throws Exception {
    assertNull(decode(bytes("notes.txt")));
    // This input has the right signature but is too short for a header.
    assertNull(decode(new byte[] {'B', 'M', 0, 0}));
  }
}
