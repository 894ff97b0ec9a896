package com.obmevan.share.processor.data_provider.messages;

import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.Collection;
import java.util.Collections;

/**
 * A serialized element sent to a child processor as an output.
 */
public class OutputMessage {
	private final StringMimeType _content;

	public OutputMessage(final StringMimeType $content) {
		_content = $content;
	}

	public StringMimeType getContent() {
		return _content;
	}

	public Collection<String> getTags() {
		// Always an empty, immutable list; adding to it throws UnsupportedOperationException.
		return Collections.emptyList();
	}
}
