/*
 * Checks GifDecoder against picture files on the classpath: read takes a stream, and afterwards
 * getFrameCount, getFrame and getDelay give the decoded frames. Frames are compared pixel by pixel
 * with ImageIO's reading of the same file, or with known colours. Broken or truncated input must
 * give no frames. EncoderTest also uses the pixel helper defined here.
 */
package Centurion.viewer;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Centurion.fm.Phone;

public class GifDecoderTest {
  @BeforeClass
  public static void device() throws Exception {
    Phone.files();
    Phone.start("");
  }

  /**
   * A fresh decoder for each file; names are resolved from the classpath root.
   */
  private static GifDecoder read(String name) throws Exception {
    GifDecoder gif = new GifDecoder();
    gif.read(GifDecoderTest.class.getResourceAsStream("/" + name));
    return gif;
  }

  /**
   * Reads one ARGB pixel of a MIDP Image; it is package-private so that EncoderTest can import it.
   */
  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  /** The picture's pixels are ImageIO's, so codes, their growth and clear codes were read right. */
  static void assertSamePixels(BufferedImage expected, Image image) {
    assertEquals(expected.getWidth(), image.getWidth());
    assertEquals(expected.getHeight(), image.getHeight());
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
        assertEquals("at " + x + "," + y, expected.getRGB(x, y) & 0xffffff, pixel(image, x, y) & 0xffffff);
  }

  @Test
  public void lzwCodesGrowToTwelveBitsAndRestartAtClearCodes() throws Exception {
    GifDecoder gif = read("still.gif");
    assertEquals(1, gif.getFrameCount());
    assertSamePixels(ImageIO.read(GifDecoderTest.class.getResource("/still.gif")), gif.getFrame(0));
  }

  @Test
  public void interlacedRowsGoToTheirPlaces() throws Exception {
    // interlaced.gif must give the pixels ImageIO reads from still.gif, so rows stored in
    // interlace order must be put back in place.
    assertSamePixels(ImageIO.read(GifDecoderTest.class.getResource("/still.gif")), read("interlaced.gif").getFrame(0));
  }

  @Test
  public void framesFollowDisposalAndTransparency() throws Exception {
    GifDecoder gif = read("disposal.gif");
    assertEquals(5, gif.getFrameCount());
    // Frame 1 has a delay of 100, and its top-left pixel is opaque blue.
    assertEquals(100, gif.getDelay(1));
    assertEquals(0xff0000ff, pixel(gif.getFrame(1), 0, 0));
    // Frame 1 is cleared to transparent (background); frame 2 is undone (previous).
    assertEquals(0, pixel(gif.getFrame(2), 0, 0) >>> 24);
    assertEquals(0xff00ff00, pixel(gif.getFrame(2), 12, 12));
    assertEquals(0xffff0000, pixel(gif.getFrame(3), 12, 12));
    assertEquals(0xffffff00, pixel(gif.getFrame(3), 13, 1));
    // Frame 4's transparent pixels leave what was there.
    assertEquals(0xff000000, pixel(gif.getFrame(4), 0, 8));
    assertEquals(0xffff0000, pixel(gif.getFrame(4), 1, 9));
  }

  @Test
  public void aFileItCannotReadLeavesNoFrames() throws Exception {
    // A text file gives null for frame 0 rather than an exception.
    assertNull(read("notes.txt").getFrame(0));
    InputStream in = GifDecoderTest.class.getResourceAsStream("/still.gif");
    byte[] head = new byte[300];
    // Reads at most the first 300 bytes of still.gif; a picture cut short like this must give no
    // frames.
    in.read(head);
    GifDecoder gif = new GifDecoder();
    gif.read(new ByteArrayInputStream(head));
    assertEquals(0, gif.getFrameCount());
  }
}
