/*
 * Holds named int identifiers as public static final fields in the same layout as DrawableIds.
 * Most fields are constant variables, which callers inline at compile time. Fourteen are blank
 * finals that the static block assigns when the class is initialized. Values rise strictly in
 * declaration order, with gaps between runs.
 */
package app.res;

public final class StringIds {
  /**
   * Unbroken run of 27 values, from 2131689476 here to 2131689502 at
   * abc_toolbar_collapse_description. A caller compiled against one of these constants keeps the
   * old number if it is edited here and the caller is not recompiled.
   */
  public static final int abc_action_bar_home_description = 2131689476;

  public static final int abc_action_bar_up_description = 2131689477;

  public static final int abc_action_menu_overflow_description = 2131689478;

  public static final int abc_action_mode_done = 2131689479;

  public static final int abc_activity_chooser_view_see_all = 2131689480;

  public static final int abc_activitychooserview_choose_application = 2131689481;

  public static final int abc_capital_off = 2131689482;

  public static final int abc_capital_on = 2131689483;

  public static final int abc_menu_alt_shortcut_label = 2131689484;

  public static final int abc_menu_ctrl_shortcut_label = 2131689485;

  public static final int abc_menu_delete_shortcut_label = 2131689486;

  public static final int abc_menu_enter_shortcut_label = 2131689487;

  public static final int abc_menu_function_shortcut_label = 2131689488;

  public static final int abc_menu_meta_shortcut_label = 2131689489;

  public static final int abc_menu_shift_shortcut_label = 2131689490;

  public static final int abc_menu_space_shortcut_label = 2131689491;

  public static final int abc_menu_sym_shortcut_label = 2131689492;

  public static final int abc_prepend_shortcut_label = 2131689493;

  public static final int abc_search_hint = 2131689494;

  public static final int abc_searchview_description_clear = 2131689495;

  public static final int abc_searchview_description_query = 2131689496;

  public static final int abc_searchview_description_search = 2131689497;

  public static final int abc_searchview_description_submit = 2131689498;

  public static final int abc_searchview_description_voice = 2131689499;

  public static final int abc_shareactionprovider_share_with = 2131689500;

  public static final int abc_shareactionprovider_share_with_application = 2131689501;

  public static final int abc_toolbar_collapse_description = 2131689502;

  /**
   * The sequence skips 19 values here (2131689502 to 2131689522), then 8 more before
   * bottom_sheet_behavior.
   */
  public static final int appbar_scrolling_view_behavior = 2131689522;

  public static final int bottom_sheet_behavior = 2131689531;

  /**
   * This is the first of three consecutive blank finals, 2131689545 to 2131689547, all assigned in
   * the static block. chip_text then continues at 2131689548 as an ordinary constant.
   */
  public static final int character_counter_content_description;

  public static final int character_counter_overflowed_content_description;

  public static final int character_counter_pattern;

  public static final int chip_text = 2131689548;

  /**
   * This blank final holds 2131689551, two values past the next free slot after chip_text.
   * error_icon_content_description then jumps to 2131689636, 84 values further on.
   */
  public static final int clear_text_end_icon_content_description;

  public static final int error_icon_content_description;

  public static final int exposed_dropdown_menu_content_description;

  public static final int fab_transformation_scrim_behavior = 2131689655;

  public static final int fab_transformation_sheet_behavior = 2131689656;

  public static final int hide_bottom_view_on_scroll_behavior = 2131689684;

  public static final int icon_content_description = 2131689687;

  /**
   * Starts the longest run here: 35 consecutive values from 2131689705 up to
   * mtrl_slider_range_content_description at 2131689739. Seven of them are blank finals mixed in
   * among the constants.
   */
  public static final int mtrl_badge_numberless_content_description;

  public static final int mtrl_chip_close_icon_content_description;

  public static final int mtrl_exceed_max_badge_number_suffix;

  public static final int mtrl_picker_a11y_next_month = 2131689708;

