/*
 * Looks in mutable clusters for statements whose predicate is the forward of an overlaid inverse
 * and whose object lies in an immutable cluster, where neither the object nor its committed shadow
 * stores the inverse back to the subject. Each such statement is added to the inverse overlay. run
 * checks the marker, runs scan in one read request, then re-checks and adds every candidate in one
 * write request before writing the marker. scan relies on state's per-scan cache of cluster states
 * and on storedAtObject and storedAt to look into other clusters. The number of entries added goes
 * to a static counter shared across sessions.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntByteHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.graph.InverseOverlay;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds the inverse overlay once per database.
 *
 * <p>The scan walks the mutable clusters for statements of the forwards of the
 * overlaid inverses toward immutable objects whose inverse is stored neither at
 * the object nor at its committed shadow. Those are then added to the inverse
 * overlay in one write.</p>
 *
 * <p>When the pass is done it writes a marker beside the database, so that later
 * opens of the same database skip it.</p>
 */
final class InverseOverlayRebuild {

    private static final Logger LOGGER = LoggerFactory.getLogger(InverseOverlayRebuild.class);

    static final String MARKER = "immutable-inverse-overlay-rebuilt-1";

    /** Overlay entries rebuilt, across every database. */
    static final AtomicLong REBUILD_OVERLAID = new AtomicLong();

    /** The cached states of an object's cluster. */
    private static final byte IMMUTABLE = 1;
    /**
     * No state is 0, because a Trove TIntByteHashMap returns 0 for an absent key and state reads 0
     * as not cached yet.
     */
    private static final byte MUTABLE = 2;
    private static final byte UNLOADABLE = 3;

    private final SessionImplSocket session;

    InverseOverlayRebuild(final SessionImplSocket session) {
        this.session = session;
    }

