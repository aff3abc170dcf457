package com.zallavan.detect;

public final class R {
  private R() { }

  public static final class array {
    public static int loading_phrases=0x7f030000;
    private array() { }
  }

  public static final class color {
    public static int ic_launcher_background=0x7f060035;
    private color() { }
  }

  public static final class drawable {
    public static int ic_close=0x7f08005d;
    public static int ic_cloud=0x7f08005e;
    public static int ic_crop=0x7f08005f;
    public static int ic_download=0x7f080060;
    public static int ic_expand=0x7f080061;
    public static int ic_gallery=0x7f080062;
    public static int ic_history=0x7f080063;
    public static int ic_launcher_foreground=0x7f080064;
    public static int ic_logout=0x7f080065;
    public static int ic_menu=0x7f080066;
    public static int ic_minus=0x7f080067;
    public static int ic_moon=0x7f080068;
    public static int ic_phone=0x7f080069;
    public static int ic_plus=0x7f08006a;
    public static int ic_refresh=0x7f08006b;
    public static int ic_share=0x7f08006c;
    public static int ic_sun=0x7f08006d;
    public static int ic_thumb_down=0x7f08006e;
    public static int ic_thumb_up=0x7f08006f;
    public static int ic_check=0x7f080070;
    private drawable() { }
  }

  public static final class font {
    public static int geist=0x7f090000;
    public static int geist_mono=0x7f090001;
    private font() { }
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    private mipmap() { }
  }

