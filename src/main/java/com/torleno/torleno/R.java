package com.torleno.torleno;

public final class R
{
    private R() {}
    public static final class layout
    {
        private layout() {}
        public static final int activity_main = 0x7f030000;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 0x7f010000;
        public static final int ic_launcher_background_round = 0x7f010001;
        public static final int ic_launcher_foreground = 0x7f010002;
        public static final int ic_launcher_foreground_round = 0x7f010003;
    }
    public static final class id
    {
        public static final int main_relative_layout = 0x7f020000;
        private id() {}
    }
    public static final class string
    {
        private string() {}
        public static final int app_desc = 0x7f050000;
        public static final int app_name = 0x7f050001;
        public static final int app_name_variant = 0x7f050002;
    }
    public static final class mipmap
    {
        private mipmap() {}
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_round = 0x7f040001;
    }
}
