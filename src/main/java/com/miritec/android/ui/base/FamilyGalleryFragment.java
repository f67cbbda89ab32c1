/*
 * Abstract base fragment that fills a horizontal container with one GalleryMemberView for each
 * member the subclass supplies. Views whose member id appears in the subclass's selection are
 * marked selected, and any extra views are added after them. invalidateMembers rebuilds the
 * container from scratch on every onResume. Clicks on member views go to the abstract doClick, and
 * clearSelection resets member views without rebuilding.
 */
package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belroria.android.c.R;
import com.miritec.android.data.c;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.d.g;
import com.miritec.android.ui.views.GalleryMemberView;

import java.util.List;

public abstract class FamilyGalleryFragment extends BaseFragment {

    protected LinearLayout mContainer;
    protected g mFamilyPhotoCache;

    /**
     * One listener is shared by all member views. The cast relies on it being attached only to
     * GalleryMemberView instances, which is what invalidateMembers does.
     */
    final View.OnClickListener mFamilyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FamilyGalleryFragment.this.doClick((GalleryMemberView) v);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new cache is made on each attach. mActivity and mCirclesManager are inherited fields,
        // and the cast fails unless the activity is a MainFragmentActivity.
        mFamilyPhotoCache = new g();
        mActivity = (MainFragmentActivity) activity;
        mCirclesManager = c.a(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No parent is given, because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.horizontal_family_gallery, null);
        mContainer = (LinearLayout) v.findViewById(R.id.family_members_photos);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateMembers();
    }

    @Override
    protected void invalidateData(Intent intent) {

    }

    protected void invalidateMembers() {
        // Clearing first means each call shows only the current members and extras, with no views
        // left from earlier calls.
        mContainer.removeAllViews();
        List<FamilyMember> mMembers = this.getMembers();

        if (mMembers != null) {
            List<FamilyMember> selectedMembers = this.getSelectedMembers();
            // Selection matches by getId().equals, so a different FamilyMember instance with the
            // same id still counts. The check is a nested scan: 5 members against 3 selected takes
            // up to 15 comparisons.
            for (FamilyMember mem : mMembers) {
                GalleryMemberView view = buildImageViewForMember(mem);
				/*
				 * Get member 
				 * If is in the selection, set up selected
				 */

                if (selectedMembers != null) {
                    for (FamilyMember selectedMem : selectedMembers) {
                        if (mem.getId().equals(selectedMem.getId())) {
                            view.select();
                            break;
                        }
                    }
                }
                view.setOnClickListener(mFamilyClickListener);
                mContainer.addView(view);
            }
        }

        // getExtraViews is called twice, once for the null check and once for the loop.
        if (this.getExtraViews() != null) {
            List<View> mExtraViews = this.getExtraViews();
            for (View view : mExtraViews) {
                mContainer.addView(view);
            }
        }

        mContainer.invalidate();
    }

    protected GalleryMemberView buildImageViewForMember(FamilyMember member) {
        GalleryMemberView view = new GalleryMemberView(getActivity());
        view.setFamilyMember(member);
        return view;
    }

    protected void clearSelection() {
        // Only GalleryMemberView children are reset, and extra views are skipped by the instanceof
        // check.
        int count = mContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mContainer.getChildAt(i);
            if (view instanceof GalleryMemberView)
                ((GalleryMemberView) view).reset();
        }
    }

    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    protected abstract List<FamilyMember> getSelectedMembers();

    protected abstract List<FamilyMember> getMembers();

    protected abstract List<View> getExtraViews();

    protected abstract void doClick(GalleryMemberView view);

}
