/*
 * The unique id of a cluster as ClusteringSupport hands it out: a UUID made from longs of the
 * cluster's stored header (ClusterImpl.getUniqueId), equal when the UUIDs are.
 */
package org.daldaren.db.procore.cluster;

import java.util.UUID;

import org.daldaren.db.service.ClusteringSupport;

public class IdImpl implements ClusteringSupport.Id {

    private final UUID uuid;

    public IdImpl(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof IdImpl && uuid.equals(((IdImpl) object).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }

}
