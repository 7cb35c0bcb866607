/*
 * Stand-in for ClusteringSupportImpl of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

import org.daldaren.db.service.ClusteringSupport;

public abstract class ClusteringSupportImpl implements ClusteringSupport {
    public ClusteringSupportImpl() {
    }
}
