package com.obvovan.BrotherAR;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
