/*
 * Stand-in for ResourceData of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.internal;

public class ResourceData {
    public BinaryFile binaryFile;
}
