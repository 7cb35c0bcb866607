/*
 * The resources of a ClusterSmall or ClusterBig in plain arrays indexed by resource index
 * (1..count, slot 0 stays empty): per resource its statements, as pairs of references (predicate,
 * object), and its value. The references are opaque here; each cluster makes and reads its own
 * (see ClusterSmall and ClusterTraits). This table also reads and writes the stored form that both
 * clusters share:
 *   longs: [0] type, 1 for ClusterSmall and 0 for ClusterBig, [1] version 1, [2] and [3] the
 *          ClusterUID, [4] 0, [5] flags (1 immutable, 2 deleted), [6] the number of resources n;
 *          then the foreign table, three longs per foreign index from 1 on: the first and second
 *          of its ResourceUID's cluster, and the resource index.
 *   ints:  per resource 1..n its number of statements, then each statement's predicate and object
 *          reference.
 *   bytes: per resource 1..n the length of its value as a big-endian int, -1 when it has none,
 *          then the value.
 */
package org.daldaren.db.procore.cluster;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidClusterException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.service.ClusterUID;

public class FlatTable {

    static final int HEADER = 7;

    int count;
    int[][] statements = new int[8][];
    /** The used length of each statements array, two ints per statement. */
    int[] sizes = new int[8];
    byte[][] values = new byte[8][];

    FlatTable() {
    }

    /** Reads the stored form; the owner checks every reference, so its foreign table must be read. */
    FlatTable(long[] longs, int[] ints, byte[] bytes, ClusterI owner) throws DatabaseException {
        int n = (int) longs[6];
        if (n < 0 || n > ClusterTraitsBase.getMaxNumberOfResources())
            throw new InvalidClusterException("Illegal number of resources " + longs[6] + ".");
        grow(n);
        count = n;
        int at = 0;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        try {
            for (int r = 1; r <= n; r++) {
                int size = 2 * ints[at++];
                if (size < 0 || at + size > ints.length) throw new InvalidClusterException("Illegal statement count at resource " + r + ".");
                if (size > 0) statements[r] = Arrays.copyOfRange(ints, at, at + size);
                sizes[r] = size;
                at += size;
                for (int i = 0; i < size; i++) owner.checkObjectSetReference(statements[r][i]);
                int length = buffer.getInt();
                if (length > buffer.remaining()) throw new BufferUnderflowException();
                if (length >= 0) buffer.get(values[r] = new byte[length]);
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            throw new InvalidClusterException("Cluster data ends too soon.");
        }
        if (at != ints.length || buffer.hasRemaining()) throw new InvalidClusterException("Cluster data is longer than its resources.");
    }

    static long[] header(long type, ClusterUID uid, boolean immutable, boolean deleted, int count, int foreignEntries) {
        long[] longs = new long[HEADER + 3 * foreignEntries];
        longs[0] = type;
        longs[1] = 1;
        longs[2] = uid.first;
        longs[3] = uid.second;
        longs[5] = (immutable ? 1 : 0) | (deleted ? 2 : 0);
        longs[6] = count;
        return longs;
    }

    int[] ints() {
        int length = count;
        for (int r = 1; r <= count; r++) length += sizes[r];
        int[] ints = new int[length];
        for (int r = 1, at = 0; r <= count; r++) {
            ints[at++] = sizes[r] / 2;
            if (sizes[r] > 0) System.arraycopy(statements[r], 0, ints, at, sizes[r]);
            at += sizes[r];
        }
        return ints;
    }

    byte[] bytes() {
        int length = 4 * count;
        for (int r = 1; r <= count; r++) if (values[r] != null) length += values[r].length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (int r = 1; r <= count; r++) {
            if (values[r] == null) buffer.putInt(-1);
            else buffer.putInt(values[r].length).put(values[r]);
        }
        return buffer.array();
    }

    private void grow(int index) {
        if (index < sizes.length) return;
        int length = Math.max(index + 1, 2 * sizes.length);
        statements = Arrays.copyOf(statements, length);
        sizes = Arrays.copyOf(sizes, length);
        values = Arrays.copyOf(values, length);
    }

    int newResource() throws DatabaseException {
        if (count >= ClusterTraitsBase.getMaxNumberOfResources())
            throw new DatabaseException("The cluster is full: it holds " + count + " resources.");
        grow(count + 1);
        return ++count;
    }

    /** The index of a resource of this table, or 0, whose slot holds nothing, when it is not here. */
    int index(int clusterKey, int resourceKey) {
        int index = ClusterTraitsBase.getResourceIndexFromResourceKeyNoThrow(resourceKey);
        if (ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey) != clusterKey || index > count) return 0;
        return index;
    }

    int existing(int clusterKey, int resourceKey) throws DatabaseException {
        int index = index(clusterKey, resourceKey);
        if (index == 0) throw new DatabaseException("Resource key " + resourceKey + " is not in the cluster of key " + clusterKey + ".");
        return index;
    }

    private int find(int r, int predicate, int object) {
        int[] s = statements[r];
        for (int i = 0; i < sizes[r]; i += 2)
            if (s[i] == predicate && s[i + 1] == object) return i;
        return -1;
    }

    boolean add(int r, int predicate, int object) {
        if (find(r, predicate, object) >= 0) return false;
        int size = sizes[r];
        int[] s = statements[r];
        if (s == null) s = statements[r] = new int[4];
        else if (size == s.length) s = statements[r] = Arrays.copyOf(s, 2 * size);
        s[size] = predicate;
        s[size + 1] = object;
        sizes[r] = size + 2;
        return true;
    }

    boolean remove(int r, int predicate, int object) {
        int i = find(r, predicate, object);
        if (i < 0) return false;
        // Shifting, not swapping, keeps the objects in the order they were added.
        System.arraycopy(statements[r], i + 2, statements[r], i, sizes[r] - i - 2);
        sizes[r] -= 2;
        return true;
    }

    /** The number of objects under the predicate at position i, or 0 when that predicate came earlier. */
    int objectCount(int r, int i) {
        int[] s = statements[r];
        for (int j = 0; j < i; j += 2) if (s[j] == s[i]) return 0;
        int objects = 1;
        for (int j = i + 2; j < sizes[r]; j += 2) if (s[j] == s[i]) objects++;
        return objects;
    }

    int statementCount() {
        int n = 0;
        for (int r = 1; r <= count; r++) n += sizes[r] / 2;
        return n;
    }

    /** A copy whose statement arrays may be rewritten; the values are shared. */
    FlatTable copy() {
        FlatTable copy = new FlatTable();
        copy.count = count;
        copy.sizes = sizes.clone();
        copy.values = values.clone();
        copy.statements = new int[statements.length][];
        for (int r = 1; r <= count; r++) if (statements[r] != null) copy.statements[r] = statements[r].clone();
        return copy;
    }

    void compact() {
        for (int r = 1; r <= count; r++)
            if (statements[r] != null && statements[r].length != sizes[r])
                statements[r] = sizes[r] == 0 ? null : Arrays.copyOf(statements[r], sizes[r]);
        statements = Arrays.copyOf(statements, count + 1);
        sizes = Arrays.copyOf(sizes, count + 1);
        values = Arrays.copyOf(values, count + 1);
    }

    /** An estimate: 12 bytes per slot of the three arrays, 16 per array header and the contents. */
    long usedSpace() {
        long space = 48 + 12L * sizes.length;
        for (int r = 1; r <= count; r++) {
            if (statements[r] != null) space += 16 + 4L * statements[r].length;
            if (values[r] != null) space += 16 + values[r].length;
        }
        return space;
    }

}
