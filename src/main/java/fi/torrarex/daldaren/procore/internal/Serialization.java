/*
 * Turns a value into the bytes that databoard's Files.readFile reads back with the same binding;
 * ClusterSets writes its registry blobs with it.
 */
package fi.torrarex.daldaren.procore.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.daldaren.databoard.binding.Binding;

public class Serialization {
    public static byte[] toByteArray(int initialSize, Binding binding, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(initialSize);
        // DataOutputStream does not buffer, so nothing is left to flush.
        binding.write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }
}
