/*
 * Decides, from the first visible row, whether to jump to the top or to keep the user's place and
 * announce the additions. It writes restoredPosition on the activity, which
 * NotificationItemAnimator reads to scroll once the added rows have animated in.
 */
package com.miritec.android.ui.notification_center;

/**
 * After new notifications came in above the ones shown: at the top, the list shows them; further
 * down, the banner tells how many came and the position is kept.
 */
class NewNotificationsRunnable implements Runnable {
    private final NotificationCenterActivity activity;
    private final int added;
    private final int oldCount;

    NewNotificationsRunnable(NotificationCenterActivity activity, int added, int oldCount) {
        this.activity = activity;
        this.added = added;
        this.oldCount = oldCount;
    }

    @Override
    public void run() {
        int first = activity.layoutManager.findFirstVisibleItemPosition();
        // first is -1 when no row is visible, so an empty list jumps to the top, as does a list
        // that had no rows before.
        if (oldCount == 0 || first <= 0) {
            activity.layoutManager.scrollToPosition(0);
        } else {
            // The added rows push the old ones down by added; for example, first 3 with added 2
            // gives 5, which keeps the same rows the user was looking at.
            activity.restoredPosition = first + added;
            activity.showNewNotificationsBanner(added);
        }
    }
}
