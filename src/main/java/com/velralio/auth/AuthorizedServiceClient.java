package com.velralio.auth;

/**
 * 認証などを持ったServiceClient.
 *
 */
public interface AuthorizedServiceClient extends ServiceClient {

    /**
     * 認証情報のリフレッシャーをセットします。
     *
     * @param refresher
     */
    void setAuthorizationRefresher(AuthorizationRefresher refresher);
}
