/*
 * Holds the last fetched service status in a lazily created shared instance. getServiceStatus
 * starts a thread that GETs the status URL stored in preferences, with a language header and a
 * 15-second timeout. In error-check mode it sets a flag when any entry is "down"; otherwise it
 * builds a list of status, target and description maps. The listener fires on that thread after
 * the result is stored, so callers read it through the getters from inside the callback.
 * getResourcesId turns the list's status strings into drawables.
 */
package jp.co.velralio.ucs.UcsClient.service_status;

import android.content.Context;

import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpResponseContainer;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.ucs.UcsClient.PreferenceManager;
import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.util.LanguageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusProvider {

    public interface FinishReadServiceStatusListener {
        void onReadServiceStatusFinished();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceStatusProvider.class);

    /**
     * Created on the first getInstance call; setInstance can replace it.
     */
    private static ServiceStatusProvider sInstance;

    /**
     * volatile, so a list assigned on the worker thread is visible to readers on other threads. It
     * is always replaced as a whole, never filled in place.
     */
    private volatile ArrayList<HashMap<String, Object>> mServiceStatusList;

    private static final String ACCEPT_LANGUAGE = "Accept-Language";

    public static final String JSON_KEY_STATUS = "status";

    public static final String JSON_KEY_TARGET = "target";

    public static final String JSON_KEY_DESCRIPTION = "description";

    private static final String EN_TOPIC = "en";

    private static final String JAPANESE_TOPIC = "ja";

    /**
     * Set only when an error-check fetch finds a "down" entry; cleared at the start of each fetch
     * and by resetIsServiceStatusError and clearServiceStatusProvider.
     */
    private boolean mIsServiceStatusError;

    /**
     * Counts failed list fetches across calls. Only clearServiceStatusProvider sets it back to 0.
     */
    private int mRetryCount;

    private static final String STATUS_UP = "up";

    private static final String STATUS_DOWN = "down";

    private static final String STATUS_PARTICAL_DOWN = "partical_down";

    /**
     * タイムアウト時間（ミリ秒）
     */
    private static final int TIMEOUT_INTERVAL_SERVICE_ERROR_CHECK = 15000;

    /**
     * コンストラクタ
     */
    private ServiceStatusProvider() {
        mServiceStatusList = new ArrayList<HashMap<String, Object>>();
        mIsServiceStatusError = false;
        mRetryCount = 0;
    }

    /**
     * ServiceStatusProviderのインスタンスを取得する.
     */
    public static ServiceStatusProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceStatusProvider();
        }
        return sInstance;
    }

    /**
     * The only place mRetryCount returns to 0, which makes a retry possible again after an earlier
     * one.
     */
    public void clearServiceStatusProvider() {
        mIsServiceStatusError = false;
        mRetryCount = 0;
        mServiceStatusList = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * サービス稼働状態取得処理 WebAPIを実行してサービスの稼働状態を取得する（非同期で処理を実行する）
     *
     * @param context
     * @param isErrorCheck 障害情報チェックの場合true／稼働状況リスト作成の場合false
     * @param httpProxySetting  HTTPプロキシ設定情報
     * @param listener 取得処理の完了を通知するlistener
     */
    public void getServiceStatus(final Context context,
                                 final boolean isErrorCheck,
                                 final HttpProxySetting httpProxySetting,
                                 final FinishReadServiceStatusListener listener) {
        LOGGER.info("getServiceStatus() called");

        // Each call runs on its own new thread, and the listener is called on that thread, not on
        // the caller's.
        new Thread() {

            @Override
            public void run() {

                // サービス状態を取得するAPI
                mServiceStatusList = new ArrayList<HashMap<String, Object>>();
                // Both results are reset before the request in either mode, so during a fetch the
                // getters return an empty list and false.
                mIsServiceStatusError = false;

                HttpOption option = new HttpOption();
                option.setHttpProxySetting(httpProxySetting);
                option.setRequestTimeout(TIMEOUT_INTERVAL_SERVICE_ERROR_CHECK);
                HttpClientHelper helper = new HttpClientHelper(option);

                Map<String, String> header = new HashMap<String, String>();
                // Sends "ja" when LanguageUtil reports Japanese and "en" otherwise.
                String topic = LanguageUtil.isJapanese() ?
                        JAPANESE_TOPIC :
                        EN_TOPIC;
                header.put(ACCEPT_LANGUAGE, topic);
                HttpResponseContainer container;
                try {
                    String statusLogApi = PreferenceManager.loadStatusLogAPI(context);
                    container =
                            helper.get(statusLogApi, header);
                    LOGGER.info(String.format("Get service status success. statusCode:%s)",
                            container.getStatusCode()));

                    String stringBody = container.getStringBody();
                    // The body is parsed whatever the status code; only the result for the chosen
                    // mode is filled, and the other keeps its reset value.
                    if (isErrorCheck) {
                        isServiceStatusError(stringBody);
                    } else {
                        // 正常の場合はサービス状態を表示するため、サービス稼働状況リストを作成
                        parseServiceStatusJson(stringBody);
                    }
                    // Called after the result is stored, so getters read inside the callback see
                    // this fetch.
                    listener.onReadServiceStatusFinished();
                } catch (IOException e) {
                    LOGGER.info(String.format("Fetch service status failed. Error:%s ", e.toString()));
                    // A failed error check is not retried, and the flag stays false.
                    if (isErrorCheck) {
                        // ステータスエラーチェックの場合はリトライしない
                        listener.onReadServiceStatusFinished();
                        return;
                    }

                    // The first failure raises the count to 1 and retries; a second failure makes
                    // it 2 and notifies. Without a clear, every later failure in list mode
                    // notifies at once.
                    mRetryCount++;
                    if (mRetryCount <= 1) {
                        // 1回だけリトライ
                        getServiceStatus(context, isErrorCheck, httpProxySetting, listener);
                        return;
                    }
                    listener.onReadServiceStatusFinished();
                }
            }
        }.start();
    }

    /**
     * サービス稼働状態のJSONレスポンスを解析する.
     *
     * @param result レスポンス文字列
     */
    private void parseServiceStatusJson(String result) {
        // A null body leaves the empty list set at the start of the fetch.
        if(result == null) {
            return;
        }
        try {

            // リスポンスJSONからjsonレスポンスを作成
            JSONArray jsonResponseArr = new JSONArray(result);
            ArrayList<HashMap<String, Object>> statusList = new ArrayList<HashMap<String, Object>>();
            for (int index = 0; index < jsonResponseArr.length(); index++) {
                // getJSONObject and getString throw when an element is not an object or lacks
                // status, target or description, and that drops the whole list. "up" maps to
                // "service_available"; any other status, e.g. "partical_down", maps to
                // "service_not_available".
                JSONObject statusListItem = jsonResponseArr.getJSONObject(index);

                // データマップを作成
                HashMap<String, Object> statusMap = new HashMap<String, Object>();
                // status
                if(statusListItem.getString(JSON_KEY_STATUS).equals(STATUS_UP)){
                    statusMap.put(JSON_KEY_STATUS, "service_available");
                } else {
                    statusMap.put(JSON_KEY_STATUS, "service_not_available");
                }
                // target
                statusMap.put(JSON_KEY_TARGET, statusListItem.getString(JSON_KEY_TARGET)); // target
                // description
                statusMap.put(JSON_KEY_DESCRIPTION, statusListItem.getString(JSON_KEY_DESCRIPTION)); // description
                statusList.add(statusMap);
            }
            // Assigned only after the loop, so readers never see a partly built list.
            mServiceStatusList = statusList;
        } catch (JSONException e) {
            LOGGER.error("JSONException occurred.", e);
            mServiceStatusList = new ArrayList<HashMap<String, Object>>();
        }

    }

    /**
     * サービス稼働状態のエラーチェックを行う.
     *
     * @param result
     */
    private void isServiceStatusError(String result){
        // A null body leaves the flag false. [up, down] sets it true, while [up, partical_down]
        // leaves it false, since only "down" counts. A JSON error keeps whatever was set before
        // it.
        if(result == null) {
            return;
        }
        try {
            // リスポンスJSONからjsonレスポンスを作成
            JSONArray jsonResponseArr = new JSONArray(result);
            for (int index = 0; index < jsonResponseArr.length(); index++) {
                JSONObject statusListItem = jsonResponseArr.getJSONObject(index);

                // statusがDOWNの場合はエラー状態とする
                if(statusListItem.getString(JSON_KEY_STATUS).equals(STATUS_DOWN)){
                    mIsServiceStatusError = true;
                    break;
                }
            }
        } catch (JSONException e) {
            LOGGER.error("JSONException occurred.", e);
        }
    }

    /**
     * サービス稼働状態リストを取得する.
     */
    public ArrayList<HashMap<String, Object>> getServiceStatusList() {
        // Returns the latest list that the worker thread published, not a copy.
        return mServiceStatusList;
    }

    /**
     * サービス稼働状態のエラー状態を取得する.
     */
    public boolean getIsServiceStatusError() {
        // Reflects the last error check and stays true until the next fetch, a reset or a clear.
        return mIsServiceStatusError;
    }

    /**
     * サービス稼働状態のエラー状態をリセットする.
     *
     */
    public void resetIsServiceStatusError() {
        mIsServiceStatusError = false;
    }

    /**
     * サービス状態の状態に応じたドローアブルIDを返す
     * @param status
     */
    public static int getResourcesId(String status) {

        // Any other status, including null, returns 0, since equalsIgnoreCase on the literal
        // accepts null.
        int resourcesId = 0;
        if ("service_available".equalsIgnoreCase(status)) {
            // サービス利用可能
            resourcesId = R.drawable.service_available;
        } else if ("service_not_available".equalsIgnoreCase(status)) {
            // サービス利用不可
            resourcesId = R.drawable.service_not_available;
        }
        return resourcesId;
    }
    
    /**
     * Replaces the shared instance; passing null makes the next getInstance create a fresh one.
     */
    public static void setInstance(ServiceStatusProvider provider) {
        sInstance = provider;
    }

}
