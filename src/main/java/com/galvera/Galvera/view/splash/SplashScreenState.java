/*
 * Integer codes for the splash view's states, as passed to SplashScreenView.setState.
 */
package com.galvera.Galvera.view.splash;

public final class SplashScreenState
{
	public static final int LOADING = 1;
	public static final int CONNECTED = 2;
	public static final int FAILED = 3;
	public static final int TIMEOUT = 4;
}
