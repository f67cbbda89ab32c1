package com.belroria.android.c.service;

import com.miritec.android.core.services.UpdateService;

/**
 * Adds nothing of its own; all behavior comes from UpdateService.
 */
public class Life360Service extends UpdateService {
}
