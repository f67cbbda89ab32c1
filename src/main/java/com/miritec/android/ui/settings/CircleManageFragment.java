/*
 * Shows one circle's members and lets the user leave the circle, remove members, rename the circle
 * or toggle members' admin flag, depending on the mode and on whether the user is an admin. start
 * and startForEdit put the circle id and mode flags into the fragment arguments, and onCreate
 * reads them. onResume looks up the circle and the user's own member entry before setupUI builds
 * the list. setupUI also derives mIsAdmin, which the adapter, the options menu and ToggleAdminTask
 * all read. Renames and admin changes run on one-shot tasks that replace themselves when done;
 * removals go through a shared dialog whose callback reports the removed member.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.CheckInLauncher;
import com.miritec.android.shared.views.CircleIconView;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CircleManageFragment extends Life360Fragment {
    private static final String LOG_TAG = "CircleManageFragment";
    private static final String EXTRA_IS_EDIT_MODE = "EXTRA_IS_EDIT_MODE";
    private static final String EXTRA_IS_LAST_CIRCLE = "EXTRA_IS_LAST_CIRCLE";

    /**
     * mCurCircle and mCurMember are looked up again in every onResume. mUserList is rebuilt by
     * setupUI, with the user's own entry first.
     */
    String mCircleId;
    Circle mCurCircle;
    FamilyMember mCurMember;
    boolean mIsAdmin = false;
    boolean mEditCircleMode = false;
    boolean mIsLastCircle = false;
    ListView mUserListView;
    List<FamilyMember> mUserList;
    List<String> mUserNames = new ArrayList<String>();
    /**
     * Each task instance can execute only once, so these fields always hold a fresh one: created
     * in onCreate and replaced in each onComplete.
     */
    ToggleAdminTask mToggleAdminTask;
    ChangeCircleNameTask mChangeNameTask;

    /**
     * isLastCircle is stored under EXTRA_IS_LAST_CIRCLE. No edit flag is set, so the fragment
     * opens in manage mode.
     */
    public static void start(Context context, String circleId, boolean isLastCircle) {
        Bundle extras = new Bundle();
        extras.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        extras.putBoolean(EXTRA_IS_LAST_CIRCLE, isLastCircle);
        start(context, CircleManageFragment.class, extras);
    }

    /**
     * Opens the same fragment with EXTRA_IS_EDIT_MODE set, which switches setupUI to the
     * rename-and-remove layout.
     */
    public static void startForEdit(Context context, String circleId) {
        Bundle extras = new Bundle();
        extras.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        extras.putBoolean(EXTRA_IS_EDIT_MODE, true);
        start(context, CircleManageFragment.class, extras);
    }

    class ChangeCircleNameTask extends DepreciatedProgressAsyncTask<Void, Void, Exception> {
        String mNewCircleName = "";
        public ChangeCircleNameTask(Context context) {
            super(context, getString(R.string.circle_saving));
        }
        @Override
        protected Exception doInBackground(Void... arg0) {
            // The name is set on the shared circle before saving. sendCircleUpdate is reached only
            // when save does not throw.
            mCurCircle.setName(mNewCircleName);
            try {
                mCurCircle.save(mActivity);
                UpdateService.sendCircleUpdate(mActivity, mCurCircle);
            } catch (ApiException e) {
                return e;
            }
            return null;
        }
        
        @Override
        protected void onComplete(Exception result) {
            // Replaces itself with a new task so the next rename can run, because AsyncTask
            // refuses a second execute on the same instance.
            mChangeNameTask = new ChangeCircleNameTask(mActivity);
            if (result != null) {
                Toast.makeText(mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
        public void startTask(String circleName) {
            // Calls made while the task is running or finished are ignored, and so are empty
            // names. Example: a name of only spaces arrives empty after the trim in the dialog, so
            // nothing starts.
            if (getStatus() == AsyncTask.Status.PENDING && !TextUtils.isEmpty(circleName)) {
                mNewCircleName = circleName;
                execute();
            }
        }
    }

    class ToggleAdminTask extends DepreciatedProgressAsyncTask<Void, Void, Exception> {
        FamilyMember mUserToToggle;

        public ToggleAdminTask(Context context) {
            super(context);
        }

        @Override
        protected Exception doInBackground(Void... arg0) {
            // Does nothing unless the current user is an admin. Otherwise the target's admin flag
            // is set to the inverse of its current value.
            if (mIsAdmin) {
                try {
                    boolean isAdmin = !mUserToToggle.isAdmin();
                    mCurCircle.setAdminMember(mActivity, mUserToToggle.getId(), isAdmin);
                    UpdateService.sendCircleUpdate(mActivity, mCurCircle);
                } catch (ApiException e) {
                    return e;
                }
            }

            return null;
        }

        @Override
        protected void onComplete(Exception result) {
            mToggleAdminTask = new ToggleAdminTask(mActivity);
            if (result != null) {
                Toast.makeText(mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        public void startToggleAdminTask(FamilyMember userToToggle) {
            // A tap while a toggle is still in flight is dropped rather than queued.
            if (getStatus() == AsyncTask.Status.PENDING) {
                mUserToToggle = userToToggle;
                execute();
            }
        }
    }

    /**
     * Lists mUserList as member rows. Each row's trash icon and checkbox carry their member in the
     * view tag, so one pair of listeners serves every row.
     */
    class CirclesAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                v = inflater.inflate(R.layout.circle_manage_user_row, parent, false);
            }

            FamilyMember familyMember = mUserList.get(position);
            TextView tv = (TextView) v.findViewById(R.id.cmu_userName);
            // The current user's row shows the "me" string instead of a first name.
            tv.setText(familyMember.getId().equals(mCurMember.getId())
                    ? getString(R.string.me) : familyMember.firstName);
            ImageView trashCan = (ImageView) v.findViewById(R.id.cmu_trashCanIcon);
            trashCan.setOnClickListener(trashListener);
            trashCan.setTag(familyMember);

            TextView adminLabel = (TextView) v.findViewById(R.id.cmu_adminLabel);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.cmu_checkBox);
            checkBox.setTag(familyMember);
            checkBox.setOnClickListener(adminListener);

            // In edit mode only the trash icon is shown. A non-admin sees the admin label only on
            // admin members, and an admin sees the label and a checkbox on every row.
            if (mEditCircleMode) {
                trashCan.setVisibility(View.VISIBLE);
                adminLabel.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            } else if (!mIsAdmin) {
                adminLabel.setVisibility(familyMember.isAdmin ? View.VISIBLE : View.GONE);
                checkBox.setVisibility(View.GONE);
            } else {
                adminLabel.setVisibility(View.VISIBLE);
                checkBox.setChecked(familyMember.isAdmin);
                // The admin's own checkbox is disabled, so an admin cannot toggle their own flag
                // from this list.
                checkBox.setEnabled(!familyMember.getId().equals(mCurMember.getId()));
            }
            return v;
        }

        private View.OnClickListener trashListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyMember familyMember = (FamilyMember) v.getTag();
                showDoYouWantDialog(familyMember);
            }
        };

        private View.OnClickListener adminListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FamilyMember familyMember = (FamilyMember) arg0.getTag();
                mToggleAdminTask.startToggleAdminTask(familyMember);
            }
        };
    }

    private BackgroundTask.BackgroundTaskCallback<FamilyMember> mRemoveFromCircleListener = new BackgroundTask.BackgroundTaskCallback<FamilyMember>() {
        @Override
        public void onBackgroundTaskResult(FamilyMember result) {
            // A null result shows a generic error. When the removed member is the current user,
            // they have left, so the screen closes. Removing anyone else only records an analytics
            // event.
            if(result == null) {
                Toast.makeText(mActivity, R.string.plus_generic_error, Toast.LENGTH_LONG).show();
            } else if (result.getId().equals(mCurMember.getId())) {
                Analytics.trackEvent("settings-circle-pick-leave-done");
                finish();
            } else {
                Analytics.trackEvent("settings-circle-pick-edit-deletefm");
            }
        }
        @Override
        public void onBackgroundTaskError(Exception ex) {
            Toast.makeText(mActivity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        @Override
        public void onBackgroundTaskCancelled() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mToggleAdminTask = new ToggleAdminTask(mActivity);
        mChangeNameTask = new ChangeCircleNameTask(mActivity);

        Bundle extras = getArguments();
        // Without a circle id there is nothing to show, so the fragment finishes immediately.
        if (extras != null && extras.containsKey(".CustomIntent.EXTRA_CIRCLE_ID")) {
            mEditCircleMode = extras.getBoolean(EXTRA_IS_EDIT_MODE, false);
            mCircleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
            mIsLastCircle = extras.getBoolean(EXTRA_IS_LAST_CIRCLE, false);
        } else {
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.circle_manage, container, false);
        mUserListView = (ListView) view.findViewById(R.id.cl_family_listview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        int titleRes = mEditCircleMode ? R.string.edit_circle : R.string.circle_details;
        mActivity.getSupportActionBar().setTitle(getString(titleRes));

        // If the circle is gone, or the user is no longer one of its members (for example after
        // leaving), the screen closes instead of building the list.
        mCurCircle = getCirclesManager().getCircle(mCircleId);
        if (mCurCircle == null) {
            finish();
        } else {
            mCurMember = mCurCircle.getFamilyMember(getUserManager().getUserId());
            if (mCurMember == null) {
                finish();
            } else {
                setupUI();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackEvent(mEditCircleMode ? "settings-circle-pick-edit" : "settings-circle-pick");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit menu appears only for admins in manage mode. mIsAdmin is set by setupUI, which
        // then calls supportInvalidateOptionsMenu so that this method runs again with the right
        // value.
        if (mIsAdmin && !mEditCircleMode) {
            inflater.inflate(R.menu.edit_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.mpa_edit && mIsAdmin && !mEditCircleMode) {
            handled = true;
            // Editing opens a second instance of this fragment in edit mode rather than switching
            // this one.
            CircleManageFragment.startForEdit(mActivity, mCircleId);
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] {
            ".CustomIntent.ACTION_CIRCLE_UPDATED"
        };
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Only updates for this fragment's circle trigger a rebuild; the broadcast circle is
        // matched by id against mCircleId.
        if (intent.getAction().endsWith(".CustomIntent.ACTION_CIRCLE_UPDATED")) {
            Circle circle = (Circle) intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
            if (circle.getId().equals(mCircleId))
                setupUI();
        }
    }

    private void setupUI() {
        if (mCurMember == null) {
            finish();
            return;
        }

        // Copies the member list, so removing and reinserting the user's own entry below leaves
        // the circle's own list untouched.
        mUserList = new ArrayList<FamilyMember>(mCurCircle.getFamilyMembers());
        if (mUserList == null)
            mUserList = new ArrayList<FamilyMember>();

        // Remove local user from list
        FamilyMember curMember = null;
        // Walks backwards so that a removal does not shift entries still to be visited. The
        // matched entry also decides mIsAdmin.
        for (int i = mUserList.size() - 1; i >= 0; i--) {
            if (mUserList.get(i).getId().compareTo(mCurMember.getId()) == 0) {
                curMember = mUserList.remove(i);
                mIsAdmin = curMember.isAdmin();
            }
        }

        // If the user's own entry is not among the members, the screen closes instead of showing a
        // list without a "me" row.
        if (curMember == null) {
            finish();
            return;
        }

        // Add the local user back to list at top; the adapter shows it with the "me" label
        mUserList.add(0, curMember);

        View view = getView();
        if (mEditCircleMode)
            setupEditUI(view);
        else
            setupManageUI(view);

        // The adapter is created after mIsAdmin and the mode are settled, since getView reads
        // both.
        mUserListView.setAdapter(new CirclesAdapter());

        CircleIconView civ = (CircleIconView)getView().findViewById(R.id.cl_circleAvatar);
        civ.setCircle(mCurCircle);

        mActivity.supportInvalidateOptionsMenu();
    }

    private void setupEditUI(View view) {
        view.findViewById(R.id.cl_family_name).setVisibility(View.GONE);
        // In edit mode the name label is swapped for an edit field, and tapping it opens the
        // rename dialog only for admins.
        EditText nameEdit = (EditText) view.findViewById(R.id.cl_editCircleName);
        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setText(mCurCircle.getName());
        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAdmin)
                    showEditCircleNameDialog();
            }
        });
        view.findViewById(R.id.cl_label).setVisibility(View.GONE);
        // Leaving is hidden in edit mode; there, members are removed through the trash icons on
        // their rows.
        view.findViewById(R.id.cl_leave_this_circle_button).setVisibility(View.GONE);
    }

    private void setupManageUI(View view) {
        ((TextView) view.findViewById(R.id.cl_family_name)).setText(mCurCircle.getName());

        Button leaveCircle = (Button) view.findViewById(R.id.cl_leave_this_circle_button);
        leaveCircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving reuses the remove-member dialog with the user's own entry, so the
                // callback sees the user's id and finishes the screen.
                showDoYouWantDialog(mCurMember);
            }
        });
    }

    final void showDoYouWantDialog(final FamilyMember familyMember) {
        // The dialog reports its outcome to mRemoveFromCircleListener.
        CheckInLauncher.showRemoveMemberDialog(mActivity, mCurCircle, familyMember, mRemoveFromCircleListener);
    }

    final void showEditCircleNameDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.alert_input_content, null);
        final EditText editText = (EditText) contentView.findViewById(R.id.edit);
        editText.setText(mCurCircle.getName());
        dialog.setView(contentView);
        dialog.setTitle(R.string.circles_name_title);

        dialog.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the trimmed text to the shared rename task, which ignores it if it is
                // empty or if a rename has already started.
                mChangeNameTask.startTask(editText.getText().toString().trim());
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog ad = dialog.show();

        // make the keyboard pop up
        editText.post(new Runnable() {
            public void run() {
                // Runs from a posted Runnable so that the keyboard request comes after the
                // just-shown dialog has laid out the field.
                InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    // Done only dismisses the dialog; a rename starts only from the positive
                    // button.
                    case EditorInfo.IME_ACTION_DONE:
                        ad.dismiss();
                        handled = true;
                        break;
                }

                return handled;
            }
        });
    }
}
