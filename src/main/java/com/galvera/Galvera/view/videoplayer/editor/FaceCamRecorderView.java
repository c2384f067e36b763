/*
 * Records a front-camera video with microphone audio while the host editor plays its video from
 * the start. onPlayerAttached opens the camera, clears earlier tracks of the current type, pauses
 * and rewinds the player, and locks screen orientation. It then computes camera rotations, sizes
 * the preview container, and starts a four second countdown. When the countdown ends, a
 * MediaRecorder is configured on the camera and writes to a path from the track store, then
 * recording and playback start together. releaseCamera tears down the recorder, preview, camera,
 * orientation lock and the editor overlays. It is reached from the stop button, activity pause,
 * playback completion and a failed start. camera and outputPath are static, so they are shared by
 * all instances.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.facecam.CameraHelper;
import com.galvera.Galvera.facecam.CameraPreview;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.AudioTrackStore;
import com.galvera.Galvera.session.AudioTrackStoreProvider;
import com.galvera.Galvera.session.AudioTrackType;
import com.galvera.Galvera.view.videoplayer.EditorPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerListener;
import com.galvera.Galvera.view.videoplayer.RecordingState;

@SuppressLint({"NewApi"})
public final class FaceCamRecorderView extends BaseOverlayView implements Application.ActivityLifecycleCallbacks, PlayerListener {
   private RelativeLayout root;
   private RelativeLayout faceCamContainer;
   // -1 never equals a computed rotation, so the first attach always applies one.
   private int displayOrientation = -1;
   // Passed to MediaRecorder as the orientation hint; it keeps -1 when no activity was found.
   int recordingOrientation = -1;
   private Activity activity = null;
   private Application application = null;
   private CameraPreview videoPreview;
   private Camera.Size previewSize = null;
   // Static and shared across instances; releaseCamera sets it back to null.
   static Camera camera = null;
   Camera.Size pictureSize = null;
   private int width;
   private int height;
   static String outputPath = null;
   private Camera.CameraInfo cameraInfo;
   AudioTrackStore mediaStore = null;
   MediaRecorder recorder;
   // This flag controls muting, while track clearing reads the host editor's own trimmed flag. The
   // constructor's Boolean is unboxed, so it must not be null.
   boolean trimmed = false;
   View stopButton;
   // The countdown before the take, and the layout that shows it; a take ended during it cancels it.
   private CountDownTimer countdown;
   private View countdownLayout;

   public FaceCamRecorderView(Context context, Boolean trimmed) {
      super(context);
      this.root = new RelativeLayout(context);
      this.trimmed = trimmed.booleanValue();
      this.mediaStore = AudioTrackStoreProvider.getStore();
   }

   @Override
   protected final void onTouchUp(MotionEvent event) {
      super.onTouchUp(event);
      // Stores the corner the overlay was dragged to; the next attach restores it through
      // getSavedCorner.
      FaceCam.saveCameraCorner(this.origin, this.mediaStore);
   }

   @Override
   public final void onActivityCreated(Activity activity, Bundle bundle) {
   }

   @Override
   public final void onActivityDestroyed(Activity activity) {
   }

   @Override
   public final void onActivityPaused(Activity activity) {
      // Pausing the activity ends the take and frees the camera for other apps.
      this.releaseCamera();
   }

   @Override
   public final void onActivityResumed(Activity activity) {
   }

   @Override
   public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
   }

   @Override
   public final void onActivityStarted(Activity activity) {
   }

   @Override
   public final void onActivityStopped(Activity activity) {
   }

   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView view) {
      super.onPlayerAttached(view);
      RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      this.root.setLayoutParams(rootParams);
      final RelativeLayout parent = (RelativeLayout)this.root.getParent();
      // Setup happens only when the root already has a parent and a camera opens; otherwise no
      // countdown starts and nothing is recorded.
      if(parent != null) {
         this.cameraInfo = new Camera.CameraInfo();
         camera = CameraHelper.openCamera(this.cameraInfo);
         if(camera != null) {
            if(((EditorPlayerView)this.hostPlayer).trimmed) {
               this.mediaStore.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
               this.mediaStore.clearItems(AudioTrackType.CAMERA_TRIMMED);
            } else {
               this.mediaStore.clearItems(AudioTrackType.MICROPHONE);
               this.mediaStore.clearItems(AudioTrackType.CAMERA);
            }

            this.activity = AppContext.getActivity();
            if(this.activity != null) {
               this.application = this.activity.getApplication();
               if(this.application != null) {
                  // Registered so onActivityPaused can end the take; releaseCamera unregisters it.
                  this.application.registerActivityLifecycleCallbacks(this);
               }
            }

            // Cleared up front, so only a recorder that stops cleanly later marks the take as
            // successful.
            RecordingState.setSuccessRecording(false);
            this.hostPlayer.pause();
            this.hostPlayer.seekTo(0);
            // Playback buttons are hidden and the trimmer is disabled during the take;
            // releaseCamera shows and enables them again.
            this.hostPlayer.getOverlay("editor-playback-buttons").hide();
            this.hostPlayer.getOverlay("trimmer").disable();
            this.root.removeAllViews();
            RelativeLayout editorLayout = (RelativeLayout)this.inflate(R.layout.galvera_video_facecam_editor);
            this.root.addView(editorLayout);
            this.setTarget(editorLayout);
            float density = this.context.getResources().getDisplayMetrics().density;
            // Padding is 10 dp converted to pixels, with five times that at the bottom. At density
            // 2.0 this is 20 px on three sides and 100 px at the bottom.
            int padding = (int)(10.0F * density);
            this.customPadding = new Rect(padding, padding, padding, padding * 5);
            this.defaultPadding = new Rect(padding, padding, padding, padding);
            this.target.setPadding(this.customPadding.left, this.customPadding.top, this.customPadding.right, this.customPadding.bottom);
            this.root.requestLayout();
            this.root.invalidate();
            this.previewSize = CameraHelper.getSize(camera, true);
            // The picture size, not the preview size, later becomes the recorded video size.
            this.pictureSize = CameraHelper.getSize(camera, false);
            if(this.activity != null) {
               int degrees = 0;
               // Locks the activity to its current rotation and records that rotation in degrees
               // for the camera math below.
               switch(this.activity.getWindowManager().getDefaultDisplay().getRotation()) {
               case Surface.ROTATION_0:
                  this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  break;
               case Surface.ROTATION_90:
                  degrees = 90;
                  this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                  break;
               case Surface.ROTATION_180:
                  degrees = 180;
                  this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                  break;
               case Surface.ROTATION_270:
                  degrees = 270;
                  this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
               }

               int cameraRotation;
               int displayRotation;
               if(this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                  // Worked example: a front camera with orientation 270 and display ROTATION_0
                  // gives cameraRotation 270 and displayRotation (360-270)%360 = 90.
                  cameraRotation = (degrees + this.cameraInfo.orientation) % 360;
                  // The front camera preview is mirrored
                  displayRotation = (360 - cameraRotation) % 360;
               } else {
                  // Worked example: a back camera with orientation 90 and display ROTATION_90
                  // gives (90-90+360)%360 = 0 for both values.
                  displayRotation = (this.cameraInfo.orientation - degrees + 360) % 360;
                  cameraRotation = displayRotation;
               }

               // The camera is updated only when the rotation changed; it sets both preview
               // orientation and the rotation parameter.
               if(this.displayOrientation != displayRotation) {
                  camera.setDisplayOrientation(displayRotation);
                  Camera.Parameters rotationParams = camera.getParameters();
                  rotationParams.setRotation(displayRotation);
                  camera.setParameters(rotationParams);
                  this.displayOrientation = displayRotation;
               }

               this.recordingOrientation = cameraRotation;
            }

            Camera.Parameters cameraParams = camera.getParameters();
            // These parameters go to the CameraPreview constructor and are not applied to the
            // camera here.
            cameraParams.setPreviewSize(this.previewSize.width, this.previewSize.height);
            // Created once per take; releaseCamera clears it so the next attach builds a new
            // preview.
            if(this.videoPreview == null) {
               this.videoPreview = new CameraPreview(this.context, camera, cameraParams);
               this.videoPreview.setZOrderMediaOverlay(true);
               this.attachListeners(this.videoPreview);
            }

            this.faceCamContainer = (RelativeLayout)this.root.findViewById(R.id.galveraFaceCamVideoEditor);
            this.faceCamContainer.addView(this.videoPreview);
            ViewGroup.LayoutParams containerParams = this.faceCamContainer.getLayoutParams();
            this.width = containerParams.width;
            this.height = containerParams.height;
            boolean landscape;
            // Only one side is scaled by the preview aspect ratio; the other keeps its layout
            // value.
            if(this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
               landscape = true;
            } else {
               landscape = false;
            }

            // Only one side is scaled. For example, in portrait a 120 px wide container with a
            // ratio of 1.5 becomes 180 px wide.
            float aspectRatio = FaceCam.aspectRatio(this.previewSize.width, this.previewSize.height, false);
            if(landscape) {
               this.height = (int)(this.height * aspectRatio);
            } else {
               this.width = (int)(this.width * aspectRatio);
            }

            containerParams.height = this.height;
            containerParams.width = this.width;
            this.faceCamContainer.setLayoutParams(containerParams);
            this.setOrigin(FaceCam.getSavedCorner());
            this.countdownLayout = this.inflate(R.layout.galvera_facecam_countdown);
            // The countdown goes on the parent, then the root is brought to front so the preview
            // stays above it.
            parent.addView(countdownLayout);
            final TextView countDownText = (TextView)this.countdownLayout.findViewById(R.id.countDown);
            countDownText.setVisibility(View.VISIBLE);
            this.root.bringToFront();
            // May be null, in which case no stop button is wired for this take.
            final FacecamTimelineView timeline = (FacecamTimelineView)this.hostPlayer.getOverlay("facecamtimeline");
            // Runs for 4000 ms, ticking every 1000 ms, and starts recording when it finishes.
            this.countdown = (new CountDownTimer(4000L, 1000L) {
               int seconds = 0;

               @Override
               public final void onFinish() {
                  try {
                     // The recorder is configured only when both the camera and the track store
                     // exist.
                     if(FaceCamRecorderView.camera != null && FaceCamRecorderView.this.mediaStore != null) {
                        // Android requires the camera to be unlocked before MediaRecorder can use
                        // it; releaseCamera locks it again.
                        FaceCamRecorderView.camera.unlock();
                        FaceCamRecorderView.this.recorder = new MediaRecorder();
                        FaceCamRecorderView.this.recorder.setCamera(FaceCamRecorderView.camera);
                        // MediaRecorder needs sources set before the output format, and the format
                        // before encoders and size, so this order must be kept.
                        FaceCamRecorderView.this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                        FaceCamRecorderView.this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        FaceCamRecorderView.this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        FaceCamRecorderView.this.recorder.setVideoSize(FaceCamRecorderView.this.pictureSize.width, FaceCamRecorderView.this.pictureSize.height);
                        FaceCamRecorderView.this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        FaceCamRecorderView.this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                        FaceCamRecorderView.this.recorder.setAudioSamplingRate(44100);
                        FaceCamRecorderView.this.recorder.setOrientationHint(FaceCamRecorderView.this.recordingOrientation);
                        if(((EditorPlayerView)FaceCamRecorderView.this.hostPlayer).trimmed) {
                           FaceCamRecorderView.this.mediaStore.clearItems(AudioTrackType.MICROPHONE_TRIMMED);
                           FaceCamRecorderView.this.mediaStore.clearItems(AudioTrackType.CAMERA_TRIMMED);
                           // The matching tracks are cleared again just before their path is taken
                           // as the output file.
                           FaceCamRecorderView.outputPath = FaceCamRecorderView.this.mediaStore.getItemPath(AudioTrackType.CAMERA_TRIMMED);
                        } else {
                           FaceCamRecorderView.this.mediaStore.clearItems(AudioTrackType.MICROPHONE);
                           FaceCamRecorderView.this.mediaStore.clearItems(AudioTrackType.CAMERA);
                           FaceCamRecorderView.outputPath = FaceCamRecorderView.this.mediaStore.getItemPath(AudioTrackType.CAMERA);
                        }

                        FaceCamRecorderView.this.recorder.setOutputFile(FaceCamRecorderView.outputPath);
                     }

                     // Set before prepare; releaseCamera clears it on every exit path.
                     RecordingState.setRecording(true);
                     countDownText.setText(null);
                     parent.removeView(FaceCamRecorderView.this.countdownLayout);
                     // An untrimmed take mutes the video so its sound does not reach the
                     // microphone.
                     if(!FaceCamRecorderView.this.trimmed) {
                        FaceCamRecorderView.this.hostPlayer.setVolume(0.0F, 0.0F);
                     }

                     if(timeline != null) {
                        FaceCamRecorderView.this.stopButton = timeline.timelineView.findViewById(R.id.stopButton);
                        // Tapping stop ends the take through the common teardown.
                        FaceCamRecorderView.this.stopButton.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public final void onClick(View view) {
                              FaceCamRecorderView.this.releaseCamera();
                           }
                        });
                     }

                     // Playback starts after the recorder, from position 0 set at attach, so video
                     // and recording begin together.
                     FaceCamRecorderView.this.recorder.prepare();
                     FaceCamRecorderView.this.recorder.start();
                     FaceCamRecorderView.this.hostPlayer.play();
                  } catch (Exception e) {
                     // Any setup failure tears everything down. The recorder was never started, so
                     // its stop throws, is caught, and the take is not marked successful.
                     FaceCamRecorderView.this.releaseCamera();
                  }

               }

               @Override
               public final void onTick(long millisUntilFinished) {
                  if(countDownText != null && Math.round(millisUntilFinished) != this.seconds) {
                     // Truncates to whole seconds; for example, 2998 ms left shows "2".
                     this.seconds = (int)(Math.round(millisUntilFinished) / 1000.0F);
                     countDownText.setText("" + this.seconds);
                  }

               }
            }).start();
         }
      }

   }

   @Override
   public final void onPlayerStateChanged(GalveraGenericVideoPlayerView view, PlayerState state) {
      super.onPlayerStateChanged(view, state);
      if(state == PlayerState.COMPLETED) {
         // The end of playback ends the take.
         this.releaseCamera();
      }

   }

   @Override
   public final String getOverlayName() {
      return "facecam";
   }

   @Override
   public final View getView() {
      return this.root;
   }

   // Single teardown path; each step checks for null, so a second call finds little left to do.
   public final void releaseCamera() {
      RecordingState.setRecording(false);
      if(this.application != null) {
         this.application.unregisterActivityLifecycleCallbacks(this);
      }

      if(this.recorder != null) {
         try {
            // Only a clean stop marks success, and a successful take is what later adds a
            // FaceCamView to the editor.
            this.recorder.stop();
            RecordingState.setSuccessRecording(true);
         } catch (RuntimeException e) {
         }

         this.recorder.release();
         this.recorder = null;
      }

      if(this.countdown != null) {
         this.countdown.cancel();
         // Checked because onFinish may already have removed the countdown layout.
         if(this.countdownLayout.getParent() != null) {
            ((ViewGroup)this.countdownLayout.getParent()).removeView(this.countdownLayout);
         }
      }

      if(this.faceCamContainer != null) {
         this.faceCamContainer.removeView(this.videoPreview);
         this.faceCamContainer = null;
      }

      this.videoPreview = null;
      if(camera != null) {
         // Each camera call has its own try, so one failure does not skip the release that
         // follows.
         try {
            camera.lock();
         } catch (Exception e) {
         }

         try {
            camera.stopPreview();
         } catch (Exception e) {
         }

         try {
            camera.release();
         } catch (Exception e) {
         }

         camera = null;
      }

      if(this.activity != null) {
         // Undoes the lock set when attached.
         this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }

      // Puts the editor back after a take: it removes the recording overlays, adds a FaceCamView
      // only after a successful stop, re-adds the notices, seeks to 1, and shows the buttons and
      // trimmer again.
      if(this.hostPlayer != null) {
         this.hostPlayer.pause();
         this.hostPlayer.seekTo(0);
         EditorPlayerView editor = (EditorPlayerView)this.hostPlayer;
         editor.removeOverlay(editor.recordingOverlay);
         editor.removeOverlay(editor.recordingTimeline);
         if(RecordingState.getSuccessRecording()) {
            editor.faceCamView = new FaceCamView(editor.getContext());
            editor.addOverlay(editor.faceCamView);
         }

         editor.editorButtons.addAutoShowState(PlayerState.STARTED);
         editor.addOverlay(editor.processingNotice);
         editor.addOverlay(editor.loadingSpinner);
         editor.seekTo(1);
         this.hostPlayer.getOverlay("editorbuttons").show();
         this.hostPlayer.getOverlay("editor-playback-buttons").show();
         this.hostPlayer.getOverlay("trimmer").enable();
      }

   }
}
