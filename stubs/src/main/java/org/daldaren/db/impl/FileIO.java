/*
 * Stand-in for the platform's file-backed IO, which cannot be had here: one file, absent until the
 * first save, replaced whole on each save.
 */
package org.daldaren.db.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.daldaren.db.IO;

public class FileIO implements IO {

    private final Path path;

    public FileIO(File file) {
        this.path = file.getAbsoluteFile().toPath();
    }

    /** A missing file reads as empty. */
    @Override
    public long length() throws IOException {
        try {
            return Files.size(path);
        } catch (NoSuchFileException e) {
            return 0;
        }
    }

    @Override
    public byte[] readBytes(int offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        if (length == 0) return bytes;
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            file.seek(offset);
            file.readFully(bytes);
        }
        return bytes;
    }

    /**
     * Writes a synced temporary file beside the target and moves it into place, so a crash leaves
     * the old file or the new one, never half of one. Without overwrite an existing file is an
     * error.
     */
    @Override
    public void saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException {
        Path temporary = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
                out.write(bytes, 0, length);
                out.getFD().sync();
            }
            if (overwrite)
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            else
                Files.move(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

}
