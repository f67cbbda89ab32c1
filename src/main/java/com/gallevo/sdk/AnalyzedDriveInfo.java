package com.gallevo.sdk;

/**
 * A drive with its analysis: its type and the events found on it.
 */
public class AnalyzedDriveInfo extends DriveInfo {
}