    /**
     * There is no override here: always MARKER inside the database folder. Null when there is no
     * folder or the lookup throws, and run then returns -1.
     */
    static File markerOf(final SessionImplSocket session) {
        try {
            final File folder = session.graphSession.dbSession.getDatabase().getFolder();
            return folder != null ? new File(folder, MARKER) : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Deletes the marker so that the overlay is rebuilt again. A marker that cannot
     * be deleted is ignored from now on.
     */
    static void forgetMarker(final SessionImplSocket session, final String reason) {
        final File marker = markerOf(session);
        // A missing marker needs nothing, and the ignore flag is left as it was.
        if (marker == null || !marker.exists())
            return;
        if (marker.delete())
            LOGGER.info("Deleted {}: the session opened {}, so the inverse overlay is rebuilt again", marker, reason);
        else {
            // With the flag set, run treats the existing marker as absent until it writes a new
            // one.
            session.immutableInverses.rebuildMarkerIgnored = true;
            LOGGER.warn("Could not delete {} for {}: it is ignored, and the inverse overlay is rebuilt again", marker, reason);
        }
    }

    /** Runs once over a database and leaves a marker; every later open does nothing. */
    long run()
            throws DatabaseException {
        final File marker = markerOf(session);
        if (marker == null) {
            LOGGER.warn("The inverse overlay was not rebuilt: the database has no folder for its marker");
            return -1;
        }
        // 0 means already done; -1 above means it could not run.
        if (marker.exists() && !session.immutableInverses.rebuildMarkerIgnored)
            return 0;

        final long t0 = System.nanoTime();
        // The whole scan runs in one read request.
        final TIntArrayList found = session.syncRequest(new Read<TIntArrayList>() {
            @Override
            public TIntArrayList perform(final ReadGraph graph)
                    throws DatabaseException {
                return scan(graph);
            }
        });

        // A one-element array, so the anonymous write request can count into it.
        final long[] added = new long[1];
        if (!found.isEmpty()) {
            session.syncRequest(new WriteRequest() {
                @Override
                public void perform(final WriteGraph graph)
                        throws DatabaseException {
                    final WriteGraphImpl impl = (WriteGraphImpl) graph;
                    final QuerySupportImpl qs = session.querySupport;
                    // found holds object, inverse, subject in that order, three ints per
                    // candidate; nine ints give three candidates. A candidate counts only when the
                    // re-check passes and InverseOverlay.add returns true.
                    for (int i = 0; i < found.size(); i += 3) {
                        final Resource object = qs.getResource(found.get(i));
                        final Resource inverse = qs.getResource(found.get(i + 1));
                        final Resource subject = qs.getResource(found.get(i + 2));
                        // Checked again here, as the statement may have changed since the scan.
                        if (impl.writeSupport.overlaysImmutableInverse(subject, inverse, object)
                                && InverseOverlay.add(impl, object, inverse, subject))
                            added[0]++;
                    }
                }
            });
        }

        try {
            // Written even when there were no candidates. It records entries added, which can be
            // fewer than the candidates, for example "rebuilt 2 entries" out of 3.
            Files.write(marker.toPath(), ("rebuilt " + added[0] + " entries" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            // A fresh marker exists, so it is honoured again from now on.
            session.immutableInverses.rebuildMarkerIgnored = false;
        } catch (final IOException e) {
            LOGGER.warn("Could not write {}: the next start scans for the inverse overlay again", marker, e);
        }

        // Counted even when the marker could not be written; the log reports candidates as
        // found.size() / 3.
        REBUILD_OVERLAID.addAndGet(added[0]);
        LOGGER.info("Rebuilt the inverse overlay once for this database: {} candidates, {} entries added, {} ms",
                found.size() / 3, added[0], (System.nanoTime() - t0) / 1_000_000);
        return added[0];
    }

    /** Flattened (object, inverse, subject) triples, each still unstored. */
    TIntArrayList scan(final ReadGraph graph)
            throws DatabaseException {
        final ReadGraphImpl impl = (ReadGraphImpl) graph;
        // Runs before overlaidInverses is read and before the possible inverses are looked up.
        session.queryProvider2.resolveStructuralInverses(impl);
        final int[] inverses = session.queryProvider2.overlaidInverses();
        final QuerySupportImpl qs = session.querySupport;
        // The forward predicate of each overlaid inverse, 0 where there is none.
        final int[] forward = new int[inverses.length];
        // Entry i of forward pairs with entry i of inverses. A zero inverse, or one with no
        // possible inverse, leaves forward at 0, and the loop below skips it.
        for (int i = 0; i < inverses.length; ++i) {
            if (inverses[i] != 0) {
                final Resource f = impl.getPossibleInverse(qs.getResource(inverses[i]));
                forward[i] = f != null ? qs.getId(f) : 0;
            }
        }

        final TIntArrayList result = new TIntArrayList();
        final TIntByteHashMap states = new TIntByteHashMap();
        for (final ClusterUID uid : session.graphSession.listClusters()) {
            final int clusterKey = session.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(uid);
            // Every cluster with a positive key is loaded, because whether it is immutable is
            // known only once it is loaded.
            if (clusterKey <= 0)
                continue;
            final ClusterI c;
            try {
                c = session.writeClusterOf(ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, 1));
            } catch (final SessionImplSocket.WriteClusterFailure e) {
                LOGGER.warn("The inverse overlay rebuild skipped cluster {}: it cannot be loaded", uid, e);
                continue;
            }
            // Only mutable clusters supply subjects.
            if (c.getImmutable())
                continue;

            final int resourceCount = c.getNumberOfResources(session.clusterTranslator);
            // Indexes run from 1 to the count inclusive; gaps are skipped by hasResource.
            for (int i = 1; i <= resourceCount; ++i) {
                final int subject = ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, i);
                if (!c.hasResource(subject, session.clusterTranslator))
                    continue;
                // Every overlaid inverse that has a forward is tried on each subject, so the work
                // grows as subjects times overlaid inverses.
                for (int p = 0; p < forward.length; ++p) {
                    if (forward[p] == 0)
                        continue;
                    final int inverse = inverses[p];
                    // The objects are collected first, so the lookups in other clusters below run
                    // after this forObjects walk has finished.
                    final TIntArrayList objects = new TIntArrayList();
                    c.forObjects(subject, forward[p], (ctx, object) -> {
                        objects.add(object);
                        return false;
                    }, null, session.clusterTranslator);
                    for (int j = 0; j < objects.size(); ++j) {
                        final int object = objects.get(j);
                        // Objects in mutable or unloadable clusters, and objects with state 0, are
                        // skipped.
                        if (state(states, object) != IMMUTABLE)
                            continue;
                        // Nothing to rebuild when the object's own cluster already holds inverse
                        // toward the subject.
                        if (storedAtObject(object, inverse, subject))
                            continue;
                        // A shadow of 0 means there is none, and the candidate is kept without a
                        // further check.
                        final int shadow = session.queryProvider2.overlays.committedShadowOf(impl, object);
                        // Neither the object nor its committed shadow stores the inverse.
                        if (shadow == 0 || !storedAt(shadow, inverse, subject)) {
                            result.add(object);
                            result.add(inverse);
                            result.add(subject);
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Whether the object's cluster stores the inverse statement toward the subject. */
    private boolean storedAtObject(final int object, final int inverse, final int subject) {
        try {
            final ClusterI c = session.writeClusterOf(object);
            final boolean[] found = new boolean[1];
            c.forObjects(object, inverse, (ctx, o) -> {
                if (o == subject) {
                    found[0] = true;
                    return true;
                }
                return false;
            }, null, session.clusterTranslator);
            return found[0];
        } catch (final DatabaseException | RuntimeDatabaseException e) {
            return false;
        }
    }

    /** Whether the resource's cluster stores the statement; false when it cannot be read. */
    private boolean storedAt(final int resource, final int predicate, final int object) {
        try {
            final ClusterI c = session.writeClusterOf(resource);
            final boolean[] found = new boolean[1];
            c.forObjects(resource, predicate, (ctx, o) -> {
                if (o == object) {
                    found[0] = true;
                    return true;
                }
                return false;
            }, null, session.clusterTranslator);
            return found[0];
        } catch (final DatabaseException | RuntimeDatabaseException e) {
            return false;
        }
    }

    /**
     * 0 for a non-positive object or cluster key, and that 0 is never cached. A failing
     * immutableBit lookup marks the whole cluster UNLOADABLE for the rest of the scan.
     */
    private byte state(final TIntByteHashMap cache, final int object) {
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
        } catch (final RuntimeDatabaseException e) {
            state = UNLOADABLE;
        }
        cache.put(clusterKey, state);
        return state;
    }
}
