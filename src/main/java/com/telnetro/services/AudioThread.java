/*
 * Runs two optional background loops over one voice connection. Playback takes ADPCM frames from
 * the head of a shared Vector that another thread fills, decodes them and writes 16-bit mono 8 kHz
 * PCM to an AudioTrack. Recording reads the microphone in 320-sample blocks, encodes each block
 * and writes it as a 118-byte packet to the output stream. Each loop runs while its volatile flag
 * is true: the start methods set the flag and spawn a thread, and the stop methods only clear it,
 * so the loop ends at its next check.
 */
package com.telnetro.services;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.telnetro.models.AudioFrame;
import com.telnetro.utils.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.av.media.av;

public class AudioThread {
    private static final String THIS_FILE = "AudioThread";
    /**
     * The pause after each loop pass; with one frame per pass, playback handles at most 50 frames
     * a second.
     */
    private static final int A_FRAME_PLAY_INTERVAL = 20;
    private Vector<AudioFrame> mInStreamVec;

    private volatile boolean mTracking;

    private volatile boolean mRecording;
    private DataOutputStream mVcaOS;
    private String mPhoneNumber;
    /**
     * Starts at 1 for each recording run and rises by one per packet; as a short, it wraps from
     * 32767 to -32768.
     */
    private short mPacketIndex;
    private int mChannelId;

    /**
     * Stores only the queue: no output stream, phone number or channel is set.
     */
    public AudioThread(Vector<AudioFrame> in) {
        mInStreamVec = in;
        mTracking = false;
        mRecording = false;
    }

    public AudioThread(Vector<AudioFrame> in, DataOutputStream vcaOS, String phoneNumber, int channelId) {
        mInStreamVec = in;
        mTracking = false;
        mRecording = false;
        mVcaOS = vcaOS;
        mPhoneNumber = phoneNumber;
        mChannelId = channelId;
    }

    public void startAudioTrack() {
        if (mTracking)
            return;
        mTracking = true; // set before the thread runs, so that a stop right after the start is not lost
        new Thread(new Runnable() {
            public void run() {
                AudioTrack track = null;
                try {
                    int nBufTrackSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufTrackSize, AudioTrack.MODE_STREAM );
                    ShortBuffer buffer = ShortBuffer.allocate(160);
                    track.play();
                    while (mTracking) {
                        try {
                            // The frame is read first and removed only after it has been written,
                            // so it stays queued until played; if the Vector empties between the
                            // size check and firstElement, the NoSuchElementException is caught
                            // and the loop goes on.
                            if ( mInStreamVec.size() > 0 ) {
                                AudioFrame frame = mInStreamVec.firstElement();
                                if ( frame != null ) {
                                    // A decode or write failure leaves this loop through the outer
                                    // catch.
                                    short[] audio_pcm = av.aud_adpcm_decode(frame.getFrameData(), frame.m_nAFrameLen);
                                    track.write(audio_pcm, 0, audio_pcm.length);
                                    mInStreamVec.remove(0);
                                }
                            }
                        } catch ( NoSuchElementException e ) {
                            e.printStackTrace();
                        }
                        Thread.sleep(A_FRAME_PLAY_INTERVAL);
                    }
                    track.stop();
                } catch ( Exception e ) {
                    e.printStackTrace();
                } finally {
                    if (track != null)
                        track.release(); // also stops it when the loop threw
                }
            }
        }).start();
    }

    public void stopAudioTrack() {
        mTracking = false;
    }

    public void startAudioRecord() {
        if (mRecording)
            return;
        mRecording = true; // as mTracking
        new Thread(new Runnable() {
            public void run() {
                AudioRecord recorder = null;
                try {
                    int nBufRecorderSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufRecorderSize*3);
                    // 320 samples are 40 ms of sound at 8000 Hz.
                    short [] audio = new short [320];
                    mPacketIndex = 1;
                    recorder.startRecording();
                    while(mRecording) {
                        int readSize = recorder.read(audio, 0, 320);
                        // Only ERROR_INVALID_OPERATION is skipped; readSize tells the encoder how
                        // many samples are valid.
                        if (readSize != AudioRecord.ERROR_INVALID_OPERATION) {
                            // The 118-byte array is sent whole, so any room the number and the
                            // encoded audio leave unused goes out as zero bytes; if they need more
                            // room, the BufferOverflowException ends recording through the outer
                            // catch.
                            ByteBuffer bb = ByteBuffer.allocate(118);
                            bb.put((byte)36);
                            bb.put((byte)0);
                            // 114 is the 118-byte total less these first four bytes.
                            bb.putShort((short)114);
                            bb.put((byte)-127);
                            bb.put((byte)-102);
                            bb.putShort(mPacketIndex++);
                            bb.put(Util.str2Bcd(mPhoneNumber));
                            bb.put((byte)mChannelId);
                            bb.put((byte)48);//暂时全为关键数据包
                            // The 12 time bytes are sent as zeros.
                            byte[] times = new byte[12];
                            bb.put(times);
                            bb.putShort((short)88);
                            byte[] audio_adpcm = av.aud_adpcm_encode(audio, readSize);
                            bb.put(audio_adpcm);
                            try {
                                mVcaOS.write(bb.array());
                            } catch (IOException e) {
                                e.printStackTrace();
                                mRecording = false; // the connection is gone: the talk ends
                            }
                        }
                        Thread.sleep(A_FRAME_PLAY_INTERVAL);
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                } finally {
                    if (recorder != null)
                        recorder.release(); // stops the recording and frees the microphone
                }
            }
        }).start();
    }

    public void stopAudioRecord() {
        mRecording = false;
    }

}
