/*
 * Shows a panel of suggested videos and an install-or-launch button for the video's app once
 * playback reaches COMPLETED, plus a replay button that reloads the current video. Each bindVideo
 * call clears the panel and sends a suggestions request. Answers that arrive after a newer bind
 * are dropped by comparing the captured request number with suggestionRequest. Every suggestion
 * row and the install icon load their bitmaps asynchronously and post the drawable update to
 * rootView. Tapping a row switches the host player to that video and sends a selection event.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.cache.BitmapCallback;
import com.galvera.Galvera.cache.ImageLoader;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResultCallback;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.model.AppInfo;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.model.Video.QualityType;
import com.galvera.Galvera.view.AppLauncher;
import com.galvera.Galvera.view.AppStoreOpener;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.OverlayListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the endscreen view
 * 
 */
public final class EndscreenView extends BaseView implements OverlayListener{
  /**
   * Video from the latest bindVideo; the replay and install handlers read it at click time, and
   * the install click does nothing while it is null.
   */
  Video video = null;
  /**
   * Set while a suggestions request is outstanding; bindVideo clears it and onSuccess clears it
   * after adding the rows, but onError leaves it set until the next bind.
   */
  boolean suggestionsLoading = false;
  /**
   * Rows added for the current video; reset to 0 on each bind and raised once per parsed
   * suggestion.
   */
  int suggestionCount = 0;
  // Counts the suggestion requests, so only the last one's answer fills the list.
  int suggestionRequest = 0;

  View rootView = null;
  LinearLayout videoContainer = null;
  private View replayButton;
  private View installButton;

  public EndscreenView(Context context) {
    super(context);

    // Clearing drops whatever states the base class registered, so COMPLETED is the only state
    // that auto-shows the endscreen.
    autoShowStates.clear();
    addAutoShowState(PlayerState.COMPLETED);

    rootView = inflate(R.layout.galvera_video_endscreen);
    videoContainer = (LinearLayout) rootView.findViewById(R.id.endscreenVideoContainer);
    installButton = rootView.findViewById(R.id.endscreenInstallButton);
    
    // The endscreen layout reuses the player control buttons, and only replay stays visible here.
    replayButton      = rootView.findViewById(R.id.galveraControlReplayButton);
    View playButton   = rootView.findViewById(R.id.galveraControlPlayButton);
    View pauseButton  = rootView.findViewById(R.id.galveraControlPauseButton);
    
    // hide play & pause buttons
    playButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.GONE);
    
