/*
 * Proximity levels with numeric values. compareByValue puts higher values first, so Immediate (3)
 * sorts before Near (2).
 */
package com.telmeno.proximity;

/**
 * Static proximity levels
 *
 */
public enum ProximityLevel {
    NRProximityUnknown(0),
    NRProximityFar(1),
    NRProximityNear(2),
    NRProximityImmediate(3);

    private final int value;

    ProximityLevel(final int proximity) {
        this.value = proximity;
    }

    public static int compareByValue(final ProximityLevel p1, final ProximityLevel p2) {
        return p1.value > p2.value ? -1 : p1.value < p2.value ? 1 : 0;
    }
}
