/*
 * Maps persistent cluster ids to small integer cluster keys, and holds for each key either the
 * resident cluster or an unloaded ClusterSmall proxy that is loaded on first use. Lookups by id,
 * UID or resource key go through the inner Clusters registry, which keeps an id map, the
 * key-indexed clusterArray and an importance-ordered TreeMap in step. Loads clone the cluster from
 * the database session and swap it in through replaceCluster, while the collector releases the
 * least important clusters when the cached size passes the budget. Purges, seeds kept by id,
 * remembered load failures and a per-key immutability mark with a lock-free reclassification
 * bitmap sit on top. Structural changes run under the table's monitor; immutability marks use a
 * VarHandle and are read without locking.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TLongByteHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.daldaren.db.ClusterCreator;
import org.daldaren.db.Database;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.ClusterLoadFailedException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterBase;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.IClusterTable;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.query.QueryLoadCounters;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryRelianceStats;
import org.daldaren.db.procore.cluster.ClusterBig;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.procore.cluster.ClusterSmall;
import org.daldaren.db.procore.cluster.ClusterTraits;
import org.daldaren.db.service.ClusterCollectorPolicy;
import org.daldaren.db.service.ClusterSetsSupport;
import org.daldaren.db.service.ClusterUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structural state (the Clusters maps, seeds, databaseIds, failedLoads, newResourceClusterId) is
 * changed under this instance's monitor, and the collector locks ClusterTable.this as well.
 * clusterArray, immutables and virtuals are also read without the lock by the key-based lookups.
 */
