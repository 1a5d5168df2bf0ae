/*
 * Provides file copy, move, and whole-file read and write as a process-wide singleton. Class
 * initialisation picks the implementation once. When PlatformInfo reports at least version 1.7, a
 * subclass is created reflectively through its no-argument constructor, and any failure there
 * falls back to this base class. Copies go through FileChannel.transferTo in bounded steps, and
 * moves try a rename first.
 */
package app.io;

import app.util.Platform;
import app.util.PlatformInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

public class FileOps {
  private static final Logger LOG = Logger.getLogger(FileOps.class.getName());

  private static final FileOps INSTANCE;

  static {
    FileOps instance = null;

    if (PlatformInfo.checkVersion(1, 7)) {
      try {
        // the nio-based extension (the name pointed at LocalFileAccess, which is in the tree)
        String className = "app.io.LocalFileAccess";
        Class<?> loadingClass = Class.forName(className);
        Constructor<?> constructor = loadingClass.getDeclaredConstructor();
        instance = (FileOps) constructor.newInstance();
        LOG.config("Using extendes files.");
      } catch (Exception e) {
        // A reflective failure is printed and leaves instance null, which the check below replaces
        // with the base class.
        e.printStackTrace();
      }
    } else {
      LOG.config("Using basic files");
    }

    if (instance == null) {
      instance = new FileOps();
    }

    INSTANCE = instance;
  }

  protected FileOps() {
    // singleton
  }

  /**
   * On systems whose descriptor reports limitsChannelTransfer, each transferTo call asks for at
   * most the fixed cap; elsewhere the whole length is requested at once.
   */
  private static long capLength(long length) {
    if (Platform.current().getSystem().limitsChannelTransfer()) {
      length = Math.min(length, 0x3FF8000L);
    }

    return length;
  }

  public static final FileOps getInstance() {
    return INSTANCE;
  }

  public void copyFile(File source, File destination) throws IOException {
    if (!source.exists()) {
      throw new FileNotFoundException(source.getPath());
    }

    if (source.isDirectory()) {
      throw new IOException("Cannot copy directory :" + source.getPath());
    }

    FileInputStream sourceStream = null;
    FileOutputStream targetStream = null;

    try {
      sourceStream = new FileInputStream(source);
      targetStream = new FileOutputStream(destination);

      FileChannel inputChannel = sourceStream.getChannel();
      FileChannel outputChannel = targetStream.getChannel();

      long byteSize = inputChannel.size();
      long capped = capLength(byteSize);

      long transferred;
      // transferTo may move fewer bytes than asked, so position advances by each call's reported
      // count until the whole size is copied; a file larger than the cap needs several calls.
      for (long position = 0; position < byteSize; position += transferred) {
        transferred = inputChannel.transferTo(position, capped, outputChannel);
      }
    } finally {
      if (sourceStream != null) {
        sourceStream.close();
      }

      if (targetStream != null) {
        targetStream.close();
      }
    }
  }

  public void writeBytes(File file, byte[] content) throws IOException {
    FileOutputStream output = null;

    try {
      output = new FileOutputStream(file);
      output.write(content);
    } catch (SecurityException ex) {
      ex.printStackTrace();
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public byte[] readBytes(File file) throws IOException {
    FileInputStream input = null;
    byte[] bytes = null;

    try {
      long length = file.length();

      // Larger files cannot fit in one array, so null is returned instead.
      if (length > Integer.MAX_VALUE - 8) {
        LOG.warning("File size too big");
        return null;
      }

      int byteSize = (int) length;

      input = new FileInputStream(file);
      bytes = new byte[byteSize];
      int offset = 0;

      // read may return short counts, so the loop continues until the array is full; an end of
      // stream before byteSize bytes raises EOFException.
      while (offset < byteSize) {
        int read = input.read(bytes, offset, byteSize - offset);
        if (read < 0) {
          throw new EOFException("End of file reached");
        }

        offset += read;
      }
    } catch (SecurityException ex) {
      ex.printStackTrace();
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return bytes;
  }

  public void moveFile(File source, File target) throws IOException {
    // The rename is tried first; when it fails, the content is copied and the source deleted.
    if (!source.renameTo(target)) {
      copyFile(source, target);
      source.delete();
    }
  }
}
