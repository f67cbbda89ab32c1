package com.miritec.utils360;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws with the given Typeface object instead of one looked up by family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan
{
  private final Typeface typeface;

  public CustomTypefaceSpan(String family, Typeface typeface)
  {
    super(family);
    this.typeface = typeface;
  }

  private static void applyTypefaceStyle(Paint paint, Typeface typeface)
  {
    Typeface oldTypeface = paint.getTypeface();
    int oldStyle;
    // A paint with no typeface counts as style 0, so nothing is faked.
    if (oldTypeface == null)
      oldStyle = 0;
    else
      oldStyle = oldTypeface.getStyle();
    // Fake the style bits the old typeface had but the new one lacks
    int missingStyle = oldStyle & (0xFFFFFFFF ^ typeface.getStyle());
    // Bit 1 is Typeface.BOLD and bit 2 ITALIC. For example, old style 3 with new style 2 gives
    // missingStyle = 1, so only bold is faked.
    if ((missingStyle & Typeface.BOLD) != 0)
      paint.setFakeBoldText(true);
    if ((missingStyle & Typeface.ITALIC) != 0)
      paint.setTextSkewX(-0.25F);
    paint.setTypeface(typeface);
  }

  @Override
  public void updateDrawState(TextPaint textPaint)
  {
    applyTypefaceStyle(textPaint, this.typeface);
  }

  @Override
  public void updateMeasureState(TextPaint textPaint)
  {
    applyTypefaceStyle(textPaint, this.typeface);
  }
}
