package Centurion.fm;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

/**
 * The tasks the file manager runs beside its list (the viewer is task 1), and helpers they share.
 */
public final class Tasks {
  public static boolean[] running = new boolean[3];
  public static boolean[] minimized = new boolean[3];
  public static String[] names = new String[3];
  public static Image[] icons = new Image[3];
  /** Cleared while a task must not be switched away from. */
  public static boolean enabled = true;
  
  public static final int getCalendarField(int field) {
    return Calendar.getInstance().get(field);
  }
  
  /**
   * The bytes of a BMP file: 24 bits a pixel, or 8 with a palette of 256 colours (3 bits red, 3
   * green, 2 blue), with Floyd-Steinberg error diffusion when dither is set.
   */
  public static final byte[] encodeBmp(Image image, int bits, boolean dither) {
    int w = image.getWidth();
    int h = image.getHeight();
    int stride = (w*bits/8 + 3) & ~3;
    int paletteSize = bits == 8 ? 1024 : 0;
    int offset = 54 + paletteSize;
    byte[] bmp = new byte[offset + stride*h];
    
    bmp[0] = 'B';
    bmp[1] = 'M';
    putInt(bmp, 2, bmp.length);
    putInt(bmp, 10, offset);
    putInt(bmp, 14, 40);
    putInt(bmp, 18, w);
    putInt(bmp, 22, h);
    bmp[26] = 1;
    bmp[28] = (byte)bits;
    putInt(bmp, 34, stride*h);
    
    if(bits == 8) {
      putInt(bmp, 46, 256);
      for (int i = 0; i < 256; i++) {
        bmp[54 + i*4] = (byte)((i & 3)*255/3);
        bmp[55 + i*4] = (byte)(((i >> 2) & 7)*255/7);
        bmp[56 + i*4] = (byte)((i >> 5)*255/7);
      }
    }
    
    int[] row = new int[w];
    // Errors carried to this row and the next, per channel, with one spare cell at each end.
    int[] err = new int[(w + 2)*3];
    int[] next = new int[(w + 2)*3];
    
    // Rows are written bottom-up, as the image is read top-down.
    for (int y = 0; y < h; y++) {
      image.getRGB(row, 0, w, 0, y, w, 1);
      int p = offset + (h - 1 - y)*stride;
      
      for (int x = 0; x < w; x++) {
        int r = (row[x] >> 16) & 0xff;
        int g = (row[x] >> 8) & 0xff;
        int b = row[x] & 0xff;
        
        if(bits == 24) {
          bmp[p++] = (byte)b;
          bmp[p++] = (byte)g;
          bmp[p++] = (byte)r;
          continue;
        }
        if(dither) {
          r = clamp(r + err[(x + 1)*3]/16);
          g = clamp(g + err[(x + 1)*3 + 1]/16);
          b = clamp(b + err[(x + 1)*3 + 2]/16);
        }
        int ri = (r*7 + 127)/255;
        int gi = (g*7 + 127)/255;
        int bi = (b*3 + 127)/255;
        bmp[p++] = (byte)((ri << 5) | (gi << 2) | bi);
        
        if(dither) {
          int[] e = {r - ri*255/7, g - gi*255/7, b - bi*255/3};
          for (int c = 0; c < 3; c++) {
            err[(x + 2)*3 + c] += e[c]*7;
            next[x*3 + c] += e[c]*3;
            next[(x + 1)*3 + c] += e[c]*5;
            next[(x + 2)*3 + c] += e[c];
          }
        }
      }
      int[] t = err;
      err = next;
      next = t;
      for (int i = 0; i < next.length; i++) next[i] = 0;
    }
    return bmp;
  }
  
  private static final int clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
  }
  
  private static final void putInt(byte[] b, int at, int v) {
    b[at] = (byte)v;
    b[at + 1] = (byte)(v >> 8);
    b[at + 2] = (byte)(v >> 16);
    b[at + 3] = (byte)(v >> 24);
  }
}
