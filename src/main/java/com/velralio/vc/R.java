package com.velralio.vc;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        // スクリーンネームとロゴの間隔(dp)
        public static final int participant_name_padding=0x7f0600a3;
        // スクリーンネームのフォントサイズ(dp)
        public static final int participant_name_size=0x7f0600a4;
    }

    public static final class drawable {
        private drawable() {}

        public static final int disp_share_point=0x7f070083;
        public static final int ic_autorenew=0x7f070084;
        public static final int illust_360view=0x7f0700b1;
    }
}
