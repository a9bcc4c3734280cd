/*
 * Plays looping call tones from raw resources through one MediaPlayer held in a static field. All
 * four methods synchronize on the class, so their steps do not interleave across threads.
 * playSound always stops and releases the previous player before it creates a new one, so this
 * class plays at most one tone at a time.
 */
package jp.co.velralio.ucs.UcsClient.util;

import android.content.Context;
import android.media.MediaPlayer;

import jp.co.velralio.ucs.UcsClient.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UCSClient内で利用するサウンド関連を処理するクラス。
 */
public class SoundUtil {
    /**
     * ロガー
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundUtil.class);

    /**
     * メディアプレーヤー
     */
    private static MediaPlayer mediaPlayer;

    /**
     * サウンドリソースを保持する列挙体です。<br>
     */
    public enum Sound {

        /**
         * 発信音
         */
        CALLING(R.raw.calling),
        /**
         * 呼出音
         */
        RINGING(R.raw.ringing);

        /**
         * コンストラクタ
         *
         * @param xResourceId
         *             サウンドリソースID
         */
        private Sound(int xResourceId){
            this.resourceId = xResourceId;
        }

        /**
         * リソースID
         */
        private int resourceId;

        /**
         * サウンドリソースIDのGetterです。
         *
         * @return サウンドリソースID
         */
        int getResourceId(){
            return this.resourceId;
        }

    }

    /**
     * サウンドを再生します。<br>
     *
     * @param xContext
     *            コンテキスト
     * @param  xSound
     *            再生サウンド
     */
    public static synchronized void playSound(Context xContext, Sound xSound){
        //他のサウンドが流れている場合は止める
        stopSound();

        LOGGER.info("Sound start.");
        // MediaPlayer.create returns a player that is already prepared, so start can be called
        // without prepare.
        mediaPlayer = MediaPlayer.create(xContext, xSound.getResourceId());
        // Looping keeps the tone repeating until stopSound is called.
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * サウンドを停止します。
     */
    public static synchronized void stopSound(){
        if(mediaPlayer != null){
            LOGGER.info("Sound stop.");
            mediaPlayer.stop();
            // release frees the native player. Clearing the field afterwards lets the other
            // methods treat the state as nothing playing.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * サウンドを再度再生します。
     *
     */
    public static synchronized void restartSound(){
        if(mediaPlayer != null){
            LOGGER.info("Restart sound.");

            // pause then start resumes from the current position rather than rewinding. When no
            // player exists, the method does nothing.
            mediaPlayer.pause();
            mediaPlayer.start();
        }
    }

    /**
     * サウンドが再生中かどうかを返します。
     *
     * @return true: 再生中, false: 再生されていない
     */
    public static synchronized boolean isSoundPlaying() {
        // A player that exists but is paused or stopped counts as not playing.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
