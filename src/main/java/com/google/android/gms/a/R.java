package com.google.android.gms.a;

public final class R {
  public static final class string {
    public static final int common_google_play_services_enable_button=2131623994;
    public static final int common_google_play_services_enable_text=2131623995;
    public static final int common_google_play_services_enable_title=2131623996;
    public static final int common_google_play_services_install_button=2131623997;
    public static final int common_google_play_services_install_text=2131623998;
    public static final int common_google_play_services_install_title=2131623999;
    public static final int common_google_play_services_notification_channel_name=2131624000;
    public static final int common_google_play_services_notification_ticker=2131624001;
    public static final int common_google_play_services_unsupported_text=2131624003;
    public static final int common_google_play_services_update_button=2131624004;
    public static final int common_google_play_services_update_text=2131624005;
    public static final int common_google_play_services_update_title=2131624006;
    public static final int common_google_play_services_updating_text=2131624007;
    public static final int common_google_play_services_wear_update_text=2131624008;
    public static final int common_open_on_phone=2131624009;
    public static final int common_signin_button_text=2131624010;
    public static final int common_signin_button_text_long=2131624011;
  }

  public static final class drawable {
    public static final int common_full_open_on_phone=2131165364;
    public static final int common_google_signin_btn_icon_dark=2131165365;
    public static final int common_google_signin_btn_icon_dark_focused=2131165366;
    public static final int common_google_signin_btn_icon_dark_normal=2131165367;
    public static final int common_google_signin_btn_icon_dark_normal_background=2131165368;
    public static final int common_google_signin_btn_icon_disabled=2131165369;
    public static final int common_google_signin_btn_icon_light=2131165370;
    public static final int common_google_signin_btn_icon_light_focused=2131165371;
    public static final int common_google_signin_btn_icon_light_normal=2131165372;
    public static final int common_google_signin_btn_icon_light_normal_background=2131165373;
    public static final int common_google_signin_btn_text_dark=2131165374;
    public static final int common_google_signin_btn_text_dark_focused=2131165375;
    public static final int common_google_signin_btn_text_dark_normal=2131165376;
    public static final int common_google_signin_btn_text_dark_normal_background=2131165377;
    public static final int common_google_signin_btn_text_disabled=2131165378;
    public static final int common_google_signin_btn_text_light=2131165379;
    public static final int common_google_signin_btn_text_light_focused=2131165380;
    public static final int common_google_signin_btn_text_light_normal=2131165381;
    public static final int common_google_signin_btn_text_light_normal_background=2131165382;
    public static final int googleg_disabled_color_18=2131165389;
    public static final int googleg_standard_color_18=2131165390;
  }
}
