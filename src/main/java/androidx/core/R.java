package androidx.core;

public final class R {

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131296426;
        public static final int TextAppearance_Compat_Notification_Info = 2131296427;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131296550;
        public static final int TextAppearance_Compat_Notification_Time = 2131296430;
        public static final int TextAppearance_Compat_Notification_Title = 2131296432;
        public static final int Widget_Compat_NotificationActionContainer = 2131296436;
        public static final int Widget_Compat_NotificationActionText = 2131296437;
    }

    public static final class layout {
        public static final int notification_action = 2130903145;
        public static final int notification_action_tombstone = 2130903146;
        public static final int notification_template_custom_big = 2130903153;
        public static final int notification_template_icon_group = 2130903154;
        public static final int notification_template_part_chronometer = 2130903158;
        public static final int notification_template_part_time = 2130903159;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130838079;
        public static final int notification_bg = 2130838080;
        public static final int notification_bg_low = 2130838081;
        public static final int notification_bg_low_normal = 2130838082;
        public static final int notification_bg_low_pressed = 2130838083;
        public static final int notification_bg_normal = 2130838084;
        public static final int notification_bg_normal_pressed = 2130838085;
        public static final int notification_icon_background = 2130838086;
        public static final int notification_template_icon_bg = 2130838377;
        public static final int notification_template_icon_low_bg = 2130838378;
        public static final int notification_tile_bg = 2130838087;
        public static final int notify_panel_notification_icon_bg = 2130838088;
    }

    public static final class id {
        public static final int action_container = 2131559198;
        public static final int action_divider = 2131559205;
        public static final int action_image = 2131559199;
        public static final int action_text = 2131559200;
        public static final int actions = 2131559214;
        public static final int async = 2131558473;
        public static final int blocking = 2131558474;
        public static final int chronometer = 2131559210;
        public static final int forever = 2131558475;
        public static final int icon = 2131558525;
        public static final int icon_group = 2131559215;
        public static final int info = 2131559211;
        public static final int italic = 2131558476;
        public static final int line1 = 2131558406;
        public static final int line3 = 2131558407;
        public static final int normal = 2131558441;
        public static final int notification_background = 2131559212;
        public static final int notification_main_column = 2131559207;
        public static final int notification_main_column_container = 2131559206;
        public static final int right_icon = 2131559213;
        public static final int right_side = 2131559208;
        public static final int tag_transition_group = 2131558421;
        public static final int tag_unhandled_key_event_manager = 2131558422;
        public static final int tag_unhandled_key_listeners = 2131558423;
        public static final int text = 2131558424;
        public static final int text2 = 2131558425;
        public static final int time = 2131559209;
        public static final int title = 2131558426;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230726;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165270;
        public static final int compat_button_inset_vertical_material = 2131165271;
        public static final int compat_button_padding_horizontal_material = 2131165272;
        public static final int compat_button_padding_vertical_material = 2131165273;
        public static final int compat_control_corner_material = 2131165274;
        public static final int compat_notification_large_icon_max_height = 2131165275;
        public static final int compat_notification_large_icon_max_width = 2131165276;
        public static final int notification_action_icon_size = 2131165286;
        public static final int notification_action_text_size = 2131165287;
        public static final int notification_big_circle_margin = 2131165288;
        public static final int notification_content_margin_start = 2131165210;
        public static final int notification_large_icon_height = 2131165289;
        public static final int notification_large_icon_width = 2131165290;
        public static final int notification_main_column_padding_top = 2131165211;
        public static final int notification_media_narrow_margin = 2131165212;
        public static final int notification_right_icon_size = 2131165291;
        public static final int notification_right_side_padding_top = 2131165208;
        public static final int notification_small_icon_background_padding = 2131165292;
        public static final int notification_small_icon_size_as_large = 2131165293;
        public static final int notification_subtext_size = 2131165294;
        public static final int notification_top_pad = 2131165295;
        public static final int notification_top_pad_large_text = 2131165296;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131427328;
        public static final int notification_icon_bg_color = 2131427395;
        public static final int ripple_material_light = 2131427407;
        public static final int secondary_text_default_material_light = 2131427409;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131099694;
    }

    public static final class attr {
        public static final int alpha = 2130772166;
        public static final int font = 2130772193;
        public static final int fontProviderAuthority = 2130772186;
        public static final int fontProviderCerts = 2130772189;
        public static final int fontProviderFetchStrategy = 2130772190;
        public static final int fontProviderFetchTimeout = 2130772191;
        public static final int fontProviderPackage = 2130772187;
        public static final int fontProviderQuery = 2130772188;
        public static final int fontStyle = 2130772192;
        public static final int fontVariationSettings = 2130772195;
        public static final int fontWeight = 2130772194;
        public static final int ttcIndex = 2130772196;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {16843173, 16843551, attr.alpha};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {attr.fontProviderAuthority, attr.fontProviderPackage, attr.fontProviderQuery, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, attr.fontStyle, attr.font, attr.fontWeight, attr.fontVariationSettings, attr.ttcIndex};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 6;
        public static final int FontFamilyFont_fontStyle = 5;
        public static final int FontFamilyFont_fontVariationSettings = 8;
        public static final int FontFamilyFont_fontWeight = 7;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
