package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File operations delegated to the <em>java.nio.file</em> facility.
 */
public final class LocalFileAccess extends FileOps {

    LocalFileAccess() {}

    @Override
    public void copyFile(final File from, final File to) throws IOException {
        // These checks run first to give a clearer exception than Files.copy would.
        if (!from.exists()) throw new FileNotFoundException(from.getPath());
        if (from.isDirectory()) throw new IOException("Cannot copy directory :" + from.getPath());
        // Without copy options, an existing target makes this fail.
        Files.copy(from.toPath(), to.toPath());
    }

    @Override
    public void writeBytes(File file, byte[] bytes) throws IOException {
        // Creates the file, or truncates an existing one.
        Files.write(file.toPath(), bytes);
    }

    @Override
    public byte[] readBytes(File file) throws IOException {
        // Reads the whole file into memory.
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public void moveFile(File source, File destination) throws IOException {
        // Without options, an existing destination makes this fail.
        Files.move(source.toPath(), destination.toPath());
    }

}
