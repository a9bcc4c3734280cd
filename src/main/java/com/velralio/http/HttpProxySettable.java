package com.velralio.http;

import com.velralio.vc.HttpProxySetting;

/**
 * HTTPプロキシを設定可能であることを表すインターフェースです。
 */
public interface HttpProxySettable {

    /**
     * HTTPプロキシ設定を返します。
     *
     * @return HTTPプロキシ設定
     */
    HttpProxySetting getHttpProxySetting();

    /**
     * HTTPプロキシ設定を設定します。
     *
     * @param httpProxySetting HTTPプロキシ設定
     */
    void setHttpProxySetting(HttpProxySetting httpProxySetting);
}
