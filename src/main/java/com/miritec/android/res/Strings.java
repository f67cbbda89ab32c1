package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The strings of the oldest screens, by the names that R gives them.
 */
public class Strings {
    public static final int add_family = R.string.add_family;
    public static final int add_family_droid_email = R.string.add_family_droid_email;
    public static final int create_account = R.string.create_account;
    public static final int delete_member_confirm = R.string.delete_member_confirm;
    public static final int done_caps = R.string.done_caps;
    public static final int edit_family_member = R.string.edit_family_member;
    public static final int family = R.string.family;
    public static final int forgot_password_sent = R.string.forgot_password_sent;
    public static final int hide_password = R.string.hide_password;
    public static final int invitation_sent = R.string.invitation_sent;
    public static final int invite_enter_email_or_phone = R.string.invite_enter_email_or_phone;
    public static final int invite_enter_name = R.string.invite_enter_name;
    public static final int invite_enter_phone = R.string.invite_enter_phone;
    public static final int invite_family = R.string.invite_family;
    public static final int no_location = R.string.no_location;
    public static final int reg_connect_failed = R.string.reg_connect_failed;
    public static final int reg_create = R.string.reg_create;
    public static final int reg_enter_email = R.string.reg_enter_email;
    public static final int reg_enter_email_or_phone = R.string.reg_enter_email_or_phone;
    public static final int reg_enter_name = R.string.reg_enter_name;
    public static final int reg_enter_password = R.string.reg_enter_password;
    public static final int reg_invite_ask_join = R.string.reg_invite_ask_join;
    public static final int reg_invite_family = R.string.reg_invite_family;
    public static final int reg_invite_featurephone_sent = R.string.reg_invite_featurephone_sent;
    public static final int reg_invite_see_email = R.string.reg_invite_see_email;
    public static final int reg_invite_smartphone_step1 = R.string.reg_invite_smartphone_step1;
    public static final int reg_invite_smartphone_step2 = R.string.reg_invite_smartphone_step2;
    public static final int reg_invite_smartphone_step3 = R.string.reg_invite_smartphone_step3;
    public static final int reg_invite_verify_you = R.string.reg_invite_verify_you;
    public static final int reg_invitefound = R.string.reg_invitefound;
    public static final int reg_invitefound_sent = R.string.reg_invitefound_sent;
    public static final int reg_pickmember = R.string.reg_pickmember;
    public static final int resend_caps = R.string.resend_caps;
    public static final int resend_copy = R.string.resend_copy;
    public static final int resend_invite_title = R.string.resend_invite_title;
    public static final int send_caps = R.string.send_caps;
    public static final int show_password = R.string.show_password;

    protected Strings() {
    }
}
