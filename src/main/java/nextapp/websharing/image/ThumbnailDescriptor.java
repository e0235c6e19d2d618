/*
 * Immutable value object holding a name, a width, a height and a description, which can be passed
 * between Android components through a Parcel; CREATOR is the Creator instance that the Parcelable
 * protocol requires.
 */
package nextapp.websharing.image;

import android.os.Parcel;
import android.os.Parcelable;

public class ThumbnailDescriptor implements Parcelable {
    
    public static final Parcelable.Creator<ThumbnailDescriptor> CREATOR = new ThumbnailDescriptorCreator();
    
    public final String description;
    public final String name;
    public final int width;
    public final int height;

    /**
     * Reads the fields in the same order writeToParcel writes them (name, width, height,
     * description), so changing the order on only one side gives scrambled values.
     */
    ThumbnailDescriptor(Parcel in) {
        name = in.readString();
        width = in.readInt();
        height = in.readInt();
        description = in.readString();
    }
    
    public ThumbnailDescriptor(String name, int width, int height, String description) {
        super();
        this.name = name;
        this.description = description;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(description);
    }
}
