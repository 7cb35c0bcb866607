package org.daldaren.db.procore.cluster;

import org.daldaren.db.Session;

public class TestCluster {
    public static void test(Session session) {
        throw new UnsupportedOperationException("later: XSupport maintenance and test operations, and EventSupport");
    }
}
