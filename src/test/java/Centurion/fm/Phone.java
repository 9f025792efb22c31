package Centurion.fm;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Centurion.viewer.ImageViewer;

/**
 * Starts the MIDlet in MicroEmulator's headless runner on a file system in a temporary folder, and
 * presses keys on its Screen. Each test class runs in a JVM of its own.
 */
public final class Phone {
  public static File folder;

  /**
   * Makes the folder c/pics/ with the named files: a .png or .jpg is drawn (400 wide when its name
   * starts with "big", else 40 + 10 a place), any other is copied from the test resources (notes.txt for a name that starts with "bad").
   */
  public static void files(String... names) throws Exception {
    File home = Files.createTempDirectory("phone").toFile();
    System.setProperty("user.home", home.getPath());
    folder = new File(home, ".microemulator/filesystem/c/pics");
    folder.mkdirs();
    for (int i = 0; i < names.length; i++) {
      File file = new File(folder, names[i]);
      if(names[i].endsWith(".png") | names[i].endsWith(".jpg")) {
        int w = names[i].startsWith("big") ? 400 : 40 + i*10;
        BufferedImage image = new BufferedImage(w, w*3/4, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(0x3366cc));
        g.fillRect(0, 0, 20, 20);
        ImageIO.write(image, names[i].substring(names[i].length() - 3), file);
      }
      else
        try (InputStream in = Phone.class.getResourceAsStream("/" + (names[i].startsWith("bad") ? "notes.txt" : names[i]))) {
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
  }

  /** Starts the program with these MIDlet properties and waits until the viewer shows. */
  public static void start(String properties) throws Exception {
    File jad = new File(folder.getParentFile().getParentFile(), "viewer.jad");
    Files.write(jad.toPath(), properties.getBytes("UTF-8"));
    Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
        "--rms", "file", "--propertiesjad", jad.getPath(), "Centurion.fm.Main"});
    for (int i = 0; i < 100 && (App.keyConsumed == false || get("image") == null); i++) Thread.sleep(100);
    Thread.sleep(500);
  }

  public static int key(int gameAction) {
    return Screen.canvas.getKeyCode(gameAction);
  }

  public static void press(int... keys) throws Exception {
    for (int k : keys) {
      Screen.canvas.keyPressed(k);
      Thread.sleep(150);
      Screen.canvas.keyReleased(k);
      Thread.sleep(350);
    }
  }

  /** Moves the mark to toolbar slot 1 (from the left arrow) and then right to the given slot, and presses fire. */
  public static void button(int slot) throws Exception {
    for (int i = 0; ((Integer)get("selectedButton")).intValue() != slot; i++) {
      if(i == 20) throw new AssertionError("the toolbar does not answer");
      press(key(Canvas.RIGHT));
    }
    press(key(Canvas.FIRE));
    Thread.sleep(300);
  }

  /** Presses toolbar action 1..16, scrolling the toolbar to it first. */
  public static void action(int action) throws Exception {
    int count = ((Integer)get("buttonCount")).intValue();
    while (((Integer)get("scrollOffset")).intValue() < action - (count - 1)) button(0);
    while (((Integer)get("scrollOffset")).intValue() > action - 1) button(count);
    button(action - ((Integer)get("scrollOffset")).intValue());
  }

  public static Object get(String name) throws Exception {
    return get(ImageViewer.class, name);
  }

  static Object get(Class<?> owner, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** A hash of what the screen shows. */
  public static int screen() throws Exception {
    Image buffer = (Image)get(Screen.class, "buffer");
    int[] rgb = new int[buffer.getWidth()*buffer.getHeight()];
    buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
    return java.util.Arrays.hashCode(rgb);
  }

  /** Answers the text box that Ui.editText shows: with OK and this text, or with Cancel when text is null. */
  public static void textBox(String text) throws Exception {
    Displayable box = null;
    for (int i = 0; i < 50 && !(box instanceof TextBox); i++) {
      Thread.sleep(100);
      box = Display.getDisplay(Main.midlet).getCurrent();
    }
    if(text != null) ((TextBox)box).setString(text);
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>)m.invoke(box))
      if((((Command)c).getCommandType() == Command.OK) == (text != null)) {
        m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener)m.invoke(box)).commandAction((Command)c, box);
      }
    Thread.sleep(500);
  }

  public static boolean ended() {
    return MIDletBridge.getMIDletContext().isLauncher();
  }
}
