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

  public CustomTypefaceSpan(String paramString, Typeface paramTypeface)
  {
    super(paramString);
    this.typeface = paramTypeface;
  }

  private static void applyTypefaceStyle(Paint paramPaint, Typeface paramTypeface)
  {
    Typeface localTypeface = paramPaint.getTypeface();
    int i;
    // A paint with no typeface counts as style 0, so nothing is faked.
    if (localTypeface == null)
      i = 0;
    else
      i = localTypeface.getStyle();
    // Fake the style bits the old typeface had but the new one lacks
    int j = i & (0xFFFFFFFF ^ paramTypeface.getStyle());
    // Bit 1 is Typeface.BOLD and bit 2 ITALIC. For example, old style 3 with new style 2 gives j =
    // 1, so only bold is faked.
    if ((j & 0x1) != 0)
      paramPaint.setFakeBoldText(true);
    if ((j & 0x2) != 0)
      paramPaint.setTextSkewX(-0.25F);
    paramPaint.setTypeface(paramTypeface);
  }

  @Override
  public void updateDrawState(TextPaint paramTextPaint)
  {
    applyTypefaceStyle(paramTextPaint, this.typeface);
  }

  @Override
  public void updateMeasureState(TextPaint paramTextPaint)
  {
    applyTypefaceStyle(paramTextPaint, this.typeface);
  }
}
