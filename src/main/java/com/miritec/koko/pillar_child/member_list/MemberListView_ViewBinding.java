/*
 * Generated ButterKnife binding for MemberListView: the constructor finds member_button, stores it
 * as the view's goToMemberButton, and routes its clicks to memberButtonClick; unbind reverses each
 * step.
 */
package com.miritec.koko.pillar_child.member_list;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class MemberListView_ViewBinding<T extends MemberListView> implements Unbinder {
    protected T target;
    private View memberButtonView;

    public MemberListView_ViewBinding(final T target, View view) {
        this.target = target;
        // findRequiredView and castView fail with the given description if the id is missing or is
        // not a Button.
        View findRequiredView = Utils.findRequiredView(view, R.id.member_button, "field 'goToMemberButton' and method 'memberButtonClick'");
        target.goToMemberButton = Utils.castView(findRequiredView, R.id.member_button, "field 'goToMemberButton'", Button.class);
        this.memberButtonView = findRequiredView;
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.memberButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.goToMemberButton = null;

        memberButtonView.setOnClickListener(null);
        memberButtonView = null;

        this.target = null;
    }
}
