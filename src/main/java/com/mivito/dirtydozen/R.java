package com.mivito.dirtydozen;

public final class R {
    public static final class attr {
        public static final int buttonSize=0x7f010003;
        public static final int circleCrop=0x7f010002;
        public static final int colorScheme=0x7f010004;
        public static final int imageAspectRatio=0x7f010001;
        public static final int imageAspectRatioAdjust=0x7f010000;
        public static final int scopeUris=0x7f010005;
    }
    public static final class color {
        public static final int carnival_action_bar=0x7f080000;
        public static final int carnival_call_accept=0x7f080001;
        public static final int carnival_call_decline=0x7f080002;
        public static final int carnival_call_header_bg=0x7f080003;
        public static final int carnival_call_status_bg=0x7f080004;
        public static final int carnival_status_bar=0x7f080005;
        public static final int common_action_bar_splitter=0x7f080006;
        public static final int common_google_signin_btn_text_dark=0x7f080017;
        public static final int common_google_signin_btn_text_dark_default=0x7f080007;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f080008;
        public static final int common_google_signin_btn_text_dark_focused=0x7f080009;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f08000a;
        public static final int common_google_signin_btn_text_light=0x7f080018;
        public static final int common_google_signin_btn_text_light_default=0x7f08000b;
        public static final int common_google_signin_btn_text_light_disabled=0x7f08000c;
        public static final int common_google_signin_btn_text_light_focused=0x7f08000d;
        public static final int common_google_signin_btn_text_light_pressed=0x7f08000e;
        public static final int common_plus_signin_btn_text_dark=0x7f080019;
        public static final int common_plus_signin_btn_text_dark_default=0x7f08000f;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f080010;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f080011;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f080012;
        public static final int common_plus_signin_btn_text_light=0x7f08001a;
        public static final int common_plus_signin_btn_text_light_default=0x7f080013;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f080014;
        public static final int common_plus_signin_btn_text_light_focused=0x7f080015;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f080016;
    }
    public static final class drawable {
        public static final int carnival_bg_gadient=0x7f020000;
        public static final int carnival_bg_notification=0x7f020001;
        public static final int carnival_bg_pinstripe=0x7f020002;
        public static final int carnival_bg_pinstripe_tile=0x7f020003;
        public static final int carnival_ic_action_add_person=0x7f020004;
        public static final int carnival_ic_action_call=0x7f020005;
        public static final int carnival_ic_action_dial_pad=0x7f020006;
        public static final int carnival_ic_action_end_call=0x7f020007;
        public static final int carnival_ic_action_mic_muted=0x7f020008;
        public static final int carnival_ic_action_pause=0x7f020009;
        public static final int carnival_ic_action_volume_on=0x7f02000a;
        public static final int carnival_ic_refresh=0x7f02000b;
        public static final int carnival_shadow=0x7f02000c;
        public static final int common_full_open_on_phone=0x7f02000d;
        public static final int common_google_signin_btn_icon_dark=0x7f02000e;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f02000f;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020010;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020011;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020012;
        public static final int common_google_signin_btn_icon_light=0x7f020013;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020014;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020015;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020016;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f020017;
        public static final int common_google_signin_btn_text_dark=0x7f020018;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f020019;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02001a;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02001b;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f02001c;
        public static final int common_google_signin_btn_text_light=0x7f02001d;
        public static final int common_google_signin_btn_text_light_disabled=0x7f02001e;
        public static final int common_google_signin_btn_text_light_focused=0x7f02001f;
        public static final int common_google_signin_btn_text_light_normal=0x7f020020;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020021;
        public static final int common_ic_googleplayservices=0x7f020022;
        public static final int common_plus_signin_btn_icon_dark=0x7f020023;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f020024;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f020025;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f020026;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f020027;
        public static final int common_plus_signin_btn_icon_light=0x7f020028;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f020029;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f02002a;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f02002b;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f02002c;
        public static final int common_plus_signin_btn_text_dark=0x7f02002d;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f02002e;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f02002f;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f020030;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f020031;
        public static final int common_plus_signin_btn_text_light=0x7f020032;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f020033;
        public static final int common_plus_signin_btn_text_light_focused=0x7f020034;
        public static final int common_plus_signin_btn_text_light_normal=0x7f020035;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f020036;
        public static final int ic_action_next_item=0x7f020037;
        public static final int ic_action_previous_item=0x7f020038;
        public static final int ic_action_remove=0x7f020039;
        public static final int ic_stat_action_settings_remote=0x7f02003a;
        public static final int icon=0x7f02003b;
        public static final int screen=0x7f02003c;
    }
    public static final class id {
        public static final int adjust_height=0x7f0b0000;
        public static final int adjust_width=0x7f0b0001;
        public static final int auto=0x7f0b0006;
        public static final int bodyTextView=0x7f0b0017;
        public static final int callAcceptButton=0x7f0b0011;
        public static final int callDeclineButton=0x7f0b0012;
        public static final int callStatusTextView=0x7f0b000f;
        public static final int callSubtitleTextView=0x7f0b000e;
        public static final int call_header_container=0x7f0b000c;
        public static final int callerNameTextView=0x7f0b000d;
        public static final int dark=0x7f0b0007;
        public static final int errorLayout=0x7f0b0014;
        public static final int gradientImageView=0x7f0b000b;
        public static final int icon_only=0x7f0b0003;
        public static final int interactionButton=0x7f0b0018;
        public static final int light=0x7f0b0008;
        public static final int linearLayout=0x7f0b0010;
        public static final int menu_item_share=0x7f0b0019;
        public static final int none=0x7f0b0002;
        public static final int optionsContainer=0x7f0b000a;
        public static final int standard=0x7f0b0004;
        public static final int thumbnailImageView=0x7f0b0016;
        public static final int titleTextView=0x7f0b0015;
        public static final int videoView=0x7f0b0009;
        public static final int webView=0x7f0b0013;
        public static final int wide=0x7f0b0005;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int carnival_activity_phone_call=0x7f040000;
        public static final int carnival_activity_stream=0x7f040001;
        public static final int carnival_view_message=0x7f040002;
    }
    public static final class menu {
        public static final int message=0x7f0a0000;
    }
    public static final class mipmap {
        public static final int icon=0x7f030000;
    }
    public static final class string {
        public static final int activity_name=0x7f06001d;
        public static final int app_name=0x7f06001e;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f06001f;
        public static final int auth_google_play_services_client_google_display_name=0x7f060020;
        public static final int carnival_accept_call=0x7f060021;
        public static final int carnival_call_error=0x7f060022;
        public static final int carnival_call_name_demo=0x7f060023;
        public static final int carnival_call_status_connected=0x7f060024;
        public static final int carnival_call_status_connecting=0x7f060025;
        public static final int carnival_call_status_disconnected=0x7f060026;
        public static final int carnival_call_status_incoming=0x7f060027;
        public static final int carnival_call_subtitle=0x7f060028;
        public static final int carnival_cancel=0x7f060029;
        public static final int carnival_decline_call=0x7f06002a;
        public static final int carnival_delete_message=0x7f06002b;
        public static final int carnival_delete_message_failed=0x7f06002c;
        public static final int carnival_delete_message_question=0x7f06002d;
        public static final int carnival_deleting_message=0x7f06002e;
        public static final int carnival_error_carnival_not_started=0x7f06002f;
        public static final int carnival_message=0x7f060030;
        public static final int carnival_message_image=0x7f060031;
        public static final int carnival_messages=0x7f060032;
        public static final int carnival_ok=0x7f060033;
        public static final int carnival_something_went_wrong=0x7f060034;
        public static final int carnival_try_again=0x7f060035;
        public static final int common_google_play_services_api_unavailable_text=0x7f060000;
        public static final int common_google_play_services_enable_button=0x7f060001;
        public static final int common_google_play_services_enable_text=0x7f060002;
        public static final int common_google_play_services_enable_title=0x7f060003;
        public static final int common_google_play_services_install_button=0x7f060004;
        public static final int common_google_play_services_install_text_phone=0x7f060005;
        public static final int common_google_play_services_install_text_tablet=0x7f060006;
        public static final int common_google_play_services_install_title=0x7f060007;
        public static final int common_google_play_services_invalid_account_text=0x7f060008;
        public static final int common_google_play_services_invalid_account_title=0x7f060009;
        public static final int common_google_play_services_network_error_text=0x7f06000a;
        public static final int common_google_play_services_network_error_title=0x7f06000b;
        public static final int common_google_play_services_notification_ticker=0x7f06000c;
        public static final int common_google_play_services_restricted_profile_text=0x7f06000d;
        public static final int common_google_play_services_restricted_profile_title=0x7f06000e;
        public static final int common_google_play_services_sign_in_failed_text=0x7f06000f;
        public static final int common_google_play_services_sign_in_failed_title=0x7f060010;
        public static final int common_google_play_services_unknown_issue=0x7f060011;
        public static final int common_google_play_services_unsupported_text=0x7f060012;
        public static final int common_google_play_services_unsupported_title=0x7f060013;
        public static final int common_google_play_services_update_button=0x7f060014;
        public static final int common_google_play_services_update_text=0x7f060015;
        public static final int common_google_play_services_update_title=0x7f060016;
        public static final int common_google_play_services_updating_text=0x7f060017;
        public static final int common_google_play_services_updating_title=0x7f060018;
        public static final int common_google_play_services_wear_update_text=0x7f060019;
        public static final int common_open_on_phone=0x7f06001a;
        public static final int common_signin_button_text=0x7f06001b;
        public static final int common_signin_button_text_long=0x7f06001c;
        public static final int launcher_name=0x7f060036;
    }
    public static final class style {
        public static final int Carnival=0x7f070000;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 0x7f010003, 0x7f010004, 0x7f010005 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class xml {
        public static final int config=0x7f050000;
        public static final int sharing_paths=0x7f050001;
    }
}
