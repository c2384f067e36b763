/*
 * Runs AsyncTasks through one shared executor chosen once by API level, so callers need no version
 * checks of their own. On Honeycomb and later, tasks go to the platform thread pool through
 * executeOnExecutor; on older versions plain execute is used.
 */
package jp.obnotia.vamp.player.cache;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

import jp.obnotia.vamp.AdResponse;

/**
 * AsyncTaskを実行するクラス。
 * Androidの低バージョン(Gingerbreadなど)との整合性を維持するための処理。
 */
public final class TaskExecutor {
    private static Executor executor;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
        } else {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeTask(AsyncTask task, Object... aObject) {
        // Both checks run before either branch, so every API level checks for a null task and for
        // the calling thread.
        AdResponse.checkNotNull(task, "Unable to execute null AsyncTask.");
        AdResponse.checkMainThread("AsyncTask must be executed on the main thread");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, aObject);
            return;
        }
        task.execute(aObject);
    }
}
