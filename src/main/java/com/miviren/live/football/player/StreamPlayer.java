package com.miviren.live.football.player;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import c.e.a.c.a0;
import c.e.a.c.d1.i_2;
import c.e.a.c.h0;
import c.e.a.c.l1.y;
import c.e.a.c.n1.a_2;
import c.e.a.c.n1.g_2;
import c.e.a.c.o0;
import c.e.a.c.o1.i0;
import c.e.a.c.p0;
import c.e.a.c.x;
import c.e.a.c.z;
import c.e.a.c.z0;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.f_2;
import com.miviren.live.football.R;

/**
 * Ties one player's lifecycle to the given PlayerView, which calls back into this object as its
 * playback preparer and controller visibility listener.
 */
public class StreamPlayer implements o0, f_2.d_2  {
    // Variables
    private final Uri sourceUri;
    private final Context context;
    private final AppCompatTextView logView;
    private final PlayerView playerView;
    private c.e.a.c.n1.c_2.c_3 trackSelectorParameters;
    private z0 player;
    private y mediaSource;
    private c.e.a.c.g1.a.a_2 eventLogger;
    private final g_2.b_2 adaptiveTrackSelectionFactory = new a_2.d_2();
    private c.e.a.c.n1.c_2 trackSelector;
    private Uri currentUri;
    /**
     * Starts at the same value that updateResumePosition rejects from X(). It is passed to g on
     * every rebuild and survives releasePlayer.
     */
    private long resumePosition = -9223372036854775807L;
    private StreamMediaSourceFactory mediaSourceFactory;
    private final h0 loadControl = new x();
    private final i_2 mediaOptions;
    // Constructor
    public StreamPlayer(final Context context, final PlayerView playerView, final Uri sourceUri)
    {
        i_2.b_2 optionsBuilder = new i_2.b_2();
        optionsBuilder.b(3);
        optionsBuilder.c(1);
        this.mediaOptions = optionsBuilder.a();
        this.context=context;
        this.sourceUri=sourceUri;
        this.playerView=playerView;
        this.playerView.setPlaybackPreparer(this);
        this.logView=playerView.findViewById(R.id.logTxt);
        this.playerView.setControllerVisibilityListener(this);
        this.playerView.setResizeMode(3);
        this.trackSelectorParameters = new c.e.a.c.n1.c_2.d_2(context).a();
    }
    // Player start
    private void initializePlayer() {
        // Nothing happens while a player exists, so repeated start calls never build a second one.
        if (player == null) {
            trackSelector = new c.e.a.c.n1.c_2(context, adaptiveTrackSelectionFactory);
            trackSelector.J(trackSelectorParameters);
            // This must run before the media source is built, because releasePlayer nulls
            // mediaSourceFactory. Reusing currentUri restores the last source set.
            setSourceUri(currentUri);
            z0.b_2 builder = new z0.b_2(context, new z(context));
            builder.b(loadControl);
            builder.c(trackSelector);
            player = builder.a();

            // eventLogger survives releasePlayer and is only dropped by releaseMedia, so a plain
            // restart reuses it.
            if (eventLogger == null) {
                eventLogger = new c.e.a.c.g1.a.a_2(context, sourceUri);
            }
            mediaSource = new c.e.a.c.l1.l0.h_2(mediaSourceFactory.createMediaSource(), mediaSourceFactory.createDataSourceFactory(), eventLogger, playerView);
            playerView.setPlayer(player);
            eventLogger.C(player);
            player.A(true);
            player.r(eventListener);
            player.g(0, resumePosition);
            player.F0(mediaOptions, true);
            player.C0(mediaSource, false, false);
        }
    }
    // Player release
    private  void releasePlayer() {
        if (player != null) {
            // Parameters and position are read while player and trackSelector still exist. The
            // lines below null both.
            updateTrackSelectorParameters();
            updateResumePosition();
            player.stop();
            player.a();
            if(eventLogger!=null) {
                eventLogger.C(null);
            }
            playerView.setPlayer(null);
            player = null;
            trackSelector = null;
            mediaSource = null;
            mediaSourceFactory = null;
            if(eventLogger!=null) {
                eventLogger.C(null);
            }
        }
    }
    // Stores the current playback position so playback can resume from it.
    private void updateResumePosition() {
        // A value of zero, below zero, or the sentinel from X() leaves the previous resumePosition
        // untouched. A negative C() is clamped to 0.
        if (player != null && player.X() != -9223372036854775807L && player.X() > 0) {
            resumePosition = Math.max(0, player.C());
        }
    }
    // Saves the current track selector parameters.
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            // The saved parameters are reapplied through J on the next initializePlayer.
            trackSelectorParameters = trackSelector.u();
        }
    }
    // Player event listener.
    private final p0.b_2 eventListener = new p0.b_2() {
        @Override
        public void j(a0 playbackException) {
            // Codes 0 to 4 each take the message from a different source. Any other code leaves
            // the earlier text in place.
            switch (playbackException.a) {
                case 0:
                    logView.setText(playbackException.g().getMessage()+"\n Tap here to retry.");
                    break;
                case 1:
                    logView.setText(playbackException.f().getMessage()+"\n Tap here to retry.");
                    break;
                case 2:
                    logView.setText(playbackException.h().getMessage()+"\n Tap here to retry.");
                    break;
                case 3:
                    logView.setText(playbackException.getMessage()+"\n Tap here to retry.");
                    break;
                case 4:
                    logView.setText(playbackException.e().getMessage()+"\n Tap here to retry.");
                    break;
            }
            logView.setOnClickListener(e->{
                // The listener is cleared first, so each error allows only one retry tap.
                logView.setOnClickListener(null);
                // The two calls are split on i0.a, so exactly one of them releases the player.
                // releaseMedia then drops eventLogger, so a fresh one is built.
                releaseBeforeApi24();
                releaseOnNewApi();
                releaseMedia();
                updateResumePosition();
                initializePlayer();
            });
        }

        @Override
        public void A(boolean playWhenReady, int playbackState) {
            // State 1 rebuilds the player, but initializePlayer does nothing while a player still
            // exists.
            switch (playbackState) {
                case 2:
                    logView.setText(null);
                    break;
                case 4:
                    playerView.E();
                    break;
                case 1:
                    updateResumePosition();
                    initializePlayer();
                    break;
            }
        }

        @Override
        public void f(int reason) {
            if (player.n() != null) {
                resumePosition = Math.max(0, player.C());
            }
        }
    };
    //Listen visibility change of playerview controller.
    @Override
    public void g(int visibility) {
        // Mirrors controller visibility onto parentControls. When the controller hides, clicking
        // the toggle buttons closes any open channel list or comment panel.
        if(playerView.getRootView().findViewById(R.id.parentControls)!=null) playerView.getRootView().findViewById(R.id.parentControls).setVisibility(visibility);
        if(playerView.findViewById(R.id.channelRecycler)!=null&&playerView.findViewById(R.id.channelRecycler).getVisibility()==View.VISIBLE&&visibility==View.GONE) playerView.findViewById(R.id.showChannelBtn).performClick();
        if(playerView.findViewById(R.id.commentLayout)!=null&&playerView.findViewById(R.id.commentLayout).getVisibility()==View.VISIBLE&&visibility==View.GONE) playerView.findViewById(R.id.showCommentsBtn).performClick();
    }
    // Player release media.
    public void releaseMedia() {
        if (player != null) player.a();
        if (eventLogger != null) {
            eventLogger.y();
            eventLogger = null;
        }
    }

    public void releaseBeforeApi24()
    {
        if (i0.a <= 23) {
            releasePlayer();
        }
    }

    public void startIfNeeded()
    {
        // When i0.a is 23 or less, this always attempts a start. Otherwise it starts only when no
        // player exists.
        if (i0.a <= 23 || player == null) {
            initializePlayer();
        }
    }

    public void startOnNewApi()
    {
        if (i0.a > 23) {
            initializePlayer();
        }
    }

    public void releaseOnNewApi()
    {
        if (i0.a > 23) {
            releasePlayer();
        }
    }

    // Playback preparer callback, intentionally empty.
    @Override
    public void a() {
    }
    // Sets the source uri and builds its media source factory.
    public void setSourceUri(Uri sourceUri) {
        // initializePlayer reads currentUri, so the new source takes effect on the next rebuild.
        this.currentUri=sourceUri;
        mediaSourceFactory = new StreamMediaSourceFactory(context, sourceUri);
    }
}
