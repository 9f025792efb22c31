/*
 * Checks that Tasks.encodeBmp and PngEncoder produce files that standard readers decode back to
 * the source pixels. The BMP tests check exact byte lengths, which follow from row padding and
 * palette size, and then compare the colours ImageIO reads. The PNG tests walk the chunks, verify
 * each CRC and inflate the IDAT data themselves. A setup that runs once starts Phone and builds
 * the shared picture before any test runs.
 */
package Centurion.viewer;

import static Centurion.viewer.GifDecoderTest.pixel;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Centurion.fm.Phone;
import Centurion.fm.Tasks;

/** Tasks.encodeBmp and PngEncoder, read back by ImageIO and java.util.zip. */
public class EncoderTest {
  /**
   * The picture is 13 wide and 5 high, so a 24-bit row of 39 bytes and an 8-bit row of 13 bytes
   * both need padding.
   */
  private static Image picture;

  @BeforeClass
  public static void device() throws Exception {
    Phone.files();
    Phone.start("");
    int[] rgb = new int[13*5];
    // Pixels are opaque with varied colours: pixel i is i*0x030507 mod 0xffffff, so pixel 1 is
    // 0x030507 and pixel 2 is 0x060a0e.
    for (int i = 0; i < rgb.length; i++) rgb[i] = 0xff000000 | (i*0x030507 % 0xffffff);
    picture = Image.createRGBImage(rgb, 13, 5, false);
  }

  private static Image flat(int colour, int size) {
    int[] rgb = new int[size*size];
    Arrays.fill(rgb, colour);
    return Image.createRGBImage(rgb, size, size, false);
  }

  @Test
  public void bmp24RowsArePaddedToFourBytesAndStoredBottomUp() throws Exception {
    byte[] bmp = Tasks.encodeBmp(picture, 24, false);
    // 54 header bytes, then 5 rows of 13*3 = 39 bytes, each padded to 40.
    assertEquals(54 + 40*5, bmp.length);
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(bmp));
    // ImageIO returns rows top-down, so equal pixels at each y show that the rows were stored
    // bottom-up; alpha is masked off.
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 13; x++) assertEquals(pixel(picture, x, y) & 0xffffff, back.getRGB(x, y) & 0xffffff);
  }

  @Test
  public void bmp8HasA256ColourPaletteAndCloseColours() throws Exception {
    byte[] bmp = Tasks.encodeBmp(picture, 8, false);
    // 256 palette entries of four bytes each, then 5 rows of 13 index bytes, each padded to 16.
    assertEquals(54 + 1024 + 16*5, bmp.length);
    // Offset 28 holds the header's bits-per-pixel field.
    assertEquals(8, bmp[28]);
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(bmp));
    // Blue, at shift 0, may differ by up to 43, and red and green by up to 19, because an 8-bit
    // palette cannot hold every colour.
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 13; x++)
        for (int shift = 0; shift < 24; shift += 8)
          assertEquals((pixel(picture, x, y) >> shift) & 0xff, (back.getRGB(x, y) >> shift) & 0xff, shift == 0 ? 43 : 19);
  }

  @Test
  public void ditheringMixesPaletteColoursToTheTrueMean() throws Exception {
    Image grey = flat(0xff646464, 16);
    int[] plain = mean(Tasks.encodeBmp(grey, 8, false));
    int[] dithered = mean(Tasks.encodeBmp(grey, 8, true));
    // The check is strict, so it passes only if the undithered grey misses 100 in every channel
    // and the dithered mean comes nearer.
    for (int c = 0; c < 3; c++) assertTrue(Math.abs(dithered[c] - 100) < Math.abs(plain[c] - 100));
  }

  /**
   * Averages the 16x16 picture per channel, where c 0 is blue, 1 green and 2 red; the division by
   * 256 truncates.
   */
  private static int[] mean(byte[] bmp) throws Exception {
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(bmp));
    int[] sum = new int[3];
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 16; x++)
        for (int c = 0; c < 3; c++) sum[c] += (back.getRGB(x, y) >> (c*8)) & 0xff;
    for (int c = 0; c < 3; c++) sum[c] /= 256;
    return sum;
  }

  @Test
  public void pngChunksCarryTheirCrcAndTheZlibStreamInflates() throws Exception {
    byte[] png = new PngEncoder(picture, false, 100, 9).encode();
    // Skips the 8-byte PNG signature; each chunk after it is a length, a 4-byte type, the data,
    // and a CRC over the type and data.
    ByteBuffer in = ByteBuffer.wrap(png, 8, png.length - 8);
    ByteArrayOutputStream idat = new ByteArrayOutputStream();
    StringBuilder types = new StringBuilder();
    while (in.hasRemaining()) {
      int length = in.getInt();
      int start = in.position();
      types.append(new String(png, start, 4, "ASCII"));
      CRC32 crc = new CRC32();
      crc.update(png, start, length + 4);
      // IDAT data is collected so it can be inflated as one zlib stream.
      if(types.toString().endsWith("IDAT")) idat.write(png, start + 4, length);
      // Jumps past the data to the CRC, since getInt above moved only past the length.
      in.position(start + 4 + length);
      // CRC32 gives a long, which is cast to int to match the signed word stored in the file.
      assertEquals((int)crc.getValue(), in.getInt());
    }
    assertEquals("IHDRIDATIEND", types.toString());
    Inflater inflater = new Inflater();
    inflater.setInput(idat.toByteArray());
    // Each of the 5 rows is one filter byte and 13 RGB triples, 40 bytes, 200 in all, so no alpha
    // channel is expected.
    byte[] raw = new byte[(13*3 + 1)*5];
    assertEquals(raw.length, inflater.inflate(raw));
    // The stream must end exactly after those bytes.
    assertTrue(inflater.finished());
    // Row 1 starts at byte 40 with filter 0 (None), so byte 41 is the unfiltered red of pixel
    // (0,1).
    assertEquals(0, raw[40]);
    assertEquals((byte)(pixel(picture, 0, 1) >> 16), raw[41]);
  }

  @Test
  public void theZlibStreamReallyCompressesAndReadsBackAtEachLevel() throws Exception {
    int[] rgb = new int[100*100];
    // Each colour is (x/7)*0x112233 XOR y/10, so x=20, y=35 gives 0x224466 ^ 3 = 0x224465; the
    // long runs of equal bytes make the picture compressible.
    for (int i = 0; i < rgb.length; i++) rgb[i] = 0xff000000 | ((i % 100) / 7*0x112233) ^ (i / 1000);
    Image image = Image.createRGBImage(rgb, 100, 100, false);
    int[] levels = {0, 1, 9};
    for (int i = 0; i < levels.length; i++) {
      byte[] png = new PngEncoder(image, false, 100, levels[i]).encode();
      // 30000 is the raw RGB size, 100*100*3; every level above 0 must shrink it below a tenth,
      // while level 0 is only read back.
      if(levels[i] > 0) assertTrue(png.length < 30000 / 10);
      BufferedImage back = ImageIO.read(new ByteArrayInputStream(png));
      for (int p = 0; p < rgb.length; p++) assertEquals(rgb[p] & 0xffffff, back.getRGB(p % 100, p / 100) & 0xffffff);
    }
  }
}
