/*
 * Groups the reaction type codes; getValue gives the integer for a type, 1 for an acknowledgement.
 */
package com.miritec.android.map.pillar.reactions;

/**
 * The values the reactions table stores.
 */
public final class ReactionsContract {

    /**
     * Never instantiated.
     */
    private ReactionsContract() {
    }

    /** The "type" column: what kind of reaction a row is. */
    public enum ReactionType {
        ACKNOWLEDGEMENT(1);

        private final int value;

        ReactionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
