/*
 * Holds integer identifiers, split into five nested holder classes by kind: drawable, raw, string,
 * layout and id. Code elsewhere only reads them as static fields, because nothing here computes or
 * looks anything up. Most fields get a literal initializer, which makes them compile-time
 * constants that are copied into each referencing class when that class is compiled. A few are
 * blank finals that their holder's static block assigns, and those are read at run time after the
 * holder initializes. Each holder has its own upper 16 bits, and if each blank final is counted at
 * the place it is declared, values rise strictly in declaration order, so no value repeats
 * anywhere in the file.
 */
package de.syrero.android.core;

/**
 * Has no fields of its own and only namespaces the five nested classes, so a use reads like
 * R2.string.beta. Being final it cannot be subclassed, but it keeps the implicit public
 * no-argument constructor, and an instance would hold nothing since every member is static.
 * Reading a field of a nested class initializes that nested class only and never R2 itself,
 * because Java initializes nested static classes independently of their enclosing class.
 */
public final class R2 {

    /**
     * Holds image-type identifiers, all sharing the upper 16 bits 0x7f08, with the low half rising
     * from 0x0006 on the first field to 0x0141 on the last. The sequence has gaps: 0x0059 to
     * 0x005b, 0x007a to 0x0082 and 0x00f7 to 0x013f, for example, belong to no field here. Two
     * fields, background_progress and large_background_progress, are blank finals that the static
     * block at the end of the class assigns.
     */
    public static final class drawable {
        /**
         * Has a literal initializer, so this is a constant variable: a class that reads it gets
         * 0x7f080006 compiled into its own bytecode and does not cause drawable to initialize. A
         * changed literal therefore reaches callers only after they are recompiled. Constants like
         * this one may appear as switch case labels and annotation element values, which the blank
         * finals of this class may not.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
        public static final int abc_action_bar_item_background_material = 0x7f080007;
        public static final int abc_btn_borderless_material = 0x7f080008;
        public static final int abc_btn_check_material = 0x7f080009;
        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;
        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;
        public static final int abc_btn_colored_material = 0x7f08000c;
        public static final int abc_btn_default_mtrl_shape = 0x7f08000d;
        public static final int abc_btn_radio_material = 0x7f08000e;
        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;
        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;
        public static final int abc_cab_background_internal_bg = 0x7f080013;
        public static final int abc_cab_background_top_material = 0x7f080014;
        public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;
        public static final int abc_control_background_material = 0x7f080016;
        public static final int abc_dialog_material_background = 0x7f080017;
        public static final int abc_edit_text_material = 0x7f080018;
        public static final int abc_ic_ab_back_material = 0x7f080019;
        public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001a;
        public static final int abc_ic_clear_material = 0x7f08001b;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;
        public static final int abc_ic_go_search_api_material = 0x7f08001d;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;
        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;
        public static final int abc_ic_menu_overflow_material = 0x7f080020;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;
        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;
        public static final int abc_ic_search_api_material = 0x7f080024;
        public static final int abc_ic_star_black_16dp = 0x7f080025;
        public static final int abc_ic_star_black_36dp = 0x7f080026;
        public static final int abc_ic_star_black_48dp = 0x7f080027;
        public static final int abc_ic_star_half_black_16dp = 0x7f080028;
        public static final int abc_ic_star_half_black_36dp = 0x7f080029;
        public static final int abc_ic_star_half_black_48dp = 0x7f08002a;
        public static final int abc_ic_voice_search_api_material = 0x7f08002b;
        public static final int abc_item_background_holo_dark = 0x7f08002c;
        public static final int abc_item_background_holo_light = 0x7f08002d;
        public static final int abc_list_divider_mtrl_alpha = 0x7f08002e;
        public static final int abc_list_focused_holo = 0x7f08002f;
        public static final int abc_list_longpressed_holo = 0x7f080030;
        public static final int abc_list_pressed_holo_dark = 0x7f080031;
        public static final int abc_list_pressed_holo_light = 0x7f080032;
        public static final int abc_list_selector_background_transition_holo_dark = 0x7f080033;
        public static final int abc_list_selector_background_transition_holo_light = 0x7f080034;
        public static final int abc_list_selector_disabled_holo_dark = 0x7f080035;
        public static final int abc_list_selector_disabled_holo_light = 0x7f080036;
        public static final int abc_list_selector_holo_dark = 0x7f080037;
        public static final int abc_list_selector_holo_light = 0x7f080038;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080039;
        public static final int abc_popup_background_mtrl_mult = 0x7f08003a;
        public static final int abc_ratingbar_indicator_material = 0x7f08003b;
        public static final int abc_ratingbar_material = 0x7f08003c;
        public static final int abc_ratingbar_small_material = 0x7f08003d;
        public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003e;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003f;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080040;
        public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080041;
        public static final int abc_scrubber_track_mtrl_alpha = 0x7f080042;
        public static final int abc_seekbar_thumb_material = 0x7f080043;
        public static final int abc_seekbar_tick_mark_material = 0x7f080044;
        public static final int abc_seekbar_track_material = 0x7f080045;
        public static final int abc_spinner_mtrl_am_alpha = 0x7f080046;
        public static final int abc_spinner_textfield_background_material = 0x7f080047;
        public static final int abc_switch_thumb_material = 0x7f080048;
        public static final int abc_switch_track_mtrl_alpha = 0x7f080049;
        public static final int abc_tab_indicator_material = 0x7f08004a;
        public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;
        public static final int abc_text_cursor_material = 0x7f08004c;
        public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08004d;
        public static final int abc_text_select_handle_left_mtrl_light = 0x7f08004e;
        public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08004f;
        public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080050;
        public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080051;
        public static final int abc_text_select_handle_right_mtrl_light = 0x7f080052;
        public static final int abc_textfield_activated_mtrl_alpha = 0x7f080053;
        public static final int abc_textfield_default_mtrl_alpha = 0x7f080054;
        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080055;
        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080056;
        public static final int abc_textfield_search_material = 0x7f080057;
        public static final int abc_vector_test = 0x7f080058;
        /**
         * The value before this one is abc_vector_test's 0x7f080058 and this one is 0x7f08005c, so
         * the three low values 0x0059, 0x005a and 0x005b have no name in this class.
         */
        public static final int avd_hide_password = 0x7f08005c;
        public static final int avd_show_password = 0x7f08005d;
        /**
         * Has no initializer, so the static block below must assign it exactly once before class
         * initialization finishes, or the class fails to compile. It is not a constant expression,
         * so readers load it from the field at run time, and the first such read initializes
         * drawable. For the same reason it cannot serve as a switch case label or an annotation
         * value, unlike the inline constants around it.
         */
        public static final int background_progress;
        /**
         * Holds 0x7f08005f, directly after the 0x7f08005e that the static block gives
         * background_progress. The field assigned at run time therefore still fits the rising
         * order of the class, at the place where it is declared.
         */
        public static final int common_full_open_on_phone = 0x7f08005f;
        public static final int common_google_signin_btn_icon_dark = 0x7f080060;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f080061;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f080062;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080063;
        public static final int common_google_signin_btn_icon_disabled = 0x7f080064;
        public static final int common_google_signin_btn_icon_light = 0x7f080065;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f080066;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f080067;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080068;
        public static final int common_google_signin_btn_text_dark = 0x7f080069;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f08006a;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f08006b;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08006c;
        public static final int common_google_signin_btn_text_disabled = 0x7f08006d;
        public static final int common_google_signin_btn_text_light = 0x7f08006e;
        public static final int common_google_signin_btn_text_light_focused = 0x7f08006f;
        public static final int common_google_signin_btn_text_light_normal = 0x7f080070;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f080071;
        public static final int design_bottom_navigation_item_background = 0x7f080072;
        public static final int design_fab_background = 0x7f080073;
        public static final int design_ic_visibility = 0x7f080074;
        public static final int design_ic_visibility_off = 0x7f080075;
        public static final int design_password_eye = 0x7f080076;
        public static final int design_snackbar_background = 0x7f080077;
        public static final int googleg_disabled_color_18 = 0x7f080078;
        public static final int googleg_standard_color_18 = 0x7f080079;
        /**
         * Holds 0x7f080083, after a jump from googleg_standard_color_18's 0x7f080079. The next
         * field gets 0x7f0800da in the static block, which still lies between this value and
         * navigation_empty_icon's 0x7f0800e4.
         */
        public static final int ic_arrow_down_24dp = 0x7f080083;
        /**
         * Second blank final of drawable. Its only assignment sits in the static block next to
         * background_progress's, and neither assignment reads another field, so swapping their
         * order there would change nothing.
         */
        public static final int large_background_progress;
        /**
         * Holds 0x7f0800e4, and notification_action_background continues at 0x7f0800e6, so the low
         * value 0x00e5 has no field in this class.
         */
        public static final int navigation_empty_icon = 0x7f0800e4;
        public static final int notification_action_background = 0x7f0800e6;
        public static final int notification_bg = 0x7f0800e7;
        public static final int notification_bg_low = 0x7f0800e8;
        public static final int notification_bg_low_normal = 0x7f0800e9;
        public static final int notification_bg_low_pressed = 0x7f0800ea;
        public static final int notification_bg_normal = 0x7f0800eb;
        public static final int notification_bg_normal_pressed = 0x7f0800ec;
        public static final int notification_icon_background = 0x7f0800ed;
        public static final int notification_template_icon_bg = 0x7f0800ee;
        public static final int notification_template_icon_low_bg = 0x7f0800ef;
        public static final int notification_tile_bg = 0x7f0800f0;
        public static final int notify_panel_notification_icon_bg = 0x7f0800f1;
        public static final int places_ic_clear = 0x7f0800f2;
        public static final int places_ic_search = 0x7f0800f3;
        public static final int powered_by_google_dark = 0x7f0800f4;
        public static final int powered_by_google_light = 0x7f0800f5;
        public static final int preference_list_divider_material = 0x7f0800f6;
        /**
         * The last two drawable values, 0x7f080140 and 0x7f080141, follow a long gap after
         * preference_list_divider_material's 0x7f0800f6, and they are the highest values in the
         * class.
         */
        public static final int tooltip_frame_dark = 0x7f080140;
        public static final int tooltip_frame_light = 0x7f080141;

