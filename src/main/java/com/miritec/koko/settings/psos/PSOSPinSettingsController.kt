/*
 * Controller for the PSOS PIN settings screen, which takes its presenter and router from a builder
 * on the app's Dagger graph. onAttach must run before onCreateView, because the view is handed to
 * the lateinit presenter there. On detach, the PSOS component is cleared from the app component.
 * If the activity or its application is unavailable, an error is logged instead.
 */
package com.miritec.koko.settings.psos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miritec.koko.conductor.KokoController
import com.miritec.koko.dagger.DaggerApp
import com.miritec.kokocore.conductor.BaseActivity
import com.miritec.utils360.error.ErrorLogger

class PSOSPinSettingsController : KokoController() {

    lateinit var presenter: PSOSPinSettingsPresenter
    lateinit var router: PSOSPinSettingsRouter

    override fun onAttach(activity: BaseActivity) {
        val builder = PSOSPinSettingsBuilder(activity.application as DaggerApp)
        presenter = builder.presenter
        router = builder.router
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View  {
        attachBaseActivity(container.context as BaseActivity)
        val view = PSOSPinSettingsLayout(container.context)
        presenter.attachView(view)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        val component = (activity?.application as? DaggerApp)?.appComponent()
        if (component != null) {
            component.clearPsosComponent()
            return
        }
        ErrorLogger.logError("Activity was null!")
    }

}
