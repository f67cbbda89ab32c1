package com.belroria.android.c.service;

import com.miritec.android.safetymap.service.SafetyMapService;

/**
 * Adds nothing of its own; all behavior comes from SafetyMapService.
 */
public class Life360Service extends SafetyMapService {
}
