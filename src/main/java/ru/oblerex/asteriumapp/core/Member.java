/*
 * Holds a member's profile fields with a tag set and notes keyed by note id, both backed by
 * concurrent collections. reset replaces both with empty collections, and the constructor calls
 * it, so tags is never null after construction.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Member implements Serializable {
  public long id;
  public String name;
  public String title;
  public String comment;
  public boolean enabled;
  public long ownerId;
  protected Set<String> tags;
  protected Map<Long, Note> notes = new ConcurrentHashMap<>();
  
  public Member() {
    reset();
  }
  
  public int getTagCount() {
    return tags.size();
  }
  
  public void removeNote(final long noteId) {
    notes.remove(noteId);
  }
  
  public void addNote(final long noteId, final String text) {
    // Each note records this member's id, and a repeated noteId replaces the earlier note.
    notes.put(noteId, new Note(id, noteId, text));
  }
  
  public void addTag(final String tag) {
    tags.add(tag);
  }
  
  public int getNoteCount() {
    return notes.size();
  }
  
  public void reset() {
    tags = Collections.newSetFromMap(new ConcurrentHashMap<>());
    notes = new ConcurrentHashMap<>();
  }
  
  public Set<String> getTags() {
    return tags;
  }
  
  public Map<Long, Note> getNotes() {
    return notes;
  }
}
