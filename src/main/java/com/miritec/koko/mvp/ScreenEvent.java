package com.miritec.koko.mvp;

/**
 * A move to another screen, which the view that leads there carries out.
 */
public interface ScreenEvent {
}
