/*
 * A consistency check of a session's loaded clusters, for tests and maintenance: each cluster's
 * resource count is in range, every predicate and object of its statements is a resource that the
 * session's cluster table knows (and, when its cluster is loaded, holds), and its stored form
 * reads back, through ClusterImpl.make, as the same three arrays. Unloaded clusters are not
 * loaded for it. The first fault found is thrown as a DatabaseException.
 */
package org.daldaren.db.procore.cluster;

import fi.torrarex.daldaren.procore.internal.SessionImplSocket;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;

public class TestCluster {

    public static void test(Session session) throws DatabaseException {
        SessionImplSocket s = (SessionImplSocket) session;
        ClusterSupport support = s.clusterTranslator;
        ClusterImpl[] table = s.clusterTable.getClusterArray();
        for (ClusterI c : s.clusterTable.getClusters()) {
            if (!c.isLoaded() || c.isWriteOnly()) continue;
            ClusterImpl cluster = (ClusterImpl) c;
            int n = cluster.getNumberOfResources(support);
            if (n < 0 || n > ClusterTraits.getMaxNumberOfResources())
                throw fault(cluster, "holds " + n + " resources");
            for (int r = 1; r <= n; r++) {
                int subject = ClusterTraits.createResourceKey(cluster.clusterKey, r);
                TIntArrayList predicates = new TIntArrayList();
                cluster.forPredicates(subject, (context, predicate, objects) -> {
                    predicates.add(predicate);
                    return false;
                }, null, support);
                for (int predicate : predicates.toArray()) {
                    resolve(cluster, table, predicate, support);
                    TIntArrayList objects = new TIntArrayList();
                    cluster.forObjects(subject, predicate, (context, object) -> {
                        objects.add(object);
                        return false;
                    }, null, support);
                    for (int object : objects.toArray()) resolve(cluster, table, object, support);
                }
            }
            long[] longs = cluster.getLongs();
            int[] ints = cluster.getInts();
            byte[] bytes = cluster.getBytes();
            ClusterImpl copy = ClusterImpl.make(longs, ints, bytes, support, cluster.clusterKey);
            if (!Arrays.equals(longs, copy.getLongs()) || !Arrays.equals(ints, copy.getInts()) || !Arrays.equals(bytes, copy.getBytes()))
                throw fault(cluster, "does not read back equal from its stored form");
        }
    }

    /** A reference must name a resource that the session has; an unloaded cluster is not asked. */
    private static void resolve(ClusterImpl cluster, ClusterImpl[] table, int key, ClusterSupport support) throws DatabaseException {
        int clusterKey = ClusterTraits.getClusterKeyFromResourceKeyNoThrow(key);
        ClusterImpl target = clusterKey > 0 && clusterKey < table.length ? table[clusterKey] : null;
        if (target == null || target.isLoaded() && !target.hasResource(key, support))
            throw fault(cluster, "refers to resource key " + key + ", which the session does not have");
    }

    private static DatabaseException fault(ClusterImpl cluster, String what) {
        return new DatabaseException("Cluster " + cluster.clusterUID + " (key " + cluster.clusterKey + ") " + what + ".");
    }

}
