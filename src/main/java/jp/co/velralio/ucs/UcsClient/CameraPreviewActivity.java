/*
 * Shows a camera preview and lets the user switch between a UVC camera and the device's front and
 * back cameras. onCreate needs the bound service, starts UVC control and resolves the saved camera
 * type, falling back when that camera is missing, before handing it to CameraHolder, which
 * onResume and onPause drive. The switch button toggles a list built by createCameraListView: row
 * 0 is always the UVC entry, then front and rear rows for cameras present, held in mListItems,
 * which the adapter and click handler also read. Connect and disconnect callbacks, registered from
 * onStart to onStop, rebuild the list and move the preview off a removed UVC camera.
 */
package jp.co.velralio.ucs.UcsClient;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.vc.UvcCameraListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.CameraHolder.CameraType;
import jp.co.velralio.ucs.UcsClient.util.CameraUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraPreviewActivity extends AppCompatActivity implements
        View.OnClickListener, UvcCameraListener {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(CameraPreviewActivity.class);

    /**
     * Labels of the camera list. Index 0 is the UVC entry and the rest are front and rear labels,
     * so the click handler and the adapter both index into it by row position.
     */
    private List<String> mListItems = new ArrayList<String>();

    private TextureView mTextureView;
    private CameraHolder mCameraHolder;

    private ImageButton mSwitchCameraButton;
    private LinearLayout mSelectCameraLayout;
    private ListView mSelectCameraListView;

    /**
     * One adapter instance is reused for every rebuild; it reads mListItems directly, so it shows
     * whatever createCameraListView last filled in.
     */
    private CameraListAdapter mCameraListAdapter = new CameraListAdapter();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        // Without the service there is no UVC control or listener registration, so the activity
        // closes before any view or holder is set up.
        if (ServiceBinder.getService() == null){
            LOGGER.warn("Service is killing by OS");
            finish();
            return;
        }

        CameraType cameraType;
        boolean isCameraConnected;

        //タイトルを変更,Backbuttonを表示
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // An IOException from either service call closes the activity; the connected flag is read
        // once here and only used to pick the starting camera.
        try {
            ServiceBinder.getService().startUVCDeviceControl();
            isCameraConnected = ServiceBinder.getService().isCameraConnected();
        } catch (IOException e) {
            finish();
            return;
        }

        // The saved type is only a preference that the switch below may replace, e.g. a saved UVC
        // with no device attached becomes FRONT if camera 0 exists, otherwise BACK.
        cameraType = PreferenceManager.loadCameraType(getApplicationContext());

        // hasCamera: 0 = 前面カメラ, 1 = 背面カメラ
        switch (cameraType) {
            case BACK:
                if (!CameraHolder.hasCamera(getApplicationContext(), 1)) {
                    //背面カメラが無い場合は前面カメラを使う
                    cameraType = CameraType.FRONT;
                }
                break;
            case UVC:
                if (!isCameraConnected) {
                    //接続されていなければ接続されているカメラに置き換える
                    cameraType = CameraHolder.hasCamera(getApplicationContext(), 0) ? CameraType.FRONT : CameraType.BACK;
                }
                break;
            // FRONT and any other saved value land here and fall back to BACK when there is no
            // front camera.
            default:
                if (!CameraHolder.hasCamera(getApplicationContext(), 0)) {
                    //前面カメラが無い場合は背面カメラを使う
                    cameraType = CameraType.BACK;
                }
                break;
        }

        //プレビュー表示のTextureViewを取得
        mTextureView = (TextureView) findViewById(R.id.texture);
        // The holder starts with the resolved type; the list code later asks it for the current
        // type instead of keeping its own copy.
        mCameraHolder = new CameraHolder(this, mTextureView, cameraType);

        //カメラ選択リストViewを取得
        mSelectCameraListView = (ListView) findViewById(R.id.select_camera_list);

        mSelectCameraListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A click always hides the list. Picking the camera already in use returns with no
        // restart. Any other pick switches the camera and saves it, so the next onCreate starts
        // with it. Row 0, the UVC entry whatever its label, maps to CameraType.UVC.
        mSelectCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //カメラ選択リストを非表示にする
                mSelectCameraLayout.setVisibility(View.GONE);

                // Front and rear are matched by label, not position, because a missing camera
                // shifts the rows; only the UVC row is matched by position.
                String text = mListItems.get(position);
                CameraType currentCameraType = mCameraHolder.getCurrentCameraType();

                if (getString(R.string.front_camera).equals(text)) {
                    if (currentCameraType == CameraType.FRONT) return;

                    mCameraHolder.changeCamera(CameraType.FRONT);
                    PreferenceManager.saveCameraType(getApplicationContext(), CameraType.FRONT);
                } else if (getString(R.string.rear_camera).equals(text)) {
                    if (currentCameraType == CameraType.BACK) return;

                    mCameraHolder.changeCamera(CameraType.BACK);
                    PreferenceManager.saveCameraType(getApplicationContext(), CameraType.BACK);
                } else if (position == 0) {

                    if (currentCameraType == CameraType.UVC) return;

                    mCameraHolder.changeCamera(CameraType.UVC);
                    PreferenceManager.saveCameraType(getApplicationContext(), CameraType.UVC);
                }
            }
        });

        //カメラを変更するボタン
        mSwitchCameraButton = (ImageButton) findViewById(R.id.switch_camera_button);
        // onClick tells this button apart by identity; the list listener above only touches
        // mSelectCameraLayout on a click, so looking it up just after is enough.
        mSwitchCameraButton.setOnClickListener(this);

        //カメラ選択リストViewを含むレイアウト
        mSelectCameraLayout = (LinearLayout) findViewById(R.id.select_camera_layout);
    }

    //利用するClassがUvcCameraListenerInterfaceを利用するのでaddとremoveを行う
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so connect and disconnect callbacks only arrive while
        // the activity is started.
        ServiceBinder.getService().addUvcCameraListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraHolder.onResume();
    }

    @Override
    public void onPause() {
        // The holder is paused before super.onPause, the reverse of the order used in onResume.
        mCameraHolder.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceBinder.getService().removeUvcCameraListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListItems.clear();
    }

    @Override
    public void onClick(View view) {
        // Each click toggles the list; showing it rebuilds the rows first so the UVC label, its
        // disabled state and the checked row match the current state.
        if (view == mSwitchCameraButton) {

            if (mSelectCameraLayout.getVisibility() == View.VISIBLE) {
                mSelectCameraLayout.setVisibility(View.GONE);
            } else {
                try {
                    createCameraListView();
                } catch (IOException e) {
                    // 入らない
                }
                mSelectCameraLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refills mListItems with the UVC label from CameraUtil, then the front label if camera 0
     * exists and the rear label if camera 1 exists, then checks the row of the holder's current
     * camera.
     */
    private void createCameraListView() throws IOException {

        mListItems.clear();
        mListItems.add(CameraUtil.getCameraButtonText(this, ServiceBinder.getService()));

        if (CameraHolder.hasCamera(getApplicationContext(), 0))
            mListItems.add(getString(R.string.front_camera));
        if (CameraHolder.hasCamera(getApplicationContext(), 1))
            mListItems.add(getString(R.string.rear_camera));

        //カメラが一台も無い場合は終了する
        if(mListItems.size()==0) {
            LOGGER.error("Camera is not found");
            return;
        }

        // Setting the adapter again, even the same instance, makes the ListView reload rows from
        // the refilled list.
        mSelectCameraListView.setAdapter(mCameraListAdapter);

        //現在のカメラを選択する
        CameraType currentCameraType = mCameraHolder.getCurrentCameraType();
        // Stops at the first match. Example: with both phone cameras and the holder on BACK, rows
        // are UVC, front, rear and row 2 is checked; a UVC type always checks row 0.
        for(int i = 0; i < mListItems.size(); i++){
            String text = mListItems.get(i);
            if ((currentCameraType == CameraType.FRONT && getString(R.string.front_camera).equals(text)) ||
                (currentCameraType == CameraType.BACK && getString(R.string.rear_camera).equals(text)) ||
                (currentCameraType == CameraType.UVC && i == 0)) {
                mSelectCameraListView.setItemChecked(i, true);
                break;
            }
        }
    }

    //UVCデバイスと接続した際の処理
    @Override
    public void onUVCCameraConnected() {

        // The rebuild touches views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    createCameraListView();
                } catch (IOException e) {
                    // 入らない
                }
            }
        });
    }


    @Override
    public void onUVCCameraDisconnected() {

        // Only a disconnect while the preview is on UVC switches cameras, preferring FRONT when
        // camera 0 exists, and the choice is saved so the next onCreate does not start on the
        // removed device; this switch runs on the callback's thread, and only the list rebuild is
        // posted.
        if (mCameraHolder.getCurrentCameraType() == CameraType.UVC) {
            if (CameraHolder.hasCamera(getApplicationContext(), 0)) {
                mCameraHolder.changeCamera(CameraType.FRONT);
                PreferenceManager.saveCameraType(getApplicationContext(), CameraType.FRONT);

            } else {
                mCameraHolder.changeCamera(CameraType.BACK);
                PreferenceManager.saveCameraType(getApplicationContext(), CameraType.BACK);
            }
        }

        // The list is rebuilt even when hidden, so row 0 shows the disconnected state the next
        // time it opens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    createCameraListView();
                } catch (IOException e) {
                    //入らない
                }
            }
        });
    }

    /**
     * Adapter over mListItems. Row 0 is drawn in the disabled color and refused as a click target
     * whenever the service reports no connected camera.
     */
    private class CameraListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String text = mListItems.get(position);

            View view = convertView;

            // A row is inflated only when no recycled view is given; a reused row still gets its
            // text and background reset below, since it may have shown another row before.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.camera_list_item, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.camera_name_text);
            textView.setText(text);

            FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.camera_list_item);
            int drawableId = R.drawable.camera_list_selector;
            //position==0はUVCカメラ項目
            if (position == 0) {
                try {
                    //UVCカメラがはずされた場合は強制的にdisableにする
                    if (!ServiceBinder.getService().isCameraConnected())
                        drawableId = R.color.camera_disable;
                } catch (IOException e) {
                    //入らない
                }
            }
            // Every path sets a background, so a recycled view from a disabled UVC row does not
            // keep the disabled color.
            frameLayout.setBackground(getDrawable(drawableId));

            return view;
        }

        //カメラが選択可能か否かの設定
        @Override
        public boolean isEnabled(int position) {
            //position==0はUVCカメラ項目
            if (position == 0) {
                //UVCカメラが接続されているか否かの処理へ
                try {
                    // An IOException skips this return and leaves row 0 enabled.
                    if (!ServiceBinder.getService().isCameraConnected()) {
                        return false;
                    }
                } catch (IOException e) {
                    //入らない
                }
            }
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate simply closes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