        static {
            // Runs once, when drawable first initializes, for example on the first read of either
            // blank final. Code that reads only the inline constants compiles in their values and
            // never triggers this block. The block writes only the two fields that were declared
            // without an initializer. Assigning here a field that already has an initializer, or
            // assigning a blank final twice, is a compile error.
            background_progress = 0x7f08005e;
            // Assigns 0x7f0800da, which fits between ic_arrow_down_24dp's 0x7f080083 and
            // navigation_empty_icon's 0x7f0800e4. This keeps the rising order of the class intact
            // at the place where the field is declared.
            large_background_progress = 0x7f0800da;
        }
    }

    /**
     * Holds a single identifier, for a raw file. Its upper 16 bits, 0x7f0c, belong to this holder
     * alone, so its value cannot equal any value in drawable, string, layout or id.
     */
    public static final class raw {
        /**
         * A blank final like the two in drawable. Callers read 0x7f0c0002 from the field at run
         * time, which forces raw to initialize, and the field cannot be used as a switch case
         * label or an annotation value.
         */
        public static final int license_android;

        static {
            // The only statement that gives license_android its value. Without this line the blank
            // final would stay unassigned and the class would not compile.
            license_android = 0x7f0c0002;
        }
    }

    /**
     * Holds text identifiers, all with the upper 16 bits 0x7f0d and low halves rising from 0x0000
     * to 0x0173 in declaration order. Seven of them are blank finals set in the static block and
     * the rest are inline constants. Like layout and id, this class declares an explicit empty
     * public constructor.
     */
    public static final class string {
        /**
         * Starts at the lowest low half, 0x0000. The abc_ entries continue without a gap through
         * abc_toolbar_collapse_description at 0x001c, so each of the first 29 values has a name.
         */
        public static final int abc_action_bar_home_description = 0x7f0d0000;
        public static final int abc_action_bar_up_description = 0x7f0d0001;
        public static final int abc_action_menu_overflow_description = 0x7f0d0002;
        public static final int abc_action_mode_done = 0x7f0d0003;
        public static final int abc_activity_chooser_view_see_all = 0x7f0d0004;
        public static final int abc_activitychooserview_choose_application = 0x7f0d0005;
        public static final int abc_capital_off = 0x7f0d0006;
        public static final int abc_capital_on = 0x7f0d0007;
        public static final int abc_font_family_body_1_material = 0x7f0d0008;
        public static final int abc_font_family_body_2_material = 0x7f0d0009;
        public static final int abc_font_family_button_material = 0x7f0d000a;
        public static final int abc_font_family_caption_material = 0x7f0d000b;
        public static final int abc_font_family_display_1_material = 0x7f0d000c;
        public static final int abc_font_family_display_2_material = 0x7f0d000d;
        public static final int abc_font_family_display_3_material = 0x7f0d000e;
        public static final int abc_font_family_display_4_material = 0x7f0d000f;
        public static final int abc_font_family_headline_material = 0x7f0d0010;
        public static final int abc_font_family_menu_material = 0x7f0d0011;
        public static final int abc_font_family_subhead_material = 0x7f0d0012;
        public static final int abc_font_family_title_material = 0x7f0d0013;
        public static final int abc_search_hint = 0x7f0d0014;
        public static final int abc_searchview_description_clear = 0x7f0d0015;
        public static final int abc_searchview_description_query = 0x7f0d0016;
        public static final int abc_searchview_description_search = 0x7f0d0017;
        public static final int abc_searchview_description_submit = 0x7f0d0018;
        public static final int abc_searchview_description_voice = 0x7f0d0019;
        public static final int abc_shareactionprovider_share_with = 0x7f0d001a;
        public static final int abc_shareactionprovider_share_with_application = 0x7f0d001b;
        public static final int abc_toolbar_collapse_description = 0x7f0d001c;
        /**
         * Holds 0x7f0d001d, and the next field is alarm_snooze at 0x7f0d0023, so 0x001e to 0x0022
         * have no name here. Gaps of this kind recur throughout the class, so a value's distance
         * from its neighbour says nothing about what sits between them.
         */
        public static final int alarm_dismiss = 0x7f0d001d;
        public static final int alarm_snooze = 0x7f0d0023;
        public static final int appbar_scrolling_view_behavior = 0x7f0d002c;
        public static final int beta = 0x7f0d002e;
        public static final int bottom_sheet_behavior = 0x7f0d002f;
        public static final int character_counter_pattern = 0x7f0d0030;
        /**
         * Declared first among the blank finals of string but assigned last in the static block.
         * That order is allowed because no assignment reads another field. Its value, 0x7f0d0032,
         * fits between character_counter_pattern's 0x0030 and
         * common_google_play_services_enable_button's 0x0033, leaving 0x0031 unnamed.
         */
        public static final int commaSpace;
        public static final int common_google_play_services_enable_button = 0x7f0d0033;
        public static final int common_google_play_services_enable_text = 0x7f0d0034;
        public static final int common_google_play_services_enable_title = 0x7f0d0035;
        public static final int common_google_play_services_install_button = 0x7f0d0036;
        public static final int common_google_play_services_install_text = 0x7f0d0037;
        public static final int common_google_play_services_install_title = 0x7f0d0038;
        public static final int common_google_play_services_notification_channel_name = 0x7f0d0039;
        public static final int common_google_play_services_notification_ticker = 0x7f0d003a;
        public static final int common_google_play_services_unknown_issue = 0x7f0d003b;
        public static final int common_google_play_services_unsupported_text = 0x7f0d003c;
        public static final int common_google_play_services_update_button = 0x7f0d003d;
        public static final int common_google_play_services_update_text = 0x7f0d003e;
        public static final int common_google_play_services_update_title = 0x7f0d003f;
        public static final int common_google_play_services_updating_text = 0x7f0d0040;
        public static final int common_google_play_services_wear_update_text = 0x7f0d0041;
        public static final int common_open_on_phone = 0x7f0d0042;
        public static final int common_signin_button_text = 0x7f0d0043;
        public static final int common_signin_button_text_long = 0x7f0d0044;
        /**
         * Begins the config_ run at 0x7f0d0045, directly after common_signin_button_text_long's
         * 0x0044. Within the run, 0x004a, 0x004d, 0x004e and 0x0050 are skipped before
         * config_alarm_name at 0x0051.
         */
        public static final int config_advanced = 0x7f0d0045;
        public static final int config_alarm = 0x7f0d0046;
        public static final int config_alarmMain = 0x7f0d0047;
        public static final int config_alarm_actions = 0x7f0d0048;
        public static final int config_alarm_advancedConditions = 0x7f0d0049;
        public static final int config_alarm_conditions = 0x7f0d004b;
        public static final int config_alarm_disabled = 0x7f0d004c;
        public static final int config_alarm_enabled = 0x7f0d004f;
        public static final int config_alarm_name = 0x7f0d0051;
        /**
         * A blank final assigned 0x7f0d0052 in the static block, between config_alarm_name at
         * 0x0051 and config_alarm_notification at 0x0053. Unlike those two neighbours, it is read
         * at run time rather than compiled into its callers.
         */
        public static final int config_alarm_notDefined;
        public static final int config_alarm_notification = 0x7f0d0053;
        public static final int config_alarm_notificationColor = 0x7f0d0054;
        public static final int config_alarm_notificationHeadsUp = 0x7f0d0055;
        public static final int config_alarm_notificationInsistent = 0x7f0d0056;
        public static final int config_alarm_notificationNormal = 0x7f0d0057;
        /**
         * Holds 0x7f0d0065 after config_alarm_notificationNormal's 0x0057, so 0x0058 to 0x0064
         * name nothing in this class.
         */
        public static final int config_alarm_sound = 0x7f0d0065;
        public static final int config_alarm_soundDevice = 0x7f0d0066;
        public static final int config_alarm_soundRingtone = 0x7f0d0067;
        public static final int config_alarm_sound_tts_example = 0x7f0d0068;
        public static final int config_alarm_sound_variant01 = 0x7f0d006a;
        public static final int config_alarm_sound_variant02 = 0x7f0d006b;
        public static final int config_alarm_sound_variant03 = 0x7f0d006c;
        public static final int config_alarm_sound_variant3 = 0x7f0d006d;
        public static final int config_alarm_test = 0x7f0d006e;
        public static final int config_alarm_time = 0x7f0d006f;
        public static final int config_alarm_timeValueFrom = 0x7f0d0070;
        public static final int config_alarm_timeValueTo = 0x7f0d0071;
        public static final int config_alarm_valueCustom = 0x7f0d0072;
        public static final int config_alarm_valueNone = 0x7f0d0073;
        public static final int config_alarm_vibration = 0x7f0d0074;
        public static final int config_alarm_vibrationValueLong = 0x7f0d0075;
        public static final int config_alarm_vibrationValueLongs = 0x7f0d0076;
        public static final int config_alarm_vibrationValueShort = 0x7f0d0077;
        public static final int config_alarm_vibrationValueShorts = 0x7f0d0078;
        /**
         * This field and the next are consecutive blank finals that receive 0x7f0d007a and
         * 0x7f0d007b. The value 0x0079 is skipped before them, after
         * config_alarm_vibrationValueShorts' 0x0078, and 0x007c to 0x0085 are skipped after them,
         * before config_display at 0x0086.
         */
        public static final int config_alarm_weekdays;
        public static final int config_alarm_weekdaysAll;
        public static final int config_display = 0x7f0d0086;
        public static final int config_location = 0x7f0d008a;
        /**
         * A blank final set to 0x7f0d008b, directly between config_location at 0x008a and
         * config_locationMain_automatic at 0x008c. It is not a constant expression, so a switch
         * over these identifiers cannot list it as a case label, although its inline neighbours
         * can be listed.
         */
        public static final int config_locationMain;
        public static final int config_locationMain_automatic = 0x7f0d008c;
        public static final int config_locationMain_automaticSettings = 0x7f0d008d;
        public static final int config_location_additional = 0x7f0d008e;
        public static final int config_location_manual = 0x7f0d008f;
        /**
         * A blank final assigned 0x7f0d0090, after config_location_manual's 0x008f. The value
         * 0x0091 is then skipped before config_mapmode at 0x0092.
         */
        public static final int config_location_noname;
        public static final int config_mapmode = 0x7f0d0092;
        public static final int config_mapmode_normal = 0x7f0d0093;
        public static final int config_mapmode_satellite_hybrid = 0x7f0d0095;
        public static final int config_mapmode_satellite_normal = 0x7f0d0096;
        public static final int config_mapmode_silver = 0x7f0d0097;
        public static final int config_mapmode_terrain = 0x7f0d0098;
        public static final int config_more = 0x7f0d0099;
        /**
         * Holds 0x7f0d00ab, after config_more's 0x0099. The config_widget entries then skip again,
         * to 0x00ac, 0x00af, 0x00b2, 0x00bc and 0x00be, so their values are not consecutive even
         * though the names group together.
         */
        public static final int config_widget = 0x7f0d00ab;
        public static final int config_widgetName = 0x7f0d00ac;
        public static final int config_widgetNone = 0x7f0d00af;
        public static final int config_widgetTheme_bg = 0x7f0d00b2;
        public static final int config_widgetTheme_type = 0x7f0d00bc;
        public static final int config_widgets = 0x7f0d00be;
        /**
         * Begins the diagnose_ run at 0x7f0d00c6. The run skips 0x00ca to 0x00cc between
         * diagnose_connectivity_server_resolve and diagnose_gcm_allowed_error, then continues
         * without a gap to diagnose_update_error at 0x00d9.
         */
        public static final int diagnose_alarm_received_resolve = 0x7f0d00c6;
        public static final int diagnose_connectivity = 0x7f0d00c7;
        public static final int diagnose_connectivity_server_error = 0x7f0d00c8;
        public static final int diagnose_connectivity_server_resolve = 0x7f0d00c9;
        public static final int diagnose_gcm_allowed_error = 0x7f0d00cd;
        public static final int diagnose_gcm_received_error = 0x7f0d00ce;
        public static final int diagnose_gcm_regId_error = 0x7f0d00cf;
        public static final int diagnose_location_automatic_error = 0x7f0d00d0;
        public static final int diagnose_location_fresh_error = 0x7f0d00d1;
        public static final int diagnose_location_gps_error = 0x7f0d00d2;
        public static final int diagnose_location_network_error = 0x7f0d00d3;
        public static final int diagnose_location_permission_error = 0x7f0d00d4;
        public static final int diagnose_location_valid_error = 0x7f0d00d5;
        public static final int diagnose_time = 0x7f0d00d6;
        public static final int diagnose_time_error = 0x7f0d00d7;
        public static final int diagnose_update = 0x7f0d00d8;
        public static final int diagnose_update_error = 0x7f0d00d9;
        public static final int dialog_no = 0x7f0d00da;
        public static final int dialog_yes = 0x7f0d00db;
        public static final int disclaimer = 0x7f0d00dc;
        public static final int expand_button_title = 0x7f0d00dd;
        public static final int fcm_fallback_notification_channel_label = 0x7f0d00de;
        public static final int gcm = 0x7f0d00e0;
        public static final int gcm_problem = 0x7f0d00e2;
        public static final int googleAnalyticsHint = 0x7f0d00e3;
        public static final int help = 0x7f0d00e9;
        public static final int help_about = 0x7f0d00ea;
        public static final int help_diagnosticData = 0x7f0d00ec;
        public static final int help_diagnosticMessage = 0x7f0d00ed;
        /**
         * A blank final assigned 0x7f0d00ee, between help_diagnosticMessage at 0x00ed and
         * help_mapCoverage at 0x00f0. Any class that reads it initializes string at that point,
         * whereas reading only its neighbours would not.
         */
        public static final int help_legalNotices;
        public static final int help_mapCoverage = 0x7f0d00f0;
        public static final int help_moreApps = 0x7f0d00f4;
        public static final int help_widgetGenerally = 0x7f0d0101;
        public static final int language = 0x7f0d0102;
        public static final int main_advice = 0x7f0d0103;
        public static final int main_disclaimer = 0x7f0d010a;
        public static final int main_externalStorageHint = 0x7f0d010c;
        public static final int main_feedback = 0x7f0d010d;
        public static final int main_feedbackContact = 0x7f0d010e;
        public static final int main_first = 0x7f0d010f;
        public static final int main_ignore = 0x7f0d0116;
        public static final int main_loading = 0x7f0d011d;
        public static final int main_menu_refresh = 0x7f0d011e;
        public static final int main_menu_settings = 0x7f0d011f;
        public static final int main_my_location = 0x7f0d0120;
        public static final int main_noLocationProviderReally = 0x7f0d0122;
        public static final int main_notAvailable = 0x7f0d0123;
        public static final int main_privacyPolicy = 0x7f0d0127;
        public static final int main_privacyPolicyHint2 = 0x7f0d0128;
        public static final int main_shareFail = 0x7f0d012f;
        public static final int main_tryAgain = 0x7f0d0132;
        public static final int main_updatingLocation = 0x7f0d0134;
        public static final int menu_default_dialog = 0x7f0d0137;
        public static final int moreApps = 0x7f0d0138;
        public static final int password_toggle_content_description = 0x7f0d0139;
        public static final int path_password_eye = 0x7f0d013a;
        public static final int path_password_eye_mask_strike_through = 0x7f0d013b;
        public static final int path_password_eye_mask_visible = 0x7f0d013c;
        public static final int path_password_strike_through = 0x7f0d013d;
        public static final int place_autocomplete_clear_button = 0x7f0d013e;
        public static final int place_autocomplete_search_hint = 0x7f0d013f;
        public static final int search_menu_title = 0x7f0d0144;
        public static final int settings_menu_add = 0x7f0d0146;
        public static final int settings_menu_default = 0x7f0d0147;
        public static final int settings_menu_delete = 0x7f0d0148;
        public static final int shop = 0x7f0d0149;
        public static final int shopHint = 0x7f0d014a;
        public static final int skuDescription_locations = 0x7f0d014e;
        public static final int skuDescription_remove_ads = 0x7f0d014f;
        public static final int sku_alarms = 0x7f0d0152;
        public static final int sku_full = 0x7f0d0154;
        public static final int sku_locations = 0x7f0d0155;
        public static final int sku_remove_ads = 0x7f0d0156;
        public static final int source_separator = 0x7f0d015a;
        public static final int status_bar_notification_info_overflow = 0x7f0d015b;
        public static final int summary_collapsed_preference_list = 0x7f0d0162;
        /**
         * The last two string values, 0x7f0d0172 and 0x7f0d0173, are the highest in the class and
         * follow a gap after summary_collapsed_preference_list's 0x0162.
         */
        public static final int v7_preference_off = 0x7f0d0172;
        public static final int v7_preference_on = 0x7f0d0173;

