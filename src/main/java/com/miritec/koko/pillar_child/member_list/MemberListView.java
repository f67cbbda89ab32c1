/*
 * Member-list screen view: a FrameLayout that binds its button with ButterKnife when attached to a
 * window, hands itself to the presenter, and lets the presenter drive navigation through
 * handleScreenEvent. The presenter must be set with setPresenter before the view is attached,
 * because onAttachedToWindow and the click handler call it directly.
 */
package com.miritec.koko.pillar_child.member_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.miritec.koko.R;
import com.miritec.koko.base_ui.ContextUtils;
import com.miritec.koko.mvp.MvpView;
import com.miritec.koko.mvp.ScreenEvent;
import com.miritec.koko.navigation.RouterFinder;
import com.miritec.koko.navigation.ScreenEventImpl;

public class MemberListView extends FrameLayout implements MvpView {
    private LoginUtils presenter;
    @BindView(R.id.member_button)
    Button goToMemberButton;

    public MemberListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresenter(LoginUtils presenter) {
        this.presenter = presenter;
    }

    /**
     * The generated binding wires this method to clicks on member_button through a debounced
     * listener.
     */
    @OnClick
    public void memberButtonClick() {
        presenter.onMemberButtonClicked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ButterKnife.bind(this);
        // Binding happens first, so the button field is set before the presenter takes the view;
        // detaching drops the view again.
        this.presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.presenter.dropView(this);
    }

    @Override
    public void attachView(MvpView mvpView) {
    }

    @Override
    public void detachView() {
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public Context getViewContext() {
        return ContextUtils.getViewContext(getContext());
    }

    @Override
    public void handleScreenEvent(ScreenEvent screenEvent) {
        // The event must be a ScreenEventImpl; its controller is pushed on the nearest router with
        // auto transitions both ways, and nothing happens when no router is found.
        Router router = RouterFinder.findRouter(this);
        if (router != null) {
            router.pushController(RouterTransaction.with(((ScreenEventImpl) screenEvent).getController())
                    .pushChangeHandler(new com.bluelinelabs.conductor.changehandler.AutoTransitionChangeHandler())
                    .popChangeHandler(new com.bluelinelabs.conductor.changehandler.AutoTransitionChangeHandler()));
        }
    }
}
