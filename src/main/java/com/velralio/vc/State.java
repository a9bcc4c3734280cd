package com.velralio.vc;

/**
 * セッションの状態です。<br/>
 *
 */
public enum State {
    /**
     * 初期化された状態で待機中
     */
    Idle,

    /**
     * セッション開始ができておらずログイン中
     */
    LoggingIn,

    /**
     * ログアウト中
     */
    LoggingOut,

    /**
     * セッション開始できてオンライン状態。
     */
    Online,

    /**
     * セッションがクローズにされた状態。
     */
    Closed
}
