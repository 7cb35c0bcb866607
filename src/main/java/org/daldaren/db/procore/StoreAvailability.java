package org.daldaren.db.procore;

/**
 * Whether a store can be used in this VM, declared as a service by a bundle
 * that provides the store. {@link DatabaseBackend#rocksUnusableReason()} looks
 * this up rather than naming that bundle.
 */
public interface StoreAvailability {

    /**
     * The store that this declares about, as {@link DatabaseBackend#PROPERTY}
     * names it.
     */
    String store();

    /**
     * Why the store cannot be used in this VM, or null when it can.
     */
    String unusableReason();

}
