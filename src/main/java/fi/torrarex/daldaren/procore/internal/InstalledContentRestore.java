/*
 * Adds, once per database, the inverse statements that installed immutable resources lack for
 * statements held in installed clusters that are mutable. run first checks that the platform has
 * reported installed clusters and that there is a place for the marker file. It then scans all
 * clusters in one read request, discards persisted query results, adds the found triples through
 * WriteSupportImpl.addRestored in a write request, and records the run in the marker. forgetMarker
 * deletes the marker, or sets the ignore flag, so that the next run scans again.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the missing inverse statements of statements from installed mutable clusters to installed
 * immutable resources, once per database; a marker file in the database folder records the run.
 */
final class InstalledContentRestore
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstalledContentRestore.class);
    /** Name of the marker file written once the restore has run. */
    static final String MARKER = "installed-content-restored-1";

    private final SessionImplSocket session;

    InstalledContentRestore(SessionImplSocket session)
    {
        this.session = session;
    }

    /** The marker file, or null when the database has no folder. */
    static File markerOf(SessionImplSocket session)
    {
        // An override set on the session's ImmutableInverses wins over the database folder.
        File override = session.immutableInverses.restoreMarker;
        if(override != null) return override;
        try
        {
            File folder = session.graphSession.dbSession.getDatabase().getFolder();
            return folder != null ? new File(folder, MARKER) : null;
        }
        catch(RuntimeException unavailable)
        {
            return null;
        }
    }

    /** Deletes the marker so that the restore runs again, or ignores it if it cannot be deleted. */
    static void forgetMarker(SessionImplSocket session, String reason)
    {
        File marker = markerOf(session);
        if(marker != null && marker.exists())
        {
            if(marker.delete())
                LOGGER.info("Deleted {}: the session opened {}, so the restore of installed content runs again", marker, reason);
            else
            {
                // The flag makes run treat the existing marker as absent until it writes a new
                // one.
                session.immutableInverses.restoreMarkerIgnored = true;
                LOGGER.warn("Could not delete {} for {}: it is ignored, and the restore of installed content runs again", marker, reason);
            }
        }
    }

    /** Runs the restore unless the marker exists; returns the statements added, or -1 when it cannot run. */
    long run() throws DatabaseException
    {
        // Without the platform's report, isInstalledContent rejects every cluster, so the run is
        // refused and no marker is written.
        if(session.immutableInverses.installedClusterCount() < 0)
        {
            LOGGER.warn("The restore of installed content did not run: the platform has not told what is installed");
            return -1;
        }
        File marker = markerOf(session);
        if(marker == null)
        {
            LOGGER.warn("The restore of installed content did not run: the database has no folder for its marker");
            return -1;
        }
        // An existing marker means the restore already ran, so nothing is scanned and 0 is
        // returned.
        if(marker.exists() && !session.immutableInverses.restoreMarkerIgnored) return 0;
        long start = System.nanoTime();
        // The scan runs in a read request, and the statements are added afterwards in a separate
        // write request.
        Found found = session.syncRequest((Read<Found>) graph -> scan(graph));
        int n = found.additions();
        if(n > 0)
        {
            try
            {
                // Persisted query results would not see the added statements
                session.queryProvider2.discardPersistedQueries("a database whose installed content had statements restored");
            }
            catch(IOException e)
            {
                // Throwing here leaves the marker unwritten, so the next start repeats the scan.
                throw new DatabaseException("Could not discard the persisted queries before restoring installed content; the next start retries", e);
            }
            ImmutableInverses.QUERY_DISCARD.incrementAndGet();
            session.syncRequest(new WriteRequest() {
                @Override
                public void perform(WriteGraph graph) throws DatabaseException {
                    ((WriteSupportImpl) session.writeSupport).addRestored(found.triples);
                }
            });
        }
        try
        {
            // The marker is written even when nothing was added, e.g. with the text restored 0
            // statements, so an empty scan is not repeated.
            Files.write(marker.toPath(), (("restored " + n + " statements") + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            // A fresh marker ends the ignoring that forgetMarker set up.
            session.immutableInverses.restoreMarkerIgnored = false;
        }
        catch(IOException e)
        {
            LOGGER.warn("Could not write {}: the next start scans installed content again", marker, e);
        }
        // Totals accumulate across runs in the static counters of ImmutableInverses.
        ImmutableInverses.RESTORED.addAndGet(n);
        for(Map.Entry<Integer, Long> e : found.byPredicate.entrySet())
            ImmutableInverses.RESTORED_BY_PREDICATE.merge(e.getKey(), e.getValue(), Long::sum);
        LOGGER.info("Restored installed content once for this database: {} installed mutable clusters scanned, {} statements added, by predicate {}, {} ms (not covered: installed content moved under a library of the user's own)", found.clustersScanned, n, found.byPredicate, (System.nanoTime() - start) / 1000000L);
        return n;
    }

    /**
     * Result of one scan, built inside the read request and consumed by run.
     */
    static final class Found
    {
        /** Flat (subject, predicate, object) triples of the inverse statements to add. */
        final TIntArrayList triples = new TIntArrayList();
        int clustersScanned;
        /**
         * Added statements per inverse predicate, sorted by id for the log line.
         */
        final Map<Integer, Long> byPredicate = new TreeMap<>();
        int additions()
        {
            // Three ints make one statement, e.g. 9 entries are 3 statements.
            return triples.size() / 3;
        }
    }

    /** Collects the missing inverses of statements from installed mutable clusters to installed immutable resources. */
    Found scan(ReadGraph graph) throws DatabaseException
    {
        // The structural inverses are resolved through the read graph before any cluster is read.
        session.queryProvider2.resolveStructuralInverses((ReadGraphImpl) graph);
        ImmutableInverses rules = session.immutableInverses;
        int[] overlaid = session.queryProvider2.overlaidInverses();
        Found found = new Found();
        // One inverse cache serves the whole scan, so the graph is asked once per predicate;
        // inverseOf stores misses as -1.
        TIntIntHashMap inverses = new TIntIntHashMap();
        for(ClusterUID uid : session.graphSession.listClusters())
        {
            int key = session.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(uid);
            // Only clusters in the platform's report are scanned; unlike isInstalled,
            // isInstalledContent does not accept clusters that belong to no cluster set.
            if(key <= 0 || !rules.isInstalledContent(key)) continue;
            ClusterI cluster;
            try
            {
                cluster = session.writeClusterOf(ClusterTraitsBase.createResourceKeyNoThrow(key, 1));
            }
            catch(SessionImplSocket.WriteClusterFailure reported)
            {
                // A cluster that cannot be loaded is logged and skipped, and the other clusters
                // are still scanned.
                LOGGER.warn("The restore of installed content skipped cluster {}: it cannot be loaded", uid, reported);
                continue;
            }
            // Immutable installed clusters are not sources; only mutable ones are counted and
            // scanned.
            if(cluster.getImmutable()) continue;
            found.clustersScanned++;
            int count = cluster.getNumberOfResources(session.clusterTranslator);
            // Resource indices start at 1, and hasResource skips indices that hold no resource.
            for(int index = 1; index <= count; index++)
            {
                int resource = ClusterTraitsBase.createResourceKeyNoThrow(key, index);
                if(!cluster.hasResource(resource, session.clusterTranslator)) continue;
                // The predicates of a resource are gathered first; then the objects of each
                // predicate are gathered and examined.
                TIntArrayList predicates = new TIntArrayList();
                cluster.forPredicates(resource, (context, pred, objectIndex) -> {
                    predicates.add(pred);
                    return false;
                }, null, session.clusterTranslator);
                for(int j = 0; j < predicates.size(); j++)
                {
                    int predicate = predicates.get(j);
                    TIntArrayList objects = new TIntArrayList();
                    cluster.forObjects(resource, predicate, (context, value) -> {
                        objects.add(value);
                        return false;
                    }, null, session.clusterTranslator);
                    for(int k = 0; k < objects.size(); k++)
                    {
                        int object = objects.get(k);
                        // Only objects that are immutable in installed clusters need an inverse
                        // here.
                        if(!installedImmutable(rules, object)) continue;
                        int inverse = rules.inverseOf(graph, inverses, predicate);
                        // A missing inverse, an overlaid inverse or an inverse already stored at
                        // the object skips the pair; otherwise, for resource s with predicate p to
                        // installed object o whose inverse is q, the triple (o, q, s) is added.
                        if(inverse == 0 || contains(overlaid, inverse) || rules.storedAt(object, inverse, resource)) continue;
                        found.triples.add(new int[] { object, inverse, resource });
                        found.byPredicate.merge(inverse, 1L, Long::sum);
                    }
                }
            }
        }
        return found;
    }

    /** Whether the resource is immutable in an installed cluster. */
    private boolean installedImmutable(ImmutableInverses rules, int resource)
    {
        if(resource <= 0) return false;
        int key = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource);
        // The cached isInstalled check also accepts clusters that belong to no cluster set.
        if(key <= 0 || !rules.isInstalled(key)) return false;
        try
        {
            return session.querySupport.immutableBit(resource);
        }
        catch(RuntimeException e)
        {
            // A failing immutable-bit lookup counts the object as not immutable, so it gets no
            // restored inverse.
            return false;
        }
    }

    private static boolean contains(int[] values, int v)
    {
        for(int x : values)
            if(x == v) return true;
        return false;
    }
}
