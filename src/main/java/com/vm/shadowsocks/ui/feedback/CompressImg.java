/*
 * Lets an image's id, file path and bitmap travel through an Android Parcel. writeToParcel and
 * CREATOR must keep the same order (id, then path, then bitmap), because a Parcel is read back by
 * position.
 */
package com.vm.shadowsocks.ui.feedback;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class CompressImg implements Parcelable{
    private String path;
    private Bitmap bitmap;
    private long imageId;

    public static final Creator<CompressImg> CREATOR = new Creator<CompressImg>() {
        @Override
        public CompressImg createFromParcel(Parcel parcel) {
            CompressImg image = new CompressImg();
            image.imageId = parcel.readLong();
            image.path = parcel.readString();
            // Reads the bitmap data that writeToParcel appended after the path.
            image.bitmap = Bitmap.CREATOR.createFromParcel(parcel);
            return image;
        }

        @Override
        public CompressImg[] newArray(int size) {
            return new CompressImg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(imageId);
        parcel.writeString(path);
        // The bitmap must be set before parceling.
        bitmap.writeToParcel(parcel, 0);
    }
}
