/*
 * A plain holder with three public final fields set by its constructor. Channel has only EMAIL and
 * PHONE, and type is a free string beside it.
 */
package com.miritec.model_store.base.localstore;

/**
 * One way to reach a member: a value (an address or number) of a type, over a channel.
 */
public class MemberCommunication {
    public enum Channel {
        EMAIL,
        PHONE
    }

    public final String type;
    public final String value;
    public final Channel channel;

    public MemberCommunication(String type, String value, Channel channel) {
        this.type = type;
        this.value = value;
        this.channel = channel;
    }
}
