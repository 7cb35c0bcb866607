/*
 * The session's cluster sets: ClusterSetsSupport over a ClusterSets registry kept in the file
 * clusterSets of the database folder, so a reopened database keeps its sets. The session calls
 * save() after each commit, before each write and at close; ClusterSets writes only when something
 * changed. A cancelled write reverts to what the file holds.
 */
package fi.torrarex.daldaren.procore.internal;

import java.io.File;
import java.io.IOException;

import org.daldaren.db.IO;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.FileIO;
import org.daldaren.db.service.ClusterSetsSupport;

public class ClusterSetsSupportImpl2 implements ClusterSetsSupport {

    static final String FILE = "clusterSets"; //$NON-NLS-1$

    private final ClusterSets sets;
    private final IO file;

    /**
     * Loads the registry, or writes an empty one when there is none or it cannot be read; the
     * database id only names the database in that log message.
     */
    public ClusterSetsSupportImpl2(File folder, String databaseId) {
        file = new FileIO(new File(folder, FILE));
        sets = new ClusterSets(file, file, databaseId);
    }

    public void save() {
        try {
            sets.save();
        } catch (IOException e) {
            // ClusterSets keeps modified raised, so the next save tries again.
            throw new RuntimeDatabaseException("Failed to save the cluster sets", e);
        }
    }

    /** Back to the registry as last saved, in either format; the dead flags stay. */
    public void revert() {
        try {
            synchronized (sets) {
                if (!sets.tryLoad1(file) && !sets.tryLoad2(file))
                    throw new IOException("The saved cluster sets could not be read");
            }
        } catch (Exception e) {
            throw new RuntimeDatabaseException("Failed to read the cluster sets back", e);
        }
    }

    public long singleSetOwnerIn(long clusterId) {
        return sets.singleSetOwnerIn(clusterId);
    }
    @Override
    public Long getSet(long clusterId) {
        return sets.getClusterSet(clusterId);
    }
    @Override
    public Long get(Long clusterSetResourceId) {
        return sets.get(clusterSetResourceId);
    }
    @Override
    public void setActiveCluster(long clusterSetResourceId, long clusterId) {
        sets.setActiveCluster(clusterSetResourceId, clusterId);
    }
    @Override
    public boolean containsKey(long resourceId) {
        return sets.containsKey(resourceId);
    }
    @Override
    public boolean isImmutable(long clusterSetResourceId) {
        return sets.isImmutable(clusterSetResourceId);
    }
    @Override
    public void setImmutability(long clusterSetResourceId, boolean value) {
        sets.setImmutability(clusterSetResourceId, value);
    }
    @Override
    public long[] clustersOf(long clusterSetResourceId) {
        return sets.clustersOf(clusterSetResourceId);
    }
    @Override
    public long[] owners() {
        return sets.owners();
    }
    @Override
    public boolean remove(long clusterSetResourceId) {
        return sets.remove(clusterSetResourceId);
    }
    @Override
    public void move(long clusterId, long clusterSetResourceId) {
        sets.move(clusterId, clusterSetResourceId);
    }
    @Override
    public void setDead(long clusterSetResourceId, boolean value) {
        sets.setDead(clusterSetResourceId, value);
    }
}
