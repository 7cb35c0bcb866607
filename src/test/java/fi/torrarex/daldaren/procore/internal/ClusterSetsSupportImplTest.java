/*
 * The cluster-set registry on disk: sets survive a reopen, the older format is read with every
 * set mutable, and an unreadable registry is logged and replaced by an empty one.
 */
package fi.torrarex.daldaren.procore.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterSetsSupportImplTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Two set owners, 12295 and 16385, each built as a high part shifted left by 12 with a low
     * part in the 12 bits below.
     */
    private static final long OWNER = (3L << 12) | 7, OTHER = (4L << 12) | 1;

    @Test
    public void setsSurviveReopen() throws Exception {
        File folder = temporary.newFolder();
        // The registry is kept in a file inside the folder; the name given is the database name
        // used when reporting problems.
        ClusterSetsSupportImpl2 sets = new ClusterSetsSupportImpl2(folder, "db");
        // OWNER's active cluster becomes 5, cluster 6 is moved into OWNER's set and OWNER is made
        // immutable; OTHER gets active cluster 8.
        sets.setActiveCluster(OWNER, 5);
        sets.move(6, OWNER);
        sets.setImmutability(OWNER, true);
        sets.setActiveCluster(OTHER, 8);
        sets.save();

        // A second instance on the same folder has only the saved file to go by.
        ClusterSetsSupportImpl2 reopened = new ClusterSetsSupportImpl2(folder, "db");
        assertEquals(Long.valueOf(5), reopened.get(OWNER));
        // getSet looks up the owning set of a cluster: 6 was moved in and 8 was made active.
        assertEquals(Long.valueOf(OWNER), reopened.getSet(6));
        assertEquals(Long.valueOf(OTHER), reopened.getSet(8));
        assertTrue(reopened.isImmutable(OWNER));
        assertFalse(reopened.isImmutable(OTHER));
    }

    @Test
    public void olderFormatIsReadWithEverySetMutable() throws Exception {
        File folder = temporary.newFolder();
        // The older blob has no immutable field, so writing it with its own binding gives a
        // registry file as the older format lays it out.
        ClusterSets.PersistentDataBlob blob = new ClusterSets.PersistentDataBlob();
        blob.clusterSets = new HashMap<>();
        blob.clusterSets.put(OWNER, 5L);
        blob.reverseMap = new HashMap<>();
        blob.reverseMap.put(5L, OWNER);
        Files.write(new File(folder, ClusterSetsSupportImpl2.FILE).toPath(),
                Serialization.toByteArray(64, ClusterSets.PersistentDataBlob.BINDING, blob));

        ClusterSetsSupportImpl2 sets = new ClusterSetsSupportImpl2(folder, "db");
        assertEquals(Long.valueOf(5), sets.get(OWNER));
        assertEquals(Long.valueOf(OWNER), sets.getSet(5));
        // The older format records no immutability, so every set it holds is read as mutable.
        assertFalse(sets.isImmutable(OWNER));
    }

    @Test
    public void garbageIsLoggedAndReplacedByAnEmptyRegistry() throws Exception {
        File folder = temporary.newFolder();
        File file = new File(folder, ClusterSetsSupportImpl2.FILE);
        Files.write(file.toPath(), "not a registry".getBytes("UTF-8"));

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer while the registry opens, and the finally restores it
        // even if the constructor throws.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        ClusterSetsSupportImpl2 sets;
        try {
            sets = new ClusterSetsSupportImpl2(folder, "garbled-db");
        } finally {
            System.setErr(err);
        }
        // The logged message names the database, which is the only text asserted; the log is shown
        // if the assertion fails.
        assertTrue(log.toString(), log.toString().contains("garbled-db"));
        assertEquals(0, sets.owners().length);
        assertNull(sets.getSet(5));

        // The expected bytes are an empty new-format blob with all three collections empty, so the
        // unreadable file must have been rewritten with an empty registry.
        ClusterSets.PersistentDataBlob2 empty = new ClusterSets.PersistentDataBlob2();
        empty.clusterSets = new HashMap<>();
        empty.reverseMap = new HashMap<>();
        empty.immutable = new HashSet<>();
        assertArrayEquals(empty.bytes(), Files.readAllBytes(file.toPath()));
    }

}
