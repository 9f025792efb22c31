package Centurion.fm;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import Centurion.lib.Text;
import Centurion.viewer.ImageViewer;

/**
 * Starts the image viewer as the file manager would hand it over. Application properties, each
 * optional: Viewer-Folder (a path such as c/pics/, default the first root), Viewer-File (the name
 * under the cursor) and Viewer-Selected (names in that folder, split by commas).
 */
public final class Main extends MIDlet implements Runnable {
  static Main midlet;
  
  protected final void startApp() {
    if(midlet != null) return;
    midlet = this;
    Display.getDisplay(this).setCurrent(new Screen());
    new Thread(this).start();
  }
  
  protected final void pauseApp() {}
  
  protected final void destroyApp(boolean unconditional) {}
  
  public final void run() {
    try {
      Resources.reloadFonts();
      Resources.reloadIcons();
      String locale = System.getProperty("microedition.locale");
      if(locale != null && locale.startsWith("ru")) App.language = 1;
      App.strings = Text.loadLines(App.language == 1 ? "/Centurion/fm/ru.txt" : "/Centurion/fm/en.txt", 76);
      App.title = App.strings[0];
      App.appName = "Image Viewer";
      App.keyLeft = Screen.canvas.getKeyCode(Canvas.LEFT);
      App.keyRight = Screen.canvas.getKeyCode(Canvas.RIGHT);
      App.keyUp = Screen.canvas.getKeyCode(Canvas.UP);
      App.keyDown = Screen.canvas.getKeyCode(Canvas.DOWN);
      App.keyFire = Screen.canvas.getKeyCode(Canvas.FIRE);
      
      App.currentPath = getAppProperty("Viewer-Folder");
      if(App.currentPath == null) App.currentPath = (String)FileSystemRegistry.listRoots().nextElement();
      App.reloadDirectory(false);
      
      String name = getAppProperty("Viewer-File");
      for (int i = 1; i <= App.fileTotal; i++)
        if(App.fileNames[i].equals(name)) App.cursor = i;
      
      name = getAppProperty("Viewer-Selected");
      if(name != null) {
        App.selectedFiles = new String[App.fileTotal];
        for (int start = 0; start <= name.length();) {
          int end = name.indexOf(',', start);
          if(end < 0) end = name.length();
          App.selectedFiles[++App.selectedLast] = App.currentPath + name.substring(start, end).trim();
          start = end + 1;
        }
      }
      
      // A minimized viewer comes back with the next key press; its exit ends the program.
      for (;;) {
        ImageViewer.viewImage();
        if(!Tasks.minimized[1]) break;
        App.waitKey();
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    notifyDestroyed();
  }
}
