package org.daldaren.db.procore.cluster;

public class FlatTable {
}
