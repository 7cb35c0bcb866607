/*
 * Asks for a collection, either with no argument or toward a long target.
 */
package fi.torrarex.daldaren.procore.internal;

public interface ClusterCollector {
    void collect();
    void collect(long target);
}
