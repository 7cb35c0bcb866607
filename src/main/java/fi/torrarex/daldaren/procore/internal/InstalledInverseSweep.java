/*
 * Finds statements in the immutable clusters that the session's rules call installed which point
 * at mutable objects whose inverse the rules find stored at that object, and removes them all in
 * one write; every other statement is only counted. run first checks that the installed clusters
 * are known and that the marker file is absent or ignored. It then runs scan in a single read
 * request, discards the persisted queries before the write, and writes the marker last. scan and
 * objectState share a per-scan cache of cluster states keyed by cluster key. Totals are added to
 * static counters on ImmutableInverses, so they add up across sessions in the process.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntByteHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repairs the inverse statements of installed content once per database.
 *
 * <p>The pass scans the immutable clusters of installed content and removes the
 * statements toward mutable objects whose inverse is stored at the object.
 * Statements of exempt predicates, statements toward installed content, forward
 * statements without a stored inverse and statements toward objects that cannot
 * be loaded are counted and kept.</p>
 *
 * <p>When the pass is done it writes a marker beside the database, so that later
 * opens of the same database skip it. Older markers are deleted after the new one
 * has been written.</p>
 */
final class InstalledInverseSweep
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstalledInverseSweep.class);

    /**
     * No state is 0, because a Trove TIntByteHashMap returns 0 for an absent key; objectState
     * reads 0 as not looked up yet.
     */
    private static final byte IMMUTABLE = 1;
    private static final byte MUTABLE = 2;
    private static final byte UNLOADABLE = 3;

    private final SessionImplSocket session;

    InstalledInverseSweep(SessionImplSocket session)
    {
        this.session = session;
    }

    /** What the scan found, and what it kept and why. */
    static final class Found
    {
        /** Triples to remove, flattened subject, predicate, object. */
        final TIntArrayList triples = new TIntArrayList();
        /**
         * Only immutable installed clusters that loaded are counted; installed clusters that are
         * mutable or fail to load are not.
         */
        int clustersScanned;
        /**
         * Statements whose object's cluster failed the immutability lookup; they are kept
         * unchanged.
         */
        long unloadable;
        /** Statements kept because their predicate is exempt, counted by predicate. */
        final Map<Integer, Long> kept = new TreeMap<Integer, Long>();
        /** Statements kept because no inverse is stored at the object. */
        long forward;
        /** Statements kept because the object is installed content. */
        long betweenInstalled;

        /**
         * Each removal takes three slots, so 12 ints in triples make 4 removals.
         */
        int removals()
        {
            return triples.size() / 3;
        }
    }

    /** The prefix shared by the current marker and its older versions. */
    static final String MARKER_PREFIX = "installed-inverses-repaired-";
    /** The name the marker goes by now, and the one the next pass looks for. */
    static final String MARKER = "installed-inverses-repaired-3";

    /**
     * With all false the marker's own name is filtered out, so only older versions come back. The
     * result is an empty array, never null, when the marker has no parent folder or listFiles
     * cannot read it.
     */
    private static File[] markersBeside(final File marker, final boolean all)
    {
        final File folder = marker.getParentFile();
        final File[] markers = folder != null ? folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.startsWith(MARKER_PREFIX) && (all || !name.equals(marker.getName()));
            }
        }) : null;
        return markers != null ? markers : new File[0];
    }

    /**
     * An override file set on the session's ImmutableInverses wins; otherwise MARKER inside the
     * database folder. Null when there is no folder or the lookup throws, which run reports as not
     * run.
     */
    static File markerOf(SessionImplSocket session)
    {
        final File override = session.immutableInverses.repairMarker;
        if (override != null)
            return override;
        try {
            final File folder = session.graphSession.dbSession.getDatabase().getFolder();
            return folder != null ? new File(folder, MARKER) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Deletes the current and older markers so that the repair runs again. A current
     * marker that cannot be deleted is ignored from now on.
     */
    static void forgetMarker(SessionImplSocket session, String reason)
    {
        final File marker = markerOf(session);
        if (marker == null)
            return;
        // all is true here, so the current marker and every older version are deleted.
        for (final File file : markersBeside(marker, true)) {
            if (file.delete())
                LOGGER.info("Deleted {}: the session opened {}, so the repair of installed content runs again", file, reason);
            else if (file.getName().equals(marker.getName())) {
                // Only the current marker sets the flag; with it set, run treats the existing file
                // as absent until a new marker has been written.
                session.immutableInverses.repairMarkerIgnored = true;
                LOGGER.warn("Could not delete {} for {}: it is ignored, and the repair of installed content runs again", file, reason);
            }
            else
                LOGGER.warn("Could not delete the older marker {} for {}", file, reason);
        }
    }

    /** Runs once over a database and leaves a marker; every later open does nothing. */
    long run()
            throws DatabaseException
    {
        // A negative count means the installed clusters are unknown. run returns -1 without
        // scanning or writing a marker, so a later run tries again.
        if (session.immutableInverses.installedClusterCount() < 0) {
            LOGGER.warn("The repair of installed content's inverse statements did not run: the platform has not told what is installed");
            return -1;
        }
        final File marker = markerOf(session);
        if (marker == null) {
            LOGGER.warn("The repair of installed content's inverse statements did not run: the database has no folder for its marker");
            return -1;
        }
        // An existing marker means the pass is done, unless forgetMarker could not delete it. 0 is
        // also what a pass with nothing to remove returns, while -1 above means it did not run.
        if (marker.exists() && !session.immutableInverses.repairMarkerIgnored)
            return 0;

        final long t0 = System.nanoTime();

        // The whole scan runs in one read request.
        final Found found = session.syncRequest(new Read<Found>() {
            @Override
            public Found perform(ReadGraph graph)
                    throws DatabaseException
            {
                return scan(graph);
            }
        });

        final int n = found.removals();
        // With n at 0 neither the discard nor the write happens, but the marker below is still
        // written.
        if (n > 0) {
            try {
                // The persisted queries were computed with the statements in them.
                session.queryProvider2.discardPersistedQueries("a database whose installed content had inverse statements repaired");
            } catch (IOException e) {
                // Throwing here leaves nothing removed and no marker written, so the whole pass
                // repeats on the next start.
                throw new DatabaseException("Could not discard the persisted queries before repairing installed content; the next start retries", e);
            }
            ImmutableInverses.QUERY_DISCARD.incrementAndGet();
            // The removal is a separate write request after the read has finished, and it uses the
            // triples exactly as scanned.
            session.syncRequest(new WriteRequest() {
                @Override
                public void perform(WriteGraph graph)
                        throws DatabaseException
                {
                    ((WriteSupportImpl) session.writeSupport).removeSwept(found.triples);
                }
            });
        }
        try {
            // The marker holds the count, for example "repaired 4 statements".
            Files.write(marker.toPath(), ("repaired " + n + " statements" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            // A fresh marker now exists, so it is honoured again on the next run.
            session.immutableInverses.repairMarkerIgnored = false;
            // Only after the new marker has been written are the older ones deleted.
            for (final File older : markersBeside(marker, false)) {
                if (!older.delete())
                    LOGGER.warn("Could not delete the older marker {}", older);
            }
        } catch (IOException e) {
            // Failing to write the marker does not undo the removal that already happened; the
            // failure is only logged.
            LOGGER.warn("Could not write {}: the next start scans installed content again", marker, e);
        }

        // The counters are updated even when the marker could not be written.
        ImmutableInverses.SWEPT.addAndGet(n);
        for (final Map.Entry<Integer, Long> e : found.kept.entrySet())
            ImmutableInverses.SWEEP_KEPT.merge(e.getKey(), e.getValue(), Long::sum);
        LOGGER.info("Repaired installed content once for this database: {} clusters scanned, {} statements removed, {} kept by predicate {}, {} toward installed mutable content kept, {} forward statements kept, {} to unloadable objects left, {} ms",
                found.clustersScanned, n, found.kept.values().stream().mapToLong(Long::longValue).sum(), found.kept, found.betweenInstalled, found.forward, found.unloadable, (System.nanoTime() - t0)/1_000_000);
        return n;
    }

    /**
     * Only clusters with a positive key that the rules call installed, that load, and that are
     * immutable are walked. For each resource index from 1 to the cluster's resource count that
     * hasResource confirms, the predicates are collected first. Then each predicate's objects are
     * visited, and every statement is classified by the state of the object's cluster.
     */
    Found scan(final ReadGraph graph)
            throws DatabaseException
    {
        // Runs before any rules.inverseOf call in the walk below.
        session.queryProvider2.resolveStructuralInverses((ReadGraphImpl) graph);
        final ImmutableInverses rules = session.immutableInverses;
        final Found found = new Found();
        // The state of each object cluster, cached by cluster key.
        final TIntByteHashMap objectClusters = new TIntByteHashMap();
        // Handed to every rules.inverseOf call, so it lives for the whole scan.
        final TIntIntHashMap inverses = new TIntIntHashMap();
        for (final ClusterUID uid : session.graphSession.listClusters()) {
            final int clusterKey = session.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(uid);
            // Clusters with a non-positive key, or ones not installed, are never loaded.
            if (clusterKey <= 0 || !rules.isInstalled(clusterKey))
                continue;
            final ClusterI c;
            try {
                // Index 1 only builds a resource key inside the cluster, so that the cluster
                // itself can be reached.
                c = session.writeClusterOf(ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, 1));
            } catch (SessionImplSocket.WriteClusterFailure e) {
                LOGGER.warn("The repair of installed content skipped cluster {}: it cannot be loaded", uid, e);
                continue;
            }
            // Installed clusters that are mutable are left out of the sweep and out of
            // clustersScanned.
            if (!c.getImmutable())
                continue;
            found.clustersScanned++;
            final int resourceCount = c.getNumberOfResources(session.clusterTranslator);
            // Indexes run from 1 to the count inclusive; gaps are skipped by hasResource.
            for (int i = 1; i <= resourceCount; ++i) {
                final int subject = ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, i);
                if (!c.hasResource(subject, session.clusterTranslator))
                    continue;
                final TIntArrayList predicates = new TIntArrayList();
                // Returning false keeps the walk going; the predicates are gathered into a list so
                // that each one's objects are walked in a separate forObjects call.
                c.forPredicates(subject, (ctx, p, objectIndex) -> {
                    predicates.add(p);
                    return false;
                }, null, session.clusterTranslator);
                for (int pi = 0; pi < predicates.size(); ++pi) {
                    final int predicate = predicates.get(pi);
                    c.forObjects(subject, predicate, (ctx, object) -> {
                        final byte objectState = objectState(objectClusters, object);
                        // An object with state 0 (not in a cluster) or IMMUTABLE matches neither
                        // branch, so it is neither counted nor removed.
                        if (objectState == UNLOADABLE) {
                            // Left alone and counted.
                            found.unloadable++;
                        }
                        else if (objectState == MUTABLE) {
                            // The tests run in order: exempt predicate, then object in installed
                            // content, then inverse stored at the object. Only the last adds a
                            // triple; for example subject 5, predicate 7, object 9 appends 5, 7,
                            // 9.
                            if (rules.isExempt(predicate))
                                found.kept.merge(predicate, 1L, Long::sum);
                            else if (rules.isInstalledContent(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(object)))
                                found.betweenInstalled++;
                            else if (rules.storedAt(object, rules.inverseOf(graph, inverses, predicate), subject))
                                found.triples.add(new int[] { subject, predicate, object });
                            else
                                found.forward++;
                        }
                        return false; // never stop — we want to iterate over all objects
                    }, null, session.clusterTranslator);
                }
            }
        }
        return found;
    }

    /**
     * Whether the cluster of an object is immutable, mutable or cannot be loaded,
     * cached by cluster key; 0 for an object that is not in a cluster.
     */
    private byte objectState(final TIntByteHashMap cache, final int object)
    {
        // 0 is returned and never cached for a non-positive object or cluster key. One failing
        // immutableBit lookup marks the whole cluster UNLOADABLE for the rest of the scan, so
        // later objects in it are not retried.
        if (object <= 0)
            return 0;
        final int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(object);
        if (clusterKey <= 0)
            return 0;
        byte state = cache.get(clusterKey);
        if (state != 0)
            return state;
        try {
            state = session.querySupport.immutableBit(object) ? IMMUTABLE : MUTABLE;
        } catch (RuntimeDatabaseException e) {
            state = UNLOADABLE;
        }
        cache.put(clusterKey, state);
        return state;
    }
}
