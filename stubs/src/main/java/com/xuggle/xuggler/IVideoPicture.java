/*
 * Stand-in for Xuggler's video picture (no registry serves Xuggler): the pixels are a direct
 * buffer, whose address getMyCPtr() gives native code, packed with no padding between lines or
 * planes (see IPixelFormat.Type), and pts and timestamp are one value in microseconds. A buffer
 * is shared by the references copyReference() makes and is left to the garbage collector, so
 * delete() never wipes what another reference reads.
 */
package com.xuggle.xuggler;

import java.nio.ByteBuffer;

public class IVideoPicture {
	private IPixelFormat.Type _type;
	private int _width;
	private int _height;
	private ByteBuffer _data;
	private boolean _complete;
	private long _pts;

	private IVideoPicture(final IPixelFormat.Type $type, final int $width, final int $height, final ByteBuffer $data) {
		_type = $type;
		_width = $width;
		_height = $height;
		_data = $data;
	}

	/**
	 * A zeroed and not yet complete picture.
	 */
	public static IVideoPicture make(final IPixelFormat.Type $type, final int $width, final int $height) {
		return new IVideoPicture($type, $width, $height, ByteBuffer.allocateDirect($type == IPixelFormat.Type.YUV420P ? size($width, $height) : 3 * $width * $height));
	}

	/**
	 * A new picture with its own copy of the pixels and metadata of {@code $source}.
	 */
	public static IVideoPicture make(final IVideoPicture $source) {
		final IVideoPicture picture = make($source._type, $source._width, $source._height);
		picture.copy($source);
		return picture;
	}

	private static int size(final int $width, final int $height) {
		return $width * $height + 2 * (($width + 1) / 2) * (($height + 1) / 2);
	}

	/**
	 * Copies the pixels and metadata of {@code $source} into this picture, taking a new buffer when
	 * the size differs.
	 */
	public boolean copy(final IVideoPicture $source) {
		if($source == null) return false;
		if(getSize() != $source.getSize()) _data = ByteBuffer.allocateDirect($source.getSize());
		_data.put(0, $source._data, 0, getSize());
		_type = $source._type;
		_width = $source._width;
		_height = $source._height;
		_complete = $source._complete;
		_pts = $source._pts;
		return true;
	}

	/**
	 * A new picture over the same pixels, with a pts of its own.
	 */
	public IVideoPicture copyReference() {
		final IVideoPicture reference = new IVideoPicture(_type, _width, _height, _data);
		reference._complete = _complete;
		reference._pts = _pts;
		return reference;
	}

	/**
	 * Drops this reference; the pixels stay for any other reference to them.
	 */
	public void delete() {
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public IPixelFormat.Type getPixelType() {
		return _type;
	}

	public boolean isComplete() {
		return _complete;
	}

	public void setComplete(final boolean $complete, final IPixelFormat.Type $type, final int $width, final int $height, final long $pts) {
		_complete = $complete;
		_pts = $pts;
	}

	public long getPts() {
		return _pts;
	}

	public void setPts(final long $pts) {
		_pts = $pts;
	}

	public void setTimeStamp(final long $timeStamp) {
		_pts = $timeStamp;
	}

	public int getSize() {
		return _data.capacity();
	}

	public void get(final int $position, final byte[] $destination, final int $destinationPosition, final int $length) {
		_data.get($position, $destination, $destinationPosition, $length);
	}

	public void put(final byte[] $source, final int $sourcePosition, final int $position, final int $length) {
		_data.put($position, $source, $sourcePosition, $length);
	}

	public long getTimeStamp() {
		return _pts;
	}

	/**
	 * A new view of all the planes, at position 0.
	 */
	public ByteBuffer getByteBuffer() {
		return _data.duplicate();
	}

	/**
	 * The address of the pixels, for native code; needs the library Xuggler.load() loads.
	 */
	public long getMyCPtr() {
		return address(_data);
	}

	private static native long address(ByteBuffer $buffer);

	/**
	 * The bytes of one line of a plane: the width for Y, half of it (rounded up) for U and V.
	 */
	public int getDataLineSize(final int $plane) {
		if(_type != IPixelFormat.Type.YUV420P) return $plane == 0 ? 3 * _width : 0;
		return $plane == 0 ? _width : $plane < 3 ? (_width + 1) / 2 : 0;
	}
}