        static {
            // Runs once, when string initializes, and assigns each of the seven blank finals
            // exactly once. The order differs from declaration order: commaSpace comes last here,
            // but it is declared first. The compiler accepts this because each statement writes a
            // distinct field and reads nothing. A field added without an initializer must get its
            // one assignment in this block.
            config_alarm_notDefined = 0x7f0d0052;
            config_alarm_weekdays = 0x7f0d007a;
            config_alarm_weekdaysAll = 0x7f0d007b;
            config_locationMain = 0x7f0d008b;
            config_location_noname = 0x7f0d0090;
            help_legalNotices = 0x7f0d00ee;
            commaSpace = 0x7f0d0032;
        }

        /**
         * Explicit public no-argument constructor with an empty body. It behaves like the implicit
         * constructor that drawable and raw receive, and an instance carries no data because every
         * field of the class is static.
         */
        public string() {
        }
    }

    /**
     * Holds screen-layout identifiers with the upper 16 bits 0x7f0b, rising from 0x0000 to 0x00a1.
     * Four of them are blank finals assigned in the static block. The first gap runs from
     * abc_tooltip's 0x001a to design_bottom_navigation_item's 0x002c, so 0x001b to 0x002b have no
     * name in this class.
     */
    public static final class layout {
        public static final int abc_action_bar_title_item = 0x7f0b0000;
        public static final int abc_action_bar_up_container = 0x7f0b0001;
        public static final int abc_action_menu_item_layout = 0x7f0b0002;
        public static final int abc_action_menu_layout = 0x7f0b0003;
        public static final int abc_action_mode_bar = 0x7f0b0004;
        public static final int abc_action_mode_close_item_material = 0x7f0b0005;
        public static final int abc_activity_chooser_view = 0x7f0b0006;
        public static final int abc_activity_chooser_view_list_item = 0x7f0b0007;
        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0008;
        public static final int abc_alert_dialog_material = 0x7f0b0009;
        public static final int abc_alert_dialog_title_material = 0x7f0b000a;
        public static final int abc_dialog_title_material = 0x7f0b000b;
        public static final int abc_expanded_menu_layout = 0x7f0b000c;
        public static final int abc_list_menu_item_checkbox = 0x7f0b000d;
        public static final int abc_list_menu_item_icon = 0x7f0b000e;
        public static final int abc_list_menu_item_layout = 0x7f0b000f;
        public static final int abc_list_menu_item_radio = 0x7f0b0010;
        public static final int abc_popup_menu_header_item_layout = 0x7f0b0011;
        public static final int abc_popup_menu_item_layout = 0x7f0b0012;
        public static final int abc_screen_content_include = 0x7f0b0013;
        public static final int abc_screen_simple = 0x7f0b0014;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0015;
        public static final int abc_screen_toolbar = 0x7f0b0016;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0017;
        public static final int abc_search_view = 0x7f0b0018;
        public static final int abc_select_dialog_material = 0x7f0b0019;
        public static final int abc_tooltip = 0x7f0b001a;
        public static final int design_bottom_navigation_item = 0x7f0b002c;
        public static final int design_bottom_sheet_dialog = 0x7f0b002d;
        public static final int design_layout_snackbar = 0x7f0b002e;
        public static final int design_layout_snackbar_include = 0x7f0b002f;
        public static final int design_layout_tab_icon = 0x7f0b0030;
        public static final int design_layout_tab_text = 0x7f0b0031;
        public static final int design_menu_item_action_area = 0x7f0b0032;
        public static final int design_navigation_item = 0x7f0b0033;
        public static final int design_navigation_item_header = 0x7f0b0034;
        public static final int design_navigation_item_separator = 0x7f0b0035;
        public static final int design_navigation_item_subheader = 0x7f0b0036;
        public static final int design_navigation_menu = 0x7f0b0037;
        public static final int design_navigation_menu_item = 0x7f0b0038;
        public static final int design_text_input_password_icon = 0x7f0b0039;
        /**
         * Holds 0x7f0b003a. It is followed by fragment_activity's run-time value 0x7f0b003b and
         * help_legal_notices's 0x7f0b003e, leaving 0x003c, 0x003d and 0x003f to 0x004a unnamed
         * before notification_action at 0x004b.
         */
        public static final int expand_button = 0x7f0b003a;
        /**
         * A blank final. Like help_legal_notices on the next line, it gets its value in the static
         * block, so neither is inlined into the classes that use it, and a change to its value
         * there reaches callers without recompiling them.
         */
        public static final int fragment_activity;
        public static final int help_legal_notices;
        public static final int notification_action = 0x7f0b004b;
        public static final int notification_action_tombstone = 0x7f0b004c;
        public static final int notification_media_action = 0x7f0b004d;
        public static final int notification_media_cancel_action = 0x7f0b004e;
        public static final int notification_template_big_media = 0x7f0b004f;
        public static final int notification_template_big_media_custom = 0x7f0b0050;
        public static final int notification_template_big_media_narrow = 0x7f0b0051;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b0052;
        public static final int notification_template_custom_big = 0x7f0b0053;
        public static final int notification_template_icon_group = 0x7f0b0054;
        public static final int notification_template_lines_media = 0x7f0b0055;
        public static final int notification_template_media = 0x7f0b0056;
        public static final int notification_template_media_custom = 0x7f0b0057;
        public static final int notification_template_part_chronometer = 0x7f0b0058;
        public static final int notification_template_part_time = 0x7f0b0059;
        /**
         * A blank final valued 0x7f0b005a, which takes the slot directly after
         * notification_template_part_time's 0x0059 and before place_autocomplete_fragment's
         * 0x005b.
         */
        public static final int number_dialog;
        public static final int place_autocomplete_fragment = 0x7f0b005b;
        public static final int place_autocomplete_item_powered_by_google = 0x7f0b005c;
        public static final int place_autocomplete_item_prediction = 0x7f0b005d;
        public static final int place_autocomplete_progress = 0x7f0b005e;
        public static final int preference = 0x7f0b005f;
        public static final int preference_category = 0x7f0b0060;
        public static final int preference_category_material = 0x7f0b0061;
        public static final int preference_dialog_edittext = 0x7f0b0062;
        public static final int preference_dropdown = 0x7f0b0063;
        public static final int preference_dropdown_material = 0x7f0b0064;
        public static final int preference_information = 0x7f0b0065;
        public static final int preference_information_material = 0x7f0b0066;
        public static final int preference_list_fragment = 0x7f0b0067;
        public static final int preference_material = 0x7f0b0068;
        public static final int preference_recyclerview = 0x7f0b0069;
        public static final int preference_widget_checkbox = 0x7f0b006a;
        public static final int preference_widget_seekbar = 0x7f0b006b;
        public static final int preference_widget_seekbar_material = 0x7f0b006c;
        public static final int preference_widget_switch = 0x7f0b006d;
        public static final int preference_widget_switch_compat = 0x7f0b006e;
        /**
         * Holds 0x7f0b0070 after preference_widget_switch_compat's 0x006e, skipping 0x006f. The
         * next field, select_dialog_item_material, jumps to 0x009b, so 0x0071 to 0x009a have no
         * name here.
         */
        public static final int privacy_dialog = 0x7f0b0070;
        public static final int select_dialog_item_material = 0x7f0b009b;
        public static final int select_dialog_multichoice_material = 0x7f0b009c;
        public static final int select_dialog_singlechoice_material = 0x7f0b009d;
        public static final int support_simple_spinner_dropdown_item = 0x7f0b009f;
        /**
         * The last field of layout, a blank final assigned 0x7f0b00a1, the highest value in the
         * class. It comes after support_simple_spinner_dropdown_item's 0x009f, with 0x00a0 left
         * unnamed.
         */
        public static final int time_dialog;

