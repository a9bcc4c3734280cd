/*
 * Posts an application-defined static log through the session's analysis log upload client.
 * Arguments are checked first, the retry count is capped, and the session must be Online before
 * the upload is attempted. The category is placed under the application namespace. Every checked
 * failure from the upload, auth or discovery layers, from JSON handling or from I/O is rethrown as
 * StaticAnalysisGenericClientException carrying a StaticAnalysisError code.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.util.Validator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任意の静的ログを送信するクライアントです。<br/>
 * 
 * <p>次のように利用します。</p>
 * <pre><code>
 * Session session;
 * 
 * JSONObject jsonObject;
 * String category; //ログのカテゴリへ命名規則に従って設定してください。Ex."x_test"
 * 
 * try{
 *     StaticAnalysisGenericClient client = new StaticAnalysisGenericClient(session);
 *     client.postStaticData(category, jsonObject);
 * } catch (StaticAnalysisGenericClientException e) {
 *     //エラー処理
 * }
 * </code></pre>
 * 
 * 静的ログの名前空間は "application.[category]" になります。[category]のところで、アプリケーション独自の名前空間を決定してくだささい。<br/>
 * [category]には、任意のカテゴリ名を設定できます。<br/>
 * jsonObjectには、静的ログで送信するAdditionalDataを渡してください。<br/>
 *
 */
public class StaticAnalysisGenericClient {

    private static final int DEFAULT_RETRY = 0;
    /**
     * Upper bound for retries; a larger requested count is reduced to this value.
     */
    private static final int RETRY_MAX = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticAnalysisGenericClient.class);

    private final Session session;

    /**
     * 任意の静的ログを送信するクライアントクラスをインスタンス化します。
     * セッションがログイン済みでないと正しく動作しません。
     * 
     * @param session ログイン済みのセッションです。
     * 
     */
    public StaticAnalysisGenericClient(Session session) {
        this.session = session;
    }
    
    /**
     * 任意の静的ログを送信します。
     * 
     * @param category 静的ログのカテゴリです。
     * @param jsonObject ログを格納したオブジェクトです。
     * @throws StaticAnalysisGenericClientException 何らかの原因でログ投入に失敗しました。
     *
     */
    public void postStaticData(String category, JSONObject jsonObject) throws StaticAnalysisGenericClientException {
        // Delegates with a retry count of 0.
        postStaticData(category, jsonObject, DEFAULT_RETRY);
    }
    
    /**
     * 任意の静的ログを送信します。
     * 
     * <p>ネットワークエラーやサーバエラー、タイムアウトが発生した場合、再実行を行う。<br/>
     * 再実行不要の柔軟な実装は {@link Session#getAnalysisLogUploadClient() getAnalysisLogUploadClient}からアクセスしてください。</p>
     * 
     * @param category 静的ログのカテゴリです。
     * @param jsonObject ログを格納したオブジェクトです。
     * @param retry 再実行回数です。ネットワーク・サーバエラーの場合の再実行回数で0から2が有効です。
     * @throws StaticAnalysisGenericClientException 何らかの原因でログ投入に失敗しました。
     *
     */
    public void postStaticData(String category, JSONObject jsonObject, int retry) throws StaticAnalysisGenericClientException {
        LOGGER.debug(String.format("postStaticData(category = %s, jsonObject = %s, retry=%d)", category, jsonObject, retry));

        Validator.validateEmptyArgument("category", category);
        Validator.validateNullArgument("object", jsonObject);
        Validator.validateArgumentRange("retry", retry, DEFAULT_RETRY);

        final int actualRetry;
        // Caps the count instead of rejecting it: a request for 5 retries is sent as 2.
        if (retry > RETRY_MAX) {
            actualRetry = RETRY_MAX;
        } else {
            actualRetry = retry;
        }
        
        // The Online check comes after the argument checks, and the call is refused with
        // IllegalStateException unless the session is Online.
        if (session.getState() != State.Online) {
            throw new IllegalStateException("You must logged in before request.");
        }

        try {
            // The category gets the application prefix here, e.g. "x_test" is posted as
            // "application.x_test", together with the session's client ID and cid.
            session.getAnalysisLogUploadClient().postStaticData(session.getClientId(), session.getCid(), "application." + category, jsonObject, actualRetry);
        } catch (AnalysisLogUploadClientException e) {
            // The error enums of the three client exceptions are translated through
            // StaticAnalysisError.getEnum, which falls back to a default code for names it lacks.
            throw new StaticAnalysisGenericClientException(StaticAnalysisError.getEnum(e.getError()), e);
        } catch (AuthClientException e) {
            throw new StaticAnalysisGenericClientException(StaticAnalysisError.getEnum(e.getError()), e);
        } catch (DiscoveryClientException e) {
            throw new StaticAnalysisGenericClientException(StaticAnalysisError.getEnum(e.getError()), e);
        } catch (JSONException e) {
            // JSON failures are reported as INVALID_RESPONSE and I/O failures as NETWORK_ERROR,
            // with the original exception kept as the cause.
            throw new StaticAnalysisGenericClientException(StaticAnalysisError.INVALID_RESPONSE, e);
        } catch (IOException e) {
            throw new StaticAnalysisGenericClientException(StaticAnalysisError.NETWORK_ERROR, e);
        }
    }
}
