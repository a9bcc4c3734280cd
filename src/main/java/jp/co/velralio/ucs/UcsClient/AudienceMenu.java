/*
 * Fixed set of menu entries, each carrying a layout value, a label string value, an optional
 * second string value and a tag text. The declaration order of the constants sets their ordinal
 * order. All seven constants use the three-argument constructor, so each one gets -1 as its second
 * string value.
 */
package jp.co.velralio.ucs.UcsClient;

public enum AudienceMenu {
    LOGOUT(R.layout.menu_item_text, R.string.contact_text_logout, "text"),
    AUTO_ANSWERING(R.layout.menu_item_toggle, R.string.auto_answering, "toggle"),
    NEWS(R.layout.menu_item_badge, R.string.commons_text_news, "badge"),
    CAMERA_PREVIEW(R.layout.menu_item_text, R.string.camera_preview, "text"),
    REPORT(R.layout.menu_item_text, R.string.settings_text_report, "text"),
    SETTINGS(R.layout.menu_item_text, R.string.commons_text_settings, "text"),
    HELP(R.layout.menu_item_text, R.string.commons_text_help, "text");
    private final int layoutResource;
    private final int stringResource;
    private final int stringResource2;
    /**
     * Short kind name for each entry, "text", "toggle" or "badge", which for every constant here
     * matches the suffix of its layout name.
     */
    private final String tag;

    /**
     * Fills the second string with -1, which getStringResource2 then returns unchanged.
     */
    AudienceMenu(int layoutResource, int stringResource, String tag) {
        this(layoutResource, stringResource, -1, tag);
    }

    AudienceMenu(int layoutResource, int stringResource, int stringResource2, String tag) {
        this.layoutResource = layoutResource;
        this.stringResource = stringResource;
        this.stringResource2 = stringResource2;
        this.tag = tag;
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    public int getStringResource() {
        return stringResource;
    }

    public int getStringResource2() {
        return stringResource2;
    }

    public String getTag() {
        return tag;
    }
}
