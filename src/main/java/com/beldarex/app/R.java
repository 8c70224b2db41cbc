package com.beldarex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int black = 2131034146;
        public static int bot_blue = 2131034147;
        public static int bot_mask = 2131034148;
        public static int bot_yellow = 2131034149;
        public static int bot_yellow_dark = 2131034150;
        public static int brand = 2131034151;
        public static int brand_dark = 2131034152;
        public static int brand_deep = 2131034153;
        public static int brand_light = 2131034154;
        public static int divider = 2131034211;
        public static int eye_green = 2131034214;
        public static int gold = 2131034217;
        public static int gold_deep = 2131034218;
        public static int on_gold = 2131034874;
        public static int st_confirm = 2131034889;
        public static int st_failed = 2131034890;
        public static int st_paused = 2131034891;
        public static int st_pending = 2131034892;
        public static int st_running = 2131034893;
        public static int st_success = 2131034894;
        public static int st_unknown = 2131034895;
        public static int surface = 2131034896;
        public static int surface_alt = 2131034897;
        public static int text_faint = 2131034904;
        public static int text_primary = 2131034905;
        public static int text_secondary = 2131034906;
        public static int white = 2131034909;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge_dot = 2131165305;
        public static int bg_card_gradient = 2131165306;
        public static int bg_quick_primary = 2131165307;
        public static int bg_search = 2131165308;
        public static int bg_splash = 2131165309;
        public static int bg_status_chip = 2131165310;
        public static int bg_tile = 2131165311;
        public static int ic_bot = 2131165326;
        public static int ic_bot_avatar = 2131165327;
        public static int ic_launcher = 2131165337;
        public static int ic_stat_notify = 2131165346;

        private drawable() {}
    }

    public static final class id {
        public static int bottomNav = 2131230814;
        public static int btnApprove = 2131230819;
        public static int btnAttach = 2131230820;
        public static int btnBell = 2131230821;
        public static int btnBind = 2131230822;
        public static int btnContinue = 2131230823;
        public static int btnDownload = 2131230824;
        public static int btnLogin = 2131230825;
        public static int btnLoginByCode = 2131230826;
        public static int btnLogout = 2131230827;
        public static int btnNotiSettings = 2131230828;
        public static int btnPause = 2131230829;
        public static int btnPreview = 2131230830;
        public static int btnReject = 2131230831;
        public static int btnRemote = 2131230832;
        public static int btnRename = 2131230833;
        public static int btnReply = 2131230834;
        public static int btnScan = 2131230835;
        public static int btnSendCode = 2131230836;
        public static int btnSubmit = 2131230837;
        public static int btnTerminate = 2131230838;
        public static int btnUnbind = 2131230839;
        public static int cardConfirm = 2131230844;
        public static int cbNotify = 2131230846;
        public static int container = 2131230868;
        public static int dotBell = 2131230901;
        public static int etAccount = 2131230924;
        public static int etArtifacts = 2131230925;
        public static int etCode = 2131230926;
        public static int etFollowUp = 2131230927;
        public static int etInstruction = 2131230928;
        public static int etPassword = 2131230929;
        public static int etReply = 2131230930;
        public static int etTotp = 2131230931;
        public static int etWorkdir = 2131230932;
        public static int fabNew = 2131230936;
        public static int ivIcon = 2131230984;
        public static int nav_devices = 2131231057;
        public static int nav_messages = 2131231058;
        public static int nav_profile = 2131231059;
        public static int nav_tasks = 2131231060;
        public static int progress = 2131231115;
        public static int recycler = 2131231121;
        public static int recyclerArtifacts = 2131231122;
        public static int recyclerLogs = 2131231123;
        public static int recyclerTimeline = 2131231124;
        public static int refresh = 2131231125;
        public static int rowConfirm = 2131231133;
        public static int rowDevices = 2131231134;
        public static int rowHelp = 2131231135;
        public static int rowUpdate = 2131231136;
        public static int seekTimeout = 2131231158;
        public static int spinnerDevice = 2131231179;
        public static int spinnerTool = 2131231180;
        public static int tabs = 2131231203;
        public static int tileConfirm = 2131231233;
        public static int tileDevices = 2131231234;
        public static int tileNew = 2131231235;
        public static int tileRemote = 2131231236;
        public static int toolbar = 2131231242;
        public static int tvAccount = 2131231254;
        public static int tvAttach = 2131231255;
        public static int tvBody = 2131231256;
        public static int tvConfidence = 2131231257;
        public static int tvConfirmPrompt = 2131231258;
        public static int tvContent = 2131231259;
        public static int tvDevice = 2131231260;
        public static int tvEmpty = 2131231261;
        public static int tvInstruction = 2131231262;
        public static int tvLevel = 2131231263;
        public static int tvLoading = 2131231264;
        public static int tvMessage = 2131231265;
        public static int tvMeta = 2131231266;
        public static int tvName = 2131231267;
        public static int tvOnline = 2131231268;
        public static int tvOverview = 2131231269;
        public static int tvPhase = 2131231270;
        public static int tvResult = 2131231271;
        public static int tvSize = 2131231272;
        public static int tvStatDevices = 2131231273;
        public static int tvStatDone = 2131231274;
        public static int tvStatTasks = 2131231275;
        public static int tvStatus = 2131231276;
        public static int tvTime = 2131231277;
        public static int tvTimeout = 2131231278;
        public static int tvTip = 2131231279;
        public static int tvTitle = 2131231280;
        public static int tvTool = 2131231281;
        public static int tvUser = 2131231282;
        public static int tvVerdict = 2131231283;

        private id() {}
    }

    public static final class layout {
        public static int activity_bind_device = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_new_task = 2131427359;
        public static int activity_preview = 2131427360;
        public static int activity_splash = 2131427361;
        public static int activity_task_detail = 2131427362;
        public static int fragment_devices = 2131427379;
        public static int fragment_messages = 2131427380;
        public static int fragment_profile = 2131427381;
        public static int fragment_tasks = 2131427382;
        public static int item_artifact = 2131427385;
        public static int item_device = 2131427386;
        public static int item_log = 2131427387;
        public static int item_message = 2131427388;
        public static int item_task = 2131427389;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int action_bind = 2131755035;
        public static int action_check_update = 2131755036;
        public static int action_confirm_approve = 2131755037;
        public static int action_confirm_reject = 2131755038;
        public static int action_create_task = 2131755039;
        public static int action_login = 2131755040;
        public static int action_logout = 2131755041;
        public static int action_noti_settings = 2131755042;
        public static int action_pause = 2131755043;
        public static int action_remote = 2131755044;
        public static int action_rename = 2131755045;
        public static int action_resume = 2131755046;
        public static int action_scan = 2131755047;
        public static int action_send = 2131755048;
        public static int action_send_sms = 2131755049;
        public static int action_terminate = 2131755050;
        public static int action_unbind = 2131755051;
        public static int app_name = 2131755053;
        public static int hint_account = 2131755080;
        public static int hint_bind_code = 2131755081;
        public static int hint_follow_up = 2131755082;
        public static int hint_instruction = 2131755083;
        public static int hint_password = 2131755084;
        public static int hint_sms_code = 2131755085;
        public static int hint_totp = 2131755086;
        public static int hint_workdir = 2131755087;
        public static int home_greeting_sub = 2131755088;
        public static int home_greeting_title = 2131755089;
        public static int home_title = 2131755090;
        public static int label_artifacts = 2131755093;
        public static int label_assistant_ready = 2131755094;
        public static int label_device = 2131755095;
        public static int label_logs = 2131755096;
        public static int label_no_data = 2131755097;
        public static int label_offline = 2131755098;
        public static int label_stat_devices = 2131755099;
        public static int label_stat_done = 2131755100;
        public static int label_stat_tasks = 2131755101;
        public static int label_timeline = 2131755102;
        public static int label_tool = 2131755103;
        public static int label_verification = 2131755104;
        public static int label_workdir = 2131755105;
        public static int notify_channel_alert = 2131755215;
        public static int notify_channel_task = 2131755216;
        public static int quick_confirm = 2131755222;
        public static int quick_devices = 2131755223;
        public static int quick_new_task = 2131755224;
        public static int quick_remote = 2131755225;
        public static int slogan = 2131755232;
        public static int splash_loading = 2131755233;
        public static int status_awaiting_confirm = 2131755234;
        public static int status_failed = 2131755236;
        public static int status_paused = 2131755237;
        public static int status_pending = 2131755238;
        public static int status_running = 2131755239;
        public static int status_success = 2131755240;
        public static int status_unknown = 2131755241;
        public static int tab_confirm = 2131755242;
        public static int tab_devices = 2131755243;
        public static int tab_done = 2131755244;
        public static int tab_messages = 2131755245;
        public static int tab_problem = 2131755246;
        public static int tab_profile = 2131755247;
        public static int tab_running = 2131755248;
        public static int title_bind = 2131755249;
        public static int title_login = 2131755250;
        public static int title_messages = 2131755251;
        public static int title_new_task = 2131755252;
        public static int title_preview = 2131755253;
        public static int title_task_detail = 2131755254;

        private string() {}
    }

    public static final class style {
        public static int HuwoCard = 2131820834;
        public static int HuwoGhostButton = 2131820835;
        public static int HuwoGoldButton = 2131820836;
        public static int QuickTile = 2131820871;
        public static int Theme_HUWO = 2131821099;
        public static int Theme_HUWO_Splash = 2131821100;

        private style() {}
    }
}
