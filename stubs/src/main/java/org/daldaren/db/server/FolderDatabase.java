/*
 * Stand-in for the database server's folder-backed database: one database kept in files of one
 * folder, and its connections. The folder holds
 *   procore.db            the marker of a valid database, written last by initFolder
 *   head                  the page table: the head revision and the revision of each cluster's
 *                         head version; replacing it is the commit point
 *   ids                   the next cluster id, apart from the head so that no rollback rewinds it
 *   snapshot              the page table recorded by "snapshot", restored when head is corrupt
 *   c<first>.<second>.<r> a cluster's arrays as the commit of revision r stored them
 *   x<first>.<second>.<r> what the commit of revision r changed in the cluster
 * Every file is written to a temporary file and moved into place, so a crash leaves the old
 * head or the new one, never half of one. One lock, the object, guards the state of all its
 * connections.
 */
package org.daldaren.db.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.daldaren.db.ClusterCreator;
import org.daldaren.db.Database;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.PurgeMode;
import org.daldaren.db.service.PurgeOutcome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FolderDatabase implements Database {

    private static final Logger LOGGER = LoggerFactory.getLogger(FolderDatabase.class);
    private static final String MARKER = "procore.db", HEAD = "head", IDS = "ids", SNAPSHOT = "snapshot";
    private static final int PAGE_TABLE_TAG = 0x50434854;
    private static final Pattern CLUSTER_FILE = Pattern.compile("([cx])(-?\\d+)\\.(-?\\d+)\\.(\\d+)");
    /** Bit of the cluster header's flags (longs[5]) that marks a cluster deleted. */
    private static final long DELETED = 2;
    private static final AtomicLong SESSION_IDS = new AtomicLong();

    /** A page table: the head revision and the revision of each cluster's head version. */
    private record Index(long head, Map<ClusterUID, Long> versions) {}

    /** A cluster's arrays and what changed in it. */
    private record Update(long[] longs, int[] ints, byte[] bytes, Changes changes) {
        Update copy() {
            return new Update(longs.clone(), ints.clone(), bytes.clone(), changes);
        }
    }

    private final File folder;
    private final Set<Connection> connections = new LinkedHashSet<>();
    /** The committed state; read from the folder by the first connect() after a stop. */
    private Index committed;
    private boolean loaded;
    private long nextId;

    FolderDatabase(Path folder) {
        this.folder = folder.toFile();
    }

    @Override
    public File getFolder() {
        return folder;
    }

    @Override
    public boolean isFolderOk() {
        return file(MARKER).isFile();
    }

    @Override
    public synchronized void deleteFiles() {
        end("the database was deleted", true);
        if (!folder.exists()) return;
        Path root = folder.toPath(), marker = file(MARKER).toPath();
        // The marker goes just before the folder itself, so that a database whose files could not
        // all be removed still counts as one.
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> !p.equals(marker)).sorted(Comparator.reverseOrder()).toList()) {
                if (path.equals(root)) Files.deleteIfExists(marker);
                Files.delete(path);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not delete the database in {}", folder, e);
        }
    }

    @Override
    public synchronized void initFolder(Properties properties) {
        if (isFolderOk()) {
            LOGGER.warn("{} already holds a database; it is kept as it is", folder);
            return;
        }
        try {
            Files.createDirectories(folder.toPath());
            writeIndex(HEAD, new Index(0, Map.of()));
            write(file(IDS), out -> out.writeLong(1));
            write(file(MARKER), out -> out.write("ProCore database\n".getBytes(StandardCharsets.UTF_8)));
            loaded = false;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not make a database in {}", folder, e);
        }
    }

    @Override
    public synchronized void tryToStop() {
        end("the database was stopped", true);
    }

    @Override
    public synchronized void disconnect() {
        end("the connection was disconnected", false);
    }

    /** Ends every connection, dropping its pending updates; unload forgets the committed state too. */
    private void end(String why, boolean unload) {
        for (Connection connection : connections) {
            connection.pending.clear();
            connection.ended = why;
        }
        connections.clear();
        if (unload) loaded = false;
    }

    @Override
    public synchronized boolean refusesPurge() {
        return refusal() != null;
    }

    private String refusal() {
        if (!isFolderOk()) return "No valid database in " + folder;
        for (Connection connection : connections)
            if (!connection.pending.isEmpty())
                return "Connection " + connection.id + " has uncommitted updates in " + folder;
        return null;
    }

    @Override
    public PurgeOutcome purgeDatabase(Consumer<Collection<ClusterUID>> callback) {
        return purgeDatabase(PurgeMode.DEFAULT, callback);
    }

    @Override
    public PurgeOutcome purgeDatabase(PurgeMode mode, Consumer<Collection<ClusterUID>> callback) {
        List<ClusterUID> dropped = new ArrayList<>();
        long head;
        synchronized (this) {
            String why = refusal();
            if (why != null) return PurgeOutcome.refused(new DatabaseException(why));
            try {
                load();
                Map<ClusterUID, Long> kept = new LinkedHashMap<>();
                for (Map.Entry<ClusterUID, Long> e : committed.versions.entrySet()) {
                    long[] longs = readCluster(file('c', e.getKey(), e.getValue())).longs;
                    if (longs.length > 5 && (longs[5] & DELETED) != 0) dropped.add(e.getKey());
                    else kept.put(e.getKey(), e.getValue());
                }
                Index purged = new Index(committed.head, kept);
                writeIndex(HEAD, purged);
                committed = purged;
                // The snapshot would point at the history that goes now, so the purged head
                // becomes the state to roll back to.
                if (file(SNAPSHOT).exists()) writeIndex(SNAPSHOT, purged);
                head = purged.head;
                dropFiles((kind, uid, revision) -> !kept.containsKey(uid)
                        || (kind == 'c' ? revision != kept.get(uid) : revision < purged.head));
            } catch (IOException | DatabaseException e) {
                return PurgeOutcome.refused(new DatabaseException("Purge failed in " + folder, e));
            }
        }
        // Outside the lock: the callback tells a session, whose threads may use the database.
        callback.accept(dropped);
        return new PurgeOutcome(true, head, false, dropped, null);
    }

    @Override
    public synchronized Session connect() throws DatabaseException {
        Connection connection = new Connection(load());
        connections.add(connection);
        return connection;
    }

    /**
     * Reads the committed state unless it is in memory. A page table that cannot be read is
     * replaced by the snapshot, or by an empty database without one, and the files of the lost
     * revisions go; that case answers true.
     */
    private boolean load() throws DatabaseException {
        if (!isFolderOk()) throw new DatabaseException("No valid database in " + folder);
        if (loaded) return false;
        boolean rolledBack = false;
        try {
            try (DataInputStream in = open(file(IDS))) {
                nextId = in.readLong();
            }
            try {
                committed = readIndex(file(HEAD));
            } catch (IOException e) {
                LOGGER.warn("The page table of {} is corrupt ({}); the last snapshot is restored", folder, e.toString());
                Index restored = file(SNAPSHOT).exists() ? readIndex(file(SNAPSHOT)) : new Index(0, Map.of());
                writeIndex(HEAD, restored);
                committed = restored;
                dropFiles((kind, uid, revision) -> revision > restored.head);
                rolledBack = true;
            }
        } catch (IOException e) {
            throw new DatabaseException("Could not read the database in " + folder, e);
        }
        loaded = true;
        return rolledBack;
    }

    private File file(String name) {
        return new File(folder, name);
    }

    private File file(char kind, ClusterUID uid, long revision) {
        return file(kind + "" + uid.first + "." + uid.second + "." + revision);
    }

    private interface FileFilter {
        boolean drop(char kind, ClusterUID uid, long revision);
    }

    private void dropFiles(FileFilter filter) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("Cannot list " + folder);
        for (File f : files) {
            Matcher m = CLUSTER_FILE.matcher(f.getName());
            if (m.matches() && filter.drop(m.group(1).charAt(0),
                    ClusterUID.make(Long.parseLong(m.group(2)), Long.parseLong(m.group(3))), Long.parseLong(m.group(4))))
                Files.delete(f.toPath());
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static void write(File target, Body body) throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream file = new FileOutputStream(temporary);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file))) {
            body.write(out);
            out.flush();
            file.getFD().sync();
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static DataInputStream open(File f) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    }

    private void writeIndex(String name, Index index) throws IOException {
        write(file(name), out -> {
            out.writeInt(PAGE_TABLE_TAG);
            out.writeLong(index.head);
            out.writeInt(index.versions.size());
            for (Map.Entry<ClusterUID, Long> e : index.versions.entrySet()) {
                out.writeLong(e.getKey().first);
                out.writeLong(e.getKey().second);
                out.writeLong(e.getValue());
            }
        });
    }

    private static Index readIndex(File f) throws IOException {
        try (DataInputStream in = open(f)) {
            if (in.readInt() != PAGE_TABLE_TAG) throw new IOException(f + " is not a page table");
            long head = in.readLong();
            Map<ClusterUID, Long> versions = new LinkedHashMap<>();
            for (int i = in.readInt(); i > 0; i--)
                versions.put(ClusterUID.make(in.readLong(), in.readLong()), in.readLong());
            return new Index(head, versions);
        }
    }

    private static Update readCluster(File f) throws IOException {
        try (DataInputStream in = open(f)) {
            long[] longs = readLongs(in);
            int[] ints = readInts(in);
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new Update(longs, ints, bytes, null);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int value : values) out.writeInt(value);
    }

    private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
        out.writeInt(values.length);
        for (long value : values) out.writeLong(value);
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    private static long[] readLongs(DataInputStream in) throws IOException {
        long[] values = new long[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readLong();
        return values;
    }

    /** The changes of one cluster in one commit, as the parallel arrays of ClusterChanges. */
    private static final class Changes implements Session.ClusterChanges {

        static final Changes NONE = new Changes(new int[0], new long[0], new long[0], new int[0], new int[0]);

        final int[] resources, predicateIndexes, values;
        final long[] predicateFirsts, predicateSeconds;

        Changes(int[] resources, long[] predicateFirsts, long[] predicateSeconds, int[] predicateIndexes, int[] values) {
            this.resources = resources;
            this.predicateFirsts = predicateFirsts;
            this.predicateSeconds = predicateSeconds;
            this.predicateIndexes = predicateIndexes;
            this.values = values;
        }

        static Changes copy(Session.ClusterChanges c) {
            if (c == null) return NONE;
            return new Changes(c.getResourceIndex().clone(), c.getPredicateFirst().clone(), c.getPredicateSecond().clone(),
                    c.getPredicateIndex().clone(), c.getValueIndex().clone());
        }

        static Changes read(DataInputStream in) throws IOException {
            return new Changes(readInts(in), readLongs(in), readLongs(in), readInts(in), readInts(in));
        }

        void write(DataOutputStream out) throws IOException {
            writeInts(out, resources);
            writeLongs(out, predicateFirsts);
            writeLongs(out, predicateSeconds);
            writeInts(out, predicateIndexes);
            writeInts(out, values);
        }

        Changes plus(Changes o) {
            return new Changes(concat(resources, o.resources), concat(predicateFirsts, o.predicateFirsts),
                    concat(predicateSeconds, o.predicateSeconds), concat(predicateIndexes, o.predicateIndexes), concat(values, o.values));
        }

        private static int[] concat(int[] a, int[] b) {
            return IntStream.concat(Arrays.stream(a), Arrays.stream(b)).toArray();
        }

        private static long[] concat(long[] a, long[] b) {
            return LongStream.concat(Arrays.stream(a), Arrays.stream(b)).toArray();
        }

        @Override public int[] getResourceIndex() { return resources; }
        @Override public long[] getPredicateFirst() { return predicateFirsts; }
        @Override public long[] getPredicateSecond() { return predicateSeconds; }
        @Override public int[] getPredicateIndex() { return predicateIndexes; }
        @Override public int[] getValueIndex() { return values; }
    }

    /** One connection; every member works under the lock of its database. */
    private final class Connection implements Session {

        final long id = SESSION_IDS.incrementAndGet();
        final boolean rolledback;
        final Map<ClusterUID, Update> pending = new LinkedHashMap<>();
        /** Why this connection no longer works; null while it does. */
        String ended;
        volatile BiConsumer<Long, ClusterUID[]> commitListener;

        Connection(boolean rolledback) {
            this.rolledback = rolledback;
        }

        private void check() throws DatabaseException {
            if (ended != null)
                throw new DatabaseException("Connection " + id + " to " + folder + " ended: " + ended);
        }

        @Override
        public Database getDatabase() {
            return FolderDatabase.this;
        }

        @Override
        public long getSessionId() {
            return id;
        }

        @Override
        public long getHeadRevisionId() {
            // Declares no exception: an ended connection answers the last head its database knew.
            synchronized (FolderDatabase.this) {
                return committed.head;
            }
        }

        @Override
        public <T> T clone(ClusterUID clusterUID, ClusterCreator creator) throws DatabaseException {
            Update update;
            synchronized (FolderDatabase.this) {
                check();
                update = pending.get(clusterUID);
                if (update != null) {
                    update = update.copy();
                } else {
                    Long revision = committed.versions.get(clusterUID);
                    if (revision == null)
                        throw new ClusterDoesNotExistException("Cluster " + clusterUID + " is not in " + folder);
                    try {
                        update = readCluster(file('c', clusterUID, revision));
                    } catch (IOException e) {
                        throw new DatabaseException("Could not read cluster " + clusterUID + " in " + folder, e);
                    }
                }
            }
            // Outside the lock: making the cluster may take the caller's own locks.
            return creator.create(clusterUID, update.bytes, update.ints, update.longs);
        }

        @Override
        public long newClusterId() throws DatabaseException {
            synchronized (FolderDatabase.this) {
                check();
                long next = nextId + 1;
                try {
                    write(file(IDS), out -> out.writeLong(next));
                } catch (IOException e) {
                    throw new DatabaseException("Could not keep the cluster ids of " + folder, e);
                }
                return nextId++;
            }
        }

        @Override
        public void updateCluster(ClusterUID clusterUID, long[] longs, int[] ints, byte[] bytes, ClusterChanges changes) throws DatabaseException {
            synchronized (FolderDatabase.this) {
                check();
                Update before = pending.get(clusterUID);
                Changes added = Changes.copy(changes);
                pending.put(clusterUID, new Update(longs.clone(), ints.clone(), bytes.clone(),
                        before == null ? added : before.changes.plus(added)));
            }
        }

        @Override
        public long commit() throws DatabaseException {
            long revision;
            ClusterUID[] changed;
            List<BiConsumer<Long, ClusterUID[]>> told = new ArrayList<>();
            synchronized (FolderDatabase.this) {
                check();
                if (pending.isEmpty()) return committed.head;
                revision = committed.head + 1;
                Map<ClusterUID, Long> versions = new LinkedHashMap<>(committed.versions);
                try {
                    // The new files are unreferenced until the page table names them.
                    for (Map.Entry<ClusterUID, Update> e : pending.entrySet()) {
                        Update u = e.getValue();
                        write(file('c', e.getKey(), revision), out -> {
                            writeLongs(out, u.longs);
                            writeInts(out, u.ints);
                            out.writeInt(u.bytes.length);
                            out.write(u.bytes);
                        });
                        write(file('x', e.getKey(), revision), u.changes::write);
                        versions.put(e.getKey(), revision);
                    }
                    Index next = new Index(revision, versions);
                    writeIndex(HEAD, next);
                    committed = next;
                } catch (IOException e) {
                    throw new DatabaseException("Commit of revision " + revision + " failed in " + folder, e);
                }
                changed = pending.keySet().toArray(new ClusterUID[0]);
                pending.clear();
                for (Connection other : connections)
                    if (other != this && other.commitListener != null) told.add(other.commitListener);
            }
            for (BiConsumer<Long, ClusterUID[]> listener : told)
                listener.accept(revision, changed);
            return revision;
        }

        @Override
        public void setCommitListener(BiConsumer<Long, ClusterUID[]> listener) {
            commitListener = listener;
        }

        @Override
        public void cancel() {
            synchronized (FolderDatabase.this) {
                pending.clear();
            }
        }

        @Override
        public ClusterUID[] listClusters() throws DatabaseException {
            synchronized (FolderDatabase.this) {
                check();
                return committed.versions.keySet().toArray(new ClusterUID[0]);
            }
        }

        @Override
        public ClusterChanges getClusterChanges(ClusterUID clusterUID, long changeSetId) throws DatabaseException {
            synchronized (FolderDatabase.this) {
                check();
                File f = file('x', clusterUID, changeSetId);
                if (changeSetId > committed.head || !f.exists())
                    throw new DatabaseException("No changes of cluster " + clusterUID + " at revision " + changeSetId + " in " + folder);
                try (DataInputStream in = open(f)) {
                    return Changes.read(in);
                } catch (IOException e) {
                    throw new DatabaseException("Could not read the changes of cluster " + clusterUID + " in " + folder, e);
                }
            }
        }

        @Override
        public String execute(String command) throws DatabaseException {
            synchronized (FolderDatabase.this) {
                check();
                try {
                    switch (command) {
                    case "":
                        return "";
                    case "status":
                        return "head " + committed.head + ", " + committed.versions.size() + " clusters, "
                                + connections.size() + " connections";
                    case "snapshot":
                        writeIndex(SNAPSHOT, committed);
                        return "snapshot at revision " + committed.head;
                    case "corruptPageTableAndDie":
                        Files.write(file(HEAD).toPath(), "corrupt".getBytes(StandardCharsets.UTF_8));
                        end("the database died", true);
                        return "page table corrupted, database stopped";
                    default:
                        throw new DatabaseException("Unknown command: " + command);
                    }
                } catch (IOException e) {
                    throw new DatabaseException("Command " + command + " failed in " + folder, e);
                }
            }
        }

        @Override
        public boolean rolledback() {
            return rolledback;
        }

        @Override
        public void close() {
            synchronized (FolderDatabase.this) {
                pending.clear();
                if (ended == null) ended = "the connection was closed";
                connections.remove(this);
            }
        }
    }
}
