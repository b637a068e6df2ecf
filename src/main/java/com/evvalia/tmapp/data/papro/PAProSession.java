/*
 * Models a session with its scalar settings, lists of devices, inputs, outputs, playlists and
 * videos, and four nested parts (RTP, HTTP, SIP trunk and schedule), and moves it between JSON
 * objects, Android Parcels and live objects. The JSON constructor and toJsonObject mirror each
 * other key by key, and each list and nested part is handed to that type's own converters, so a
 * change on one side needs the matching change on the other. The Parcel constructor reads fields
 * in exactly the order writeToParcel writes them, and each nested class repeats this pattern at
 * its own level. Static helpers turn JSON arrays into session lists and back.
 */
package com.evvalia.tmapp.data.papro;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers read and write the public fields directly, and no method here checks ranges or keeps
 * fields consistent with each other.
 */
public class PAProSession implements Parcelable
{
	public int 							id;
	public String						name;
	public String 						conference;
	public String						username;
	public int 							priority;
	public int 							meeting;
	public long 						sortIndex;
	public int 							startType; 
	public int 							status;
	public int 							volume;
	public ArrayList<PAProDevice> 		devices;
	public ArrayList<PAProInput> 		inputs;
	public ArrayList<PAProOutput> 		outputs;
	public ArrayList<PAProPlaylist> 	playlists;
	public ArrayList<PAProVideo> 		videos;
	public PAProSessionRtp 				rtp;
	public PAProSessionHttp 			http;
	public PAProSessionSipTrunk			sipTrunk;
	public PAProSessionSchedule			schedule;
	
	/**
	 * Leaves every list and nested part null, unlike the JSON constructor, so code using a
	 * default-built session must check for null before touching devices, rtp and the rest.
	 */
	public PAProSession()
	{
		super();
		
		id = 0;
		name = null;
		conference = null;
		username = null;
		priority = 0;
		meeting = 0;
		sortIndex = 0;
		startType = 0;
		status = 0;
		volume = 0;
		devices = null;
		inputs = null;
		outputs = null;
		playlists = null;
		videos = null;
		rtp = null;
		http = null;
		sipTrunk = null;
		schedule = null;
	}
	
	/**
	 * Numeric keys fall back to 0 when read through JSONOP. The string getters take no fallback
	 * argument, so whatever JSONOP returns for an absent key is stored as is.
	 */
	public PAProSession(JSONObject jsobj)
	{
		super();
		
		id = JSONOP.getJsonInt(jsobj, "id", 0);
		name = JSONOP.getJsonString(jsobj, "name");
		conference = JSONOP.getJsonString(jsobj, "conference");
		username = JSONOP.getJsonString(jsobj, "username");
		priority = JSONOP.getJsonInt(jsobj, "priority", 0);
		meeting = JSONOP.getJsonInt(jsobj, "meeting", 0);
		sortIndex = JSONOP.getJsonLong(jsobj, "sortIndex", 0L);
		startType = JSONOP.getJsonInt(jsobj, "startType", 0);
		status = JSONOP.getJsonInt(jsobj, "status", 0);
		volume = JSONOP.getJsonInt(jsobj, "volume", 0);
		// Each list is built by its element type's helper from the array found under the key, and
		// how an absent array is handled is decided in those classes.
		devices = PAProDevice.devicesFromJsonArray(JSONOP.getJsonArray(jsobj, "devices"));
		inputs = PAProInput.inputsFromJsonArray(JSONOP.getJsonArray(jsobj, "inputs"));
		outputs = PAProOutput.outputsFromJsonArray(JSONOP.getJsonArray(jsobj, "outputs"));
		playlists = PAProPlaylist.playlistsFromJsonArray(JSONOP.getJsonArray(jsobj, "playlists"));
		videos = PAProVideo.videosFromJsonArray(JSONOP.getJsonArray(jsobj, "videos"));
		// All four nested parts are constructed even when their key is absent, by passing whatever
		// getJsonObject returns to their JSON constructors. The SIP trunk key is lowercase
		// "siptrunk" while the field is camel case, and toJsonObject writes the same lowercase
		// key.
		rtp = new PAProSessionRtp(JSONOP.getJsonObject(jsobj, "rtp"));
		http = new PAProSessionHttp(JSONOP.getJsonObject(jsobj, "http"));
		sipTrunk = new PAProSessionSipTrunk(JSONOP.getJsonObject(jsobj, "siptrunk"));
		schedule = new PAProSessionSchedule(JSONOP.getJsonObject(jsobj, "schedule"));
	}
	
