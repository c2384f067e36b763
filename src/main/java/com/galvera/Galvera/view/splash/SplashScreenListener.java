/*
 * Callback that the splash view calls when its retry button is clicked.
 */
package com.galvera.Galvera.view.splash;

public interface SplashScreenListener {
   void onRetry();
}
