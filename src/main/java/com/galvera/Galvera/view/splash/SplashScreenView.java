/*
 * Builds and drives a splash screen overlay. The constructor inflates the layout and calls
 * onViewAttached itself. That method finds the four child views, routes their clicks to this
 * class, and starts in the loading layout. After that, setState toggles view visibility and the
 * status string for each known state. A close click calls the static Galvera.hideGalvera. A retry
 * click is forwarded to the public listener when one is set.
 */
package com.galvera.Galvera.view.splash;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.BaseView;

/**
 * Splash view with three layouts: loading, connected, and failed or timed out. Close hides
 * Galvera, and retry is passed to the listener.
 */
public final class SplashScreenView extends BaseView implements View.OnClickListener {
   private Button closeButton = null;
   private ProgressBar progressBar = null;
   private TextView statusText = null;
   private Button retryButton = null;
   /**
    * Last value passed to setState, stored even when it matches no case.
    */
   private int state = 0;
   /**
    * May stay null, in which case retry clicks are ignored.
    */
   public SplashScreenListener listener = null;

   public SplashScreenView(Context context) {
      super(context);
      // Calling onViewAttached here means the views are bound and the LOADING layout is applied
      // before the constructor returns.
      View view = this.inflate(R.layout.galvera_splashscreen);
      this.onViewAttached(view);
   }

   /**
    * Unlike setState, this guards against a missing status view.
    */
   private void setStatusText(String text) {
      if(this.statusText != null) {
         this.statusText.setText(text);
      }

   }

   @Override
   public final void onClick(View view) {
      // Matches by identity against the stored buttons, so clicks from any other view do nothing.
      if(view == this.closeButton) {
         Galvera.hideGalvera();
      } else if(view == this.retryButton && this.listener != null) {
         this.listener.onRetry();
      }

   }

   @Override
   public final void onViewAttached(View view) {
      super.onViewAttached(view);
      // rootView is read after super.onViewAttached, so that call must come first.
      this.closeButton = this.rootView.findViewById(R.id.splashScreenCloseButton);
      this.progressBar = this.rootView.findViewById(R.id.splashScreenProgressBar);
      this.statusText = this.rootView.findViewById(R.id.splashScreenStatusText);
      this.retryButton = this.rootView.findViewById(R.id.splashScreenRetryButton);
      this.closeButton.setOnClickListener(this);
      this.retryButton.setOnClickListener(this);
      // Runs only after every view lookup, because setState dereferences them all without checks.
      this.setState(SplashScreenState.LOADING);
   }

   /**
    * The views are used without null checks, so call this only after onViewAttached. An unknown
    * state only updates the stored value.
    */
   public final void setState(int state) {
      this.state = state;
      switch(this.state) {
      case SplashScreenState.LOADING:
         this.progressBar.setVisibility(View.VISIBLE);
         this.closeButton.setVisibility(View.VISIBLE);
         this.statusText.setVisibility(View.VISIBLE);
         this.retryButton.setVisibility(View.INVISIBLE);
         this.setStatusText(this.getString(R.string.galvera_loading_text));
         break;
      case SplashScreenState.CONNECTED:
         this.progressBar.setVisibility(View.INVISIBLE);
         // CONNECTED also hides close, so no button is visible in this state.
         this.closeButton.setVisibility(View.INVISIBLE);
         this.statusText.setVisibility(View.VISIBLE);
         this.retryButton.setVisibility(View.INVISIBLE);
         this.setStatusText(this.getString(R.string.galvera_connection_success));
         break;
      case SplashScreenState.FAILED:
      // FAILED and TIMEOUT show the same views and differ only in status text. For example,
      // TIMEOUT shows close and retry, hides the spinner, and shows the timeout string.
      case SplashScreenState.TIMEOUT:
         this.progressBar.setVisibility(View.INVISIBLE);
         this.closeButton.setVisibility(View.VISIBLE);
         this.statusText.setVisibility(View.VISIBLE);
         this.retryButton.setVisibility(View.VISIBLE);
         if(state == SplashScreenState.FAILED) {
            this.setStatusText(this.getString(R.string.galvera_connection_failed));
         } else {
            this.setStatusText(this.getString(R.string.galvera_connection_timeout));
            return;
         }
      }

   }
}
