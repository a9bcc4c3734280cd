/*
 * Holds one statistics log entry as a category string plus a JSON body, ready to be passed to the
 * upload.
 */
package jp.co.velralio.ucs.UcsClient.static_log_upload;

import org.json.JSONObject;

/**
 * 本クラスは統計ログの内容を保持します。
 * 
 */
public class StaticLog {
    private final String staticCategory;
    private final JSONObject staticBody;

    /**
     * 引数のカテゴリとボディでStaticLogを構築します。
     * 
     * @param staticCategory
     * @param staticBody
     */
    StaticLog(String staticCategory, JSONObject staticBody) {
        this.staticCategory = staticCategory;
        this.staticBody = staticBody;
    }

    /**
     * カテゴリを返します。
     */
    public String category() {
        return staticCategory;
    }

    /**
     * ボディを返します。
     */
    public JSONObject body() {
        // Returns the stored object itself, so any change a caller makes shows in later reads.
        return staticBody;
    }
}
