/*
 * Reads timezone entries from the app's XML resource into a list. It can do this on the calling
 * thread, or on a new background thread whose result is handed back on the activity's UI thread.
 * The parser walks element events and pairs each string element's name attribute, used as the
 * timezone id, with its text, used as the display name.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import ru.umka.umkaapp.R;

public class TimezoneLoader {

    /**
     * Receives the loaded list; loadTimezonesAsync calls it on the UI thread.
     */
    public interface OnFinishListener {
        public void onFinish(List<TimezoneEntry> timezones);
    }

    /**
     * Returns whatever was collected before an interruption or an exception, so a failed parse
     * yields a partial or empty list rather than throwing.
     */
    public static List<TimezoneEntry> loadTimezones(Context context)
    {
        List<TimezoneEntry> timezones = new ArrayList<TimezoneEntry>();
        XmlResourceParser parser = null;

        try
        {
            parser = context.getResources().getXml(R.xml.tzdata);

            // id and name carry state across events between a string element's start tag and its
            // end tag.
            String id = null;
            String name = null;

            while (XmlPullParser.END_DOCUMENT != parser.getEventType())
            {
                // Checked once per event so that a background load can be cut short.
                if (Thread.currentThread().isInterrupted())
                    break;

                switch(parser.getEventType())
                {
                    case XmlPullParser.START_TAG:
                        if ("string".equals(parser.getName()))
                            for (int i = 0; i < parser.getAttributeCount(); ++i)
                                if ("name".equals(parser.getAttributeName(i)))
                                {
                                    id = parser.getAttributeValue(i);
                                    break;
                                }
                        break;
                    // Any text event overwrites name, so the last text seen before a closing
                    // string tag becomes the display name.
                    case XmlPullParser.TEXT:
                        name = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("string".equals(parser.getName()))
                            if (id != null && name != null)
                            {
                                TimeZone tz = TimeZone.getTimeZone(id);

                                if (tz != null)
                                {
                                    // The description is always left empty here.
                                    timezones.add(new TimezoneEntry(name, id, ""));
                                }

                                // Both values are reset only after a complete pair has been
                                // emitted.
                                id = null;
                                name = null;
                            }
                        break;
                    default: break;
                }

                parser.next();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (parser != null)
                parser.close();
        }

        return timezones;
    }

    public static void loadTimezonesAsync(final Activity activity, final OnFinishListener listener)
    {
        new Thread(new Runnable() {
            public void run() {
                final List<TimezoneEntry> timezones = loadTimezones(activity);

                // An interrupted loader thread drops its result instead of calling the listener.
                if (Thread.currentThread().isInterrupted())
                    return;

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        listener.onFinish(timezones);
                    }});
            }
        }).start();
    }
}
