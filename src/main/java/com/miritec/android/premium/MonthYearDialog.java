/*
 * Alert dialog for picking a month and a year, each from a spinner, and handing both to a
 * MonthYearListener as strings. The constructor inflates the layout, fills the month spinner from
 * the months_array resource and the year spinner with ten years from the current one, and wires
 * Done and Cancel buttons. Only Done calls the listener; Cancel just dismisses.
 */
package com.miritec.android.premium;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belroria.android.c.R;

import java.util.Calendar;

public class MonthYearDialog extends AlertDialog
{
   private MonthYearListener listener;
   
   public MonthYearDialog(Context context, MonthYearListener listener)
   {
      super(context);
      
      this.listener = listener;
      LayoutInflater inflater;
      
      inflater = getLayoutInflater();
      // Inflated with no parent because setView attaches the view to the dialog.
      View v = inflater.inflate(R.layout.month_year_dialog, null);
      setView(v);
      
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
      context, R.array.months_array, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      final Spinner monthSpin = (Spinner)v.findViewById(R.id.month_spin);
      monthSpin.setAdapter(adapter);
      
      ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item);
      adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      // Ten entries: the current calendar year through that year plus nine.
      for (int i=year; i<year + 10; i++)
      {
         adapter2.add(Integer.valueOf(i));
      }
      final Spinner yearSpin = (Spinner)v.findViewById(R.id.year_spin);
      yearSpin.setAdapter(adapter2);
      
      setTitle(R.string.expiration);
      setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.done), 
            new DialogInterface.OnClickListener() 
      {
            public void onClick(DialogInterface dialog, int which) 
            {
               // The month is the spinner item's text from the resource array, not a number, and
               // the year is the Integer turned to text; the listener must be non-null, as it is
               // called without a check.
               MonthYearDialog.this.listener.onMonthYearChanged(monthSpin.getSelectedItem().toString(), yearSpin.getSelectedItem().toString());
               if (MonthYearDialog.this.isShowing())
                  MonthYearDialog.this.dismiss();               
            }
      });
      
      setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.btn_cancel), 
            new DialogInterface.OnClickListener() 
      {
            public void onClick(DialogInterface dialog, int which) 
            {
               MonthYearDialog.this.dismiss();
            }
      });
 
   }

   /**
    * Adds nothing to AlertDialog's own setup; all views and buttons are set in the constructor.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);     
   }
   
   /**
    * Receives the month text and the year text chosen when Done is pressed.
    */
   public interface MonthYearListener
   {
      public void onMonthYearChanged(String m, String y);
   }
}
