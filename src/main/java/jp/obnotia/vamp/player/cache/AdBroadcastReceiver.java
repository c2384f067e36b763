/*
 * Routes player actions sent through the app-local LocalBroadcastManager to an AdPlaybackListener,
 * keyed by a per-session broadcast ID. A sender calls sendAction or sendFailure with the ID. Every
 * registered receiver gets the intent, but only the one constructed with the same ID dispatches
 * it, mapping play, completed, close, cancel and failed to listener calls. The resume action is in
 * the filter but dispatches nothing. Events arrive only between register and unregister, and one
 * static action filter is shared by all instances.
 */
package jp.obnotia.vamp.player.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;

import jp.obnotia.vamp.util.ErrorLogger;
import jp.obnotia.vamp.player.VAMPPlayerError;

public final class AdBroadcastReceiver extends BroadcastReceiver {
  /**
   * Created by the first instance and reused by all later ones.
   */
  private static IntentFilter intentFilter;
  private final long broadcastId;
  private Context context;

  private AdPlaybackListener listener;

  public AdBroadcastReceiver(long broadcastId, AdPlaybackListener listener) {
    this.broadcastId = broadcastId;
    this.listener = listener;
    if (intentFilter == null) {
      intentFilter = new IntentFilter();
      intentFilter.addAction("jp.obnotia.vamp.player.action.play");
      intentFilter.addAction("jp.obnotia.vamp.player.action.completed");
      intentFilter.addAction("jp.obnotia.vamp.player.action.close");
      intentFilter.addAction("jp.obnotia.vamp.player.action.cancel");
      intentFilter.addAction("jp.obnotia.vamp.player.action.failed");
      intentFilter.addAction("jp.obnotia.vamp.player.action.resume");
    }

  }

  /**
   * Draws random longs until one is positive, so an ID is never 0 or negative and never equals the
   * -1 default that onReceive uses for intents without an ID.
   */
  public static long newBroadcastId() {
    Random rand;
    long id;
    for(rand = new Random(); (id = rand.nextLong()) <= 0L; id = rand.nextLong()) {
      ;
    }

    return id;
  }

  /**
   * Returns LocalBroadcastManager's result, true when at least one registered receiver matched.
   * The application context is used so every caller reaches the same manager.
   */
  public static boolean sendAction(Context context, long broadcastId, String action) {
    Intent intent = new Intent(action);
    intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", broadcastId);
    return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
  }

  /**
   * The error travels as a Serializable extra and is read back in onReceive by a cast.
   */
  public static boolean sendFailure(Context context, long broadcastId, VAMPPlayerError err) {
    Intent intent = new Intent("jp.obnotia.vamp.player.action.failed");
    intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", broadcastId);
    intent.putExtra("jp.obnotia.vamp.player.err", err);
    return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
  }

  /**
   * The application context is kept so unregister reaches the same manager. A registration failure
   * is logged and swallowed, and the receiver then gets no events.
   */
  public final void register(Context context) {
    this.context = context.getApplicationContext();

    try {
      LocalBroadcastManager.getInstance(this.context).registerReceiver(this, intentFilter);
    } catch (Exception e) {
      ErrorLogger.log(VAMPPlayerError.UNSPECIFIED.toString(), e);
    }

  }

  /**
   * Does nothing if never registered, and nulls the context afterwards so a second call is also a
   * no-op.
   */
  public final void unregister() {
    if (context == null) {
      return;
    }

    try {
      LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    } catch (Exception ignored) {
      ;
    }

    context = null;
  }


  @Override
  public final void onReceive(Context context, Intent intent) {
    // Intents without an ID yield -1, which newBroadcastId never produces, so they are dropped.
    long eventId = intent.getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1L);
    if (broadcastId != eventId) {
      return;
    }

    String intentAction = intent.getAction();
    if ("jp.obnotia.vamp.player.action.play".equals(intentAction)) {
      if (listener != null)
        this.listener.onPlay();
    } else if ("jp.obnotia.vamp.player.action.completed".equals(intentAction)) {
      if (listener != null)
        this.listener.onComplete();
    } else if ("jp.obnotia.vamp.player.action.close".equals(intentAction)) {
      // close reports onClose(false) and cancel reports onClose(true).
      if (listener != null)
        this.listener.onClose(false);
    } else if ("jp.obnotia.vamp.player.action.cancel".equals(intentAction)) {
      if (listener != null)
        this.listener.onClose(true);
    } else if ("jp.obnotia.vamp.player.action.failed".equals(intentAction)) {
      // err is null when the intent lacks the extra, for example a failed action sent through
      // sendAction, and it is passed on as is.
      VAMPPlayerError err = (VAMPPlayerError)intent.getSerializableExtra("jp.obnotia.vamp.player.err");
      if (listener != null)
        this.listener.onFail(err);
    } else if ("jp.obnotia.vamp.player.action.resume".equals(intentAction)) {
    }

  }


}
