/*
 * Shows the stored call history as a list and passes a tapped entry to a registered item-click
 * listener. onCreateView opens a CallInfoCache keyed by the service's own CID and attaches
 * CallListAdapter. onStart copies the cache's rows into callList, which is the adapter's only
 * data. The adapter renders each row as a contact name, or the raw CID, plus a formatted date.
 * While resumed, the fragment is registered with the service as a contact listener, and each
 * contact change posts a message to mHandler, which redraws the list so names stay current.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.vc.Contact;
import com.velralio.vc.ContactChangedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHistoryFragment extends Fragment
        implements ContactChangedListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallHistoryFragment.class);

    /**
     * 通話履歴リストを更新
     */
    private static final int UPDATE_CONTACT_LIST = 100;

    private CallListAdapter callListAdapter =
            new CallListAdapter();
    /**
     * Backing list for both the adapter and the click handler; a ListView position indexes
     * straight into it.
     */
    private List<CallInfo> callList = new ArrayList<CallInfo>();

    // 生成したスレッドのルーパーで表示更新を処理
    private Handler mHandler = new Handler(Looper.myLooper()) {
        // Runs on the looper captured when the fragment was constructed, so notifyDataSetChanged
        // happens on that thread rather than the one calling onContactListChange; other message
        // codes are ignored.
        public void handleMessage(Message msg) {
            LOGGER.info(String.format("handleMessage(what=%d)", msg.what));
            switch (msg.what) {
                case UPDATE_CONTACT_LIST:
                    callListAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    private CallInfoCache callInfoCache;

    /**
     * Written in the synchronized setter and read under the same monitor in the click handler.
     */
    private SectionsPagerAdapter.OnItemClickListener onItemClickListener;

    public static CallHistoryFragment newInstance() {
        CallHistoryFragment fragment = new CallHistoryFragment();
        return fragment;
    }

    public synchronized void setOnItemClickListener(SectionsPagerAdapter.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dereferences the bound service without a null check, so the service must be available
        // here; the cache has to exist before onStart reads it, and the fragment lifecycle calls
        // onCreateView first.
        callInfoCache = new CallInfoCache(getActivity().getApplicationContext(), ServiceBinder.getService().getOwnCid());

        View view = inflater.inflate(R.layout.fragment_tab_host_call_history, null);
        ListView listView = (ListView) view.findViewById(R.id.call_history_list);
        listView.setAdapter(this.callListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallInfo info = callList.get(position);
                SectionsPagerAdapter.OnItemClickListener listener;
                // The listener is copied under the setter's lock and invoked outside it, so the
                // callback never runs while holding the lock.
                synchronized (CallHistoryFragment.this) {
                    listener = onItemClickListener;
                }
                if (listener != null) {
                    listener.onItemClick(info);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared first so that each restart reloads the rows instead of appending duplicates; if
        // reading throws, the error is logged and the list is shown empty.
        callList.clear();
        try {
            List<CallInfo> list = callInfoCache.getList();
            for (CallInfo entry : list) {
                callList.add(entry);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to read call history.", e);
        }
        callListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ServiceBinder.getService() == null) {
            return;
        }
        // Registers for contact changes only while resumed; onPause removes the registration
        // again.
        ServiceBinder.getService().addContactChangeListener(this);
        // アダプターにコンタクトリストが変更されたことを通知(表示を更新)
        callListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops queued refreshes so none run after the fragment leaves the foreground; the
        // listener is removed only when the service is still available.
        mHandler.removeMessages(UPDATE_CONTACT_LIST);
        if (ServiceBinder.getService() == null) {
            return;
        }
        ServiceBinder.getService().removeContactChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.callList.clear();
    }

    @Override
    public void onContactListChange(Contact contact, Reason reason) {
        // コンタクトリストに変更があったことをUIスレッドに通知
        mHandler.sendEmptyMessage(UPDATE_CONTACT_LIST);
    }

    @Override
    public void onContactPresenceChange(Contact arg0) {
        // 何もしない
    }

    /**
     * 通話履歴リストのアダプター
     */
    private class CallListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int arg0) {
            return callList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are just positions, so they change whenever the list is reloaded.
            return arg0;
        }

        @Override
        public int getCount() {
            if (callList == null) {
                return 0;
            }
            return callList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // ビューを受け取る
            if (view == null) {
                // 受け取ったビューがnullなら新しくビューを生成
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.call_list_item, null);
            }

            TextView cidText = (TextView) view.findViewById(R.id.cid_text);
            TextView dateText = (TextView) view.findViewById(R.id.date_text);
            // The row shows the CID instead of a name whenever no name can be found: the service
            // is unavailable, no contact matches, or getContact throws IOException or
            // IllegalArgumentException.
            String cid = callList.get(position).getCid();
            if (ServiceBinder.getService() != null) {
                try {
                    Contact contact = ServiceBinder.getService().getContact(cid);
                    if (contact != null) {
                        cidText.setText(contact.getName());
                    } else {
                        // ContactがNULLの場合は、CIDを表示
                        cidText.setText(callList.get(position).getCid());
                    }
                } catch (IOException e) {
                    // ユーザ名を取得できなかった場合は、CIDをそのまま表示
                    cidText.setText(callList.get(position).getCid());
                } catch (IllegalArgumentException e) {
                    // ユーザ名を取得できなかった場合は、CIDをそのまま表示
                    cidText.setText(callList.get(position).getCid());
                }
            } else {
                cidText.setText(callList.get(position).getCid());
            }
            // Formatted by CallInfo.getDateString as yyyy/MM/dd HH:mm:ss.
            dateText.setText(callList.get(position).getDateString());

            return view;
        }

    }
}
