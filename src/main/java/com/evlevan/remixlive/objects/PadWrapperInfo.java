/*
 * Mutable pad description passed between components as a Parcelable. The *_PARAM constants are
 * integer ids collected into allParams. The fields carry the pad's sample, layout, playback,
 * envelope and trim settings. Parceling writes the fields in a fixed order that the Parcel
 * constructor mirrors exactly, ending with mediaType as a Serializable. That order is independent
 * of the parameter ids.
 */
package com.evlevan.remixlive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;

import java.util.HashSet;
import java.util.Set;

public  final class PadWrapperInfo implements Parcelable {

	/**
	 * Ids run 0 to 27 with 7 unused. MIX_COL_INDEX_PARAM is 24 despite its position, between
	 * ADSR_PARAM (23) and REPLAY_QUANTIZE_PARAM (25). A new id must not reuse an existing value,
	 * or allParams would silently hold fewer entries.
	 */
	public static final int PAD_ID_PARAM = 0;
	public static final int SAMPLE_ID_PARAM = PAD_ID_PARAM+1;
	public static final int ROW_PARAM = PAD_ID_PARAM+2;
	public static final int COL_PARAM = PAD_ID_PARAM+3;
	public static final int PAD_TYPE_PARAM = PAD_ID_PARAM+4;
	public static final int NAME_PARAM = PAD_ID_PARAM+5;
	public static final int PLAY_MODE_PARAM = PAD_ID_PARAM+6;
	public static final int MIX_COL_INDEX_PARAM = PAD_ID_PARAM+24;
	public static final int KEY_PARAM = PAD_ID_PARAM+8;
	public static final int INSTRUMENT_PARAM = PAD_ID_PARAM+9;
	public static final int SAMPLE_TYPE_PARAM = PAD_ID_PARAM+10;
	public static final int BEATS_PARAM = PAD_ID_PARAM+11;
	public static final int GAIN_PARAM = PAD_ID_PARAM+12;
	public static final int PAN_PARAM = PAD_ID_PARAM+13;
	public static final int QUANTIZE_PARAM = PAD_ID_PARAM+14;
	public static final int BPM_PARAM = PAD_ID_PARAM+15;
	public static final int REPEAT_FREQ_PARAM = PAD_ID_PARAM+16;
	public static final int PITCH_PARAM = PAD_ID_PARAM+17;
	public static final int IS_REVERSE_PARAM = PAD_ID_PARAM+18;
	public static final int FILEPATH_PARAM = PAD_ID_PARAM+19;
	public static final int LINK_GROUP_PARAM = PAD_ID_PARAM+20;
	public static final int LINK_LAUNCHER_PARAM = PAD_ID_PARAM+21;
	public static final int SHOCK_GROUP_PARAM = PAD_ID_PARAM+22;
	public static final int ADSR_PARAM = PAD_ID_PARAM+23;
	public static final int REPLAY_QUANTIZE_PARAM = PAD_ID_PARAM+25;
	public static final int WAVEFORM_PARAM = PAD_ID_PARAM+26;
	public static final int IS_TIME_STRETCH_PARAM = PAD_ID_PARAM+27;


	// Database stuff
	public long padId;
	public long sampleId;
	public int colNo;
	public int rowNo;
	public int playModeId;
	public boolean isUser;
	public RemixLiveDatabaseHelper.Samples.MediaType mediaType;
	public int instrumentId;
	public int sampleType;
	public int beats;
	public int linkGroup;
	public int shockGroup;
	public boolean isLinkLauncher;
	public float gain;
	public float pan;
	public float quantize;
	public float replayQuantize;
	public float bpm;
	public float repeatFreq;
	public int pitch;
	public boolean isReverse;
	public String filePath;
	public String name;
	/**
	 * -1 is the default key id for pads built with the no-argument constructor.
	 */
	public int keyId = -1;
	public float start;
	public float end;
	public float cutStart;
	public float cutEnd;
	public int mixColIndex;
	public float attack;
	public float decay;
	public float sustain;
	public float release;
	public boolean isTimeStretch;

	/**
	 * Holds all 27 distinct parameter ids. It is a static mutable set shared by every user of the
	 * class.
	 */
	public static final Set<Integer> allParams = new HashSet<>();

