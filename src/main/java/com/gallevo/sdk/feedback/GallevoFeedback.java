package com.gallevo.sdk.feedback;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.f.DriveCategoryRunnable;
import com.gallevo.sdk.f.EventOccurrenceRunnable;

/**
 * Sends feedback about recorded drives.
 */
public final class GallevoFeedback {

  /**
   * Categories a caller may report for a drive through addDriveCategory.
   */
  public enum DriveCategory {
    CAR,
    CAR_DRIVER,
    CAR_PASSENGER,
    TRAIN,
    BUS,
    BICYCLE,
    FOOT,
    MOTORCYCLE,
    TRANSIT,
    INVALID,
    NOT_CAR,
    OTHER
  }

  /**
   * Only static entry points; this class is never instantiated.
   */
  private GallevoFeedback() {
    // prevent instantiation
  }

  /**
   * Provides feedback about the category of a drive. Ignored if the SDK is not initialized.
   *
   * @param driveId       The Gallevo driveId for the trip.
   * @param driveCategory Category of the drive.
   */
  public static void addDriveCategory(String driveId, DriveCategory driveCategory) {
    // Without an initialized SDK the feedback is dropped silently, and the caller gets no error.
    GallevoCore accountCreationPresenter = GallevoCore.getInstance();
    if (accountCreationPresenter != null && accountCreationPresenter.isSetup()) {
      // The work is posted rather than run here, so it completes after this method returns.
      GallevoCore.post(
          new DriveCategoryRunnable(accountCreationPresenter, driveId, driveCategory));
    }
  }

  /**
   * Adds feedback for an event that occurred during a drive. Ignored if the SDK is not
   * initialized.
   *
   * @param driveId     Drive id.
   * @param timestampUs Timestamp of the instant when event occurred.
   * @param eventType   {@link GallevoEventType} of the event occurred.
   * @param isInjury    Whether the user was injured in the event.
   */
  public static void addEventOccurrence(String driveId, long timestampUs,
      GallevoEventType eventType, boolean isInjury) {
    GallevoCore accountCreationPresenter = GallevoCore.getInstance();
    // Same rule as addDriveCategory: the event is dropped unless the SDK exists and is
    // initialized.
    if (accountCreationPresenter != null && accountCreationPresenter.isSetup()) {
      GallevoCore.post(
          new EventOccurrenceRunnable(accountCreationPresenter, driveId, timestampUs, isInjury,
              eventType));
    }
  }
}
