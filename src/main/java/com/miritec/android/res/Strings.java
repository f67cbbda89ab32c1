package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The strings of the oldest screens, by the names that R gives them.
 */
public class Strings {
    public static final int add_family = R.string.add_family;
    public static final int add_family_droid_email = R.string.add_family_droid_email;
    public static final int add_member_added_question = R.string.add_member_added_question;
    public static final int add_member_added_statement = R.string.add_member_added_statement;
    public static final int add_member_other_phone_location_information = R.string.add_member_other_phone_location_information;
    public static final int add_member_other_phone_try_locate_now = R.string.add_member_other_phone_try_locate_now;
    public static final int btn_cancel = R.string.btn_cancel;
    public static final int call = R.string.call;
    public static final int call_me = R.string.call_me;
    public static final int call_me_body = R.string.call_me_body;
    public static final int call_me_message = R.string.call_me_message;
    public static final int call_me_subject = R.string.call_me_subject;
    public static final int call_me_title = R.string.call_me_title;
    public static final int checkout_required_address = R.string.checkout_required_address;
    public static final int close_caps = R.string.close_caps;
    public static final int create_account = R.string.create_account;
    public static final int delete_member_confirm = R.string.delete_member_confirm;
    public static final int done_caps = R.string.done_caps;
    public static final int edit_family_member = R.string.edit_family_member;
    public static final int family = R.string.family;
    public static final int forgot_password_sent = R.string.forgot_password_sent;
    public static final int hide_password = R.string.hide_password;
    public static final int history_no_location = R.string.history_no_location;
    public static final int history_not_loaded = R.string.history_not_loaded;
    public static final int history_title = R.string.history_title;
    public static final int invitation_sent = R.string.invitation_sent;
    public static final int invite_enter_email_or_phone = R.string.invite_enter_email_or_phone;
    public static final int invite_enter_name = R.string.invite_enter_name;
    public static final int invite_enter_phone = R.string.invite_enter_phone;
    public static final int invite_family = R.string.invite_family;
    public static final int invite_resent_title = R.string.invite_resent_title;
    public static final int list_caps = R.string.list_caps;
    public static final int live_advisor_title = R.string.live_advisor_title;
    public static final int map_caps = R.string.map_caps;
    public static final int member_view_connection_has_been_lost_line1 = R.string.member_view_connection_has_been_lost_line1;
    public static final int member_view_connection_has_been_lost_line2 = R.string.member_view_connection_has_been_lost_line2;
    public static final int member_view_limited_functionality_device_line1 = R.string.member_view_limited_functionality_device_line1;
    public static final int nice_work_eclamation = R.string.nice_work_eclamation;
    public static final int no_email_client_installed = R.string.no_email_client_installed;
    public static final int no_location = R.string.no_location;
    public static final int no_updates_left_copy4 = R.string.no_updates_left_copy4;
    public static final int no_updates_left_title = R.string.no_updates_left_title;
    public static final int odl_error_app_bullet1 = R.string.odl_error_app_bullet1;
    public static final int odl_error_app_bullet2 = R.string.odl_error_app_bullet2;
    public static final int odl_error_app_bullet3 = R.string.odl_error_app_bullet3;
    public static final int odl_error_app_text = R.string.odl_error_app_text;
    public static final int odl_error_instant_bullet1 = R.string.odl_error_instant_bullet1;
    public static final int odl_error_instant_bullet2 = R.string.odl_error_instant_bullet2;
    public static final int odl_error_instant_bullet3 = R.string.odl_error_instant_bullet3;
    public static final int odl_error_instant_text = R.string.odl_error_instant_text;
    public static final int on_demand_location_soon = R.string.on_demand_location_soon;
    public static final int on_demand_location_soon_link = R.string.on_demand_location_soon_link;
    public static final int order_by_phone_message = R.string.order_by_phone_message;
    public static final int order_by_phone_title = R.string.order_by_phone_title;
    public static final int person_being_tracked = R.string.person_being_tracked;
    public static final int premium_checkout_confirmation_copy = R.string.premium_checkout_confirmation_copy;
    public static final int premium_checkout_confirmation_title = R.string.premium_checkout_confirmation_title;
    /** The oldest checkout's disclaimer, which holds the terms-of-service link: not the newer checkout's, of the same name. */
    public static final int premium_checkout_disclaimer = R.string.legacy_premium_checkout_disclaimer;
    public static final int premium_checkout_go_to_premium = R.string.premium_checkout_go_to_premium;
    public static final int premium_checkout_required_name = R.string.premium_checkout_required_name;
    public static final int premium_checkout_required_valid_card_number = R.string.premium_checkout_required_valid_card_number;
    public static final int premium_checkout_required_valid_expiration_date = R.string.premium_checkout_required_valid_expiration_date;
    public static final int premium_checkout_title = R.string.premium_checkout_title;
    public static final int premium_support_email = R.string.premium_support_email;
    public static final int premium_title = R.string.premium_title;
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
    public static final int sales_phone_number = R.string.sales_phone_number;
    public static final int send_caps = R.string.send_caps;
    public static final int sending_checkin_title = R.string.sending_checkin_title;
    public static final int sending_mail = R.string.sending_mail;
    public static final int sending_order = R.string.sending_order;
    public static final int sending_panic_title = R.string.sending_panic_title;
    public static final int show_password = R.string.show_password;
    public static final int stolen_phone_reported = R.string.stolen_phone_reported;
    public static final int success_checkin_label = R.string.success_checkin_label;
    public static final int success_panic_title = R.string.success_panic_title;
    public static final int support_phone_number = R.string.support_phone_number;
    public static final int terms_of_service = R.string.terms_of_service;
    public static final int today = R.string.today;
    public static final int try_on_demand_location = R.string.try_on_demand_location;
    public static final int your_checkin_is_complete = R.string.your_checkin_is_complete;
    public static final int your_phone_number = R.string.your_phone_number;
    public static final int advisor_247_live_advisor = R.string.advisor_247_live_advisor;
    public static final int advisor_order_incomplete = R.string.advisor_order_incomplete;
    public static final int advisor_screen_title = R.string.advisor_screen_title;

    protected Strings() {
    }
}
