/*
 * Image transforms that read the source's ARGB pixels through pixels and build a new image from an
 * int array with its alpha processed.
 */
package Centurion.lib;

import javax.microedition.lcdui.Image;

public final class ImageUtil {
  private static final int[] pixels(Image src, int x, int y, int width, int height) {
    int[] rgb = new int[width*height];
    src.getRGB(rgb, 0, width, x, y, width, height);
    return rgb;
  }

  /* Масштабирование: ближайший пиксель */
  public static final Image scale(Image src, int width, int height) {
    int srcW = src.getWidth();
    int srcH = src.getHeight();
    int[] rgb = pixels(src, 0, 0, srcW, srcH);
    int[] out = new int[width*height];
    
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        out[y*width + x] = rgb[(y*srcH/height)*srcW + x*srcW/width];
    return Image.createRGBImage(out, width, height, true);
  }

  public static final Image crop(Image src, int x, int y, int width, int height) {
    return Image.createRGBImage(pixels(src, x, y, width, height), width, height, true);
  }

  /**
   * Turns the image clockwise by degrees. The result holds the whole turned picture; the corners
   * it adds are transparent.
   */
  public static final Image rotate(Image src, int degrees) {
    int srcW = src.getWidth();
    int srcH = src.getHeight();
    double a = Math.toRadians(degrees);
    double cos = Math.cos(a);
    double sin = Math.sin(a);
    // The bounding box of the turned picture; for 90 degrees a 40 by 20 image gives 20 by 40.
    int width = (int)(Math.abs(srcW*cos) + Math.abs(srcH*sin) + 0.5);
    int height = (int)(Math.abs(srcW*sin) + Math.abs(srcH*cos) + 0.5);
    int[] rgb = pixels(src, 0, 0, srcW, srcH);
    int[] out = new int[width*height];
    
    for (int y = 0; y < height; y++) {
      double dy = y + 0.5 - height/2.0;
      for (int x = 0; x < width; x++) {
        double dx = x + 0.5 - width/2.0;
        // Each target pixel centre is turned back into the source about both centres; points that
        // fall outside the source stay 0, which is transparent.
        int sx = (int)Math.floor(dx*cos + dy*sin + srcW/2.0);
        int sy = (int)Math.floor(-dx*sin + dy*cos + srcH/2.0);
        if(sx >= 0 & sx < srcW & sy >= 0 & sy < srcH) out[y*width + x] = rgb[sy*srcW + sx];
      }
    }
    return Image.createRGBImage(out, width, height, true);
  }

  /* Заменить цвет (r1, g1, b1) на (r2, g2, b2), прозрачность остаётся */
  public static final Image replaceColor(Image src, int r1, int g1, int b1, int r2, int g2, int b2) {
    int width = src.getWidth();
    int height = src.getHeight();
    int[] rgb = pixels(src, 0, 0, width, height);
    int from = (r1 << 16) | (g1 << 8) | b1;
    int to = (r2 << 16) | (g2 << 8) | b2;
    
    for (int i = 0; i < rgb.length; i++)
      if((rgb[i] & 0xffffff) == from & (rgb[i] >>> 24) != 0) rgb[i] = (rgb[i] & 0xff000000) | to;
    return Image.createRGBImage(rgb, width, height, true);
  }
}
