/*
 * Stand-in for ForEachObjectProcedure of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public interface ForEachObjectProcedure {
    void execute(ReadGraph graph, Resource object);
}
