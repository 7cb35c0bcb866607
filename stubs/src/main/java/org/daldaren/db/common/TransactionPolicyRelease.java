/*
 * Stand-in for TransactionPolicyRelease of the database common library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.common;

import org.daldaren.db.service.TransactionPolicySupport;

public class TransactionPolicyRelease implements TransactionPolicySupport {
    public TransactionPolicyRelease() {
    }
}
