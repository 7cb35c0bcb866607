/*
 * Stand-in for ClusterI of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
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
    boolean hasResource(int resourceKey, ClusterSupport support);
    boolean hasValue(int resourceKey, ClusterSupport support);
    <C> void forPredicates(int resourceKey, ClusterI.PredicateProcedure<C> procedure, C context, ClusterSupport support);
    <C> void forObjects(int resourceKey, int predicateKey, ClusterI.ObjectProcedure<C> procedure, C context, ClusterSupport support);

    public interface ObjectProcedure<Context> {
        boolean execute(Context context, int objectKey) throws DatabaseException;
    }

    public interface PredicateProcedure<Context> {
        boolean execute(Context context, int predicateKey, int objectIndex);
    }
}
