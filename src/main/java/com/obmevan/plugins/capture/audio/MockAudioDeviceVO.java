/*
 * Holds a device's id, label, source audio file and validity; Lombok adds chained setters and
 * getters named without the underscore.
 */
package com.obmevan.plugins.capture.audio;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain=true, prefix="_")
@ToString
@EqualsAndHashCode
public class MockAudioDeviceVO {
    private String _id;
    private String _label;
    private File _source;
    private boolean _valid;
}
