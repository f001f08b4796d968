package code.com.lib_umeng;

public final class R {
    public static final class string {
        public static final int UMAppUpdate=2131165204;
        public static final int UMBreak_Network=2131165205;
        public static final int UMDialog_InstallAPK=2131165206;
        public static final int UMGprsCondition=2131165207;
        public static final int UMIgnore=2131165208;
        public static final int UMNewVersion=2131165209;
        public static final int UMNotNow=2131165210;
        public static final int UMTargetSize=2131165211;
        public static final int UMToast_IsUpdating=2131165212;
        public static final int UMUpdateCheck=2131165231;
        public static final int UMUpdateContent=2131165213;
        public static final int UMUpdateNow=2131165214;
        public static final int UMUpdateSize=2131165215;
        public static final int UMUpdateTitle=2131165216;
        public static final int tb_munion_tip_download_prefix=2131165240;
        public static final int umeng_common_action_cancel=2131165217;
        public static final int umeng_common_action_continue=2131165218;
        public static final int umeng_common_action_info_exist=2131165219;
        public static final int umeng_common_action_pause=2131165220;
        public static final int umeng_common_download_failed=2131165221;
        public static final int umeng_common_download_finish=2131165222;
        public static final int umeng_common_download_notification_prefix=2131165223;
        public static final int umeng_common_icon=2131165245;
        public static final int umeng_common_info_interrupt=2131165224;
        public static final int umeng_common_network_break_alert=2131165225;
        public static final int umeng_common_patch_finish=2131165226;
        public static final int umeng_common_pause_notification_prefix=2131165227;
        public static final int umeng_common_silent_download_finish=2131165228;
        public static final int umeng_common_start_download_notification=2131165229;
        public static final int umeng_common_start_patch_notification=2131165230;
    }
    public static final class layout {
        public static final int tb_munion_aditem=2130903098;
        public static final int umeng_common_download_notification=2130903099;
        public static final int umeng_update_dialog=2130903100;
    }
    public static final class id {
        public static final int ad_image=2131624082;
        public static final int umeng_common_icon_view=2131624083;
        public static final int umeng_common_notification=2131624087;
        public static final int umeng_common_notification_controller=2131624084;
        public static final int umeng_common_progress_bar=2131624090;
        public static final int umeng_common_progress_text=2131624089;
        public static final int umeng_common_rich_notification_cancel=2131624086;
        public static final int umeng_common_rich_notification_continue=2131624085;
        public static final int umeng_common_title=2131624088;
        public static final int umeng_update_content=2131624094;
        public static final int umeng_update_frame=2131624091;
        public static final int umeng_update_id_cancel=2131624097;
        public static final int umeng_update_id_check=2131624095;
        public static final int umeng_update_id_close=2131624093;
        public static final int umeng_update_id_ignore=2131624098;
        public static final int umeng_update_id_ok=2131624096;
        public static final int umeng_update_wifi_indicator=2131624092;
    }
    public static final class drawable {
        public static final int tb_munion_icon=2130837633;
        public static final int tb_munion_item_selector=2130837634;
        public static final int umeng_common_gradient_green=2130837637;
        public static final int umeng_common_gradient_orange=2130837638;
        public static final int umeng_common_gradient_red=2130837639;
        public static final int umeng_update_btn_check_off_focused_holo_light=2130837640;
        public static final int umeng_update_btn_check_off_holo_light=2130837641;
        public static final int umeng_update_btn_check_off_pressed_holo_light=2130837642;
        public static final int umeng_update_btn_check_on_focused_holo_light=2130837643;
        public static final int umeng_update_btn_check_on_holo_light=2130837644;
        public static final int umeng_update_btn_check_on_pressed_holo_light=2130837645;
        public static final int umeng_update_button_cancel_bg_focused=2130837646;
        public static final int umeng_update_button_cancel_bg_normal=2130837647;
        public static final int umeng_update_button_cancel_bg_selector=2130837648;
        public static final int umeng_update_button_cancel_bg_tap=2130837649;
        public static final int umeng_update_button_check_selector=2130837650;
        public static final int umeng_update_button_close_bg_selector=2130837651;
        public static final int umeng_update_button_ok_bg_focused=2130837652;
        public static final int umeng_update_button_ok_bg_normal=2130837653;
        public static final int umeng_update_button_ok_bg_selector=2130837654;
        public static final int umeng_update_button_ok_bg_tap=2130837655;
        public static final int umeng_update_close_bg_normal=2130837656;
        public static final int umeng_update_close_bg_tap=2130837657;
        public static final int umeng_update_dialog_bg=2130837658;
        public static final int umeng_update_title_bg=2130837659;
        public static final int umeng_update_wifi_disable=2130837660;
    }
    public static final class color {
        public static final int tb_munion_item_force=2131558473;
    }
}
