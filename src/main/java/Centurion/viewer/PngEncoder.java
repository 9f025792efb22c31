/*
 * Turns an Image into PNG bytes. encode copies the pixels row by row into a raw buffer, then
 * writes the signature and three chunks (IHDR, IDAT and IEND) through writeChunk, which adds a CRC
 * from crc. The IDAT data is zlib(raw): a header, then either stored blocks at level 0 or deflate,
 * then the Adler-32 of the raw bytes. deflate, writeCode and writeBits share out, bitBuffer and
 * bitCount, so zlib must set out before deflate runs, and deflate resets the bit state.
 */
package Centurion.viewer;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as a PNG file: 8-bit RGB, or RGBA when encodeAlpha is set. The zlib stream is
 * this class's own (CLDC has no java.util.zip): LZ77 with fixed Huffman codes, searching longer
 * match chains at higher levels; level 0 stores the data uncompressed.
 */
public final class PngEncoder {
  /**
   * Entry k is the shortest length that length code 257 + k covers, and LENGTH_EXTRA[k] bits hold
   * the rest; 258 takes no extra bits.
   */
  private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
  private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
  /**
   * Shortest distance of each distance code; deflate computes the extra-bit count as k/2 - 1 from
   * code 4 up.
   */
  private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
  /**
   * CRC-32 table, filled on the first call to crc.
   */
  private static int[] crcTable;
  private Image image;
  private boolean encodeAlpha;
  private int level;
  private ByteArrayOutputStream out;
  /**
   * Pending output bits, least significant first; writeBits keeps bitCount below 8 between calls.
   */
  private int bitBuffer;
  private int bitCount;
  
  /**
   * The third argument has no meaning for a lossless PNG and is not used.
   */
  public PngEncoder(Image image, boolean encodeAlpha, int quality, int level) {
    this.image = image;
    this.encodeAlpha = encodeAlpha;
    this.level = level;
  }
  
  public final byte[] encode() {
    int w = image.getWidth();
    int h = image.getHeight();
    int bpp = encodeAlpha ? 4 : 3;
    // One filter byte per row plus bpp bytes per pixel: a 40x30 RGB picture takes (40*3 + 1)*30 =
    // 3630 bytes.
    byte[] raw = new byte[(w*bpp + 1)*h];
    int[] row = new int[w];
    int p = 0;
    
    // Each row starts with filter type 0 (none).
    for (int y = 0; y < h; y++) {
      image.getRGB(row, 0, w, 0, y, w, 1);
      raw[p++] = 0;
      for (int x = 0; x < w; x++) {
        raw[p++] = (byte)(row[x] >> 16);
        raw[p++] = (byte)(row[x] >> 8);
        raw[p++] = (byte)row[x];
        if(encodeAlpha) raw[p++] = (byte)(row[x] >>> 24);
      }
    }
    
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Standard eight-byte PNG signature.
    png.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
    byte[] header = new byte[13];
    putInt(header, 0, w);
    putInt(header, 4, h);
    // Bit depth 8; colour type 6 is RGBA and 2 is RGB; the last three bytes stay zero for default
    // compression, filter method and no interlace.
    header[8] = 8;
    header[9] = (byte)(encodeAlpha ? 6 : 2);
    writeChunk(png, "IHDR", header);
    writeChunk(png, "IDAT", zlib(raw));
    writeChunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }
  
  private static final void writeChunk(ByteArrayOutputStream png, String type, byte[] data) {
    byte[] chunk = new byte[data.length + 12];
    putInt(chunk, 0, data.length);
    for (int i = 0; i < 4; i++) chunk[4 + i] = (byte)type.charAt(i);
    System.arraycopy(data, 0, chunk, 8, data.length);
    // The CRC covers type and data but not the length, hence offset 4 over data.length + 4 bytes.
    putInt(chunk, data.length + 8, crc(chunk, 4, data.length + 4));
    png.write(chunk, 0, chunk.length);
  }
  
