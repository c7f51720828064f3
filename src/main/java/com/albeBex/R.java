package com.albeBex;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 2131230919;
        public static final int selector_txt_view_html = 2131231371;
        public static final int white_popup = 2131231445;

        private drawable() {}
    }

    public static final class id {
        public static final int button1;
        public static final int lytLogin = 2131296652;
        public static final int progressBar1 = 2131296724;
        public static final int scrollView1 = 2131296779;
        public static final int textViewMessage;
        public static final int tv_dialog_text;
        public static final int tv_usrMsg;

        static {
            button1 = 2131296393;
            textViewMessage = 2131296900;
            tv_dialog_text = 2131296934;
            tv_usrMsg = 2131296950;
        }

        private id() {}
    }

    public static final class layout {
        public static final int dialog_progress;
        public static final int dialog_progress_with_text;
        public static final int dialog_simple_text;
        public static final int dialog_usr_msg;

        static {
            dialog_progress = 2131492910;
            dialog_progress_with_text = 2131492911;
            dialog_simple_text = 2131492913;
            dialog_usr_msg = 2131492915;
        }

        private layout() {}
    }

    public static final class string {
        public static final int dialog_cancel_btn = 2131624134;
        public static final int dialog_ok_btn;
        public static final int msg_activity_needs_new_apk = 2131624627;

        static {
            dialog_ok_btn = 2131624191;
        }

        private string() {}
    }
}
