/*
 * Holds one mock video device's settings; Lombok generates chainable accessors without the
 * underscore, so setFps returns this.
 */
package com.obmevan.plugins.capture.video;

import java.awt.Dimension;
import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true, prefix = "_")
public class MockVideoDeviceVO {
    private String _id;
    private String _label;
    private File _source;
    private int _fps = 30;
    /**
     * Each new instance starts with its own -1 by -1 Dimension.
     */
    private Dimension _size = new Dimension(-1, -1);
    private boolean _valid = true;
    private File _thumbnail;
    private String _pixelFormat;
}
