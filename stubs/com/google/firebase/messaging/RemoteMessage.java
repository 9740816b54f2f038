// Stand-in for Firebase's push message (not served here): its data map, carried as a Parcelable.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	/**
	 * Null when built with null, whereas Firebase's getData gives an empty map.
	 */
	public Map<String, String> getData() {
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(data == null ? -1 : data.size());
		if (data != null) {
			for (Map.Entry<String, String> e : data.entrySet()) {
				out.writeString(e.getKey());
				out.writeString(e.getValue());
			}
		}
	}

	public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
		@Override
		public RemoteMessage createFromParcel(Parcel in) {
			int n = in.readInt();
			if (n < 0)
				return new RemoteMessage(null);
			Map<String, String> data = new HashMap<>();
			for (int i = 0; i < n; i++)
				data.put(in.readString(), in.readString());
			return new RemoteMessage(data);
		}

		@Override
		public RemoteMessage[] newArray(int size) {
			return new RemoteMessage[size];
		}
	};
}
