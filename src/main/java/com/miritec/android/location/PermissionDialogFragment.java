/*
 * The permission travels as its enum name in the arguments bundle, so a fragment the system
 * recreates rebuilds its dialog from it in onCreateDialog.
 */
package com.miritec.android.location;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.DialogUtils;

/**
 * Tells the user that a permission they turned down is needed, and opens the app's settings where
 * it can be granted.
 */
public class PermissionDialogFragment extends DialogFragment {
    public enum Permission {
        Storage(R.string.storage_permission, R.string.storage_permission_explanation_message);

        /**
         * String resource ids for the dialog's title and message.
         */
        final int title;
        final int message;

        Permission(int title, int message) {
            this.title = title;
            this.message = message;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // valueOf throws if the stored name matches no constant; Builder always stores a
        // constant's name.
        Permission permission = Permission.valueOf(getArguments().getString("permission"));
        return DialogUtils.createPermissionDialog(getActivity(), permission.title, permission.message);
    }

    public static class Builder {
        private Permission permission;

        public Builder setPermission(Permission permission) {
            this.permission = permission;
            return this;
        }

        public PermissionDialogFragment build() {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            // setPermission must be called before build; a null permission throws here.
            args.putString("permission", permission.name());
            fragment.setArguments(args);
            return fragment;
        }
    }
}
