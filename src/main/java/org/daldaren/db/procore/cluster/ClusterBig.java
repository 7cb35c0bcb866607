/*
 * A cluster whose statements refer to resources by the int references of ClusterTraits: a resource
 * index of this cluster, or a foreign reference that packs an index into its ForeignTable, which
 * has one entry per other cluster, with the resource index in that cluster. A ClusterSmall becomes
 * one when its short references run out (ClusterSmall.toBig). The resources and the stored form
 * are kept by FlatTable, whose comment gives the layout; the type is 0.
 */
package org.daldaren.db.procore.cluster;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;

public class ClusterBig extends ClusterImpl {

    private final FlatTable flat;
    private final ForeignTable foreignTable;
    final ClusterMap map;

    /** Takes the table as it is; ClusterSmall.toBig then rewrites its references through map. */
    ClusterBig(ClusterUID clusterUID, int clusterKey, ClusterSupport support, FlatTable flat) {
        // Takes the cluster's identity and key as given; the table is not checked here, unlike the
        // stored form, which goes through checkValidity.
        super(clusterUID, clusterKey, support);
        this.flat = flat;
        foreignTable = new ForeignTable(support);
        map = new ClusterMap(foreignTable, flat);
    }

    public ClusterBig(long[] longs, int[] ints, byte[] bytes, ClusterSupport support, int clusterKey) throws DatabaseException {
        // The stored form must carry type 0. The foreign table is read from the longs before
        // FlatTable is built, so that map can join the two.
        super(checkValidity(0, longs, ints, bytes), clusterKey, support);
        foreignTable = new ForeignTable(support);
        foreignTable.read(longs);
        readFlags(longs);
        flat = new FlatTable(longs, ints, bytes, this);
        map = new ClusterMap(foreignTable, flat);
        // A cluster read from storage gets the table's current time counter as its importance.
        setImportance(clusterTable.timeCounter());
    }

    /** The reference to the resource, or 0 when this cluster has none and create is false. */
    private int reference(int resourceKey, boolean create) throws DatabaseException {
        // Keys of this cluster map straight to their resource index. Any other key goes through
        // map, by that cluster's UID and the index within it.
        int index = ClusterTraits.getResourceIndexFromResourceKey(resourceKey);
        if (ClusterTraits.getClusterKeyFromResourceKeyNoThrow(resourceKey) == clusterKey) return index;
        ClusterUID uid = foreignTable.support.getClusterUIDByResourceKey(resourceKey);
        // With create false, an unknown foreign resource yields 0. Callers read 0 as "this cluster
        // never refers to it", so lookups and removals end early.
        return create ? map.getForeignReferenceOrCreateByResourceIndex(index, uid) : map.getForeignReferenceOrZero(index, uid);
    }

    private int key(int reference) {
        // Reverses reference: a local index becomes a key of this cluster. A foreign reference
        // becomes a key built from the cluster key of its foreign-table entry and its packed
        // resource index.
        if (!ClusterTraits.isForeign(reference)) return ClusterTraits.createResourceKey(clusterKey, reference);
        return ClusterTraits.createResourceKey(foreignTable.getClusterKey(ClusterTraits.getForeignIndexFromReference(reference)),
                ClusterTraits.getResourceIndexFromForeignReference(reference));
    }

    @Override
    public ClusterBig toBig(ClusterSupport support) {
        // Already the big form, so toBig needs no copy.
        return this;
    }

    @Override
    public void checkDirectReference(int reference) throws DatabaseException {
        if (ClusterTraits.isIllegalResourceIndex(reference))
            throw new DatabaseException("Illegal direct reference " + reference + " in cluster " + clusterUID + ".");
    }

    @Override
    public void checkForeingIndex(int index) throws DatabaseException {
        // Foreign indices count from 1 up to the table's size, so 0 is rejected as well as
        // anything past the last entry.
        if (index < 1 || index > foreignTable.size())
            throw new DatabaseException("Illegal foreign index " + index + " in cluster " + clusterUID + ".");
    }

    @Override
    public void checkObjectSetReference(int reference) throws DatabaseException {
        // An object-set entry may be either form. A foreign one checks both its table index and
        // the resource index packed into it.
        if (ClusterTraits.isForeign(reference)) {
            checkForeingIndex(ClusterTraits.getForeignIndexFromReference(reference));
            checkDirectReference(ClusterTraits.getResourceIndexFromForeignReference(reference));
        } else {
            checkDirectReference(reference);
        }
    }

    @Override
    public boolean isEmpty() {
        return flat.count == 0;
    }

    @Override
    public int getNumberOfResources(ClusterSupport support) {
        return flat.count;
    }

