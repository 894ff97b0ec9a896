/*
 * Records the latest reported state for each origin processor in a concurrent map, so state events
 * from several threads can be fed in while the terminated check reads.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.helpers;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;
import com.google.common.collect.Maps;

import java.util.Map;

public class ParentStateTracker {

    private final Map<Processor, Processor.STATE.TYPE> _parentStates = Maps.newConcurrentMap();

    public void update(final Event<Processor.STATE> stateEvent) {
        _parentStates.put(stateEvent.getOrigin(), stateEvent.getBody().getType());
    }

    /**
     * Returns true for an empty map, so no parents seen counts as all terminated; any
     * non-TERMINATED latest state makes it false.
     */
    public boolean areParentsTerminated() {
        for (final Processor.STATE.TYPE state : _parentStates.values()) {
            if (state != Processor.STATE.TYPE.TERMINATED) {
                return false;
            }
        }
        return true;
    }

}
