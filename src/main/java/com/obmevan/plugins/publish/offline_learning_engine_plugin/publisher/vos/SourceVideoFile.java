/*
 * Mutable holder that ties a source video file to its source ID, label and asset; Lombok's @Data
 * generates the accessors, and only the file is set at construction.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.vos;

import com.obmevan.share.processor.data_provider.elements.Asset;

import java.io.File;

import lombok.Data;

@Data
public class SourceVideoFile {
	
	private String _sourceID;	
	private String _label;
	private File _file;
	private Asset _asset;
	
	// CONSTRUCTORS ///////////////////////////////////////////////////////////

		public SourceVideoFile( File file ) {
			_file = file;
			
		}

}
