/*
 * Keeps the latest state type reported by each event origin and answers whether every recorded
 * origin has reached TERMINATED.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;
import com.google.common.collect.Maps;

import java.util.Map;

public class ParentStateTracker
{
	private final Map<Processor, Processor.STATE.TYPE> _parentStates = Maps.newConcurrentMap();

	public ParentStateTracker()
	{
	}

	public void update(Event<Processor.STATE> event)
	{
		_parentStates.put(event.getOrigin(), event.getBody().getType());
	}

	/**
	 * True when no event has been recorded yet, because the loop then finds nothing to reject.
	 */
	public boolean areParentsTerminated()
	{
		for (Processor.STATE.TYPE state : _parentStates.values())
		{
			if (state != Processor.STATE.TYPE.TERMINATED)
			{
				return false;
			}
		}
		return true;
	}
}
