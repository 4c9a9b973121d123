/*
 * Caches user photos by skytag in memory, and its constructor starts a background thread that
 * downloads requested ones. requestBitmap puts a placeholder in the map and queues a request. The
 * thread polls the queue, sleeping one second when it is empty, then downloads and stores each
 * photo. It broadcasts USER_PHOTO_LOADED with the skytag, whether or not the download worked.
 * getBitmap reports the placeholder as null, and loadBitmap downloads on the calling thread
 * instead.
 */
package ru.oblerex.asteriumapp.photocache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.core.Utils;

public class PhotoCache {

    /**
     * Shared by the loader thread and callers, hence a concurrent map.
     */
    private final Map<String, Bitmap> photos;

    private final Queue<PhotoRequest> pendingRequests;
    private Thread loaderThread = null;

    // Marks skytags whose photo is already queued for loading
    private final Bitmap placeholder;

    public PhotoCache(Context appContext) {
        photos = new ConcurrentHashMap<>();
        pendingRequests = new ConcurrentLinkedQueue<>();

        // A 1x1 bitmap that is compared by identity, never drawn.
        placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

        loaderThread = new Thread(new PhotoLoader(appContext));
        loaderThread.start();
    }

    /**
     * The broadcast goes out on success and failure alike, so listeners can refresh either way.
     */
    private void storePhoto(Context appContext, String skytag, Bitmap image) {
        if (image != null) {
            photos.put(skytag, image);
        } else {
            // A failed download frees the skytag, so a later request queues it again.
            photos.remove(skytag, placeholder);
        }

        Intent intent = new Intent("Oblerex.UserInfo.USER_PHOTO_LOADED");
        intent.putExtra("skytag", skytag);
        MyApp.sendLocalBroadcast(intent);
    }

    /**
     * With no entry, downloads on the caller's thread and stores only a non-null result; a failed
     * download returns null and stores nothing.
     */
    public Bitmap loadBitmap(Context appContext, String skytag, String photoUrl) {
        Bitmap photo = null;

        if (photos.get(skytag) == null) {
            photo = Utils.downloadBitmap(photoUrl);
            if (photo != null) {
                storePhoto(appContext, skytag, photo);
            }
        } else {
            photo = photos.get(skytag);
        }

        return photo;
    }

    public Bitmap getBitmap(String skytag) {
        Bitmap photo = null;
        if (photos.get(skytag) != null) {
            photo = photos.get(skytag);
        }
        return (photo == placeholder) ? null : photo;
    }

    /**
     * A skytag that already has an entry, real or placeholder, is not queued again.
     */
    public void requestBitmap(String skytag, String photoUrl) {
        if (photos.get(skytag) == null) {
            photos.put(skytag, placeholder);
            pendingRequests.add(new PhotoRequest(skytag, photoUrl));
        }
    }

    private class PhotoLoader implements Runnable {

        private final Context appContext;

        public PhotoLoader(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void run() {
            // Runs until the thread is interrupted; an interrupt during the sleep also ends it.
            while (!Thread.interrupted()) {
                if (pendingRequests.isEmpty()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    PhotoRequest request = pendingRequests.poll();
                    // The placeholder reads as null here, so a queued skytag still downloads; a
                    // photo stored meanwhile by loadBitmap skips it.
                    if (getBitmap(request.skytag) == null) {
                        try {
                            Bitmap photo = Utils.downloadBitmap(request.photoUrl);
                            // An interrupt during the download drops the result and stops the
                            // loop.
                            if (!Thread.interrupted()) {
                                storePhoto(appContext, request.skytag, photo);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
