/*
 * Stand-in camera: a player whose VideoControl takes its snapshots from a picture file. Its
 * snapshot is that file's encoded bytes and its source size the picture's size.
 */
package javax.microedition.media;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {
  private final byte[] picture;
  private final Image image;

  CameraPlayer(String path) throws MediaException {
    try {
      picture = Files.readAllBytes(Paths.get(path));
      image = Image.createImage(picture, 0, picture.length);
    } catch (Exception e) {
      throw new MediaException("No camera: " + e);
    }
  }

  public Control getControl(String type) {
    return "VideoControl".equals(type) ? this : null;
  }

  public Control[] getControls() {
    return new Control[] {this};
  }

  public String getContentType() {
    return "video/raw";
  }

  public void close() {
    setState(CLOSED);
  }

  public Object initDisplayMode(int mode, Object arg) {
    return null;
  }

  public void setDisplayLocation(int x, int y) {}

  public void setDisplaySize(int width, int height) {}

  public int getSourceWidth() {
    return image.getWidth();
  }

  public int getSourceHeight() {
    return image.getHeight();
  }

  public void setVisible(boolean visible) {}

  /**
   * Ignores imageType and returns a copy of the file's own bytes, whereas MMAPI encodes the
   * snapshot in the requested format.
   */
  public byte[] getSnapshot(String imageType) {
    return picture.clone();
  }
}