    @Override
    public long getUsedSpace() {
        return flat.usedSpace() + foreignTable.usedSpace() + map.getUsedSpace();
    }

    @Override
    public void compact() {
        // resized follows the compaction as it follows every change here that alters the stored
        // size.
        flat.compact();
        foreignTable.compact();
        map.compact();
        resized();
    }

    @Override
    public void printDebugInfo(String message, ClusterSupport support) {
        System.out.println(message + "ClusterBig " + clusterUID + " key=" + clusterKey + " immutable=" + immutable + " deleted=" + deleted);
        System.out.println(message + "  resources=" + flat.count + " statements=" + flat.statementCount()
                + " foreign clusters=" + foreignTable.size() + " used space=" + getUsedSpace());
    }

    @Override
    public boolean hasResource(int resourceKey, ClusterSupport support) {
        // flat.index gives 0 both for a key of another cluster and for an index with no resource,
        // so 0 means absent.
        return flat.index(clusterKey, resourceKey) != 0;
    }

    @Override
    public boolean hasValue(int resourceKey, ClusterSupport support) {
        return flat.values[flat.index(clusterKey, resourceKey)] != null;
    }

    @Override
    public <C> void forPredicates(int resourceKey, ClusterI.PredicateProcedure<C> procedure, C context, ClusterSupport support) {
        int r = flat.index(clusterKey, resourceKey);
        int[] s = flat.statements[r];
        // Statements are stored as predicate/object reference pairs, so the loop steps by two.
        // Only predicates with at least one object are reported, and a true return from the
        // procedure stops the walk.
        for (int i = 0; i < flat.sizes[r]; i += 2) {
            int objects = flat.objectCount(r, i);
            if (objects > 0 && procedure.execute(context, key(s[i]), objects)) return;
        }
    }

    @Override
    public <C> void forObjects(int resourceKey, int predicateKey, ClusterI.ObjectProcedure<C> procedure, C context, ClusterSupport support) throws DatabaseException {
        int r = flat.index(clusterKey, resourceKey);
        // The predicate reference is looked up without creating one. If it is 0, no statement here
        // can use it, and the loop does not run.
        int predicate = reference(predicateKey, false);
        int[] s = flat.statements[r];
        // A true return from the procedure ends the walk at that object.
        for (int i = 0; predicate != 0 && i < flat.sizes[r]; i += 2)
            if (s[i] == predicate && procedure.execute(context, key(s[i + 1]))) return;
    }

    @Override
    public int createResource(ClusterSupport support) throws DatabaseException {
        int index = flat.newResource();
        resized();
        return ClusterTraits.createResourceKey(clusterKey, index);
    }

    @Override
    public ClusterI addRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException {
        int r = flat.existing(clusterKey, subjectKey);
        // Both references are created if needed, so a new statement can add a foreign-table entry.
        // A false from flat.add means the statement was already there, and null tells
        // WriteSupportImpl.claim that nothing changed.
        if (!flat.add(r, reference(predicateKey, true), reference(objectKey, true))) return null;
        resized();
        // Returning this keeps the cluster as its own holder, so WriteSupportImpl does not swap it
        // in the table.
        return this;
    }

    @Override
    public boolean removeRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException {
        int r = flat.existing(clusterKey, subjectKey);
        // Removal creates no references: a missing predicate or object reference means the
        // statement cannot exist, and false is returned.
        int predicate = reference(predicateKey, false), object = reference(objectKey, false);
        if (predicate == 0 || object == 0 || !flat.remove(r, predicate, object)) return false;
        resized();
        return true;
    }

    @Override
    public ClusterI setValue(int resourceKey, byte[] value, ClusterSupport support) throws DatabaseException {
        // The array is stored as passed.
        flat.values[flat.existing(clusterKey, resourceKey)] = value;
        resized();
        return this;
    }

    @Override
    public boolean removeValue(int resourceKey, ClusterSupport support) throws DatabaseException {
        int r = flat.existing(clusterKey, resourceKey);
        // With no value stored, false lets denyValue skip recording a change.
        if (flat.values[r] == null) return false;
        flat.values[r] = null;
        resized();
        return true;
    }

    @Override
    public byte[] getValue(int resourceKey, ClusterSupport support) throws DatabaseException {
        return flat.values[flat.existing(clusterKey, resourceKey)];
    }

    @Override
    public long[] getLongs() {
        // The header carries type 0, the flags and both counts. The foreign table then writes its
        // entries into the same array.
        long[] longs = FlatTable.header(0, clusterUID, immutable, deleted, flat.count, foreignTable.size());
        foreignTable.write(longs);
        return longs;
    }

    @Override
    public int[] getInts() {
        return flat.ints();
    }

    @Override
    public byte[] getBytes() {
        return flat.bytes();
    }

}
