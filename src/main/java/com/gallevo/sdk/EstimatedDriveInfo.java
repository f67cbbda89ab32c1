package com.gallevo.sdk;

/**
 * A drive as known when it ends, before its analysis.
 */
public class EstimatedDriveInfo extends DriveInfo {
}
