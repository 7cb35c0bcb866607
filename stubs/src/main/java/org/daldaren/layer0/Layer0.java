/*
 * Stand-in for Layer0 of the Layer0 ontology, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.layer0;

import org.daldaren.db.Resource;

public class Layer0 {
    public Resource IsOwnedBy;
}
