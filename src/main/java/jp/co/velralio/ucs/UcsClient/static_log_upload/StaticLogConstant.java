package jp.co.velralio.ucs.UcsClient.static_log_upload;

/**
 * 本クラスはstatic_log_uploadで共通で使用される定数定義を行います。
 * 
 */
public class StaticLogConstant {
    /**
     * Json列値
     */
    public static class Value {
        /**
         * マイクが無効なことを意味する値
         */
        public static final String DISABLED = "disabled";

        /**
         * マイクが有効なことを意味する値
         */
        public static final String ENABLED = "enabled";
    }

    /**
     * Jsonカテゴリ名
     */
    public static class CategoryName {
        /**
         * 会議に関する項目
         */
        public static final String CONFERENCE = "video_meeting.conference";
    }

    /**
     * Json列名
     */
    public static class ColumnName {
        /**
         * アクション
         */
        public static final String ACTION = "action";
    }

}
