/*
 * Plays a media stream passed in the "STREAM" intent extra, full screen, with the screen kept on.
 * The extra is split on '|': the first part is the media URL, and each later "Name:Value" part
 * becomes a request header, sent along with the fixed user agent in ua. initializePlayer builds
 * the player and releasePlayer tears it down. Lifecycle callbacks and PlaybackStateListener call
 * this pair to rebuild the player after pause, end or error. The count field and a background
 * WebView shape how errors are retried, and the cast button hands the bare URL to another app.
 */
package cl.sellania.newradioomega;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Holds the player and error state across lifecycle callbacks; player is null whenever no live
 * instance exists.
 */
public class PlayerActivity extends AppCompatActivity {

    WebView mWebView;

    SharedPreferences myPreferences;
    ImageButton atras;
    ImageButton openb;
    PlayerView playerView;
    private ProgressBar pgsBar;

    /**
     * Sent as the User-Agent header on every HTTP request the player makes, before any custom
     * headers from the stream string.
     */
    String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 11_1_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.192 Safari/537.36";

    private SimpleExoPlayer player;
    private boolean playWhenReady = true;

    private PlaybackStateListener playbackStateListener;
    String url_def = "";
    /**
     * Error counter: 0 until the first error or READY, then reset to 1 by each READY state.
     */
    int count = 0;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        myPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Orientation is only forced when the preference is set; otherwise the system default
        // applies.
        if(myPreferences.getBoolean("landscape", false)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pgsBar = findViewById(R.id.pBar);

        atras = findViewById(R.id.back);
        atras.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });

        openb = findViewById(R.id.cast);
        openb.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                open();
            }
        });

        // Shown from the start and hidden only once the listener sees STATE_READY.
        pgsBar.setVisibility(View.VISIBLE);
        playerView = findViewById(R.id.video_view);
        playbackStateListener = new PlaybackStateListener();

        // The whole raw string, headers included, is kept so later rebuilds, the WebView and
        // open() can each split it again.
        url_def = getIntent().getStringExtra("STREAM");
        initializePlayer(url_def);

        hideSystemUI();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent){
        hideSystemUI();
        // PlayerView gets the key first; only keys it does not consume fall through to the
        // activity's default handling, such as back.
        return (playerView.dispatchKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent));
    }

    private void initializePlayer(String url){
        HttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);

        // Stream string format: "url|Header:Value|Header:Value..."
        String[] split = url.split("\\|");

        if(split.length>1) {
            url = split[0];
        }

        player = new SimpleExoPlayer.Builder(this).build();

        // The lambda runs for each new data source, so every connection gets the user agent plus
        // the parsed headers from the captured split array.
        DataSource.Factory dataSourceFactory = () -> {
            HttpDataSource httpDataSource = httpFactory.createDataSource();
            httpDataSource.setRequestProperty("User-Agent", ua);

            if(split.length>1){
                for(int i = 1; i<split.length; i++) {
                    String[] headerSplit = split[i].split(":");
                    if(headerSplit.length>1) {
                        // Rejoin the value, which may itself contain ':'
                        String value = "";
                        for (int t = 1; t < headerSplit.length; t++) {
                            if (t > 1) {
                                value = value + ":" + headerSplit[t];
                            } else {
                                value = headerSplit[t];
                            }
                        }
                        Log.e("Se añadio =", headerSplit[0]);
                        httpDataSource.setRequestProperty(headerSplit[0], value);
                    }
                }
            }


            return httpDataSource;
        } ;

        MediaItem media = MediaItem.fromUri(url);

        // The substring test matches "m3u8" anywhere, including a query string. Those URLs get an
        // HLS source; all others let the default factory pick the format.
        if (url.contains("m3u8")) {
            HlsMediaSource.Factory mediaSourceFactory =
                    new HlsMediaSource.Factory(dataSourceFactory);

            HlsMediaSource mediaSource = mediaSourceFactory
                    .createMediaSource(media);
            player.setMediaSource(mediaSource);
        } else {
            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(dataSourceFactory);

            MediaSource mediaSource = mediaSourceFactory
                    .createMediaSource(media);
            player.setMediaSource(mediaSource);
        }


        playerView.setPlayer(player);

        player.setPlayWhenReady(playWhenReady);
        player.addListener(playbackStateListener);
        // Playback starts once buffering completes, because playWhenReady was set above.
        player.prepare();
    }

    @Override
    public void onStart() {
        super.onStart();
        hideSystemUI();
    }

    @Override
    public void onResume(){
        super.onResume();
        hideSystemUI();
        // onPause released the player; a return to the screen builds it again.
        if(player == null){
            initializePlayer(url_def);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Releasing here and again in onStop is harmless, since releasePlayer does nothing once
        // player is null.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView from the first error is still loading if no READY destroyed it.
        if(mWebView != null){
            mWebView.destroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }

    private void hideSystemUI() { getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void releasePlayer(){
        if(player != null){
            // Saved so a rebuilt player keeps the play or pause choice of the released one.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }


    private class PlaybackStateListener implements Player.EventListener{

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState){
                case ExoPlayer.STATE_IDLE:
                    break;

                case ExoPlayer.STATE_BUFFERING:
                    pgsBar.setVisibility(View.VISIBLE);
                    break;

                case ExoPlayer.STATE_READY:
                    hideSystemUI();
                    // Setting count to 1, not 0, keeps later errors from opening another WebView.
                    // After a READY, five more errors bring count to 6 and finish the activity.
                    count = 1;
                    if(mWebView != null){
                        mWebView.destroy();
                    }
                    pgsBar.setVisibility(View.GONE);
                    break;
                // A finished stream is rebuilt from scratch and starts playing again rather than
                // stopping.
                case ExoPlayer.STATE_ENDED:
                    releasePlayer();
                    initializePlayer(url_def);
                    break;


                // Any other state value is treated the same as STATE_ENDED.
                default:
                    releasePlayer();
                    initializePlayer(url_def);
                    break;
            }

        }

        @Override
        public void onPlayerError(ExoPlaybackException error){
            releasePlayer();
            // On the first failure, load the stream URL in a background WebView
            if(count == 0) {
                mWebView = new WebView(getApplicationContext());
                WebSettings webSettings = mWebView.getSettings();

                webSettings.setJavaScriptEnabled(true);

                String[] split = url_def.split("\\|");
                if (split.length > 1) {
                    mWebView.loadUrl(split[0]);
                } else {
                    mWebView.loadUrl(url_def);
                }
            }
            count++;
            // Starting from 0 with no READY in between, the sixth error makes count 6 and calls
            // finish(); initializePlayer below still runs on that call.
            if(count > 5){
                finish();
            }
            initializePlayer(url_def);
        }
    }

    /**
     * Opens the bare URL with ACTION_VIEW in whatever app handles it; the custom headers are not
     * passed along.
     */
    public void open(){
        String url = url_def;
        String[] split = url.split("\\|");
        if(split.length>1) {
            url = split[0];
        }

        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(in);
    }
}
