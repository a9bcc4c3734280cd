package com.velralio.vc;

/** Conferenceのイベントを受け取るリスナインタフェース */
public interface ConferenceListener {

    /** Videoconferenceの呼び出しを行っているときに呼び出される
     * */
    void onInviting();


    /** Videoconferenceの呼び出しを行っているが出てくれていない時に呼び出される
     */
    void onInviteTrying();

    /** Videoconferenceの呼び出しを行っているが相手がキャンセルした時に呼び出される
     */
    void onInviteCancelled();


    /** Videoconferenceの呼び出しを受けているときに呼び出される
     * @param from 呼び出し元の情報
     * */
    void onRinging(Contact from);


    /** 呼び出しが承諾されたときに呼び出される
     * @param to 相手の情報
     * */
    void onAccepted(Contact to);


    /** 呼び出しが拒否されたときに呼び出される
     * @param to 自分の情報
     * */
    void onRejected(Contact to);


    /** conference roomがactive、またはinactiveになった際に呼び出される
     * @param active trueでactive, falseでinactiveを意味する
     * @param confId 更新を行ったconferenceID
     */
    void onConferenceActive(boolean active, String confId);


    /** conferenceが終了したときに呼び出される
     * */
    void onConferenceEnded();


    /** 会議に参加したときに呼び出される
     */
    void onJoinAccepted(String confId);


    /** 会議を退出したときに呼び出される
     */
    void onLeaving();


    /** 異常が発生したときに呼び出される
     * @param e 発生した例外
     */
    void onConferenceError(ConferenceException e);


    /** 会議作成で新規の会議室を登録できたときに呼び出される
     */
    void onRoomCreated();


    /** Vidyoから通知されたイベントが登録済みのイベントの場合に、画面をダブルタップした際に呼び出される
     * @param roomID 対象のVidyo ID
     * @param streamType 対象のストリームのメディアタイプ
     */
    void onParticipantDoubleTapped(String roomID, Conference.MediaType streamType);

    /** アプリシェアが開始・終了したときに呼び出される
     * @param isApplicationShared 開始の場合はtrue, 終了の場合はfalse
     */
    void onApplicationShareStateChanged(boolean isApplicationShared);
}
