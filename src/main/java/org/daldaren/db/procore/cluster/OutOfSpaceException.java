/*
 * Exception that ClusterMapSmall throws when one more foreign resource does not fit, so that
 * ClusterSmall.addRelation can turn the cluster into a ClusterBig.
 */
package org.daldaren.db.procore.cluster;

import org.daldaren.db.exception.DatabaseException;

public class OutOfSpaceException extends DatabaseException {
    public OutOfSpaceException(String message) {
        super(message);
    }
}
