package com.seldafen.reallove;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
