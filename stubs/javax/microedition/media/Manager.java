/*
 * Stand-in for MMAPI's Manager, placed before MicroEmulator's (whose createPlayer answers null):
 * "capture://video" opens the stand-in camera, which sees the picture file named by the system
 * property camera.picture. Without it there is no camera and createPlayer throws, as on a phone
 * with none.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
  public static Player createPlayer(String locator) throws IOException, MediaException {
    String picture = System.getProperty("camera.picture");
    if(!"capture://video".equals(locator) || picture == null) throw new MediaException("No player for " + locator);
    return new CameraPlayer(picture);
  }
}
