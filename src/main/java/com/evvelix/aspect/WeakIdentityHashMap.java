package com.evvelix.aspect;

import org.apache.commons.collections4.map.AbstractReferenceMap.ReferenceStrength;
import org.apache.commons.collections4.map.ReferenceIdentityMap;

/**
 * A map whose keys are compared by identity and held weakly, so that a JDBC statement the program
 * drops is not kept alive by the trace.
 */
class WeakIdentityHashMap extends ReferenceIdentityMap {

	private static final long serialVersionUID = 1l;

	WeakIdentityHashMap() {
		super(ReferenceStrength.WEAK, ReferenceStrength.HARD);
	}
}
