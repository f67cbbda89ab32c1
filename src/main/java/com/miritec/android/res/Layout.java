/*
 * Re-exports layout resource ids from R so older screens inflate them through Layout.x. Every
 * field copies the R id of the same name, except premium_checkout_screen, which points to
 * legacy_premium_checkout_screen. Removing or renaming a layout file makes the matching line here
 * fail to compile until it is updated.
 */
package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The layouts of the oldest screens, by the names that R gives them.
 */
public class Layout {
    /**
     * The add_family layouts are the screens of adding a member, from the form to the invite-sent
     * and already-a-member screens.
     */
    public static final int add_family = R.layout.add_family;
    public static final int add_family_choose_phone = R.layout.add_family_choose_phone;
    public static final int add_family_invite_sent = R.layout.add_family_invite_sent;
    public static final int add_family_part_of_family = R.layout.add_family_part_of_family;
    public static final int alert_input = R.layout.alert_input;
    public static final int checkout_success_screen = R.layout.checkout_success_screen;
    /**
     * Each could_not_locate variant is a separate layout file, so each needs its own field.
     */
    public static final int could_not_locate = R.layout.could_not_locate;
    public static final int could_not_locate_app = R.layout.could_not_locate_app;
    public static final int could_not_locate_instant = R.layout.could_not_locate_instant;
    public static final int counting_alert = R.layout.counting_alert;
    public static final int delete_member_row = R.layout.delete_member_row;
    public static final int dialog_header = R.layout.dialog_header;
    public static final int email_form = R.layout.email_form;
    public static final int failed_sent_alert = R.layout.failed_sent_alert;
    public static final int family_member_preferences = R.layout.family_member_preferences;
    public static final int familymember_nottracked_alert = R.layout.familymember_nottracked_alert;
    /**
     * The gps_ layouts cover buying, checking out and the details alert as separate screens.
     */
    public static final int gps_buy_screen = R.layout.gps_buy_screen;
    public static final int gps_checkout_screen = R.layout.gps_checkout_screen;
    public static final int gps_details_alert = R.layout.gps_details_alert;
    public static final int history = R.layout.history;
    public static final int lifewidget_map = R.layout.lifewidget_map;
    public static final int lifewidget_map_configure = R.layout.lifewidget_map_configure;
    public static final int locate_user = R.layout.locate_user;
    public static final int map_preferences = R.layout.map_preferences;
    public static final int member_edit = R.layout.member_edit;
    public static final int member_view = R.layout.member_view;
    public static final int no_updates_left = R.layout.no_updates_left;
    public static final int offender_alert = R.layout.offender_alert;
    public static final int office_alert = R.layout.office_alert;
    public static final int on_demand_location_soon = R.layout.on_demand_location_soon;
    public static final int on_demand_location_try = R.layout.on_demand_location_try;
    /**
     * The other_phone_ layouts are separate steps, each with its own id.
     */
    public static final int other_phone_congratulations = R.layout.other_phone_congratulations;
    public static final int other_phone_requested = R.layout.other_phone_requested;
    public static final int other_phone_supported_carrier = R.layout.other_phone_supported_carrier;
    public static final int other_phone_track = R.layout.other_phone_track;
    public static final int precheckin_alert = R.layout.precheckin_alert;
    public static final int preference_member = R.layout.preference_member;
    public static final int premium_checkout_confirmation_screen = R.layout.premium_checkout_confirmation_screen;
    /** The oldest card checkout: not the newer checkout fragment's layout, of the same name. */
    public static final int premium_checkout_screen = R.layout.legacy_premium_checkout_screen;
    public static final int premium_subscribed = R.layout.premium_subscribed;
    public static final int rate_alert = R.layout.rate_alert;
    /**
     * The reg_ layouts are the registration screens, from creating an account and logging in to
     * picking a member and setting a password.
     */
    public static final int reg_create_account = R.layout.reg_create_account;
    public static final int reg_invitefound = R.layout.reg_invitefound;
    public static final int reg_invitefound_sent = R.layout.reg_invitefound_sent;
    public static final int reg_login = R.layout.reg_login;
    public static final int reg_members_added = R.layout.reg_members_added;
    public static final int reg_pickmember = R.layout.reg_pickmember;
    public static final int reg_pw = R.layout.reg_pw;
    public static final int resend_invite = R.layout.resend_invite;
    public static final int send_invite_alert = R.layout.send_invite_alert;
    public static final int sending_alert = R.layout.sending_alert;
    public static final int settings_delete_account = R.layout.settings_delete_account;
    public static final int success_checkin_alert = R.layout.success_checkin_alert;
    /**
     * The upgrade and advisor layouts are each split into purchase, success and state screens, so
     * each state inflates its own file.
     */
    public static final int upgrade_cc = R.layout.upgrade_cc;
    public static final int upgrade_success = R.layout.upgrade_success;
    public static final int advisor_activation = R.layout.advisor_activation;
    public static final int advisor_buy_screen = R.layout.advisor_buy_screen;
    public static final int advisor_buy_success_screen = R.layout.advisor_buy_success_screen;
    public static final int advisor_screen_feature_list = R.layout.advisor_screen_feature_list;
    public static final int advisor_screen_subscribed = R.layout.advisor_screen_subscribed;
    public static final int advisor_screen_unsubscribed = R.layout.advisor_screen_unsubscribed;
    /**
     * The zone and geofence layouts serve the place screens; the composer row and its header are
     * separate files.
     */
    public static final int add_your_zone = R.layout.add_your_zone;
    public static final int geofence_item_composer = R.layout.geofence_item_composer;
    public static final int geofence_item_composer_header = R.layout.geofence_item_composer_header;
    public static final int place_alerts_settings = R.layout.place_alerts_settings;

    /**
     * Protected, so a subclass may add ids; there is no instance state.
     */
    protected Layout() {
    }
}
