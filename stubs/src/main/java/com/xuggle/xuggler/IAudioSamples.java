/*
 * Stand-in for Xuggler's audio samples (no registry serves Xuggler): the type a media file reader's
 * listener is handed audio in; nothing on the video path reads it yet.
 */
package com.xuggle.xuggler;

public class IAudioSamples {
}
