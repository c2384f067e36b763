/*
 * Drives one video ad at a time through the PlayerState cycle for an activity. loadVAST checks
 * preconditions, moves IDLE to LOADING, creates a VideoAdController with this object as its event
 * callback, and starts the load either at once or after the advertising-ID wait. Each controller
 * event arrives through an AdEventCallback method and is posted to a Handler as a Runnable, which
 * sets READY, resets, or calls the listener on the handler's thread. show() is accepted only in
 * READY and defers the start to the decor view. Package-private fields are shared with those
 * runnables.
 */
package jp.obnotia.vamp.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.AdCache;
import jp.obnotia.vamp.player.cache.AdEventCallback;
import jp.obnotia.vamp.player.cache.AdIdUtils;
import jp.obnotia.vamp.player.cache.QAEventLog;
import jp.obnotia.vamp.player.cache.VideoAdController;
import jp.obnotia.vamp.util.ErrorLogger;

public class VAMPPlayer implements AdEventCallback {
  Activity activity;
  /**
   * Read and written here, by the posted runnables and by ShowRunnable.
   */
  PlayerState state;
  VAMPPlayerListener listener;
  /**
   * Set by loadVAST and cleared, after release(), by reset().
   */
  VideoAdController vastLoader;
  /**
   * Bound to the looper of the thread that constructs the player, so construction needs a looper
   * thread; every listener callback is delivered there.
   */
  private Handler handler = new Handler();

  /**
   * QA logging settings, used only by onDownloadStart and set through setQATestMode.
   */
  private String logTag = "DEBUG";
  private boolean qaMode = false;
  private HashMap qaParams = null;
  
  /**
   * Both permission checks run, so each missing permission is logged before the state is set.
   */
  public VAMPPlayer(Activity activity) {
    this.activity = activity;
    state = PlayerState.IDLE;

    boolean hasPermissions = true;

    // パーミッションのチェック
    if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
        PackageManager.PERMISSION_GRANTED) {
      hasPermissions = false;
      AdResponse.logWarning("INTERNET permission not found.");
    }

