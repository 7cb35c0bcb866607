/*
 * Stand-in for ClusterI of the generic database engine that this backend plugs into: a cluster of
 * resources, their statements and their values. Resources, predicates and objects are named by
 * their resource keys in the session (ClusterTraitsBase); a predicate or object may lie in another
 * cluster.
 */
package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface ClusterI {
    boolean isLoaded();
    boolean isWriteOnly();
    boolean hasVirtual();
    long getCachedSize();
    void resized();
    IClusterTable getClusterTable();
    ClusterI toBig(ClusterSupport support) throws DatabaseException;
    void checkDirectReference(int reference) throws DatabaseException;
    void checkForeingIndex(int index) throws DatabaseException;
    void checkObjectSetReference(int reference) throws DatabaseException;
    long getClusterId();
    int getClusterKey();
    ClusterUID getClusterUID();
    boolean getImmutable();
    void setImmutable(boolean immutable, ClusterSupport support);
    boolean getDeleted();
    void setDeleted(boolean deleted, ClusterSupport support);
    boolean isEmpty();
    int getNumberOfResources(ClusterSupport support);
    long getUsedSpace() throws DatabaseException;
    void compact();
    void printDebugInfo(String message, ClusterSupport support);
    boolean hasResource(int resourceKey, ClusterSupport support) throws DatabaseException;
    boolean hasValue(int resourceKey, ClusterSupport support) throws DatabaseException;
    /** Calls the procedure for each predicate of the resource, until it answers true. */
    <C> void forPredicates(int resourceKey, ClusterI.PredicateProcedure<C> procedure, C context, ClusterSupport support) throws DatabaseException;
    /** Calls the procedure for each object of the resource under the predicate, until it answers true. */
    <C> void forObjects(int resourceKey, int predicateKey, ClusterI.ObjectProcedure<C> procedure, C context, ClusterSupport support) throws DatabaseException;

    /** Makes a new resource in this cluster and returns its key. */
    int createResource(ClusterSupport support) throws DatabaseException;
    /**
     * Adds the statement, whose subject is in this cluster. Returns null when it was there already,
     * else the cluster that now holds it: this one, or the ClusterBig that it had to become.
     */
    ClusterI addRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException;
    /** Removes the statement; false when it was not there. */
    boolean removeRelation(int subjectKey, int predicateKey, int objectKey, ClusterSupport support) throws DatabaseException;
    /** Sets the value of a resource of this cluster; returns the cluster that now holds it. */
    ClusterI setValue(int resourceKey, byte[] value, ClusterSupport support) throws DatabaseException;
    /** Removes the value; false when the resource had none. */
    boolean removeValue(int resourceKey, ClusterSupport support) throws DatabaseException;
    /** The value of the resource, or null when it has none. */
    byte[] getValue(int resourceKey, ClusterSupport support) throws DatabaseException;

    /** The stored form, three arrays: longs (a header that ClusterImpl.checkValidity checks), ints and bytes. */
    long[] getLongs() throws DatabaseException;
    int[] getInts() throws DatabaseException;
    byte[] getBytes() throws DatabaseException;

    interface ObjectProcedure<Context> {
        boolean execute(Context context, int objectKey) throws DatabaseException;
    }

    interface PredicateProcedure<Context> {
        boolean execute(Context context, int predicateKey, int objectIndex);
    }
}
