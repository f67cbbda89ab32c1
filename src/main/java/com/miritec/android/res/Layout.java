package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The layouts of the oldest screens, by the names that R gives them.
 */
public class Layout {
    public static final int add_family = R.layout.add_family;
    public static final int add_family_choose_phone = R.layout.add_family_choose_phone;
    public static final int add_family_invite_sent = R.layout.add_family_invite_sent;
    public static final int add_family_part_of_family = R.layout.add_family_part_of_family;
    public static final int delete_member_row = R.layout.delete_member_row;
    public static final int family_member_preferences = R.layout.family_member_preferences;
    public static final int lifewidget_map = R.layout.lifewidget_map;
    public static final int lifewidget_map_configure = R.layout.lifewidget_map_configure;
    public static final int map_preferences = R.layout.map_preferences;
    public static final int member_edit = R.layout.member_edit;
    public static final int preference_member = R.layout.preference_member;
    public static final int reg_create_account = R.layout.reg_create_account;
    public static final int reg_invitefound = R.layout.reg_invitefound;
    public static final int reg_invitefound_sent = R.layout.reg_invitefound_sent;
    public static final int reg_login = R.layout.reg_login;
    public static final int reg_members_added = R.layout.reg_members_added;
    public static final int reg_pickmember = R.layout.reg_pickmember;
    public static final int reg_pw = R.layout.reg_pw;
    public static final int resend_invite = R.layout.resend_invite;
    public static final int settings_delete_account = R.layout.settings_delete_account;

    protected Layout() {
    }
}
