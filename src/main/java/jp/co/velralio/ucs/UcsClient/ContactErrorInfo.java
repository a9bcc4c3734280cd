package jp.co.velralio.ucs.UcsClient;

import com.velralio.vc.SessionException;

/**
 * contact error information class.
 */
public class ContactErrorInfo {

    /**
     * Immutable record of a contact request that failed. It travels as Message.obj so the handler
     * can show the error and reopen the edit dialog with the same values.
     */
    private final String cid;
    private final String name;
    private final String nameKana;
    private final SessionException exception;

    /**
     * Instantiates a new contact error information.
     *
     * @param cid the cid
     * @param name the name
     * @param nameKana the name kana
     * @param exception the session exception
     */
    public ContactErrorInfo(String cid, String name, String nameKana, SessionException exception) {
        this.cid = cid;
        this.name = name;
        this.nameKana = nameKana;
        this.exception = exception;
    }

    /**
     * @return the cid
     */
    public String getCid() {
        return cid;
    }

    /**
     * @return the contact name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the contact name's kana
     */
    public String getNameKana() {
        return nameKana;
    }

    /**
     * @return the exception
     */
    public SessionException getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; the exception prints through its own toString.
        return "ContactErrorInfo{" +
                "cid='" + cid + '\'' +
                ", name='" + name + '\'' +
                ", nameKana='" + nameKana + '\'' +
                ", exception=" + exception +
                '}';
    }
}
