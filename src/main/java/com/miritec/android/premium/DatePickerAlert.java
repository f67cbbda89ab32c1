/*
 * Activity that shows a date picker over a translucent window and returns the picked year and
 * month to its caller. It sets RESULT_CANCELED first so that leaving by back or by the cancel
 * button reports a cancel; OK sets RESULT_FIRST_USER with exp_year and exp_month as string extras
 * and finishes.
 */
package com.miritec.android.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

/**
 * A simple activity containing a DatePicker. Intended to use for selecting an
 * expiration year and month.
 */
public class DatePickerAlert extends NewBaseFragmentActivity
{
   @Override
   public int getLayout()
   {
      return R.layout.select_date_alert;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      getWindow().setBackgroundDrawableResource(R.drawable.translucent);
      setResult(RESULT_CANCELED);
      initUI();
   }

   private void initUI()
   {
      View.OnClickListener okListener = new View.OnClickListener()
      {
         
         @Override
         public void onClick(View v)
         {
            // The picker is looked up on each click, after the layout from getLayout is in place.
            DatePicker datePicker = (DatePicker)findViewById(R.id.date);
            
            Intent intent = new Intent();
            intent.putExtra("exp_year", String.valueOf(datePicker.getYear()));
            // DatePicker months count from zero, so picking March sends "2"; a receiver reading it
            // as a calendar month adds one.
            intent.putExtra("exp_month", String.valueOf(datePicker.getMonth()));
            setResult(RESULT_FIRST_USER, intent);
            finish();
         }
      };
      
      View.OnClickListener cancelListener = new View.OnClickListener()
      {
         
         @Override
         public void onClick(View v)
         {
            setResult(RESULT_CANCELED);
            finish();
         }
      };
      
      findViewById(R.id.cancel_btn).setOnClickListener(cancelListener);
      findViewById(R.id.ok_btn).setOnClickListener(okListener);            
      
   }
}
