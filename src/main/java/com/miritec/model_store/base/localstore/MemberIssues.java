/*
 * Constructor arguments follow field order through @AllArgsConstructor. The four strings sit
 * together, so swapping two of them at a call site still compiles. Type has only UNKNOWN.
 */
package com.miritec.model_store.base.localstore;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What keeps a member from being located, with the texts that explain it.
 */
@Getter
@AllArgsConstructor
public class MemberIssues {
    public enum Type {
        UNKNOWN
    }

    private final boolean disconnected;
    private final String status;
    private final String title;
    private final String dialog;
    private final String action;
    private final boolean troubleshooting;
    private final Type type;
}
