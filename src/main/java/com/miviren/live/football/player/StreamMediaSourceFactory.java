/*
 * Picks an ExoPlayer media source for one stream URI by the content type inferred from the URI's
 * last path segment, and builds it on a data source stack that reports to a shared bandwidth
 * meter. The constructor fixes the type once; createMediaSource then builds a DASH,
 * SmoothStreaming, HLS or progressive source, each reading through createDataSourceFactory, which
 * wraps an HTTP factory carrying a fixed user-agent string. StreamPlayer takes both the media
 * source and the data source factory when it wraps the stream for ads.
 */
package com.miviren.live.football.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.Util;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.Objects;

class StreamMediaSourceFactory {
    private final int streamType;
    private final Context context;
    private final Uri uri;
    private final DefaultBandwidthMeter bandwidthMeter;

    StreamMediaSourceFactory(final Context context, final Uri uri) {
        this.uri = uri;
        this.context = context;
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // The type comes from the file extension of the last segment, so a path ending in
        // index.m3u8 gives HLS; the query string is not part of the path and does not count.
        if (uri.getLastPathSegment() != null)
            streamType = Util.inferContentType(Objects.requireNonNull(uri.getLastPathSegment()));
        else {
            // A URI with no last segment still gets a type instead of throwing, and the case is
            // logged to Crashlytics.
            streamType = Util.inferContentType("");
            Crashlytics.log("Error : Stream type uri went null.");
        }
    }

    private DataSource.Factory buildHttpDataSourceFactory()
    {
        // The given string becomes the application-name part of the agent, which Util then follows
        // with the app version and platform details.
        final String userAgent = Util.getUserAgent(context, "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36");
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }
    DataSource.Factory createDataSourceFactory()
    {
        // DefaultDataSourceFactory handles local, asset and content URIs itself and sends network
        // URIs to the HTTP factory; both report transfers to the same bandwidth meter.
        return new DefaultDataSourceFactory(context, bandwidthMeter, buildHttpDataSourceFactory());
    }
    MediaSource createMediaSource() {
        // Cases are ExoPlayer's C.TYPE_* values from inferContentType: 0 DASH, 1 SmoothStreaming,
        // 2 HLS, 3 anything else as a progressive file. Each call builds a new data source
        // factory.
        switch (streamType) {
            case 0:
                DashMediaSource.Factory dash=new DashMediaSource.Factory(createDataSourceFactory());
                dash.setManifestParser(new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser());
                return dash.createMediaSource(uri);
            case 1:
                SsMediaSource.Factory sls=new SsMediaSource.Factory((createDataSourceFactory()));
                sls.setManifestParser(new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser());
                return sls.createMediaSource(uri);
            case 2:
                HlsMediaSource.Factory hls=new HlsMediaSource.Factory(createDataSourceFactory());
                hls.setPlaylistParserFactory(new com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory());
                return hls.createMediaSource(uri);
            case 3:
                return new ProgressiveMediaSource.Factory(createDataSourceFactory()).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + streamType);
        }
    }
}
