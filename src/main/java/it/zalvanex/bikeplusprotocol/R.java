package it.zalvanex.bikeplusprotocol;

public final class R {

    public static final class anim {
        public static final int cycle_shake = 2130968576;
        public static final int fade_in = 2130968577;
        public static final int fade_out = 2130968578;
        public static final int shake = 2130968579;
        public static final int slide_enter_from_left_to_right = 2130968580;
        public static final int slide_enter_from_right_to_left = 2130968581;
        public static final int slide_exit_from_left_to_right = 2130968582;
        public static final int slide_exit_from_right_to_left = 2130968583;
        public static final int slide_in_up = 2130968584;
        public static final int slide_out_up = 2130968585;
    }

    public static final class attr {
        public static final int barColor = 2130771988;
        public static final int barLength = 2130771995;
        public static final int barWidth = 2130771994;
        public static final int circleColor = 2130771992;
        public static final int contourColor = 2130771997;
        public static final int contourSize = 2130771998;
        public static final int delayMillis = 2130771996;
        public static final int radius = 2130771993;
        public static final int rimColor = 2130771989;
        public static final int rimWidth = 2130771990;
        public static final int spinSpeed = 2130771991;
        public static final int text = 2130771985;
        public static final int textColor = 2130771986;
        public static final int textSize = 2130771987;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837553;
    }

    public static final class string {
        public static final int app_name = 2131296287;
    }

    public static final class style {
        public static final int AppTheme = 2131361792;
    }

    public static final class styleable {
        public static final int[] ProgressWheel = {2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998};
        public static final int ProgressWheel_barColor = 3;
        public static final int ProgressWheel_barLength = 10;
        public static final int ProgressWheel_barWidth = 9;
        public static final int ProgressWheel_circleColor = 7;
        public static final int ProgressWheel_contourColor = 12;
        public static final int ProgressWheel_contourSize = 13;
        public static final int ProgressWheel_delayMillis = 11;
        public static final int ProgressWheel_radius = 8;
        public static final int ProgressWheel_rimColor = 4;
        public static final int ProgressWheel_rimWidth = 5;
        public static final int ProgressWheel_spinSpeed = 6;
        public static final int ProgressWheel_text = 0;
        public static final int ProgressWheel_textColor = 1;
        public static final int ProgressWheel_textSize = 2;
    }
}
