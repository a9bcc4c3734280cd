package com.velralio.auth;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by each service. AuthClient reads getScope to build the requested scope and calls
 * containsScope only when it was given a fixed scope.
 */
public interface ServiceClient {

    /**
     * 発見APIのセットを行います。<br>
     * 各サービスで発見APIレスポンスをサービス内部のURIのセットに変換します。<br>
     * サービスが利用するスコープが含まれない場合にはAuthorizerによる発見APIは実行されません。
     *
     * @param discoveredServices 発見結果のJSON, サービス名がキー
     * @throws JSONException
     * @throws URISyntaxException
     */
    void setDiscoveryInfo(String clientID, Map<String, JSONObject> discoveredServices) throws JSONException, URISyntaxException;

    /**
     * 認証対象となるスコープのリストを返します。<br>
     *
     * @return 対象スコープのリスト
     */
    List<String> getScope();

    /**
     * 認証対象となるスコープが含まれるか否かを返します。
     *
     * @param scope
     * @return 含まれている場合にはtrue
     */
    boolean containsScope(List<String> scope);
}
