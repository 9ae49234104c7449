package com.beltelio.pianoview;

public final class R {
    public static final class attr {
        public static final int blackKeyDrawable = 0x7f01014f;
        public static final int keyCount = 0x7f010151;
        public static final int whiteKeyDrawable = 0x7f010150;
    }

    public static final class drawable {
        public static final int btn_black1_ipad = 0x7f0200a6;
        public static final int btn_black_ipad = 0x7f0200a7;
        public static final int btn_white1_ipad = 0x7f0201f5;
        public static final int btn_white_ipad = 0x7f0201f6;
        public static final int key_black = 0x7f0206be;
        public static final int key_white = 0x7f0206bf;
        public static final int pic_piano_0 = 0x7f020726;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f090051;
    }

    public static final class styleable {
        public static final int[] PianoView = { 0x7f01014f, 0x7f010150, 0x7f010151 };
        public static final int PianoView_blackKeyDrawable = 0;
        public static final int PianoView_keyCount = 2;
        public static final int PianoView_whiteKeyDrawable = 1;
    }
}
