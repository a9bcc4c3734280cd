/*
 * Lists the conference menu entries, each pairing a row layout and a title string resource with a
 * tag string; CONTACT_NAME and AUTO_SCROLL share the toggle layout and tag, so the tag names the
 * kind of row rather than one entry.
 */
package jp.co.velralio.ucs.UcsClient;

public enum ConferenceMenu{
    VR_VIEW(R.layout.menu_item_sub_text, R.string.vr_view, "sub_text"),
    CONTACT_NAME(R.layout.menu_item_toggle, R.string.show_contact_name, "toggle"),
    AUTO_SCROLL(R.layout.menu_item_toggle, R.string.auto_scroll, "toggle"),
    MIC_GAIN(R.layout.menu_item_mic_gain, R.string.settings_text_microphone_gain_setting, "mic_gain");

    private final int layoutResource;
    private final int stringResource;
    private final String tag;

    ConferenceMenu(final int layoutResource, final int stringResource, final String tag) {
        this.layoutResource = layoutResource;
        this.stringResource = stringResource;
        this.tag = tag;
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    public int getStringResource() {
        return stringResource;
    }

    public String getTag() {
        return tag;
    }

}
