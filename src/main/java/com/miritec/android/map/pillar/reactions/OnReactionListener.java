/*
 * Called with true when a reaction was stored, false when removed.
 */
package com.miritec.android.map.pillar.reactions;

/**
 * Hears that a reaction to a member was stored (true) or removed (false).
 */
public interface OnReactionListener {
    void onReaction(boolean isReaction);
}
