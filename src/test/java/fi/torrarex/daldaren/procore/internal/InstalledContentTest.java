/*
 * Installed content and the inverse overlay, on a database that each test builds: an installed
 * cluster made immutable, holding a library, a type and a relation pair, with a statement toward a
 * user's resource whose inverse that resource stores, and an installed cluster left mutable with
 * a statement toward the library whose inverse the library lacks. Then the rules of
 * ImmutableInverses that decide each case.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.daldaren.db.Driver;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstalledContentTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Driver driver = new ProCoreDriver();
    /** Resource ids: the library, the type and the relation pair (installed, immutable), u0, m. */
    private long lib, type, rel, relInv, u0, m;

    /**
     * OnlyWrite can be the target of a lambda, so WriteOnly adds no abstract method; the lambda
     * then runs as a write-only request.
     */
    private interface OnlyWrite extends WriteRequest, WriteOnly {
    }


    private static XSupport x(SessionImplSocket session) {
        return session.getService(XSupport.class);
    }

    private static Resource r(SessionImplSocket session, long id) {
        return session.resourceSerializer.getResource(id);
    }

    /**
     * The rules of ImmutableInverses take the session's integer keys, not Resource objects, so
     * tests convert ids through this helper.
     */
    private static int key(SessionImplSocket session, long id) {
        return session.querySupport.getId(r(session, id));
    }

    /** Each of the next new resources goes into a cluster of its own. */
    private SessionImplSocket build(Path folder) throws Exception {
        SessionImplSocket session = open(folder);
        Layer0 L0 = session.getService(Layer0.class);
        session.syncRequest((WriteRequest) g -> {
            // Flushing at the start gives l, t, p and q a cluster of their own, the installed
            // cluster that is made immutable below.
            x(session).flushCluster(null);
            Resource l = g.newResource(), t = g.newResource(), p = g.newResource(), q = g.newResource();
            // p and q are made inverses of each other, each stated with InverseOf as its own
            // inverse.
            g.claim(p, L0.InverseOf, L0.InverseOf, q);
            x(session).flushCluster(null);
            Resource user = g.newResource();
            // The user's statement toward l through p is stored together with its inverse q at l,
            // while l is still mutable.
            g.claim(user, p, q, l);
            x(session).flushCluster(null);
            Resource mutable = g.newResource();
            // Given no inverse, the statement from the mutable installed resource leaves l without
            // one.
            g.claim(mutable, p, l);
            x(session).flushCluster(null);
            lib = l.getResourceId();
            type = t.getResourceId();
            rel = p.getResourceId();
            relInv = q.getResourceId();
            u0 = user.getResourceId();
            m = mutable.getResourceId();
        });
        // Immutability is set in a later write, after the content and the inverse at l are already
        // stored.
        session.syncRequest((WriteRequest) g -> x(session).setImmutable(r(session, lib), true));
        // lib and m are marked installed, which makes their clusters count as installed content.
        x(session).setInstalledResources(new long[] { lib, m });
        return session;
    }

    private static Set<Long> objects(SessionImplSocket session, long subject, Resource predicate) throws DatabaseException {
        // The objects are collected as a set of ids, so the asserts compare them with Set.of no
        // matter the order.
        return session.syncRequest((Read<Set<Long>>) g -> {
            Set<Long> ids = new TreeSet<>();
            for (Resource o : g.getObjects(r(session, subject), predicate))
                ids.add(o.getResourceId());
            return ids;
        });
    }

    private static long counter(SessionImplSocket session, String name) {
        Map<String, Long> counters = x(session).immutableInverseCounters();
        // A counter that was never raised is absent from the map and reads as 0, so tests compare
        // against values taken at the start.
        return counters.getOrDefault(name, 0L);
    }

    @Test
    public void theWritePathSkipsStoresOrRepairsInversesAtInstalledContent() throws Exception {
        SessionImplSocket session = build(temporary.newFolder().toPath());
        Layer0 L0 = session.getService(Layer0.class);
        // The counters are read first, so the asserts below check how much each rises, not its
        // total.
        long skipped = counter(session, "immutable_inverse_skipped"), unguarded = counter(session, "immutable_unguarded_write");
        long repaired = counter(session, "immutable_inverse_repaired"), writeOnly = counter(session, "write_only_installed_subject_skipped");
        long[] u = new long[1];
        session.syncRequest((WriteRequest) g -> {
            Resource user = g.newResource();
            // lib is installed and immutable, so the test expects the relInv inverse at lib to be
            // skipped while the user keeps its own statement.
            g.claim(user, r(session, rel), r(session, relInv), r(session, lib));
            // PartOf and ConsistsOf are exempt from the skip, so the ConsistsOf inverse is stored
            // at lib.
            g.claim(user, L0.PartOf, L0.ConsistsOf, r(session, lib));
            ((WriteGraphImpl) g).writeSupport.deny(r(session, u0), r(session, rel), r(session, relInv), r(session, lib));
            u[0] = user.getResourceId();
        });
        assertEquals(Set.of(lib), objects(session, u[0], r(session, rel)));
        assertEquals(Set.of(), objects(session, lib, r(session, relInv)));
        assertEquals(Set.of(u[0]), objects(session, lib, L0.ConsistsOf));
        assertEquals(skipped + 1, counter(session, "immutable_inverse_skipped"));
        assertEquals(repaired + 1, counter(session, "immutable_inverse_repaired"));
        assertEquals(unguarded + 1, counter(session, "immutable_unguarded_write"));
        // In a write-only request a statement with installed lib as its subject is skipped, not
        // stored.
        session.syncRequest((OnlyWrite) g -> g.claim(r(session, lib), r(session, rel), r(session, u[0])));
        assertEquals(Set.of(), objects(session, lib, r(session, rel)));
        assertEquals(writeOnly + 1, counter(session, "write_only_installed_subject_skipped"));
        // In an ALLOW service mode a change to installed content is warned of, not counted.
        session.syncRequest((WriteRequest) g -> {
            x(session).setServiceMode(true, false);
            g.claimValue(r(session, lib), new byte[] { 1 });
        });
        // The count is unchanged from before the allowed write, so writing lib's value in that
        // mode did not raise it.
        assertEquals(unguarded + 1, counter(session, "immutable_unguarded_write"));
        session.getService(LifecycleSupport.class).close();
    }

    @Test
    public void aWriteInCreateModeMakesImmutableClustersThatTheSessionGoesOnWriting() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        ClusteringSupport c = session.getService(ClusteringSupport.class);
        long[] ids = new long[3];
        // The mode set here applies to the next write on this thread, so ids[0] and ids[1] go into
        // clusters made immutable.
        x(session).setServiceMode(false, true);
        session.syncRequest((WriteRequest) g -> {
            ids[0] = g.newResource().getResourceId();
            ids[1] = g.newResource().getResourceId();
        });
        x(session).setServiceMode(false, false);
        session.syncRequest((WriteRequest) g -> ids[2] = g.newResource().getResourceId());
        // created is the cluster made in create mode, and plain is the cluster made after the mode
        // was reset.
        long created = c.getCluster(r(session, ids[0])), plain = c.getCluster(r(session, ids[2]));
        assertTrue(c.isImmutableClusterId(created));
        // The session records the clusters it made immutable itself.
        assertTrue(session.immutableCreatedClusters.contains(created));
        assertFalse(c.isImmutableClusterId(plain));
        long unguarded = counter(session, "immutable_unguarded_write");
        // ids[1] serves as both predicate and inverse, so the inverse lands at ids[0] in the
        // immutable cluster.
        session.syncRequest((WriteRequest) g -> g.claim(r(session, ids[2]), r(session, ids[1]), r(session, ids[1]), r(session, ids[0])));
        assertEquals(Set.of(ids[2]), objects(session, ids[0], r(session, ids[1])));
        // The session may write on into clusters it made immutable, so the write leaves the
        // unguarded counter as it was.
        assertEquals(unguarded, counter(session, "immutable_unguarded_write"));
        session.getService(LifecycleSupport.class).close();

        // After the reopen, both the stored inverse and the cluster's immutability remain.
        SessionImplSocket reopened = open(folder);
        assertEquals(Set.of(ids[2]), objects(reopened, ids[0], r(reopened, ids[1])));
        assertTrue(reopened.getService(ClusteringSupport.class).isImmutableClusterId(created));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void theRepairRunsOncePerDatabaseAndAgainAfterARollback() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = build(folder);
        long swept = counter(session, "repair_swept_statements");
        // The snapshot comes before the repair, so the forced crash below rolls the database back
        // to build's state.
        x(session).snapshot();
        // The first run repairs one statement and the second finds nothing, so the work is done
        // once; the sweep counter rises by one.
        assertEquals(1, x(session).repairInstalledInverses());
        assertEquals(Set.of(m), objects(session, lib, r(session, relInv)));
        assertEquals(Set.of(lib), objects(session, u0, r(session, rel)));
        assertEquals(0, x(session).repairInstalledInverses());
        assertEquals(swept + 1, counter(session, "repair_swept_statements"));
        File sweep = new File(folder.toFile(), InstalledInverseSweep.MARKER), restore = new File(folder.toFile(), InstalledContentRestore.MARKER);
        // Both marker files are present in the folder after the repair.
        assertTrue(sweep.exists() && restore.exists());
        // The corrupted page table leaves recovery to the next open, which restores the snapshot.
        x(session).corruptPageTableAndDie();
        session.getService(LifecycleSupport.class).close();
        SessionImplSocket reopened = open(folder);
        // On reopen the rollback removes both markers, and lib's relInv objects are back to u0 as
        // build left them.
        assertFalse(sweep.exists() || restore.exists());
        assertEquals(Set.of(u0), objects(reopened, lib, r(reopened, relInv)));
        // The reopened session is given the installed resources again, and the repair then finds
        // the rolled-back statement once more.
        x(reopened).setInstalledResources(new long[] { lib, m });
        assertEquals(1, x(reopened).repairInstalledInverses());
        assertEquals(Set.of(m), objects(reopened, lib, r(reopened, relInv)));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void theOverlayHoldsInversesAtImmutableTypesRebuiltAndImported() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = build(folder);
        Layer0 L0 = session.getService(Layer0.class);
        long overlaid = counter(session, "immutable_inverse_overlaid"), imported = counter(session, "import_overlaid");
        long[] u = new long[3];
        session.syncRequest((WriteRequest) g -> {
            Resource a = g.newResource(), b = g.newResource(), c = g.newResource();
            // a's InstanceOf toward type gets no inverse, while c's is given HasInstance as its
            // inverse.
            g.claim(a, L0.InstanceOf, r(session, type));
            g.claim(c, L0.InstanceOf, L0.HasInstance, r(session, type));
            u[0] = a.getResourceId();
            u[1] = b.getResourceId();
            u[2] = c.getResourceId();
        });
        // Of the two, only c's inverse is seen at type straight after the write.
        assertEquals(Set.of(u[2]), objects(session, type, L0.HasInstance));
        // storedAt is false, so c's inverse is held by the overlay, not stored in type's immutable
        // cluster; the overlaid counter rises by one.
        assertFalse(session.immutableInverses.storedAt(key(session, type), key(session, L0.HasInstance.getResourceId()), key(session, u[2])));
        assertEquals(overlaid + 1, counter(session, "immutable_inverse_overlaid"));
        // The rebuild adds one inverse, a's, and a second rebuild finds none left to add.
        assertEquals(1, x(session).rebuildInverseOverlay());
        assertEquals(0, x(session).rebuildInverseOverlay());
        session.syncRequest((WriteRequest) g -> g.claim(r(session, u[1]), L0.InstanceOf, r(session, type)));
        // b's inverse is recorded as dropped during an import and held until applied inside a
        // write.
        x(session).importedInverseDropped(r(session, type), L0.HasInstance, r(session, u[1]));
        assertTrue(x(session).hasImportedInverses());
        // Applying inside a write adds b's inverse and empties the pending imports, so type then
        // shows all three instances.
        session.syncRequest((WriteRequest) g -> assertEquals(1, x(session).applyImportedInverses(g)));
        assertFalse(x(session).hasImportedInverses());
        assertEquals(imported + 1, counter(session, "import_overlaid"));
        assertEquals(Set.of(u[0], u[1], u[2]), objects(session, type, L0.HasInstance));
        WriteRequest denyC = g -> ((WriteGraphImpl) g).writeSupport.deny(r(session, u[2]), L0.InstanceOf, L0.HasInstance, r(session, type));
        try {
            // The write throws after denying c's statement, so it is cancelled, and the overlay
            // must keep c as well.
            session.syncRequest((WriteRequest) g -> {
                denyC.perform(g);
                throw new DatabaseException("cancelled");
            });
            fail();
        } catch (DatabaseException expected) {
        }
        assertEquals(Set.of(u[0], u[1], u[2]), objects(session, type, L0.HasInstance));
        // The same deny, committed this time, removes c from the overlay.
        session.syncRequest(denyC);
        assertEquals(Set.of(u[0], u[1]), objects(session, type, L0.HasInstance));
        session.getService(LifecycleSupport.class).close();
        // The overlay lives in the session's memory: the next one rebuilds it.
        SessionImplSocket reopened = open(folder);
        assertEquals(Set.of(), objects(reopened, type, L0.HasInstance));
        // The rebuild finds the two InstanceOf statements still stored, a's and b's, and restores
        // their inverses.
        assertEquals(2, x(reopened).rebuildInverseOverlay());
        assertEquals(Set.of(u[0], u[1]), objects(reopened, type, L0.HasInstance));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void theRulesSpareStructuralImmutableAndAllowedWritesAndWaitForTheReport() throws Exception {
        SessionImplSocket session = build(temporary.newFolder().toPath());
        Layer0 L0 = session.getService(Layer0.class);
        ImmutableInverses rules = session.immutableInverses;
        // These are the integer keys the rules are asked about: l and t are in the installed
        // immutable cluster, u is the user's resource and q is relInv.
        int l = key(session, lib), t = key(session, type), u = key(session, u0), q = key(session, relInv);
        int consistsOf = session.querySupport.getId(L0.ConsistsOf), hasInstance = session.querySupport.getId(L0.HasInstance);
        // An inverse toward installed immutable l is skipped, but not a structural ConsistsOf, nor
        // one whose subject t is itself in the installed cluster.
        assertTrue(rules.skipsInverse(u, q, l));
        assertFalse(rules.skipsInverse(u, consistsOf, l));
        assertFalse(rules.skipsInverse(t, q, l));
        // The HasInstance inverse at immutable type t is overlaid; a relInv inverse is not, nor is
        // one whose subject t is installed.
        assertTrue(rules.overlays(u, hasInstance, t));
        assertFalse(rules.overlays(u, q, t));
        assertFalse(rules.overlays(t, hasInstance, l));
        // A repair is asked for from l toward the user's u, but not toward t in l's own cluster.
        assertTrue(rules.repairs(l, u));
        assertFalse(rules.repairs(l, t));
        assertTrue(rules.isExempt(session.querySupport.getId(L0.PartOf)));
        // Service mode 1 turns off the skip, the overlay and the skip of installed subjects.
        session.serviceMode = 1;
        assertFalse(rules.skipsInverse(u, q, l));
        assertFalse(rules.overlays(u, hasInstance, t));
        assertFalse(rules.skipsInstalledSubject(l, key(session, rel)));
        session.serviceMode = 0;
        // After forgetInstalled nothing counts as installed: no inverse is skipped, and the repair
        // returns -1.
        rules.forgetInstalled();
        assertFalse(rules.skipsInverse(u, q, l));
        assertEquals(-1, x(session).repairInstalledInverses());
        session.getService(LifecycleSupport.class).close();
    }
}