	/**
	 * Writes every scalar and list unconditionally but skips each nested part that is null. A
	 * session from the no-arg constructor therefore yields JSON with no rtp, http, siptrunk or
	 * schedule keys, and reading that back through the JSON constructor still creates all four
	 * objects.
	 */
	public JSONObject toJsonObject()
	{
		JSONObject jsobj = new JSONObject();
		
		JSONOP.putJsonInt(jsobj, "id", id);
		JSONOP.putJsonString(jsobj, "name", name);
		JSONOP.putJsonString(jsobj, "conference", conference);
		JSONOP.putJsonString(jsobj, "username", username);
		JSONOP.putJsonInt(jsobj, "priority", priority);
		JSONOP.putJsonInt(jsobj, "meeting", meeting);
		JSONOP.putJsonLong(jsobj, "sortIndex", sortIndex);
		JSONOP.putJsonInt(jsobj, "startType", startType);
		JSONOP.putJsonInt(jsobj, "status", status);
		JSONOP.putJsonInt(jsobj, "volume", volume);
		JSONOP.putJsonArray(jsobj, "devices", PAProDevice.devicesToJsonArray(devices));
		JSONOP.putJsonArray(jsobj, "inputs", PAProInput.inputsToJsonArray(inputs));
		JSONOP.putJsonArray(jsobj, "outputs", PAProOutput.outputsToJsonArray(outputs));
		JSONOP.putJsonArray(jsobj, "playlists", PAProPlaylist.playlistsToJsonArray(playlists));
		JSONOP.putJsonArray(jsobj, "videos", PAProVideo.videosToJsonArray(videos));
		
		if (rtp != null)
			JSONOP.putJsonObject(jsobj, "rtp", rtp.toJsonObject());
		
		if (http != null)
			JSONOP.putJsonObject(jsobj, "http", http.toJsonObject());
		
		if (sipTrunk != null)
			JSONOP.putJsonObject(jsobj, "siptrunk", sipTrunk.toJsonObject());
		
		if (schedule != null)
			JSONOP.putJsonObject(jsobj, "schedule", schedule.toJsonObject());
		
		return jsobj;
	}
	
	/**
	 * Builds a new list on every call, and a null array gives an empty list rather than null.
	 * Entries for which getJsonArrayObject returns null are skipped, so three entries where the
	 * second yields null give two sessions, and later indexes shift down by one.
	 */
	public static ArrayList<PAProSession> sessionsFromJsonArray(JSONArray jsarray)
	{
		ArrayList<PAProSession> sessions = new ArrayList<PAProSession>();
		
		int count = (jsarray != null) ? jsarray.length() : 0;
		for (int i = 0; i < count; i ++)
		{
			JSONObject jsobj = JSONOP.getJsonArrayObject(jsarray, i);
			if (jsobj != null)
			{
				sessions.add(new PAProSession(jsobj));
			}
		}
		
		return sessions;
	}
	
	/**
	 * A null list gives an empty JSONArray. Each element must be non-null, since toJsonObject is
	 * called on it directly, and list order is kept so index i maps to index i.
	 */
	public static JSONArray sessionsToJsonArray(ArrayList<PAProSession> sessions)
	{
		JSONArray jsarray = new JSONArray();
		
		if (sessions != null)
		{
			for (int i = 0; i < sessions.size(); i ++)
			{
				PAProSession session = sessions.get(i);
				JSONObject jsobj = session.toJsonObject();
				
				jsarray.put(jsobj);
			}
		}
		
		return jsarray;
	}
	
	/**
	 * Must read in the same order and with the same types as writeToParcel. Swapping two int reads
	 * would silently mix fields, and reading sortIndex as an int would misalign everything after
	 * it. Lists written as null by writeTypedList come back null from createTypedArrayList.
	 */
	protected PAProSession(Parcel in) 
	{
		super();
		
		id = in.readInt();
		name = in.readString();
		conference = in.readString();
		username = in.readString();
		priority = in.readInt();
		meeting = in.readInt();
		sortIndex = in.readLong();
		startType = in.readInt();
		status = in.readInt();
		volume = in.readInt();
		devices = in.createTypedArrayList(PAProDevice.CREATOR);
		inputs = in.createTypedArrayList(PAProInput.CREATOR);
		outputs = in.createTypedArrayList(PAProOutput.CREATOR);
		playlists = in.createTypedArrayList(PAProPlaylist.CREATOR);
		videos = in.createTypedArrayList(PAProVideo.CREATOR);
		// Each nested part uses its own class's loader so readParcelable can find its CREATOR, and
		// a null written by writeParcelable is read back as null.
		rtp = in.readParcelable(PAProSessionRtp.class.getClassLoader());
		http = in.readParcelable(PAProSessionHttp.class.getClassLoader());
		sipTrunk = in.readParcelable(PAProSessionSipTrunk.class.getClassLoader());
		schedule = in.readParcelable(PAProSessionSchedule.class.getClassLoader());
	}

