package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene changes found in a recording, in order.
 */
public class SceneChange extends Element {
	/**
	 * Kept in the order added; nothing here sorts by timestamp.
	 */
	private final List<Entry> _entries = new ArrayList<>();

	public void add(final Entry $entry) {
		_entries.add($entry);
	}

	/**
	 * The live list; changes through it change this element.
	 */
	public List<Entry> asList() {
		return _entries;
	}

	@Override
	public TYPE getType() {
		return TYPE.SCENE_CHANGE;
	}

	/**
	 * A scene change: when, in which source, how different and the screenshot taken.
	 */
	@Getter @Setter @Accessors(chain = true)
	public static class Entry extends Element {
		private String _sourceID;
		private Timestamp _timestamp;
		private double _percentDifferent;
		private Asset _screenshot;

		@Override
		public TYPE getType() {
			return TYPE.SCENE_CHANGE_ENTRY;
		}
	}
}
