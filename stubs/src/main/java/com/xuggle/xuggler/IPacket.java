/*
 * Stand-in for Xuggler's encoded packet (no registry serves Xuggler): only named as a type argument
 * here, so it holds nothing.
 */
package com.xuggle.xuggler;

public class IPacket {
}