	static {
		allParams.add(PAD_ID_PARAM);
		allParams.add(SAMPLE_ID_PARAM);
		allParams.add(ROW_PARAM);
		allParams.add(COL_PARAM);
		allParams.add(PAD_TYPE_PARAM);
		allParams.add(NAME_PARAM);
		allParams.add(PLAY_MODE_PARAM);
		allParams.add(MIX_COL_INDEX_PARAM);
		allParams.add(KEY_PARAM);
		allParams.add(INSTRUMENT_PARAM);
		allParams.add(SAMPLE_TYPE_PARAM);
		allParams.add(BEATS_PARAM);
		allParams.add(GAIN_PARAM);
		allParams.add(PAN_PARAM);
		allParams.add(QUANTIZE_PARAM);
		allParams.add(BPM_PARAM);
		allParams.add(REPEAT_FREQ_PARAM);
		allParams.add(PITCH_PARAM);
		allParams.add(IS_REVERSE_PARAM);
		allParams.add(FILEPATH_PARAM);
		allParams.add(LINK_GROUP_PARAM);
		allParams.add(LINK_LAUNCHER_PARAM);
		allParams.add(SHOCK_GROUP_PARAM);
		allParams.add(ADSR_PARAM);
		allParams.add(REPLAY_QUANTIZE_PARAM);
		allParams.add(WAVEFORM_PARAM);
		allParams.add(IS_TIME_STRETCH_PARAM);
	}



	public PadWrapperInfo() {
	}


	/**
	 * The read order must match writeToParcel field for field. Moving one entry, for example
	 * isTimeStretch before isReverse, swaps values without any error.
	 */
	protected PadWrapperInfo(Parcel in) {
		rowNo = in.readInt();
		colNo = in.readInt();
		mixColIndex = in.readInt();
		padId = in.readLong();
		sampleId = in.readLong();
		name = in.readString();
		playModeId = in.readInt();
		// Booleans are stored as single bytes, and any nonzero byte reads back as true.
		isUser = in.readByte() != 0;
		keyId = in.readInt();
		instrumentId = in.readInt();
		sampleType = in.readInt();
		beats = in.readInt();
		gain = in.readFloat();
		pan = in.readFloat();
		quantize = in.readFloat();
		replayQuantize = in.readFloat();
		bpm = in.readFloat();
		repeatFreq = in.readFloat();
		pitch = in.readInt();
		isReverse = in.readByte() != 0;
		isTimeStretch = in.readByte() != 0;
		filePath = in.readString();
		linkGroup = in.readInt();
		shockGroup = in.readInt();
		isLinkLauncher = in.readByte() != 0;
		attack = in.readFloat();
		decay = in.readFloat();
		sustain = in.readFloat();
		release = in.readFloat();
		start = in.readFloat();
		end = in.readFloat();
		cutStart = in.readFloat();
		cutEnd = in.readFloat();
		// The enum is read through Java serialization and cast back. It is written last, so it is
		// read last.
		mediaType = (RemixLiveDatabaseHelper.Samples.MediaType) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rowNo);
		dest.writeInt(colNo);
		dest.writeInt(mixColIndex);
		dest.writeLong(padId);
		dest.writeLong(sampleId);
		dest.writeString(name);
		dest.writeInt(playModeId);
		dest.writeByte((byte) (isUser ? 1 : 0));
		dest.writeInt(keyId);
		dest.writeInt(instrumentId);
		dest.writeInt(sampleType);
		dest.writeInt(beats);
		dest.writeFloat(gain);
		dest.writeFloat(pan);
		dest.writeFloat(quantize);
		dest.writeFloat(replayQuantize);
		dest.writeFloat(bpm);
		dest.writeFloat(repeatFreq);
		dest.writeInt(pitch);
		dest.writeByte((byte) (isReverse ? 1 : 0));
		dest.writeByte((byte) (isTimeStretch ? 1 : 0));
		dest.writeString(filePath);
		dest.writeInt(linkGroup);
		dest.writeInt(shockGroup);
		dest.writeByte((byte) (isLinkLauncher ? 1 : 0));
		dest.writeFloat(attack);
		dest.writeFloat(decay);
		dest.writeFloat(sustain);
		dest.writeFloat(release);
		dest.writeFloat(start);
		dest.writeFloat(end);
		dest.writeFloat(cutStart);
		dest.writeFloat(cutEnd);
		// writeSerializable also accepts a null mediaType.
		dest.writeSerializable(mediaType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PadWrapperInfo> CREATOR = new Creator<PadWrapperInfo>() {
		@Override
		public PadWrapperInfo createFromParcel(Parcel in) {
			return new PadWrapperInfo(in);
		}

		@Override
		public PadWrapperInfo[] newArray(int size) {
			return new PadWrapperInfo[size];
		}
	};
}
