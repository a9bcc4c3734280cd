/*
 * Turns a bandwidth number into display pieces: an up or down arrow icon, a text label capped at
 * 5000 with a "k" suffix, and one of five band-level icons chosen by fixed inclusive upper bounds.
 * Every method checks IGNORE_BANDWIDTH first. That value gives an empty label, the band0 icon and
 * the same orange arrows as the lowest level.
 */
package jp.co.velralio.ucs.UcsClient;

public class BandwidthUtil {

    private static final int IGNORE_BANDWIDTH = 4294967;
    private static final int BANDWIDTH_UPPER_LEVEL1 = 255;
    private static final int BANDWIDTH_UPPER_LEVEL2 = 383;
    private static final int BANDWIDTH_UPPER_LEVEL3 = 639;
    private static final int BANDWIDTH_UPPER_LEVEL4 = 895;
    private static final String BANDWIDTH_UNIT = "k";
    private static final int MAX_BANDWIDTH = 5000;

    /**
     * isTotal chooses the up or the down arrow. Values above 255 switch to the white variants, so
     * 255 gives an orange arrow and 256 a white one.
     */
    public static int getBandwidthArrowResourceId(int bandwidth, Boolean isTotal) {
        if(bandwidth == IGNORE_BANDWIDTH) {
            if(isTotal) {
                return R.drawable.ico_utmobile_arrowup_or;
            } else {
                return R.drawable.ico_utmobile_arrowdown_or;
            }
        }
        if (bandwidth <= BANDWIDTH_UPPER_LEVEL1) {
            if(isTotal) {
                return R.drawable.ico_utmobile_arrowup_or;
            } else {
                return R.drawable.ico_utmobile_arrowdown_or;
            }
        } else {
            if(isTotal) {
                return R.drawable.ico_utmobile_arrowup_wh;
            } else {
                return R.drawable.ico_utmobile_arrowdown_w;
            }
        }
    }

    public static String getBandwidthText(int bandwidth) {
        if(bandwidth == IGNORE_BANDWIDTH) {
            return "";
        }
        // The cap applies only to the text: 7200 becomes "5000k", 300 becomes "300k", and negative
        // values pass through unchanged.
        String text = bandwidth > MAX_BANDWIDTH ? String.valueOf(MAX_BANDWIDTH) : String.valueOf(bandwidth);
        text += BANDWIDTH_UNIT;
        return text;
    }

    public static int getBandwidthResourceId(int bandwidth) {
        if(bandwidth == IGNORE_BANDWIDTH) {
            return R.drawable.ico_utmobile_band0;
        }
        // Bounds are inclusive: up to 255 is band1, 256–383 band2, 384–639 band3, 640–895 band4
        // and anything higher band5. For example, 500 gives band3, and zero or negative values
        // give band1, not band0.
        if (bandwidth <= BANDWIDTH_UPPER_LEVEL1) {
            return R.drawable.ico_utmobile_band1;
        } else if (bandwidth <= BANDWIDTH_UPPER_LEVEL2) {
            return R.drawable.ico_utmobile_band2;
        } else if (bandwidth <= BANDWIDTH_UPPER_LEVEL3) {
            return R.drawable.ico_utmobile_band3;
        } else if (bandwidth <= BANDWIDTH_UPPER_LEVEL4) {
            return R.drawable.ico_utmobile_band4;
        } else {
            return R.drawable.ico_utmobile_band5;
        }
    }
}
