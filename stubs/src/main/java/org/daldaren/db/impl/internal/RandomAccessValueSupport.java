/*
 * Stand-in for RandomAccessValueSupport of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.internal;

import java.util.Collection;
import org.daldaren.db.Resource;
import org.daldaren.utils.datastructures.Pair;

public interface RandomAccessValueSupport {
    Collection<Pair<Resource,ResourceData>> removeAll();
}
