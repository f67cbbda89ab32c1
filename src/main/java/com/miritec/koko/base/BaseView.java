/*
 * Builds a screen's view from a layout id and ties it to a presenter through window attachment.
 * The constructor inflates and binds, onAttachedToWindow hands this view to the presenter, and
 * onDetachedFromWindow takes it back.
 */
package com.miritec.koko.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.miritec.koko.base_ui.ContextUtils;
import com.miritec.koko.mvp.MvpView;

import butterknife.ButterKnife;

/**
 * A screen's view made from a layout: it inflates the layout and binds its views when made, so
 * that a subclass finds them bound in its constructor, and is known to its presenter while on
 * screen.
 */
public class BaseView extends FrameLayout implements MvpView {
    private final BasePresenter presenter;

    public BaseView(Context context, BasePresenter presenter, int layout) {
        super(context);
        this.presenter = presenter;
        // Inflating into this with attachToRoot true makes the layout's views children of this
        // FrameLayout, so the bind below finds them.
        LayoutInflater.from(context).inflate(layout, this, true);
        ButterKnife.bind(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so a view that is removed and added again is handed to the
        // presenter again.
        presenter.attachView(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // BasePresenter drops the view only if it is still this one, so a newer view attached
        // meanwhile stays.
        presenter.detachView(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Context getViewContext() {
        return ContextUtils.getViewContext(getContext());
    }
}
