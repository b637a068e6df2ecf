/*
 * Models a video source with an id, volume, name, login fields, bind name and number, a URL and a
 * list of named stream addresses, and converts it to and from JSON objects and Android Parcels.
 * The JSON constructor and toJsonObject use the same keys, and the Parcel constructor reads fields
 * in the order writeToParcel writes them. The nested stream class follows the same pattern, and
 * the static array helpers are the ones PAProSession calls for its videos list.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProVideo implements Parcelable
{
	public int id;
	public int volume;
	public String name;
	public String user;
	public String username;
	public String password;
	public String bindName;
	public String bindNumber;
	public String url;
	public ArrayList<PAProVideoStream> streams;
	
	public PAProVideo()
	{
		super();
		
		id = 0;
		volume = 0;
		name = null;
		user = null;
		username = null;
		password = null;
		bindName = null;
		bindNumber = null;
		url = null;
		streams = null;
	}
	
	/**
	 * streams is never null after this constructor, since streamsFromJsonArray returns an empty
	 * list when the array lookup yields null. The strings come straight from JSONOP with no
	 * fallback given.
	 */
	public PAProVideo(JSONObject jsobj)
	{
		super();
		
		id = JSONOP.getJsonInt(jsobj, "id", 0);
		volume = JSONOP.getJsonInt(jsobj, "volume", 0);
		name = JSONOP.getJsonString(jsobj, "name");
		user = JSONOP.getJsonString(jsobj, "user");
		username = JSONOP.getJsonString(jsobj, "username");
		password = JSONOP.getJsonString(jsobj, "password");
		bindName = JSONOP.getJsonString(jsobj, "bindName");
		bindNumber = JSONOP.getJsonString(jsobj, "bindNumber");
		url = JSONOP.getJsonString(jsobj, "url");
		streams = PAProVideoStream.streamsFromJsonArray(JSONOP.getJsonArray(jsobj, "streams"));
	}
	
	/**
	 * Writes every field unconditionally, and a null streams list becomes an empty array.
	 */
	public JSONObject toJsonObject()
	{
		JSONObject jsobj = new JSONObject();

		JSONOP.putJsonInt(jsobj, "id", id);
		JSONOP.putJsonInt(jsobj, "volume", volume);
		JSONOP.putJsonString(jsobj, "name", name);
		JSONOP.putJsonString(jsobj, "user", user);
		JSONOP.putJsonString(jsobj, "username", username);
		JSONOP.putJsonString(jsobj, "password", password);
		JSONOP.putJsonString(jsobj, "bindName", bindName);
		JSONOP.putJsonString(jsobj, "bindNumber", bindNumber);
		JSONOP.putJsonString(jsobj, "url", url);
		JSONOP.putJsonArray(jsobj, "streams", PAProVideoStream.streamsToJsonArray(streams));
		
		return jsobj;
	}
	
	/**
	 * A null array gives an empty list. Entries whose object lookup returns null are dropped, so
	 * three entries with one such gap give two videos.
	 */
	public static ArrayList<PAProVideo> videosFromJsonArray(JSONArray jsarray)
	{
		ArrayList<PAProVideo> videos = new ArrayList<PAProVideo>();
		
		int count = (jsarray != null) ? jsarray.length() : 0;
		for (int i = 0; i < count; i ++)
		{
			JSONObject jsobj = JSONOP.getJsonArrayObject(jsarray, i);
			if (jsobj != null)
			{
				videos.add(new PAProVideo(jsobj));
			}
		}
		
		return videos;
	}
	
	/**
	 * Keeps list order. Each element must be non-null, since toJsonObject is called on it
	 * directly.
	 */
	public static JSONArray videosToJsonArray(ArrayList<PAProVideo> videos)
	{
		JSONArray jsarray = new JSONArray();
		
		if (videos != null)
		{
			for (int i = 0; i < videos.size(); i ++)
			{
				PAProVideo video = videos.get(i);
				JSONObject jsobj = video.toJsonObject();
				
				jsarray.put(jsobj);
			}
		}
		
		return jsarray;
	}
	
	/**
	 * Reads two ints, seven strings, then the typed stream list, mirroring writeToParcel. Changing
	 * either sequence alone breaks the reading of every later field.
	 */
	protected PAProVideo(Parcel in) 
	{
		id = in.readInt();
		volume = in.readInt();
		name = in.readString();
		user = in.readString();
		username = in.readString();
		password = in.readString();
		bindName = in.readString();
		bindNumber = in.readString();
		url = in.readString();
		streams = in.createTypedArrayList(PAProVideoStream.CREATOR);
	}

	public static final Creator<PAProVideo> CREATOR = new Creator<PAProVideo>() 
	{
		@Override
		public PAProVideo createFromParcel(Parcel in) {
			return new PAProVideo(in);
		}

		@Override
		public PAProVideo[] newArray(int size) {
			return new PAProVideo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is the Parcel format, and it must match the Parcel constructor one for one.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(id);
		dest.writeInt(volume);
		dest.writeString(name);
		dest.writeString(user);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(bindName);
		dest.writeString(bindNumber);
		dest.writeString(url);
		dest.writeTypedList(streams);
	}

	/**
	 * One stream: an address and a name, stored under keys of the same names.
	 */
	public static class PAProVideoStream implements Parcelable
	{
		public String address;
		public String name;
		
		public PAProVideoStream()
		{
			super();
			address = null;
			name = null;
		}
		
		public PAProVideoStream(JSONObject jsobj)
		{
			super();
			
			address = JSONOP.getJsonString(jsobj, "address");
			name = JSONOP.getJsonString(jsobj, "name");
		}

		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();
			
			JSONOP.putJsonString(jsobj, "address", address);
			JSONOP.putJsonString(jsobj, "name", name);
			
			return jsobj;
		}
		
		/**
		 * Skips entries whose object lookup returns null, and returns an empty list for a null
		 * array.
		 */
		public static ArrayList<PAProVideoStream> streamsFromJsonArray(JSONArray jsarray)
		{
			ArrayList<PAProVideoStream> streams = new ArrayList<PAProVideoStream>();
			
			int count = (jsarray != null) ? jsarray.length() : 0;
			for (int i = 0; i < count; i ++)
			{
				JSONObject jsobj = JSONOP.getJsonArrayObject(jsarray, i);
				if (jsobj != null)
				{
					streams.add(new PAProVideoStream(jsobj));
				}
			}
			
			return streams;
		}
		
		/**
		 * A null list gives an empty array, and each element must be non-null.
		 */
		public static JSONArray streamsToJsonArray(ArrayList<PAProVideoStream> streams)
		{
			JSONArray jsarray = new JSONArray();
			
			if (streams != null)
			{
				for (int i = 0; i < streams.size(); i ++)
				{
					PAProVideoStream stream = streams.get(i);
					JSONObject jsobj = stream.toJsonObject();
					
					jsarray.put(jsobj);
				}
			}
			
			return jsarray;
		}
		
		/**
		 * Reads address before name, the same order writeToParcel uses.
		 */
		protected PAProVideoStream(Parcel in) 
		{
			address = in.readString();
			name = in.readString();
		}

		public static final Creator<PAProVideoStream> CREATOR = new Creator<PAProVideoStream>() 
		{
			@Override
			public PAProVideoStream createFromParcel(Parcel in) {
				return new PAProVideoStream(in);
			}

			@Override
			public PAProVideoStream[] newArray(int size) {
				return new PAProVideoStream[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeString(address);
			dest.writeString(name);
		}
	}
}