    if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
      hasPermissions = false;
      AdResponse.logWarning("ACCESS_NETWORK_STATE permission not found.");
    }

    if (!hasPermissions) {
      // PERMISSION_ERROR is sticky: reset() keeps it, so every later load or show fails with
      // SETTING_ERROR.
      state = PlayerState.PERMISSION_ERROR;
    }

    // The ID fetch runs on its own thread; loadVAST later waits on its completion flag.
    AdIdUtils.fetchAdvertisingId(this.activity);
    ErrorLogger.loadQaTestFlag(activity);
  }

  /**
   * Releases the controller before dropping it so its resources are freed; returns the state to
   * IDLE, except a missing permission, which stays.
   */
  final void reset() {
    if (vastLoader != null) {
      vastLoader.release();
      vastLoader = null;
    }
    if (this.state != PlayerState.PERMISSION_ERROR) {
      this.state = PlayerState.IDLE;
    }
  }

  /**
   * Checks run in order and the first failing one wins: permission, activity present, activity not
   * finishing, network. On failure, onFail is posted with an empty result, and its FailRunnable
   * resets the player. For example, no network while READY makes show() return false and then
   * resets to IDLE, which drops the loaded ad.
   */
  private boolean checkPreconditions() {
    boolean result = false;

    if (state == PlayerState.PERMISSION_ERROR) {
      AdResponse.logWarning("Permission missing in manifest.");
      onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.SETTING_ERROR);
    } else if (activity == null) {
      AdResponse.logWarning("VAMPPlayer must have activity instance.");
      onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
    } else if (activity.isFinishing()) {
      AdResponse.logWarning("Parent activity of VAMPPlayer have finished.");
      onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
    } else if (!AdCache.isNetworkConnected(activity)) {
      AdResponse.logWarning("Need network connect");
      onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.NEED_CONNECTION);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Same as reset(): releases the controller and returns to IDLE without any listener event.
   */
  public void destroy() {
    this.reset();
  }

  /**
   * True only between the posted onReceive and a show(), fail, close or reset.
   */
  public boolean isReady() {
    return (state == PlayerState.READY);
  }

  /**
   * A call outside IDLE is only logged and sends no listener event. Success later shows up as
   * onReceive, and failure as onFail.
   */
  public void loadVAST(String vastContent, String vastUrl) {
    VAMPPlayerLoadCallback loadCallback = new VAMPPlayerLoadCallback(this, vastUrl, vastContent);

    // Preconditions are checked first, so their failure is reported through onFail whatever the
    // current state.
    if (!checkPreconditions()) {
      return;
    }

    if (this.state != PlayerState.IDLE) {
      AdResponse.logWarning("Loading has already been called.");
      return;
    }

    this.state = PlayerState.LOADING;

    // Releases any controller left from earlier before replacing it.
    if (vastLoader != null) {
      vastLoader.release();
      vastLoader = null;
    }

    this.vastLoader = new VideoAdController(this.activity);
    vastLoader.setListener(this);

    // If the ID fetch has already ended or was never possible, the load starts now. Otherwise a
    // waiter polls for up to about 100 ms and then loads.
    if (AdIdUtils.isUnavailable()) {
      loadCallback.onLoad();
      return;
    }

    AdIdUtils.waitForFetch(new LoadFinishListener(this, loadCallback));
  }

  /**
   * Returns true only when a READY ad was accepted. The actual start happens later in
   * ShowRunnable, which can still fail with onFail.
   */
  public boolean show() {
    if (!checkPreconditions()) {
      return false;
    }

    if (this.state != PlayerState.READY) {
      if (state == PlayerState.SHOWING) {
        AdResponse.logWarning("It is already displayed.");
        return false;
      }

      AdResponse.logWarning("not load ready.");
      return false;
    }

    // SHOWING is set before posting, so a second show() is refused at once, and ShowRunnable can
    // tell whether a reset happened in between.
    this.state = PlayerState.SHOWING;

    activity.getWindow().getDecorView().post(new ShowRunnable(this));
    return true;
  }

  /**
   * プレイヤーからの受信イベント
   *
   * @param result イベントの各データを格納したMap
   */
  @Override
  public void onReceive(Map result) {
    // Posting runs the state change and the listener call on the handler's thread, whichever
    // thread the controller calls from.
    handler.post(new ReceiveRunnable(this, result));
  }

  /**
   * プレイヤーからの再生開始イベント.
   *
   * @param result イベントの各データを格納したMap
   */
  @Override
  public void onPlay(Map result) {
    handler.post(new PlayRunnable(this, result));
  }

  /**
   * プレイヤーからのエラー発生イベント.
   *
   * @param result イベントの各データを格納したMap
   * @param error エラーコード
   */
  @Override
  public void onFail(final Map result, final VAMPPlayerError error) {
    // Also used by checkPreconditions and ShowRunnable for local failures.
    handler.post(new FailRunnable(this, result, error));
  }

  /**
   * プレイヤーからの終了(完了)イベント.
   *
   * @param result イベントの各データを格納したMap
   */
  @Override
  public void onComplete(Map result) {
    handler.post(new CompleteRunnable(this, result));
  }

  /**
   * プレイヤーからの終了イベント.
   *
   * @param result イベントの各データを格納したMap
   */
  @Override
  public void onClose(Map result, boolean click) {
    // click reaches the listener as its cancelled flag.
    handler.post(new CloseRunnable(this, result, click));
  }

  /**
   * プレイヤーからの動画素材のダウンロード開始イベント.
   *
   * @param url 動画素材のURL
   */
  @Override
  public void onDownloadStart(String url) {

    // The event is built even when QA mode is off. It is logged only when qaMode is set, with
    // qaParams merged in.
    QAEventLog qaEvent = new QAEventLog()
        .put("url", url);

    if (qaMode) {
      if (qaEvent != null) {
        if (qaParams != null) {
          qaEvent.putAll(qaParams);
        }
        Log.d(logTag, "[QA]" + "[MOVIE]" + qaEvent.toString());
      } else {
        Log.d(logTag, "[QA]" + "[MOVIE]");
      }
    }
  }

  /**
   * 動画コールバック
   */
  public void setPlayerListener(VAMPPlayerListener listener) {
    // Each posted runnable reads the listener when it runs, so a listener set before an already
    // posted event runs still receives it. Null silences events.
    this.listener = listener;
  }

  /**
   * QA測定ログの設定
   *
   * @param tag ログタグ
   * @param params QAデータ
   * @param enable 有効/無効
   */
  public void setQATestMode(String tag, HashMap params, boolean enable) {

    // Clears a previous, other map in place, so a caller still holding it sees it emptied; the
    // same map given again keeps its parameters.
    logTag = tag;

    if ( this.qaParams != null && this.qaParams != params ) {
      this.qaParams.clear();
    }
    this.qaParams = params;
    // enable only gates logging in onDownloadStart; tag and params are stored either way.
    this.qaMode = enable;
  }

}
