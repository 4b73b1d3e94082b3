package com.dralanix.uniwebview;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f04002c;

    public static int font = 0x7f040098;

    public static int fontProviderAuthority = 0x7f04009a;

    public static int fontProviderCerts = 0x7f04009b;

    public static int fontProviderFetchStrategy = 0x7f04009d;

    public static int fontProviderFetchTimeout = 0x7f04009e;

    public static int fontProviderPackage = 0x7f04009f;

    public static int fontProviderQuery = 0x7f0400a0;

    public static int fontStyle = 0x7f0400a2;

    public static int fontVariationSettings = 0x7f0400a3;

    public static int fontWeight = 0x7f0400a4;

    public static int ttcIndex = 0x7f040168;

    private attr() {}
  }

  public static final class color {
    public static int browser_actions_bg_grey = 0x7f060028;

    public static int browser_actions_divider_color = 0x7f060029;

    public static int browser_actions_text_color = 0x7f06002a;

    public static int browser_actions_title_color = 0x7f06002b;

    public static int notification_action_color_filter = 0x7f06004d;

    public static int notification_icon_bg_color = 0x7f06004e;

    public static int ripple_material_light = 0x7f06005c;

    public static int secondary_text_default_material_light = 0x7f06005e;

    private color() {}
  }

  public static final class dimen {
    public static int browser_actions_context_menu_max_width = 0x7f070051;

    public static int browser_actions_context_menu_min_padding = 0x7f070052;

    public static int compat_button_inset_horizontal_material = 0x7f070053;

    public static int compat_button_inset_vertical_material = 0x7f070054;

    public static int compat_button_padding_horizontal_material = 0x7f070055;

    public static int compat_button_padding_vertical_material = 0x7f070056;

    public static int compat_control_corner_material = 0x7f070057;

    public static int compat_notification_large_icon_max_height = 0x7f070058;

    public static int compat_notification_large_icon_max_width = 0x7f070059;

    public static int notification_action_icon_size = 0x7f07008c;

    public static int notification_action_text_size = 0x7f07008d;

    public static int notification_big_circle_margin = 0x7f07008e;

    public static int notification_content_margin_start = 0x7f07008f;

    public static int notification_large_icon_height = 0x7f070090;

    public static int notification_large_icon_width = 0x7f070091;

    public static int notification_main_column_padding_top = 0x7f070092;

    public static int notification_media_narrow_margin = 0x7f070093;

    public static int notification_right_icon_size = 0x7f070094;

    public static int notification_right_side_padding_top = 0x7f070095;

    public static int notification_small_icon_background_padding = 0x7f070096;

    public static int notification_small_icon_size_as_large = 0x7f070097;

    public static int notification_subtext_size = 0x7f070098;

    public static int notification_top_pad = 0x7f070099;

    public static int notification_top_pad_large_text = 0x7f07009a;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f0800df;

    public static int notification_bg = 0x7f0800e0;

    public static int notification_bg_low = 0x7f0800e1;

    public static int notification_bg_low_normal = 0x7f0800e2;

    public static int notification_bg_low_pressed = 0x7f0800e3;

    public static int notification_bg_normal = 0x7f0800e4;

    public static int notification_bg_normal_pressed = 0x7f0800e5;

    public static int notification_icon_background = 0x7f0800e6;

    public static int notification_template_icon_bg = 0x7f0800e8;

    public static int notification_template_icon_low_bg = 0x7f0800e9;

    public static int notification_tile_bg = 0x7f0800ea;

    public static int notify_panel_notification_icon_bg = 0x7f0800eb;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 0x7f0a002f;

    public static int action_divider = 0x7f0a0031;

    public static int action_image = 0x7f0a0032;

    public static int action_text = 0x7f0a0038;

    public static int actions = 0x7f0a0039;

    public static int async = 0x7f0a0040;

    public static int blocking = 0x7f0a0042;

    public static int bottom = 0x7f0a0043;

    public static int browser_actions_header_text = 0x7f0a0044;

    public static int browser_actions_menu_item_icon = 0x7f0a0045;

    public static int browser_actions_menu_item_text = 0x7f0a0046;

    public static int browser_actions_menu_items = 0x7f0a0047;

    public static int browser_actions_menu_view = 0x7f0a0048;

    public static int chronometer = 0x7f0a004f;

    public static int end = 0x7f0a005f;

    public static int forever = 0x7f0a0099;

    public static int icon = 0x7f0a00a1;

    public static int icon_group = 0x7f0a00a2;

    public static int info = 0x7f0a00a5;

    public static int italic = 0x7f0a00a8;

    public static int line1 = 0x7f0a00aa;

    public static int line3 = 0x7f0a00ab;

    public static int none = 0x7f0a00b5;

    public static int normal = 0x7f0a00b6;

    public static int notification_background = 0x7f0a00b7;

    public static int notification_main_column = 0x7f0a00b8;

    public static int notification_main_column_container = 0x7f0a00b9;

    public static int right_icon = 0x7f0a00c3;

    public static int right_side = 0x7f0a00c4;

    public static int tag_transition_group = 0x7f0a00ed;

    public static int tag_unhandled_key_event_manager = 0x7f0a00ee;

    public static int tag_unhandled_key_listeners = 0x7f0a00ef;

    public static int text = 0x7f0a00f1;

    public static int text2 = 0x7f0a00f2;

    public static int time = 0x7f0a00fc;

    public static int title = 0x7f0a00fd;

    public static int top = 0x7f0a0100;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0b0007;

    private integer() {}
  }

  public static final class layout {
    public static int browser_actions_context_menu_page = 0x7f0d001c;

    public static int browser_actions_context_menu_row = 0x7f0d001d;

    public static int notification_action = 0x7f0d002b;

    public static int notification_action_tombstone = 0x7f0d002c;

    public static int notification_template_custom_big = 0x7f0d0033;

    public static int notification_template_icon_group = 0x7f0d0034;

    public static int notification_template_part_chronometer = 0x7f0d0038;

    public static int notification_template_part_time = 0x7f0d0039;

    private layout() {}
  }

  public static final class string {
    public static int AUTH_REQUIRE_TITLE = 0x7f100000;

    public static int CHOOSE_IMAGE = 0x7f100001;

    public static int DOWNLOAD_COMPLETED = 0x7f100002;

    public static int DOWNLOAD_DESCRIPTION = 0x7f100003;

    public static int DOWNLOAD_STARTED = 0x7f100004;

    public static int EXTERNAL_WRITE_PERMISSION_LACK = 0x7f100005;

    public static int INVALID_URL = 0x7f100013;

    public static int LOADING = 0x7f100014;

    public static int PASSWORD = 0x7f100015;

    public static int SAVE_IMAGE = 0x7f100016;

    public static int USERNAME = 0x7f100017;

    public static int status_bar_notification_info_overflow = 0x7f1000b7;

    private string() {}
  }

  public static final class style {
    public static int BaseUnityTheme = 0x7f1100a1;

    public static int TextAppearance_Compat_Notification = 0x7f110111;

    public static int TextAppearance_Compat_Notification_Info = 0x7f110112;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f110114;

    public static int TextAppearance_Compat_Notification_Time = 0x7f110117;

    public static int TextAppearance_Compat_Notification_Title = 0x7f110119;

    public static int Widget_Compat_NotificationActionContainer = 0x7f110189;

    public static int Widget_Compat_NotificationActionText = 0x7f11018a;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem = new int[] { 0x010101a5, 0x0101031f, 0x01010647, 0x7f04002c, 0x7f0400bb };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] { 0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d, 0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f0400a1 };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int[] FontFamilyFont = new int[] { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040098, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f040168 };

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = new int[] { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int[] GradientColorItem = new int[] { 0x010101a5, 0x01010514 };

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    private styleable() {}
  }

  public static final class xml {
    public static int file_provider_paths = 0x7f130003;

    private xml() {}
  }
}
