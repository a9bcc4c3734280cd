package jp.co.velralio.ucs.UcsClient;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Moves between the app's screens as the user and Android would, for tests using LocalApp. */
final class Screens {

    private Screens() {
    }

    /** Taps the item of AudienceActivity's menu list and returns the screen it opens. */
    static Activity openMenu(LocalApp app, Activity audience, AudienceMenu item) {
        new AudienceScreen(app).menu(item);
        return app.host.runUntil(() -> app.host.current() != audience);
    }

    /** Taps the list item whose adapter item is the one given (the adapter must hold it). */
    static void tapItem(ListView list, Object item) {
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (item.equals(adapter.getItem(position))) {
                tapPosition(list, position);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    static void tapPosition(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }
}
