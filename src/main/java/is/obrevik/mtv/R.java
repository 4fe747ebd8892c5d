package is.obrevik.mtv;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
        public static final int obrevik_logo = 0x7f020001;
        public static final int icon = 0x7f020002;
        public static final int santa_hat = 0x7f020003;
    }
}
