/*
 * Contract for authorizing a batch of service clients in one call; AuthClient implements it by
 * merging their scopes, obtaining one token and distributing the discovery results.
 */
package com.velralio.auth;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public interface Authorizer {

    /**
     * 与えられたServiceClientを認証します。各クライアントのScopeを合成、重複を取り除いたものから認証情報を取得します。
     *
     * @param serviceClients 認証済み情報のセットされた各サービスのクライアント
     * @throws AuthClientException
     * @throws DiscoveryClientException
     */
    void auth(ServiceClient... serviceClients) throws IOException, AuthClientException, DiscoveryClientException,
            JSONException, URISyntaxException;
}
