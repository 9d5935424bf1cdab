/*
 * Counts displays per ad unit; both methods lock the tracker, so concurrent trackDisplay calls
 * each add exactly one.
 */
package com.heyzap.mediation;

import com.heyzap.internal.Constants;

import java.util.HashMap;

public class AdUnitOrdinalTracker {
    private final HashMap<Constants.AdUnit, Integer> ordinalMap = new HashMap<Constants.AdUnit, Integer>();

    synchronized public void trackDisplay(Constants.AdUnit adUnit){
        Integer oldVal = ordinalMap.get(adUnit);
        if(oldVal == null){
            oldVal = 0;
        }
        ordinalMap.put(adUnit, oldVal + 1);
    }

    synchronized public int getDisplayOrdinal(Constants.AdUnit adUnit){
        final Integer val = ordinalMap.get(adUnit);
        // An ad unit never tracked reads 0; after two trackDisplay calls it reads 2.
        return (null == val) ? 0 : val;
    }
}
