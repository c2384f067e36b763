/*
 * Polls adIdDisabled every 10 ms for at most 10 rounds, about 100 ms, then calls the listener
 * whether the fetch ended, timed out or was interrupted, blocking its thread while sleeping.
 */
package jp.obnotia.vamp.player.cache;

final class AdIdWaiter implements Runnable {
    private FinishListener listener;

    AdIdWaiter(FinishListener callback) {
        listener = callback;
    }

    @Override
    public final void run() {


        int count = 0;

        // 広告IDの取得完了を最大10回まで待つ
        while (count < 10 && !AdIdUtils.adIdDisabled) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                AdIdUtils.logError(e);
                break;
            }
            count++;
        }

        listener.finishProcess();


    }

}
