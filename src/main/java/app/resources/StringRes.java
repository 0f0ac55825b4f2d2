/*
 * Holds named int ids split the same way: inline compile-time constants, plus blank finals set in
 * the static block. Values follow the names from 2131689476 to 2131689502 with no gaps, then two
 * outliers, 2131689821 and 2131689858.
 */
package app.resources;

public final class StringRes {
    public static final int abc_action_bar_home_description = 2131689476;
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131689478;
    public static final int abc_action_mode_done = 2131689479;
    public static final int abc_activity_chooser_view_see_all = 2131689480;
    public static final int abc_activitychooserview_choose_application = 2131689481;
    public static final int abc_capital_off = 2131689482;
    public static final int abc_capital_on = 2131689483;
    /**
     * The ten fields from here to abc_prepend_shortcut_label take 2131689484 to 2131689493 in the
     * static block. That run sits between abc_capital_on at 2131689483 and abc_search_hint at
     * 2131689494.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131689494;
    public static final int abc_searchview_description_clear = 2131689495;
    public static final int abc_searchview_description_query = 2131689496;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131689498;
    public static final int abc_searchview_description_voice = 2131689499;
    public static final int abc_shareactionprovider_share_with = 2131689500;
    public static final int abc_shareactionprovider_share_with_application = 2131689501;
    public static final int abc_toolbar_collapse_description = 2131689502;
    /**
     * Past 2131689502 the ids jump: 2131689821 here and 2131689858 on the next field, the two
     * largest values in the class.
     */
    public static final int search_menu_title = 2131689821;
    public static final int status_bar_notification_info_overflow = 2131689858;

    // Assigned at class load, so these are not inlined as compile-time constants
    static {
        abc_action_bar_up_description = 2131689477;
        abc_menu_alt_shortcut_label = 2131689484;
        abc_menu_ctrl_shortcut_label = 2131689485;
        abc_menu_delete_shortcut_label = 2131689486;
        abc_menu_enter_shortcut_label = 2131689487;
        abc_menu_function_shortcut_label = 2131689488;
        abc_menu_meta_shortcut_label = 2131689489;
        abc_menu_shift_shortcut_label = 2131689490;
        abc_menu_space_shortcut_label = 2131689491;
        abc_menu_sym_shortcut_label = 2131689492;
        abc_prepend_shortcut_label = 2131689493;
        // The only static value between the inline 2131689496 and 2131689498. Reading
        // abc_searchview_description_search therefore triggers class initialization, while its
        // neighbours are folded into the classes that read them.
        abc_searchview_description_search = 2131689497;
    }
}
