package com.miviren.live.football.player;

import android.content.Context;
import android.net.Uri;

import c.e.a.c.l1.c0;
import c.e.a.c.l1.y;
import c.e.a.c.o1.i0;

import com.crashlytics.android.a_2;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.l;
import com.google.android.exoplayer2.upstream.q;
import com.google.android.exoplayer2.upstream.s;
import com.google.android.exoplayer2.upstream.u;

import java.util.Objects;

/**
 * Builds the media source for a single uri. The stream type is fixed once, from the uri's last
 * path segment.
 */
class StreamMediaSourceFactory {
    private final int streamType;
    private final Context context;
    private final Uri uri;
    private final q bandwidthMeter;

    StreamMediaSourceFactory(final Context context, final Uri uri) {
        this.uri = uri;
        this.context = context;
        bandwidthMeter = new q.b_2(context).a();
        // A missing segment is logged and classified from an empty string. Any type outside 0 to 3
        // makes createMediaSource throw.
        if (uri.getLastPathSegment() != null)
            streamType = i0.a0(Objects.requireNonNull(uri.getLastPathSegment()));
        else {
            streamType = i0.a0("");
            a_2.T("Error : Stream type uri went null.");
        }
    }

    private l.a_2 buildHttpDataSourceFactory()
    {
        final String userAgent = i0.Y(context, "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36");
        return new u(userAgent, bandwidthMeter);
    }
    l.a_2 createDataSourceFactory()
    {
        // Each call returns a new factory, but all of them share one bandwidthMeter.
        return new s(context, bandwidthMeter, buildHttpDataSourceFactory());
    }
    y createMediaSource() {
        // Cases 0 to 3 map to DASH, SmoothStreaming, HLS and c0 respectively.
        switch (streamType) {
            case 0:
                DashMediaSource.Factory dash=new DashMediaSource.Factory(createDataSourceFactory());
                dash.d(new com.google.android.exoplayer2.source.dash.k.c_2());
                return dash.b(uri);
            case 1:
                SsMediaSource.Factory sls=new SsMediaSource.Factory((createDataSourceFactory()));
                sls.d(new com.google.android.exoplayer2.source.smoothstreaming.e.b_2());
                return sls.b(uri);
            case 2:
                HlsMediaSource.Factory hls=new HlsMediaSource.Factory(createDataSourceFactory());
                hls.d(new com.google.android.exoplayer2.source.hls.t.b_2());
                return hls.b(uri);
            case 3:
                return new c0.a_2(createDataSourceFactory()).b(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + streamType);
        }
    }
}
