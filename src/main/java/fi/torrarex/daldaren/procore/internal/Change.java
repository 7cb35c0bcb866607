/*
 * What changed in one cluster since it was last sent to the database: the statements, by subject
 * index and predicate, and the values, by resource index. The database keeps it with the commit,
 * for the sessions that refresh the cluster.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import org.daldaren.db.Database;
import org.daldaren.db.service.ClusterUID;

public class Change implements Database.Session.ClusterChanges {

    private final TIntArrayList resourceIndex = new TIntArrayList();
    private final TLongArrayList predicateFirst = new TLongArrayList();
    private final TLongArrayList predicateSecond = new TLongArrayList();
    private final TIntArrayList predicateIndex = new TIntArrayList();
    private final TIntArrayList valueIndex = new TIntArrayList();

    public Change() {
    }

    void statement(int subjectIndex, ClusterUID predicateCluster, int predicateIndex) {
        resourceIndex.add(subjectIndex);
        predicateFirst.add(predicateCluster.first);
        predicateSecond.add(predicateCluster.second);
        this.predicateIndex.add(predicateIndex);
    }

    void value(int resourceIndex) {
        valueIndex.add(resourceIndex);
    }

    @Override
    public int[] getResourceIndex() {
        return resourceIndex.toArray();
    }

    @Override
    public long[] getPredicateFirst() {
        return predicateFirst.toArray();
    }

    @Override
    public long[] getPredicateSecond() {
        return predicateSecond.toArray();
    }

    @Override
    public int[] getPredicateIndex() {
        return predicateIndex.toArray();
    }

    @Override
    public int[] getValueIndex() {
        return valueIndex.toArray();
    }

}
