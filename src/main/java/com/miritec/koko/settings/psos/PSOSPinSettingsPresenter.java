package com.miritec.koko.settings.psos;

import com.miritec.koko.base.BasePresenter;

/**
 * The SOS PIN settings screen's presenter.
 */
public class PSOSPinSettingsPresenter extends BasePresenter<PSOSPinSettingsLayout> {
}
