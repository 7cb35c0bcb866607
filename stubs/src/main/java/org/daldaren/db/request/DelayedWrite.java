/*
 * Stand-in for DelayedWrite of the database API's requests: a write whose body first runs against
 * a DelayedWriteGraph, which reads at once and records the writes; the writes are then made and
 * committed in the same transaction. A body that throws leaves nothing written.
 */
package org.daldaren.db.request;

import org.daldaren.db.common.request.WriteRequest;

public interface DelayedWrite extends WriteRequest {
}
