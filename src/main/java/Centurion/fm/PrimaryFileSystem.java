/*
 * Each operation opens a JSR-75 connection for the path through open, acts on it and closes it, so
 * no connection is kept between calls. delete and isWritable turn any failure into false, while
 * exists and write pass their failures on to the caller.
 */
package Centurion.fm;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Files through JSR-75. Paths have no scheme: "c/pics/a.png" opens as "file:///c/pics/a.png".
 */
public final class PrimaryFileSystem {
  private static final FileConnection open(String path) throws Exception {
    return (FileConnection)Connector.open("file:///" + path);
  }

  public static final boolean delete(String path) {
    try {
      FileConnection fc = open(path);
      fc.delete();
      fc.close();
    }
    catch(Exception e) { return false; }
    return true;
  }

  public static final boolean exists(String path) throws Exception {
    FileConnection fc = open(path);
    boolean exists = fc.exists();
    fc.close();
    return exists;
  }

  public static final void write(byte[] data, String path) throws Exception {
    FileConnection fc = open(path);
    // An existing file is cut to zero length before writing, so no bytes of a longer old file
    // remain after the new data.
    if(!fc.exists()) fc.create();
    else fc.truncate(0);
    OutputStream output = fc.openOutputStream();
    output.write(data);
    output.close();
    fc.close();
  }

  /* Папка доступна для записи */
  public static final boolean isWritable(String folder) {
    try {
      FileConnection fc = open(folder);
      boolean writable = fc.exists() & fc.canWrite();
      fc.close();
      return writable;
    }
    catch(Exception e) { return false; }
  }
}
