/*
 * Checks how DatabaseBackend picks a backend from a system property and how it decides whether
 * RocksDB can be used. Outside an OSGi framework a second property decides; inside one,
 * StoreAvailability services do. The framework test starts Apache Felix, installs the main classes
 * packed as a bundle, and calls the bundle's own copy of DatabaseBackend by reflection, so that
 * copy sees that framework's services. Both properties are cleared after each test.
 */
package org.daldaren.db.procore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class DatabaseBackendTest {

    @After
    public void clearProperties() {
        System.clearProperty(DatabaseBackend.PROPERTY);
        System.clearProperty(DatabaseBackend.ROCKSDB_USABLE_PROPERTY);
    }

    /**
     * Only fs and rocksdb count as explicit; an absent property and default both give DEFAULT and
     * are not explicit.
     */
    @Test
    public void requestedAndExplicitFollowTheProperty() {
        assertEquals(DatabaseBackend.DEFAULT, DatabaseBackend.requested());
        assertFalse(DatabaseBackend.explicit());
        System.setProperty(DatabaseBackend.PROPERTY, "fs");
        assertEquals(DatabaseBackend.FS, DatabaseBackend.requested());
        assertTrue(DatabaseBackend.explicit());
        System.setProperty(DatabaseBackend.PROPERTY, "rocksdb");
        assertEquals(DatabaseBackend.ROCKSDB, DatabaseBackend.requested());
        assertTrue(DatabaseBackend.explicit());
        System.setProperty(DatabaseBackend.PROPERTY, "default");
        assertEquals(DatabaseBackend.DEFAULT, DatabaseBackend.requested());
        assertFalse(DatabaseBackend.explicit());
    }

    /**
     * Only the last unknown value is remembered. tape, tape logs once; punch cards logs once; tape
     * again logs a second time, for a total of 2.
     */
    @Test
    public void anUnknownValueIsWarnedOfOnceUntilAnotherComes() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            System.setProperty(DatabaseBackend.PROPERTY, "tape");
            assertEquals(DatabaseBackend.DEFAULT, DatabaseBackend.requested());
            assertEquals(DatabaseBackend.DEFAULT, DatabaseBackend.requested());
            assertFalse(DatabaseBackend.explicit());
            // Matching the value framed by = and ; counts the warnings only.
            assertEquals(1, count(log.toString(), "=tape;"));
            System.setProperty(DatabaseBackend.PROPERTY, "punch cards");
            DatabaseBackend.requested();
            System.setProperty(DatabaseBackend.PROPERTY, "tape");
            DatabaseBackend.requested();
            assertEquals(2, count(log.toString(), "=tape;"));
            assertEquals(1, count(log.toString(), "=punch cards;"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void outsideAFrameworkThePropertyAnswers() {
        // Only the exact value true clears the reason; yes does not.
        assertTrue(DatabaseBackend.rocksUnusableReason().contains("not an OSGi framework"));
        System.setProperty(DatabaseBackend.ROCKSDB_USABLE_PROPERTY, "yes");
        assertTrue(DatabaseBackend.rocksUnusableReason().contains("not an OSGi framework"));
        System.setProperty(DatabaseBackend.ROCKSDB_USABLE_PROPERTY, "true");
        assertNull(DatabaseBackend.rocksUnusableReason());
    }

    @Test
    public void insideAFrameworkTheStoreAvailabilityServicesAnswer() throws Exception {
        // Felix keeps its storage in a fresh temporary directory, cleaned on first init. The extra
        // system package lets the bundle resolve its slf4j import.
        File storage = Files.createTempDirectory("felix").toFile();
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", storage.getPath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.framework.system.packages.extra", "org.slf4j;version=\"2.0.20\"");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        try {
            Bundle bundle = framework.getBundleContext().installBundle("procore", bundleOf(storage));
            bundle.start();
            // Loaded through the bundle, so these are the bundle's classes and not the ones on the
            // test class path.
            Class<?> backend = bundle.loadClass(DatabaseBackend.class.getName());
            Class<?> availability = bundle.loadClass(StoreAvailability.class.getName());
            assertTrue(reason(backend).startsWith("no RocksDB store is registered"));

            // An availability for the fs store does not count; only the rocksdb one with a null
            // reason makes RocksDB usable.
            bundle.getBundleContext().registerService(availability.getName(), store(availability, "fs", "not this one"), null);
            assertTrue(reason(backend).startsWith("no RocksDB store is registered"));

            bundle.getBundleContext().registerService(availability.getName(), store(availability, "rocksdb", null), null);
            assertNull(reason(backend));
            // The property is not read inside a framework.
            System.setProperty(DatabaseBackend.ROCKSDB_USABLE_PROPERTY, "true");
            assertNull(reason(backend));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * Calls the static method on the bundle's copy of the class.
     */
    private static String reason(Class<?> backend) throws Exception {
        return (String) backend.getMethod("rocksUnusableReason").invoke(null);
    }

    private static Object store(Class<?> availability, String store, String reason) {
        // store and unusableReason return the given values. hashCode and equals go by identity, so
        // the service registry can handle the proxy, and any other method, such as toString,
        // returns a label.
        return Proxy.newProxyInstance(availability.getClassLoader(), new Class<?>[] { availability },
                (proxy, method, args) -> switch (method.getName()) {
                    case "store" -> store;
                    case "unusableReason" -> reason;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> store + " store";
                });
    }

    /** The bundle as the build makes it: the main classes with their manifest. */
    private static InputStream bundleOf(File folder) throws Exception {
        // The directory the main classes were loaded from; its META-INF/MANIFEST.MF carries the
        // bundle headers that the jar is given.
        Path classes = Path.of(DatabaseBackend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest;
        try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        File jar = new File(folder, "procore.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest);
                Stream<Path> files = Files.walk(classes)) {
            // Only .class files are copied. Entry names use / whatever the platform separator is,
            // and the try closes both the jar and the walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return Files.newInputStream(jar.toPath());
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search restarts one past each match, so overlapping matches are counted as well.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

}