        static {
            // Assigns the four blank finals in the order fragment_activity, time_dialog,
            // help_legal_notices, number_dialog, which is not their declaration order. That is
            // legal because each statement writes a different field once and reads none. The
            // compiler rejects the class if any of the four is missing here or assigned twice.
            fragment_activity = 0x7f0b003b;
            time_dialog = 0x7f0b00a1;
            help_legal_notices = 0x7f0b003e;
            number_dialog = 0x7f0b005a;
        }

        /**
         * Explicit empty public constructor, the same as the one in string. It has no effect on
         * the static identifiers, which exist without any instance.
         */
        public layout() {
        }
    }

    /**
     * Holds view identifiers with the upper 16 bits 0x7f09, rising from 0x0006 to 0x015e. Four of
     * them are blank finals. Because the upper half differs from that of every other holder, an id
     * value never equals a drawable, string, layout or raw value, even where a name such as
     * terrain or satellite resembles a string field name.
     */
    public static final class id {
        /**
         * The first id value is 0x7f090006. The low values 0x0000 to 0x0005 have no field in this
         * class.
         */
        public static final int action0 = 0x7f090006;
        public static final int action_bar = 0x7f090007;
        public static final int action_bar_activity_content = 0x7f090008;
        public static final int action_bar_container = 0x7f090009;
        public static final int action_bar_root = 0x7f09000a;
        public static final int action_bar_spinner = 0x7f09000b;
        public static final int action_bar_subtitle = 0x7f09000c;
        public static final int action_bar_title = 0x7f09000d;
        public static final int action_container = 0x7f09000e;
        public static final int action_context_bar = 0x7f09000f;
        public static final int action_divider = 0x7f090010;
        public static final int action_image = 0x7f090011;
        public static final int action_menu_divider = 0x7f090012;
        public static final int action_menu_presenter = 0x7f090013;
        public static final int action_mode_bar = 0x7f090014;
        public static final int action_mode_bar_stub = 0x7f090015;
        public static final int action_mode_close_button = 0x7f090016;
        public static final int action_text = 0x7f090017;
        public static final int actions = 0x7f090018;
        public static final int activity_chooser_view_content = 0x7f090019;
        public static final int add = 0x7f09001a;
        public static final int adjust_height = 0x7f09001b;
        public static final int adjust_width = 0x7f09001c;
        /**
         * Holds 0x7f09001e after adjust_width's 0x001c, skipping 0x001d. The next field, async,
         * jumps to 0x002d, leaving 0x001f to 0x002c unnamed.
         */
        public static final int alertTitle = 0x7f09001e;
        public static final int async = 0x7f09002d;
        public static final int auto = 0x7f09002e;
        public static final int blocking = 0x7f090031;
        public static final int bottom = 0x7f090032;
        public static final int buttonPanel = 0x7f090035;
        public static final int cancel_action = 0x7f090036;
        public static final int center = 0x7f090037;
        public static final int checkbox = 0x7f09003a;
        public static final int chronometer = 0x7f09003b;
        public static final int contact = 0x7f090046;
        public static final int container = 0x7f090048;
        public static final int contentPanel = 0x7f090049;
        public static final int coordinator = 0x7f09004a;
        public static final int custom = 0x7f09004b;
        public static final int customPanel = 0x7f09004c;
        public static final int dark = 0x7f09004d;
        public static final int decor_content_parent = 0x7f09004e;
        public static final int default_activity_button = 0x7f09004f;
        public static final int design_bottom_sheet = 0x7f090050;
        public static final int design_menu_item_action_area = 0x7f090051;
        public static final int design_menu_item_action_area_stub = 0x7f090052;
        public static final int design_menu_item_text = 0x7f090053;
        public static final int design_navigation_view = 0x7f090054;
        /**
         * Holds 0x7f090077 after design_navigation_view's 0x0054, so 0x0055 to 0x0076, the widest
         * early gap in this class, belong to no field.
         */
        public static final int edit_query = 0x7f090077;
        public static final int end = 0x7f090078;
        public static final int end_padder = 0x7f090079;
        public static final int expand_activities_button = 0x7f09007d;
        public static final int expanded_menu = 0x7f09007e;
        public static final int fill = 0x7f09007f;
        public static final int fixed = 0x7f090082;
        public static final int forever = 0x7f090083;
        /**
         * A blank final given 0x7f090084 in the static block, between forever at 0x0083 and
         * ghost_view at 0x0085. Reading it initializes id, while reading either neighbour only
         * uses a compiled-in constant.
         */
        public static final int fragmentActivity;
        public static final int ghost_view = 0x7f090085;
        /**
         * A blank final assigned 0x7f090090. That value falls inside the gap between ghost_view's
         * 0x0085 and home's 0x009d, so it keeps the rising order where the field is declared.
         */
        public static final int help_legalNoticesText;
        public static final int home = 0x7f09009d;
        public static final int hybrid = 0x7f09009f;
        public static final int icon = 0x7f0900a0;
        public static final int icon_frame = 0x7f0900a1;
        public static final int icon_group = 0x7f0900a2;
        public static final int icon_only = 0x7f0900a3;
        public static final int image = 0x7f0900a5;
        public static final int info = 0x7f0900a6;
        public static final int italic = 0x7f0900a7;
        public static final int item_touch_helper_previous_elevation = 0x7f0900a9;
        public static final int largeLabel = 0x7f0900aa;
        public static final int left = 0x7f0900ab;
        public static final int light = 0x7f0900ac;
        public static final int line1 = 0x7f0900ad;
        public static final int line3 = 0x7f0900ae;
        public static final int list = 0x7f0900af;
        public static final int listMode = 0x7f0900b0;
        public static final int list_item = 0x7f0900b1;
        public static final int masked = 0x7f0900c1;
        public static final int media_actions = 0x7f0900c2;
        public static final int message = 0x7f0900c3;
        public static final int mini = 0x7f0900c6;
        public static final int multiply = 0x7f0900c7;
        public static final int navigation_header_container = 0x7f0900c8;
        public static final int none = 0x7f0900ca;
        public static final int normal = 0x7f0900cb;
        public static final int notification_background = 0x7f0900cc;
        public static final int notification_main_column = 0x7f0900cd;
        public static final int notification_main_column_container = 0x7f0900ce;
        public static final int parallax = 0x7f0900d0;
        public static final int parentPanel = 0x7f0900d1;
        public static final int parent_matrix = 0x7f0900d2;
        /**
         * A blank final assigned 0x7f0900d3, directly between parent_matrix at 0x00d2 and pin at
         * 0x00d4. It cannot be used as a switch case label or in an annotation, unlike those two
         * neighbours.
         */
        public static final int picker;
        public static final int pin = 0x7f0900d4;
        public static final int place_autocomplete_clear_button = 0x7f0900d5;
        public static final int place_autocomplete_powered_by_google = 0x7f0900d6;
        public static final int place_autocomplete_prediction_primary_text = 0x7f0900d7;
        public static final int place_autocomplete_prediction_secondary_text = 0x7f0900d8;
        public static final int place_autocomplete_progress = 0x7f0900d9;
        public static final int place_autocomplete_search_button = 0x7f0900da;
        public static final int place_autocomplete_search_input = 0x7f0900db;
        public static final int place_autocomplete_separator = 0x7f0900dc;
        public static final int progress_circular = 0x7f0900e0;
        public static final int progress_horizontal = 0x7f0900e1;
        public static final int radio = 0x7f0900ed;
        public static final int right = 0x7f0900ef;
        public static final int right_icon = 0x7f0900f0;
        public static final int right_side = 0x7f0900f1;
        public static final int satellite = 0x7f0900f2;
        public static final int save_image_matrix = 0x7f0900f3;
        public static final int save_non_transition_alpha = 0x7f0900f4;
        public static final int save_scale_type = 0x7f0900f5;
        public static final int screen = 0x7f0900f6;
        public static final int scrollIndicatorDown = 0x7f0900f8;
        public static final int scrollIndicatorUp = 0x7f0900f9;
        public static final int scrollView = 0x7f0900fa;
        public static final int scrollable = 0x7f0900fb;
        public static final int search_badge = 0x7f0900fc;
        public static final int search_bar = 0x7f0900fd;
        public static final int search_button = 0x7f0900fe;
        public static final int search_close_btn = 0x7f0900ff;
        public static final int search_edit_frame = 0x7f090100;
        public static final int search_go_btn = 0x7f090101;
        public static final int search_mag_icon = 0x7f090102;
        public static final int search_plate = 0x7f090103;
        public static final int search_src_text = 0x7f090104;
        public static final int search_voice_btn = 0x7f090105;
        public static final int seekbar = 0x7f090106;
        public static final int seekbar_value = 0x7f090107;
        public static final int select_dialog_listview = 0x7f090108;
        /**
         * A blank final assigned 0x7f090109, directly between select_dialog_listview at 0x0108 and
         * shortcut at 0x010a.
         */
        public static final int shape_bacground;
        public static final int shortcut = 0x7f09010a;
        public static final int smallLabel = 0x7f09010e;
        public static final int snackbar_action = 0x7f090110;
        public static final int snackbar_text = 0x7f090111;
        public static final int spacer = 0x7f090113;
        public static final int spinner = 0x7f090114;
        public static final int split_action_bar = 0x7f090115;
        public static final int src_atop = 0x7f090116;
        public static final int src_in = 0x7f090117;
        public static final int src_over = 0x7f090118;
        public static final int standard = 0x7f090119;
        public static final int start = 0x7f09011a;
        public static final int status_bar_latest_event_content = 0x7f09011b;
        public static final int submenuarrow = 0x7f090127;
        public static final int submit_area = 0x7f090128;
        public static final int switchWidget = 0x7f090129;
        public static final int tabMode = 0x7f09012a;
        public static final int tag_transition_group = 0x7f09012c;
        public static final int terrain = 0x7f09012d;
        public static final int text = 0x7f09012e;
        public static final int text2 = 0x7f09012f;
        public static final int textSpacerNoButtons = 0x7f090130;
        public static final int textSpacerNoTitle = 0x7f090131;
        public static final int text_input_password_toggle = 0x7f090132;
        public static final int textinput_counter = 0x7f090133;
        public static final int textinput_error = 0x7f090134;
        public static final int time = 0x7f090135;
        public static final int title = 0x7f090138;
        public static final int titleDividerNoCustom = 0x7f090139;
        public static final int title_template = 0x7f09013a;
        public static final int top = 0x7f09013b;
        public static final int topPanel = 0x7f09013c;
        public static final int touch_outside = 0x7f090147;
        public static final int transition_current_scene = 0x7f090148;
        public static final int transition_layout_save = 0x7f090149;
        public static final int transition_position = 0x7f09014a;
        public static final int transition_scene_layoutid_cache = 0x7f09014b;
        public static final int transition_transform = 0x7f09014c;
        public static final int uniform = 0x7f09014e;
        public static final int up = 0x7f09014f;
        public static final int view_offset_helper = 0x7f090151;
        public static final int visible = 0x7f090157;
        public static final int wide = 0x7f090158;
        /**
         * Holds 0x7f09015e, the highest id value, after wide's 0x0158.
         */
        public static final int wrap_content = 0x7f09015e;

        static {
            // Runs once, when id initializes, and gives each of the four blank finals its single
            // value. None of the assignments reads another field, so their order is free. A new
            // field declared without an initializer needs its one assignment here or the class
            // will not compile.
            fragmentActivity = 0x7f090084;
            help_legalNoticesText = 0x7f090090;
            picker = 0x7f0900d3;
            shape_bacground = 0x7f090109;
        }

        /**
         * Explicit empty public constructor, the same as in string and layout. Creating an
         * instance gives access to nothing that the static fields do not already provide.
         */
        public id() {
        }
    }
}
