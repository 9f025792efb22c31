package Centurion.viewer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a whole GIF (87a or 89a) into frames. Each frame is the full picture as it shows at that
 * point of the animation, with earlier frames kept or cleared as their disposal says.
 */
public final class GifDecoder {
  private byte[] data;
  private int pos;
  private int width;
  private int height;
  private int[] canvas;
  private Vector frames = new Vector();
  private Vector delays = new Vector();
  
  /**
   * Decodes the stream to its end. Frames read before a fault are kept; a file it can't read
   * leaves none.
   */
  public final void read(InputStream input) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = input.read(chunk)) > 0) buffer.write(chunk, 0, n);
      data = buffer.toByteArray();
      
      if(!new String(data, 0, 6).startsWith("GIF8")) return;
      width = readShort(6);
      height = readShort(8);
      canvas = new int[width*height];
      int flags = data[10] & 0xff;
      pos = 13;
      int[] globalTable = (flags & 0x80) != 0 ? readTable(2 << (flags & 7)) : null;
      int disposal = 0;
      int delay = 0;
      int transparent = -1;
      
      for (;;) {
        int block = data[pos++] & 0xff;
        
        if(block == 0x21) {
          int label = data[pos++] & 0xff;
          // Graphic control: disposal, delay (hundredths) and transparent index for the next frame.
          if(label == 0xf9) {
            int packed = data[pos + 1] & 0xff;
            disposal = (packed >> 2) & 7;
            delay = readShort(pos + 2)*10;
            transparent = (packed & 1) != 0 ? data[pos + 4] & 0xff : -1;
          }
          skipBlocks();
        }
        else
        if(block == 0x2c) {
          readFrame(globalTable, disposal, transparent);
          delays.addElement(new Integer(delay));
          disposal = 0;
          delay = 0;
          transparent = -1;
        }
        else
          break;
      }
    }
    catch(Exception e) {}
    catch(OutOfMemoryError e) {}
    data = null;
    canvas = null;
  }
  
  private final void readFrame(int[] globalTable, int disposal, int transparent) {
    int fx = readShort(pos);
    int fy = readShort(pos + 2);
    int fw = readShort(pos + 4);
    int fh = readShort(pos + 6);
    int flags = data[pos + 8] & 0xff;
    pos += 9;
    int[] table = (flags & 0x80) != 0 ? readTable(2 << (flags & 7)) : globalTable;
    int minCodeSize = data[pos++] & 0xff;
    
    ByteArrayOutputStream lzw = new ByteArrayOutputStream();
    for (int size; (size = data[pos++] & 0xff) != 0; pos += size) lzw.write(data, pos, size);
    byte[] pixels = decodeLzw(lzw.toByteArray(), minCodeSize, fw*fh);
    
    int[] saved = disposal == 3 ? copy(canvas) : null;
    boolean interlaced = (flags & 0x40) != 0;
    int pass = 0;
    int step = interlaced ? 8 : 1;
    int row = 0;
    
    for (int i = 0; i < fh; i++) {
      int y = fy + row;
      for (int x = 0; x < fw; x++) {
        int index = pixels[i*fw + x] & 0xff;
        if(index != transparent & y < height & fx + x < width) canvas[y*width + fx + x] = 0xff000000 | table[index];
      }
      // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
      // every 2nd from 1.
      row += step;
      while (interlaced & row >= fh & pass < 3) {
        pass++;
        row = 8 >> pass;
        step = row*2;
      }
    }
    frames.addElement(Image.createRGBImage(copy(canvas), width, height, true));
    
    if(disposal == 2) {
      for (int y = fy; y < fy + fh & y < height; y++)
        for (int x = fx; x < fx + fw & x < width; x++) canvas[y*width + x] = 0;
    }
    if(saved != null) canvas = saved;
  }
  
  /**
   * Variable-length LZW: codes grow from minCodeSize + 1 bits up to 12 as the table fills, and a
   * clear code starts the table again.
   */
  static final byte[] decodeLzw(byte[] in, int minCodeSize, int count) {
    byte[] out = new byte[count];
    short[] prefix = new short[4096];
    byte[] suffix = new byte[4096];
    byte[] stack = new byte[4097];
    int clear = 1 << minCodeSize;
    int codeSize = minCodeSize + 1;
    int next = clear + 2;
    int old = -1;
    int first = 0;
    int bits = 0;
    int bitCount = 0;
    int inPos = 0;
    int outPos = 0;
    
    for (int i = 0; i < clear; i++) suffix[i] = (byte)i;
    
    while (outPos < count) {
      while (bitCount < codeSize & inPos < in.length) {
        bits |= (in[inPos++] & 0xff) << bitCount;
        bitCount += 8;
      }
      if(bitCount < codeSize) break;
      int code = bits & ((1 << codeSize) - 1);
      bits >>>= codeSize;
      bitCount -= codeSize;
      
      if(code == clear) {
        codeSize = minCodeSize + 1;
        next = clear + 2;
        old = -1;
        continue;
      }
      if(code == clear + 1) break;
      if(old == -1) {
        out[outPos++] = suffix[code];
        old = code;
        first = code;
        continue;
      }
      
      int top = 0;
      int current = code;
      // A code not yet in the table is the previous string plus its own first byte.
      if(code >= next) {
        stack[top++] = (byte)first;
        current = old;
      }
      while (current >= clear) {
        stack[top++] = suffix[current];
        current = prefix[current];
      }
      first = suffix[current] & 0xff;
      stack[top++] = (byte)first;
      
      if(next < 4096) {
        prefix[next] = (short)old;
        suffix[next] = (byte)first;
        next++;
        if(next == 1 << codeSize & codeSize < 12) codeSize++;
      }
      old = code;
      while (top > 0 & outPos < count) out[outPos++] = stack[--top];
    }
    return out;
  }
  
  private final int[] readTable(int size) {
    int[] table = new int[256];
    for (int i = 0; i < size; i++, pos += 3)
      table[i] = ((data[pos] & 0xff) << 16) | ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
    return table;
  }
  
  private final void skipBlocks() {
    for (int size; (size = data[pos++] & 0xff) != 0;) pos += size;
  }
  
  private final int readShort(int at) {
    return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
  }
  
  private static final int[] copy(int[] a) {
    int[] b = new int[a.length];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }
  
  public final int getFrameCount() {
    return frames.size();
  }
  
  public final Image getFrame(int i) {
    return i < frames.size() ? (Image)frames.elementAt(i) : null;
  }
  
  /* Задержка кадра в мс */
  public final int getDelay(int i) {
    return ((Integer)delays.elementAt(i)).intValue();
  }
}
