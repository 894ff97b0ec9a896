/*
 * Stand-in for Xuggler's entry point (no registry serves Xuggler): load() loads the stand-in's
 * native library "xuggle" (stubs/src/main/c/xuggle.c), through which IVideoPicture.getMyCPtr()
 * hands a picture's pixels to native code. Without it load() does nothing more.
 */
package com.xuggle.xuggler;

public final class Xuggler {

	private Xuggler() {
	}

	public static void load() {
		try {
			System.loadLibrary("xuggle");
		} catch(final UnsatisfiedLinkError $error) {
			// Only getMyCPtr() needs the library, and fails when it is called without it
		}
	}
}
