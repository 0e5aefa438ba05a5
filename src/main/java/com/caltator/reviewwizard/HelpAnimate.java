/*
 * Builds four horizontal slide animations whose distances are fractions of the parent's width.
 * rightToLeft enters from the right (1 to 0), exitLeft leaves to the left (0 to -1), leftToRight
 * enters from the left (-1 to 0) and exitRight leaves to the right (0 to 1). Each one lasts 350
 * ms, speeds up as it goes, and is a new instance on every call.
 */
package com.caltator.reviewwizard;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class HelpAnimate 
{
  public static Animation rightToLeft()
  {
    // A value of 1 is one full parent width: in a 400-pixel-wide parent the view starts 400 pixels
    // to the right and ends at its own position.
    Animation a = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0 
    );
    a.setDuration(350);
    a.setInterpolator(new AccelerateInterpolator());
    return a;
  }

  public static Animation exitLeft()
  {
    Animation a = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, -1, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0 
    );
    a.setDuration(350);
    a.setInterpolator(new AccelerateInterpolator());
    return a;
  }

  public static Animation leftToRight()
  {
    Animation a = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, -1, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0 
    );
    a.setDuration(350);
    a.setInterpolator(new AccelerateInterpolator());
    return a;
  }

  public static Animation exitRight()
  {
    Animation a = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 1, 
        Animation.RELATIVE_TO_PARENT, 0, 
        Animation.RELATIVE_TO_PARENT, 0 
    );
    a.setDuration(350);
    a.setInterpolator(new AccelerateInterpolator());
    return a;
  }
}
