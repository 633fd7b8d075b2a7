package com.brilevex.snoppaeditor.squeeze.codec;

/**
 * One sample passed between decoders, mixers and encoders.
 */
public class CodecData {
	/** buffer data */
	public byte[] buffer;
	
	/**
	 * Source kinds for a sample: video, original audio or music.
	 */
	public static final int VIDEO_FLAG = 0;
	public static final int AUDIO_FLAG = 1;
	public static final int MUSIC_FLAG = 2;
	/** sample size */
	public int sampleSize;
	/** time stamp */
	public long timestamp;
	
	public int trackIndex;
	
	/**
	 * be similar to MediaCodec.BUFFER_FLAG_SYNC_FRAME
	 */
	public int sampleFlag;
	
	/**the ms the origin start*/
	public long oringTimestampMs;

	/**
	 * @param buff the buff needs encoding
	 * @param time encode time
	 */
	public CodecData(byte[] buff,long time,int track,int flag,int size,long oringTimestamp) {
		this.buffer = buff;
		this.sampleFlag = flag;
		this.timestamp = time;
		this.trackIndex = track;
		this.sampleSize = size;
		this.oringTimestampMs = oringTimestamp;
	}
	
	@Override
	public String toString() {
		return "CodecData<|>sampleSize="+sampleSize+"<|>timestamp="+timestamp
				+"<|>trackIndex="+trackIndex+"<|>sampleFlag="+sampleFlag+"<|>orginTimestampMs="+oringTimestampMs;
	}
}