	/**
	 * Required by Parcelable: the framework uses this static field to rebuild sessions and arrays
	 * of sessions from a Parcel.
	 */
	public static final Creator<PAProSession> CREATOR = new Creator<PAProSession>() 
	{
		@Override
		public PAProSession createFromParcel(Parcel in) {
			return new PAProSession(in);
		}

		@Override
		public PAProSession[] newArray(int size) {
			return new PAProSession[size];
		}
	};

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The field order here is the Parcel format read by the Parcel constructor, so a new field
	 * must be added at the same position in both. flags is passed unchanged to each nested part.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(conference);
		dest.writeString(username);
		dest.writeInt(priority);
		dest.writeInt(meeting);
		dest.writeLong(sortIndex);
		dest.writeInt(startType);
		dest.writeInt(status);
		dest.writeInt(volume);
		dest.writeTypedList(devices);
		dest.writeTypedList(inputs);
		dest.writeTypedList(outputs);
		dest.writeTypedList(playlists);
		dest.writeTypedList(videos);
		dest.writeParcelable(rtp, flags);
		dest.writeParcelable(http, flags);
		dest.writeParcelable(sipTrunk, flags);
		dest.writeParcelable(schedule, flags);
	}
	
	/**
	 * RTP part, made of a status code and an address, with the same JSON and Parcel pattern as the
	 * enclosing session.
	 */
	public static class PAProSessionRtp implements Parcelable
	{
		public int status;
		public String address;
		
		public PAProSessionRtp()
		{
			super();
			status = 0;
			address = null;
		}
		
		/**
		 * status falls back to 0. The session calls this even when its "rtp" key is absent.
		 */
		public PAProSessionRtp(JSONObject jsobj)
		{
			super();
			
			status = JSONOP.getJsonInt(jsobj, "status", 0);
			address = JSONOP.getJsonString(jsobj, "address");
		}

		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();
			
			JSONOP.putJsonInt(jsobj, "status", status);
			JSONOP.putJsonString(jsobj, "address", address);
			
			return jsobj;
		}
		
		/**
		 * Reads status then address, the order writeToParcel writes them.
		 */
		protected PAProSessionRtp(Parcel in) 
		{
			status = in.readInt();
			address = in.readString();
		}

		public static final Creator<PAProSessionRtp> CREATOR = new Creator<PAProSessionRtp>() 
		{
			@Override
			public PAProSessionRtp createFromParcel(Parcel in) {
				return new PAProSessionRtp(in);
			}

			@Override
			public PAProSessionRtp[] newArray(int size) {
				return new PAProSessionRtp[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(status);
			dest.writeString(address);
		}
	}
	
	/**
	 * HTTP part with the same two fields and keys as the RTP part. The two are separate types, so
	 * the session's Parcel code names each class loader on its own.
	 */
	public static class PAProSessionHttp implements Parcelable
	{
		public int status;
		public String address;
		
		public PAProSessionHttp()
		{
			super();
			status = 0;
			address = null;
		}
		
		public PAProSessionHttp(JSONObject jsobj)
		{
			super();
			
			status = JSONOP.getJsonInt(jsobj, "status", 0);
			address = JSONOP.getJsonString(jsobj, "address");
		}

		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();
			
			JSONOP.putJsonInt(jsobj, "status", status);
			JSONOP.putJsonString(jsobj, "address", address);
			
			return jsobj;
		}
		
		protected PAProSessionHttp(Parcel in) 
		{
			status = in.readInt();
			address = in.readString();
		}

		public static final Creator<PAProSessionHttp> CREATOR = new Creator<PAProSessionHttp>() 
		{
			@Override
			public PAProSessionHttp createFromParcel(Parcel in) {
				return new PAProSessionHttp(in);
			}

			@Override
			public PAProSessionHttp[] newArray(int size) {
				return new PAProSessionHttp[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(status);
			dest.writeString(address);
		}
	}
	
	/**
	 * SIP trunk settings: account, username, password, server and port, plus status and expire
	 * values, each stored under a JSON key of the same name.
	 */
	public static class PAProSessionSipTrunk implements Parcelable
	{
		public String account;
		public String username;
		public String password;
		public String server;
		public int port;
		public int status;
		public int expire;
		
		public PAProSessionSipTrunk()
		{
			super();
			account = null;
			username = null;
			password = null;
			server = null;
			port = 0;
			status = 0;
			expire = 0;
		}
		
		/**
		 * port, status and expire fall back to 0. The session always calls this with the result of
		 * looking up "siptrunk".
		 */
		public PAProSessionSipTrunk(JSONObject jsobj)
		{
			super();
			
			account = JSONOP.getJsonString(jsobj, "account");
			username = JSONOP.getJsonString(jsobj, "username");
			password = JSONOP.getJsonString(jsobj, "password");
			server = JSONOP.getJsonString(jsobj, "server");
			port = JSONOP.getJsonInt(jsobj, "port", 0);
			status = JSONOP.getJsonInt(jsobj, "status", 0);
			expire = JSONOP.getJsonInt(jsobj, "expire", 0);
		}

		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();
			
			JSONOP.putJsonString(jsobj, "account", account);
			JSONOP.putJsonString(jsobj, "username", username);
			JSONOP.putJsonString(jsobj, "password", password);
			JSONOP.putJsonString(jsobj, "server", server);
			JSONOP.putJsonInt(jsobj, "port", port);
			JSONOP.putJsonInt(jsobj, "status", status);
			JSONOP.putJsonInt(jsobj, "expire", expire);
			
			return jsobj;
		}
		
		/**
		 * Four strings then three ints, the same sequence writeToParcel uses.
		 */
		protected PAProSessionSipTrunk(Parcel in) 
		{
			account = in.readString();
			username = in.readString();
			password = in.readString();
			server = in.readString();
			port = in.readInt();
			status = in.readInt();
			expire = in.readInt();
		}

		public static final Creator<PAProSessionSipTrunk> CREATOR = new Creator<PAProSessionSipTrunk>() 
		{
			@Override
			public PAProSessionSipTrunk createFromParcel(Parcel in) {
				return new PAProSessionSipTrunk(in);
			}

			@Override
			public PAProSessionSipTrunk[] newArray(int size) {
				return new PAProSessionSipTrunk[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeString(account);
			dest.writeString(username);
			dest.writeString(password);
			dest.writeString(server);
			dest.writeInt(port);
			dest.writeInt(status);
			dest.writeInt(expire);
		}
	}

	/**
	 * Schedule part: status, type, a string value and an ordered list of schedule items, with each
	 * item converted by PAProSessionScheduleItem's own helpers.
	 */
	public static class PAProSessionSchedule implements Parcelable
	{
		public int status;
		public int type;
		public String value;
		public ArrayList<PAProSessionScheduleItem> items;
		
		public PAProSessionSchedule()
		{
			super();
			status = 0;
			type = 0;
			value = null;
			items = null;
		}
		
		/**
		 * items is never null after this constructor, because itemsFromJsonArray returns an empty
		 * list when the array lookup yields null.
		 */
		public PAProSessionSchedule(JSONObject jsobj)
		{
			super();
			
			status = JSONOP.getJsonInt(jsobj, "status", 0);
			type = JSONOP.getJsonInt(jsobj, "type", 0);
			value = JSONOP.getJsonString(jsobj, "value");
			items = PAProSessionScheduleItem.itemsFromJsonArray(JSONOP.getJsonArray(jsobj, "items"));
		}

		/**
		 * A null items list is written as an empty array. JSON therefore cannot tell a null list
		 * from an empty one, and the JSON constructor restores either one as an empty list.
		 */
		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();
			
			JSONOP.putJsonInt(jsobj, "status", status);
			JSONOP.putJsonInt(jsobj, "type", type);
			JSONOP.putJsonString(jsobj, "value", value);
			JSONOP.putJsonArray(jsobj, "items", PAProSessionScheduleItem.itemsToJsonArray(items));
			
			return jsobj;
		}
		
		/**
		 * The typed list comes last here and in writeToParcel, and any new field must take the
		 * same slot in both.
		 */
		protected PAProSessionSchedule(Parcel in) 
		{
			status = in.readInt();
			type = in.readInt();
			value = in.readString();
			items = in.createTypedArrayList(PAProSessionScheduleItem.CREATOR);
		}

		public static final Creator<PAProSessionSchedule> CREATOR = new Creator<PAProSessionSchedule>() 
		{
			@Override
			public PAProSessionSchedule createFromParcel(Parcel in) {
				return new PAProSessionSchedule(in);
			}

			@Override
			public PAProSessionSchedule[] newArray(int size) {
				return new PAProSessionSchedule[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(status);
			dest.writeInt(type);
			dest.writeString(value);
			dest.writeTypedList(items);
		}
	}
	
	/**
	 * One schedule entry: a start time string, a duration with its unit code, a type, an argument
	 * and an optional playlist.
	 */
	public static class PAProSessionScheduleItem implements Parcelable
	{
		public int argument;
		public int duration;
		public int durationUnit;
		public int type;
		public String startTime;
		public PAProPlaylist playlist;
		
		public PAProSessionScheduleItem()
		{
			super();
			argument = 0;
			duration = 0;
			durationUnit = 0;
			type = 0;
			startTime = null;
			playlist = null;
		}
		
		/**
		 * Unlike the session's nested parts, the playlist is built only when its key yields an
		 * object, so playlist stays null for an entry without one.
		 */
		public PAProSessionScheduleItem(JSONObject jsobj)
		{
			super();
			
			argument = JSONOP.getJsonInt(jsobj, "argument", 0);
			duration = JSONOP.getJsonInt(jsobj, "duration", 0);
			durationUnit = JSONOP.getJsonInt(jsobj, "durationUnit", 0);
			type = JSONOP.getJsonInt(jsobj, "type", 0);
			startTime = JSONOP.getJsonString(jsobj, "startTime");
			
			JSONObject jsplaylist = JSONOP.getJsonObject(jsobj, "playlist");
			if (jsplaylist != null)
				playlist = new PAProPlaylist(jsplaylist);
			else
				playlist = null;
		}

		/**
		 * Leaves out the playlist key when playlist is null, and the JSON constructor reads that
		 * back as null, so an absent playlist survives the round trip.
		 */
		public JSONObject toJsonObject()
		{
			JSONObject jsobj = new JSONObject();

			JSONOP.putJsonInt(jsobj, "argument", argument);
			JSONOP.putJsonInt(jsobj, "duration", duration);
			JSONOP.putJsonInt(jsobj, "durationUnit", durationUnit);
			JSONOP.putJsonInt(jsobj, "type", type);
			JSONOP.putJsonString(jsobj, "startTime", startTime);
			if (playlist != null)
				JSONOP.putJsonObject(jsobj, "playlist", playlist.toJsonObject());
			
			return jsobj;
		}
		
		/**
		 * Uses the same skipping rule as sessionsFromJsonArray: a null array gives an empty list,
		 * and entries whose object lookup returns null are dropped.
		 */
		public static ArrayList<PAProSessionScheduleItem> itemsFromJsonArray(JSONArray jsarray)
		{
			ArrayList<PAProSessionScheduleItem> items = new ArrayList<PAProSessionScheduleItem>();
			
			int count = (jsarray != null) ? jsarray.length() : 0;
			for (int i = 0; i < count; i ++)
			{
				JSONObject jsobj = JSONOP.getJsonArrayObject(jsarray, i);
				if (jsobj != null)
				{
					items.add(new PAProSessionScheduleItem(jsobj));
				}
			}
			
			return items;
		}

		/**
		 * Keeps list order, and each element must be non-null.
		 */
		public static JSONArray itemsToJsonArray(ArrayList<PAProSessionScheduleItem> items)
		{
			JSONArray jsarray = new JSONArray();
			
			if (items != null)
			{
				for (int i = 0; i < items.size(); i ++)
				{
					PAProSessionScheduleItem item = items.get(i);
					JSONObject jsobj = item.toJsonObject();
					
					jsarray.put(jsobj);
				}
			}
			
			return jsarray;
		}
		
		/**
		 * playlist is read after the five scalar fields, matching writeToParcel, and a null
		 * playlist written there comes back null.
		 */
		protected PAProSessionScheduleItem(Parcel in) 
		{
			argument = in.readInt();
			duration = in.readInt();
			durationUnit = in.readInt();
			type = in.readInt();
			startTime = in.readString();
			playlist = in.readParcelable(PAProPlaylist.class.getClassLoader());
		}

		public static final Creator<PAProSessionScheduleItem> CREATOR = new Creator<PAProSessionScheduleItem>() 
		{
			@Override
			public PAProSessionScheduleItem createFromParcel(Parcel in) {
				return new PAProSessionScheduleItem(in);
			}

			@Override
			public PAProSessionScheduleItem[] newArray(int size) {
				return new PAProSessionScheduleItem[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			dest.writeInt(argument);
			dest.writeInt(duration);
			dest.writeInt(durationUnit);
			dest.writeInt(type);
			dest.writeString(startTime);
			dest.writeParcelable(playlist, flags);
		}
	}
}
