/*
 * Builds a fixed-height bar of player buttons (Galvera, comment, like, share, quality) and keeps
 * its labels and icons in step with a bound Video. The constructor inflates the bar, finds each
 * button, wires one click action per button and sets the static icons. bindVideo then subscribes
 * this view to the video and fills in counts and the like icon, and onVideoFieldsChanged refreshes
 * them as the video reports changed fields. Each click first notifies the host player, then may
 * send a player event and navigate, or log in and optimistically update the like state before a
 * PUT or DELETE request. The quality icon is set from the player in onPlayerAttached and kept
 * current by onQualityChanged.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.EmptyResponseHandler;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.BaseModel;
import com.galvera.Galvera.model.ResultListener;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.model.Video.QualityType;
import com.galvera.Galvera.view.ActivityNavigator;
import com.galvera.Galvera.view.ActivityNavigator.NavigationMode;
import com.galvera.Galvera.view.ViewIdGenerator;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.OverlayListener;
import com.galvera.Galvera.view.videoplayer.CommunicationTarget.PlayerConfigListener;
import com.galvera.Galvera.view.videoplayer.BaseView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;


import java.util.Arrays;

public final class BottomBarView extends BaseView implements ResultListener, OverlayListener, PlayerConfigListener {
   /**
    * Read from AppConfig in the constructor and used twice: as the wrapper layout's height and as
    * the side of the square bounds every icon is drawn at.
    */
   private int buttonBarHeight = 0;
   private View buttonBar;
   private View commentButton;
   private View galveraButton;
   private View likeButton;
   public View qualityButton;
   private View shareButton;
   private RelativeLayout buttonBarLayout;
   /**
    * Null until bindVideo runs, so the comment, Galvera, like and share clicks do nothing before a
    * video is bound.
    */
   Video video;

   public BottomBarView(Context context) {
      super(context);
      this.addAutoShowState(PlayerState.IDLE);
      this.buttonBarHeight = AppConfig.getInt(4003);
      this.buttonBarLayout = new RelativeLayout(context);
      this.buttonBarLayout.setId(ViewIdGenerator.generateId());
      // Full width, with the height fixed to the configured bar height.
      this.buttonBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.buttonBarHeight));
      // The inflated bar is placed inside the fixed-height wrapper and stretched to fill it;
      // getView hands out the wrapper, not the inflated bar.
      this.buttonBar = this.inflate(R.layout.galvera_video_button_bar);
      this.buttonBarLayout.removeAllViews();
      this.buttonBarLayout.addView(this.buttonBar);
      this.buttonBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      // Buttons are looked up inside the wrapper; any id missing from the layout gives null, which
      // setButtonAction, setButtonIcon and the count setters all skip.
      this.galveraButton = this.buttonBarLayout.findViewById(R.id.galveraButtonBarButton);
      this.commentButton = this.buttonBarLayout.findViewById(R.id.commentButtonBarButton);
      this.likeButton = this.buttonBarLayout.findViewById(R.id.likeButtonBarButton);
      this.shareButton = this.buttonBarLayout.findViewById(R.id.shareButtonBarButton);
      this.qualityButton = this.buttonBarLayout.findViewById(R.id.videoQualityButtonBarButton);
      this.setButtonAction(this.galveraButton, BottomBarAction.GALVERA_BUTTON_CLICKED);
      this.setButtonAction(this.commentButton, BottomBarAction.COMMENT_BUTTON_CLICKED);
      this.setButtonAction(this.likeButton, BottomBarAction.LIKE_BUTTON_CLICKED);
      this.setButtonAction(this.shareButton, BottomBarAction.SHARE_BUTTON_CLICKED);
      this.setButtonAction(this.qualityButton, BottomBarAction.QUALITY_TOGGLE_BUTTON_CLICKED);
      // The quality button gets no icon here; its HD on or off icon is set only once a player is
      // attached.
      this.setButtonIcon(this.galveraButton, R.drawable.galvera_video_icon_galvera);
      this.setButtonIcon(this.commentButton, R.drawable.galvera_video_icon_comment);
      this.setButtonIcon(this.likeButton, R.drawable.galvera_video_icon_like);
      this.setButtonIcon(this.shareButton, R.drawable.galvera_video_icon_share_small);
      // The field is not assigned by this point in the constructor, so this branch does not run
      // here. The counts are first filled in by bindVideo.
      if(this.video != null) {
         this.setCommentsCount(this.video.commentsCount);
         this.setLikesCount(this.video.likesCount);
         this.setLiked(this.video.liked);
      }

   }

   private void setButtonIcon(View view, int drawableId) {
      if(view != null) {
         Drawable drawable = view.getContext().getResources().getDrawable(drawableId);
         // setCompoundDrawables draws with the bounds already on the drawable, so they must be set
         // first; with a bar height of 48 the icon is 48 by 48 pixels. A Button keeps its text and
         // shows the icon on its left, an ImageButton has its image replaced and fit to centre,
         // and any other view type gets no icon.
         drawable.setBounds(0, 0, this.buttonBarHeight, this.buttonBarHeight);
         if(view instanceof Button) {
            ((Button)view).setCompoundDrawables(drawable, null, null, null);
         } else if(view instanceof ImageButton) {
            ((ImageButton)view).setImageDrawable(drawable);
            ((ImageButton)view).setScaleType(ImageView.ScaleType.FIT_CENTER);
         }
      }

   }

   /**
    * Wires one button to one action. The player is told about every press first, before the action
    * is checked and even if the action then does nothing.
    */
   private void setButtonAction(final View view, final BottomBarAction action) {
      if(view != null) {
         view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
               BottomBarView.this.hostPlayer.notifyButtonPressed();
               switch(action) {
               case COMMENT_BUTTON_CLICKED:
                  // Comment and Galvera clicks both open the video's page and ignore its result.
                  // They do nothing while no video is set.
                  if(BottomBarView.this.video != null) {
                     // The event is only sent when the host implements CommunicationTarget; the
                     // navigation below happens either way.
                     if(BottomBarView.this.hostPlayer instanceof CommunicationTarget) {
                        EventBridge.sendEvent(BottomBarView.this.hostPlayer, "playerComment", null, "event/player");
                     }

                     // With a video id of 42 this opens "/videos/42".
                     ActivityNavigator.open("/videos/" + BottomBarView.this.video.id, NavigationMode.OLD_OR_NEW_ACTIVITY, new ActivityResultListener() {
                        @Override
                        public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
                        }
                     });
                  }
                  return;
               case GALVERA_BUTTON_CLICKED:
                  if(BottomBarView.this.video != null) {
                     if(BottomBarView.this.hostPlayer instanceof CommunicationTarget) {
                        EventBridge.sendEvent(BottomBarView.this.hostPlayer, "playerGalvera", null, "event/player");
                     }

                     ActivityNavigator.open("/videos/" + BottomBarView.this.video.id, NavigationMode.OLD_OR_NEW_ACTIVITY, new ActivityResultListener() {
                        @Override
                        public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
                        }
                     });
                     return;
                  }
                  // A null video falls through to the end of the switch, with the same effect as
                  // the early return in the comment case.
                  break;
               case LIKE_BUTTON_CLICKED:
                  if(BottomBarView.this.video != null) {
                     // The like state picks the request: an unliked video goes through PUT here, a
                     // liked one falls past this block to the DELETE path.
                     if(!BottomBarView.this.video.liked) {
                        if(BottomBarView.this.hostPlayer instanceof CommunicationTarget) {
                           // The event is sent before login, so it goes out even when login then
                           // fails and nothing else happens.
                           EventBridge.sendEvent(BottomBarView.this.hostPlayer, "playerLike", null, "event/player");
                        }

                        // Nothing is changed until login succeeds; onError only returns true.
                        AccountManager.login(new LoginListener() {
                           @Override
                           public final boolean onError(Exception error) {
                              return true;
                           }

                           @Override
                           public final boolean onLogin(Account account) {
                              // Update the like state right away and revert it if the request fails
                              BottomBarView.this.video.setLiked(true);
                              // The buttons are not touched here; their text and icon change only
                              // through onVideoFieldsChanged. With 10 likes the count becomes 11
                              // before the request is sent.
                              BottomBarView.this.video.setLikesCount(BottomBarView.this.video.likesCount + 1);
                              // The success handler is empty because the video already holds the
                              // new state.
                              ApiClient.send(HttpMethod.PUT, "/me/likes/" + BottomBarView.this.video.id, null, new EmptyResponseHandler() {
                                 @Override
                                 public final void onProgress(long value) {
                                 }

                                 @Override
                                 public final void onError(Exception error) {
                                    BottomBarView.this.video.setLiked(false);
                                    // The revert subtracts from the count as it stands now, not
                                    // from a saved value, so 11 goes back to 10 unless the count
                                    // changed meanwhile.
                                    BottomBarView.this.video.setLikesCount(BottomBarView.this.video.likesCount - 1);
                                 }

                                 @Override
                                 public final void onSuccess(Object result) {
                                 }
                              });
                              return true;
                           }
                        });
                        return;
                     }

                     // Reached only when the video is already liked.
                     if(BottomBarView.this.hostPlayer instanceof CommunicationTarget) {
                        EventBridge.sendEvent(BottomBarView.this.hostPlayer, "playerUnlike", null, "event/player");
                     }

                     AccountManager.login(new LoginListener() {
                        @Override
                        public final boolean onError(Exception error) {
                           return true;
                        }

                        @Override
                        public final boolean onLogin(Account account) {
                           BottomBarView.this.video.setLiked(false);
                           // Mirrors the like path: 11 likes become 10 at once, and a failed
                           // DELETE sets liked back to true and adds one again.
                           BottomBarView.this.video.setLikesCount(BottomBarView.this.video.likesCount - 1);
                           ApiClient.send(HttpMethod.DELETE, "/me/likes/" + BottomBarView.this.video.id, null, new EmptyResponseHandler() {
                              @Override
                              public final void onProgress(long value) {
                              }

                              @Override
                              public final void onError(Exception error) {
                                 BottomBarView.this.video.setLiked(true);
                                 BottomBarView.this.video.setLikesCount(BottomBarView.this.video.likesCount + 1);
                              }

                              @Override
                              public final void onSuccess(Object result) {
                              }
                           });
                           return true;
                        }
                     });
                     return;
                  }
                  break;
               // This branch casts the player without an instanceof check and does not need a
               // video. It flips the quality between HD and SD, and the icon follows through
               // onQualityChanged.
               case QUALITY_TOGGLE_BUTTON_CLICKED:
                  // A player at HD switches to SD; any other quality switches to HD.
                  BottomBarView.this.hostPlayer.setQuality(BottomBarView.this.hostPlayer.getQuality() == CommunicationTarget.HD?CommunicationTarget.SD:CommunicationTarget.HD);
                  return;
               case SHARE_BUTTON_CLICKED:
                  if(BottomBarView.this.video != null) {
                     if(BottomBarView.this.hostPlayer instanceof CommunicationTarget) {
                        EventBridge.sendEvent(BottomBarView.this.hostPlayer, "playerShare", null, "event/player");
                     }

                     // Sharing needs a logged-in account; the share page "/videos/<id>/share"
                     // opens only from onLogin, while the event above is sent even if login fails.
                     AccountManager.login(new LoginListener() {
                        @Override
                        public final boolean onError(Exception error) {
                           return true;
                        }

                        @Override
                        public final boolean onLogin(Account account) {
                           ActivityNavigator.open("/videos/" + BottomBarView.this.video.id + "/share", NavigationMode.OLD_OR_NEW_ACTIVITY, new ActivityResultListener() {
                              @Override
                              public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
                              }
                           });
                           return true;
                        }
                     });
                     return;
                  }
                  break;
               // Each of the five BottomBarAction values has its own case, so this only logs for a
               // value that lacks one.
               default:
                  DeviceLog.log("Unhandled BottomBar action " + action.name());
               }

            }
         });
      }
   }

   /**
    * Picks the active or plain like icon and sizes it through setButtonIcon like every other icon.
    */
   private void setLiked(boolean liked) {
      int drawableId;
      if(liked) {
         drawableId = R.drawable.galvera_video_icon_like_active;
      } else {
         drawableId = R.drawable.galvera_video_icon_like;
      }

      this.setButtonIcon(this.likeButton, drawableId);
   }

   /**
    * Counts appear only when the like button is a Button; 7 is shown as the text "7", and an
    * ImageButton shows no number.
    */
   private void setLikesCount(int count) {
      if(this.likeButton instanceof Button) {
         ((Button)this.likeButton).setText(String.valueOf(count));
      }

   }

   private void setCommentsCount(int count) {
      if(this.commentButton instanceof Button) {
         ((Button)this.commentButton).setText(String.valueOf(count));
      }

   }

   /**
    * Calls for any model other than the bound video are ignored. Each field name is checked
    * separately, so one call listing "likes_count" and "user_liked" updates both the label and the
    * icon.
    */
   @Override
   public final void onVideoFieldsChanged(BaseModel model, String[] fields) {
      if(model == this.video && this.buttonBarLayout != null) {
         if(Arrays.asList(fields).indexOf("likes_count") != -1) {
            this.setLikesCount(this.video.likesCount);
         }

         if(Arrays.asList(fields).indexOf("comments_count") != -1) {
            this.setCommentsCount(this.video.commentsCount);
         }

         if(Arrays.asList(fields).indexOf("user_liked") != -1) {
            DeviceLog.log(String.format("Video user_liked %b", this.video.liked));
            this.setLiked(this.video.liked);
         }
      }

   }

   /**
    * HD gives the on icon; every other quality gives the off icon.
    */
   @Override
   public final void onQualityChanged(QualityType quality) {
      this.setButtonIcon(this.qualityButton, quality == CommunicationTarget.HD?R.drawable.galvera_video_icon_hd_on:R.drawable.galvera_video_icon_hd_off);
   }

   /**
    * Unsubscribing from the old video first stops its later changes from reaching this bar.
    * newVideo must not be null, since addListener is called on it before anything else; counts and
    * the like icon are then copied at once, so the bar does not wait for a change event.
    */
   @Override
   public final void bindVideo(Video newVideo) {
      if(this.video != null) {
         this.video.removeListener(this);
      }

      newVideo.addListener(this);
      this.video = newVideo;
      this.setCommentsCount(this.video.commentsCount);
      this.setLikesCount(this.video.likesCount);
      this.setLiked(this.video.liked);
   }

   /**
    * The icon is taken from the attaching player's current quality before BaseView's own attach
    * handling runs.
    */
   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
      this.setButtonIcon(this.qualityButton, player.getQuality() == CommunicationTarget.HD?R.drawable.galvera_video_icon_hd_on:R.drawable.galvera_video_icon_hd_off);
      super.onPlayerAttached(player);
   }

   /**
    * Rotation and other configuration changes leave the bar as it is.
    */
   @Override
   public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration configuration) {
   }

   @Override
   public final String getOverlayName() {
      return "bottombar";
   }

   @Override
   public final View getView() {
      // Returns the fixed-height wrapper built in the constructor.
      return this.buttonBarLayout;
   }

   /**
    * One value per button; setButtonAction captures it in that button's click listener, and the
    * switch there decides what each does.
    */
   static enum BottomBarAction {
      GALVERA_BUTTON_CLICKED,
      LIKE_BUTTON_CLICKED,
      COMMENT_BUTTON_CLICKED,
      SHARE_BUTTON_CLICKED,
      QUALITY_TOGGLE_BUTTON_CLICKED;
   }
}
