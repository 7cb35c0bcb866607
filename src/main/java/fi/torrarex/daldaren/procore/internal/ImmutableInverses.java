/*
 * Decides, statement by statement, whether the write path stores an inverse at an immutable
 * resource of installed content, treats a removal there as a repair, or skips a write-only claim
 * at such a subject, and counts and logs writes that change immutable clusters. The platform's
 * report of installed clusters, given through setInstalledClusters or setInstalledResources, gates
 * every rule: until it arrives, isInstalled and isInstalledContent return false and nothing is
 * skipped. Structural, part-of and inverse predicates can be fixed by setters; otherwise the
 * session's query provider or graph supplies them. Counters are static and shared by all sessions,
 * while the cluster cache and the warn-once maps belong to one instance.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for inverse statements at immutable resources of installed content: which inverses are
 * skipped, overlaid or repaired, and which writes to immutable content are reported.
 */
public final class ImmutableInverses
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ImmutableInverses.class);

    /** Inverse statements not stored at installed objects. */
    public static final AtomicLong SKIPPED = new AtomicLong();
    /** Inverse statements removed from installed immutable clusters by a deny. */
    public static final AtomicLong REPAIRED = new AtomicLong();
    /** Inverse statements at immutable objects outside installed content that were stored. */
    public static final AtomicLong APP = new AtomicLong();
    public static final AtomicLong WRITE_ONLY_SKIPPED = new AtomicLong();
    /** Writes that changed immutable clusters. */
    public static final AtomicLong UNGUARDED = new AtomicLong();
    /** Write-only statements skipped at installed subjects. */
    public static final AtomicLong WRITE_ONLY_INSTALLED_SUBJECT_SKIPPED = new AtomicLong();
    public static final AtomicLong SWEPT = new AtomicLong();
    /** Times the persisted queries were discarded before a restore. */
    public static final AtomicLong QUERY_DISCARD = new AtomicLong();
    public static final ConcurrentHashMap<Integer, Long> SWEEP_KEPT = new ConcurrentHashMap<>();
    /** Statements added by the restore of installed content. */
    public static final AtomicLong RESTORED = new AtomicLong();
    /** Restored statements per inverse predicate. */
    public static final ConcurrentHashMap<Integer, Long> RESTORED_BY_PREDICATE = new ConcurrentHashMap<>();
    /**
     * Values of the per-key cache in installed: a zero byte, as in a freshly grown array, means
     * the key has not been looked up yet.
     */
    private static final byte UNKNOWN = 0, INSTALLED = 1, NOT_INSTALLED = 2;

    private final SessionImplSocket session;
    /** Cluster ids holding installed graphs' content, null until the platform reports. */
    private volatile TLongHashSet installedClusters;
    /** Per cluster key cache of {@link #isInstalled(int)}; replaced whole under the lock. */
    private volatile byte[] installed = new byte[0];
    /** Fixed structural predicate ids; null to ask the query provider. */
    private volatile int[] structural;
    /** The part-of predicate; 0 to ask the query provider. */
    private volatile int partOf;
    volatile File repairMarker;
    volatile boolean repairMarkerIgnored;
    volatile boolean rebuildMarkerIgnored;
    /** Overrides the restore marker file when set. */
    volatile File restoreMarker;
    /** Set when the restore marker could not be deleted and must be ignored. */
    volatile boolean restoreMarkerIgnored;

    ImmutableInverses(SessionImplSocket session)
    {
        this.session = session;
    }

    /** Records the clusters that hold installed graphs' content and clears the per-key cache. */
    synchronized void setInstalledClusters(long[] clusterIds)
    {
        // A new set is built and published rather than the old one changed, and the cache is
        // emptied because its answers came from the previous set.
        TLongHashSet set = new TLongHashSet(clusterIds.length);
        set.addAll(clusterIds);
        installed = new byte[0];
        installedClusters = set;
        LOGGER.info("{} clusters hold installed graphs' content", set.size());
    }

    /** Forgets what is installed until the next report. */
    synchronized void forgetInstalled()
    {
        installed = new byte[0];
        installedClusters = null;
    }

    /** Records the clusters of the given installed resources. */
    void setInstalledResources(long[] resourceIds)
    {
        TLongHashSet clusters = new TLongHashSet();
        // Several resources of one cluster collapse into one id, e.g. three resources spread over
        // two clusters report two clusters.
        for(long id : resourceIds)
            clusters.add(ClusterTraitsBase.getClusterIdFromResourceId(id));
        setInstalledClusters(clusters.toArray());
    }

    /** The installed clusters currently known, -1 while the platform has not reported. */
    int installedClusterCount()
    {
        TLongHashSet set = installedClusters;
        return set != null ? set.size() : -1;
    }

    /** Fixed structural predicates, used instead of the query provider's. */
    void setStructural(int... ids)
    {
        // Cloned, so later changes to the caller's array do not alter the predicates used here.
        this.structural = ids.clone();
    }

    /** Known inverse pairs as consecutive ids, used instead of the graph's inverses. */
    void setInverses(int... pairs)
    {
        TIntIntHashMap map = new TIntIntHashMap();
        // Ids are read two at a time and a trailing odd id is ignored; the pair 10, 11 maps 10 to
        // 11 and 11 to 10.
        for(int i = 0; i + 1 < pairs.length; i += 2)
        {
            map.put(pairs[i], pairs[i + 1]);
            map.put(pairs[i + 1], pairs[i]);
        }
        // Once set, inverseOf answers from this map alone and never consults the graph.
        inverses = map;
    }

    /** Fixed part-of predicate; 0 uses the query provider's. */
    void setPartOf(int id)
    {
        partOf = id;
    }

    /** Structural predicates and part-of are exempt. */
    boolean isExempt(int predicate)
    {
        // Zero is never exempt, whatever the part-of answer is.
        if(predicate == 0) return false;
        if(isStructural(predicate)) return true;
        int p = partOf;
        // A fixed part-of id takes precedence; while it is 0, the query provider is asked on every
        // call.
        return predicate == (p != 0 ? p : session.queryProvider2.getPartOf());
    }

    /** Uses the fixed structural predicates if set, otherwise the query provider's. */
    boolean isStructural(int predicate)
    {
        int[] ids = structural;
        // A fixed array, even an empty one, fully replaces the query provider, so an empty array
        // makes no predicate structural.
        if(ids != null)
        {
            for(int id : ids)
                if(id == predicate) return true;
            return false;
        }
        return session.queryProvider2.isStructuralInverse(predicate);
    }

    /** Whether the given cluster holds installed content or belongs to no cluster set; cached per key. */
    boolean isInstalled(int clusterKey)
    {
        TLongHashSet clusters = installedClusters;
        // Before the platform reports, and for non-positive keys, nothing counts as installed and
        // nothing is cached.
        if(clusters == null || clusterKey <= 0)
            return false;
        byte[] m = installed;
        // Lock-free fast path: a key inside the array with a recorded answer returns it directly.
        if(clusterKey < m.length && m[clusterKey] != UNKNOWN)
            return m[clusterKey] == INSTALLED;
        // The cluster id is found through the first resource of the cluster key.
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, 1));
        // A cluster missing from the report but belonging to no cluster set also counts as
        // installed.
        boolean result = clusters.contains(clusterId) || session.clusterSetsSupport.getSet(clusterId) == null;
        // The lookup above runs outside the lock, so two threads may look up one key; the later
        // store wins. An answer from a report that has since been replaced is not cached.
        synchronized(this)
        {
            if(installedClusters != clusters) return result;
            m = installed;
            if(clusterKey >= m.length)
            {
                // The array at least doubles, e.g. key 20 with a length-6 array grows it to
                // max(21, 12) = 21 entries, and key 5 with an empty array to 6.
                byte[] grown = new byte[Math.max(clusterKey + 1, m.length * 2)];
                System.arraycopy(m, 0, grown, 0, m.length);
                m = grown;
            }
            m[clusterKey] = result ? INSTALLED : NOT_INSTALLED;
            // Republished through the volatile field so that readers outside the lock see the
            // grown array.
            installed = m;
        }
        return result;
    }

    /** Whether the given cluster is one of the reported installed clusters; uncached. */
    boolean isInstalledContent(int clusterKey)
    {
        // Unlike isInstalled, this neither caches nor accepts clusters that belong to no cluster
        // set.
        TLongHashSet clusters = installedClusters;
        if(clusters == null || clusterKey <= 0) return false;
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(ClusterTraitsBase.createResourceKeyNoThrow(clusterKey, 1));
        return clusters.contains(clusterId);
    }

    /** The inverse of the predicate, 0 if it has none; the cache holds -1 for predicates without one. */
    int inverseOf(ReadGraph graph, TIntIntHashMap cache, int predicate) throws DatabaseException
    {
        // With a fixed table, a predicate absent from it yields Trove's no-entry value 0, meaning
        // no inverse.
        TIntIntHashMap table = inverses;
        if(table != null)
            return table.get(predicate);
        // The caller's cache keeps misses as -1 so the graph is asked once per predicate; max
        // turns the -1 back into 0.
        if(cache.containsKey(predicate))
            return Math.max(cache.get(predicate), 0);
        Resource inverse = graph.getPossibleInverse(session.querySupport.getResource(predicate));
        int inverseId = inverse != null ? session.querySupport.getId(inverse) : 0;
        // E.g. a predicate whose inverse is 42 caches 42, while one without an inverse caches -1
        // and returns 0.
        cache.put(predicate, inverseId != 0 ? inverseId : -1);
        return inverseId;
    }

    /** Whether the subject's cluster holds the statement. */
    boolean storedAt(int subject, int predicate, int object) throws DatabaseException
    {
        if(predicate == 0) return false;
        ClusterI cluster = session.clusterTable.getClusterByResourceKey(subject);
        if(cluster == null) return false;
        boolean[] found = new boolean[1];
        // Every object of the subject under the predicate is compared with object; the one-element
        // array lets the lambda record a match.
        cluster.forObjects(subject, predicate, (context, o) -> found[0] |= o == object, null, session.clusterTranslator);
        return found[0];
    }

    private static int keyOf(int resource)
    {
        return ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource);
    }

    /** An immutable resource in an installed cluster. */
    boolean installedObject(int resource)
    {
        // A non-positive id fails first, then the immutable bit is checked before the cached
        // installed test.
        return resource > 0 && immutableNow(resource) && isInstalled(keyOf(resource));
    }

    /** The immutable bit, false in the clusters listed as immutable-created. */
    private boolean immutableNow(int resource)
    {
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(resource);
        // Clusters listed as immutable-created count as mutable whatever the resource's immutable
        // bit says.
        if(session.immutableCreatedClusters.contains(clusterId)) return false;
        return session.querySupport.immutableBit(resource);
    }

    /** Whether the inverse statement from a mutable subject to an installed object is not stored. */
    boolean skipsInverse(int subject, int inverse, int object)
    {
        // Any non-positive id means the inverse is stored.
        if(subject <= 0 || inverse <= 0 || object <= 0) return false;
        int mode = session.serviceMode;
        // Objects outside installed immutable content always get their inverse stored; APP counts
        // such stores at immutable objects when the lowest service-mode bit is clear and the
        // subject is mutable.
        if(!installedObject(object))
        {
            if(immutableNow(object) && (mode & 1) == 0 && !immutableNow(subject))
                APP.incrementAndGet();
            return false;
        }
        // With the lowest service-mode bit set, inverses at installed objects are always stored.
        if((mode & 1) != 0) return false;
        // A subject in an immutable-created cluster is excluded here, even though immutableNow
        // reports it as mutable.
        if(immutableNow(subject) || session.immutableCreatedClusters.contains(session.clusterTable.getClusterIdByResourceKeyNoThrow(subject))) return false;
        // Structural inverses are always stored
        if(isStructural(inverse)) return false;
        // Reached only for a mutable subject, an installed immutable object, a clear lowest mode
        // bit and a non-structural inverse.
        SKIPPED.incrementAndGet();
        return true;
    }

    /** Whether an overlaid inverse links a mutable subject to an immutable object. */
    boolean overlays(int subject, int inverse, int object)
    {
        if(subject <= 0 || inverse <= 0 || object <= 0) return false;
        // Only inverses the query provider marks as overlaid qualify, and the object need only be
        // immutable, not installed.
        if(!session.queryProvider2.overlays.isOverlaid(inverse)) return false;
        if((session.serviceMode & 1) != 0) return false;
        if(!immutableNow(object)) return false;
        if(immutableNow(subject) || session.immutableCreatedClusters.contains(session.clusterTable.getClusterIdByResourceKeyNoThrow(subject))) return false;
        return true;
    }

    /** Whether a statement from installed content to a mutable object is a repair. */
    boolean repairs(int subject, int object)
    {
        // A repair needs an installed immutable subject and a positive, mutable object; the
        // predicate plays no part.
        if(subject <= 0 || object <= 0) return false;
        if(!installedObject(subject)) return false;
        if(immutableNow(object)) return false;
        return true;
    }

    /**
     * Fixed inverse pairs from setInverses; while null, inverseOf asks the graph.
     */
    volatile TIntIntHashMap inverses;
    /** Clusters already warned about repairs. */
    private final ConcurrentHashMap<Long, Boolean> repairWarned = new ConcurrentHashMap<>();

    /** Counts a repair, warning once per cluster. */
    void repaired(int subject)
    {
        REPAIRED.incrementAndGet();
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(subject);
        // The map is keyed by cluster id, so every call raises the count but only the first repair
        // per cluster logs.
        if(repairWarned.putIfAbsent(clusterId, Boolean.TRUE) == null)
            LOGGER.warn("A deny removed an inverse statement stored in the installed immutable cluster {} (subject {}); further repairs in this cluster are only counted", clusterId, subject);
    }

    /** Warns once per cluster and service mode about an ALLOW write to an immutable cluster. */
    void allowWrite(int resource)
    {
        // The root library and clusters listed as immutable-created never warn.
        if(resource == session.queryProvider2.getRootLibrary()) return;
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(resource);
        if(session.immutableCreatedClusters.contains(clusterId)) return;
        int mode = session.serviceMode;
        // Keys join cluster id and mode with a slash, e.g. cluster 7 in mode 2 gives 7/2; the
        // exception only carries the writer's stack trace into the log.
        if(allowWarned.putIfAbsent(clusterId + "/" + mode, Boolean.TRUE) == null)
            LOGGER.warn("An ALLOW write (service mode {}) changed the immutable cluster {} (resource {}) on {}", mode, clusterId, resource, Thread.currentThread().getName(), new Exception("the writer"));
    }

    /** Whether a write-only statement at an installed subject is skipped; warns once per cluster. */
    boolean skipsInstalledSubject(int subject, int predicate)
    {
        if(subject <= 0 || predicate <= 0) return false;
        // The root library, a set lowest service-mode bit, a subject outside installed immutable
        // content and a structural predicate each let the statement be written.
        if(subject == session.queryProvider2.getRootLibrary()) return false;
        if((session.serviceMode & 1) != 0) return false;
        if(!installedObject(subject)) return false;
        // Structural statements are always written
        if(isStructural(predicate)) return false;
        WRITE_ONLY_INSTALLED_SUBJECT_SKIPPED.incrementAndGet();
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(subject);
        // The count rises on every skip; the warning appears only on the first skip per cluster.
        if(subjectWarned.putIfAbsent(clusterId, Boolean.TRUE) == null)
            LOGGER.warn("A write-only claim at installed content was skipped (service mode {}): subject {} in the immutable cluster {}, predicate {}; further skips in this cluster are only counted", session.serviceMode, subject, clusterId, predicate, new Exception("the writer"));
        return true;
    }

    /**
     * Cluster ids that skipsInstalledSubject has already warned about.
     */
    private final ConcurrentHashMap<Long, Boolean> subjectWarned = new ConcurrentHashMap<>();

    /**
     * Shared by allowWrite and unguardedWrite: allowWrite keys have two slash-separated parts,
     * while unguardedWrite keys have three, with the path first.
     */
    private final ConcurrentHashMap<String, Boolean> allowWarned = new ConcurrentHashMap<>();

    /** Counts a write to an immutable cluster, warning once per path, cluster and service mode. */
    void unguardedWrite(String path, int resource, boolean writeOnly)
    {
        // Same exclusions as allowWrite, but UNGUARDED counts every remaining call, while the
        // warning appears once per path, cluster and mode.
        if(resource == session.queryProvider2.getRootLibrary()) return;
        long clusterId = session.clusterTable.getClusterIdByResourceKeyNoThrow(resource);
        if(session.immutableCreatedClusters.contains(clusterId)) return;
        UNGUARDED.incrementAndGet();
        int mode = session.serviceMode;
        if(allowWarned.putIfAbsent(path + "/" + clusterId + "/" + mode, Boolean.TRUE) == null)
            LOGGER.warn("A write on {} (service mode {}, writeOnly {}) changed the immutable cluster {} (resource {}) on {}", path, mode, writeOnly, clusterId, resource, Thread.currentThread().getName(), new Exception("the writer"));
    }
}
