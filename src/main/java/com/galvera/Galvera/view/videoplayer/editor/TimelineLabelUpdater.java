/*
 * Runnable that writes elapsed time and remaining time as mm:ss into a facecam timeline's labels,
 * skipping any label that is null. For example, position 75500 and duration 200000 give "01:15"
 * and remaining 124500 ms, shown as "-02:04".
 */
package com.galvera.Galvera.view.videoplayer.editor;

final class TimelineLabelUpdater implements Runnable {
   final FacecamTimelineView timeline;
   final int duration;
   final int position;

   TimelineLabelUpdater(FacecamTimelineView timeline, int position, int duration) {
      this.timeline = timeline;
      this.position = position;
      this.duration = duration;
   }

   @Override
   public final void run() {
      if(this.timeline.elapsedTextView != null) {
         int minutes = this.position / 1000 / 60;
         int seconds = this.position / 1000 % 60;
         String elapsed = String.format("%02d:%02d", minutes, seconds);
         this.timeline.elapsedTextView.setText(elapsed);
      }

      if(this.timeline.leftTextView != null) {
         int remaining = this.duration - this.position;
         int remainingMinutes = remaining / 1000 / 60;
         int remainingSeconds = remaining / 1000 % 60;
         String left = String.format("-%02d:%02d", remainingMinutes, remainingSeconds);
         this.timeline.leftTextView.setText(left);
      }

   }
}
