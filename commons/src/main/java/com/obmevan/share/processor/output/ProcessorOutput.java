package com.obmevan.share.processor.output;

import com.obmevan.share.processor.data_provider.Element;

import java.util.Map;

/**
 * What a processor has produced, by key; registering a key again replaces its element.
 */
public interface ProcessorOutput {

	void register(String $id, Element $element);

	/**
	 * All outputs registered so far, one element per key.
	 */
	Map<String, Element> getRegisteredOutputs();
}
