package com.obmevan.share.processor.graph;

/**
 * The processing chain a media package came from.
 */
public interface Graph {

	/**
	 * A step of the chain; package elements may name the node that gave them.
	 */
	interface Node {
		int id();
	}
}
