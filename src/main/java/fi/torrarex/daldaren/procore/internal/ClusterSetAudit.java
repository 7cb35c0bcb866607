/*
 * Checks, just before a write commits, whether each resource the write created lies in the cluster
 * set its nearest owner implies. Creations are buffered through created(int) under this object's
 * lock. auditBeforeCommit snapshots that buffer and passes it, with a session-backed Placement, to
 * audit. audit resolves owners over IsOwnedBy, compares set ids and adds per-write tallies to an
 * AtomicLongArray indexed by the constants that mirror COUNTERS. The buffer is emptied only by
 * clear(), never by an audit, so it is the caller who separates one write's creations from the
 * next.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

import org.daldaren.db.Resource;
import org.daldaren.db.common.utils.NearestOwnerFinder;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.layer0.Layer0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audits the placement of resources created by a write: a new resource is
 * expected to live in the cluster set of its nearest owner, and a set owner
 * in its own set. Findings are accumulated in cumulative counters and,
 * depending on the {@link Mode}, logged at debug or warn level or turned into
 * a failure of the write.
 * <p>
 * The mode is read from {@value #PROPERTY}: "off", "count" (default), "warn"
 * or "fail".
 */
final class ClusterSetAudit {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterSetAudit.class);

    static final String PROPERTY = "org.daldaren.db.clusterSetAudit";

    /**
     * Counter names in output order; each name's position must equal its index constant below,
     * because counters() pairs them by position and the counts array is sized from this length.
     */
    static final String[] COUNTERS = {
            "writes", //$NON-NLS-1$
            "resources", //$NON-NLS-1$
            "placed", //$NON-NLS-1$
            "misplaced", //$NON-NLS-1$
            "ownerOutside", //$NON-NLS-1$
            "unowned", //$NON-NLS-1$
            "ambiguous", //$NON-NLS-1$
            "ownerInNoSet", //$NON-NLS-1$
            "failedWrites", //$NON-NLS-1$
            "errors", //$NON-NLS-1$
            "millis", //$NON-NLS-1$
            "skippedWrites", //$NON-NLS-1$
            "foreign", //$NON-NLS-1$
    };

    /**
     * Indexes into counts; a new counter needs both a constant here and a name at the same
     * position in COUNTERS.
     */
    private static final int WRITES = 0;
    private static final int RESOURCES = 1;
    private static final int PLACED = 2;
    private static final int MISPLACED = 3;
    private static final int OWNER_OUTSIDE = 4;
    private static final int UNOWNED = 5;
    private static final int AMBIGUOUS = 6;
    private static final int OWNER_IN_NO_SET = 7;
    private static final int FAILED_WRITES = 8;
    private static final int ERRORS = 9;
    private static final int MILLIS = 10;
    private static final int SKIPPED_WRITES = 11;
    private static final int FOREIGN = 12;

    /**
     * At most this many offending resources are described in one report message; the others are
     * still counted.
     */
    private static final int SAMPLES = 5;

    /**
     * OFF records and audits nothing; COUNT, WARN and FAIL all audit and differ only in how wrong
     * placements are reported and which requests are skipped.
     */
    enum Mode { OFF, COUNT, WARN, FAIL }

    final Mode mode;

    /**
     * Keys of resources created since the last clear(), guarded by this object's lock; a list, so
     * the same key can appear more than once.
     */
    private final TIntArrayList created = new TIntArrayList();

    /**
     * Cumulative totals since construction; atomic, so concurrent audits and counters() need no
     * shared lock.
     */
    private final AtomicLongArray counts = new AtomicLongArray(COUNTERS.length);

    ClusterSetAudit(Mode mode) {
        this.mode = mode;
    }

    /** Reads the mode from {@value #PROPERTY}; unset or unknown means {@link Mode#COUNT}. */
    static Mode configuredMode() {
        String value = System.getProperty(PROPERTY);
        if (value != null) {
            try {
                // Case and surrounding spaces are ignored, so " warn " becomes WARN.
                return Mode.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Unknown value {} of {}: off, count, warn or fail. Counting.", value, PROPERTY); //$NON-NLS-1$
                return Mode.COUNT;
            }
        }
        return Mode.COUNT;
    }

    /** Records a resource created by the current write; ignored when the audit is off. */
    synchronized void created(int key) {
        // In OFF mode the buffer stays empty, so auditBeforeCommit finds nothing to snapshot.
        if (mode != Mode.OFF)
            created.add(key);
    }

    /** Forgets the recorded creations. */
    synchronized void clear() {
        // A large buffer is released instead of being kept for reuse.
        if (created.size() > 65536)
            created.clear();
        else
            created.resetQuick();
    }

    /** Creations awaiting an audit. */
    synchronized int pending() {
        return created.size();
    }

    /** Cumulative counters, read without synchronization. */
    Map<String, Long> counters() {
        // LinkedHashMap keeps the COUNTERS order; each value is read on its own, so a map taken
        // during an audit can mix totals from before and after it.
        Map<String, Long> result = new LinkedHashMap<String, Long>();
        for (int i = 0; i < COUNTERS.length; i++)
            result.put(COUNTERS[i], counts.get(i));
        return result;
    }

    /**
     * Audits the resources recorded since the last clear, if auditing is
     * enabled and the request is subject to it. Returns a failure to be thrown
     * before the write is committed, or null. A failure of the audit itself is
     * counted and logged and never fails the write.
     */
    DatabaseException auditBeforeCommit(SessionImplSocket session, WriteGraphImpl graph, Object request) {
        if (mode == Mode.OFF)
            return null;
        int[] keys;
        // The keys are copied under the lock so creations recorded by other threads during the
        // graph queries below do not alter the set being audited.
        synchronized (this) {
            if (created.isEmpty())
                return null;
            // Because the empty check comes first, a skipped write is counted only if it created
            // something.
            if (!audits(request)) {
                counts.incrementAndGet(SKIPPED_WRITES);
                return null;
            }
            keys = created.toArray();
        }
        // Without Layer0 or its IsOwnedBy relation no owner can be looked up, so nothing is
        // audited or counted for this write.
        Layer0 L0 = session.peekService(Layer0.class);
        if (L0 != null && L0.IsOwnedBy != null) {
            // Elapsed time goes into MILLIS in whole milliseconds, truncated per audit: 2,700,000
            // ns adds 2, and audits under 1 ms add 0.
            long start = System.nanoTime();
            try {
                return audit(new SessionPlacement(session, graph, L0), keys, request);
            } catch (Throwable t) {
                // The diagnostic probe must not cancel a valid write.
                counts.incrementAndGet(ERRORS);
                LOGGER.error("The cluster set audit of " + request + " failed; the write commits", t); //$NON-NLS-1$ //$NON-NLS-2$
            } finally {
                counts.addAndGet(MILLIS, (System.nanoTime() - start) / 1000000);
            }
        }
        return null;
    }

    /** Whether a write of this type is audited. */
    boolean audits(Object request) {
        // OFF audits nothing, WARN and FAIL audit every request, and COUNT audits every request
        // except WriteOnly ones.
        if (mode == Mode.OFF)
            return false;
        // In count mode WriteOnly requests are skipped.
        if (mode != Mode.COUNT || !(request instanceof WriteOnly))
            return true;
        return false;
    }

    /**
     * Checks the placement of the given created resources and updates the
     * counters. Returns a failure in {@link Mode#FAIL} when resources were
     * placed outside their expected set, otherwise null.
     */
    DatabaseException audit(Placement placement, int[] keys, Object request) throws DatabaseException {
        // WRITES is incremented first, but the per-write tallies are added only after the loop, so
        // a DatabaseException from a placement query counts the write without any of its
        // resources.
        counts.incrementAndGet(WRITES);
        int placed = 0;
        int misplaced = 0;
        int ownerOutside = 0;
        int unowned = 0;
        int ambiguous = 0;
        int ownerInNoSet = 0;
        int foreign = 0;
        List<String> samples = new ArrayList<String>(SAMPLES);
        // Caches each owner's expected set so resources sharing an owner query it once.
        TIntLongHashMap expectedByOwner = new TIntLongHashMap();
        // Keys may repeat; each resource is audited once.
        TIntHashSet seen = new TIntHashSet(keys.length);
        // Resource ids of the created resources, built only when first needed.
        TLongHashSet createdIds = null;
        for (int key : keys) {
            if (!seen.add(key))
                continue;
            long id = placement.resourceId(key);
            // actual is 0 when the resource's cluster has no set, as SessionPlacement.setOf
            // returns.
            long actual = placement.setOf(key);
            // Set owners are judged against their own set and never through an owner, so they skip
            // the IsOwnedBy lookup.
            if (placement.ownsSet(id)) {
                // A set owner is expected to live in its own set.
                if (actual == id) {
                    placed++;
                } else {
                    ownerOutside++;
                    if (samples.size() < SAMPLES)
                        samples.add("set owner " + id + " lives in set " + actual + ", not its own"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                continue;
            }
            // ownersOf returns distinct owner keys; one owner is used directly, several go through
            // nearestOf.
            int[] owners = placement.ownersOf(key);
            if (owners.length == 0) {
                // The placement rule does not apply without an owner.
                unowned++;
                continue;
            }
            int owner;
            if (owners.length == 1) {
                owner = owners[0];
            } else {
                owner = placement.nearestOf(owners);
                if (owner == 0) {
                    // No nearest owner could be resolved among several.
                    ambiguous++;
                    continue;
                }
            }
            // A negative owner key is treated like having no owner.
            if (owner < 0) {
                unowned++;
                continue;
            }
            // Example: an owner that owns set 42 gives expected 42 wherever it lives itself; an
            // owner that owns no set but lives in set 42 also gives 42.
            long expected;
            if (expectedByOwner.containsKey(owner)) {
                expected = expectedByOwner.get(owner);
            } else {
                long ownerId = placement.resourceId(owner);
                // An owner that owns a set expects its own set, otherwise the set it lives in.
                expected = placement.ownsSet(ownerId) ? ownerId : placement.setOf(owner);
                expectedByOwner.put(owner, expected);
            }
            if (expected == 0) {
                // The nearest owner is in no cluster set.
                ownerInNoSet++;
            } else if (expected == actual) {
                placed++;
            } else {
                // The id set of all created resources is built on the first mismatch only, so
                // writes with no mismatch never pay for it.
                if (createdIds == null)
                    createdIds = idsOf(placement, keys);
                if (isForeign(placement, createdIds, actual, expected)) {
                    // Separate from the misplaced, see isForeign.
                    foreign++;
                } else {
                    // Only misplaced resources and set owners outside their sets become samples;
                    // the other categories are counted silently.
                    misplaced++;
                    if (samples.size() < SAMPLES) {
                        samples.add("resource " + id + " lives in set " + actual //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                + ", its nearest owner " + placement.resourceId(owner) + " in set " + expected); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }
        // RESOURCES counts distinct keys, so a key recorded twice adds 1.
        counts.addAndGet(RESOURCES, seen.size());
        counts.addAndGet(PLACED, placed);
        counts.addAndGet(MISPLACED, misplaced);
        counts.addAndGet(OWNER_OUTSIDE, ownerOutside);
        counts.addAndGet(UNOWNED, unowned);
        counts.addAndGet(AMBIGUOUS, ambiguous);
        counts.addAndGet(OWNER_IN_NO_SET, ownerInNoSet);
        counts.addAndGet(FOREIGN, foreign);
        // Foreign placements are counted separately and are not reported as wrong.
        int wrong = misplaced + ownerOutside;
        // Example: 3 misplaced plus 1 set owner outside among 10 distinct keys reports "4 of 10";
        // unowned, ambiguous, ownerInNoSet and foreign results alone never produce a message.
        if (wrong == 0)
            return null;
        // The message quotes at most SAMPLES examples joined by semicolons, even when wrong is
        // larger.
        String message = "Cluster set audit: " + request //$NON-NLS-1$
                + " placed " + wrong + " of " + seen.size() + " new resources outside their nearest owner's set (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + misplaced + " misplaced, " + ownerOutside + " set owners outside their sets): " + String.join("; ", samples); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Only FAIL returns the exception, and FAILED_WRITES counts each failure returned here.
        switch (mode) {
        case WARN:
            LOGGER.warn(message);
            return null;
        case FAIL:
            counts.incrementAndGet(FAILED_WRITES);
            return new DatabaseException(message);
        case COUNT:
        default:
            LOGGER.debug(message);
            return null;
        }
    }

    /**
     * Resource ids of all keys, repeats included; the hash set collapses repeats.
     */
    private static TLongHashSet idsOf(Placement placement, int[] keys) {
        TLongHashSet result = new TLongHashSet(keys.length);
        for (int key : keys) {
            result.add(placement.resourceId(key));
        }
        return result;
    }

    /**
     * Whether the resource lives in an immutable set whose owner was created by
     * this write, while its nearest owner's set is an immutable set not created
     * by it.
     */
    private static boolean isForeign(Placement placement, TLongHashSet createdIds, long actual, long expected) {
        // A cluster set is identified by its owner's resource id, so set ids are looked up among
        // created resource ids. Example: actual set 100, whose owner 100 was created by this
        // write, and expected set 200, created earlier, both immutable, gives foreign; if either
        // set is mutable or 200 was also created here, the resource counts as misplaced.
        return createdIds.contains(actual)
                && !createdIds.contains(expected)
                && placement.isImmutableSet(actual)
                && placement.isImmutableSet(expected);
    }

    /** The placement queries used by the audit. */
    interface Placement {
        long setOf(int key) throws DatabaseException;
        boolean ownsSet(long resourceId);
        boolean isImmutableSet(long setId);
        long resourceId(int key);
        int[] ownersOf(int key) throws DatabaseException;
        int nearestOf(int[] owners) throws DatabaseException;
    }

    /**
     * Answers the Placement queries from the session's cluster tables and set data, and reads
     * ownership through the write's own graph.
     */
    private static final class SessionPlacement implements Placement {
        private final SessionImplSocket session;
        private final WriteGraphImpl graph;
        private final Layer0 L0;

        SessionPlacement(SessionImplSocket session, WriteGraphImpl graph, Layer0 L0) {
            this.session = session;
            this.graph = graph;
            this.L0 = L0;
        }

        private Resource resource(int key) {
            // Wraps a key in a new ResourceImpl for graph queries and id lookup.
            return new ResourceImpl(session.resourceSupport, key);
        }

        @Override
        public long setOf(int key) throws DatabaseException {
            long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(key);
            Long set = session.clusterSetsSupport.getSet(clusterId);
            // A null set for the cluster becomes 0, the audit's value for no set.
            return set != null ? set.longValue() : 0;
        }

        @Override
        public boolean ownsSet(long resourceId) {
            return session.clusterSetsSupport.containsKey(resourceId);
        }

        @Override
        public boolean isImmutableSet(long setId) {
            return session.clusterSetsSupport.isImmutable(setId);
        }

        @Override
        public long resourceId(int key) {
            return resource(key).getResourceId();
        }

        @Override
        public int[] ownersOf(int key) throws DatabaseException {
            // Owners are collected into an int set, so duplicate statements count once and the
            // array length is the number of distinct owners that audit branches on.
            Collection<Resource> owners = graph.getObjects(resource(key), L0.IsOwnedBy);
            if (owners.isEmpty())
                return new int[0];
            TIntHashSet result = new TIntHashSet(owners.size());
            for (Resource owner : owners)
                result.add(session.querySupport.getId(owner));
            return result.toArray();
        }

        @Override
        public int nearestOf(int[] owners) throws DatabaseException {
            List<Resource> resources = new ArrayList<Resource>(owners.length);
            for (int owner : owners)
                resources.add(resource(owner));
            Resource nearest = NearestOwnerFinder.getNearestOwnerFromDirectOwners(graph, resources);
            // 0 stands for no resolvable nearest owner, which audit counts as ambiguous.
            return nearest != null ? session.querySupport.getId(nearest) : 0;
        }
    }

}
