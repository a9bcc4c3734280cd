package jp.co.velralio.ucs.UcsClient.dialog;

/**
 * Base listener event for dialog.
 *
 */
public interface DialogListener {

    /**
     * One callback per outcome. Implementers receive no dialog or button reference.
     */
    void onPositiveClick();

    void onNegativeClick();

    void onCancel();

}
