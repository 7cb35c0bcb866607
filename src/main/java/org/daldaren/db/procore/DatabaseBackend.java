/*
 * Chooses the store that new databases are written into and reports whether RocksDB can be used in
 * this VM. requested() and explicit() read PROPERTY again on every call, so a changed system
 * property takes effect at once. rocksUnusableReason() first looks for the bundle context of this
 * class. Without one, it reads ROCKSDB_USABLE_PROPERTY. With one, it asks the registered
 * StoreAvailability services and releases each service it got.
 */
package org.daldaren.db.procore;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Which store the Daldaren database uses, and whether the store that was asked
 * for can be used in this VM.
 * <p>
 * Inside an OSGi framework, RocksDB is found through the service
 * {@link StoreAvailability}, registered by the bundle
 * {@code org.daldaren.acorn.rocks}. Outside one,
 * {@link #ROCKSDB_USABLE_PROPERTY} tells whether it can be used.
 */
public final class DatabaseBackend {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseBackend.class);

    /** Which store a new database is written into. */
    public static final String PROPERTY = "org.daldaren.db.backend";

    /** The ProCore file store. */
    public static final String FS = "fs";
    /** The RocksDB store. */
    public static final String ROCKSDB = "rocksdb";

    /**
     * What an empty database is made of. Kept as a separate name so that the
     * code never has to work out which "default" it means.
     */
    public static final String DEFAULT = ROCKSDB;

    /**
     * The last unknown value that was warned about. Only one value is remembered, so a repeated
     * bad value is logged once, but two bad values taken in turn are each logged again.
     */
    private static volatile String warned;

    /** Outside an OSGi framework, "true" when RocksDB can be used in this VM. */
    public static final String ROCKSDB_USABLE_PROPERTY = "org.daldaren.db.backend.rocksdbUsable";

    private DatabaseBackend() {
    }

    /**
     * The store that was asked for, {@link #DEFAULT} when nothing was asked for,
     * and {@link #DEFAULT} with a warning printed once when a value was asked for
     * that does not name a store; see {@link #PROPERTY}.
     */
    public static String requested() {
        String value = System.getProperty(PROPERTY);
        if (value == null) return DEFAULT;
        switch (value) {
            case FS: return FS;
            case ROCKSDB: return ROCKSDB;
            // The literal "default" is accepted and maps to DEFAULT without a warning.
            case "default": return DEFAULT;
            default: break;
        }
        if (!value.equals(warned)) {
            warned = value;
            LOGGER.warn("Unknown {}={}; new databases use the default store, {} (the values are {} and {})", PROPERTY, value, DEFAULT, ROCKSDB, FS);
        }
        return DEFAULT;
    }

    /**
     * Whether {@link #PROPERTY} asked for something specific.
     */
    public static boolean explicit() {
        String value = System.getProperty(PROPERTY);
        // Only the two store names count, so "default" and unknown values give false even though
        // requested() accepts them.
        return ROCKSDB.equals(value) || FS.equals(value);
    }

    /**
     * Why RocksDB cannot store a database in this VM, or {@code null} when it
     * can. Asks the {@link StoreAvailability} services registered for RocksDB;
     * outside an OSGi framework, {@link #ROCKSDB_USABLE_PROPERTY} answers.
     */
    public static String rocksUnusableReason() {
        BundleContext context = context();
        // Only the exact string "true" counts as usable here; a missing property or any other text
        // gives the reason string.
        if (context == null) return "true".equals(System.getProperty(ROCKSDB_USABLE_PROPERTY)) ? null : "this is not an OSGi framework, where the bundle org.daldaren.acorn.rocks would answer (" + "org.daldaren.db.backend.rocksdbUsable is not true" + ")";
        try {
            // A null filter matches every StoreAvailability service. The first service whose
            // store() is rocksdb decides the answer, and services for other stores are skipped.
            for (ServiceReference<StoreAvailability> reference : context.getServiceReferences(StoreAvailability.class, null)) {
                StoreAvailability availability = context.getService(reference);
                // getService gives null when the service went away after its reference was listed.
                if (availability == null) continue;
                try {
                    if (!ROCKSDB.equals(availability.store())) continue;
                    return availability.unusableReason();
                } finally {
                    // Runs on the return and on exceptions too, so every service that was got is
                    // released.
                    context.ungetService(reference);
                }
            }
        }
        catch (InvalidSyntaxException dead) {
            // The filter is null and has no syntax errors to make.
        }
        // Reached when no listed service declares the rocksdb store.
        return "no RocksDB store is registered: the bundle org.daldaren.acorn.rocks, which exists for Windows x86_64 only, is not installed or did not start" + " (this is " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")";
    }

    private static BundleContext context() {
        try {
            // The result is null when this class was not loaded by a bundle, and the caller then
            // treats the VM as outside a framework.
            Bundle bundle = FrameworkUtil.getBundle(DatabaseBackend.class);
            return bundle != null ? bundle.getBundleContext() : null;
        }
        catch (NoClassDefFoundError exception) {
            // The OSGi classes are absent from the classpath, which is also treated as being
            // outside a framework.
            return null;
        }
    }

}