  public static final int mtrl_picker_a11y_prev_month = 2131689709;

  public static final int mtrl_picker_announce_current_selection = 2131689710;

  public static final int mtrl_picker_cancel = 2131689711;

  public static final int mtrl_picker_confirm = 2131689712;

  public static final int mtrl_picker_date_header_selected = 2131689713;

  public static final int mtrl_picker_date_header_title = 2131689714;

  public static final int mtrl_picker_date_header_unselected = 2131689715;

  /**
   * Because this field is assigned in the static block, it cannot be a switch case label or
   * annotation value, unlike mtrl_picker_date_header_unselected just above it.
   */
  public static final int mtrl_picker_day_of_week_column_header;

  public static final int mtrl_picker_invalid_format = 2131689717;

  public static final int mtrl_picker_invalid_format_example = 2131689718;

  public static final int mtrl_picker_invalid_format_use = 2131689719;

  public static final int mtrl_picker_invalid_range = 2131689720;

  public static final int mtrl_picker_navigate_to_year_description;

  public static final int mtrl_picker_out_of_range = 2131689722;

  public static final int mtrl_picker_range_header_only_end_selected = 2131689723;

  public static final int mtrl_picker_range_header_only_start_selected = 2131689724;

  public static final int mtrl_picker_range_header_selected = 2131689725;

  public static final int mtrl_picker_range_header_title = 2131689726;

  public static final int mtrl_picker_range_header_unselected = 2131689727;

  public static final int mtrl_picker_save = 2131689728;

  public static final int mtrl_picker_text_input_date_hint = 2131689729;

  public static final int mtrl_picker_text_input_date_range_end_hint = 2131689730;

  public static final int mtrl_picker_text_input_date_range_start_hint = 2131689731;

  public static final int mtrl_picker_text_input_day_abbr = 2131689732;

  public static final int mtrl_picker_text_input_month_abbr = 2131689733;

  public static final int mtrl_picker_text_input_year_abbr = 2131689734;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131689735;

  public static final int mtrl_picker_toggle_to_day_selection;

  public static final int mtrl_picker_toggle_to_text_input_mode = 2131689737;

  public static final int mtrl_picker_toggle_to_year_selection;

  public static final int mtrl_slider_range_content_description = 2131689739;

  /**
   * The static block sets this blank final to 2131689768, just before the four path_password
   * fields at 2131689769 to 2131689772.
   */
  public static final int password_toggle_content_description;

  public static final int path_password_eye = 2131689769;

  public static final int path_password_eye_mask_strike_through = 2131689770;

  public static final int path_password_eye_mask_visible = 2131689771;

  public static final int path_password_strike_through = 2131689772;

  public static final int search_menu_title = 2131689821;

  /**
   * This is the largest value in the class, 37 above search_menu_title.
   */
  public static final int status_bar_notification_info_overflow = 2131689858;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // The statements follow declaration order and none reads another field, so reordering them
    // changes nothing. Removing one would leave its field unassigned, which the compiler rejects.
    character_counter_content_description = 2131689545;
    character_counter_overflowed_content_description = 2131689546;
    character_counter_pattern = 2131689547;
    clear_text_end_icon_content_description = 2131689551;
    error_icon_content_description = 2131689636;
    exposed_dropdown_menu_content_description = 2131689654;
    mtrl_badge_numberless_content_description = 2131689705;
    mtrl_chip_close_icon_content_description = 2131689706;
    mtrl_exceed_max_badge_number_suffix = 2131689707;
    mtrl_picker_day_of_week_column_header = 2131689716;
    mtrl_picker_navigate_to_year_description = 2131689721;
    mtrl_picker_toggle_to_day_selection = 2131689736;
    mtrl_picker_toggle_to_year_selection = 2131689738;
    // This is the last assignment; each of the fourteen blank finals is set exactly once in this
    // block.
    password_toggle_content_description = 2131689768;
  }

}
