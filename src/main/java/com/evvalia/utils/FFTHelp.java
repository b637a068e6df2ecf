/*
 * Runs an FFT on a worker thread over float samples fed through writeData, and hands each result
 * to the listener. start ends any earlier worker, then launches one that builds its FFT state
 * under a shared lock and computes roughly every fftRate milliseconds once a full frame is
 * buffered. After each calculation it discards old samples while two or more frames remain. stop
 * clears the running flag and joins the worker, which then releases its state; writes made before
 * setup or after release are dropped.
 */
package com.evvalia.utils;

import android.util.Log;

import com.evvalia.ffcodec.FFT;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class FFTHelp {
	public interface FFTHelpListener {
		void onFftDataCapture(FFTHelp fh, float[] data, int dataOffset, int dataNumber);
	}

	private FFTReadThread mThread = null;
	private FFTHelpListener mListener = null;
	
	public int start(int sampleRate, int channels) {
		// Defaults to a 1024-point FFT every 50 ms.
		return start(sampleRate, channels, 1024, 50);
	}
	
	/**
	 * fftSize is the FFT length (channels is never read); unless it is a power of two the
	 * worker ends at once and reports nothing.
	 */
	public int start(int sampleRate, int channels, int fftSize, int fftRate) {
		stop();
		mThread = new FFTReadThread(this, sampleRate, channels, fftSize, fftRate);
		mThread.start();
		
		// Returns 0 even for a rejected fftSize, because that check runs later on the worker
		// thread.
		return 0;
	}
	
	public void stop() {
		if (mThread != null) {
			mThread.cancel();
			// Blocks until the worker has left its loop and released its FFT state.
			mThread.waitUntilDone();
			mThread = null;
		}
	}
	
	/**
	 * 将原始音频数据输入到fft模块
	 * @param data
	 * @param off
	 * @param len
	 */
	public void writeData(float[] data, int off, int len) {
		if (mThread != null) {
			mThread.writeData(data, off, len);
		}
	}
	
	public void setListener(FFTHelpListener l) {
		mListener = l;
	}

	private static class FFTReadThread extends Thread {
		private ReentrantLock mLock = new ReentrantLock();
		private FloatArray mData = null;
		private FFT mFFT = null;
		private float[] mFFTResult = null;
		private WeakReference<FFTHelp> mHelpRef = null;
		private AtomicBoolean mRunning = new AtomicBoolean();
		
		private int mSampleRate = 0;
		private int mChannels = 0;
		/**
		 * FFT length, and the minimum buffered count before a calculation runs.
		 */
		private int mSamples = 0;
		private int mRate = 0;
		
		/**
		 * Zero marks the first discard, which drops three quarters of a frame instead of a whole
		 * one.
		 */
		private int mRemoveTimes = 0;
		
		public FFTReadThread(FFTHelp fh, int sampleRate, int channels, int fftSize, int fftRate) {
			mHelpRef = new WeakReference<FFTHelp>(fh);
			mSampleRate = sampleRate;
			mChannels = channels;
			mSamples = fftSize;
			mRate = fftRate;
			// Set before the thread starts, so a cancel() that comes first is not overwritten.
			mRunning.set(true);
		}
		
		public int startRead(int sampleRate, int channels, int samples, int rate) {
			int bits = getBits(samples);
			if (bits < 0) return -1;
			
			mFFT = new FFT();
			mFFT.start(bits);
			// For 1024 samples getBits gives 10, so the result array holds 2048 floats, twice the
			// FFT length.
			mFFTResult = new float[(1 << bits)*2];
			mData = new FloatArray();
			
			mRemoveTimes = 0;
			
			return 0;
		}
		
		public void stopRead() {
			if (mData != null) mData = null;
			if (mFFTResult != null) mFFTResult = null;
			
			if (mFFT != null) {
				mFFT.stop();
				mFFT = null;
			}
		}
		
		public void writeData(float[] data, int off, int len) {
			lock();
			
			if (mData != null) mData.appendData(data, off, len);
			
			unlock();
		}
		
		@Override
		public void run() {
			// Setup holds the lock, so writeData cannot run while mData is being created.
			lock();
			
			if (startRead(mSampleRate, mChannels, mSamples, mRate) < 0) {
				stopRead();
				unlock();
				return;
			}
			
			unlock();
			
			FFTHelp fh = mHelpRef.get();
			// 多长时间计算一次fft
			int fftRate = mRate;
			if (fftRate <= 0) fftRate = 50;
			// 用于记录当前时间
			long ts = System.currentTimeMillis();
			Log.e("FFHelp", "rate = " + fftRate);
			int times = 0;
			while (mRunning.get()) {
				// Calculation n is due at ts + n*fftRate; with 50 ms the third waits until 100 ms
				// after start. times only advances after a calculation, so late ones run back to
				// back until the schedule catches up.
				if (ts + (long) times*fftRate > System.currentTimeMillis()) {
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				lock();
				if (mData == null || mData.length() < mSamples) {
					unlock();
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				unlock();

				// 计算fft
				lock();
				// The lock was released in between, so the buffered count is checked again.
				if (mData == null || mData.length() < mSamples) {
					unlock();
					continue;
				}
				// Reads mSamples values from the oldest unread sample; the listener gets the whole
				// result array only when calc returns a positive length.
				int fftLen = mFFT.calc(mData.data, mData.offset, mSamples, mFFTResult);
				
				// 计算结果回调给上层
				if (fh.mListener != null && fftLen > 0) {
					fh.mListener.onFftDataCapture(fh, mFFTResult, 0, mFFTResult.length);
				}

				// With 1024-sample frames and 2500 buffered, the first pass drops 768, leaving
				// 1732, below two frames, so trimming stops.
				while (mData.length() >= mSamples*2)  {
					// 先取3/4帧，之后每次取1帧
					if(mRemoveTimes == 0){
						mData.readData(null, 0, mSamples*3/4);
					}else{
						mData.readData(null, 0, mSamples);
					}

					mRemoveTimes ++;
				}
				times++;
				unlock();
			}
			// Once released, later writeData calls find a null buffer and do nothing.
			lock();
			
			stopRead();
			
			unlock();
		}
		
		public void cancel() {
			mRunning.set(false);
		}
		
		public void waitUntilDone() {
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void lock() {
			mLock.lock();
		}
		
		private void unlock() {
			mLock.unlock();
		}

		private int getBits(int dataLen) {
			// Returns log2 of a power of two and -1 otherwise: 1024 gives 10, while 1000 gives -1
			// because 1<<9 is 512.
			if (dataLen <= 1) return 0;
			
			int bits = 0;

			int n = dataLen;
			while (n > 1) {
				n >>= 1;
				bits++;
			}
			
			if ((1<<bits) == dataLen) return bits;
			
			return -1;
		}
	}
}
