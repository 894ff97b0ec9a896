/*
 * Records one scene change in a video: when it happened, an optional screenshot file, and a
 * non-negative difference score against the previous image. Each argument constructor chains to
 * the three-argument one, which applies the lower bound on the score.
 */
package com.obmevan.plugins.video.analysis.scene_change.vos;

import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.share.utils.validate.Validate;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;

@Data
@NoArgsConstructor
public class SceneChangeMetadataVO implements Serializable {

  private Duration _timestamp;

  private File _screenshot;

  /**
   * The difference between the current image and the previous one. If {@code 0} then there is no
   * difference.
   */
  private double _differenceFromPreviousImage;

  public SceneChangeMetadataVO(Duration timestamp) {
    // No screenshot, and the difference chains through to 0.0.
    this(timestamp, (File) null);
  }

  public SceneChangeMetadataVO(Duration timestamp, double differenceFromPreviousImage) {
    this(timestamp, null, differenceFromPreviousImage);
  }

  public SceneChangeMetadataVO(Duration timestamp, int differenceFromPreviousImage) {
    // The int widens to double when passed on.
    this(timestamp, null, differenceFromPreviousImage);
  }

  public SceneChangeMetadataVO(Duration timestamp, File screenshot) {
    this(timestamp, screenshot, 0.0);
  }

  public SceneChangeMetadataVO(Duration timestamp, File screenshot, double differenceFromPreviousImage) {
    _timestamp = timestamp;
    _screenshot = screenshot;
    // Negative differences are raised to 0
    _differenceFromPreviousImage = NumericalValidator.returnWithinLowerBound(differenceFromPreviousImage, 0.0);
  }

  public final boolean hasScreenshot(){
    // Wraps the screenshot, which may be null, in a one-element array for Validate.isValid.
    return Validate.isValid(new File[]{_screenshot});
  }

  /**
   * Follows the JavaBeans is-prefix pattern, so introspection sees a boolean property named
   * hasScreenshot.
   */
  public final boolean isHasScreenshot(){
    return hasScreenshot();
  }
}
