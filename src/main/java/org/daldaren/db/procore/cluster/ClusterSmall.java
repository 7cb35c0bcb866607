/*
 * A cluster whose statements refer to resources by 16-bit references: a resource index of this
 * cluster (1..getMaxNumberOfResources()), or 0x8000 | a foreign index (1..Short.MAX_VALUE) into its
 * ForeignTableSmall, which has an entry per resource of another cluster. When one more foreign
 * resource would not fit, ClusterMapSmall throws OutOfSpaceException and addRelation turns the
 * cluster into a ClusterBig, which it returns for the caller to put in its place. The resources
 * and the stored form are kept by FlatTable, whose comment gives the layout; the type is 1.
 *
 * Made with the ClusterTable argument it is an unloaded proxy with no FlatTable: it answers for its
 * identity, flags and size, and its reads load the cluster through the table, which replaces the
 * proxy with it.
 */
package org.daldaren.db.procore.cluster;

import fi.torrarex.daldaren.procore.internal.ClusterTable;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ClusterSmall extends ClusterImpl {

    /**
     * Bit 15 marks a foreign reference, and local resource indices stay below it, so comparing
     * with FOREIGN splits the two kinds; foreign index 5 is stored as 0x8005.
     */
    private static final int FOREIGN = 0x8000;

    /** Null in an unloaded proxy. */
    private final FlatTable flat;
    private final ForeignTableSmall foreignTable;
    /**
     * Holds the foreign table it is made with and calls resized when it grows.
     */
    private final ClusterMapSmall map;

    public ClusterSmall(ClusterUID clusterUID, int clusterKey, ClusterSupport support) {
        super(clusterUID, clusterKey, support);
        flat = new FlatTable();
        foreignTable = new ForeignTableSmall(support);
        map = new ClusterMapSmall(this::resized, foreignTable);
        setImportance(clusterTable.timeCounter());
    }

    /** An unloaded proxy of the table's cluster. */
    public ClusterSmall(ClusterUID clusterUID, int clusterKey, ClusterTable clusterTable, ClusterSupport support) {
        super(clusterUID, clusterKey, support);
        // loaded() goes through this table, so a proxy without it cannot answer any read.
        this.clusterTable = clusterTable;
        // A null table is what marks the proxy: isLoaded, isEmpty and the reads test it, and
        // flat() throws on it.
        flat = null;
        foreignTable = null;
        map = null;
    }

    public ClusterSmall(long[] longs, int[] ints, byte[] bytes, ClusterSupport support, int clusterKey) throws DatabaseException {
        // checkValidity looks at the header for type 1 before any array is read and yields the
        // cluster's ClusterUID for the super constructor.
        super(checkValidity(1, longs, ints, bytes), clusterKey, support);
        foreignTable = new ForeignTableSmall(support);
        // Must come before the FlatTable is built: its constructor checks each foreign reference
        // against foreignTable.size(), which would reject them all while the table is empty.
        foreignTable.read(longs);
        map = new ClusterMapSmall(this::resized, foreignTable);
        readFlags(longs);
        flat = new FlatTable(longs, ints, bytes, this);
        setImportance(clusterTable.timeCounter());
    }

    @Override
    public boolean isLoaded() {
        return flat != null;
    }

    /**
     * Used by the writes and the stored form, which throw on a proxy instead of loading it.
     */
    private FlatTable flat() {
        if (flat == null) throw notLoaded();
        return flat;
    }

    /** The loaded cluster that the table puts in place of this proxy. */
    private ClusterImpl loaded() throws DatabaseException {
        return clusterTable.load2(clusterId, clusterKey);
    }

    private IllegalStateException notLoaded() {
        return new IllegalStateException("Cluster " + clusterUID + " is not loaded.");
    }

    /** The reference to the resource, or 0 when this cluster has none and create is false. */
    private int reference(int resourceKey, boolean create) throws DatabaseException {
        // A resource of this cluster is referred to by its own index, which is always below
        // FOREIGN.
        if (ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey) == clusterKey)
            return ClusterTraits.getResourceIndexFromResourceKey(resourceKey);
        // Zero means this cluster has no foreign entry for the resource yet.
        short foreignIndex = map.getForeignReferenceOrZero(resourceKey);
        if (foreignIndex == 0 && create)
            foreignIndex = map.getForeignReferenceOrCreateByResourceKey(resourceKey, foreignTable.support.getClusterUIDByResourceKey(resourceKey));
        return foreignIndex == 0 ? 0 : FOREIGN | foreignIndex;
    }

    private int key(int reference) {
        if (reference < FOREIGN) return ClusterTraits.createResourceKey(clusterKey, reference);
        // The XOR clears bit 15: 0x8005 ^ 0x8000 = 5, whose session resource key the foreign table
        // works out on first need.
        return foreignTable.getResourceKey(reference ^ FOREIGN);
    }

    @Override
    public ClusterBig toBig(ClusterSupport support) throws DatabaseException {
        // A copy, so that rewriting the foreign references leaves this cluster's statements as
        // they are.
        FlatTable table = flat().copy();
        ClusterBig big = new ClusterBig(clusterUID, clusterKey, foreignTable.support, table);
        for (int r = 1; r <= table.count; r++) {
            int[] s = table.statements[r];
            for (int i = 0; i < table.sizes[r]; i++) {
                // Local indices mean the same in a ClusterBig and are kept.
                if (s[i] < FOREIGN) continue;
                ResourceUID uid = map.getForeignResourceUID((short) s[i]);
                // Each foreign reference becomes a ClusterTraits one, with a foreign index per
                // other cluster and the resource index in it.
                s[i] = big.map.getForeignReferenceOrCreateByResourceIndex(uid.getIndex(), uid.asCID());
            }
        }
        big.setImmutable(immutable, support);
        big.setDeleted(deleted, support);
        big.setImportance(getImportance());
        big.change = change;
        big.cc = cc;
        big.foreignLookup = foreignLookup;
        // The pending change set moves to the big cluster.
        if (cc != null) cc.adopt(big);
        // The pending changes are the big cluster's now, so the table may replace this one.
        cc = null;
        return big;
    }

    @Override
    public void checkDirectReference(int reference) throws DatabaseException {
        if (ClusterTraitsBase.isIllegalResourceIndex(reference))
            throw new DatabaseException("Illegal direct reference " + reference + " in cluster " + clusterUID + ".");
    }

    @Override
    public void checkForeingIndex(int index) throws DatabaseException {
        if (foreignTable == null) throw notLoaded();
        // Foreign indices run from 1 to the number of entries read or made.
        if (index < 1 || index > foreignTable.size())
            throw new DatabaseException("Illegal foreign index " + index + " in cluster " + clusterUID + ".");
    }

    @Override
    public void checkObjectSetReference(int reference) throws DatabaseException {
        // References 0x8000..0xFFFF are foreign, so 0x8003 checks foreign index 3; any other
        // value, including 0, is checked as a direct index.
        if (reference >= FOREIGN && reference <= 0xFFFF) checkForeingIndex(reference ^ FOREIGN);
        else checkDirectReference(reference);
    }

    @Override
    public boolean isEmpty() {
        // A proxy counts as empty without being loaded.
        return flat == null || flat.count == 0;
    }

    /** A proxy is loaded through its table to answer: the table asks it before loading it. */
    @Override
    public int getNumberOfResources(ClusterSupport support) {
        if (flat != null) return flat.count;
        try {
            return loaded().getNumberOfResources(support);
        } catch (DatabaseException e) {
            // The method cannot throw a checked exception, so a failed load is wrapped.
            throw new RuntimeDatabaseException("Failed to load cluster " + clusterUID, e);
        }
    }

    @Override
    public long getUsedSpace() {
        // A proxy holds no arrays and reports no space.
        if (flat == null) return 0;
        return flat.usedSpace() + foreignTable.usedSpace() + map.getUsedSpace();
    }

    @Override
    public void compact() {
        if (flat == null) return;
        flat.compact();
        foreignTable.compact();
        map.compact();
        // Compacting shrinks the arrays, so the change of size is reported like every write.
        resized();
    }

    @Override
    public void printDebugInfo(String message, ClusterSupport support) {
        System.out.println(message + "ClusterSmall " + clusterUID + " key=" + clusterKey + " immutable=" + immutable + " deleted=" + deleted);
        if (flat == null) System.out.println(message + "  not loaded");
        else System.out.println(message + "  resources=" + flat.count + " statements=" + flat.statementCount()
                + " foreign resources=" + foreignTable.size() + " used space=" + getUsedSpace());
    }

    @Override
    public boolean hasResource(int resourceKey, ClusterSupport support) throws DatabaseException {
        if (flat == null) return loaded().hasResource(resourceKey, support);
        // index gives 0 for keys of other clusters or past the last resource.
        return flat.index(clusterKey, resourceKey) != 0;
    }

    @Override
    public boolean hasValue(int resourceKey, ClusterSupport support) throws DatabaseException {
        if (flat == null) return loaded().hasValue(resourceKey, support);
        // For a resource not here index gives 0, whose slot never holds a value, so the answer is
        // false instead of an exception.
        return flat.values[flat.index(clusterKey, resourceKey)] != null;
    }

    @Override
    public <C> void forPredicates(int resourceKey, ClusterI.PredicateProcedure<C> procedure, C context, ClusterSupport support) throws DatabaseException {
        if (flat == null) {
            loaded().forPredicates(resourceKey, procedure, context, support);
            return;
        }
        // r may be 0: its sizes entry is 0, so the loop never touches the null statements array.
        int r = flat.index(clusterKey, resourceKey);
        int[] s = flat.statements[r];
        for (int i = 0; i < flat.sizes[r]; i += 2) {
            int objects = flat.objectCount(r, i);
            // objectCount gives 0 when the predicate came earlier, so each predicate is reported
            // once with its total; for (p,a),(q,b),(p,c) that is p with 2 and q with 1. A true
            // result stops the walk.
            if (objects > 0 && procedure.execute(context, key(s[i]), objects)) return;
        }
    }

    @Override
    public <C> void forObjects(int resourceKey, int predicateKey, ClusterI.ObjectProcedure<C> procedure, C context, ClusterSupport support) throws DatabaseException {
        if (flat == null) {
            loaded().forObjects(resourceKey, predicateKey, procedure, context, support);
            return;
        }
        int r = flat.index(clusterKey, resourceKey);
        // Looked up without creating; 0 means no statement can use this predicate, and the loop
        // does not run.
        int predicate = reference(predicateKey, false);
        int[] s = flat.statements[r];
        for (int i = 0; predicate != 0 && i < flat.sizes[r]; i += 2)
            if (s[i] == predicate && procedure.execute(context, key(s[i + 1]))) return;
    }

    @Override
    public int createResource(ClusterSupport support) throws DatabaseException {
        int index = flat().newResource();
        resized();
        return ClusterTraits.createResourceKey(clusterKey, index);
    }

    @Override
    public ClusterI addRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException {
        // A subject outside this cluster throws before any foreign entry is made.
        int r = flat().existing(clusterKey, subjectKey);
        int predicate, object;
        try {
            predicate = reference(predicateKey, true);
            object = reference(objectKey, true);
        } catch (OutOfSpaceException e) {
            ClusterBig big = toBig(support);
            // The big cluster gets the whole relation, including any predicate entry made before
            // the object ran out of space; the caller must put it in place of this cluster.
            big.addRelation(subjectKey, predicateKey, objectKey, support);
            return big;
        }
        // Null when the statement is already there.
        if (!flat.add(r, predicate, object)) return null;
        resized();
        return this;
    }

    @Override
    public boolean removeRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException {
        int r = flat().existing(clusterKey, subjectKey);
        // A removal never makes foreign entries.
        int predicate = reference(predicateKey, false), object = reference(objectKey, false);
        // A reference of 0 means this cluster never referred to that resource, so the statement
        // cannot exist.
        if (predicate == 0 || object == 0 || !flat.remove(r, predicate, object)) return false;
        resized();
        return true;
    }

    @Override
    public ClusterI setValue(int resourceKey, byte[] value, ClusterSupport support) throws DatabaseException {
        // A null value leaves the resource without one, stored as length -1.
        flat().values[flat.existing(clusterKey, resourceKey)] = value;
        resized();
        return this;
    }

    @Override
    public boolean removeValue(int resourceKey, ClusterSupport support) throws DatabaseException {
        int r = flat().existing(clusterKey, resourceKey);
        // Nothing changes, and no size is reported, when there was no value.
        if (flat.values[r] == null) return false;
        flat.values[r] = null;
        resized();
        return true;
    }

    @Override
    public byte[] getValue(int resourceKey, ClusterSupport support) throws DatabaseException {
        if (flat == null) return loaded().getValue(resourceKey, support);
        // Unlike hasValue, a key not in this cluster throws.
        return flat.values[flat.existing(clusterKey, resourceKey)];
    }

    @Override
    public long[] getLongs() {
        // The header is sized for three longs per foreign entry, which write fills from index 7
        // on.
        long[] longs = FlatTable.header(1, clusterUID, immutable, deleted, flat().count, foreignTable.size());
        foreignTable.write(longs);
        return longs;
    }

    @Override
    public int[] getInts() {
        return flat().ints();
    }

    @Override
    public byte[] getBytes() {
        return flat().bytes();
    }

}
