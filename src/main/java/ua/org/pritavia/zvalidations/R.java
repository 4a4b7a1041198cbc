package ua.org.pritavia.zvalidations;

public final class R {

    public static final class string {
        public static final int zvalidations_empty = 2131034256;
        public static final int zvalidations_not_email = 2131034257;
        public static final int zvalidations_not_in_range = 2131034258;
        public static final int zvalidations_not_positive_integer = 2131034259;
        public static final int zvalidations_too_short = 2131034260;
        public static final int lib_name = 2131034225;
    }
}
