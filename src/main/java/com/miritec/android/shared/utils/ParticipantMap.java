package com.miritec.android.shared.utils;

import java.util.LinkedHashMap;

/**
 * The members of a message thread by id, kept in the order they were added.
 */
public class ParticipantMap<K, V> extends LinkedHashMap<K, V> {
}
