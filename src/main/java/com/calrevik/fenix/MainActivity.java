/*
 * Hosts a radio station screen: a WebView showing the station's site, with play and stop buttons
 * that drive the StreamService playback service. onCreate builds the UI and the notification
 * channel. onStart binds and starts the service, and onDestroy undoes both. Button presses travel
 * to the service as Messenger messages carrying replyMessenger. The service sends player states
 * back to HandlerStreamingMsg, which switches the buttons and status text. mBound and
 * streamService are shared between the connection callbacks and sendMessageToService, so commands
 * sent before the connection completes are dropped.
 */
package com.calrevik.fenix;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Window in milliseconds within which a second back press at the WebView's first page closes
     * the activity.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * can never finish the activity.
     */
    private long mBackPressed;

    private ImageButton btnPlay;
    private ImageButton btnStop;
    private TextView txtStatus;

    private String radioName;

    private WebView myWebView;

    /**
     * Set only while connected, by the ServiceConnection below; sendMessageToService relies on it
     * together with mBound.
     */
    Messenger streamService = null;
    Messenger replyMessenger = null;
    boolean mBound = false;
    // Set once onStart has bound and started the service, whether or not it has connected yet.
    boolean mStarted = false;

    /**
     * Back first walks the WebView history; only at the first page does the double-press exit
     * apply. Example: a press at 10000 ms stores 10000; a second press at 11500 ms passes 10000 +
     * 2000 > 11500 and finishes, but one at 12500 shows the toast again and stores 12500.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            if(myWebView.canGoBack()){
                myWebView.goBack();
            }else {
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "Presiona ATRÁS de nuevo para salir", Toast.LENGTH_SHORT).show();
                    mBackPressed = System.currentTimeMillis();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main);
        // Pads the root view by the system bar insets, so content drawn edge to edge is not hidden
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        radioName = getResources().getString(R.string.radio_name);

        btnPlay = findViewById(R.id.btnPlay);
        btnStop = findViewById(R.id.btnStop);
        txtStatus = findViewById(R.id.lblStatus);
        myWebView = findViewById(R.id.webview);

        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        final TextView txtStationName = findViewById(R.id.txtStationName);
        // The marquee only scrolls while the TextView is selected and single-line, so all three
        // settings are needed for long station names.
        txtStationName.setSelected(true);
        txtStationName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtStationName.setSingleLine(true);
        txtStationName.setText(radioName);

        // From Android 13 on, notifications, including the foreground service's, need a runtime
        // grant; request code 11 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
            }
        }

        openBrowser();
        // The channel must exist before onStart starts the service, because StreamService posts
        // its foreground notification on this channel id.
        createNotificationChannel();

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Status replies from the service arrive here on the main thread; every outgoing command
        // carries this messenger as replyTo.
        replyMessenger = new Messenger( new HandlerStreamingMsg(this) );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        startStreamService();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        stopStreamService();
        super.onDestroy();
    }

    /**
     * Play and stop only send commands; the buttons' visibility changes later, when the service
     * reports the new player state.
     */
    @Override
    public void onClick(View v)
    {
        try {
            int id = v.getId();
            if (id == R.id.btnPlay) {
                sendMessageToService(StreamService.START_PLAYER);
            } else if (id == R.id.btnStop) {
                sendMessageToService(StreamService.STOP_PLAYER);
            }
        } catch (final Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted entry calls createNotificationChannel again, which has no visible effect if
        // the channel already exists; each denied entry shows a hint toast.
        if( requestCode == 11 )
        {
            for (int i = 0; i < permissions.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    createNotificationChannel();
                else
                    Toast.makeText(this, "Permisos de notificaciones denegados. Puede activarlos manualmente...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds first to get the Messenger, then starts the service as a foreground service, so it
     * keeps playing after the activity unbinds. The stream URL travels as an extra that
     * StreamService reads in onBind. mStarted is set at once, before any connection, so that
     * onDestroy still unbinds.
     */
    private void startStreamService()
    {
        if( !mBound ){
            Intent i = new Intent(this, StreamService.class);
            i.putExtra("streamUrl", getResources().getString(R.string.stream_url));
            bindService(i, connection, Context.BIND_AUTO_CREATE);
            ContextCompat.startForegroundService(this, i);
            mStarted = true;
        }
    }

    /**
     * Unbinds and stops the service together, so playback ends when the activity is destroyed.
     */
    private void stopStreamService()
    {
        if( mStarted ){
            unbindService(connection);
            stopService(new Intent(this, StreamService.class));
        }
    }

    /**
     * Commands are silently dropped while not bound, for example when a button is pressed before
     * onServiceConnected has run. The what field carries the StreamService action code.
     */
    private void sendMessageToService(int action)
    {
        if( mBound )
        {
            Message msg = Message.obtain(null, action, 0, 0);
            msg.replyTo = replyMessenger;
            try
            {
                streamService.send(msg);
            }
            catch( RemoteException e )
            {
                Log.e( "TAG", "An error occurred: " + e.getMessage(), e );
            }
        }
    }

    /**
     * The id must match the one StreamService passes to NotificationCompat.Builder. Low importance
     * keeps the ongoing playback notification silent.
     */
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel("GHStreamingHDChannel", radioName, NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription("Streaming HD");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Links to the listed social sites are handed to an external ACTION_VIEW intent instead of
     * loading in the WebView; all other URLs load in place.
     */
    private void openBrowser()
    {
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleBrowserUri(request.getUrl());
            }

            private boolean handleBrowserUri(Uri uri)
            {
                String strUri = uri.toString();
                // Matching is a plain substring test on the whole URL string, so any URL that
                // contains one of these fragments anywhere is sent out.
                if ( strUri.contains("instagram.") || strUri.contains("facebook.") ||
                     strUri.contains("twitter.")  || strUri.contains("x.com")      || strUri.contains("youtube.") ||
                     strUri.contains("tiktok.") )
                {
                    try {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(strUri));
                        startActivity(i);
                    } catch (Exception ex){
                        Toast.makeText(MainActivity.this, "No es posible abrir enlace", Toast.LENGTH_SHORT).show();
                    }
                    // Also steps the WebView back one page in its history. Returning true cancels
                    // the in-app load.
                    myWebView.goBack();
                    return true;
                }
                return false;
            }
        });
        myWebView.loadUrl(getResources().getString(R.string.radio_url));
    }

    /**
     * Static with a weak reference, so a message still queued after the activity is gone neither
     * keeps it in memory nor touches its views.
     */
    private static class HandlerStreamingMsg extends Handler
    {
        private final WeakReference<MainActivity> activityReference;

        HandlerStreamingMsg(MainActivity activity) {
            super(Looper.getMainLooper());
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message inputMessage)
        {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing())
            {
                return;
            }
            Bundle bundle = inputMessage.getData();
            String value = bundle.getString("value");
            if (value == null)
            {
                return;
            }
            // The values are ExoPlayer playback states as text, sent by StreamService: 3 ready, 1
            // idle, 4 ended, 2 buffering. Any other text is a player error message. A null error
            // message is already dropped by the null check above.
            if ( value.contentEquals("3") )
            {
                activity.btnPlay.setVisibility(View.INVISIBLE);
                activity.btnStop.setVisibility(View.VISIBLE);
                activity.txtStatus.setText(R.string.text_playing);
            }
            else if (value.contentEquals("1") || value.contentEquals("4") )
            {
                activity.btnPlay.setVisibility(View.VISIBLE);
                activity.btnStop.setVisibility(View.INVISIBLE);
                activity.txtStatus.setText(R.string.text_stopped);
            }
            else if (value.contentEquals("2") )
            {
                activity.txtStatus.setText(R.string.text_buffering);
            }
            else{
                Toast.makeText(activity, "Error: " + value, Toast.LENGTH_LONG).show();
            }
        }
    }


    ////////////////////////////////
    // SERVICE CONNECTION LISTENER
    ////////////////////////////////
    private final ServiceConnection connection = new ServiceConnection()
    {
        // As soon as the binding completes, playback is requested, so the stream starts without a
        // button press.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            streamService = new Messenger(service);
            mBound = true;
            sendMessageToService( StreamService.START_PLAYER );
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Runs while mBound is still true, so the release command is attempted before the
            // fields are cleared.
            sendMessageToService( StreamService.RELEASE_PLAYER );
            streamService = null;
            mBound = false;
        }
    };
}
