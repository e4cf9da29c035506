/*
 * Test screen that asks for the record-audio permission and drives an IAudioSource from a worker
 * thread. The start button spawns a thread running run, which sets bIsRunning and reads 44.1 kHz
 * 16-bit stereo from the microphone for up to 100 seconds. The stop button clears bIsRunning,
 * which ends the read loop at its next check; the flag is volatile because the UI thread writes it
 * while the worker thread reads it.
 */
package com.pi.pisource;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements Runnable{
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1000;
    private String TAG = "test_source";
    private Button startButton;
    private Button stopButton;
    private TextView textView;

    private Thread thread; // encoding thread
    private volatile boolean bIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestRecordPermission(Manifest.permission.RECORD_AUDIO);

        // working with encoder
        startButton = findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle( "encoder start" );
                // Each click starts a new thread, and the field keeps only the latest one.
                thread = new Thread(MainActivity.this);
                thread.start();
            }
        });

        // stop the encoder
        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("encoder stop");
                bIsRunning = false;
            }
        });

    }

    @Override
    public void run() {
        Log.i(TAG, "encoding thread is running");
        // Set on the worker thread itself, just before reading starts.
        bIsRunning = true;

        TestAudioSource(100);
        Log.i(TAG, "encoding thread is exit");
    }

    // runtime permission
    void requestRecordPermission(String permission){
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, no request is made at all.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denial is only logged; the start button stays usable.
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)  {
                    // permission denied, Disable the functionality that depends on this permission.
                    Log.e(TAG,"permission denied");
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    void TestAudioSource(int durationInSecond) {
        int ret = 0;
        // The factory returns null for unmapped types, but MIC always maps to a source.
        IAudioSource source = AudioSourceFactory.createAudioSource(IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC);
        // read data
        int samplerate = 44100;
        int channels = 2;
        int bitsPerSample = 16;
        ret = source.open(samplerate,channels,bitsPerSample);
        if (ret < 0) {
            Log.e(TAG, "source open failed");
            return;
        }

        // 2048 bytes per request, below the denoiser path's warning threshold of 7680 (3840 * 2).
        int bufSize = 1024 * 2;
        byte[] buf = new byte[bufSize];

        int readLen = 0;
        long totalDuration = 0;
        long maxDuration = durationInSecond * 1000;
        long totalSize = 0;
        // 44100 * 2 * 16 / 8 = 176400 bytes per second, so the 100-second limit is reached after
        // 17,640,000 bytes.
        int bytesPerSecond = samplerate * channels * bitsPerSample/8;
        do {
            // A return of 0 keeps the loop going; only a negative value ends it on error.
            readLen = source.readData(buf, bufSize);
            if (readLen > 0) {
                totalSize += readLen;
                // Milliseconds of audio read so far, e.g. 176400 bytes gives 1000.
                totalDuration = totalSize * 1000 / bytesPerSecond;
            }
            Log.i(TAG, "read data:" + readLen);
        } while(readLen >= 0 && totalDuration < maxDuration && bIsRunning);

        Log.i(TAG,"reading finish");
        // Runs on every exit from the loop, whether by stop, time limit or read error.
        ret = source.close();
    }
}
