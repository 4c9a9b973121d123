/*
 * Serializable holder of one timezone's display name, id and description, so it can travel as an
 * Intent extra.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import java.io.Serializable;

public class TimezoneEntry implements Serializable
{
    public String name;
    public String description;
    public String id;

    public TimezoneEntry(String name, String id, String description)
    {
        this.name = name;
        this.id = id;
        this.description = description;
    }
}
