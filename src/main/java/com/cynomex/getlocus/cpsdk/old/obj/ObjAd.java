/*
 * A plain data holder for one ad. The server response fills its fields, it can also carry a
 * decoded bitmap, and it writes itself to and rebuilds itself from a Parcel field by field.
 */
package com.cynomex.getlocus.cpsdk.old.obj;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One ad as the server sends it (see AdRequest.parseAd). AdActivity reads it from the "adInfo"
 * extra, so it travels as a Parcelable.
 */
public class ObjAd implements Parcelable {

    public int type;               // ad_type
    public String id;              // ad_id
    public String sid;             // sid
    public String clickUrl;        // ad_link
    public String imageUrl;        // ad_icon
    public int bannerIndex;        // cynomex_app_position, 1..4
    public String title;           // ad_title
    public String contentText;     // ad_body
    public String nativeBody;      // ad_native_body
    public String shareLink;       // bv_share_link
    public String trackImp;        // track_imp
    public String reason;          // reason
    public String pushId;          // push id
    public String cynomexImp;      // cynomex_imp
    public ArrayList<String> impTrackingUrls; // imps_tracking_url
    /**
     * Has no server key, but is carried through the Parcel like the other fields.
     */
    public Bitmap bitmap;

    public ObjAd() {
    }

    /**
     * Reads must follow writeToParcel's order and types exactly; adding a field means adding it at
     * the same place in both methods.
     */
    protected ObjAd(Parcel in) {
        type = in.readInt();
        id = in.readString();
        sid = in.readString();
        clickUrl = in.readString();
        imageUrl = in.readString();
        bannerIndex = in.readInt();
        title = in.readString();
        contentText = in.readString();
        nativeBody = in.readString();
        shareLink = in.readString();
        trackImp = in.readString();
        reason = in.readString();
        pushId = in.readString();
        cynomexImp = in.readString();
        // Pairs with writeStringList; a null list is written and read back as null.
        impTrackingUrls = in.createStringArrayList();
        // Pairs with writeParcelable; a null bitmap round-trips as null.
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(sid);
        dest.writeString(clickUrl);
        dest.writeString(imageUrl);
        dest.writeInt(bannerIndex);
        dest.writeString(title);
        dest.writeString(contentText);
        dest.writeString(nativeBody);
        dest.writeString(shareLink);
        dest.writeString(trackImp);
        dest.writeString(reason);
        dest.writeString(pushId);
        dest.writeString(cynomexImp);
        dest.writeStringList(impTrackingUrls);
        dest.writeParcelable(bitmap, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform rebuilds ObjAd through this public static CREATOR, which delegates to the
     * Parcel constructor.
     */
    public static final Creator<ObjAd> CREATOR = new Creator<ObjAd>() {
        @Override
        public ObjAd createFromParcel(Parcel in) {
            return new ObjAd(in);
        }

        @Override
        public ObjAd[] newArray(int size) {
            return new ObjAd[size];
        }
    };
}
