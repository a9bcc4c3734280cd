package com.velralio.auth;

import java.io.IOException;

import org.json.JSONException;

/**
 * Returns a replacement token; AuthClient falls back to a full login when the refresh is rejected.
 */
public interface AuthorizationRefresher {

    /**
     * 認証情報を更新します。
     *
     * @param authToken
     * @return 認証トークン
     * @throws AuthClientException
     * @throws DiscoveryClientException
     */
    AuthToken refresh(AuthToken authToken) throws IOException, AuthClientException, DiscoveryClientException,
            JSONException;
}
