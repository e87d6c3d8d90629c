// Stand-in for CircleLineVisualizer of the gauravk audio-visualizer library (not served here): a
// View that draws the waveform of an audio session (android.media.audiofx.Visualizer) as lines
// around a circle, with the circle itself when setDrawLine(true).
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws only what this code does: 60 white lines and an optional circle, with stroke width scaled
 * to screen density. The library's own colour, density and other look settings have no counterpart
 * here, and the attributes passed in reach only the View constructor.
 */
public class CircleLineVisualizer extends View {

    private static final int LINES = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer visualizer;
    private byte[] wave;
    private boolean drawLine;

    public CircleLineVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** Needs the RECORD_AUDIO permission, as with the library. */
    public void setAudioSessionId(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    wave = waveform;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w("CircleLineVisualizer", "no visualizer for session " + audioSessionId, e);
            visualizer = null;
        }
    }

    public void setDrawLine(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /** Stops the capture and frees the audio effect. */
    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        wave = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.6f, room = Math.min(cx, cy) - radius;
        if (drawLine) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        byte[] w = wave;
        if (w == null || w.length == 0) return;
        for (int i = 0; i < LINES; i++) {
            // 8-bit unsigned samples around 128: the distance from the middle is the loudness
            int amplitude = Math.abs((w[i * w.length / LINES] & 0xff) - 128);
            float length = room * amplitude / 128f;
            double angle = 2 * Math.PI * i / LINES;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            canvas.drawLine(cx + radius * cos, cy + radius * sin,
                    cx + (radius + length) * cos, cy + (radius + length) * sin, paint);
        }
    }
}
