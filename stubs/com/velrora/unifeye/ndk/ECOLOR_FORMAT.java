/*
 * Stand-in for the AR SDK's ECOLOR_FORMAT (SWIG enum): the pixel format of a camera image.
 */
package com.velrora.unifeye.ndk;

public enum ECOLOR_FORMAT
{
	ECF_YUV420SP, ECF_R5G6B5, ECF_GRAY
}
