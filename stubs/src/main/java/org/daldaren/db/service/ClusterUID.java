/*
 * Stand-in for ClusterUID of the database API's services: the database-wide identity of a
 * cluster, two longs. In this backend the first is 0 and the second is the cluster id.
 */
package org.daldaren.db.service;

public class ClusterUID {

    public static final ClusterUID Null = new ClusterUID(0, 0);

    public final long first;
    public final long second;

    public ClusterUID(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public static ClusterUID make(long first, long second) {
        return new ClusterUID(first, second);
    }

    public ResourceUID toRID(int resourceIndex) {
        return new ResourceUID(first, second, resourceIndex);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ClusterUID)) return false;
        ClusterUID other = (ClusterUID) object;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(first) * 31 + Long.hashCode(second);
    }

    @Override
    public String toString() {
        return "[" + first + "." + second + "]";
    }

}
