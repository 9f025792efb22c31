/*
 * read buffers the whole stream into data, decode parses it into an opaque ARGB image, and data is
 * then dropped. getImage answers that image, or null when the signature or compression is not
 * accepted, reading fails or memory runs out; close drops the result.
 */
package Centurion.lib.bmp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads uncompressed BMP files: 1, 4 and 8 bits with a palette, 16 and 32 bits with or without bit
 * masks, and 24 bits; rows bottom-up or, with a negative height, top-down.
 */
public final class BmpDecoder {
  private byte[] data;
  private Image image;
  
  public final void read(InputStream input) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = input.read(chunk)) > 0) buffer.write(chunk, 0, n);
      data = buffer.toByteArray();
      image = decode();
    }
    catch(Exception e) { image = null; }
    catch(OutOfMemoryError e) { image = null; }
    data = null;
  }
  
  private final Image decode() {
    if(data[0] != 'B' | data[1] != 'M') return null;
    int offset = readInt(10);
    int headerSize = readInt(14);
    int width = readInt(18);
    int height = readInt(22);
    int bits = readShort(28);
    int compression = readInt(30);
    boolean topDown = height < 0;
    // readInt fills the top 16 bits from the second short, so a stored negative height comes out
    // negative here.
    if(topDown) height = -height;
    if(compression != 0 & compression != 3) return null;
    
    // Bit masks follow the 40-byte header; without them 16 bits are 5-5-5 and 32 bits 8-8-8.
    int[] masks = bits == 16 ? new int[] {0x7c00, 0x3e0, 0x1f} : new int[] {0xff0000, 0xff00, 0xff};
    if(compression == 3) masks = new int[] {readInt(54), readInt(58), readInt(62)};
    
    int[] palette = null;
    if(bits <= 8) {
      int colours = readInt(46);
      // A colour count of 0 means the full 2^bits palette; the table begins right after the
      // 14-byte file header and the info header.
      if(colours == 0) colours = 1 << bits;
      palette = new int[256];
      for (int i = 0; i < colours; i++) palette[i] = readInt(14 + headerSize + i*4) & 0xffffff;
    }
    
    // Rows are padded to whole 4-byte words: 10 pixels at 24 bits take 30 bytes and are stored in
    // 32.
    int stride = ((width*bits + 31)/32)*4;
    int[] rgb = new int[width*height];
    
    for (int y = 0; y < height; y++) {
      int row = offset + (topDown ? y : height - 1 - y)*stride;
      for (int x = 0; x < width; x++) {
        int c;
        if(bits <= 8) {
          int bit = x*bits;
          // Pixels are packed from the high bits: at 4 bits, x = 3 is bit 12, so byte 1 is shifted
          // by 0 and masked with 15, giving its low half.
          c = palette[((data[row + bit/8] & 0xff) >> (8 - bits - bit%8)) & ((1 << bits) - 1)];
        }
        else
        if(bits == 24)
          c = readShort(row + x*3) | ((data[row + x*3 + 2] & 0xff) << 16);
        else
          c = channel(bits == 16 ? readShort(row + x*2) : readInt(row + x*4), masks);
        rgb[y*width + x] = 0xff000000 | c;
      }
    }
    return Image.createRGBImage(rgb, width, height, false);
  }
  
  /* Каналы по маскам, растянутые до 8 бит */
  private static final int channel(int v, int[] masks) {
    int c = 0;
    for (int i = 0; i < 3; i++) {
      int m = masks[i];
      int shift = 0;
      while (m != 0 & (m & 1) == 0) {
        m >>>= 1;
        shift++;
      }
      // Each mask is shifted down to its lowest set bit and the field is stretched to 0..255: a
      // 5-bit 31 gives 255 and 16 gives 131.
      c = (c << 8) | (m == 0 ? 0 : (((v >>> shift) & m)*255/m));
    }
    return c;
  }
  
  private final int readShort(int at) {
    return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
  }
  
  private final int readInt(int at) {
    return readShort(at) | (readShort(at + 2) << 16);
  }
  
  public final Image getImage() {
    return image;
  }
  
  public final void close() {
    data = null;
    image = null;
  }
}
