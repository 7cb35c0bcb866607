/*
 * Stand-in for InverseOverlay of the generic database engine that this backend plugs into: adds an
 * inverse statement to the inverse overlay of a write, so that reads see it without its being
 * stored at the immutable object.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.impl.query.QueryProcessor;

public class InverseOverlay {
    /** Adds the statement from the object back to the subject; false when reads see it already. */
    public static boolean add(WriteGraphImpl graph, Resource object, Resource inverse, Resource subject) {
        QueryProcessor processor = graph.processor;
        int o = processor.getId(object), i = processor.getId(inverse);
        if (!processor.overlays.add(o, i, processor.getId(subject))) return false;
        // The object's results go now, and again when the write commits or is cancelled.
        processor.updateStatements(o, i);
        return true;
    }
}
