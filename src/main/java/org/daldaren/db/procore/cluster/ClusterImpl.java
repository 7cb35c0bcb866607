/*
 * Base class for in-memory clusters. It checks serialized headers, picks ClusterSmall or
 * ClusterBig when building a cluster, and keeps a cached byte size. Changes to that size are
 * passed on to the session's ClusterTable, which keeps a running total across clusters. resized()
 * only marks the size as stale, and getCachedSize() recalculates it later under the table's lock.
 */
package org.daldaren.db.procore.cluster;

import fi.torrarex.daldaren.procore.internal.Change;
import fi.torrarex.daldaren.procore.internal.ClusterChange;
import fi.torrarex.daldaren.procore.internal.ClusterTable;
import fi.torrarex.daldaren.procore.internal.SessionImplSocket;

import java.util.UUID;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidClusterException;
import org.daldaren.db.impl.ClusterBase;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.IClusterTable;
import org.daldaren.db.impl.Modifier;
import org.daldaren.db.service.ClusterCollectorPolicy;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ClusteringSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClusterImpl extends ClusterBase implements Modifier, ClusterCollectorPolicy.CollectorCluster {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterImpl.class);

    /**
     * The header must hold at least 7 longs: [0] is the type, [1] is the version, and [2] and [3]
     * form the ClusterUID that is returned. The ints and bytes arrays are not examined.
     */
    protected static ClusterUID checkValidity(long type, long []longs, int [] ints, byte [] bytes) throws InvalidClusterException {
    	if (longs.length < LONG_HEADER_SIZE)
            throw new InvalidClusterException("Header size mismatch. Expected=" + LONG_HEADER_SIZE + ", got=" + longs.length);
        if (longs[0] != type)
            throw new InvalidClusterException("Type mismatch. Expected=" + type + ", got=" + longs[0]);
        if (longs[1] != LONG_HEADER_VERSION)
            throw new InvalidClusterException("Header size mismatch. Expected=" + LONG_HEADER_VERSION + ", got=" + longs[1]);
        
        return ClusterUID.make(longs[2], longs[3]);
    }

    protected static ClusteringSupport.Id getUniqueId(long []longs) {
    	return new IdImpl(new UUID(longs[3], longs[4]));
    }

    public Change change = new Change();
    public ClusterChange cc;
    public byte[] foreignLookup;

    final static boolean DEBUG = false;

    protected ClusterTable clusterTable;

    /** Stored with the cluster (bits 0 and 1 of the header's flags, longs[5]). */
    protected boolean immutable, deleted;

    private final static int LONG_HEADER_SIZE = 7;
    private final static long LONG_HEADER_VERSION = 1;
    /**
     * Starts as true so that the first getCachedSize() computes the size.
     */
    private volatile boolean dirtySizeInBytes = true;
    private long sizeInBytes = 0;

    public ClusterImpl(ClusterUID clusterUID, int clusterKey, ClusterSupport support) {
        super(support, clusterUID, clusterKey);
        clusterTable = ((SessionImplSocket)support.getSession()).clusterTable;
    }

    public static ClusterImpl make(ClusterUID clusterUID,
            int clusterKey,
            ClusterSupport support) {
        // A cluster made from a UID alone is always a ClusterSmall.
        return new ClusterSmall(clusterUID, clusterKey, support);
    }
    
    public static ClusterSmall proxy(ClusterUID clusterUID,
            int clusterKey,
            long clusterId,
            ClusterSupport support) {
        return new ClusterSmall(clusterUID, 
                clusterKey,
                ((SessionImplSocket)support.getSession()).clusterTable,
                support);
    }
    
    public static ClusterImpl make(long []longs, int [] ints, byte [] bytes, ClusterSupport support, int clusterKey) throws DatabaseException {
        // A type of 0 in longs[0] selects ClusterBig, and any other type selects ClusterSmall.
        if(longs[0] == 0) return new ClusterBig(longs, ints, bytes, support, clusterKey);
        else return new ClusterSmall(longs, ints, bytes, support, clusterKey);
    }
    
    @Override
    public abstract ClusterBig toBig(ClusterSupport support) throws DatabaseException;
    
    @Override
    public abstract void checkDirectReference(int reference) throws DatabaseException;

    @Override
    public abstract void checkForeingIndex(int index) throws DatabaseException;
     
    @Override
    public abstract void checkObjectSetReference(int reference) throws DatabaseException;

    @Override
    public boolean hasVirtual() {
    	return clusterTable.hasVirtual(clusterKey);
    }
    
    @Override
    public boolean isWriteOnly() {
    	return false;
    }

    @Override
    public boolean isLoaded() {
    	return true;
    }
    
    @Override
    public void resized() {
    	// The table is marked as well, so its total is known to be stale until this cluster's size
    	// is recalculated.
    	dirtySizeInBytes = true;
    	clusterTable.setDirtySizeInBytes(true);
    }

	@Override
	public long getCachedSize() {
		// The lock on the shared table keeps adjustments to its total from several clusters from
		// mixing.
		synchronized (clusterTable) {
		return getCachedSizeLocked();
		}
	}
	
	private long getCachedSizeLocked() {
		// Example: the old size is 100 and the new size is 150. The table gets -100 and then +150,
		// a net change of +50. If getUsedSpace fails, the old 100 is kept and added back, so the
		// total is unchanged. The flag is already cleared, though, so no retry happens until the
		// next resized().
		if(dirtySizeInBytes) {
			dirtySizeInBytes = false;
			if(sizeInBytes > 0) clusterTable.adjustCachedSize(-sizeInBytes, this);
			try {
				sizeInBytes = getUsedSpace();
			} catch (DatabaseException e) {
				LOGGER.error("Error getting used space for cluster", e);
			}
			if(sizeInBytes != 0) clusterTable.adjustCachedSize(sizeInBytes, this);
        }
		return sizeInBytes;
	}

    /** Takes the flags from a stored header. */
    protected void readFlags(long[] longs) {
        immutable = (longs[5] & 1) != 0;
        deleted = (longs[5] & 2) != 0;
    }

    @Override
    public boolean getImmutable() {
        return immutable;
    }

    @Override
    public void setImmutable(boolean immutable, ClusterSupport support) {
        if (this.immutable == immutable) return;
        this.immutable = immutable;
        // The flag is stored with the cluster, so its change goes to the database like the others.
        if (support != null) support.immutableChanged(this);
    }

    @Override
    public boolean getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(boolean deleted, ClusterSupport support) {
        this.deleted = deleted;
    }

    protected void calculateModifiedId() {}

    @Override
    public IClusterTable getClusterTable() {
        return clusterTable;
    }
    
}
