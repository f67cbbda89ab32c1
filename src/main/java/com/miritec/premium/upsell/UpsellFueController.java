/*
 * Subclasses choose the offer through presentUpsell; the base class only creates the view from its
 * binding.
 */
package com.miritec.premium.upsell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.koko.conductor.KokoController;
import com.miritec.koko.databinding.FueUpsellBinding;

/**
 * The first-use upsell screen: it shows its layout with the offer that presentUpsell fills in.
 */
public abstract class UpsellFueController extends KokoController {

    protected UpsellFueController(Bundle args) {
        super(args);
    }

    public abstract void presentUpsell(UpsellFueView view);

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        FueUpsellBinding binding = FueUpsellBinding.inflate(inflater, container, false);
        UpsellFueView view = binding.getRoot();
        // The binding is set before presentUpsell, so the view it receives already holds its bound
        // children. presentUpsell runs every time the view is created, not once per controller.
        view.setBinding(binding);
        presentUpsell(view);
        return view;
    }
}
