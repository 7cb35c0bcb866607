/*
 * Stand-in for IO of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

import java.io.IOException;

public interface IO {
    long length() throws IOException;
    byte[] readBytes(int offset, int length) throws IOException;
    void saveBytes(byte[] bytes, int length, boolean overwrite) throws IOException;
}
