/*
 * Holds sixteen int settings, an id plus an audio group and a mic group, and converts them to and
 * from JSON and Android parcels. The JSON constructor reads each field under the same key name
 * toJson writes, and the Parcel constructor and writeToParcel use one fixed field order, driven by
 * Android through CREATOR.
 */
package com.evvalia.tmapp.data.d26v;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalia.tmapp.data.JSONOP;

import org.json.JSONObject;

public class D26VAudio implements Parcelable {
    /**
     * The audio* and mic* groups each have their own Hpf, Nr and NrLevel fields, so changing a
     * setting on one side leaves the other untouched.
     */
    public int id;
    public int audioVolume;
    public int audioAutoMute;
    public int audioJitterBuffer;
    public int audioHpf;
    public int audioNr;
    public int audioNrLevel;
    public int micEnable;
    public int micVolume;
    public int micGain;
    public int micAec;
    public int micAgc;
    public int micAgcTarget;
    public int micHpf;
    public int micNr;
    public int micNrLevel;

    /**
     * All sixteen fields start at 0, the same fallback the JSON constructor passes for every key.
     */
    public D26VAudio() {
        id = 0;
        audioVolume = 0;
        audioAutoMute = 0;
        audioJitterBuffer = 0;
        audioHpf = 0;
        audioNr = 0;
        audioNrLevel = 0;
        micEnable = 0;
        micVolume = 0;
        micGain = 0;
        micAec = 0;
        micAgc = 0;
        micAgcTarget = 0;
        micHpf = 0;
        micNr = 0;
        micNrLevel = 0;
    }

    /**
     * Reads id, then six audio fields, then nine mic fields, exactly as writeToParcel writes them;
     * a reorder on either side misassigns every later field.
     */
    protected D26VAudio(Parcel in) {
        id = in.readInt();
        audioVolume = in.readInt();
        audioAutoMute = in.readInt();
        audioJitterBuffer = in.readInt();
        audioHpf = in.readInt();
        audioNr = in.readInt();
        audioNrLevel = in.readInt();
        micEnable = in.readInt();
        micVolume = in.readInt();
        micGain = in.readInt();
        micAec = in.readInt();
        micAgc = in.readInt();
        micAgcTarget = in.readInt();
        micHpf = in.readInt();
        micNr = in.readInt();
        micNrLevel = in.readInt();
    }

    /**
     * Every key passes 0 as its fallback value, so each of the sixteen fields is assigned here,
     * with no field left over from elsewhere.
     */
    public D26VAudio(JSONObject audio) {
        id = JSONOP.getJsonInt(audio, "id", 0);
        audioVolume = JSONOP.getJsonInt(audio, "audioVolume", 0);
        audioAutoMute = JSONOP.getJsonInt(audio, "audioAutoMute", 0);
        audioJitterBuffer = JSONOP.getJsonInt(audio, "audioJitterBuffer", 0);
        audioHpf = JSONOP.getJsonInt(audio, "audioHpf", 0);
        audioNr = JSONOP.getJsonInt(audio, "audioNr", 0);
        audioNrLevel = JSONOP.getJsonInt(audio, "audioNrLevel", 0);
        micEnable = JSONOP.getJsonInt(audio, "micEnable", 0);
        micVolume = JSONOP.getJsonInt(audio, "micVolume", 0);
        micGain = JSONOP.getJsonInt(audio, "micGain", 0);
        micAec = JSONOP.getJsonInt(audio, "micAec", 0);
        micAgc = JSONOP.getJsonInt(audio, "micAgc", 0);
        micAgcTarget = JSONOP.getJsonInt(audio, "micAgcTarget", 0);
        micHpf = JSONOP.getJsonInt(audio, "micHpf", 0);
        micNr = JSONOP.getJsonInt(audio, "micNr", 0);
        micNrLevel = JSONOP.getJsonInt(audio, "micNrLevel", 0);
    }

    /**
     * Writes all sixteen fields, id included, under the keys the JSON constructor reads, so this
     * output can be fed back to that constructor.
     */
    public JSONObject toJson() {
        JSONObject audio = new JSONObject();

        JSONOP.putJsonInt(audio, "id", id);
        JSONOP.putJsonInt(audio, "audioVolume", audioVolume);
        JSONOP.putJsonInt(audio, "audioAutoMute", audioAutoMute);
        JSONOP.putJsonInt(audio, "audioJitterBuffer", audioJitterBuffer);
        JSONOP.putJsonInt(audio, "audioHpf", audioHpf);
        JSONOP.putJsonInt(audio, "audioNr", audioNr);
        JSONOP.putJsonInt(audio, "audioNrLevel", audioNrLevel);
        JSONOP.putJsonInt(audio, "micEnable", micEnable);
        JSONOP.putJsonInt(audio, "micVolume", micVolume);
        JSONOP.putJsonInt(audio, "micGain", micGain);
        JSONOP.putJsonInt(audio, "micAec", micAec);
        JSONOP.putJsonInt(audio, "micAgc", micAgc);
        JSONOP.putJsonInt(audio, "micAgcTarget", micAgcTarget);
        JSONOP.putJsonInt(audio, "micHpf", micHpf);
        JSONOP.putJsonInt(audio, "micNr", micNr);
        JSONOP.putJsonInt(audio, "micNrLevel", micNrLevel);

        return audio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order defines the parcel layout and must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(audioVolume);
        dest.writeInt(audioAutoMute);
        dest.writeInt(audioJitterBuffer);
        dest.writeInt(audioHpf);
        dest.writeInt(audioNr);
        dest.writeInt(audioNrLevel);
        dest.writeInt(micEnable);
        dest.writeInt(micVolume);
        dest.writeInt(micGain);
        dest.writeInt(micAec);
        dest.writeInt(micAgc);
        dest.writeInt(micAgcTarget);
        dest.writeInt(micHpf);
        dest.writeInt(micNr);
        dest.writeInt(micNrLevel);
    }

    /**
     * Lets Android rebuild a D26VAudio from a parcel through the protected constructor; newArray
     * returns a null-filled array of the requested size.
     */
    public static final Creator<D26VAudio> CREATOR = new Creator<D26VAudio>() {
        @Override
        public D26VAudio createFromParcel(Parcel in) {
            return new D26VAudio(in);
        }

        @Override
        public D26VAudio[] newArray(int size) {
            return new D26VAudio[size];
        }
    };
}
