package com.solrinor.mediaVideo;

/**
 * One video frame: the encoded data from the camera and, once DecoderThread has decoded it, the
 * picture as Y/U/V planes or as RGB565.
 */
public class VideoFrame {

	private final byte[] data;
	private byte[] yData;
	private byte[] uData;
	private byte[] vData;
	private byte[] rgbData;

	public VideoFrame(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getYData() {
		return yData;
	}

	public void setYData(byte[] yData) {
		this.yData = yData;
	}

	public byte[] getUData() {
		return uData;
	}

	public void setUData(byte[] uData) {
		this.uData = uData;
	}

	public byte[] getVData() {
		return vData;
	}

	public void setVData(byte[] vData) {
		this.vData = vData;
	}

	public byte[] getRgbData() {
		return rgbData;
	}

	public void setRgbData(byte[] rgbData) {
		this.rgbData = rgbData;
	}
}
