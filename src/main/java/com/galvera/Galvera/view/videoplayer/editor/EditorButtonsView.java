/*
 * Editor overlay holding browse and share buttons plus optional face cam and microphone buttons,
 * all inside a RelativeLayout that getView returns. The constructor registers auto-show states and
 * builds the layout. layoutButtons inflates it again on every configuration change and rebinds the
 * click handlers. Face cam and microphone clicks either open the matching editor view or start a
 * runtime permission request with the editor as listener. Browse and share clicks send an event
 * through EventBridge and then navigate through ActivityNavigator. The host player is cast to
 * EditorPlayerView wherever editor state is needed.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraDevice.PermissionActivity;
import com.galvera.Galvera.view.ActivityNavigator;
import com.galvera.Galvera.view.ActivityNavigator.NavigationMode;
import com.galvera.Galvera.view.ViewIdGenerator;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;

public final class EditorButtonsView extends BaseView implements View.OnClickListener, PlayerListener {
   private View browseButton;
   private View shareButton;
   private RelativeLayout buttonContainer;
   private View microphoneButton;
   private View faceCamButton;

   public EditorButtonsView(Context context) {
      super(context);
      // RECORDING, ERROR and IDLE are registered with the base auto-show set here; STARTED is
      // added only in onPlayerAttached.
      this.addAutoShowState(PlayerState.RECORDING);
      this.addAutoShowState(PlayerState.ERROR);
      this.addAutoShowState(PlayerState.IDLE);
      this.buttonContainer = new RelativeLayout(context);
      this.buttonContainer.setId(ViewIdGenerator.generateId());
      this.layoutButtons();
   }

   private void layoutButtons() {
      // Clears the previous inflation so a rebuild after a configuration change does not stack a
      // second copy of the buttons.
      this.buttonContainer.removeAllViews();
      this.buttonContainer.addView(this.inflate(R.layout.galvera_editor_buttons));
      this.browseButton = this.buttonContainer.findViewById(R.id.editorBrowseButton);
      this.shareButton = this.buttonContainer.findViewById(R.id.editorShareButton);
      // && binds tighter than ||, so the button shows when camera, recording and face cam are
      // supported on API 18+, or when face cam is supported on API 23+. When the check fails, the
      // button is not looked up, gets no click listener, and keeps its layout visibility.
      if(GalveraDevice.isCameraSupported() && GalveraDevice.isRecordingSupported() && GalveraDevice.isFaceCamSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 || GalveraDevice.isFaceCamSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.faceCamButton = this.buttonContainer.findViewById(R.id.galveraShowFaceCamButton);
         this.faceCamButton.setOnClickListener(this);
         this.faceCamButton.setVisibility(View.VISIBLE);
      }

      // The second branch needs only API 23+. For example, an API 23 device that reports no
      // microphone still gets a visible microphone button.
      if(GalveraDevice.isRecordingSupported() && GalveraDevice.isMicrophoneSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         this.microphoneButton = this.buttonContainer.findViewById(R.id.galveraShowMicrophoneAvatar);
         this.microphoneButton.setOnClickListener(this);
         this.microphoneButton.setVisibility(View.VISIBLE);
      }

      // Browse and share are always wired, so the inflated layout must contain both ids.
      this.browseButton.setOnClickListener(this);
      this.shareButton.setOnClickListener(this);
      this.buttonContainer.setId(ViewIdGenerator.generateId());
   }

   @Override
   public final void addListener(PlayerListener listener) {
      // Synchronizes on the same list object that removeListener locks.
      synchronized(this.listeners) {
         this.listeners.add(listener);
      }
   }

   @Override
   public final String getOverlayName() {
      // This name is the key other overlays use with getOverlay, as FaceCamRecorderView does to
      // show these buttons again.
      return "editorbuttons";
   }

   @Override
   public final View getView() {
      return this.buttonContainer;
   }

   @Override
   public final void onClick(View view) {
      // The face cam opens only when both the camera and microphone flags are set. Otherwise API
      // 23+ asks for CAMERA and RECORD_AUDIO together. Below API 23 with a flag missing, the click
      // does nothing.
      if(view == this.faceCamButton) {
         EditorPlayerView editor = (EditorPlayerView)this.hostPlayer;
         if(editor.faceCamAvailable && editor.microphoneAvailable) {
            editor.showFaceCam();
         } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
            // The editor is registered as listener before the request starts, so the permission
            // result is delivered to it.
            PermissionActivity.setListener(editor);
            GalveraDevice.startPermissionRequest("GalveraVideoEditor", "onFaceCamButtonClicked", permissions);
         }
      }

      if(view == this.microphoneButton) {
         EditorPlayerView editor = (EditorPlayerView)this.hostPlayer;
         // Opens the microphone view only when microphoneAvailable is set. Otherwise RECORD_AUDIO
         // alone is requested on API 23+.
         if(editor.microphoneAvailable) {
            editor.showMicrophone();
         } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
            PermissionActivity.setListener(editor);
            GalveraDevice.startPermissionRequest("GalveraVideoEditor", "onMicrophoneButtonClicked", permissions);
         }
      }

      // Browse results are ignored because the result listener is empty.
      if(view == this.browseButton) {
         EventBridge.sendEvent(this.hostPlayer, "galveraButtonPressed");
         ActivityNavigator.open(AppConfig.get("kGalveraDefaultPathKey"), NavigationMode.OLD_OR_NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public final void onActivityResult(int code, Intent intent, Bundle extras) {
            }
         });
      } else if(view == this.shareButton && Galvera.canShowSharing()) {
         // Reached only when Galvera.canShowSharing() allows it. 17 is the request code for the
         // result.
         EventBridge.sendEvent(this.hostPlayer, "shareReplayButtonPressed");
         // Only result code 50001 is handled. It opens the "path" extra, or the default path when
         // that key is absent, and passes this same listener so later results follow the same
         // rule.
         ActivityNavigator.openForResult(NavigationMode.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public final void onActivityResult(int code, Intent intent, Bundle extras) {
               switch(code) {
               case 50001:
                  ActivityNavigator.open(extras.getString("path", AppConfig.get("kGalveraDefaultPathKey")), NavigationMode.OLD_OR_NEW_ACTIVITY, this);
                  break;
               }

            }
         }, 17);
      }

   }

   @Override
   public final void onConfigurationChanged(GalveraGenericVideoPlayerView view, Configuration configuration) {
      // Rebuilding replaces every button reference, so views from the previous layout must not be
      // kept elsewhere.
      this.layoutButtons();
   }

   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView view) {
      this.addAutoShowState(PlayerState.STARTED);
      // Full width and content height; the params are set before the base class attaches the view.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      this.buttonContainer.setLayoutParams(params);
      super.onPlayerAttached(view);
   }

   @Override
   public final void removeListener(PlayerListener listener) {
      // Uses the same lock as addListener.
      synchronized(this.listeners) {
         this.listeners.remove(listener);
      }
   }
}
