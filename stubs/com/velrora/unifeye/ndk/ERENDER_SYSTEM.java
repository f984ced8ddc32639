/*
 * Stand-in for the AR SDK's ERENDER_SYSTEM (SWIG enum): the render system initializeRenderer is asked
 * for. The stand-in engine draws with the Android canvas whichever is named.
 */
package com.velrora.unifeye.ndk;

public enum ERENDER_SYSTEM
{
	ERENDER_SYSTEM_OPENGL_ES_2_0
}
