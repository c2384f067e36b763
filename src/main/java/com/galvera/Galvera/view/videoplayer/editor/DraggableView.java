/*
 * Lets a subclass drag a target view by touch and tell a drag from a tap. attachListeners makes
 * this object both touch and click listener of a view, and onTouch sends down, move and up or
 * cancel events to hooks that record the start, move the target by each step, and on lift mark the
 * gesture as moved if the target ended more than 5dp from its start. onClick then passes the tap
 * to onClicked only when the gesture did not move. setTarget must run before any touch arrives,
 * because every hook reads the target's position.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.galvera.Galvera.view.videoplayer.BaseView;

public abstract class DraggableView extends BaseView implements View.OnClickListener, View.OnTouchListener {
   protected boolean dragging = false;
   private float downRawX;
   private float downRawY;
   private float downViewX;
   private float downViewY;
   private boolean moved = false;
   /**
    * Stays null until setTarget; the touch hooks use it without a check.
    */
   protected View target = null;

   public DraggableView(Context context) {
      super(context);
   }

   protected void onTouchUp(MotionEvent event) {
      if(this.dragging) {
         float deltaX = this.downViewX - this.target.getX();
         float deltaY = this.downViewY - this.target.getY();
         // A drag of more than 5dp suppresses the following click
         if((float)Math.sqrt(Math.pow(deltaX, 2.0D) + Math.pow(deltaY, 2.0D)) / (this.context.getResources().getDisplayMetrics().densityDpi / 160.0F) > 5.0F) {
            this.moved = true;
         }

         this.dragging = false;
      }

   }

   public final void setTarget(View view) {
      this.target = view;
   }

   protected void onTouchDown(MotionEvent event) {
      this.downRawX = event.getRawX();
      this.downRawY = event.getRawY();
      this.downViewX = this.target.getX();
      this.downViewY = this.target.getY();
      // Cleared on every press so a past drag does not block the next tap.
      this.moved = false;
      this.dragging = true;
   }

   public final void attachListeners(View view) {
      if(view != null) {
         view.setOnTouchListener(this);
         view.setOnClickListener(this);
      }

   }

   protected void onTouchMove(MotionEvent event) {
      if(this.dragging) {
         float rawX = event.getRawX();
         float rawY = event.getRawY();
         float deltaX = rawX - this.downRawX;
         float deltaY = rawY - this.downRawY;
         // Each move adds only the change since the previous event, and raw coordinates are
         // screen-based, so moving the target does not shift the reference point for the next
         // step.
         this.target.setX(deltaX + this.target.getX());
         this.target.setY(deltaY + this.target.getY());
         this.downRawX = rawX;
         this.downRawY = rawY;
      }

   }

   @Override
   public void onClick(View view) {
      if(!this.moved) {
         this.onClicked(view);
      }

   }

   /**
    * Empty by default; subclasses override it to handle a real tap.
    */
   public void onClicked(View view) {
   }

   /**
    * A cancel ends a drag the same way a lift does.
    */
   @Override
   public boolean onTouch(View view, MotionEvent event) {
      switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         this.onTouchDown(event);
         break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
         this.onTouchUp(event);
         break;
      case MotionEvent.ACTION_MOVE:
         this.onTouchMove(event);
      }

      // Returning false leaves the event unconsumed, so the view's own click handling still runs
      // and reaches onClick.
      return false;
   }
}
