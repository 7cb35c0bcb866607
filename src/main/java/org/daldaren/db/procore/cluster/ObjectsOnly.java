/*
 * Adapts the object callbacks of ForEachObjectProcedure and ForEachObjectContextProcedure to the
 * SyncMultiProcedure interfaces. Each object is passed straight through. The end of delivery is
 * dropped because the wrapped procedures have no callback for it. Failures become exceptions
 * thrown back to the caller instead of being delivered.
 */
package org.daldaren.db.procore.cluster;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ForEachObjectContextProcedure;
import org.daldaren.db.impl.ForEachObjectProcedure;
import org.daldaren.db.procedure.SyncContextMultiProcedure;
import org.daldaren.db.procedure.SyncMultiProcedure;

/**
 * Passes each object on to a {@link ForEachObjectProcedure}, ignores the end of
 * the delivery and rethrows failures as {@link DatabaseException}.
 * {@link Context} does the same for a {@link ForEachObjectContextProcedure}.
 */
final class ObjectsOnly implements SyncMultiProcedure<Resource> {

    private final ForEachObjectProcedure procedure;

    ObjectsOnly(ForEachObjectProcedure procedure) {
        this.procedure = procedure;
    }

    @Override
    public void execute(ReadGraph graph, Resource object) throws DatabaseException {
        procedure.execute(graph, object);
    }

    @Override
    public void finished(ReadGraph graph) {
    }

    @Override
    public void exception(ReadGraph graph, Throwable throwable) throws DatabaseException {
        // The failure is thrown back to the code that delivered it, so it does not go to the
        // wrapped procedure.
        throw failed(throwable);
    }

    /**
     * A DatabaseException is returned as it is. Any other Throwable is wrapped, with the original
     * kept as the cause.
     */
    static DatabaseException failed(Throwable throwable) {
        return throwable instanceof DatabaseException ? (DatabaseException) throwable : new DatabaseException(throwable);
    }

    static final class Context<C> implements SyncContextMultiProcedure<C, Resource> {

        private final ForEachObjectContextProcedure<C> procedure;

        Context(ForEachObjectContextProcedure<C> procedure) {
            this.procedure = procedure;
        }

        @Override
        public void execute(ReadGraph graph, C context, Resource object) throws DatabaseException {
            procedure.execute(graph, context, object);
        }

        @Override
        public void finished(ReadGraph graph, C context) {
        }

        public void exception(ReadGraph graph, Throwable throwable) throws DatabaseException {
            // Uses the same conversion as the outer class, so both adapters throw the same
            // exception types.
            throw ObjectsOnly.failed(throwable);
        }

    }

}
