/*
 * Lists the error kinds the package reports; the constants carry no data, so callers tell them
 * apart by identity, name or ordinal.
 */
package com.velralio.mibevo;

public enum MibevoError {

    /**
     * 内部に起因するエラー
     */
    INTERNAL_ERROR,
    /**
     * タイムアウトエラー
     */
    TIME_OUT,
    /**
     * スレッド実行中の割り込みエラー
     */
    INTERRUPTED,
    /**
     * 入出力処理でのエラー
     */
    IO_ERROR,
    /**
     * stackXの設定エラー
     */
    INVALID_SETTINGS,
    /**
     * StackXからのレスポンスが不正
     */
    INVALID_SERVER_RESPONSE,
}
