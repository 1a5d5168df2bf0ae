/*
 * Copies, moves, reads and writes local files through java.nio.file, turning each File argument
 * into a Path first.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations delegated to the <em>java.nio.file</em> facility.
 */
public final class LocalFileAccess extends FileOps {

    LocalFileAccess() {}

    @Override
    public void copyFile(final File from, final File to) throws IOException {
        // A missing source throws FileNotFoundException with its path, and a directory source is
        // refused before Files.copy runs.
        if (!from.exists()) throw new FileNotFoundException(from.getPath());
        if (from.isDirectory()) throw new IOException("Cannot copy directory :" + from.getPath());
        // An existing target is overwritten.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void writeBytes(File file, byte[] bytes) throws IOException {
        // Files.write without options creates the file or truncates an existing one.
        Files.write(file.toPath(), bytes);
    }

    @Override
    public byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public void moveFile(File source, File destination) throws IOException {
        // An existing destination is replaced.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

}
