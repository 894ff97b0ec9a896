/*
 * Holds one scene change report: frame number, probability and duration. Only code in this package
 * can build it, since the constructor is package-private, and no setter exists, so the values stay
 * as created; toString prints all three.
 */
package com.obmevan.scene_change_detection;

public class Result {

    private int _frameNumber;
    private float _probability;
    private int _duration;

    Result(int frameNumber, float probability, int duration) {
        _frameNumber = frameNumber;
        _probability = probability;
        _duration = duration;
    }

    public int getFrameNumber() {
        return _frameNumber;
    }

    public float getProbability() {
        return _probability;
    }

    public int getDuration() {
        return _duration;
    }

    @Override
    public String toString() {
        return "Result(" +
                "frameNumber=" + _frameNumber +
                " probability=" + _probability +
                " duration=" + _duration +
                ')';
    }
}
