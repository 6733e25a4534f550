/*
 * Holds one banner record (an image URL, a numeric id, a type, two URLs and a valid flag) and lets
 * Android pass it between components as a Parcelable. Values are fixed at construction because
 * there are no setters. writeToParcel and CREATOR.createFromParcel work as a pair: the reader
 * pulls the six values back in exactly the order the writer stored them, so any field change must
 * touch both.
 */
package app.res;

import android.os.Parcel;
import android.os.Parcelable;

public class Banner implements Parcelable{
	
	private String imageUrl;
	private long id;
	private String type;
	private String url;
	private String urlFB;
	private boolean valid;
	
	public Banner(String imageUrl, long id, String type, String url, String urlFB, boolean valid) {
		this.imageUrl = imageUrl;
		this.id = id;
		this.type = type;
		this.url = url;
		this.urlFB = urlFB;
		this.valid = valid;
	} 

	public String getImageUrl() {
		return imageUrl;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
	
	public String getUrlFB() {
		return urlFB;
	}
	
	public boolean isValid() {
		return valid;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors or other special
		// objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeLong(id);
		dest.writeString(type);
		dest.writeString(url);
		dest.writeString(urlFB);
		// The flag is written as a one-element boolean array, so the reader must supply an array
		// of that same length, one, to get it back.
		dest.writeBooleanArray(new boolean[]{valid});
	}
	
	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator() {

		@Override
		public Banner createFromParcel(Parcel source) {
			String imageUrl = source.readString();
			long id = source.readLong();
			String type = source.readString();
			String url = source.readString();
			String urlFB = source.readString();
			boolean valid;
			boolean[] values = new boolean[1];
			source.readBooleanArray(values);
			valid = values[0];
			
			return new Banner(imageUrl, id, type, url, urlFB, valid);
		}

		@Override
		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};
}
