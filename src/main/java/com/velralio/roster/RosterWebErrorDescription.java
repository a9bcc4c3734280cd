/*
 * Holds the dotted message keys for roster errors. Each string equals what RosterWebError.getName
 * returns for the constant of the same name, so passing one to RosterWebError.getEnum gives that
 * constant back.
 */
package com.velralio.roster;

public final class RosterWebErrorDescription {
    public final static String ROSTER_ERROR_JSON = "roster.error.json";
    public final static String ROSTER_ERROR_URL = "roster.error.url";
    public final static String ROSTER_ERROR_DB = "roster.error.db";
    public final static String ROSTER_ERROR_FATAL = "roster.error.fatal";
    public final static String ROSTER_ERROR_TYPE = "roster.error.type";
    public final static String ROSTER_ERROR_PROCESS = "roster.error.process";
    /**
     * "remote.update" keeps its dot, because getName rewrites only the kana and sender-name parts.
     */
    public final static String ROSTER_ERROR_REMOTE_UPDATE = "roster.error.remote.update";
    public final static String ROSTER_ERROR_NAME = "roster.error.name";
    /**
     * The underscore before kana matches the ".kana" to "_kana" rewrite in getName.
     */
    public final static String ROSTER_ERROR_NAME_KANA = "roster.error.name_kana";
    /**
     * The underscore matches the "sender.name" to "sender_name" rewrite in getName.
     */
    public final static String ROSTER_ERROR_SENDER_NAME = "roster.error.sender_name";
    public final static String ROSTER_ERROR_SENDER_NAME_KANA = "roster.error.sender_name_kana";
    public final static String ROSTER_ERROR_UDCID_EMPTY = "roster.error.udcid.empty";
    public final static String ROSTER_ERROR_UDCID_NOTEXIST = "roster.error.udcid.notexist";
    public final static String ROSTER_ERROR_CONCURRENT = "roster.error.concurrent";
    public final static String ROSTER_ERROR_REGISTERED = "roster.error.registered";
    public final static String ROSTER_ERROR_UNREGISTERED = "roster.error.unregistered";
    public final static String ROSTER_ERROR_SIZE_SELF = "roster.error.size.self";
    public final static String ROSTER_ERROR_SIZE_ANOTHER = "roster.error.size.another";
}
