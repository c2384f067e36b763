package jp.obnotia.vamp.player.cache;

import java.io.Serializable;

/**
 * Player settings of one ad: sound from the ad server's header, and whether the video plays.
 */
public final class AdConfig implements Serializable {
    /**
     * Both default to true, so an ad without the sound header plays with sound.
     */
    private boolean soundEnabled = true;
    private boolean playing = true;

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
