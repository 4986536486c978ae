/*
 * Loads avmedia first, because av_dsp_init needs it; deinit undoes init.
 */
package com.telnetro.vcactrl;

import org.av.media.av;

public class VcaCtrl
{
	public static void init()
	{
		System.loadLibrary("avmedia");
		av.av_dsp_init();
	}
	
	public static void deinit()
	{
		av.av_dsp_deinit();
	}
}
