/*
 * Cannot be instantiated and has no members, so it only reserves the name.
 */
package com.miritec.android.ui.advisor;

/**
 * The activation screen keeps a slot for an activation's work; the service is activated by phone
 * (ConnectClickListener) or through the order form (SignupClickListener), so none runs in it.
 */
final class ActivationTask {

    private ActivationTask() {
    }
}
