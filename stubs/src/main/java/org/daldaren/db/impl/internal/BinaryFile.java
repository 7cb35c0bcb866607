/*
 * Stand-in for BinaryFile of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.internal;

import java.io.IOException;

public interface BinaryFile {
    void close() throws IOException;
    Object file();
}
