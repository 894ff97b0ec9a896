package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entries of a recording, in order; safe to add to while another thread reads.
 */
public class TableOfContents extends Element {
	/**
	 * Each add copies the array and readers iterate a snapshot, so adding during a read never
	 * throws ConcurrentModificationException.
	 */
	private final List<Entry> _entries = new CopyOnWriteArrayList<>();

	public TableOfContents() {
	}

	/**
	 * An entry per scene change, with its screenshot, timestamp and source.
	 */
	public TableOfContents(final SceneChange $sceneChange) {
		// Titles stay null; only screenshot, timestamp and source ID are taken over.
		for (final SceneChange.Entry entry : $sceneChange.asList())
			add(new Entry().setScreenshot(entry.getScreenshot()).setTimestamp(entry.getTimestamp()).setSourceID(entry.getSourceID()));
	}

	public void add(final Entry $entry) {
		_entries.add($entry);
	}

	public List<Entry> asList() {
		return _entries;
	}

	/**
	 * The entries by source ID, sources in order of their first entry.
	 */
	public Map<String, Collection<Entry>> asMap() {
		// Linked keys keep source order; entries with a null source ID group under one null key.
		final ListMultimap<String, Entry> entries = MultimapBuilder.linkedHashKeys().arrayListValues().build();
		for (final Entry entry : _entries)
			entries.put(entry.getSourceID(), entry);
		// Built afresh on each call, so changing the returned map never touches the entries.
		return entries.asMap();
	}

	public boolean isEmpty() {
		return _entries.isEmpty();
	}

	@Override
	public TYPE getType() {
		return TYPE.TABLE_OF_CONTENTS;
	}

	/**
	 * A titled point of a source; the screenshot is an Asset or a RemoteAsset.
	 */
	@Getter @Setter @Accessors(chain = true)
	public static class Entry extends Element {
		private String _sourceID;
		private String _title;
		private Timestamp _timestamp;
		private Element _screenshot;

		public Entry() {
		}

		/**
		 * A shallow copy.
		 */
		public Entry(final Entry $other) {
			setID($other.getID());
			setName($other.getName());
			getTags().addAll($other.getTags());
			_sourceID = $other._sourceID;
			_title = $other._title;
			_timestamp = $other._timestamp;
			// Timestamp and screenshot objects are shared with the original, not copied.
			_screenshot = $other._screenshot;
		}

		@Override
		public TYPE getType() {
			return TYPE.TABLE_OF_CONTENTS_ENTRY;
		}
	}
}
