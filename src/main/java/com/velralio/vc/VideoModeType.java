/*
 * Video send/receive mode type declaring no constants, so only null is assignable.
 */
package com.velralio.vc;

/**
 * ビデオの送受信モードを表します。
 *
 */
public enum VideoModeType {
    ;
}
