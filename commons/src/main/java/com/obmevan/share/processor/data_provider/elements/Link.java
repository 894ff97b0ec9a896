/*
 * Holds a title and a URL, read through generated getters, and reports itself as LINK.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;

/**
 * A titled URL.
 */
@Getter
public class Link extends Element {
	private String _title;
	private String _url;

	@Override
	public TYPE getType() {
		return TYPE.LINK;
	}
}
