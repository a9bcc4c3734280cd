package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudienceActivity as the user sees and taps it: the rows of the contact list, the drawer menu,
 * the dialogs it opens. The app runs through the given LocalApp.
 */
public class AudienceScreen {

    private final LocalApp app;

    public AudienceScreen(LocalApp app) {
        this.app = app;
    }

    /** Each row of the contact list: a header's text, or a contact's name and presence icon. */
    public List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.contact_list_header);
            TextView name = row.findViewById(R.id.contact_name);
            if (header != null) {
                rows.add(header.getText().toString());
            } else if (name != null) {
                rows.add(name.getText() + " " + icon(((ImageView) row.findViewById(R.id.contact_presence)).getDrawable()));
            }
        }
        return rows;
    }

    /** Runs the app until the contact list shows these rows. */
    public void awaitRows(String... expected) {
        try {
            app.host.runUntil(() -> rows().equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), rows());
        }
    }

    /** Taps the row of the contact with this name. */
    public void tap(String name) {
        ListView list = list();
        int position = position(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the edit button of the contact with this name. */
    public void edit(String name) {
        ListView list = list();
        list.getAdapter().getView(position(name), null, list).findViewById(R.id.edit_contact_button).performClick();
    }

    /** Taps this item of the drawer menu. */
    public void menu(AudienceMenu item) {
        ListView menu = app.host.current().findViewById(R.id.audience_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Runs the app until an alert dialog other than the one given shows, and returns it. */
    public AlertDialog awaitDialog(AlertDialog previous) {
        app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ListView list() {
        return app.host.current().findViewById(R.id.contact_list);
    }

    private int position(String name) {
        for (int i = 0; i < rows().size(); i++) {
            if (rows().get(i).startsWith(name + " ")) {
                return i;
            }
        }
        throw new AssertionError("no contact " + name + " in " + rows());
    }

    private String icon(Drawable drawable) {
        for (int id : new int[] {R.drawable.ico_utmobile_online, R.drawable.ico_utmobile_talking, R.drawable.ico_utmobile_offline}) {
            if (drawable.getConstantState() == app.app.getDrawable(id).getConstantState()) {
                return app.app.getResources().getResourceEntryName(id).substring("ico_utmobile_".length());
            }
        }
        return "?";
    }
}
