/*
 * Enumerates the conference error codes, each with a Japanese description of when it arises, and
 * converts between the enum constants and a dotted lower-case name. getName builds that name from
 * the constant's name, and getEnum parses it back. The two must stay inverse, so any new constant
 * must still round-trip through getEnum's upper-casing and separator replacement. Names that match
 * no constant map to CONFERENCE_ERROR_UNKNOWN.
 */
package com.velralio.signaling;

public enum ConferenceXmppError {

    /**
     * Fallback that getEnum returns for any name that matches no constant.
     */
    CONFERENCE_ERROR_UNKNOWN("不明なエラーコードを受信した場合"),
    CONFERENCE_ERROR_REQUEST("不正なリクエストやパラメータがおかしい場合"),
    CONFERENCE_ERROR_JSON("不正なJSON形式の場合"),
    CONFERENCE_ERROR_DATANOTFOUND("DBの検索結果が0件の場合"),
    CONFERENCE_ERROR_CONCURRENT("複数のDeviceから同時にリクエストされデッドロックが発生した場合"),
    CONFERENCE_ERROR_TIMEOUT("同じDeviceから同時にリクエストされタイムアウトが発生した場合 (タイムアウト時間はデフォルト60秒)"),
    CONFERENCE_ERROR_DB("サーバ内部のDBで予期しないエラーが発生した場合"),
    CONFERENCE_ERROR_FATAL("内部の致命的なエラー"),
    CONFERENCE_ERROR_STATE_SELF("自分が不正な会議状態の場合"),
    CONFERENCE_ERROR_STATE_ANOTHER("相手が不正な会議状態の場合"),
    CONFERENCE_ERROR_FORWARDING("転送されたリクエストが転送される場合"),
    CONFERENCE_ERROR_CONNECTION_LIMIT("最大接続数を超えた場合"),
    CONFERENCE_ERROR_V_ACCOUNT_LIMIT("利用可能なVidyoAccount数を超えた場合"),
    CONFERENCE_ERROR_V_ACCOUNT_FULL("MibevoAccountを全て使用している場合"),
    CONFERENCE_ERROR_V_CONF_STATE_FULL("Mibevo Conference Roomを全て使用している場合"),
    CONFERENCE_ERROR_V_SERVER_FATAL_SELF("自分が使用できる回線がない場合"),
    CONFERENCE_ERROR_V_SERVER_FATAL_ANOTHER("相手が使用できる回線がない場合"),
    CONFERENCE_ERROR_V_SERVER_MISMATCH("自分と相手が共通で使用できる回線がない場合"),
    CONFERENCE_ERROR_ROSTER_UNREGISTERED("コンタクトリストに存在しない場合"),
    CONFERENCE_ERROR_USERNOTFOUND("ユーザが存在しない場合"),
    CONFERENCE_ERROR_MIBEVO_LOGIN("User SOAP API LoginRequestに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_SEARCH("User SOAP API SearchByEntityIDRequestに失敗した場合"),
    CONFERENCE_ERROR_V_CONF_ID("Mibevo Conference Room IDの割り当てに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_UPDATEMEMBER("Admin SOAP API UpdateMemberRequestに失敗した場合"),
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE("参加制限されている会議の場合"),
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_NOTFOUND("privateがtrueでprivate_codeが指定されていない会議にprivate_codeを指定してリクエストした場合"),
    CONFERENCE_ERROR_V_CONF_STATE_PRIVATE_CODE_MISMATCH("指定したprivate_codeが異なる場合"),
    CONFERENCE_ERROR_V_STATUS("VMのUserステータスがオンラインでない場合"),
    CONFERENCE_ERROR_MIBEVO_MYENDPOINTSTATUS("User SOAP API MyEndpointStatusに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_JOIN("User SOAP API JoinConferenceRequestに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_DIRECTCALL("User SOAP API DirectCallRequestに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_LOGOUT("User SOAP API LogoutRequestに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_REGISTERLICENSE("License SOAP API RegisterLicenseRequestに失敗した場合"),
    CONFERENCE_ERROR_MIBEVO_LINKENDPOINT("User SOAP API LinkEndpointRequestに失敗した場合");

    private final String description;

    public String getDescription() {
        return description;
    }

    /**
     * Turns every underscore into a dot, lower-cases the result, then re-joins selected segments
     * with an underscore or a hyphen. For example, CONFERENCE_ERROR_V_ACCOUNT_FULL becomes
     * conference.error.v.account.full, then conference.error.v_account.full, then
     * conference.error.v_account-full.
     */
    @SuppressWarnings("WeakerAccess")
    public String getName() {
        String name = name();
        // The .conf.state replacement must run before .conf. If the order were reversed,
        // V_CONF_STATE_FULL would give conference.error.v_conf.state-full, and the dot before
        // state would remain.
        String returnName = name
                .replace("_", ".")
                .toLowerCase()
                .replace(".account", "_account")
                .replace(".server", "_server")
                .replace(".conf.state", "_conf_state")
                .replace(".conf", "_conf")
                .replace(".code", "_code")
                .replace(".status", "_status")
                .replace(".id", "_id")
                .replace(".full", "-full")
                .replace(".limit", "-limit");
        System.out.println(returnName);
        return returnName;
    }

    public static ConferenceXmppError getEnum(String name) {
        try {
            // Undoes getName by upper-casing with the root locale and mapping both dots and
            // hyphens back to underscores, so conference.error.connection-limit gives
            // CONFERENCE_ERROR_CONNECTION_LIMIT. A null name throws NullPointerException here,
            // which is not caught.
            return valueOf(name.toUpperCase(java.util.Locale.ROOT).replace(".", "_").replace("-", "_"));
        }
        catch (IllegalArgumentException e) {
            return CONFERENCE_ERROR_UNKNOWN;
        }
    }

    ConferenceXmppError(String description) {
        this.description = description;
    }
}
