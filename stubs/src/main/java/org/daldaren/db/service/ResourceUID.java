/*
 * Stand-in for ResourceUID of the database API's services: the database-wide identity of a
 * resource, its cluster's ClusterUID and its index in that cluster.
 */
package org.daldaren.db.service;

public class ResourceUID {

    private final long first;
    private final long second;
    private final int index;

    public ResourceUID(long first, long second, int index) {
        this.first = first;
        this.second = second;
        this.index = index;
    }

    public ClusterUID asCID() {
        return ClusterUID.make(first, second);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ResourceUID)) return false;
        ResourceUID other = (ResourceUID) object;
        return first == other.first && second == other.second && index == other.index;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(first) * 31 + Long.hashCode(second)) * 31 + index;
    }

    @Override
    public String toString() {
        return "[" + first + "." + second + "." + index + "]";
    }

}