public final class ClusterTable implements IClusterTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterTable.class);

    /**
     * When true, each structural change ends in validateSize, which sums the cached sizes of all
     * slots and compares the total with sizeInBytes and the importance map with the id map,
     * printing to standard output.
     */
    static volatile boolean validateSize = false;

    /**
     * Counts the validations in which the size was clean both before and after the walk, so that
     * the comparison of cached and summed size meant something.
     */
    static final AtomicLong VALIDATIONS_COMPARED = new AtomicLong();

    /**
     * Immutability marks per cluster key. DONTKNOW is 0, the default of a fresh byte array. The
     * IMMUTABLES_ values are seeds given from outside the cluster, and the CLUSTER_ values were
     * learned from a loaded cluster. isImmutableClusterKey never replaces a CLUSTER_ mark, but
     * markImmutable and takeOver overwrite any mark.
     */
    private static final byte
            IMMUTABLES_DONTKNOW = 0, IMMUTABLES_FALSE = 1, IMMUTABLES_TRUE = 2,
            CLUSTER_FALSE = 3, CLUSTER_TRUE = 4;

    /**
     * Gives atomic getVolatile, getAndSet and compareAndSet on single elements of the immutables
     * byte array, which plain array access does not provide.
     */
    private static final VarHandle
            IMMUTABLES = MethodHandles.arrayElementVarHandle(byte[].class);

	// Defaults to 128MB. May be reset at any time.
	static final String BUDGET_PROPERTY = "org.daldaren.db.cluster.maximumBytes";
	static final long DEFAULT_MAXIMUM_BYTES = 128L * 0x100000L;

	private static final AtomicBoolean POLICY_LOGGED = new AtomicBoolean();

    volatile long maximumBytes = DEFAULT_MAXIMUM_BYTES;
    /**
     * The level that collection without dynamic allocation aims for: 80% of the budget. With the
     * default of 134217728 bytes the limit is 107374182, so a collect at 130 MiB (136314880 bytes)
     * asks to release 28940698 bytes.
     */
    volatile long limit = (long) (0.8 * this.maximumBytes);

    /** The maximum size of the cluster table as configured by the platform property {@code
     *  org.daldaren.db.cluster.maximumBytes}; 0 if unconfigured. */
    static long configuredBudget() {
        // Long.getLong yields the default 0 when the property is unset or cannot be parsed, and a
        // negative value is clamped to 0, so the constructor treats both as unconfigured.
        return Math.max(0L, Long.getLong(BUDGET_PROPERTY, 0));
    }

    /**
     * Keeps limit at 80% of the new budget. Every change to maximumBytes in this class goes
     * through here.
     */
    void setBudget(long bytes) {
        this.maximumBytes = bytes;
        this.limit = (long) (0.8 * bytes);
    }

    /** Whether the budget came from the platform property. */
    private final boolean budgetFromProperty;

    /**
     * Hands out cluster importances. It starts at 1 because removeImportance treats an importance
     * of 0 as never registered.
     */
    private final AtomicLong timeCounter = new AtomicLong(1L);

    // May be null when testing
    private final SessionImplSocket sessionImpl;

    /**
     * Write-only clusters that makeCluster created. removeWriteOnlyClusters turns each one back
     * into an unloaded proxy and empties the list.
     */
    private final ArrayList<ClusterI> writeOnlyClusters = new ArrayList<>();
    /**
     * Keys recorded by writeOnlyInvalidate. removeWriteOnlyClusters drops their importance,
     * replaces them with fresh proxies and clears the set.
     */
    private final TIntHashSet writeOnlyInvalidates = new TIntHashSet();

    /**
     * The number of cluster keys. clusterArray, immutables and virtuals are all indexed by cluster
     * key, and key 0 is never handed out because nextIndex starts at 1.
     */
    private static final int ARRAY_SIZE = ClusterTraits.getClusterArraySize();

    private final ClusterImpl[] clusterArray = new ClusterImpl[ARRAY_SIZE];
    private final byte[] immutables = new byte[ARRAY_SIZE];
    private final boolean[] virtuals = new boolean[ARRAY_SIZE];

    /**
     * Seeds for cluster ids that have no table entry yet: 1 for a seeded immutable TRUE, 0 for
     * FALSE. takeSeed moves a seed onto the key when a proxy is made. makeCluster, purged and a
     * missing-cluster finding drop it.
     */
    private final TLongByteHashMap
            seeds = new TLongByteHashMap();

    // One bit per cluster key whose immutability changed since the last drain.
    private final AtomicLongArray reclassifyBits = new AtomicLongArray((ARRAY_SIZE + 0x3F) >>> 6);

    // Two-level: a summary bit per 64 words of reclassifyBits, so that a drain skips empty words.
    private final AtomicLongArray reclassifySummary = new AtomicLongArray((((ARRAY_SIZE + 0x3F) >>> 6) + 0x3F) >>> 6);

    /**
     * A cheap flag polled by reclassifyPending. reclassify sets it after setting a new bit, and a
     * drain clears it at its start and sets it again when it fills its buffer.
     */
    private volatile int reclassifyAny;
    /**
     * Null until the first databaseHas lists the database's clusters. From then on it holds every
     * listed id plus every id made in this session.
     */
    private TLongSet databaseIds;
    /**
     * Ids made by makeCluster before the listing exists. They are merged into databaseIds when the
     * listing is installed, so fresh ids still count as present.
     */
    private final TLongHashSet madeInSession = new TLongHashSet();

    /**
     * Serializes drains apart from the table's monitor, so a drain never waits on loads or
     * lookups.
     */
    private final Object drainLock = new Object();
    /**
     * The word being drained and its bits not yet handed out. They persist across calls, so a
     * drain that filled its buffer resumes at the next key rather than losing the rest of the
     * word.
     */
    private int drainWord = -1;
    private long drainBits;

    private ClusterCollectorPolicy collectorPolicy;
    /**
     * Starts dirty, so the first getSizeInBytes walks every cluster. While dirty, replaceCluster,
     * release and takeOver skip their incremental adjustments, because the next walk recounts
     * everything.
     */
    private volatile boolean dirtySizeInBytes = true;
    private final AtomicLong sizeInBytes = new AtomicLong();

    private final Clusters clusters;
    /**
     * Once set, databaseHas answers null for every id it cannot answer from memory, and no listing
     * is attempted again.
     */
    private volatile boolean listingFailed;

    /**
     * Reused for every full size walk. It is touched only inside the synchronized getSizeInBytes.
     */
    private SizeProcedure sizeProcedure = new SizeProcedure();
    private ClusterCollectorSupport collectorSupport = new ClusterCollectorSupportImpl(this);
    ClusterCollectorImpl collector = new ClusterCollectorImpl(collectorSupport);
    /**
     * Id of the cluster that takes new resources, or -1 for none. clusterDoesNotExist, purged and
     * flushCluster reset it so the next new resource starts a fresh cluster.
     */
    private long newResourceClusterId = -1;

    /**
     * A new-resource cluster holding this many resources or more is considered full, and
     * getNewResourceCluster moves on to a fresh id.
     */
    public static final int CLUSTER_FILL_SIZE = ClusterTraitsBase.getMaxNumberOfResources() ;

    /**
     * Incremented on each lookup of a loaded cluster by resource key. Every 4096th such lookup
     * refreshes that cluster's importance.
     */
    int counter = 0;

    static long loadTime = 0;

    TLongIntHashMap clusterLoadHistogram = new TLongIntHashMap();

    int clusterLoadCounter = 0;

    Map<Long, ClusterImpl> prefetch = new HashMap<Long, ClusterImpl>();

    private static int loads = 0;

	// A failed load is retried only after this much time.
	static final long LOAD_RETRY_DELAY_MS = Math.max(0L,
			Long.getLong("org.daldaren.db.cluster.loadRetryDelayMillis", 1000L));
	/**
	 * With the default of 1000 ms, a load that failed is answered with the same failure for the
	 * next second. A property value of 0 or less turns remembering off, because rememberFailedLoad
	 * requires a positive delay.
	 */
	private static final long LOAD_RETRY_DELAY_NS = TimeUnit.MILLISECONDS.toNanos(LOAD_RETRY_DELAY_MS);

	/**
	 * Cluster id to the last failed load. It is read and written from synchronized methods, and
	 * entries go away on a successful load, on a purge, or by being overwritten.
	 */
	private final TLongObjectHashMap<FailedLoad> failedLoads = new TLongObjectHashMap<>();

	/** Clusters whose load failure has already been logged at ERROR. */
	private final Set<Long> loadFailuresLogged = ConcurrentHashMap.newKeySet();

	/**
	 * The first failure for an id is logged at ERROR and later ones at DEBUG, until loaded()
	 * removes the id after a successful load.
	 */
	private void logLoadFailure(long clusterId, String message, Throwable t) {
		if (loadFailuresLogged.add(clusterId))
			LOGGER.error(message + " (later failures to load this cluster are logged at DEBUG)", t);
		else
			LOGGER.debug(message, t);
	}

	/** Logs a failed load, unless the cluster does not exist. */
	private void logTryLoadFailure(long clusterId, Throwable t) {
		// A cluster that the database does not have is an expected answer, so it is not logged as
		// a failure.
		if (!doesNotExist(t))
			logLoadFailure(clusterId, "Load cluster failed: " + clusters.makeClusterUID(clusterId), t);
	}

	/** Forgets the logged and remembered load failures of a cluster. */
	private void loaded(long clusterId) {
		// The isEmpty checks skip hashing on the usual path, where nothing has failed.
		if (!loadFailuresLogged.isEmpty())
			loadFailuresLogged.remove(clusterId);
		if (!failedLoads.isEmpty())
			failedLoads.remove(clusterId);
	}

    ClusterUID makeClusterUID(long clusterId) {
        return clusters.makeClusterUID(clusterId);
    }

    public ClusterUID getClusterUIDByResourceKey(int resourceKey) throws DatabaseException {
        // The key must have an entry: a slot emptied by a purge or by removeProxy holds null.
        int clusterKey = ClusterTraits.getClusterKeyFromResourceKey(resourceKey);
        return clusterArray[clusterKey].clusterUID;
    }

    ClusterTable(SessionImplSocket sessionImpl, File folderPath) {
        this.sessionImpl = sessionImpl;
        clusters = new Clusters();

        // A configured budget is applied at once, and it also disables dynamic allocation in the
        // collector.
        long budget = configuredBudget();
        this.budgetFromProperty = budget > 0;
        if (budgetFromProperty) setBudget(budget);

        // The recompute callback holds the table only weakly, so registering it does not keep a
        // disposed table reachable. After collection it answers -1.
        WeakReference<ClusterTable> self = new WeakReference<>(this);
        if (sessionImpl != null)
            QueryLoadCounters.residentRecompute(() -> {
                ClusterTable t = self.get();
                if (t == null) return -1L;
                // The lock matches getSizeInBytes. Marking the size dirty forces a full walk
                // instead of returning the cached total.
                synchronized (t) {
                    t.setDirtySizeInBytes(true);
                    return t.getSizeInBytes();
                }
            });
    }

    /**
     * It is not allowed to use this ClusterTable after having
     * disposed it.
     */
    void dispose() {
        // Clears only the id map and the importance map. clusterArray, immutables, seeds and the
        // purge records keep their contents.
        clusters.clear();
    }

    public void setCollectorPolicy(ClusterCollectorPolicy policy) {
        this.collectorPolicy = policy;
    }

   /**
    * Sets the budget to a share of the maximum heap, clamped to between 5% and 50%. For example, a
    * 4096 MiB heap and 0.3 give a budget of about 1229 MiB and a limit of about 983 MiB.
    */
   private void setAllocateSize(double percentage) {

        // Set maximum heap usage to between 5 percent and 50 percent.
        percentage = Math.max(percentage, 0.05);
        percentage = Math.min(percentage, 0.50);

        setBudget((long)Math.floor(percentage * Runtime.getRuntime().maxMemory()));
    }

    /**
     * Estimates which share of the heap the clusters may use so that about 20% stays free. For
     * example, with max 1000 MB, total 600 and free 200, realFree is 600 and inUseTotal is 400;
     * with clusters at 100, other use is 300, or 30%, so the estimate is 1 − 0.3 − 0.2 = 0.5,
     * which is the cap.
     */
    private double estimateProperAllocation(ClusterCollectorSupport support) {
        long max = Runtime.getRuntime().maxMemory();
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();

        // Heap not yet committed (max − total) plus the free part of the committed heap.
        long realFree = max - total + free;

        long current = support.getCurrentSize();

        long inUseTotal = max - realFree;
        long inUseOther = inUseTotal - current;
        double otherUsePercentage = ((double)inUseOther) / max;

        double aimFree = 0.2;

        double estimate = 1.0 - otherUsePercentage - aimFree;
        estimate = Math.min(estimate, 0.50);
        estimate = Math.max(estimate, 0.05);

        return estimate;
    }

    void checkCollect() {
        // Runs before a cluster is made or replaced, so the table may shrink before it grows.
        collector.collect();
    }

    /**
     * Returns null when the id has no entry. Otherwise the result is either a loaded cluster or an
     * unloaded proxy.
     */
    synchronized ClusterImpl getClusterByClusterId( long clusterId ) {
        return clusters.getClusterByClusterId(clusterId);
    }

    /**
     * Reads the slot without the lock. It may be null for a purged or removed key, and it may be
     * an unloaded proxy.
     */
    ClusterBase getClusterByClusterKey( int clusterKey ) {
        return clusterArray[clusterKey];
    }

    synchronized ClusterImpl makeProxy(ClusterUID clusterUID, long clusterId) {
    	// A proxy's id is always the second half of its UID, so a mismatched pair is refused.
    	if (clusterUID.second!=clusterId) throw new RuntimeDatabaseException("Illegal id for cluster="+clusterUID+" id="+clusterId);
        return clusters.makeProxy(clusterUID);
    }

    /**
     * Registers a cluster for an id the database has just handed out, taking over any proxy that
     * already holds the id's key. Write-only clusters are kept out of the importance map, the size
     * and the collector, and removeWriteOnlyClusters later turns them back into proxies.
     */
    synchronized ClusterImpl makeCluster(long clusterId, boolean writeOnly) {
        checkCollect();
        // A purged id must stay purged. The database handing it out again is treated as a
        // corrupted state.
        if (clusters.purged.containsKey(clusterId)) throw new RuntimeDatabaseException(
        		"The database gave out cluster " + makeClusterUID(clusterId) + " again, which a purge dropped");
        dropSeedOfFreshId(clusterId);
        // Records the id as present in the database, so that inDatabase answers true for it
        // whether or not the listing has happened yet.
        if (databaseIds != null) databaseIds.add(clusterId); else madeInSession.add(clusterId);
        ClusterImpl proxy = clusters.getClusterByClusterId(clusterId);
        ClusterUID clusterUID = ClusterUID.make(0, clusterId);
        // Reusing the proxy's key keeps resource keys already formed from that key valid.
        // Otherwise the cluster gets a new key.
        int clusterKey = proxy != null ? takeOver(proxy) : clusters.nextIndex();
        if (writeOnly) {
            proxy = new ClusterWriteOnly(clusterUID, clusterKey, sessionImpl);
            writeOnlyClusters.add(proxy);
            return clusters.create(proxy);
        }
        else {
            // The cluster is built through the session's clusterTranslator, then registered by id
            // and key, given an importance entry and reported to the collector policy.
            ClusterImpl cluster = ClusterImpl.make(clusterUID, clusterKey, sessionImpl.clusterTranslator );
            clusters.create(cluster);
            if(!cluster.isLoaded())
                LOGGER.error("",new Exception("Bug in ClusterTable.makeCluster(long, boolean), cluster not loaded"));
            clusters.registerImportance(cluster);
            if(validateSize) validateSize("makeCluster");
            if(collectorPolicy != null) collectorPolicy.added(cluster);
            return cluster;
        }
    }

    /** The database has now given out this cluster's id, while a proxy stood in for the cluster:
     *  the new cluster takes over the proxy's key. Only an unchanged proxy that is not loaded, or
     *  loaded empty, may be taken over. */
    private int takeOver(ClusterImpl stale) {
        // A proxy with pending changes, a write-only entry, or a loaded non-empty cluster would
        // lose data if it were replaced, so the table is declared corrupted instead.
        if (stale.isWriteOnly() || stale.cc != null || (stale.isLoaded() && !stale.isEmpty()))
            throw new RuntimeDatabaseException("ClusterTable corrupted: the table has cluster "
            		+ stale.clusterUID + " before the database gave out its id: " + stale);
        LOGGER.warn("Cluster " + stale.clusterUID + " had a proxy before the database gave out its id"
            + (stale.isLoaded() ? ", which a read found missing" : "")
            + ": the new cluster takes over its key " + stale.clusterKey);
        // The proxy's importance entry, its collector registration, its share of the cached size
        // and its remembered load failures all leave with it.
        clusters.removeImportance(stale);
        if(collectorPolicy != null) collectorPolicy.removed(stale);
        if (!dirtySizeInBytes) adjustCachedSize(-stale.getCachedSize(), stale);
        loaded(stale.clusterId);
        // What was known about the key's immutability belonged to the proxy.
        byte previous = (byte) IMMUTABLES.getAndSet(immutables, stale.clusterKey, IMMUTABLES_DONTKNOW);
        if (previous == IMMUTABLES_TRUE || previous == CLUSTER_TRUE)
            QueryRelianceStats.TableEvent.TAKEOVER_REFUTED.inc();
        // Passes contradicting as false: a takeover is not evidence that a seed was wrong.
        immutabilityChanged(stale.clusterKey, previous, IMMUTABLES_DONTKNOW, false);
        return stale.clusterKey;
    }

    /** A query seeded this cluster by id before the table had met the id: the seed moves to the
     *  cluster's key. */
    private void takeSeed(long clusterId, int clusterKey) {
        // A stored byte of 1 means a TRUE seed. The query processor is told the new key, and the
        // TRUE is applied only if the key's mark is still DONTKNOW, so a mark already known wins.
        if (seeds.isEmpty() || !seeds.containsKey(clusterId)) return;
        boolean immutableTrue = seeds.remove(clusterId) != 0;
        QueryProcessor p = sessionImpl != null ? sessionImpl.queryProvider2 : null;
        if (p != null) p.seedArrived(clusterKey, clusterId);
        if (immutableTrue) casImmutable(clusterKey, IMMUTABLES_DONTKNOW, IMMUTABLES_TRUE);
    }

    /**
     * An id the database hands out as new cannot carry a seed about an older cluster, so the seed
     * is dropped, and the query processor is told the seed arrived with key 0.
     */
    private void dropSeedOfFreshId(long clusterId) {
        if (seeds.isEmpty() || !seeds.containsKey(clusterId)) return;
        seeds.remove(clusterId);
        QueryRelianceStats.TableEvent.SEED_AT_MAKE_CLUSTER.inc();
        LOGGER.warn("Cluster " + makeClusterUID(clusterId) + " was seeded from the query INDEX, and the"
            + " database gave its id out as a new cluster: the seed is dropped");
        QueryProcessor p = sessionImpl != null ? sessionImpl.queryProvider2 : null;
        if (p != null) p.seedArrived(0, clusterId);
    }

    /** The database reported this cluster missing: a seeded immutability is refuted. Only from
     *  IMMUTABLES_TRUE: what the table knows from a load survives. */
    private void seedMissingAtLoad(int clusterKey) {
        // Key 0 or a negative key stands for no table entry, so there is nothing to refute.
        if (clusterKey <= 0) return;
        try {
            // The compare-and-set fails for every other mark: DONTKNOW, a FALSE, or a CLUSTER_
            // mark learned from a load.
            if (IMMUTABLES.compareAndSet(immutables, clusterKey, IMMUTABLES_TRUE, IMMUTABLES_FALSE)) {
                immutabilityChanged(clusterKey, IMMUTABLES_TRUE, IMMUTABLES_FALSE, false);
                QueryRelianceStats.TableEvent.SEED_MISSING_AT_LOAD.inc();
            }
        } catch (RuntimeException e) {
            LOGGER.error("Refuting the seed of a missing cluster failed", e);
        }
    }

    /**
     * Returns 0 when the id has no seed or already has an entry. Otherwise it makes a proxy, which
     * moves the seed onto the new key, or, when the database is known not to have the id, spends
     * the seed and throws ClusterDoesNotExistException.
     */
    int seededKeyNoLoad( long clusterId ) throws ClusterDoesNotExistException {
        synchronized (this) {
            if (seeds.isEmpty() || !seeds.containsKey(clusterId)) return 0;
            if (clusters.getClusterByClusterId(clusterId) != null) return 0;
        }
        // Unless the database is known not to have the cluster, a proxy stands in for it.
        Boolean listed = databaseHas(clusterId);
        // Null means the answer is unknown because the listing failed. That is treated like
        // present, so a proxy is made.
        if (listed==null||listed) {
            synchronized (this) {
                ClusterImpl proxy = getClusterOrMakeProxyUnlessPurged(clusterId);
                if (proxy != null) return proxy.clusterKey;
            }
        }
        // Another thread may have made an entry for the id while the lock was released, and that
        // entry is used.
        synchronized (this) {
            ClusterImpl raced = clusters.getClusterByClusterId(clusterId);
            if (raced != null) return raced.clusterKey;
            // A seed on a missing id is spent.
            if (!seeds.isEmpty() && seeds.containsKey(clusterId)) {
                seeds.remove(clusterId);
                QueryRelianceStats.TableEvent.SEED_MISSING_AT_LOAD.inc();
                QueryProcessor p = sessionImpl != null ? sessionImpl.queryProvider2 : null;
                if (p != null) p.seedArrived(0, clusterId);
            }
        }
        // A purged id gets the purge-specific message. Any other missing id first goes through
        // clusterDoesNotExist so that new resources stop going into it.
        if (clusters.purged.containsKey(clusterId))
            throw purgedCluster(clusterId);
        clusterDoesNotExist(clusterId);
        throw new ClusterDoesNotExistException(
            "Asked a cluster which does not exist: " + ClusterUID.make(0, clusterId));
    }

    synchronized int clusterKeyIfPresent(long clusterId) {
        ClusterImpl cluster = clusters.getClusterByClusterId(clusterId);
        return cluster != null ? cluster.clusterKey : 0;
    }

    /**
     * Returns false when the id is not positive or already has an entry, in which case the caller
     * should use the entry's key. Returns true when the seed is kept, and also for a purged id,
     * which keeps nothing. For example, seedById(id, true) followed by seedById(id, false) still
     * leaves 1.
     */
    synchronized boolean seedById(long clusterId, boolean immutableTrue) {
        if (clusterId <= 0 || clusters.getClusterByClusterId(clusterId) != null) return false;
        if (clusters.purged.containsKey(clusterId)) return true;
        if (immutableTrue || !seeds.containsKey(clusterId)) // FALSE never overrides a seed already kept
            seeds.put(clusterId, immutableTrue ? (byte) 1 : (byte) 0);
        return true;
    }

    /** Whether the database has this cluster; its clusters are listed lazily, when something first
     *  asks. False also when the listing failed. */
    boolean inDatabase(long clusterId) {
        Boolean listed = databaseHas(clusterId);
        return listed != null && listed;
    }

    /**
     * Answers TRUE or FALSE, or null when the listing failed. The purge records, databaseIds and
     * madeInSession are checked under the lock; the listing itself runs outside the lock and is
     * then merged under it.
     */
    private Boolean databaseHas(long clusterId) {
        synchronized (this) {
            if (clusters.purged.containsKey(clusterId)) return Boolean.FALSE;
            if (databaseIds != null) return databaseIds.contains(clusterId);
            if (madeInSession.contains(clusterId)) return Boolean.TRUE;
        }
        if (listingFailed) return null; // already reported at WARN
        TLongHashSet ids;
        try {
            long t = System.nanoTime();
            // One listing fetches every cluster id in the database. Only the second half of each
            // UID is kept, since ids are matched on that alone.
            ClusterUID[] listed = sessionImpl.graphSession.listClusters();
            ids = new TLongHashSet(listed.length * 2);
            for (ClusterUID uid : listed) ids.add(uid.second);
            QueryRelianceStats.TableEvent.DB_LISTING_CLUSTERS.add(listed.length);
            QueryRelianceStats.TableEvent.DB_LISTING_MS.add((System.nanoTime() - t) / 1_000_000);
        } catch (Exception e) {
            // A failed listing is not retried in this session.
            listingFailed = true;
            LOGGER.warn("Could not list the database's clusters: this session's query files"
                + " are refused", e);
            return null;
        }
        synchronized (this) {
            // If another thread installed its listing first, this one is discarded and the
            // installed set answers.
            if (databaseIds == null) {
                ids.addAll(madeInSession);
                madeInSession.clear();
                databaseIds = ids;
            }
            // A purge may have arrived while the listing ran, so purged ids are excluded again
            // here.
            return !clusters.purged.containsKey(clusterId) && databaseIds.contains(clusterId);
        }
    }

    synchronized int madeInSessionSize() { return madeInSession.size(); }

    synchronized int seedsKept() { return seeds.size(); }

    /**
     * Swaps a freshly loaded cluster into its key's slot. When the displaced entry is an unloaded
     * proxy with pending changes, the change set, its foreign lookup and its change record move to
     * the new cluster. The importance entry and the collector registration move to the new
     * cluster.
     */
    synchronized void replaceCluster( ClusterI replacement ) {
        ClusterImpl cluster = (ClusterImpl)replacement;
        checkCollect();
        int clusterKey = cluster.getClusterKey();
        ClusterImpl existing = clusterArray[clusterKey];
        // The virtual flag is per key and survives the swap. It is only ever set here, never
        // cleared.
        if(existing.hasVirtual()) markVirtual(clusterKey);
        if(existing.cc != null) {
            if(existing.isLoaded())
                new Exception("Trying to replace cluster with pending changes "+existing.getClusterUID()).printStackTrace();
            else {
                cluster.cc = existing.cc;
                cluster.cc.adopt(cluster);
                cluster.foreignLookup = existing.foreignLookup;
                cluster.change = existing.change;
            }
        }
        // The old importance entry must go before the new one is registered, because
        // registerImportance refuses an importance that is already present.
        clusters.removeImportance(existing);
        if(collectorPolicy != null) collectorPolicy.removed(existing);
        clusters.replace(cluster);
        if(!cluster.isLoaded())
            LOGGER.error("",new Exception("Bug in ClusterTable.replaceCluster(ClusterI), cluster not loaded"));
        clusters.registerImportance(cluster);
        if(collectorPolicy != null) collectorPolicy.added(cluster);
        // Skipped while the size is dirty, because the next getSizeInBytes walk recounts
        // everything. Re-replacing the same instance subtracts nothing.
        if(!dirtySizeInBytes) {
            if(existing != cluster) adjustCachedSize(-existing.getCachedSize(), existing);
            // refreshes the new cluster's cached size
            cluster.getCachedSize();
        }
        if (validateSize) validateSize("replaceCluster");
    }

    synchronized void release(ClusterCollectorPolicy.CollectorCluster cluster) {
        release(cluster.getClusterId());
    }

    /**
     * Only a loaded, non-empty cluster loses its importance entry and is turned back into an
     * unloaded proxy, reported to the policy and subtracted from the size; an unloaded proxy or an
     * empty cluster stays as it is, with its entry.
     */
    synchronized void release(long clusterId) {
        ClusterImpl clusterImpl = clusters.getClusterByClusterId(clusterId);
        if ( clusterImpl == null ) return;
        if ( !clusterImpl.isLoaded() || clusterImpl.isEmpty() ) {
            return;
        }
        clusters.removeImportance(clusterImpl);
        clusters.freeProxy(clusterImpl);
        if ( collectorPolicy != null ) {
            collectorPolicy.removed( clusterImpl );
        }
        // During a write, the released cluster's pending changes are flushed to its stream first.
        if ( sessionImpl.writeState != null ) sessionImpl.clusterStream.flush(clusterImpl.clusterUID);
        // Stays 0 while the size is dirty, so the counters then see a release of 0 bytes.
        long released = 0;
        if(!dirtySizeInBytes) {
            released = clusterImpl.getCachedSize();
            adjustCachedSize(-released, clusterImpl);
        }
        QueryLoadCounters.clusterReleased(released);
        if (validateSize) validateSize("release");
    }

    synchronized void compact(long id) {
        ClusterI impl = clusters.getClusterByClusterId(id);
        if(impl != null) impl.compact();
    }

    void updateSize() {}

    double getLoadProbability() { return 1; }

    /**
     * While the size is dirty, it clears the flag first, then walks every entry with
     * sizeProcedure, which counts only loaded non-empty clusters. It publishes the total and the
     * time spent in the walk to QueryLoadCounters.
     */
    synchronized long getSizeInBytes() {
        if(dirtySizeInBytes) {
            long start = System.nanoTime();
            setDirtySizeInBytes( false );
            sizeProcedure.clear();
            clusters.forEachValue( sizeProcedure );
            sizeInBytes.set(sizeProcedure.result);
            QueryLoadCounters.resident(sizeProcedure.result);
            // The cost of walking everything resident is recorded.
            QueryLoadCounters.residentWalk(System.nanoTime() - start);
        }
        return sizeInBytes.get();
    }

    /** True while the cached size is known and below the budget (lock-free). */
    private boolean belowBudget() {
        // Lock-free, so that collect() can return early without taking the monitor. A dirty size
        // counts as not below the budget.
        return !dirtySizeInBytes && sizeInBytes.get() < maximumBytes;
    }

    public void setDirtySizeInBytes(boolean b) {
        this.dirtySizeInBytes = b;
    }

    /**
     * A snapshot of the loaded, non-empty clusters with the importance each one has now.
     */
    synchronized ClusterControlImpl.ClusterStateImpl getState() {
        final ClusterControlImpl.ClusterStateImpl result = new ClusterControlImpl.ClusterStateImpl();
        clusters.forEachEntry(new TLongObjectProcedure<ClusterImpl>() {

            @Override
            public boolean execute(long clusterId, ClusterImpl cluster) {
                if ( cluster == null ) return true;
                if ( !cluster.isLoaded() || cluster.isEmpty() ) {
                    return true;
                }
                result.ids.add(new ImportanceEntry(cluster));
                return true;
            }

        });
        return result;
    }

    /**
     * Releases every cluster that is resident now but was not in the saved snapshot. Clusters that
     * were in the snapshot and have since been released are not loaded again.
     */
    void restoreState(ClusterControlImpl.ClusterStateImpl state) {
        TLongHashSet saved = new TLongHashSet(state.ids.size());
        for ( ClusterCollectorPolicy.CollectorCluster id : state.ids) saved.add(id.getClusterId());
        ClusterControlImpl.ClusterStateImpl current = getState();
        for ( ClusterCollectorPolicy.CollectorCluster id : current.ids) {
            if(!saved.contains(id.getClusterId()))
                collectorSupport.release(id);
        }
    }

    void gc() {
        collector.collect();
    }

    ClusterImpl getNewResourceCluster(ClusterSupport cs, GraphSession graphSession, boolean writeOnly) throws DatabaseException {
    	return getNewResourceCluster(cs, graphSession, writeOnly, cluster -> false);
    }

    /**
     * Reuses the current new-resource cluster until it holds CLUSTER_FILL_SIZE resources or the
     * refused predicate rejects it, then asks the graph session for a fresh id. The result is
     * always loaded, and a load failure surfaces as RuntimeDatabaseException.
     */
    ClusterImpl getNewResourceCluster(ClusterSupport cs, GraphSession graphSession, boolean writeOnly, Predicate<ClusterImpl> refused) throws DatabaseException {
        ClusterImpl result = null;
        // -1 means no new-resource cluster has been chosen yet, or the last one was reset.
        if (-1 == newResourceClusterId) {
            newResourceClusterId = graphSession.newClusterId();
            result = makeCluster(newResourceClusterId, writeOnly);
        }
        else {
            // The current id must still have an entry. Otherwise this throws
            // IllegalArgumentException.
            ClusterImpl cluster = getClusterByClusterIdOrThrow(newResourceClusterId);
            if ( cluster.getNumberOfResources(cs) >= CLUSTER_FILL_SIZE || refused.test(cluster)) {
                newResourceClusterId = graphSession.newClusterId();
                cluster = makeCluster(newResourceClusterId, writeOnly);
            }
            result = cluster;
        }
        return ensureLoaded(result);
    }

    void flushCluster(GraphSession graphSession) {
        // Forgets the current new-resource cluster, so the next new resource starts a fresh
        // cluster id.
        newResourceClusterId = -1;
    }

	/** The database does not have this cluster: its seed is refuted, and new resources stop
	 *  going into it, whether as the new resource cluster or as the active cluster of a set. */
	synchronized void clusterDoesNotExist(long clusterId) {
        // A proxy's seeded TRUE is refuted; what a load learned is kept.
        ClusterImpl proxy = clusters.getClusterByClusterId(clusterId);
        if (proxy != null) seedMissingAtLoad(proxy.clusterKey);
        boolean newResources = newResourceClusterId == clusterId;
        if (newResources) newResourceClusterId = -1;
        // A cluster set whose active cluster is the missing one starts a new cluster.
        Long clusterSet = null;
        try {
            ClusterSetsSupport clusterSets = sessionImpl.clusterSetsSupport;
            Long set = clusterSets.getSet(clusterId);
            // Only the set whose active cluster is this id is reset. Setting the active cluster to
            // -1 makes the set start a new cluster.
            if (set != null && Long.valueOf(clusterId).equals(clusterSets.get(set))) {
                clusterSets.setActiveCluster(set, -1);
                clusterSet = set;
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Could not check the cluster sets for missing cluster " + clusterId, e);
        }
        if (newResources || clusterSet != null)
            LOGGER.warn("Cluster " + clusterId + " does not exist in the database, but new resources were going"
                + " into it" + (clusterSet != null ? " as the active cluster of cluster set " + clusterSet : "")
                + ". The next new resource starts a new cluster.");
    }

    /**
     * Only records the key. The cluster is replaced later, by removeWriteOnlyClusters.
     */
    void writeOnlyInvalidate(ClusterI impl) {
        writeOnlyInvalidates.add(impl.getClusterKey());
    }

    /**
     * Every write-only cluster becomes an unloaded proxy again. A list entry that is not a
     * ClusterImpl means the table is corrupted.
     */
    synchronized void removeWriteOnlyClusters() {
        for (ClusterI proxy : writeOnlyClusters) {
            if (!(proxy instanceof ClusterImpl)) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            clusters.freeProxy((ClusterImpl)proxy);
        }
        writeOnlyClusters.clear();

        writeOnlyInvalidates.forEach(new TIntProcedure() {

            @Override
            public boolean execute(int clusterKey) {
                // Invalidated keys also lose their importance entry before they are freed into a
                // fresh proxy.
                ClusterImpl proxy = clusterArray[clusterKey];
                clusters.removeImportance(proxy);
                clusters.freeProxy(proxy);
                return true;
            }

        });

        writeOnlyInvalidates.clear();
    }

    public ClusterImpl getClusterByClusterUID(ClusterUID clusterUID) {
        synchronized (this) {
            return clusters.getClusterByClusterUID(clusterUID);
        }
    }

    public int getClusterKeyByClusterUIDOrMakeProxy(ClusterUID clusterUID) {
        return getClusterKeyByClusterUIDOrMakeProxy(0, clusterUID.second);
    }

    /**
     * Only id2 is used. A purged id gets a stable key from purgedKey, so resource keys can still
     * be formed for it without a proxy.
     */
    public int getClusterKeyByClusterUIDOrMakeProxy(long id1, long id2) {
        synchronized (this) {
            ClusterImpl clusterImpl = clusters.getClusterByClusterUID(id1, id2);
            if (clusterImpl != null) return clusterImpl.clusterKey;
            if (clusters.purged.containsKey(id2)) return clusters.purgedKey(id2);
            return clusters.makeProxy(id2).clusterKey;
        }
    }

    @Override
    public ClusterImpl getClusterByClusterUIDOrMakeProxy(ClusterUID clusterUID) {
        synchronized (this) {
           ClusterImpl clusterImpl = clusters.getClusterByClusterUID(clusterUID);
           // Unlike the key variant, a purged id is not special-cased here, so makeProxy throws
           // RuntimeDatabaseException for it.
           if(clusterImpl == null) clusterImpl = clusters.makeProxy(clusterUID);
           return clusterImpl;
        }
    }

    public ClusterImpl getClusterByClusterUIDOrMakeProxy(long id1, long id2) {
        synchronized (this) {
           ClusterImpl clusterImpl = clusters.getClusterByClusterUID(id1, id2);
           if(clusterImpl == null) clusterImpl = clusters.makeProxy(id2);
           return clusterImpl;
        }
    }

    /**
     * Returns null for a purged id that has no entry, instead of throwing.
     */
    public ClusterImpl getClusterOrMakeProxyUnlessPurged(long clusterId) {
        synchronized (this) {
            ClusterImpl clusterImpl = clusters.getClusterByClusterId(clusterId);
            if (clusterImpl == null && clusters.purged.containsKey(clusterId)) return null;
            if(clusterImpl == null) clusterImpl = clusters.makeProxy(clusterId);
            return clusterImpl;
        }
    }

    /** The cluster of this id, loaded: a proxy is made and loaded if needed. */
    ClusterImpl getLoadOrThrow(long clusterId) throws DatabaseException {
        // Returns a loaded entry as it is. Otherwise it uses the existing proxy's key or makes a
        // new proxy, then loads under the monitor. A purged id or a missing cluster throws
        // ClusterDoesNotExistException, and other failures are reported through lookupFailed
        // before they are rethrown.
        synchronized (this) {
            ClusterImpl proxy = clusters.getClusterByClusterId(clusterId);
            int clusterKey = 0;
            if (proxy != null) {
                if (proxy.isLoaded()) return proxy;
                clusterKey = proxy.getClusterKey();
            }
            if (proxy == null && clusters.purged.containsKey(clusterId)) {
                // A purged cluster does not exist.
                clusterDoesNotExist(clusterId);
                throw purgedCluster(clusterId);
            }
            try {
                // clusterKey is 0 only when no entry existed, because keys start at 1.
                if (clusterKey==0) { proxy = clusters.makeProxy(clusterId); clusterKey = proxy.getClusterKey(); }
                ClusterImpl ci = tryLoad(clusterId, clusterKey);
                if (ci==null) throw new ResourceNotFoundException(clusterId);
                return ci;
            }
            catch (ClusterDoesNotExistException t) {
                // The database does not have the cluster: its seed is refuted and its proxy dropped.
                seedMissingAtLoad(proxy.clusterKey);
                // The proxy made for a missing cluster is removed from both the id map and the
                // array, so its slot reads null afterwards.
                clusters.removeProxy(proxy);
                clusterDoesNotExist(clusterId);
                throw t;
            }
            catch (Throwable t) {
                // Any other failure may veto saving; see lookupFailed.
                lookupFailed(makeClusterUID(clusterId), t);
                throw t;
            }
        }
    }

    ClusterImpl getClusterByClusterIdOrThrow( long clusterId ) {
        synchronized (this) {
            ClusterImpl proxy = clusters.getClusterByClusterId(clusterId);
            if (proxy == null) throw new IllegalArgumentException(
                "Cluster id="+clusterId+" is not created.");
            return proxy;
        }
    }

    /**
     * Write-only clusters count as loaded. A cluster that does not exist gives null, while other
     * load failures propagate.
     */
    synchronized ClusterImpl getLoadedClusterByClusterIdOrNull(long clusterId) throws DatabaseException {
        ClusterImpl cluster = clusters.getClusterByClusterId(clusterId);
        if (cluster != null && (cluster.isLoaded() || cluster.isWriteOnly())) {
            return cluster;
        } else {
        	try {
        		return getLoadOrThrow(clusterId);
        	} catch (ClusterDoesNotExistException e) {
        		return null;
        	}
        }
    }

    /**
     * The cluster id is the UID's second half, and nothing is created.
     */
    long getClusterIdOrCreate(ClusterUID clusterUID) {
        return clusterUID.second;
    }

    final long getClusterIdByResourceKey( int resourceKey ) throws DatabaseException {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKey(resourceKey);
        if (ClusterTraitsBase.isVirtualClusterKey(clusterKey))
            throw new RuntimeException("Tried to get a persistent cluster for a virtual resource.");

        ClusterI c = clusterArray[clusterKey];
        if(c == null) throw new RuntimeException("No cluster for key " + resourceKey);

        return c.getClusterId();
    }

    /**
     * Logs instead of throwing. Returns 0 for a virtual key, and for a key with no entry unless
     * the key belongs to a purged cluster, in which case the purged id is returned.
     */
    final long getClusterIdByResourceKeyNoThrow( int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey);
        if (ClusterTraitsBase.isVirtualClusterKey(clusterKey)) {
            LOGGER.error("Tried to get a persistent cluster for a virtual resource. key=" + resourceKey);
            return 0;
        }

        ClusterI c = clusterArray[clusterKey];
        if(c == null) {
            long purgedId = purgedId(clusterKey); // 0 if not a purged key
            if (purgedId != 0) return purgedId;
            LOGGER.debug("No cluster for resource key {}, clusterKey {}", resourceKey, clusterKey, new Exception());
            return 0;
        }
        return c.getClusterId();
    }

    synchronized long purgedId( int clusterKey ) {
        // TIntLongHashMap.get returns its no-entry value, 0 by default, for a key that is not
        // purged.
        return clusters.purgedIds.isEmpty() ? 0L : clusters.purgedIds.get(clusterKey);
    }

    /**
     * For each changed UID whose cluster is loaded, non-virtual and a ClusterBig or ClusterSmall,
     * a fresh copy is cloned from the database and swapped in, and the query processor is told
     * which statements and values changed. If no write is running, a temporary write state then
     * propagates the changes through the query cache and fires the listeners.
     */
    void refresh(long csid, SessionImplSocket session, ClusterUID[] clusterUID) {
        synchronized (this) {
            // Pending client writes are flushed before the clusters are reloaded from the
            // database.
            session.flushCounter = 0;
            session.clusterStream.reallyFlush();
            ClientChangesImpl cs = new ClientChangesImpl(session);
            // The new ClientChangesImpl is installed only when the session has none, but it is
            // disposed in the finally block either way.
            if(session.clientChanges == null) session.clientChanges = cs;
            for(int i=0;i<clusterUID.length;i++) {
                try {
                    ClusterImpl oldCluster = clusters.getClusterByClusterUID(clusterUID[i]);
                    if(oldCluster == null) continue;
                    if(!oldCluster.isLoaded()) continue;
                    int clusterKey = oldCluster.getClusterKey();
                    if(ClusterTraitsBase.isVirtualClusterKey(clusterKey)) continue;
                    boolean big = oldCluster instanceof ClusterBig;
                    boolean small = oldCluster instanceof ClusterSmall;
                    // Only ClusterBig and ClusterSmall are re-cloned; other types stay as they
                    // are.
                    if(!big && !small) {
                        continue;
                    }

                    Database.Session dbSession = sessionImpl.graphSession.dbSession;
                    ClusterImpl newCluster = (ClusterImpl)dbSession.clone(clusterUID[i], new ClusterCreator() {

                        @Override
                        public <T> T create(ClusterUID uid, byte[] bytes, int[] ints, long[] longs) {
                            ClusterSupport support = sessionImpl.clusterTranslator;
                            try {
                                // The creator maps the UID to a key, making one if needed. On a
                                // DatabaseException it prints the trace and yields null, and that
                                // cluster is then skipped.
                                return (T)ClusterImpl.make(longs, ints, bytes, support, support.getClusterKeyByClusterUIDOrMake(uid));
                            } catch (DatabaseException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });

                    if(newCluster == null) continue;

                    clusters.removeImportance(oldCluster);
                    if(collectorPolicy != null) collectorPolicy.removed(oldCluster);
                    clusters.replace(newCluster);
                    if(!newCluster.isLoaded())
                        LOGGER.error("",new Exception("Bug in ClusterTable.refresh, cluster not loaded"));
                    clusters.registerImportance(newCluster);
                    if(collectorPolicy != null) collectorPolicy.added(newCluster);
                    sessionImpl.onClusterLoaded(newCluster, true);

                    // The old cluster and the new one's key are passed, so the resource keys
                    // rebuilt from the change record keep the same key.
                    refreshCluster(csid, session, oldCluster, clusterUID[i], newCluster.clusterId, clusterKey);
                } catch (Throwable t) {
                    LOGGER.error("Failed to load cluster in refresh.", t);
                }
            }
            if (validateSize) validateSize("refresh");
            QueryProcessor queryProcessor = session.getQueryProvider2();
            WriteGraphImpl writer = WriteGraphImpl.create(queryProcessor, session.writeSupport, null);
            SessionImplSocket.TaskHelper th = null;
            // When a write is already running, only the clusters are swapped here and no listeners
            // are fired from refresh.
            if ( session.writeState == null ) {
                th = new SessionImplSocket.TaskHelper("Refresh");
                WriteState<Object> refreshState = new WriteState<Object>(writer, th.writeTraits, th.sema, th.proc);
                session.writeState = refreshState;
                Throwable failure = null;
                try {
                    session.getQueryProvider2().propagateChangesInQueryCache(writer);
                    session.fireMetadataListeners(writer, cs);
                    session.getQueryProvider2().listening.fireListeners(writer);
                    session.fireReactionsToSynchronize(cs);
                    session.fireSessionVariableChange("writes");
                    session.printDiagnostics();
                }
                catch (Throwable t) {
                    failure = t;
                    throw t;
                }
                finally {
                    // The order is: report the failure, clear the borrowed write state, dispose
                    // the change set, then finish the state.
                    if ( failure != null ) refreshState.except(failure);
                    if(th != null) session.writeState = null;
                    cs.dispose();
                    refreshState.finish();
                }
            }
        }
    }

    /**
     * The change record holds parallel arrays: resource index i, predicate UID parts i and
     * predicate index i belong together. A predicate whose cluster has no entry in the table is
     * skipped. If the record cannot be fetched, the cluster is released so that it loads afresh
     * later.
     */
    final void refreshCluster(long csid, SessionImplSocket session, ClusterImpl cluster, ClusterUID clusterUID, long clusterId, int clusterKey) throws DatabaseException {
        QueryProcessor queryProcessor = session.getQueryProvider2();
        Database.Session.ClusterChanges cc;
        try {
            cc = session.graphSession.getClusterChanges(clusterUID, csid);
        } catch (Exception e) {
            LOGGER.error("Could not get cluster changes. cluster="+clusterUID, e);
            release(clusterId);
            return;
        }
        for(int i=0;i<cc.getResourceIndex().length;i++) {
            int resource = ClusterTraits.createResourceKey(clusterKey, cc.getResourceIndex()[i]);
            ClusterUID pClusterUID = new ClusterUID(cc.getPredicateFirst()[i], cc.getPredicateSecond()[i]);
            ClusterImpl pCluster = clusters.getClusterByClusterUID(pClusterUID);
            if(pCluster == null) continue;
            int pClusterKey = pCluster.getClusterKey();
            int predicate = ClusterTraits.createResourceKey(pClusterKey, cc.getPredicateIndex()[i]);
            queryProcessor.updateStatements(resource, predicate);
        }
        for(int i=0;i<cc.getValueIndex().length;i++) {
            int resource = ClusterTraits.createResourceKey(clusterKey, cc.getValueIndex()[i]);
            queryProcessor.updateValue(resource);
        }
    }

    /**
     * Gives a loaded cluster that is still in its slot a fresh timeCounter value, so it becomes
     * the newest in the importance map and the last candidate when the collector works in that
     * order. Write-only, unloaded or displaced clusters are left alone.
     */
    final synchronized void refreshImportance(ClusterImpl c) {
        if (c.isWriteOnly()) return;
        if (clusterArray[c.clusterKey] != c) return;
        if (!c.isLoaded()) return;

        clusters.removeImportance(c);
        if ( collectorPolicy != null)
            collectorPolicy.removed( c );
        long newImportance = timeCounter();
        c.setImportance(newImportance);

        if(!c.isLoaded())
            LOGGER.error("",new Exception("Bug in ClusterTable.refreshImportance(ClusterImpl), cluster not loaded"));
        clusters.registerImportance(c);
        if ( collectorPolicy != null )
            collectorPolicy.added( c );
        if (validateSize) validateSize("refreshImportance");
    }

    @Override
    public final <T extends ClusterI> T getClusterProxyByResourceKey( int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow( resourceKey );
        if (ClusterTraitsBase.isVirtualClusterKey(clusterKey))
            throw new RuntimeException("Tried to get a persistent cluster for a virtual resource.");

        ClusterI cluster = clusterArray[ clusterKey ];
        if(cluster == null)
            throw new RuntimeException("No proxy for existing cluster. Resource key = " + resourceKey);
        return (T) cluster;
    }

    /**
     * Loads through load2 under the monitor and wraps a DatabaseException in
     * RuntimeDatabaseException.
     */
    private <T extends ClusterI> T ensureLoaded(T c) {
        ClusterImpl cs = (ClusterImpl)c;
        try {
            ClusterI cluster = load2( cs.getClusterId(), cs.getClusterKey() );
            return (T) cluster;
        } catch (DatabaseException e) {
            LOGGER.debug("Could not load cluster "+cs.getClusterUID(), e);
            String msg = "Failed to load cluster "+cs.getClusterUID();
            throw new RuntimeDatabaseException(msg, e);
        }
    }

    // This may be called by a database writer thread, so must synchronize
    // on a global lock
    public final synchronized <T extends ClusterI>T getClusterByResourceKey( int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow( resourceKey );
        if (ClusterTraitsBase.isVirtualClusterKey(clusterKey))
            throw new RuntimeException("Tried to get a persistent cluster for a virtual resource.");

        ClusterI c = clusterArray[clusterKey];
        if(c == null) return null;
        if ( c.isLoaded() ) {
            // 0xfff masks the low 12 bits, so the importance is refreshed on every 4096th lookup
            // of a loaded cluster.
            if ( (counter++ & 0xfff) == 0 ) {
                refreshImportance( (ClusterImpl)c );
            }
            return (T) c;
        } else {
            // An unloaded entry must be a ClusterSmall proxy to be loaded. Anything else is logged
            // and answered with null.
            if ( !(c instanceof ClusterSmall) ) {
                LOGGER.error("Proxy must be instance of ClusterSmall");
                return null;
            }

            return (T) ensureLoaded(c);
        }
    }

    /** The cluster behind a resource key was purged: the resource reads as absent. */
    static ResourceNotFoundException purgedResource(int resourceKey) {
        return new ResourceNotFoundException(
                "resource key " + resourceKey + ", whose cluster has been purged");
    }

    /** The cluster behind a cluster id was purged: the id reads as a cluster that does not exist. */
    static ClusterDoesNotExistException purgedCluster(long clusterId) {
        return new ClusterDoesNotExistException(
                "Asked a cluster which does not exist: " + ClusterUID.make(0, clusterId)
                + " (a purge dropped it)");
    }

    final <T extends ClusterI>T getClusterOfResource( int resourceKey ) throws ResourceNotFoundException {
        T cluster = getClusterByResourceKey(resourceKey);
        if (cluster == null) throw purgedResource(resourceKey);
        return cluster;
    }

    /**
     * Like getClusterByResourceKey but without the monitor. A ClusterLoadFailedException is
     * rethrown as RuntimeDatabaseException, while any other load failure marks the proxy deleted
     * and returns it.
     */
    final <T extends ClusterI>T checkedGetClusterByResourceKey( int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow( resourceKey );
        if (ClusterTraitsBase.isVirtualClusterKey(clusterKey))
            throw new RuntimeException("Tried to get a persistent cluster for a virtual resource.");

        ClusterI c = clusterArray[clusterKey];
        if(c == null) return null;
        if ( c.isLoaded() ) {
            if ( (counter++ & 0xfff) == 0 ) {
                refreshImportance( (ClusterImpl)c );
            }
            return (T) c;
        } else {
            if ( !(c instanceof ClusterSmall) ) {
                LOGGER.error("Proxy must be instance of ClusterSmall");
                return null;
            }

            ClusterSmall cs = (ClusterSmall)c;
            try {
                ClusterI cluster = load2( cs.getClusterId(), cs.getClusterKey() );
                return (T) cluster;
            } catch (DatabaseException e) {
                int resourceIndex = resourceKey & ClusterTraitsBase.getResourceIndexFromResourceKeyNoThrow( resourceKey );
                long resourceId = ClusterTraitsBase.createResourceIdNoThrow(cs.getClusterId(), resourceIndex);
                String msg = "Failed to load cluster "+cs.getClusterUID() + " for resource key "+resourceKey
                        +" resourceIndex=" + resourceIndex + " resourceId=" + resourceId;

                if(e instanceof ClusterLoadFailedException) {
                    LOGGER.debug(msg, e);
                    throw new RuntimeDatabaseException(msg, e);
                }
                else {
                    LOGGER.error(msg, e);
                    c.setDeleted(true, null);
                }
                return (T) c;
            }
        }
    }

    void printDebugInfo(ClusterSupport support) throws DatabaseException {
        int SIZE = clusters.size();
        long sum = 0;
        for(int i=1;i<clusterArray.length;i++) {
            ClusterI c = clusterArray[i];
            if(c == null) continue;
            c.getNumberOfResources(support);
            long size = c.getUsedSpace();
            System.out.println("cluster=" + c.getClusterId() + " size=" + size);
            c.printDebugInfo("koss: ", support);
            sum += size;
        }
        System.out.println("Total number of clusters " + SIZE);
        System.out.println("Total cluster size " + sum);
    }

    /**
     * The blocking form of the callback load2. The callback form always calls its consumer before
     * it returns, so the semaphore is already released when acquired here. A missing cluster first
     * goes through clusterDoesNotExist, and other failures are wrapped by loadFailed.
     */
    public synchronized ClusterImpl load2(long clusterId, int clusterKey) throws DatabaseException {
        ClusterImpl curr = clusterArray[clusterKey];
        // A null slot means the key's entry was removed, by a purge or by removeProxy.
        if(curr == null) {
            // A purge dropped the cluster and its proxy while the load was waiting.
            clusterDoesNotExist(clusterId);
            throw new ClusterDoesNotExistException(
                    "Asked a cluster which does not exist: " + clusters.makeClusterUID(clusterId)
                    + " (a purge dropped it, and its proxy, while this load waited)");
        }
        if(curr.isLoaded()) return curr;
        Semaphore s = new Semaphore(0);
        DatabaseException[] ex = new DatabaseException[1];
        load2( clusterId, clusterKey, e -> {
            ex[0] = e;
            s.release();
        });
        s.acquireUninterruptibly();
        if(ex[0] != null) {
            if(ex[0] instanceof ClusterDoesNotExistException)
                clusterDoesNotExist(clusterId);
            throw loadFailed(clusterId, ex[0]);
        }
        validate(clusterKey);
        loads++;
        // replaceCluster has put the loaded cluster into the slot, so the slot is read again
        // rather than returning curr.
        return clusterArray[clusterKey];
    }

    void validate(int clusterKey) {
    }

    public synchronized ClusterImpl getPrefetched() {
        synchronized (prefetch) {
            return null;
        }
    }

    /** A hunt in the cause chain for an error meaning that the cluster does not exist. */
	static boolean doesNotExist(Throwable t) {
    	// Follows at most 16 causes, which bounds the walk even on a cyclic cause chain.
    	int depth = 0;
    	while (t != null && depth < 16) {
    		if (t instanceof ClusterDoesNotExistException) return true;
    		t = t.getCause();
    		depth++;
    	}
    	return false;
    }

	/** Wraps a failure in a ClusterLoadFailedException, unless it is one already or the cluster
	 *  does not exist. */
	private DatabaseException loadFailed(long clusterId, DatabaseException e) {
		// No double wrapping, and a missing cluster stays recognizable by its
		// ClusterDoesNotExistException.
		if (e instanceof ClusterLoadFailedException || doesNotExist(e)) return e;
		return new ClusterLoadFailedException(makeClusterUID(clusterId), e);
	}

	/** A lookup by id failed to load the cluster. Unless the cluster does not exist, the query
	 *  processor is told of a failed read, and if it does not take it, saving is vetoed. */
    void lookupFailed(ClusterUID clusterUID, Throwable failure) {
        // A missing cluster, or a session without a query processor, changes nothing. A read
        // failure that the query processor accepts through failedRead does not veto; everything
        // else vetoes saving.
        if (doesNotExist(failure) || sessionImpl.queryProvider2 == null) return;
        if (loadFailure(failure) != null && sessionImpl.queryProvider2.failedRead(failure)) return;
        sessionImpl.queryProvider2.vetoSave("cluster " + clusterUID
            + " failed to load in a lookup by id (" + failure + ")");
    }

    /** The wrapper, when the cause is a failure to read rather than a missing cluster — searched
        rather than anchored, because loadFailed may add layers around it. */
    static ClusterLoadFailedException loadFailure(Throwable t) {
        // A missing cluster anywhere in the chain wins over a wrapper, so the result is null then.
        if (doesNotExist(t)) return null;
        int depth = 0;
        while (t != null && depth < 16) {
            if (t instanceof ClusterLoadFailedException f) return f;
            t = t.getCause();
            depth++;
        }
        return null;
    }

    /** A previous load of this cluster that has just failed. Null if it may be retried. */
    private FailedLoad recentFailedLoad(long clusterId) {
        // For example, a load that failed at time t is answered with the same failure at t+400 ms,
        // and really retried from t+1000 ms on. A stale entry stays until it is overwritten or
        // removed.
        if (failedLoads.isEmpty()) return null;
        FailedLoad last = failedLoads.get(clusterId);
        return last != null && System.nanoTime() - last.endedAt < LOAD_RETRY_DELAY_NS ? last : null;
    }

	/** Logs a load that is not retried because of a recent failure: at ERROR the first time,
	 *  then at DEBUG. */
	private void logRecentFailure(long clusterId, FailedLoad recent) {
		// first stays true until logLoadFailure has recorded the id, so the first repeat of an
		// unlogged failure is logged at ERROR.
		boolean first = !loadFailuresLogged.contains(clusterId);
		if (first || LOGGER.isDebugEnabled()) {
			String message = "Load cluster failed: " + clusters.makeClusterUID(clusterId)
					+ " (not retried: its last load failed "
					+ TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - recent.endedAt) + " ms ago)";
			if (first)
				logLoadFailure(clusterId, message, recent.failure);
			else
				LOGGER.debug(message + ": " + recent.failure);
		}
	}

	/** Whether the cause chain holds a VirtualMachineError; such failures are not remembered. */
	static boolean virtualMachineError(Throwable t) {
		// For example, an OutOfMemoryError wrapped as a cause. Such a failure says nothing about
		// the cluster, so it is not remembered.
		int depth = 0;
		while (t != null && depth < 16) {
			if (t instanceof VirtualMachineError) return true;
			t = t.getCause();
			depth++;
		}
		return false;
	}

	private void rememberFailedLoad(long clusterId, DatabaseException failure) {
		// A missing cluster is not remembered either: it has its own handling through
		// clusterDoesNotExist.
		if (LOAD_RETRY_DELAY_NS > 0 && !doesNotExist(failure))
			failedLoads.put(clusterId, new FailedLoad(System.nanoTime(), failure));
	}

	/** A load that failed: when it ended, and the failure it failed with. */
	private static final class FailedLoad {

		/**
		 * A System.nanoTime reading, compared only against other nanoTime readings.
		 */
		final long endedAt;
		final DatabaseException failure;

		FailedLoad(long endedAt, DatabaseException failure) {
			this.endedAt = endedAt;
			this.failure = failure;
		}
	}

    /**
     * Reports the outcome through the consumer instead of throwing: null on success, otherwise the
     * failure. On success the cluster is swapped in with replaceCluster, the session is told of
     * the load, and any remembered failure is forgotten.
     */
    public synchronized void load2(long clusterId, int clusterKey, Consumer<DatabaseException> callback) {
        assert(-1 != clusterId);
        FailedLoad recent = recentFailedLoad(clusterId);
        if (recent != null) {
        	logRecentFailure(clusterId, recent);
        	// The earlier failure is delivered again, without a new attempt.
        	callback.accept(recent.failure);
        	return;
        }
        ClusterImpl cluster = null;
        DatabaseException e = null;
        try {
            ClusterUID clusterUID = clusters.makeClusterUID(clusterId);
            Database.Session session = sessionImpl.graphSession.dbSession;
            cluster = (ClusterImpl)session.clone(clusterUID, new ClusterCreator() {

                @Override
                public <T> T create(ClusterUID uid, byte[] bytes, int[] ints, long[] longs) throws DatabaseException {
                    ClusterSupport support = sessionImpl.clusterTranslator;
                    return (T) ClusterImpl.make(longs, ints, bytes, support, support.getClusterKeyByClusterUIDOrMake(uid));
                }
            });
        } catch (Throwable t) {
            logLoadFailure(clusterId, "Load cluster failed: " + clusters.makeClusterUID(clusterId), t);
            // A non-database failure is wrapped so the consumer always receives a
            // DatabaseException.
            e = t instanceof DatabaseException ? (DatabaseException)t : new DatabaseException("Load cluster failed.", t);
            if (!virtualMachineError(t)) rememberFailedLoad(clusterId, e);
        }
        if (cluster == null) {
        	callback.accept(e);
            return;
        }
        replaceCluster(cluster);
        sessionImpl.onClusterLoaded( cluster, false );
        loaded(clusterId);
        callback.accept(null);
    }

    /** Loads the cluster, throwing if that fails. */
    public synchronized ClusterImpl tryLoad(long clusterId, int clusterKey) throws DatabaseException {
        assert(-1 != clusterId);
        // Like the callback load2, but it throws, and it also accepts a key whose slot is empty. A
        // recent failure is rethrown without a new attempt.
        FailedLoad recent = recentFailedLoad(clusterId);
        if (recent != null) {
        	logRecentFailure(clusterId, recent);
        	throw loadFailed(clusterId, recent.failure);
        }
        ClusterUID clusterUID = clusters.makeClusterUID(clusterId);
        Database.Session session = sessionImpl.graphSession.dbSession;
        ClusterImpl cluster;
        // Any failure ends the load; it is remembered unless the JVM itself is failing.
        try {
            cluster = (ClusterImpl)session.clone(clusterUID, new ClusterCreator() {

                @Override
                public <T> T create(ClusterUID uid, byte[] bytes, int[] ints, long[] longs) throws DatabaseException {
                    ClusterSupport support = sessionImpl.clusterTranslator;
                    return (T) ClusterImpl.make(longs, ints, bytes, support, support.getClusterKeyByClusterUIDOrMake(uid));
                }
            });
        } catch (DatabaseException e) {
            logTryLoadFailure(clusterId, e);
            if (!virtualMachineError(e)) rememberFailedLoad(clusterId, e);
            throw loadFailed(clusterId, e);
        } catch (RuntimeException | Error e) {
            logTryLoadFailure(clusterId, e);
            DatabaseException failure = new DatabaseException("Load cluster failed.", e);
            if (!virtualMachineError(e)) rememberFailedLoad(clusterId, failure);
            throw loadFailed(clusterId, failure);
        }
        // An empty slot receives the cluster directly, with no importance entry and no collector
        // notice; an occupied slot goes through replaceCluster.
        if (clusterArray[clusterKey] == null) {
            clusterArray[clusterKey] = cluster;
        } else {
            replaceCluster(cluster);
        }
        sessionImpl.onClusterLoaded( cluster, false );
        loaded(clusterId);
        validate(clusterKey);
        return cluster;
    }

    /**
     * Copies the non-null slots without the lock, so the result is a snapshot that may already be
     * stale.
     */
    public Collection<ClusterI> getClusters() {
        ArrayList<ClusterI> result = new ArrayList<ClusterI>();
        for(int i=0;i<clusterArray.length;i++) {
            ClusterI cluster = clusterArray[i];
            if(cluster != null) result.add(cluster);
        }
        return result;
    }

    /**
     * Counts the id-map entries, including the null placeholder stored under id 0.
     */
    public int size() {
        return clusters.size();
    }

    synchronized int clusterMapCapacity() {
        return clusters.hashMap.capacity();
    }

    public long timeCounter() {
        return timeCounter.getAndIncrement();
    }

    /**
     * Per-key flag read without locking. markVirtual sets it, and nothing in this class clears it.
     */
    public boolean hasVirtual( int index ) {
        return virtuals[index];
    }

    public void markVirtual( final int index ) {
        virtuals[ index ] = true;
    }

    public void markVirtualByResourceKey( final int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow( resourceKey );
        markVirtual(clusterKey);
    }

    /**
     * Returns the live array, not a copy.
     */
    public ClusterImpl[] getClusterArray() {
        return clusterArray;
    }

    public boolean isImmutable( final int resourceKey ) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow( resourceKey );
        return isImmutableClusterKey( clusterKey );
    }

    /**
     * A known mark answers directly. Otherwise a loaded, non-write-only cluster is asked, and its
     * answer is cached as a CLUSTER_ mark; an absent, unloaded or write-only cluster gives false
     * and caches nothing.
     */
    public boolean isImmutableClusterKey( final int clusterKey ) {

    	// This is a plain read. The compare-and-set loop below settles any race.
    	byte exist = immutables[clusterKey];

        if ( exist==IMMUTABLES_TRUE || exist==CLUSTER_TRUE ) return true;
        if ( exist==IMMUTABLES_FALSE || exist==CLUSTER_FALSE ) return false;

        ClusterI cluster = getClusterByClusterKey( clusterKey );
        if( cluster == null || !cluster.isLoaded() || cluster.isWriteOnly() ) return false;

        boolean result = cluster.getImmutable();
        byte mark = result ? CLUSTER_TRUE : CLUSTER_FALSE;
        byte current;
        while (true) {
            current = (byte) IMMUTABLES.getVolatile(immutables, clusterKey);
            // Another thread cached the cluster's own answer first, and that answer is returned.
            if (current == CLUSTER_TRUE || current == CLUSTER_FALSE) break;
            if (casImmutable(clusterKey, current, mark)) return result;
        }
        return current == CLUSTER_TRUE;
    }

    /** The cluster's own immutability, as it becomes known. */
    public void markImmutable(ClusterI cluster, boolean value) {
        // Unconditional: overwrites a seed, DONTKNOW or an earlier cluster mark, then reports the
        // change.
        byte mark = value ? CLUSTER_TRUE : CLUSTER_FALSE;
        int clusterKey = cluster.getClusterKey();
        byte previous = (byte) IMMUTABLES.getAndSet(immutables, clusterKey, mark);
        immutabilityChanged(clusterKey, previous, mark);
    }

    /** Sets the mark if it is still the current one, and reports the change. */
    private boolean casImmutable(int clusterKey, byte current, byte next) {
        // A lost race returns false and reports nothing, so the caller decides whether to retry.
        if (!IMMUTABLES.compareAndSet(immutables, clusterKey, current, next)) return false;
        immutabilityChanged(clusterKey, current, next);
        return true;
    }

    /** A change of mark; a seeded TRUE that turns is reported as contradicted. */
    private void immutabilityChanged(int clusterKey, byte previous, byte next) {
        immutabilityChanged(clusterKey, previous, next, true);
    }

    /**
     * Only a change of truth matters. DONTKNOW to CLUSTER_FALSE or IMMUTABLES_TRUE to CLUSTER_TRUE
     * does nothing, while IMMUTABLES_TRUE to CLUSTER_FALSE tells the query processor the seed was
     * contradicted and queues the key. A move to TRUE queues the key without a refutation.
     */
    private void immutabilityChanged(int clusterKey, byte previous, byte next, boolean contradicting) {
        boolean wasTrue = previous == IMMUTABLES_TRUE || previous == CLUSTER_TRUE;
        boolean isTrue = next == IMMUTABLES_TRUE || next == CLUSTER_TRUE;
        if (wasTrue == isTrue) return;
        if (wasTrue) {
            SessionImplSocket session = sessionImpl;
            QueryProcessor provider = session != null ? session.queryProvider2 : null;
            if (provider != null)
                provider.immutabilityRefuted(clusterKey, contradicting && previous == IMMUTABLES_TRUE);
        }
        // Queries that relied on the earlier answer are reclassified.
        reclassify(clusterKey);
    }

    /**
     * For example, key 130 sets bit 2 of word 2, and word 2 sets bit 2 of summary word 0.
     */
    private void reclassify(int clusterKey) {
        int word = clusterKey >>> 6; long bit = 1L << (clusterKey & 0x3F);
    	// Already pending: the bit stays set until a drain takes it.
        if ((reclassifyBits.getAndAccumulate(word, bit, ClusterTable::or) & bit) != 0) return;
        // The summary bit is set after the word bit, so a drain that finds a summary bit also
        // finds its word. A bit added after a drain has taken its word sees the bit as new and
        // sets the summary bit again.
        reclassifySummary.getAndAccumulate(word >>> 6, 1L << (word & 0x3F), ClusterTable::or);
        reclassifyAny = 1;
    }

    private static long or(long a, long b) { return a | b; }

    public boolean reclassifyPending() { return reclassifyAny != 0; }

    /**
     * Fills buf with keys that are queued for reclassification and returns how many it wrote. The
     * scan of summary words begins at 0 on each call, but a partly drained word carries over in
     * drainWord and drainBits.
     */
    public int drainReclassified(int[] buf) {
    	// Drains are serialized: the current word and its remaining bits are shared.
        synchronized (drainLock) {
        	reclassifyAny = 0;
            int n = 0, summaryWord = 0;
            while (n < buf.length) {
            	if (drainBits == 0) {
            		drainWord = -1;
            		while (summaryWord < reclassifySummary.length() && drainWord < 0) {
            			long s;
            			while ((s = reclassifySummary.get(summaryWord)) != 0) {
            				int j = Long.numberOfTrailingZeros(s);
            				// Clears just this summary bit. If the word changed meanwhile, the
            				// loop reads it again.
            				if (!reclassifySummary.compareAndSet(summaryWord, s, s & ~(1L << j))) continue;
            				int word = summaryWord << 6 | j;
            				// Takes the word's bits atomically. A word found empty is passed over.
            				long bits = reclassifyBits.getAndSet(word, 0L);
            				if (bits != 0) { drainWord = word; drainBits = bits; break; }
            			}
            			if (drainWord >= 0) break;
            			summaryWord++;
            		}
            		if (drainWord < 0) break;
            	}
            	int b = Long.numberOfTrailingZeros(drainBits);
            	// Clears the lowest set bit. For example, 0b1010 becomes 0b1000 after key offset 1
            	// is emitted.
            	drainBits &= drainBits - 1;
            	buf[n++] = drainWord << 6 | b;
            }
            // A full buffer may have left keys behind, so the flag is set again. An exact fit
            // costs the caller one more call that returns 0.
            if (n == buf.length) reclassifyAny = 1;
            return n;
        }
    }

	/**
	 * Seeds the cluster of this key as immutable, unless its immutability is already known.
	 * Returns 1 if it is known to be mutable, 0 otherwise.
	 */
	public int seedImmutable(int clusterKey) {
		// Loops only when a compare-and-set loses a race. Once any mark is known, that mark is the
		// answer.
		while (true) {
			byte current = (byte) IMMUTABLES.getVolatile(immutables, clusterKey);
			if (current == IMMUTABLES_TRUE||current==CLUSTER_TRUE) return 0;
			if (current == IMMUTABLES_FALSE||current==CLUSTER_FALSE) return 1;
			if (casImmutable(clusterKey, current, IMMUTABLES_TRUE)) return 0;
		}
	}

	/**
	 * The cluster keys whose immutability is TRUE, seeded or learned from the cluster. Purged keys
	 * and deleted clusters are left out; a loaded cluster that is not immutable goes to
	 * {@code contradicted} instead, if given.
	 */
	public int[] immutableTrueKeys(TIntArrayList contradicted) {
		// Key 0 is skipped. A purged key without an entry, or a loaded non-write-only cluster that
		// is deleted, is left out. A key whose slot is empty but which is not purged is still
		// included.
		seedTripwire();
		TIntArrayList result = new TIntArrayList();
		for (int k = 1; k < ARRAY_SIZE; k++) {
			byte b = (byte) IMMUTABLES.getVolatile(immutables, k);
			if (b != IMMUTABLES_TRUE && b != CLUSTER_TRUE) continue;
			ClusterImpl cluster = clusterArray[k];
			// Purged keys and deleted clusters have nothing to contribute.
			if (cluster == null && purgedId(k) != 0L) continue;
			if (cluster != null && cluster.isLoaded() && !cluster.isWriteOnly() && cluster.getDeleted()) continue;
			if (cluster != null && cluster.isLoaded() && !cluster.isWriteOnly() && !cluster.getImmutable()) {
				// The mark says TRUE, the loaded cluster says otherwise.
				if (contradicted != null) contradicted.add(k);
				continue;
			}
			result.add(k);
		}
		return result.toArray();
	}

	/**
	 * Counts seeds whose id already has an entry. takeSeed should have moved such seeds when the
	 * entry was made.
	 */
	private synchronized void seedTripwire() {
		if (seeds.isEmpty()) return;
		final int[] found = new int[1];
		seeds.forEachKey(id -> {
			if (clusters.getClusterByClusterId(id) != null) found[0]++;
			return true;
		});
		if (found[0] > 0) {
			// Seeds that should have moved to their table entries are counted.
			QueryRelianceStats.TableEvent.SEEDS_WITH_ENTRY_AT_SAVE.add(found[0]);
			LOGGER.warn(found[0] + " cluster ids seeded from the query INDEX have a table entry"
				+ " and still a seed kept by id");
		}
	}

    /**
     * The immutability learned from the cluster itself: 1 = true, 0 = false (also for a purged
     * key), -1 = unknown.
     */
	public int immutableFromCluster(int clusterKey) {
		// A purged key with an empty slot counts as false. Seeds are not counted as knowledge from
		// the cluster, so they give -1.
		if (clusterArray[clusterKey] == null && purgedId(clusterKey) != 0L) return 0;
		byte b = (byte) IMMUTABLES.getVolatile(immutables, clusterKey);
		if (b == CLUSTER_TRUE) return 1;
		if (b == CLUSTER_FALSE) return 0;
		return -1;
	}

	/** Whether this key's immutability is a seeded TRUE. */
    public boolean seededTrue(int clusterKey) {
        if ((byte) IMMUTABLES.getVolatile(immutables, clusterKey) == IMMUTABLES_TRUE) return true;
        return false;
    }

    /** Only for the benefit of an error message. */
    private Object clusterUIDForLog(int clusterKey) {
        ClusterImpl cluster = clusterArray[clusterKey];
        return cluster != null ? cluster.clusterUID : "not loaded";
    }

    @Override
    public int getClusterKeyByUID(long first, long second) throws DatabaseException {
        // Only second is used: the key lookup ignores the first half of the UID.
        return getClusterKeyByClusterUIDOrMakeProxy(ClusterUID.make(first, second));
    }

    /**
     * Publishes the new total to QueryLoadCounters only while the size is clean; a dirty size is
     * recounted by the next walk.
     */
    public void adjustCachedSize(long delta, ClusterI cluster) {
        if(delta != 0) {
            long size = sizeInBytes.addAndGet(delta);
            if(!dirtySizeInBytes) QueryLoadCounters.resident(size);
        }
    }

    /**
     * Sums the cached sizes of all slots, unloaded proxies included, and reports a difference only
     * if the size was clean before and after. It also compares the importance map with the count
     * of loaded non-write-only entries. Both results go to standard output.
     */
    private void validateSize(String place) {
        if(!validateSize) return;
        int ims = clusters.importanceMapSize();
        int ihms = countImportantClusters();
        boolean dirtyBefore = dirtySizeInBytes;
        int i=clusterArray.length;
        long size=0;
        for(int j=0;j<i;j++) {
            ClusterI c = clusterArray[j];
            if(c == null) continue;
            size += c.getCachedSize();
        }
        long counted = sizeInBytes.get();
        if(!dirtyBefore && !dirtySizeInBytes) VALIDATIONS_COMPARED.incrementAndGet();
        if(counted != size) {
        	if(!dirtyBefore && !dirtySizeInBytes) {
				System.out.println("BUG: CACHED CLUSTER SIZE DIFFERS FROM CALCULATED: "
                                   + counted + " != " + size + ", delta = " + (counted - size));
            }
        }
        if(ims != ihms) {
            System.out.println("BUG2: hashmap and importanceMap sizes differ: "
                               + ihms + " != " + ims + ", delta=" + (ihms - ims));
            clusters.printMaps("validateSize");
        }
    }

    /**
     * Counts the id-map entries that should have an importance entry: present, loaded and not
     * write-only.
     */
    private int countImportantClusters() {
        final int[] result = new int[1];
        clusters.hashMap.forEachEntry(new TLongObjectProcedure<ClusterImpl>() {

            @Override
            public boolean execute(long clusterId, ClusterImpl c) {
                return countImportant(result, clusterId, c);
            }

        });
        return result[0];
    }

    private static boolean importantCluster( ClusterImpl c ) {
        if(c == null || c.isWriteOnly() || !c.isLoaded()) return false;
        return true;
    }

    /**
     * For each purged UID: drops the entry and its importance, drops any seed, records the purge
     * with the key it had (or 0), forgets failed loads, and stops new resources from going into
     * the id.
     */
    public synchronized void purged( Collection<ClusterUID> purged ) {
        for (ClusterUID uid : purged) {
            ClusterImpl cluster = clusters.getClusterByClusterId( uid.second );
            int clusterKey = 0;
            if (cluster != null) {
                clusters.removeProxy( cluster );
                clusters.removeImportance( cluster );
                clusterKey = cluster.clusterKey;
            }
            // A seed on a purged id is dropped.
            if (!seeds.isEmpty() && seeds.containsKey(uid.second)) {
                seeds.remove(uid.second);
                QueryRelianceStats.TableEvent.SEED_DROPPED_BY_PURGE.inc();
            }
            // The first record wins, so a key handed out earlier by purgedKey is kept.
            if (!clusters.purged.containsKey(uid.second)) {
                clusters.purged.put(uid.second, clusterKey);
                // a purged cluster that had no proxy has no key to map back
                if (clusterKey != 0) clusters.purgedIds.put(clusterKey, uid.second);
            }
            if (!failedLoads.isEmpty()) failedLoads.remove(uid.second);
            // New resources must not go into a purged cluster.
            if (newResourceClusterId == uid.second) newResourceClusterId = -1;
        }
    }

    /** Whether this session knows this cluster id as purged. */
    synchronized boolean isPurged(long clusterId) { return clusters.purged.containsKey(clusterId); }

    /** The key a purged cluster had, or 0. */
    synchronized int purgedClusterKey(long clusterId) { return clusters.purged.get(clusterId); }

    /**
     * A live view of the TreeMap's values, ordered by importance and read without the lock.
     */
    public Collection<ClusterCollectorPolicy.CollectorCluster> getCollectorClusters() {
        return clusters.getCollectorClusters();
    }

    private static boolean countImportant(final int[] result, long clusterId, ClusterImpl c) {
        if (importantCluster(c)) {
            result[0]++;
        }
        return true;
    }

    /**
     * Sums the cached sizes of loaded, non-empty clusters. The null placeholder under id 0 is
     * skipped, and a failing cluster is logged while the walk continues.
     */
    class SizeProcedure implements TObjectProcedure<ClusterImpl> {

        public long result = 0;

        @Override
        public boolean execute(ClusterImpl cluster) {
            try {
                if (cluster != null && cluster.isLoaded() && !cluster.isEmpty()) {
                    result += cluster.getCachedSize();
                }
            } catch (Throwable t) {
                LOGGER.error("Could not calculate size", t);
            }
            return true;
        }

        public void clear() {
            result = 0;
        }

    }

    /**
     * Chooses clusters to release. Without a policy it works from the size budget; with a policy
     * installed, the policy's selection is released.
     */
    class ClusterCollectorImpl implements ClusterCollector {
        private final ClusterCollectorSupport support;

        ClusterCollectorImpl(ClusterCollectorSupport support) {
            this.support = support;
        }

        private ClusterCollectorPolicy policy;

        /**
         * The new policy is first told about every cluster that is resident now, so it starts with
         * the same picture the old one had.
         */
        ClusterCollectorPolicy setPolicy( ClusterCollectorPolicy newPolicy ) {
            ClusterCollectorPolicy oldPolicy = policy;
            policy = newPolicy;
			// The property's budget does not apply while a policy is installed: said once.
            if (policy != null && budgetFromProperty && POLICY_LOGGED.compareAndSet(false, true))
				LOGGER.info(
						"A cluster collector policy is installed: it chooses the clusters to release, and the budget "
						+ BUDGET_PROPERTY + " (" + maximumBytes + " bytes) does not apply");
            if ( policy != null ) {
                for ( ClusterCollectorPolicy.CollectorCluster id : support.getResidentClusters() ) {
                    policy.added( getClusterByClusterId( id.getClusterId() ) );
                }
            }
            support.setPolicy( policy );
            return oldPolicy;
        }

        @Override
        public void collect() {
            if ( policy == null ) {
                // Without a policy the budget is the configured one, or with dynamic allocation
                // (only when no budget is configured) a share of the heap.
				boolean dynamicAllocation = !budgetFromProperty && useDynamicAllocation();
				// Without dynamic allocation, a clean size below the budget returns here without
				// taking the monitor.
				if (!dynamicAllocation && belowBudget()) return;
                synchronized (ClusterTable.this) {
                    long size = support.getCurrentSize();
					if (dynamicAllocation) setAllocateSize( estimateProperAllocation( support ) );
					if (dynamicAllocation) {
                        // Keeps free headroom of min(half the budget, 32 MiB). For example, with a
                        // budget of 512 MiB and 500 MiB resident, the headroom is 12 MiB, less
                        // than 32 MiB, so 32 + (500 − 512) = 20 MiB is collected, leaving 480 MiB.
                        long collectSize = maximumBytes/2;
                        collectSize = Math.min( collectSize, 32L * 0x100000L );
						if (maximumBytes - size > collectSize) return;
                        collectSize += (size - maximumBytes);
                        collect(collectSize);
                    } else {
						// A fixed budget collects only at or above maximumBytes, and then releases
						// down to limit.
						if (size < maximumBytes) return;
                        collect(size-limit);
                    }
                }
            } else {
                release(policy.select());
            }
        }

        private boolean useDynamicAllocation() {
            return "true".equalsIgnoreCase( System.getProperty("org.daldaren.db.cluster.dynamicAlloc") );
        }

        @Override
        public void collect(long target) {
            if ( policy == null ) {
                synchronized (ClusterTable.this) {
                    ArrayList<ClusterCollectorPolicy.CollectorCluster> toRelease = new ArrayList<>();
                    for ( ClusterCollectorPolicy.CollectorCluster cluster : support.getResidentClusters() ) {
                        toRelease.add(cluster);
                        long clusterSize = support.getClusterSize(cluster);
                        target -= clusterSize;
                        if ( target <= 0 ) break;
                    }
                    release( toRelease );
                }
            } else {
                release( policy.select((int)Math.min(target, Integer.MAX_VALUE)) );
            }
        }

        void release( Collection<ClusterCollectorPolicy.CollectorCluster> toRelease ) {
            for ( ClusterCollectorPolicy.CollectorCluster id : toRelease ) {
                support.release( id );
            }
        }
    }

    /**
     * The registry behind the table: id to entry, key to entry through clusterArray, importance to
     * entry, and the purge records. Its callers hold the table's monitor.
     */
    private class Clusters {

    	/** Purged clusters: cluster id → the cluster key it had, or 0. */
    	final TLongIntHashMap purged = new TLongIntHashMap();

    	/** Purged clusters by key: cluster key → cluster id. */
    	final TIntLongHashMap purgedIds = new TIntLongHashMap();

        /**
         * Cluster id to a loaded cluster or an unloaded proxy. Id 0 holds a null placeholder,
         * which the walks skip.
         */
        private final TLongObjectHashMap<ClusterImpl> hashMap;
        /**
         * Keys are handed out in increasing order from 1 and never reused, including keys given to
         * purged ids.
         */
        private int nextIndex = 1;
        /**
         * Keyed by importance, so every registered cluster needs an importance no other cluster
         * has; timeCounter values are unique.
         */
        private final TreeMap<Long, ClusterCollectorPolicy.CollectorCluster> importanceMap = new TreeMap<>();

        private Clusters() {
            hashMap = new TLongObjectHashMap<ClusterImpl>();
            clear();
        }

        private void clear() {
            hashMap.clear();
            hashMap.put(0L, null);
            clearImportance();
        }

        private int size() {
            return hashMap.size();
        }

        public int nextIndex() {
            return nextIndex++;
        }

        private ClusterImpl getClusterByClusterId(long clusterId) {
            return hashMap.get(clusterId);
        }

        private ClusterImpl getClusterByClusterUID(ClusterUID clusterUID) {
            return getClusterByClusterId(clusterUID.second);
        }

        private ClusterImpl getClusterByClusterUID(long id1, long id2) {
            return getClusterByClusterId( id2 );
        }

        private ClusterImpl makeProxy(long clusterId) {
            return makeProxy(ClusterUID.make(0, clusterId));
        }

        /**
         * Returns an existing entry if there is one. A purged id gets no proxy and throws. A new
         * id gets a fresh key and an unloaded ClusterSmall, and any seed kept for the id moves
         * onto that key.
         */
        private ClusterImpl makeProxy(ClusterUID clusterUID) {
            ClusterImpl proxy = hashMap.get(clusterUID.second);
            if ( proxy != null ) return proxy;
            // A purged cluster gets no proxy.
            if (purged.containsKey(clusterUID.second))
                throw new RuntimeDatabaseException("No proxy for a cluster a purge dropped",
                    purgedCluster(clusterUID.second));
            // A cluster known only by id: it is loaded later, if needed.
            int clusterKey = nextIndex();
            ClusterSmall sentinel = new ClusterSmall(clusterUID, clusterKey, ClusterTable.this,  sessionImpl.clusterTranslator );
            if(sentinel.clusterId != sentinel.clusterUID.second) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            create(sentinel);
            // A seed kept by id moves to the new key.
            takeSeed(sentinel.clusterId, clusterKey);
            return sentinel;
        }

        /**
         * Installs the cluster first, then checks that it has the same key, id and UID as the
         * entry it displaced, and throws on any mismatch.
         */
        private void replace(ClusterImpl proxy) {
            ClusterImpl old = clusterArray[proxy.clusterKey];
            create(proxy);
            if (old != null) {
                if (old.clusterKey != proxy.clusterKey) throw new RuntimeDatabaseException("ClusterTable corrupted.");
                if (old.clusterId != proxy.clusterId) throw new RuntimeDatabaseException("ClusterTable corrupted.");
                if (!old.clusterUID.equals(proxy.clusterUID)) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            }
        }

        /**
         * Hands a purged id one key on first request and records it in both directions, so later
         * calls give the same key.
         */
        private int purgedKey(long clusterId) {
            int clusterKey = purged.get(clusterId);
            // a purged id keeps the one key it is given
            if (clusterKey == 0) {
                clusterKey = nextIndex();
                purged.put(clusterId, clusterKey);
                purgedIds.put(clusterKey, clusterId);
            }
            return clusterKey;
        }

        /**
         * The id must already have an entry with the same key. That entry is replaced by a fresh
         * unloaded proxy, so the key and id stay valid while the data goes.
         */
        private ClusterSmall freeProxy(ClusterImpl proxy) {
            ClusterImpl clusterImpl = hashMap.get(proxy.clusterId);
            if (clusterImpl==null) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            if (proxy.clusterId != clusterImpl.clusterId) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            if (proxy.clusterKey!=clusterImpl.clusterKey) throw new RuntimeDatabaseException("ClusterTable corrupted.");
            ClusterSmall sentinel = new ClusterSmall(makeClusterUID(proxy.clusterId), proxy.clusterKey, ClusterTable.this, sessionImpl.clusterTranslator);
            return (ClusterSmall) create(sentinel);
        }

        /**
         * Writes both indexes, id to entry and key to entry, so they always point at the same
         * object.
         */
        private ClusterImpl create(ClusterImpl clusterImpl) {
            hashMap.put(clusterImpl.clusterId, clusterImpl);
            clusterArray[clusterImpl.clusterKey] = clusterImpl;
            return clusterImpl;
        }

        private void forEachValue(TObjectProcedure<ClusterImpl> procedure) {
            hashMap.forEachValue(procedure);
        }

        private void forEachEntry(TLongObjectProcedure<ClusterImpl> procedure) {
            hashMap.forEachEntry(procedure);
        }

        private ClusterUID makeClusterUID(long clusterId) {
            return ClusterUID.make(0, clusterId);
        }

        /**
         * Empties the key's slot, and array readers then treat the key as gone; load2, for
         * example, answers ClusterDoesNotExistException.
         */
        private void removeProxy(ClusterImpl proxy) {
            hashMap.remove( proxy.clusterId );
            clusterArray[proxy.clusterKey] = null;
        }

        public void clearImportance() {
            importanceMap.clear();
        }

        public Collection<ClusterCollectorPolicy.CollectorCluster> getCollectorClusters() {
            return importanceMap.values();
        }

        /**
         * The importance must be unique and the id must not be purged; either violation throws.
         */
        public void registerImportance(ClusterImpl cluster) {
            ClusterCollectorPolicy.CollectorCluster exist = importanceMap.put(cluster.getImportance(), new ImportanceEntry(cluster));
            if (exist != null)
                throw new IllegalStateException("Importance bookkeeping corrupted for cluster "+cluster.getClusterId());
            if (purged.containsKey(cluster.getClusterId()))
                throw new IllegalStateException("Cluster has been purged " + cluster.getClusterId());
        }

        /**
         * An importance of 0 was never registered and is ignored. Any other importance must be
         * present, or the bookkeeping counts as corrupted.
         */
        public void removeImportance(ClusterCollectorPolicy.CollectorCluster cluster) {
            long importance = cluster.getImportance();
            if(importance == 0) return;
            if (importanceMap.remove(cluster.getImportance()) == null)
                throw new IllegalStateException("Importance bookkeeping corrupted for cluster "+cluster.getClusterId());
        }

        public int importanceMapSize() {
            return importanceMap.size();
        }

        /**
         * Dumps the importance map and every id-map entry to standard output, marking which
         * entries should have an importance entry.
         */
        private void printMaps(String place) {
            int ihms = countImportantClusters();
            System.out.println("## printMaps("+place+ ") - " + importanceMap.size() + " - ("+ihms+"/"+clusters.hashMap.size()+")");
            System.out.println("importanceMap ("+importanceMap.size()+"):");
            importanceMap.forEach((importance, ie) -> {
                System.out.format("\t%d: %s%n", importance, ie.toString());
            });

            System.out.println("clusters.hashMap ("+ihms+"/"+clusters.hashMap.size()+"):");
            clusters.hashMap.forEachEntry(new TLongObjectProcedure<ClusterImpl>() {

                @Override
                public boolean execute(long clusterId, ClusterImpl c) {
                    return printEntry(clusterId, c);
                }

            });
        }

        private static boolean printEntry(long clusterId, ClusterImpl c) {
            boolean important = importantCluster(c);
            boolean wo = c != null && c.isWriteOnly();
            boolean empty=c != null && c.isEmpty();
            boolean loaded=c != null && c.isLoaded();
            System.out.format("\t%s: %d - %s (writeOnly=%b, empty=%b, loaded=%b)%n", important ? " I" : "NI", clusterId, c, wo, empty, loaded);
            return true;
        }
    }

    /**
     * A snapshot of a cluster's importance and id taken when it is registered. It refers to the
     * cluster only by id.
     */
    static class ImportanceEntry implements ClusterCollectorPolicy.CollectorCluster {

        public final long importance;
        public final long clusterId;

        public ImportanceEntry(ClusterImpl impl) {
            this(impl.getImportance(), impl.getClusterId());
        }

        public ImportanceEntry(long importance, long clusterId) {
            this.importance = importance;
            this.clusterId  = clusterId;
        }

        @Override
        public long getImportance() {
            return importance;
        }

        @Override
        public long getClusterId() {
            return clusterId;
        }

        @Override
        public String toString() {
            return "CID " + clusterId;
        }

    }

}