  public static final class string {
    public static int about_account=0x7f0f001b;
    public static int about_check=0x7f0f001c;
    public static int about_checking=0x7f0f001d;
    public static int about_close=0x7f0f001e;
    public static int about_org=0x7f0f001f;
    public static int about_server=0x7f0f0020;
    public static int about_title=0x7f0f0021;
    public static int about_up_to_date=0x7f0f0022;
    public static int about_version=0x7f0f0023;
    public static int action_continue=0x7f0f0024;
    public static int action_retry=0x7f0f0025;
    public static int app_launcher_name=0x7f0f0029;
    public static int app_name=0x7f0f002a;
    public static int app_tagline=0x7f0f002b;
    public static int camera_circle=0x7f0f0033;
    public static int camera_gallery=0x7f0f0034;
    public static int camera_guide=0x7f0f0035;
    public static int camera_hint=0x7f0f0036;
    public static int camera_history=0x7f0f0037;
    public static int camera_logout=0x7f0f0038;
    public static int camera_menu=0x7f0f0039;
    public static int camera_model_label=0x7f0f003a;
    public static int camera_no_access=0x7f0f003b;
    public static int camera_open_settings=0x7f0f003c;
    public static int camera_shoot=0x7f0f003d;
    public static int camera_square=0x7f0f003e;
    public static int camera_unavailable=0x7f0f003f;
    public static int common_accelerator=0x7f0f0042;
    public static int common_language=0x7f0f0043;
    public static int common_processing=0x7f0f0044;
    public static int common_theme=0x7f0f0045;
    public static int empty_all_filtered=0x7f0f0049;
    public static int empty_all_filtered_region=0x7f0f004a;
    public static int empty_none_found=0x7f0f004b;
    public static int error_bad_response=0x7f0f004c;
    public static int error_detect_failed=0x7f0f004d;
    public static int error_detect_rejected=0x7f0f004e;
    public static int error_invalid_credentials=0x7f0f004f;
    public static int error_model_missing=0x7f0f0050;
    public static int error_network=0x7f0f0051;
    public static int export_denied=0x7f0f0052;
    public static int export_failed=0x7f0f0053;
    public static int export_saved=0x7f0f0054;
    public static int feedback_ask=0x7f0f0055;
    public static int feedback_comment_hint=0x7f0f0056;
    public static int feedback_dislike=0x7f0f0057;
    public static int feedback_like=0x7f0f0058;
    public static int feedback_send=0x7f0f0059;
    public static int feedback_send_failed=0x7f0f005a;
    public static int feedback_send_no_photo=0x7f0f005b;
    public static int feedback_send_offline=0x7f0f005c;
    public static int feedback_sending=0x7f0f005d;
    public static int feedback_sent=0x7f0f005e;
    public static int feedback_thanks=0x7f0f005f;
    public static int history_empty_sub=0x7f0f0060;
    public static int history_empty_title=0x7f0f0061;
    public static int history_loading=0x7f0f0062;
    public static int history_more=0x7f0f0063;
    public static int history_objects=0x7f0f0064;
    public static int history_photo_missing=0x7f0f0065;
    public static int history_title=0x7f0f0066;
    public static int license_blocked_generic=0x7f0f0069;
    public static int license_blocked_history=0x7f0f006a;
    public static int license_blocked_offline=0x7f0f006b;
    public static int license_blocked_suspended=0x7f0f006c;
    public static int license_blocked_unpaid=0x7f0f006d;
    public static int license_warn_generic=0x7f0f006e;
    public static int license_warn_offline=0x7f0f006f;
    public static int license_warn_unpaid=0x7f0f0070;
    public static int login_password=0x7f0f0071;
    public static int login_submit=0x7f0f0072;
    public static int login_submitting=0x7f0f0073;
    public static int login_username=0x7f0f0074;
    public static int offline_body=0x7f0f00b9;
    public static int offline_download=0x7f0f00ba;
    public static int offline_downloading=0x7f0f00bb;
    public static int offline_failed=0x7f0f00bc;
    public static int offline_no_room=0x7f0f00bd;
    public static int offline_not_now=0x7f0f00be;
    public static int offline_title=0x7f0f00bf;
    public static int offline_unreachable=0x7f0f00c0;
    public static int quality_blurry=0x7f0f00c1;
    public static int quality_dismiss=0x7f0f00c2;
    public static int quality_low_confidence=0x7f0f00c3;
    public static int quality_low_contrast=0x7f0f00c4;
    public static int quality_retake=0x7f0f00c5;
    public static int quality_too_bright=0x7f0f00c6;
    public static int quality_too_dark=0x7f0f00c7;
    public static int quality_too_far=0x7f0f00c8;
    public static int result_title=0x7f0f00cb;
    public static int review_annotated=0x7f0f00cc;
    public static int review_circles=0x7f0f00cd;
    public static int review_detected=0x7f0f00ce;
    public static int review_detection=0x7f0f00cf;
    public static int review_download=0x7f0f00d0;
    public static int review_fullscreen=0x7f0f00d1;
    public static int review_fullscreen_close=0x7f0f00d2;
    public static int review_on_device=0x7f0f00d3;
    public static int review_original=0x7f0f00d4;
    public static int review_quad_hint=0x7f0f00d5;
    public static int review_region=0x7f0f00d6;
    public static int review_region_on=0x7f0f00d7;
    public static int review_share=0x7f0f00d8;
    public static int review_squares=0x7f0f00d9;
    public static int review_stats_title=0x7f0f00da;
    public static int review_thresh_sub=0x7f0f00db;
    public static int review_thresh_title=0x7f0f00dc;
    public static int review_view=0x7f0f00dd;
    public static int review_zoom_in=0x7f0f00de;
    public static int review_zoom_out=0x7f0f00df;
    public static int review_zoom_reset=0x7f0f00e0;
    public static int unsent_body=0x7f0f00ed;
    public static int unsent_leave=0x7f0f00ee;
    public static int unsent_stay=0x7f0f00ef;
    public static int unsent_title=0x7f0f00f0;
    public static int update_available=0x7f0f00f1;
    public static int update_dismiss=0x7f0f00f2;
    public static int update_downloading=0x7f0f00f3;
    public static int update_failed=0x7f0f00f4;
    public static int update_needs_permission=0x7f0f00f5;
    public static int camera_guide_whole=0x7f0f00f6;
    public static int camera_guide_standing=0x7f0f00f7;
    private string() { }
  }

  public static final class style {
    public static int Theme_StackCount=0x7f10010e;
    private style() { }
  }

  public static final class xml {
    public static int file_paths=0x7f120000;
    private xml() { }
  }
}