  static final int crc(byte[] b, int from, int count) {
    if(crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
        crcTable[n] = c;
      }
    }
    // The register starts as all ones and the result is inverted, as CRC-32 requires.
    int c = 0xffffffff;
    for (int i = from; i < from + count; i++) c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
    return ~c;
  }
  
  /* zlib: заголовок, deflate, Adler-32 */
  private final byte[] zlib(byte[] data) {
    out = new ByteArrayOutputStream();
    out.write(0x78);
    // Each of the three values makes the 16-bit header divisible by 31, as zlib demands: 0x789c is
    // 31*996.
    out.write(level == 0 ? 0x01 : level < 7 ? 0x9c : 0xda);
    
    if(level == 0) {
      // Stored blocks hold at most 65535 bytes; the i == 0 term still writes one final empty block
      // when data is empty.
      for (int i = 0; i < data.length || i == 0; i += 65535) {
        int n = Math.min(65535, data.length - i);
        // One whole byte carries the 3-bit stored-block header plus padding; 1 marks the final
        // block.
        out.write(i + n >= data.length ? 1 : 0);
        // LEN little-endian, then its one's complement NLEN.
        out.write(n);
        out.write(n >> 8);
        out.write(~n);
        out.write(~n >> 8);
        out.write(data, i, n);
      }
    }
    else
      deflate(data);
    
    int a = 1;
    int b = 0;
    for (int i = 0; i < data.length; i++) {
      a = (a + (data[i] & 0xff)) % 65521;
      b = (b + a) % 65521;
    }
    byte[] adler = new byte[4];
    putInt(adler, 0, (b << 16) | a);
    out.write(adler, 0, 4);
    return out.toByteArray();
  }
  
  /**
   * One final block of fixed Huffman codes. Matches of 3 to 258 bytes up to 32768 back are found
   * through hash chains of the last three bytes' positions.
   */
  private final void deflate(byte[] data) {
    int n = data.length;
    int[] head = new int[32768];
    int[] prev = new int[32768];
    // Search depth doubles with each level: level 6 tries up to 64 earlier positions per byte.
    int maxChain = 1 << level;
    for (int i = 0; i < head.length; i++) head[i] = -1;
    
    bitBuffer = 0;
    bitCount = 0;
    // BFINAL = 1, then BTYPE = 1 for fixed Huffman codes.
    writeBits(1, 1);
    writeBits(1, 2);
    
    for (int i = 0; i < n;) {
      int bestLength = 0;
      int bestDistance = 0;
      
      // Hashing needs three bytes, so the last two positions are always literals.
      if(i + 2 < n) {
        int j = head[hash(data, i)];
        for (int chain = maxChain; j >= 0 & i - j <= 32768 & chain > 0; chain--) {
          int length = 0;
          while (length < 258 & i + length < n && data[j + length] == data[i + length]) length++;
          if(length > bestLength) {
            bestLength = length;
            bestDistance = i - j;
            if(length == 258) break;
          }
          int older = prev[j & 32767];
          // prev is indexed modulo 32768, so a slot may hold a newer position; a link that does
          // not go back ends the chain.
          if(older >= j) break;
          j = older;
        }
      }
      
      // Example: length 20 stops at k = 12 (base 19), giving code 269 with 2 extra bits holding 1;
      // distance 100 stops at k = 13 (base 97), with 5 extra bits holding 3.
      if(bestLength >= 3) {
        int k = 28;
        while (LENGTH_BASE[k] > bestLength) k--;
        writeCode(257 + k);
        writeBits(bestLength - LENGTH_BASE[k], LENGTH_EXTRA[k]);
        k = 29;
        while (DISTANCE_BASE[k] > bestDistance) k--;
        // Fixed distance codes are plain 5-bit numbers. They are reversed because Huffman codes go
        // out most significant bit first, while writeBits packs bits from the least significant
        // end.
        writeBits(reverse(k, 5), 5);
        writeBits(bestDistance - DISTANCE_BASE[k], k < 4 ? 0 : k/2 - 1);
      }
      else {
        writeCode(data[i] & 0xff);
        // The loop below hashes every position the match or literal covered, so later searches can
        // reach them.
        bestLength = 1;
      }
      
      for (int end = i + bestLength; i < end; i++) {
        if(i + 2 < n) {
          int h = hash(data, i);
          prev[i & 32767] = head[h];
          head[h] = i;
        }
      }
    }
    writeCode(256);
    // Flushes the last partial byte; its unused high bits are zero.
    if(bitCount > 0) out.write(bitBuffer);
  }
  
  private static final int hash(byte[] d, int i) {
    return (((d[i] & 0xff) << 10) ^ ((d[i + 1] & 0xff) << 5) ^ (d[i + 2] & 0xff)) & 32767;
  }
  
  /* Фиксированный код Хаффмана символа 0..287 */
  private final void writeCode(int v) {
    // Literals 0-143 take 8-bit codes from 0x30, 144-255 take 9-bit codes from 0x190, 256-279 take
    // 7-bit codes from 0, and 280-287 take 8-bit codes from 0xc0; 'A' (65) becomes 0x71.
    if(v < 144) writeBits(reverse(0x30 + v, 8), 8);
    else if(v < 256) writeBits(reverse(0x190 + v - 144, 9), 9);
    else if(v < 280) writeBits(reverse(v - 256, 7), 7);
    else writeBits(reverse(0xc0 + v - 280, 8), 8);
  }
  
  private static final int reverse(int code, int length) {
    int r = 0;
    for (int i = 0; i < length; i++, code >>= 1) r = (r << 1) | (code & 1);
    return r;
  }
  
  private final void writeBits(int value, int count) {
    // bitCount is under 8 here and count is at most 13, so the shifted value fits an int.
    bitBuffer |= value << bitCount;
    bitCount += count;
    while (bitCount >= 8) {
      out.write(bitBuffer);
      bitBuffer >>>= 8;
      bitCount -= 8;
    }
  }
  
  /**
   * Big-endian, as the PNG fields and the zlib Adler field use.
   */
  private static final void putInt(byte[] b, int at, int v) {
    b[at] = (byte)(v >> 24);
    b[at + 1] = (byte)(v >> 16);
    b[at + 2] = (byte)(v >> 8);
    b[at + 3] = (byte)v;
  }
}
