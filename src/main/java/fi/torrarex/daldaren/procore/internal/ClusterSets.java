/*
 * Keeps the persistent registry of cluster sets: each set owner's active cluster, the set each
 * cluster belongs to, and the owners whose sets are immutable. The constructor loads the registry
 * from the read IO, first in the older two-map format, then in the format that adds immutability.
 * If neither loads, it writes an empty registry through the write IO. Mutators raise modified, and
 * save(), also reached through dispose(), writes all three maps in the newer format only when
 * something changed. Every accessor synchronizes on the instance; the dead flags live only in
 * memory.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.set.hash.TLongHashSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.Files;
import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.IO;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSets {

    static final Logger LOGGER = LoggerFactory.getLogger(ClusterSets.class);
    
    /**
     * Destination of every save; it must be set before create() or save() runs, which is why the
     * constructor assigns it before loading.
     */
    private IO write;
    
    private HashMap<Long, Long> clusterSets; // Resource id -> active cluster id, f.ex. 2/3 -> 5 means that resource 2/3 has an active cluster with id 5
    /**
     * A -1 active cluster in clusterSets means none, and setActiveCluster never enters -1 here.
     */
    private HashMap<Long, Long> reverseMap;  // Cluster id -> Cluster set resource id
    private HashSet<Long> immutable;         // Cluster set resource ids marked immutable
    
    /**
     * Never saved, so it is empty after every load.
     */
    private final TLongHashSet dead = new TLongHashSet();
    
    
    /**
     * Sets the IO that is used for saving the cluster sets
     */
    public void setWriteDirectory(IO write) {
        this.write = write;
    }
    
    /**
     * Reads the older layout without immutability, so every set starts mutable; an IOException
     * returns false so the constructor tries the next format, while other exceptions propagate.
     */
    public boolean tryLoad1(IO read) throws Exception {
    	
        
        try {
	        byte[] blobBytes = read.readBytes(0, (int)read.length());
	        ByteArrayInputStream bais = new ByteArrayInputStream(blobBytes);
	        PersistentDataBlob blob = (PersistentDataBlob) Files.readFile(bais, PersistentDataBlob.BINDING);
	        bais.close();
	        clusterSets = blob.clusterSets;
	        reverseMap = blob.reverseMap;
	
	        immutable = new HashSet<Long>();
	        
	        // modified stays false, so a registry loaded from the older layout stays in that
	        // layout on disk until a change triggers a save.
	        modified  = false;
    	
        } catch(IOException e) {
        	return false;
        }
        
        return true;
        
    }

    public boolean tryLoad2(IO read) throws Exception {

        try {
            byte[] blobBytes = read.readBytes(0, (int)read.length());
            ByteArrayInputStream bais = new ByteArrayInputStream(blobBytes);
            PersistentDataBlob2 blob = (PersistentDataBlob2) Files.readFile(bais, PersistentDataBlob2.BINDING);
            bais.close();
            clusterSets = blob.clusterSets;
            reverseMap = blob.reverseMap;
            immutable = blob.immutable;
            modified = false;
        } catch (IOException e) {
            return false;
        }

        // Immutability of sets that are no longer registered is dropped, and modified is raised so
        // the next save writes the pruned registry.
        if (immutable.removeIf(set -> !clusterSets.containsKey(set)))
            modified = true;
        
        return true;
    }

    /**
     * Writes an empty registry at once and then adopts the same maps, so storage and memory start
     * out equal.
     */
    public void create(IO read) throws Exception {

        PersistentDataBlob2 blob = new PersistentDataBlob2();
        blob.clusterSets = new HashMap<Long, Long>();
        blob.reverseMap = new HashMap<Long, Long>();
        blob.immutable = new HashSet<>();

        doSave2(blob);
        
        clusterSets = blob.clusterSets;
        reverseMap = blob.reverseMap;
        immutable = blob.immutable;
    
    }
    
    public ClusterSets(IO read, IO write, String databaseId) {
        
        try {

            this.write = write;
            
            // The older layout is tried first; the newer one only when that read fails with an
            // IOException.
            if(!tryLoad1(read))
            	if(!tryLoad2(read)) {

            		// Neither known format could be read; a non-empty registry
            		// that is replaced by an empty one is logged.
            		long length = 0;
            		try {
            			// The length only decides whether the failure is logged; an empty or
            			// absent registry is replaced without a message.
            			length = read != null ? read.length() : 0;
            		} catch (IOException ignore) {}
            		if (length > 0) {
            			LOGGER.error("The cluster set registry of database " + databaseId //$NON-NLS-1$
            					+ " (" + length + " bytes) could not be read in either known format;" //$NON-NLS-1$ //$NON-NLS-2$
            					+ " starting with an empty one. Every cluster's set is forgotten."); //$NON-NLS-1$
            		}
            		create(read);

            	}
            
        } catch (Exception e) {
            // Any failure, including one from create() while writing the empty registry, is
            // rethrown unchecked.
            throw new RuntimeDatabaseException("Failed to create ClusterSets.", e);
        }
        
    }

    /**
     * Number of users; inc and dec return the new count, and nothing in this class acts on
     * reaching zero.
     */
    private int refCount;
    
    public synchronized int inc() {
        return ++refCount;
    }
    
    public synchronized int dec() {
        return --refCount;
    }
    
    /**
     * Saves only if modified; an IOException becomes a RuntimeDatabaseException after its stack
     * trace is printed.
     */
    public void dispose() {
        
        try {
            
            save();
            
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeDatabaseException("Failed to save ClusterSets.");
        }
        
    }
    
    public synchronized boolean containsKey(long resourceId) {
        return clusterSets.containsKey(resourceId);
    }
    
    public synchronized Long get(Long resourceId) {
        return clusterSets.get(resourceId);
    }

    /**
     * With clusterId -1 the set stays registered without an active cluster, and the previous
     * active cluster keeps its reverseMap membership.
     */
    public synchronized void setActiveCluster(long clusterSetResourceId, long clusterId) {
        clusterSets.put(clusterSetResourceId, clusterId);
        if(clusterId != -1)
            reverseMap.put(clusterId, clusterSetResourceId);
        modified  = true;
    }

    public synchronized void setImmutability(long clusterSetResourceId, boolean value) {
        // modified is raised only when the flag actually changes, since add and remove report
        // whether the set changed.
        if(value)
            modified |= immutable.add(clusterSetResourceId);
        else
            modified |= immutable.remove(clusterSetResourceId);
    }
    
    public synchronized boolean isImmutable(long clusterSetResourceId) {
        return immutable.contains(clusterSetResourceId);
    }
    
    /**
     * Returns the cluster set resource id whose immutable status was cleared,
     * or zero otherwise.
     */
    public synchronized long clearImmutabilityOfSetOf(long clusterId) {
        // With no immutable sets the cluster's set is not looked up at all.
        if (immutable.isEmpty())
            return 0;
        Long set = reverseMap.get(clusterId);
        // Example: cluster 5 in immutable set 9 makes set 9 mutable and returns 9; calling again
        // returns 0.
        if (set != null && immutable.remove(set)) {
            modified = true;
            return set;
        }
        return 0;
    }
    
    /**
     * Returns clusters that belong (or belonged at some point in time) to the cluster set
     */
    public synchronized long[] clustersOf(long clusterSetResourceId) {
        // Scans all of reverseMap, so the cost grows with the number of clusters; null entries and
        // the -1 key are skipped.
        ArrayList<Long> result = new ArrayList<Long>();
        for(Map.Entry<Long,Long> e : reverseMap.entrySet()) {
            if(e.getValue() != null) {
                if(e.getValue().longValue() == clusterSetResourceId) {
                    if(e.getKey() != null) {
                        if(e.getKey() != -1) {
                            result.add(e.getKey());
                        }
                    }
                }
            }
        }
        long[] ids = new long[result.size()];
        for(int i=0;i<ids.length;i++) ids[i] = result.get(i);
        return ids;
    }

    public synchronized Long getClusterSet(Long clusterId) {
        return reverseMap.get(clusterId);
    }

    /**
     * The order follows HashMap iteration and is unspecified.
     */
    public synchronized long[] owners() {
        long[] ids = new long[clusterSets.size()];
        int i = 0;
        for(Long id : clusterSets.keySet())
            ids[i++] = id;
        return ids;
    }
    
    public synchronized boolean remove(long clusterSetResourceId) {
        // Every trace of the set goes: its registration, its clusters' membership, its
        // immutability and its dead flag; only the registration decides the return value.
        boolean registered = clusterSets.remove(clusterSetResourceId) != null;
        boolean members = reverseMap.values().removeIf(v -> v != null && v.longValue() == clusterSetResourceId);
        boolean flag = immutable.remove(clusterSetResourceId);
        dead.remove(clusterSetResourceId);
        modified |= (registered || members || flag);
        return registered;
    }

    /**
     * Maps the cluster to the given registered cluster set.
     */
    public synchronized void move(long clusterId, long clusterSetResourceId) {
        // Refusing unregistered sets keeps reverseMap from pointing at a set missing from
        // clusterSets.
        if (!clusterSets.containsKey(clusterSetResourceId))
            throw new IllegalArgumentException("Cluster set " + clusterSetResourceId + " is not registered"); //$NON-NLS-1$ //$NON-NLS-2$
        Long previous = reverseMap.put(clusterId, clusterSetResourceId);
        // Mapping a cluster to the set it already has leaves modified unchanged.
        if (previous == null || previous.longValue() != clusterSetResourceId)
            modified = true;
    }
    
    public synchronized void setDead(long clusterSetResourceId, boolean value) {
        // Changes neither modified nor anything that save() writes.
        if(value)
            dead.add(clusterSetResourceId);
        else
            dead.remove(clusterSetResourceId);
    }
    
    public synchronized boolean isDead(long clusterSetResourceId) {
        return dead.contains(clusterSetResourceId);
    }

    /**
     * Returns the resource id of the only cluster set owner that lives in the
     * cluster, or zero if there is none or more than one.
     */
    public synchronized long singleSetOwnerIn(long clusterId) {
        // Scans every set owner and stops at the second match, so two owners in the cluster give 0
        // and exactly one gives its id.
        long found = 0;
        for (Long owner : clusterSets.keySet()) {
            if (owner != null && ClusterTraitsBase.getClusterIdFromResourceId(owner) == clusterId) {
                if (found != 0)
                    return 0;
                found = owner;
            }
        }
        return found;
    }
    
    public synchronized void clear() {
        // Every set stays registered but loses its active cluster; reverseMap and immutability are
        // untouched.
        for(Long r : clusterSets.keySet()) clusterSets.put(r, -1L);
        touch();
    }
    
    private boolean modified = false;

    public synchronized void touch() {
        modified = true;
    }
    
    /**
     * Writes the whole blob in one saveBytes call; modified is cleared only after that returns, so
     * a failed write leaves it set for the next save().
     */
    private synchronized PersistentDataBlob2 doSave2(PersistentDataBlob2 blob) throws IOException {

        byte[] bytes = blob.bytes();
        write.saveBytes(bytes, bytes.length, true);
        modified = false;

        return blob;
    }

    public synchronized void save() throws IOException {
        
        // Skips I/O when nothing changed since the last load or save.
        if (!modified) return;
        
        PersistentDataBlob2 blob = new PersistentDataBlob2();
        // The blob holds the live maps, not copies, and is serialized inside this same lock
        // through doSave2.
        blob.clusterSets = clusterSets;
        blob.reverseMap = reverseMap;
        blob.immutable = immutable;
        
        doSave2(blob);
        
    }
    
    /**
     * The older registry layout without immutability, read by tryLoad1.
     */
    public static class PersistentDataBlob {

        public static final Binding BINDING = Bindings.getBindingUnchecked(PersistentDataBlob.class);
        
        public HashMap<Long, Long> clusterSets;
        public HashMap<Long, Long> reverseMap;

        public PersistentDataBlob() {
            
        }

        public byte[] bytes() throws IOException {
            return Serialization.toByteArray(4096, BINDING, this);
        }
        
    }
    
    /**
     * The current layout, read by tryLoad2 and written by every save.
     */
    public static class PersistentDataBlob2 {

        public static final Binding BINDING = Bindings.getBindingUnchecked(PersistentDataBlob2.class);
        
        public HashMap<Long, Long> clusterSets;
        public HashMap<Long, Long> reverseMap;
        public HashSet<Long> immutable;

        public PersistentDataBlob2() {
            
        }

        public byte[] bytes() throws IOException {
            return Serialization.toByteArray(4096, BINDING, this);
        }

    }

    /**
     * ids are the cluster ids that still exist; every mapping that refers to a cluster outside
     * them is dropped or reset.
     */
    public synchronized void validate(long[] ids) {
        
        // -1 is never a real cluster, so a -1 key is removed before the scans.
        if(reverseMap.remove(-1L) != null) modified = true;
        
        TLongHashSet idSet = new TLongHashSet(ids);
        
        // Fix clusterSets
        ArrayList<Long> clusterSetResourceIds = new ArrayList<Long>(clusterSets.keySet());
        for (long setResourceId : clusterSetResourceIds) {
            // A set is dropped when its owner's cluster is gone. Example: with ids {5, 7}, a set
            // whose owner lies in cluster 5 and whose active cluster is 9 stays registered but
            // gets active cluster -1.
            long setClusterId = ClusterTraitsBase.getClusterIdFromResourceId(setResourceId);
            if(!idSet.contains(setClusterId)) {
                clusterSets.remove(setResourceId);
                modified = true;
                LOGGER.info("Remove cluster set mapping: cluster set has been removed " + setResourceId);
            } else {
                long clusterId = clusterSets.get(setResourceId);
                if(clusterId == -1 || idSet.contains(clusterId)) continue;
                clusterSets.put(setResourceId, -1L);
                modified = true;
                LOGGER.info("Reset cluster set mapping: active cluster set cluster has been removed " + setResourceId + " " + clusterId);
            }
        }
        
        // Fix reverseMap
        ArrayList<Long> setClusterIds = new ArrayList<Long>(reverseMap.keySet());
        for (Long clusterId : setClusterIds) {
            if(clusterId == -1) continue;
            if(!idSet.contains(clusterId)) {
                reverseMap.remove(clusterId);
                modified = true;
                LOGGER.info("Remove cluster set reverse mapping: cluster has been removed " + clusterId);
            } else {
                Long setResourceId = reverseMap.get(clusterId);
                // A cluster that still exists loses its membership when its set owner's cluster is
                // gone.
                long setClusterId = ClusterTraitsBase.getClusterIdFromResourceId(setResourceId);
                if(!idSet.contains(setClusterId)) {
                    reverseMap.remove(clusterId);
                    modified = true;
                    LOGGER.info("Remove cluster set reverse mapping: cluster set cluster has been removed " + setClusterId);
                }
            }
        }
        
        // Also removes the immutability of sets dropped by the first scan.
        if (immutable.removeIf(set -> !clusterSets.containsKey(set)))
            modified = true;
        
    }

}
