package Centurion.fm;

/**
 * The second file API (App.fileApi == 1). This host has only JSR-75, so each call goes to
 * PrimaryFileSystem.
 */
public final class AltFileSystem {
  public static final boolean delete(String path) {
    return PrimaryFileSystem.delete(path);
  }

  public static final boolean exists(String path) throws Exception {
    return PrimaryFileSystem.exists(path);
  }

  public static final void write(byte[] data, String path) throws Exception {
    PrimaryFileSystem.write(data, path);
  }

  public static final boolean isWritable(String folder) {
    return PrimaryFileSystem.isWritable(folder);
  }
}
