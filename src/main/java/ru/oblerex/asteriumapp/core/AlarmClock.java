/*
 * Holds one alarm's time, name, on/off flag and seven-slot repeat mask. It converts the alarm to
 * and from a JSON object with keys name, enabled, hours, minutes and repeat, and turns the mask
 * into display text. fromJson starts from a default instance and overwrites its fields, so
 * defaults survive only where the JSON array leaves gaps. describeRepeat compares the mask with
 * four fixed masks before falling back to listing day names from resources.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.umka.umkaapp.R;

public class AlarmClock implements Serializable {
  /**
   * Fixed masks are indexed like repeat: slots 0–4 form the weekday group and slots 5–6 the
   * weekend group.
   */
  private static final boolean[] WEEKDAYS = {true, true, true, true, true, false, false};
  private static final boolean[] WEEKEND = {false, false, false, false, false, true, true};
  private static final boolean[] EVERYDAY = {true, true, true, true, true, true, true};
  private static final boolean[] NEVER = {false, false, false, false, false, false, false};
  
  public int hours = 7;
  public int minutes = 0;
  /**
   * Always seven slots; slot i lines up with entry i of the abc_day_of_week string array.
   */
  public boolean[] repeat = new boolean[7];
  public String name;
  public boolean enabled = true;
  
  public AlarmClock() {
    // Copies WEEKDAYS instead of sharing the array, so editing repeat cannot change the constant.
    System.arraycopy(WEEKDAYS, 0, repeat, 0, 7);
  }
  
  public static AlarmClock fromJson(final JSONObject json) throws JSONException {
    final AlarmClock info = new AlarmClock();
    info.name = json.getString("name");
    info.enabled = json.getBoolean("enabled");
    info.hours = json.getInt("hours");
    info.minutes = json.getInt("minutes");
    final JSONArray jsonArray = json.getJSONArray("repeat");
    // Reads at most seven entries, and a shorter array leaves the later slots at the weekday
    // default; e.g. [false, false] gives slots 0–1 false, 2–4 true and 5–6 false.
    for (int i = 0; i < jsonArray.length() && i < 7; i++) {
      info.repeat[i] = jsonArray.getBoolean(i);
    }
    return info;
  }
  
  /**
   * True only when every slot of days equals the same slot of mask, stopping at the first
   * mismatch; mask must be at least as long as days.
   */
  private boolean matchesDays(final boolean[] days, final boolean[] mask) {
    boolean result = true;
    for (int i = 0; i < days.length; i++) {
      if (days[i] != mask[i]) {
        result = false;
        break;
      }
    }
    return result;
  }
  
  public String describeRepeat(final Context context) {
    String repeatDescription;
    if (matchesDays(repeat, WEEKDAYS)) {
      repeatDescription = context.getString(R.string.abac_alarm_weekdays);
    } else if (matchesDays(repeat, WEEKEND)) {
      repeatDescription = context.getString(R.string.abc_alarm_weekend);
    } else if (matchesDays(repeat, EVERYDAY)) {
      repeatDescription = context.getString(R.string.abc_alarm_everyday);
    } else if (matchesDays(repeat, NEVER)) {
      repeatDescription = context.getString(R.string.abc_alarm_never);
    } else {
      // No named pattern matched, so the set days are listed in slot order; e.g. slots 0 and 2
      // give day names 0 and 2 joined by a comma and a space. An all-false mask never reaches this
      // branch because NEVER catches it.
      final String[] weekdays = context.getResources().getStringArray(R.array.abc_day_of_week);
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < repeat.length; i++) {
        if (repeat[i]) {
          if (0 < sb.length()) {
            sb.append(", ");
          }
          sb.append(weekdays[i]);
        }
      }
      repeatDescription = sb.toString();
    }
    
    return repeatDescription;
  }
  
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("name", name);
    json.put("enabled", enabled);
    json.put("hours", hours);
    json.put("minutes", minutes);
    final JSONArray jsonRepeat = new JSONArray();
    json.put("repeat", jsonRepeat);
    for (final boolean b : repeat) {
      jsonRepeat.put(b);
    }
    return json;
  }
  
  @Override
  public String toString() {
    return "AlarmClockInfo{" +
        "name='" + name + '\'' +
        ", hours=" + hours +
        ", minutes=" + minutes +
        ", repeat=" + Arrays.toString(repeat) +
        ", enabled=" + enabled +
        '}';
  }
}
