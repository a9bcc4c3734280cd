/*
 * Carries one stream's statistics as returned by MibevoJniWrapper.getVideoStats, keeping the
 * stream type as the raw int and turning it into a Type only when getType is called.
 */
package com.velralio.mibevo;

public class VideoStats {

    public enum Type {
        // native側のenum宣言との対応づけによる同期を取ること
        VIDEO(0),
        APPLICATION(1),
        SELF_VIDEO(2),
        UNKNOWN(3);

        private final int type;

        Type(int type) {
            this.type = type;
        }

        /**
         * Linear scan over the constants; a code with no match becomes UNKNOWN, so 2 gives
         * SELF_VIDEO and 7 gives UNKNOWN, the same as an explicit 3.
         */
        public static Type getEnum(int type) {
            for (Type t : Type.values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    private final String name;
    private final int type;
    private final int width;
    private final int height;
    private final float frameRate;

    public VideoStats(String name, int type, int width, int height, float frameRate) {
        this.name = name;
        this.type = type;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return Type.getEnum(type);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    @Override
    public String toString() {
        // Prints the raw type int, so an application stream shows type=1 rather than APPLICATION.
        return "VideoStats{"
                + "name='" + name + '\''
                + ", type=" + type
                + ", width=" + width
                + ", height=" + height
                + ", frameRate=" + frameRate
                + '}';
    }
}
