package jp.co.velralio.ucs.UcsClient;

import com.velralio.http.HttpClientHelper;
import com.velralio.http.HttpOption;
import com.velralio.http.HttpResponseContainer;
import com.velralio.vc.HttpProxySetting;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the application metadata from the update-check URL with an HTTP GET.
 * <p>
 * The document is a JSON object:
 * <pre>
 * {
 *   "critical_version": "3.3.1",
 *   "support_device": [ { "device_id": "VID_05CA&amp;PID_2712&amp;", ... }, ... ]
 * }
 * </pre>
 * "critical_version" is the oldest application version that may still log in (compared by
 * VersionUtil). Each "support_device" entry describes one supported UVC camera in the format
 * read by {@link com.velralio.uvc.CameraDeviceMetaData.Builder#metaData(JSONObject)}.
 * <p>
 * {@link #request(String)} blocks, so it must run off the UI thread; the getters read the
 * document of the last successful request.
 */
public class MetaDataCheckerClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataCheckerClient.class);

    private static final String KEY_CRITICAL_VERSION = "critical_version";

    private static final String KEY_SUPPORT_DEVICE = "support_device";

    /**
     * タイムアウト時間（ミリ秒）
     */
    private static final int REQUEST_TIMEOUT = 15 * HttpOption.SEC;

    private HttpProxySetting httpProxySetting;

    /**
     * The last document received, or null before a successful request.
     */
    private JSONObject metaData;

    /**
     * HTTPプロキシ設定セッター
     *
     * @param httpProxySetting HTTPプロキシ設定. null means a direct connection.
     */
    public void setHttpProxySetting(HttpProxySetting httpProxySetting) {
        this.httpProxySetting = httpProxySetting;
    }

    /**
     * Gets the metadata document. The previous document is dropped first, so after a failure the
     * getters throw JSONException.
     *
     * @param url update-check URL
     * @throws IOException        if the request fails or the status is not 200
     * @throws URISyntaxException if the URL is malformed
     * @throws JSONException      if the body is not a JSON object
     */
    public void request(String url) throws IOException, URISyntaxException, JSONException {
        metaData = null;

        HttpOption option = new HttpOption();
        option.setHttpProxySetting(httpProxySetting);
        option.setRequestTimeout(REQUEST_TIMEOUT);
        HttpClientHelper helper = new HttpClientHelper(option);

        HttpResponseContainer container = helper.get(url);
        LOGGER.info(String.format("Get metadata. statusCode:%d", container.getStatusCode()));
        if (container.getStatusCode() != 200) {
            throw new IOException("Failed to get metadata. statusCode:" + container.getStatusCode());
        }
        if (container.getStringBody() == null) {
            throw new JSONException("metadata body is empty");
        }

        metaData = container.getJSONBody();
    }

    /**
     * @return the "critical_version" value
     * @throws JSONException if there is no document or it has no "critical_version"
     */
    public String getCriticalVersion() throws JSONException {
        return getMetaData().getString(KEY_CRITICAL_VERSION);
    }

    /**
     * @return an object holding only the "support_device" array, as UvcCameraClient reads it
     * @throws JSONException if there is no document or its "support_device" is not an array
     */
    public JSONObject getSupportDevice() throws JSONException {
        JSONArray supportDevice = getMetaData().getJSONArray(KEY_SUPPORT_DEVICE);
        return new JSONObject().put(KEY_SUPPORT_DEVICE, supportDevice);
    }

    private JSONObject getMetaData() throws JSONException {
        JSONObject document = metaData;
        if (document == null) {
            throw new JSONException("metadata has not been received");
        }
        return document;
    }
}
