package com.pelvano.utilities;

public final class R {

	public static final class styleable {

        public static final int[] ProgressWheel = { 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
                0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e,

        };

        public static final int ProgressWheel_text = 0;
        public static final int ProgressWheel_textColor = 1;
        public static final int ProgressWheel_textSize = 2;
        public static final int ProgressWheel_barColor = 3;
        public static final int ProgressWheel_rimColor = 4;
        public static final int ProgressWheel_rimWidth = 5;
        public static final int ProgressWheel_spinSpeed = 6;
        public static final int ProgressWheel_circleColor = 7;
        public static final int ProgressWheel_radius = 8;
        public static final int ProgressWheel_barWidth = 9;
        public static final int ProgressWheel_barLength = 10;
        public static final int ProgressWheel_delayMillis = 11;
        public static final int ProgressWheel_contourColor = 12;
        public static final int ProgressWheel_contourSize = 13;
    }

    public static final class attr {
        public static final int barColor = 0x7f010014;
        public static final int barLength = 0x7f01001b;
        public static final int barWidth = 0x7f01001a;
        public static final int circleColor = 0x7f010018;
        public static final int contourColor = 0x7f01001d;
        public static final int contourSize = 0x7f01001e;
        public static final int delayMillis = 0x7f01001c;
        public static final int radius = 0x7f010019;
        public static final int rimColor = 0x7f010015;
        public static final int rimWidth = 0x7f010016;
        public static final int spinSpeed = 0x7f010017;
        public static final int text = 0x7f010011;
        public static final int textColor = 0x7f010012;
        public static final int textSize = 0x7f010013;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020031;
    }

    public static final class string {
        public static final int app_name = 0x7f050020;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0a0000;
    }

    public static final class anim {
        public static final int cycle_shake = 0x7f040000;
        public static final int fade_in = 0x7f040001;
        public static final int fade_out = 0x7f040002;
        public static final int shake = 0x7f040003;
        public static final int slide_enter_from_left_to_right = 0x7f040004;
        public static final int slide_enter_from_right_to_left = 0x7f040005;
        public static final int slide_exit_from_left_to_right = 0x7f040006;
        public static final int slide_exit_from_right_to_left = 0x7f040007;
        public static final int slide_in_up = 0x7f040008;
        public static final int slide_out_up = 0x7f040009;
    }
}
