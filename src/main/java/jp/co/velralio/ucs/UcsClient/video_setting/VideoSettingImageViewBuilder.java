/*
 * Prepares the per-contact video setting icon inside a list row view. getByContactStatus looks up
 * the VCService and hides the icon for the own cid. For any other cid it first enables or disables
 * the icon from the list's ViewMode, then picks the pin-on, eye or pin-off image from the
 * contact's state, using the light variant when the icon is disabled. The id of the image shown is
 * also stored as the view's tag.
 */
package jp.co.velralio.ucs.UcsClient.video_setting;

import android.view.View;
import android.widget.ImageView;

import com.velralio.vc.Conference.ViewMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ucs.UcsClient.R;
import jp.co.velralio.ucs.UcsClient.ServiceBinder;
import jp.co.velralio.ucs.UcsClient.VCService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会議中動画像設定ImageViewビルダークラス
 * ImageViewを取得する際に適宜表示項目の変更を行う。
 *
 */
public class VideoSettingImageViewBuilder {

    /**
     *  Loggerクラスインスタンス
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(VideoSettingImageViewBuilder.class);

    /** VC Serviceクラス */
    private VCService vcService;

    /**
     * アイコンをdisableにするViewMode
     */
    private final ViewMode[] iconDisableViewModes = {
            ViewMode.SHARE_ONLY,                /* Share only           */
            ViewMode.SHARE_IN_VR_VIEW_ANOTHER_ONLY,    /* Share in VR
                                                           View Another only    */
            ViewMode.ANOTHER,                   /* Another              */
            ViewMode.SELF,                      /* Self                 */
    };

    /** 各アイコンリソース */
    private final int displayPriorityIconId = R.drawable.ico_utmobile_pin_on_gr;    //pin on
    private final int videoHiddenIconId = R.drawable.ico_utmobile_eye_gr;           //eye
    private final int noVideoSettingIconId = R.drawable.ico_utmobile_pin_off_gr;    //pin off

    /**
     * Contactの状態に従ったImageViewを取得する.
     * @param view レイアウトが格納されたview
     * @param cid リストのcidに表示されたcid
     * @param viewMode リストの表示モード
     * @return 各状態に応じたImageView
     */
    public ImageView getByContactStatus(View view, String cid, ViewMode viewMode) {
        // The service is fetched again on each call and kept in the field for setImageResource,
        // which runs later in the same call.
        vcService = ServiceBinder.getService();

        ImageView videoSettingView = (ImageView) view.findViewById(R.id.video_setting);
        // Visibility is reset first because an earlier call on the same view may have set it to
        // GONE.
        videoSettingView.setVisibility(View.VISIBLE);
        if (vcService.getOwnCid().equals(cid)) {
            // 自分の場合
            videoSettingView.setVisibility(View.GONE);
            return videoSettingView;
        }

        //clickabilityの設定
        setOnClickEnable(videoSettingView, viewMode);
        //imageResourceの設定（clickabilityの設定もあるので、必ず後に実行する）
        setImageResource(videoSettingView, cid);
        return videoSettingView;
    }

    /**
     * Contactに応じた動画像表示制御アイコンに切り替える
     *
     * @param iv 制御アイコン表示View
     * @param cid リストのcidに表示されたcid
     */
    private void setImageResource(ImageView iv, String cid) {
        //clickabilityを保存
        boolean isOnClickEnabled = iv.isEnabled();
        // Lookup failures are logged and treated as false, so an IOException falls through to the
        // next, lower-priority check.
        boolean isDisplayPriority = false;
        boolean isVideoHidden = false;

        try {
            isDisplayPriority = vcService.isDisplayPriority(cid);
        } catch (IOException ioe) {
            LOGGER.warn("isDisplayPriority failed. message: " + ioe.toString());
        }
        // Display priority wins over video hidden: when both hold, only the pin-on icon is shown.
        if (isDisplayPriority) {
            setImageAndTagWithDisableConvert(iv, displayPriorityIconId);
            return;
        }
        try {
            isVideoHidden = vcService.isVideoHidden(cid);
        } catch (IOException ioe) {
            LOGGER.warn("isVideoHidden failed. message: " + ioe.toString());
        }
        if (isVideoHidden) {
            setImageAndTagWithDisableConvert(iv, videoHiddenIconId);
            return;
        }
        // With neither flag set, or with both lookups failed, the pin-off icon is shown.
        setImageAndTagWithDisableConvert(iv, noVideoSettingIconId);
    }

    /**
     * ViewModeを元にOnClickable設定をする
     *
     * @param iv 制御アイコン表示View
     * @param viewMode リストの表示モード
     */
    private void setOnClickEnable(ImageView iv, ViewMode viewMode) {
        iv.setEnabled(true);
        // contains compares with equals, so a null viewMode matches no entry and leaves the icon
        // enabled.
        List<ViewMode> viewModeList = Arrays.asList(iconDisableViewModes);
        if (viewModeList.contains(viewMode)) {
            iv.setEnabled(false);
            return;
        }
    }

    /**
     *  Imageを設定すると同時に、<br>
    *  Disable時：明るい色IconにしてSetし、<br>
    *  Enable時：通常色IconにしてSetする。<br>
    *  @param iv 変換対象のImageView
    *  @param srcId ImageのResourceId
     */
    private void setImageAndTagWithDisableConvert(ImageView iv, int srcId) {
        // Enable時は自分の見ている色のまま
        if (iv.isEnabled()) {
            // The tag records the id actually displayed, normal or light, so the view carries the
            // same id it shows.
            iv.setTag(srcId);
            iv.setImageResource(srcId);
            return;
        }

        // Disable時は明るい色Iconを表示
        int convertedId = srcId;
        // The fields work as case labels because they are final with constant initializers; an id
        // outside the three icons keeps its own value.
        switch (srcId) {
        case displayPriorityIconId:
            convertedId = R.drawable.ico_utmobile_pin_on_lgr;
            break;
        case videoHiddenIconId:
            convertedId = R.drawable.ico_utmobile_eye_lgr;
            break;
        case noVideoSettingIconId:
            convertedId = R.drawable.ico_utmobile_pin_off_lgr;
            break;
        }
        iv.setTag(convertedId);
        iv.setImageResource(convertedId);
        return;
    }

}
