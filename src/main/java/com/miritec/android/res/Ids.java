package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The view ids of the oldest screens, by the names that R gives them.
 */
public class Ids {
    public static final int arrow_layout = R.id.arrow_layout;
    public static final int btn_add = R.id.btn_add;
    public static final int btn_back = R.id.btn_back;
    public static final int btn_close = R.id.btn_close;
    public static final int btn_connect = R.id.btn_connect;
    public static final int btn_continue = R.id.btn_continue;
    public static final int btn_done = R.id.btn_done;
    public static final int btn_login = R.id.btn_login;
    public static final int btn_refresh = R.id.btn_refresh;
    public static final int btn_save = R.id.btn_save;
    public static final int btn_send = R.id.btn_send;
    public static final int chk_admin = R.id.chk_admin;
    public static final int chk_show_password = R.id.chk_show_password;
    public static final int comm_bar = R.id.comm_bar;
    public static final int edit_email = R.id.edit_email;
    public static final int edit_first_name = R.id.edit_first_name;
    public static final int edit_id = R.id.edit_id;
    public static final int edit_last_name = R.id.edit_last_name;
    public static final int edit_name_first = R.id.edit_name_first;
    public static final int edit_name_last = R.id.edit_name_last;
    public static final int edit_password = R.id.edit_password;
    public static final int edit_phone = R.id.edit_phone;
    public static final int goBackButton = R.id.goBackButton;
    public static final int img_avatar = R.id.img_avatar;
    public static final int img_delete_this_family_member = R.id.img_delete_this_family_member;
    public static final int img_map = R.id.img_map;
    public static final int list_family = R.id.list_family;
    public static final int logo = R.id.logo;
    public static final int memberListTableLayout = R.id.memberListTableLayout;
    public static final int no_smartphone_btn = R.id.no_smartphone_btn;
    public static final int no_smartphone_warning = R.id.no_smartphone_warning;
    public static final int panel_instructions = R.id.panel_instructions;
    public static final int panel_plain = R.id.panel_plain;
    public static final int resend_copy = R.id.resend_copy;
    public static final int send_invitation_btn = R.id.send_invitation_btn;
    public static final int show_hide = R.id.show_hide;
    public static final int signinPager = R.id.signinPager;
    public static final int smartphone_btn = R.id.smartphone_btn;
    public static final int spinner_members = R.id.spinner_members;
    public static final int top_bar_checkable_layout = R.id.top_bar_checkable_layout;
    public static final int top_bar_title = R.id.top_bar_title;
    public static final int txt_add_photo = R.id.txt_add_photo;
    public static final int txt_bullet1 = R.id.txt_bullet1;
    public static final int txt_bullet2 = R.id.txt_bullet2;
    public static final int txt_bullet3 = R.id.txt_bullet3;
    public static final int txt_change_label = R.id.txt_change_label;
    public static final int txt_email = R.id.txt_email;
    public static final int txt_email_label = R.id.txt_email_label;
    public static final int txt_family_member_name = R.id.txt_family_member_name;
    public static final int txt_forgotpasswd = R.id.txt_forgotpasswd;
    public static final int txt_info = R.id.txt_info;
    public static final int txt_link_create = R.id.txt_link_create;
    public static final int txt_link_gomap = R.id.txt_link_gomap;
    public static final int txt_members = R.id.txt_members;
    public static final int txt_message = R.id.txt_message;
    public static final int txt_title = R.id.txt_title;
    public static final int txt_title1 = R.id.txt_title1;
    public static final int txt_title2 = R.id.txt_title2;
    public static final int up_button = R.id.up_button;
    public static final int yesContinueButton = R.id.yesContinueButton;

    protected Ids() {
    }
}
