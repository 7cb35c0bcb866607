/*
 * A cluster whose references no longer fit the tables of a ClusterSmall.
 */
package org.daldaren.db.procore.cluster;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;

public class ClusterBig extends ClusterImpl {

    public ClusterBig(long[] longs, int[] ints, byte[] bytes, ClusterSupport support, int clusterKey) throws DatabaseException {
        super(checkValidity(0, longs, ints, bytes), clusterKey, support);
    }

    @Override
    public ClusterBig toBig(ClusterSupport support) throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void checkDirectReference(int reference) throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void checkForeingIndex(int index) throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void checkObjectSetReference(int reference) throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public boolean getImmutable() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void setImmutable(boolean immutable, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public boolean getDeleted() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void setDeleted(boolean deleted, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public int getNumberOfResources(ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public long getUsedSpace() throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void compact() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public void printDebugInfo(String message, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public boolean hasResource(int resourceKey, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public boolean hasValue(int resourceKey, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public <C> void forPredicates(int resourceKey, ClusterI.PredicateProcedure<C> procedure, C context, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    @Override
    public <C> void forObjects(int resourceKey, int predicateKey, ClusterI.ObjectProcedure<C> procedure, C context, ClusterSupport support) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

}
