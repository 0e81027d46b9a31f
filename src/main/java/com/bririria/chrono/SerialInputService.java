package com.bririria.chrono;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bririria.serial.SerialDecoder;

/**
 * Reads the chronograph's serial signal from the audio jack (44100 Hz, 16-bit mono) on its own
 * thread and feeds every sample to SerialDecoder. Each packet becomes one shot_event, each change
 * of SerialDecoder.bClockSyncValid one sync_event (SYNCED or NOTSYNCED). The jack is not read
 * while Settings has BTC or BLE chosen, nor before RECORD_AUDIO is granted; both are looked at
 * again every IDLE_WAIT_MS, so MainActivity's permission request needs no callback. Stopping
 * the jack sends NOTSYNCED.
 *
 * A packet as GetNewRxPacket returns it: 0x35, length (10), 0x53, velocity low byte, velocity high
 * byte, battery mV low byte, battery mV high byte, unit, error, checksum. Error 0 is a shot.
 */
public class SerialInputService extends Service implements Runnable
{
	static final String TAG = "SerialInputService";

	static final int SAMPLE_RATE = 44100;
	static final int IDLE_WAIT_MS = 200;

	private volatile boolean mRunning = true;
	private Thread mThread = null;
	private boolean mSynced = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		mThread = new Thread(this, TAG);
		mThread.start();
	}

	@Override
	public void onDestroy()
	{
		mRunning = false;
		mThread.interrupt();
		try
		{
			mThread.join(1000);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void run()
	{
		AudioRecord record = null;
		short[] buffer = new short[1024];
		short[] packet = new short[SerialDecoder.MAX_RX_PACKET_LENGTH + 1];

		while (mRunning)
		{
			ChronoSettings settings = ChronoSettingsStore.get(this).getChronoSettings();

			if (settings.mBluetoothEnabled || settings.mBluetoothLeEnabled
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				if (record != null)
				{
					record.release();
					record = null;
					// Nothing can arrive now, so Home shows the line as not synced.
					mSynced = false;
					sendSync();
				}
				try
				{
					Thread.sleep(IDLE_WAIT_MS);
				}
				catch (InterruptedException e)
				{
					break;
				}
				continue;
			}

			SerialDecoder.bCompatibilityMode = settings.mCompatibilityMode;
			if (record == null)
			{
				SerialDecoder.SerialDecoderInit();
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.length * 4));
				record.startRecording();
			}

			int count = record.read(buffer, 0, buffer.length);
			for (int i = 0; i < count; i++)
			{
				SerialDecoder.DecodeAnalogSample(buffer[i]);

				if (SerialDecoder.IsNewPacketAvailable())
				{
					SerialDecoder.GetNewRxPacket(packet, SerialDecoder.MAX_RX_PACKET_LENGTH);

					Intent shot = new Intent(Typed.SHOT_NOTIFICATION);
					shot.putExtra(Typed.SHOT_VELOCITY_EXTRA, (short) (packet[3] | (packet[4] << 8)));
					shot.putExtra(Typed.SHOT_BATTERY_EXTRA, (short) (packet[5] | (packet[6] << 8)));
					shot.putExtra(Typed.SHOT_UNIT_EXTRA, packet[7]);
					shot.putExtra(Typed.SHOT_ERR_EXTRA, packet[8]);
					LocalBroadcastManager.getInstance(this).sendBroadcast(shot);
				}

				if (SerialDecoder.bClockSyncValid != mSynced)
				{
					mSynced = SerialDecoder.bClockSyncValid;
					sendSync();
				}
			}
		}

		if (record != null)
			record.release();
	}

	private void sendSync()
	{
		Intent sync = new Intent(Typed.SYNC_NOTIFICATION);
		sync.putExtra(Typed.SYNC_NOTIFICATION_EXTRA, mSynced ? Typed.SYNCED : Typed.NOTSYNCED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sync);
	}
}
