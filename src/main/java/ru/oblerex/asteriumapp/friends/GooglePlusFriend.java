/*
 * Model of one contact from a social network, shown by FriendsAdapter. Name and id are fixed when
 * the object is built from a VK user or a JSON object, and the photo URL is set then as well.
 * Skytag, request-sent, starred, state-loaded, in-progress and the photo bitmap are filled in
 * later from friendship-state broadcasts and photo loading.
 */
package ru.oblerex.asteriumapp.friends;

import android.graphics.Bitmap;

import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusFriend {
    /**
     * Stays false until friendship state is merged in, and while false the adapter shows no
     * buttons for this contact.
     */
    private boolean stateLoaded = false;
    private boolean inProgress = false;
    private String photoUrl;
    private String skytag;
    private Bitmap photo;
    private boolean requestSent;
    private boolean starred;
    private final String name;
    private final String id;


    /**
     * Joins the decimal hash codes of name and photo URL, and a null part adds nothing. For
     * example, name "Al" (hash 65*31+108 = 2123) with no photo URL gives "2123". The id plays no
     * part in the key.
     */
    public String stableKey() {
        String hash1 = "";
        String hash2 = "";
        if (this.name != null) {
            hash1 = "" + this.name.hashCode();
        }
        if (this.photoUrl != null) {
            hash2 = "" + this.photoUrl.hashCode();
        }
        return "" + hash1 + hash2;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public GooglePlusFriend(VKApiUserFull vkUser) {
        // The name is first and last name joined by a space, the numeric id becomes its string
        // form, and the photo URL is the 50-pixel one.
        this.name = vkUser.first_name + " " + vkUser.last_name;
        this.id = vkUser.id + "";
        this.photoUrl = vkUser.photo_50;
    }

    /**
     * Throws JSONException when name or id is missing. The photo URL is set only when picture.data
     * exists and is_silhouette is false, and reading is_silhouette throws if data lacks it.
     */
    public GooglePlusFriend(JSONObject data) throws JSONException {
        this.name = data.getString("name");
        this.id = data.getString("id");
        // "picture": { "data": { "is_silhouette": false, "url": "..." } }
        String pictureUrl = null;
        if (data.has("picture")) {
            JSONObject pictureJSON = data.getJSONObject("picture");
            if (pictureJSON.has("data")) {
                JSONObject dataJSON = pictureJSON.getJSONObject("data");
                if (!dataJSON.getBoolean("is_silhouette")) {
                    pictureUrl = dataJSON.getString("url");
                }
            }
        }
        photoUrl = pictureUrl;
    }

    public void setSkytag(String skytag) {
        this.skytag = skytag;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getName() {
        return name;
    }

    public void setStateLoaded(boolean stateLoaded) {
        this.stateLoaded = stateLoaded;
    }

    public String getId() {
        return id;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setRequestSent(boolean requestSent) {
        this.requestSent = requestSent;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getSkytag() {
        return skytag;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isStateLoaded() {
        return stateLoaded;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isRequestSent() {
        return requestSent;
    }
}
