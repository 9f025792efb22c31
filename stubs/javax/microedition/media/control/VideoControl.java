/*
 * Stand-in for MMAPI's VideoControl, which MicroEmulator lacks: the members the viewer calls, served
 * by the stand-in camera (CameraPlayer). A device, not rebuilt: it shows no live preview.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
  int USE_DIRECT_VIDEO = 1;

  Object initDisplayMode(int mode, Object arg);

  void setDisplayLocation(int x, int y);

  void setDisplaySize(int width, int height) throws MediaException;

  int getSourceWidth();

  int getSourceHeight();

  void setVisible(boolean visible);

  byte[] getSnapshot(String imageType) throws MediaException;
}
