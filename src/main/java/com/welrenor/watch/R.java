package com.welrenor.watch;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030005;
        // 主界面
        public static int main_heart_line = 0x7f03001b;
        public static int main_heart_rate = 0x7f03001c;
        public static int main_heart_rate_none = 0x7f03001d;
        public static int main_worn_yes = 0x7f030027;
        public static int main_worn_no = 0x7f030025;
        public static int main_worn_unknown = 0x7f030026;
        public static int main_upload_ago = 0x7f030023;
        public static int main_upload_never = 0x7f030024;
        public static int main_missing_permissions = 0x7f030020;
        public static int perm_separator = 0x7f03002c;
        public static int perm_body_sensors = 0x7f03002b;
        public static int perm_activity_recognition = 0x7f03002a;
        public static int main_button_overlay = 0x7f030018;
        public static int main_button_self_report = 0x7f030019;
        public static int main_button_ecg = 0x7f030017;
        public static int main_button_settings = 0x7f03001a;
        public static int main_self_report_forbidden = 0x7f030022;
        public static int main_pending = 0x7f030021;
        public static int main_hint_setup = 0x7f03001f;
        public static int main_hint_auth = 0x7f03001e;
        public static int conn_connected = 0x7f03000a;
        public static int conn_auth_failed = 0x7f030009;
        public static int conn_disconnected = 0x7f03000b;
        public static int conn_unconfigured = 0x7f03000c;
        // 通知
        public static int notification_with_pending = 0x7f030029;
        public static int notification_self_report_title = 0x7f030028;
        public static int channel_service = 0x7f030008;
        public static int channel_self_report = 0x7f030007;
        public static int channel_push = 0x7f030006;
        // 自述
        public static int self_report_level = 0x7f030030;
        public static int self_report_progress = 0x7f030031;
        public static int self_report_done = 0x7f03002e;
        public static int self_report_skip = 0x7f030032;
        public static int self_report_failed = 0x7f03002f;
        // 反馈
        public static int push_ok = 0x7f03002d;
        public static int ecg_saved = 0x7f030013;
        public static int ecg_save_failed = 0x7f030012;
        // 设置
        public static int settings_title = 0x7f030039;
        public static int settings_url = 0x7f03003d;
        public static int settings_token = 0x7f03003a;
        public static int settings_token_keep = 0x7f03003b;
        public static int settings_device_id = 0x7f030033;
        public static int settings_save = 0x7f030038;
        public static int settings_error_url = 0x7f030037;
        public static int settings_error_token = 0x7f030036;
        public static int settings_error_id = 0x7f030034;
        public static int settings_error_save = 0x7f030035;
        public static int settings_token_required = 0x7f03003c;
        // 心电
        public static int ecg_title = 0x7f030014;
        public static int ecg_hint = 0x7f03000d;
        public static int ecg_recording = 0x7f03000e;
        public static int ecg_result = 0x7f03000f;
        public static int ecg_result_none = 0x7f030010;
        public static int ecg_too_short = 0x7f030015;
        public static int ecg_unavailable = 0x7f030016;
        public static int ecg_retry = 0x7f030011;
        // 相对时间
        public static int ago_now = 0x7f030003;
        public static int ago_seconds = 0x7f030004;
        public static int ago_minutes = 0x7f030002;
        public static int ago_hours = 0x7f030001;
        public static int ago_days = 0x7f030000;
        // 表盘
        public static int watch_face_name = 0x7f03003e;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f010000;
        public static int text = 0x7f010005;
        public static int text_muted = 0x7f010006;
        public static int ok = 0x7f010002;
        public static int warn = 0x7f010007;
        public static int bad = 0x7f010001;
        public static int surface = 0x7f010004;
        public static int ripple = 0x7f010003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f020000;
    }
}
