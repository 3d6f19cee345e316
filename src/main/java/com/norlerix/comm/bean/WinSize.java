package com.norlerix.comm.bean;

/**
 * 窗口尺寸（像素）
 */
public class WinSize {
	/**
	 * Both sizes start at 0 until set.
	 */
	public int Width;
	public int Height;
}
