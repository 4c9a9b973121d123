/*
 * Immutable pair of skytag and photo URL, queued by requestBitmap for the loader thread.
 */
package ru.oblerex.asteriumapp.photocache;

public class PhotoRequest {

    public final String photoUrl;

    public final String skytag;

    public PhotoRequest(String skytag, String photoUrl) {
        this.photoUrl = photoUrl;
        this.skytag = skytag;
    }

}
