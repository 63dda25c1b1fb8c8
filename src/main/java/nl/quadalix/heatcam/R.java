package nl.quadalix.heatcam;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        private drawable() {}
    }

    public static final class id {
        public static int controls = 0x7f020000;
        public static int overlay = 0x7f020003;
        public static int thermal = 0x7f020008;
        public static int mode = 0x7f020002;
        public static int palette = 0x7f020004;
        public static int rotate = 0x7f020006;
        public static int lock = 0x7f020001;
        public static int snap = 0x7f020007;
        public static int root = 0x7f020005;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f030000;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int Control = 0x7f050000;
        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f060000;
        private xml() {}
    }
}
