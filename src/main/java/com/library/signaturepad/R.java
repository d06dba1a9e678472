package com.library.signaturepad;

public final class R {

    public static final class attr {
        public static final int maxWidth = 2130771985;
        public static final int minWidth = 2130771984;
        public static final int penColor = 2130771986;
        public static final int velocityFilterWeight = 2130771987;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837561;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
    }

    public static final class string {
        public static final int action_settings = 2131361870;
        public static final int app_name = 2131361871;
        public static final int hello_world = 2131361889;
    }

    public static final class styleable {
        public static final int[] SignaturePad = {attr.minWidth, attr.maxWidth, attr.penColor, attr.velocityFilterWeight};
        public static final int SignaturePad_maxWidth = 1;
        public static final int SignaturePad_minWidth = 0;
        public static final int SignaturePad_penColor = 2;
        public static final int SignaturePad_velocityFilterWeight = 3;
    }
}
