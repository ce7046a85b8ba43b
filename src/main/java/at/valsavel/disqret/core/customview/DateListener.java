/*
 * Callback that passes back a chosen Calendar date together with an accompanying Bundle.
 */
package at.valsavel.disqret.core.customview;

import android.os.Bundle;

import java.util.Calendar;

public interface DateListener {
  
  public void returnDate(final Calendar date, final Bundle value);
}
