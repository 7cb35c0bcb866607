/*
 * Stand-in for Files of the databoard library, which cannot be had here: only the members that
 * this project calls.
 */
package org.daldaren.databoard;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.daldaren.databoard.binding.Binding;

public class Files {
    /**
     * Reads one value of the binding's class that fills the whole stream; anything else, including
     * bytes left over, is an IOException, which lets a caller try another format.
     */
    public static Object readFile(InputStream stream, Binding binding) throws IOException {
        Object value = binding.read(new DataInputStream(stream));
        if (stream.read() != -1)
            throw new IOException("Bytes left after the value");
        return value;
    }
}
