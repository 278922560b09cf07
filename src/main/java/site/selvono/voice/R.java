package site.selvono.voice;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_groups_darklands = 2131034116;
        public static int bg_login_darklands = 2131034117;
        public static int bg_profile_darklands = 2131034118;
        public static int bg_voice_darklands = 2131034119;
        public static int darklands_logo = 2131034139;
        public static int ic_call_audio = 2131034146;
        public static int ic_call_audio_off = 2131034147;
        public static int ic_call_connect = 2131034148;
        public static int ic_call_hangup = 2131034151;
        public static int ic_call_mic = 2131034152;
        public static int ic_call_mic_off = 2131034153;
        public static int ic_call_players = 2131034154;
        public static int ic_call_status = 2131034155;
        public static int ic_group_active = 2131034156;
        public static int ic_group_create = 2131034157;
        public static int ic_group_lock = 2131034158;
        public static int ic_launcher_block = 2131034159;
        public static int ic_route_auto = 2131034160;
        public static int ic_route_bluetooth = 2131034161;
        public static int ic_route_earpiece = 2131034162;
        public static int ic_voice_notification = 2131034163;
        public static int voicechat_mic_off = 2131034180;
        public static int voicechat_mic_on = 2131034181;
        public static int voicechat_speaker_off = 2131034182;
        public static int voicechat_speaker_on = 2131034183;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361795;
        public static int gcm_defaultSenderId = 2131361831;
        public static int google_api_key = 2131361832;
        public static int google_app_id = 2131361833;
        public static int google_crash_reporting_api_key = 2131361834;
        public static int google_storage_bucket = 2131361835;
        public static int project_id = 2131361920;
        public static int voice_channel_description = 2131361941;
        public static int voice_channel_name = 2131361942;
    }

    public static final class style {
        private style() {}
        public static int Theme_SelvoNoVoice = 2131427337;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131558401;
    }
}
