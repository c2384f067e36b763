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
   private int state = 0;
   public SplashScreenListener listener = null;

   public SplashScreenView(Context context) {
      super(context);
      View view = this.inflate(R.layout.galvera_splashscreen);
      // The layout is wired here, so the view always opens in the loading state.
      this.onViewAttached(view);
   }

   private void setStatusText(String text) {
      if(this.statusText != null) {
         this.statusText.setText(text);
      }

   }

   @Override
   public final void onClick(View view) {
      if(view == this.closeButton) {
         Galvera.hideGalvera();
      } else if(view == this.retryButton && this.listener != null) {
         // Retry is reported only while a listener is set.
         this.listener.onRetry();
      }

   }

   @Override
   public final void onViewAttached(View view) {
      super.onViewAttached(view);
      this.closeButton = (Button)this.rootView.findViewById(R.id.splashScreenCloseButton);
      this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.splashScreenProgressBar);
      this.statusText = (TextView)this.rootView.findViewById(R.id.splashScreenStatusText);
      this.retryButton = (Button)this.rootView.findViewById(R.id.splashScreenRetryButton);
      this.closeButton.setOnClickListener(this);
      this.retryButton.setOnClickListener(this);
      this.setState(SplashScreenState.LOADING);
   }

   /**
    * The views are used without null checks, so call this only after onViewAttached. 0 is VISIBLE
    * and 4 is INVISIBLE. An unknown state only updates the stored value.
    */
   public final void setState(int state) {
      this.state = state;
      // States are numbered from 1
      switch(this.state) {
      case 1:
         this.progressBar.setVisibility(0);
         this.closeButton.setVisibility(0);
         this.statusText.setVisibility(0);
         this.retryButton.setVisibility(4);
         this.setStatusText(this.getString(R.string.galvera_loading_text));
         break;
      case 2:
         this.progressBar.setVisibility(4);
         this.closeButton.setVisibility(4);
         this.statusText.setVisibility(0);
         this.retryButton.setVisibility(4);
         this.setStatusText(this.getString(R.string.galvera_connection_success));
         break;
      case 3:
      // Both failure states show close and retry. Only SplashScreenState.FAILED gets the failed
      // text; the other gets the timeout text.
      case 4:
         this.progressBar.setVisibility(4);
         this.closeButton.setVisibility(0);
         this.statusText.setVisibility(0);
         this.retryButton.setVisibility(0);
         if(state == SplashScreenState.FAILED) {
            this.setStatusText(this.getString(R.string.galvera_connection_failed));
         } else {
            this.setStatusText(this.getString(R.string.galvera_connection_timeout));
            return;
         }
      }

   }
}
