/*
 * Shows a header over the video with the uploader's avatar and name, the clip description, and a
 * button that installs or launches the app the clip is about. bindVideo fills the views and
 * decides whether the button shows and which label it carries. Both click handlers read the bound
 * clip at click time and do nothing before a clip is bound. onPlayerAttached places the header
 * below the host's bottombar overlay when that overlay exists.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.model.AppInfo;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.view.ActivityNavigator;
import com.galvera.Galvera.view.ActivityNavigator.NavigationMode;
import com.galvera.Galvera.view.AppLauncher;
import com.galvera.Galvera.view.AppStoreOpener;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.OverlayListener;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeaderOverlay extends BaseView implements OverlayListener
{
    private Button installButton;
    private TextView descriptionView, uploaderView;
    private GalveraImageButton avatarButton;
    View header;
    /**
     * Null until bindVideo; both click handlers check it before use.
     */
    Video clip;

    @Override
    public String getOverlayName()
    {
        return "header";
    }

    @Override
    public View getView()
    {
        return header;
    }

    public HeaderOverlay(Context context)
    {
        super(context);

        removeAutoShowState(PlayerState.ERROR); // disable overlay automatically appearing at error
        removeAutoShowState(PlayerState.IDLE); // disable overlay automatically appearing at idle
        removeAutoShowState(PlayerState.COMPLETED); // disable overlay automatically appearing at complete

        // The views are looked up once here; bindVideo only updates their content.
        header = inflate(R.layout.galvera_video_header);
        avatarButton = (GalveraImageButton)header.findViewById(R.id.userAvatarButton);
        descriptionView = (TextView)header.findViewById(R.id.videoDescription);
        uploaderView = (TextView)header.findViewById(R.id.videoUploaderUsername);
        installButton = (Button)header.findViewById(R.id.installButton);

        installButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(clip != null)
                {
                    // Reached only while the button is visible, which bindVideo allows only when
                    // appInfo has a non-empty package name; a GONE view receives no clicks.
                    AppInfo appInfo = clip.appInfo;

                    // Checked again on every click, because the install state can change after
                    // bindVideo set the button text.
                    if(!GalveraDevice.isAppInstalled(appInfo.packageName))
                    {
                        // The host pauses before the store opener is posted to the header's
                        // message queue, so the opener runs on the UI thread after this click
                        // returns.
                        hostPlayer.pause();
                        AppStoreOpener appStoreOpener = new AppStoreOpener(appInfo);
                        header.post(appStoreOpener);

                        // Capture click event
                        EventBridge.sendEvent(hostPlayer, "appstoreButton", null, "event/click");
                    }
                    else
                    {
                        // Start launch sequence
                        AppLauncher.launch(appInfo.packageName);

                        // Capture click event
                        EventBridge.sendEvent(hostPlayer, "playgameButton", null, "event/click");
                    }
                }
            }
        });

        avatarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(clip != null)
                {
                    // Capture profile button click event
                    if(hostPlayer instanceof CommunicationTarget)
                    {
                        JSONObject data = new JSONObject();
                        try
                        {
                            // If put throws, data goes out without user_id and the event is still
                            // sent.
                            data.put("user_id", clip.userId);
                        }
                        catch (JSONException e)
                        {
                        }

                        EventBridge.sendEvent(hostPlayer, "playerUserProfile", data, "event/player");
                    }

                    // Navigation to the uploader's page runs whether or not the event was sent;
                    // the result listener ignores the result.
                    ActivityNavigator.open("/users/" + clip.userId, NavigationMode.OLD_OR_NEW_ACTIVITY, new ActivityResultListener() {
                        @Override
                        public void onActivityResult(int requestCode, Intent resultData, Bundle navigationParams)
                        {

                        }
                    });
                }
            }
        });
    }

    @Override
    public final void bindVideo(Video video)
    {
        clip = video;

        // The uploader line is the by-text resource, a space, then the username.
        avatarButton.setNormalStateUrl(clip.user.avatarUrl);
        descriptionView.setText(clip.description);
        uploaderView.setText(getString(R.string.galvera_by_text) + " " + clip.user.username);

        // Hide button if game is same that is being reviewed
        if(installButton != null && clip.appInfo != null && clip.appInfo.packageName != null && clip.appInfo.packageName.length() > 0 && context != null
                && !clip.appInfo.packageName.contains(context.getPackageName()))
        {
            // Shown only when the package name is non-empty and does not contain this app's own
            // package name; contains is used, not equals, so any package name that includes this
            // app's name also hides the button.
            installButton.setVisibility(View.VISIBLE);

            // Install state is read only at bind time; the click handler checks it again.
            if(GalveraDevice.isAppInstalled(clip.appInfo.packageName))
            {
                installButton.setText(R.string.galvera_launch_game_text);
            }
            else
            {
                installButton.setText(R.string.galvera_install_game_text);
            }
        }
        else
        {
            if(installButton != null)
            {
                installButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
    {
        // Looked up by name; null when the host has no bottombar overlay, in which case the header
        // keeps default placement at the top.
        BaseView anchor = playerView.getOverlay("bottombar");

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if(anchor != null && anchor.getView() != null)
        {
            headerParams.addRule(RelativeLayout.BELOW, anchor.getView().getId());
        }

        header.setLayoutParams(headerParams);
    }
}
