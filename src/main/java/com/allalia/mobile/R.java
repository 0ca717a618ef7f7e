package com.allalia.mobile;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int bottomNav = 2131230817;
        public static int btnAccountDeletion = 2131230822;
        public static int btnAddDomain = 2131230823;
        public static int btnBatterySettings = 2131230824;
        public static int btnCountryAuto = 2131230825;
        public static int btnCountryNonRu = 2131230826;
        public static int btnCountryRu = 2131230827;
        public static int btnPrivacyPolicy = 2131230828;
        public static int btnRefreshIp = 2131230829;
        public static int btnResetWhitelist = 2131230830;
        public static int btnTerms = 2131230831;
        public static int btnVpnSettings = 2131230832;
        public static int closeButton = 2131230854;
        public static int connectButton = 2131230860;
        public static int connectRingInner = 2131230861;
        public static int connectRingOuter = 2131230862;
        public static int connectionCodeInput = 2131230863;
        public static int entryDot = 2131230921;
        public static int entryTargetValue = 2131230922;
        public static int exitDot = 2131230924;
        public static int exitTargetValue = 2131230925;
        public static int fragmentContainer = 2131230946;
        public static int getKeyButton = 2131230950;
        public static int importButton = 2131230974;
        public static int importStatusValue = 2131230975;
        public static int keyExpiryValue = 2131230985;
        public static int lastMessageValue = 2131230987;
        public static int nav_import = 2131231062;
        public static int nav_settings = 2131231063;
        public static int nav_vpn = 2131231064;
        public static int openAccountButton = 2131231086;
        public static int pasteNewKeyButton = 2131231111;
        public static int previewView = 2131231121;
        public static int probeResult = 2131231122;
        public static int profileCard = 2131231123;
        public static int profileIdValue = 2131231124;
        public static int profileNameValue = 2131231125;
        public static int regionRoutingCard = 2131231131;
        public static int regionToggleGroup = 2131231132;
        public static int regionToggleScroll = 2131231133;
        public static int routeCard = 2131231141;
        public static int scanQrButton = 2131231148;
        public static int settingsAppVersion = 2131231168;
        public static int settingsDetectedCountry = 2131231169;
        public static int settingsEffectiveMode = 2131231170;
        public static int settingsEntryValue = 2131231171;
        public static int settingsExitValue = 2131231172;
        public static int settingsProfileValue = 2131231173;
        public static int settingsRegionHint = 2131231174;
        public static int settingsStateValue = 2131231175;
        public static int statusLabel = 2131231211;
        public static int statusSubtitle = 2131231212;
        public static int supportButton = 2131231217;
        public static int userIpLabel = 2131231273;
        public static int whitelistContainer = 2131231284;
        public static int whitelistTitle = 2131231285;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_qr_scanner = 2131427357;
        public static int fragment_import = 2131427374;
        public static int fragment_settings = 2131427375;
        public static int fragment_vpn = 2131427376;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int nav_item_color = 2131034873;
        public static int allalia_accent = 2131034898;
        public static int allalia_accent_light = 2131034899;
        public static int allalia_bg = 2131034900;
        public static int allalia_btn_busy = 2131034901;
        public static int allalia_btn_off = 2131034902;
        public static int allalia_btn_on = 2131034903;
        public static int allalia_connected = 2131034904;
        public static int allalia_connecting = 2131034905;
        public static int allalia_error = 2131034906;
        public static int allalia_muted = 2131034907;
        public static int allalia_primary = 2131034908;
        public static int allalia_primary_dark = 2131034909;
        public static int allalia_stroke = 2131034910;
        public static int allalia_surface = 2131034911;
        public static int allalia_text = 2131034912;
        public static int white = 2131034913;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_ok = 2131165305;
        public static int circle_ring_inner = 2131165314;
        public static int circle_ring_outer = 2131165315;
        public static int dot_idle = 2131165340;
        public static int dot_ready = 2131165341;
        public static int ic_key = 2131165353;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_settings = 2131165364;
        public static int ic_vpn = 2131165365;
        public static int import_status_bg = 2131165366;
        public static int qr_scan_frame = 2131165440;
    }

    public static final class string {
        private string() {}
        public static int about_app = 2131689499;
        public static int about_copy = 2131689500;
        public static int about_version = 2131689501;
        public static int access_key_description = 2131689502;
        public static int access_key_title = 2131689503;
        public static int account_deletion = 2131689504;
        public static int add = 2131689505;
        public static int app_name = 2131689507;
        public static int app_subtitle = 2131689508;
        public static int apply_policy = 2131689510;
        public static int auto = 2131689511;
        public static int camera_permission_required = 2131689525;
        public static int cancel = 2131689526;
        public static int clipboard_has_no_key = 2131689531;
        public static int close = 2131689532;
        public static int connect = 2131689551;
        public static int connection_code_hint = 2131689552;
        public static int connection_info = 2131689553;
        public static int country_non_ru = 2131689554;
        public static int country_routing = 2131689555;
        public static int country_ru = 2131689556;
        public static int current_mode_empty = 2131689557;
        public static int current_profile = 2131689558;
        public static int detecting_ip = 2131689559;
        public static int direct_access_whitelist = 2131689560;
        public static int disconnect = 2131689561;
        public static int disconnect_confirm_message = 2131689562;
        public static int disconnect_confirm_title = 2131689563;
        public static int entry_short = 2131689564;
        public static int entry_target_label = 2131689565;
        public static int exit_short = 2131689568;
        public static int exit_target_label = 2131689569;
        public static int get_key_on_site = 2131689573;
        public static int import_profile = 2131689576;
        public static int key_saved = 2131689578;
        public static int last_message_label = 2131689579;
        public static int no_profile_hint = 2131689680;
        public static int not_available = 2131689681;
        public static int open_account = 2131689682;
        public static int paste_new_key = 2131689684;
        public static int policy_snapshot_hint = 2131689689;
        public static int privacy_policy = 2131689690;
        public static int probe_ok = 2131689691;
        public static int profile_id_label = 2131689692;
        public static int profile_name_label = 2131689693;
        public static int qr_code_not_found = 2131689694;
        public static int qr_scanner_hint = 2131689695;
        public static int qr_scanner_not_found = 2131689696;
        public static int qr_scanner_title = 2131689697;
        public static int refresh_ip = 2131689698;
        public static int replace_key = 2131689699;
        public static int reset = 2131689700;
        public static int restore_profile = 2131689701;
        public static int retry = 2131689702;
        public static int route_title = 2131689703;
        public static int scan_qr = 2131689704;
        public static int settings_title = 2131689709;
        public static int state_label = 2131689712;
        public static int status_connected = 2131689714;
        public static int status_connecting = 2131689715;
        public static int status_disconnected = 2131689716;
        public static int status_error = 2131689717;
        public static int status_reconnecting = 2131689718;
        public static int status_revoked = 2131689719;
        public static int status_title = 2131689720;
        public static int support = 2131689721;
        public static int support_hint = 2131689722;
        public static int terms = 2131689723;
        public static int vpn_country_scroll_hint = 2131689724;
        public static int vpn_notification_channel_description = 2131689725;
        public static int vpn_notification_channel_name = 2131689726;
        public static int vpn_notification_title = 2131689727;
        public static int vpn_pause = 2131689728;
        public static int vpn_paused = 2131689729;
        public static int vpn_paused_message = 2131689730;
        public static int vpn_region_auto = 2131689731;
        public static int vpn_region_europe = 2131689732;
        public static int vpn_region_hint = 2131689733;
        public static int vpn_region_title = 2131689734;
        public static int vpn_region_usa = 2131689735;
        public static int vpn_resume = 2131689736;
        public static int vpn_running = 2131689737;
        public static int vpn_starting = 2131689738;
        public static int whitelist_hint = 2131689739;
        public static int your_ip = 2131689740;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Theme_AllaLiaAndroid = 2131755636;
        public static int Widget_AllaLia_BottomNavigation = 2131756135;
    }
}
