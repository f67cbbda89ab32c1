package com.gallevo.sdk.insurance;

import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.thrift.ZDRInsurancePeriod;

/**
 * Static entry points for insurance periods. Each call forwards the period and callback to
 * GallevoCore and adds no checks of its own.
 */
public final class GallevoInsurance {
  private GallevoInsurance() {
    // prevent instantiation
  }

  /**
   * Starts insurance period 1.
   *
   * @param insuranceStatusCallback a callback to be notified when the action is completed
   */
  public static void startPeriod1(final GallevoOperationCallback insuranceStatusCallback) {
    // Period 1 is not tied to a drive, so no driveId is passed.
    GallevoCore.startPeriod(ZDRInsurancePeriod.Period1, insuranceStatusCallback);
  }

  /**
   * Starts a drive in insurance period 2.
   *
   * @param driveId                     ID of the drive
   * @param insuranceStatusCallback     a callback to be notified when the action is completed
   */
  public static void startDriveWithPeriod2(String driveId,
      GallevoOperationCallback insuranceStatusCallback) {
    // Periods 2 and 3 share one call and differ only in the period constant.
    GallevoCore.startDriveWithPeriod(driveId, ZDRInsurancePeriod.Period2,
        insuranceStatusCallback);
  }

  /**
   * Starts a drive in insurance period 3.
   *
   * @param driveId                 ID of the drive
   * @param drivingForOtherCallback a callback to be notified when the action is completed
   */
  public static void startDriveWithPeriod3(String driveId,
      GallevoOperationCallback drivingForOtherCallback) {
    GallevoCore
        .startDriveWithPeriod(driveId, ZDRInsurancePeriod.Period3, drivingForOtherCallback);
  }

  /**
   * Stops the current insurance period.
   *
   * @param insuranceStatusCallback                 a callback to be notified when the action is
   * completed
   */
  public static void stopPeriod(final GallevoOperationCallback insuranceStatusCallback) {
    // No period is named here; which one ends is left to GallevoCore.
    GallevoCore.stopPeriod(insuranceStatusCallback);
  }
}