    // replay the current video
    replayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        // The event goes out before setVideo, so listeners see the replay before the same video is
        // loaded again.
        EventBridge.sendEvent(hostPlayer, "replayButtonPressed", null);
        hostPlayer.setVideo(video);
        
      }
    });
    // install or launch the game
    installButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        if(video!=null){
          AppInfo app = video.appInfo;
          // Install state is checked again at click time rather than trusting the label set in
          // bindVideo, so an app installed after binding is launched.
          if(!GalveraDevice.isAppInstalled(app.packageName)){ // if not installed, open store
            // The player pauses first, and the store opener is posted to rootView so it runs on
            // the UI thread after this click handler returns.
            hostPlayer.pause();
            AppStoreOpener storeOpener = new AppStoreOpener(app);
            rootView.post(storeOpener);
            EventBridge.sendEvent(hostPlayer, "appstoreButton",null,"event/click");
          }
          else{
            AppLauncher.launch(app.packageName);
            EventBridge.sendEvent(hostPlayer, "playgameButton",null,"event/click");
          }
          
        }
        
      }
    });
    
  }

  @Override
  public String getOverlayName() {
    return "endscreen";
  }

  @Override
  public View getView() {
    return rootView;
  }

  @Override
  public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
    // The endscreen fills the player but sits above the timeline and below the bottom bar when
    // those overlays exist and have views, using their view ids as anchors.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    
    final BaseView timeline = player.getOverlay("timeline");
    final BaseView bars = player.getOverlay("bottombar");

    if(timeline != null && timeline.getView() != null) lp.addRule(RelativeLayout.ABOVE, timeline.getView().getId());
    if(bars != null && bars.getView() != null) lp.addRule(RelativeLayout.BELOW, bars.getView().getId());
    
    rootView.setLayoutParams(lp);
  }

  
  @Override
  public void bindVideo(Video video) {
    this.video = video;
    suggestionCount = 0;
    suggestionsLoading = false;
    
    videoContainer.removeAllViews();
    // Scroll returns to the start so a new list does not open at the old offset.
    videoContainer.scrollTo(0, 0);
        
    if(!suggestionsLoading){
      suggestionsLoading = true;
      // For video id 42 this asks for
      // "/search?type=video&custom=suggested_videos&id=42&flatten=true&limit=8".
      String url = String.format("/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8", this.video.id);
      // Each bind takes a new number. If bindVideo runs again before this answer arrives,
      // suggestionRequest moves on and this callback returns without touching the panel.
      final int request = ++suggestionRequest;
      
      ApiClient.send(HttpMethod.GET, url, null, new ResultCallback() {
        
        @Override
        public void onSuccess(Object result) {
          if (request != suggestionRequest) {
            return;
          }
          // The result is cast to a JSONArray. An element that fails to parse throws JSONException
          // and is skipped, and the loop goes on with the next one.
          JSONArray data = (JSONArray)result;
          for (int i = 0; i < data.length(); i++){
            try {
              JSONObject obj = data.getJSONObject(i);
              final Video suggestion = new Video(obj);
              
              RelativeLayout child = (RelativeLayout) inflate(R.layout.galvera_video_endscreen_video);
              final GalveraImageView thumbView = ((GalveraImageView)child.findViewById(R.id.endscreenThumb));
              
              // The thumbnail address is the suggestion's baseUrl followed by its MEDIUM thumb
              // path, or null when there is no MEDIUM thumb.
              String baseUrl = suggestion.thumbs!=null && suggestion.thumbs.containsKey(QualityType.MEDIUM) ? suggestion.baseUrl + suggestion.thumbs.get(QualityType.MEDIUM) : null; 
              
              ImageLoader.download(baseUrl, null, new BitmapCallback() {

                @Override
                public void onBitmapLoaded(String url, final Bitmap bitmap) {
                  // The drawable is set inside a Runnable posted to rootView, so the view change
                  // runs on the UI thread.
                  rootView.post(new Runnable() {

                    @Override
                    public void run() {
                      BitmapDrawable drawable =  new BitmapDrawable(EndscreenView.this.getResources(), bitmap);
                      thumbView.setImageDrawable(drawable);
                    }
                  });
                }
              });
              
              child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Both checks require a CommunicationTarget host: the first switches playback to
                  // the suggestion, and the second reports it as cfVideoSelect with index
                  // "endscreen" and the chosen id.
                  if(hostPlayer instanceof CommunicationTarget){
                    hostPlayer.setVideo(suggestion);
                  }
                  if(hostPlayer instanceof CommunicationTarget){
                    
                    JSONObject eventData = new JSONObject();
              
                    try {
                      eventData.put("index", "endscreen");
                      eventData.put("selectedVideoId", suggestion.id);
                    } catch(Exception e){
                      DeviceLog.error("Error genrating eventData");
                    }
                    
                    EventBridge.sendEvent(hostPlayer, "cfVideoSelect", eventData); 
                  }
                }
              });
              
              videoContainer.addView(child);
              suggestionCount++;
            } catch (JSONException e) {
              
            }
          }
          // Reached only after every element has been tried, including ones skipped by parse
          // errors.
          suggestionsLoading = false;
          
        }
        
        @Override
        public void onProgress(long progress) {
          
        }
        
        @Override
        public void onError(Exception e) {
          
        }
      }); 
    }
    
    // The button appears only when appInfo exists with a non-empty packageName; otherwise it is
    // hidden in the else branch.
    if(installButton != null && (video.appInfo != null && video.appInfo.packageName != null) && video.appInfo.packageName.length() > 0) {
      final TextView installButtonText = (TextView) installButton.findViewById(R.id.endscreenInstallButtonText);
      final GalveraImageView installButtonImage = (GalveraImageView) installButton.findViewById(R.id.endscreenInstallButtonImage);
      
      installButton.setVisibility(View.VISIBLE);
      // The label shows the install state at bind time: launch text if the app is installed,
      // install text if not.
      if(GalveraDevice.isAppInstalled(video.appInfo.packageName)){ // if installed, launch game
        installButtonText.setText(R.string.galvera_launch_game_text);
      }
      else{  // otherwise open the store
        installButtonText.setText(R.string.galvera_install_game_text);
      }
      
      // The app icon loads the same way as the thumbnails, with the drawable posted to rootView.
      ImageLoader.download(video.appInfo.icon.url, null, new BitmapCallback() {

        @Override
        public void onBitmapLoaded(String url, final Bitmap bitmap) {
          rootView.post(new Runnable() {

            @Override
            public void run() {
              BitmapDrawable drawable =  new BitmapDrawable(EndscreenView.this.getResources(), bitmap);
              installButtonImage.setImageDrawable(drawable);
            }
          });
        }
      }); 
        
    }
    else{
      if(installButton != null) installButton.setVisibility(View.GONE);
    }
  }
  
}
