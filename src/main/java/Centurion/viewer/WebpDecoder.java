package Centurion.viewer;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads a WebP file (lossy, lossless, with alpha) through the WebP reader for ImageIO that the
 * build brings, and makes an Image of its pixels.
 */
public final class WebpDecoder {
  private Image image;
  
  public WebpDecoder(String path) throws Exception {
    InputConnection in = (InputConnection)Connector.open("file:///" + path);
    InputStream input = in.openInputStream();
    try {
      ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("webp").next();
      reader.setInput(ImageIO.createImageInputStream(input));
      BufferedImage picture = reader.read(0);
      int w = picture.getWidth();
      int h = picture.getHeight();
      image = Image.createRGBImage(picture.getRGB(0, 0, w, h, null, 0, w), w, h, true);
      reader.dispose();
    }
    finally {
      input.close();
      in.close();
    }
  }
  
  public final Image getImage() {
    return image;
  }
  
  public final void close() {
    image = null;
  }
}
