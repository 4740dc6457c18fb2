/*
 * Static logging helpers that wrap android.util.Log, each gated by the category's isEnabled flag
 * and tagged with its tag. The error, info, warning and wtf calls format their message first. The
 * debug and verbose overloads check the flag but write nothing. toast logs a warning and also
 * shows a long Toast through the application context. Formatting never throws: a bad pattern or
 * bad arguments yield the exception's text as the message.
 */
package com.ey.performance.android.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.ey.performance.android.MainApplication;

import java.util.Locale;

/**
 * Utility class to help with logging
 * 
 */
public final class DpsLog
{
  /**
   * Private constructor blocks instantiation; only the static methods are used.
   */
  private DpsLog()
  {

  }

  public static void d(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    // The flag is still read, but nothing is written at debug level.
    if (category.isEnabled())
    {
      // Debug output is disabled
    }
  }

  public static void d(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      // Debug output is disabled
    }
  }

  public static void e(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.e(category.getTag(), createFormattedString(formatString, objects), throwable);
    }
  }

  public static void e(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.e(category.getTag(), createFormattedString(formatString, objects));
    }
  }

  public static void e(DpsLogCategory category, Throwable throwable)
  {
    if (category.isEnabled())
    {
      // Passes an empty message string, so only the throwable's stack trace carries information.
      Log.e(category.getTag(), "", throwable);
    }
  }

  public static void i(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.i(category.getTag(), createFormattedString(formatString, objects), throwable);
    }
  }

  public static void i(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.i(category.getTag(), createFormattedString(formatString, objects));
    }
  }

  public static void v(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      // Verbose output is disabled
    }
  }

  public static void v(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      // Verbose output is disabled
    }
  }

  public static void w(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.w(category.getTag(), createFormattedString(formatString, objects), throwable);
    }
  }

  public static void w(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.w(category.getTag(), createFormattedString(formatString, objects));
    }
  }

  public static void w(DpsLogCategory category, Throwable throwable)
  {
    if (category.isEnabled())
    {
      // Uses the Log.w overload that takes only a tag and a throwable.
      Log.w(category.getTag(), throwable);
    }
  }

  public static void wtf(DpsLogCategory category, Throwable throwable, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.wtf(category.getTag(), createFormattedString(formatString, objects), throwable);
    }
  }

  public static void wtf(DpsLogCategory category, String formatString, Object... objects)
  {
    if (category.isEnabled())
    {
      Log.wtf(category.getTag(), createFormattedString(formatString, objects));
    }
  }

  /**
   * Displays the message in the log and with a toast.
   */
  public static void toast(DpsLogCategory category, String formatString, Object... objects)
  {

    // Unlike the other methods, toast accepts a null category and then does nothing.
    if (category != null && category.isEnabled())
    {
      String text = null;
      // A null format string skips formatting and leaves text null, so no Toast is shown.
      if (formatString != null)
      {
        text = createFormattedString(formatString, objects);
      }
      Log.w(category.getTag(), text);

      if (text != null)
      {
        Toast.makeText(MainApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
      }
    }

  }

  private static String createFormattedString(String formatString, Object... objects)
  {
    String output;
    try
    {
      // Locale.US keeps number formatting the same on every device; for example, "%.2f" with 1.5
      // gives "1.50" even where the device locale uses a decimal comma.
      output = String.format(Locale.US, formatString, objects);
    }
    catch (Exception e)
    {
      // For example, "%d" with a String argument throws IllegalFormatConversionException, and its
      // toString becomes the logged message instead of the call failing.
      output = e.toString();
    }

    return output;
  }

}
