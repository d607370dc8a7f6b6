/*
 * Runs a SimpleExoPlayer for one stream inside a PlayerView, building the player on demand and
 * tearing it down with its track parameters and position saved so a later build can resume.
 * initializePlayer creates a track selector from the saved parameters, a StreamMediaSourceFactory
 * for currentUri and an AdsMediaSource that pairs the stream with an IMA ads loader, then seeks
 * and prepares; releasePlayer saves state and clears those objects. Start and release are split by
 * SDK level, 23 and below versus above, into public pairs a host calls from its lifecycle. The
 * error listener shows the message in a log text view and rebuilds everything when the text is
 * tapped.
 */
package com.miviren.live.football.player;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.miviren.live.football.R;

public class StreamPlayer implements PlaybackPreparer, PlayerControlView.VisibilityListener  {
    // Variables
    private final Uri sourceUri;
    private final Context context;
    private final AppCompatTextView logView;
    private final PlayerView playerView;
    /**
     * Kept across player rebuilds so track choices made on one player carry over to the next.
     */
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    /**
     * The ads loader outlives releasePlayer and is reused by the next build; only releaseMedia
     * releases it and sets it back to null.
     */
    private com.google.android.exoplayer2.ext.ima.ImaAdsLoader eventLogger;
    private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private Uri currentUri;
    /**
     * Starts as C.TIME_UNSET, so the first seekTo(0, resumePosition) begins at the window's
     * default position rather than at zero.
     */
    private long resumePosition = -9223372036854775807L;
    private StreamMediaSourceFactory mediaSourceFactory;
    /**
     * The same load control instance is handed to every player this object builds.
     */
    private final LoadControl loadControl = new DefaultLoadControl();
    private final AudioAttributes audioAttributes;
    // Constructor
    public StreamPlayer(final Context context, final PlayerView playerView, final Uri sourceUri)
    {
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setContentType(C.CONTENT_TYPE_MOVIE);
        audioAttributesBuilder.setUsage(C.USAGE_MEDIA);
        this.audioAttributes = audioAttributesBuilder.build();
        this.context=context;
        this.sourceUri=sourceUri;
        this.playerView=playerView;
        this.playerView.setPlaybackPreparer(this);
        this.logView=playerView.findViewById(R.id.logTxt);
        this.playerView.setControllerVisibilityListener(this);
        // 3 is AspectRatioFrameLayout.RESIZE_MODE_FILL, which stretches the video to the view's
        // bounds.
        this.playerView.setResizeMode(3);
        this.trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder(context).build();
    }
    // Player start
    private void initializePlayer() {
        // The null check makes repeated starts harmless while a player exists.
        if (player == null) {
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(context, adaptiveTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            // releasePlayer nulls the factory, so each build makes it again from currentUri;
            // setSourceUri must have run before the first start, because the factory reads the
            // URI's path.
            setSourceUri(currentUri);
            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context));
            builder.setLoadControl(loadControl);
            builder.setTrackSelector(trackSelector);
            player = builder.build();

            if (eventLogger == null) {
                eventLogger = new com.google.android.exoplayer2.ext.ima.ImaAdsLoader(context, sourceUri);
            }
            // Arguments are the content source, the ad tag as a DataSpec, an ads id, a factory for
            // ad media, the loader, and the view as ad view provider; the constructor URI is the
            // one used for the ad parts.
            mediaSource = new com.google.android.exoplayer2.source.ads.AdsMediaSource(mediaSourceFactory.createMediaSource(), new com.google.android.exoplayer2.upstream.DataSpec(sourceUri), sourceUri, new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(mediaSourceFactory.createDataSourceFactory()), eventLogger, playerView);
            playerView.setPlayer(player);
            // The loader is attached to the player before prepare, which the IMA loader needs.
            eventLogger.setPlayer(player);
            player.setPlayWhenReady(true);
            player.addListener(eventListener);
            // Seeking before prepare, and preparing with both reset flags false, keeps the resume
            // position for the first load.
            player.seekTo(0, resumePosition);
            player.setAudioAttributes(audioAttributes, true);
            player.prepare(mediaSource, false, false);
        }
    }
    // Player release
    private  void releasePlayer() {
        if (player != null) {
            // State is read before stop and release, while the selector and player still hold it.
            updateTrackSelectorParameters();
            updateResumePosition();
            player.stop();
            player.release();
            if(eventLogger!=null) {
                eventLogger.setPlayer(null);
            }
            playerView.setPlayer(null);
            player = null;
            trackSelector = null;
            mediaSource = null;
            mediaSourceFactory = null;
            if(eventLogger!=null) {
                eventLogger.setPlayer(null);
            }
        }
    }
    // Stores the current playback position so playback can resume from it.
    private void updateResumePosition() {
        // Only finite streams save a position: duration 90000 ms at position 45000 saves 45000,
        // while an unknown duration keeps the previous value.
        if (player != null && player.getDuration() != C.TIME_UNSET && player.getDuration() > 0) {
            resumePosition = Math.max(0, player.getCurrentPosition());
        }
    }
    // Saves the current track selector parameters.
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }
    // Player event listener.
    private final Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onPlayerError(ExoPlaybackException playbackException) {
            // Type 0 is a source error, 1 a renderer error and 2 an unexpected one; 3 uses the
            // exception's own message and 4 its cause's.
            switch (playbackException.type) {
                case 0:
                    logView.setText(playbackException.getSourceException().getMessage()+"\n Tap here to retry.");
                    break;
                case 1:
                    logView.setText(playbackException.getRendererException().getMessage()+"\n Tap here to retry.");
                    break;
                case 2:
                    logView.setText(playbackException.getUnexpectedException().getMessage()+"\n Tap here to retry.");
                    break;
                case 3:
                    logView.setText(playbackException.getMessage()+"\n Tap here to retry.");
                    break;
                case 4:
                    logView.setText(playbackException.getCause().getMessage()+"\n Tap here to retry.");
                    break;
            }
            // The tap listener removes itself so one tap triggers one retry. Exactly one release
            // method tears down the player for the current SDK level; releaseMedia then only frees
            // the ads loader, since player is null, and initializePlayer rebuilds from the
            // position releasePlayer saved.
            logView.setOnClickListener(e->{
                logView.setOnClickListener(null);
                releaseBeforeApi24();
                releaseOnNewApi();
                releaseMedia();
                updateResumePosition();
                initializePlayer();
            });
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // States are ExoPlayer's: 2 buffering clears old error text, 4 ended shows the
            // controls, 1 idle asks for a rebuild.
            switch (playbackState) {
                case 2:
                    logView.setText(null);
                    break;
                case 4:
                    playerView.showController();
                    break;
                case 1:
                    updateResumePosition();
                    initializePlayer();
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // After an error the current position is kept, so a retry resumes from it.
            if (player.getPlayerError() != null) {
                resumePosition = Math.max(0, player.getCurrentPosition());
            }
        }
    };
    //Listen visibility change of playerview controller.
    @Override
    public void onVisibilityChange(int visibility) {
        // The parent controls follow the controller's visibility; when the controller hides, an
        // open channel list or comment panel is closed by clicking its toggle button.
        if(playerView.getRootView().findViewById(R.id.parentControls)!=null) playerView.getRootView().findViewById(R.id.parentControls).setVisibility(visibility);
        if(playerView.findViewById(R.id.channelRecycler)!=null&&playerView.findViewById(R.id.channelRecycler).getVisibility()==View.VISIBLE&&visibility==View.GONE) playerView.findViewById(R.id.showChannelBtn).performClick();
        if(playerView.findViewById(R.id.commentLayout)!=null&&playerView.findViewById(R.id.commentLayout).getVisibility()==View.VISIBLE&&visibility==View.GONE) playerView.findViewById(R.id.showCommentsBtn).performClick();
    }
    // Player release media.
    public void releaseMedia() {
        // The player is released here but the field stays set; the ads loader is released and
        // nulled so the next build creates a new one.
        if (player != null) player.release();
        if (eventLogger != null) {
            eventLogger.release();
            eventLogger = null;
        }
    }

    public void releaseBeforeApi24()
    {
        // On SDK 23 and below release runs in this method; above 23 it runs in releaseOnNewApi.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    public void startIfNeeded()
    {
        // Also starts on newer SDKs when no player exists, so calling this together with
        // startOnNewApi builds only one player thanks to the null check.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    public void startOnNewApi()
    {
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    public void releaseOnNewApi()
    {
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    // Playback preparer callback, intentionally empty.
    @Override
    public void preparePlayback() {
    }
    // Sets the source uri and builds its media source factory.
    public void setSourceUri(Uri sourceUri) {
        // Only the next build uses the new URI; a running player keeps its current source until it
        // is released and rebuilt.
        this.currentUri=sourceUri;
        mediaSourceFactory = new StreamMediaSourceFactory(context, sourceUri);
    }
}
