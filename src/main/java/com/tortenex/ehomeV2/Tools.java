/*
 * Static helpers for the app: key derivation and parameter encoding, byte and hex conversion,
 * connectivity and task checks, dialogs, notification posting with looping sound and periodic
 * vibration, and export of the debug log to an HTML file. Nearly every method stands alone and
 * needs a Context from the caller. Shared state is limited to a short-lived memory reading cache,
 * one MediaPlayer guarded by a lock, and a vibration Timer with its flag. startContinueNotify
 * starts the sound and vibration, and stopContinueNotify is the call that ends both. showNotify
 * and clearNotify share one notification id, so a new notification replaces the last one and
 * clearing removes it.
 */
package com.tortenex.ehomeV2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tortenex.common.DebugLog;
import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class Tools
{
    /**
     * Every notification posted by showNotify uses this id, so each post replaces the previous
     * one, and clearNotify cancels whichever is showing.
     */
    private static final   int        NotifyId_Msg           = 1;
    /**
     * Holds only this process's pid, filled on the first getMemory call and reused afterwards.
     */
    private static int[]              pids                   = null;
    /**
     * Time of the last real memory query in milliseconds; getMemory compares against it to serve
     * cached results.
     */
    private static long               preGetMemTick          = 0;
    private static float              preGetMemResult        = 0;

    private static StkLog             Log                    = new StkLog( "Tools" );
    private static NumberFormat       mFmtFloat              = new DecimalFormat( "0.00" );

    /**
     * Guards mediaPlayer so that stopping the old player and starting a new one cannot interleave
     * between threads.
     */
    private static Object              mediaPlayerLock  = new Object();
    private static MediaPlayer         mediaPlayer      = null;
    /**
     * Repeating vibration task created by startContinueNotify; it is cancelled and nulled on
     * restart and on stop.
     */
    private static Timer               vibrateTimer     = null;
    /**
     * Period between vibrations, in milliseconds.
     */
    private static int                 vibrateDelayPeriod = 3000;
    /**
     * Checked by each timer run, so a run that fires after stopContinueNotify has cleared it does
     * not vibrate.
     */
    private static boolean             continueNotify   = false;

    public static String generateMacKey(String p_strPassword)
    {
        // Colons are removed first, so "AA:BB" and "AABB" give the same key.
        String strPassword = p_strPassword.replace( ":", "" );
        byte[] toEncrypt = strPassword.getBytes();
        int iCount = toEncrypt.length;
        byte toBeEncrypt;
        byte[] strKey = "".getBytes();
        byte[] encryptedPassword = new byte[ iCount ];

        for ( int i = 0; i < iCount; i++ )
        {
            // Keeps the upper six bits of each byte, shifted down to the low six bits.
            toBeEncrypt = (byte) ( ( toEncrypt[ i ] >> 2 ) & 0x3F );

            // The extra mixing applies only to positions inside the key's length. It combines the
            // byte's two low bits, key bytes read from both ends, and the byte mirrored from the
            // end of the input.
            if ( i < strKey.length )
            {
                toBeEncrypt |=
                        ( ( toEncrypt[ i ] & 0x03 ) << 6 )
                    ^ strKey[ strKey.length - i - 1 ]
                    | strKey[ i ]
                    ^ toEncrypt[ iCount - i - 1 ];
            }
            // Each mixed byte is bit-inverted before it is stored.
            encryptedPassword[ i ] = (byte) ~toBeEncrypt;
        }

        // The result is the first 16 characters of the lowercased digest text.
        return getMD5( encryptedPassword ).toLowerCase().substring( 0, 16 );
    }

    /**
     * Parses the string as a decimal int and checks that every bit of the flag is set. For
     * example, "5" with flag 4 gives 5&4=4, so true, and with flag 6 gives 5&6=4, so false. Text
     * that does not parse is logged and gives false.
     */
    public static boolean chkFlag( String p_strVal, int p_iFlag )
    {
        try
        {
            int iVal = Integer.parseInt( p_strVal );

            return ( iVal & p_iFlag ) == p_iFlag;
        }
        catch( Exception ex )
        {
            Log.e( ex );
            return false;
        }
    }

    /**
     * Trims a toString result to a short class name. For example, "com.a.Foo@1b2c" becomes
     * "Foo@1b2c" after the last dot and then "Foo" before the '@'. A null argument gives
     * "Unknown".
     */
    public static String getClassName( Object p_oClass )
    {
        if  ( p_oClass == null ) return "Unknown";

        String str = p_oClass.toString();
        int i = str.lastIndexOf( "." );

        if ( i >= 0 )
        {
            str = str.substring( i + 1, str.length() );
        }

        i = str.indexOf( "@" );

        if ( i >= 0 )
        {
            str = str.substring( 0, i );
        }

        return str;
    }

    /**
     * Returns this process's total PSS in megabytes. Calls less than 2000 ms after the last real
     * query get the cached value back. getTotalPss reports kilobytes, so 51200 kB becomes 50.0.
     */
    public static float getMemory( Context p_Context )
    {
        long lTick = System.currentTimeMillis();

        // 1. don't call getProcessMemoryInfo in short period
        if ( lTick - preGetMemTick < 2000) return preGetMemResult;
        else preGetMemTick = lTick;

        // 2. start get memory usage
        if ( null == pids )
        {
            pids = new int[1];
            pids[0] = android.os.Process.myPid();
        }

        ActivityManager mAM = (ActivityManager) p_Context.getSystemService( Context.ACTIVITY_SERVICE );
        Debug.MemoryInfo[] miArr = mAM.getProcessMemoryInfo( pids );

        float ftTotalPss = 0.0f;
        for ( Debug.MemoryInfo oMemInfo : miArr )
        {
            ftTotalPss += oMemInfo.getTotalPss();
        }

        // Kilobytes divided by 1024 give megabytes, and the result is cached for the next calls
        // inside the window.
        preGetMemResult = ftTotalPss / 1024;
        return preGetMemResult;
    }

    /**
     * Digests the bytes with the named algorithm and appends each digest byte, masked to 0..255,
     * as formatted text. If the algorithm is unavailable, the error is logged and an empty string
     * is returned.
     */
    public static String getMD5( byte[] array)
    {
        MessageDigest m = null;

        try
        {
            m = MessageDigest.getInstance( "" );
            m.reset();
            m.update( array );

            StringBuilder hexString = new StringBuilder();
            byte[] hash = m.digest();
                for ( int aHash : hash ) {
                    hexString.append( String.format( "", 0xFF & aHash ) );
                }

            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(e);
        }

        return "";
    }

    public static String getMD5( String strTarget )
    {
        // Each char is cast to a byte, so only its low 8 bits survive. For example, 'A' (0x41)
        // stays 0x41, while a char above 0xFF loses its high byte.
        byte hash[] = new byte[ strTarget.length() ];

        for ( int idx = 0; idx < hash.length; idx++ )
        {
            hash[ idx ] = (byte) strTarget.charAt( idx );
        }

        return getMD5( hash );
    }

    /**
     * Reads p_iCount bytes as an unsigned little-endian number. For example, {0x34, 0x12} gives
     * 0x34 + 0x12*256 = 4660. More than four bytes overflow when the long is cut down to an int.
     */
    public static int ConvertToInt( byte[] p_byteArr, int p_iOffset, int p_iCount )
    {
        long lResult = 0;
        for( int idx = 0; idx < p_iCount; idx++ )
        {
            lResult += (long) ( toInt( p_byteArr[ p_iOffset + idx ] ) * Math.pow( 256, idx ) );
        }
        return (int) lResult;
    }

    // ################################################################### //

    private static boolean isConnectToInternet( Context      p_oContext,
                                                boolean      p_bWifiOnly )
    {
        try
        {
            ConnectivityManager connManager = (ConnectivityManager)p_oContext.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo mWifi = connManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            NetworkInfo mMobile = connManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
            NetworkInfo mEthernet = connManager.getNetworkInfo( ConnectivityManager.TYPE_ETHERNET );

            // In Wi-Fi-only mode only the Wi-Fi state counts. Otherwise Wi-Fi, mobile or Ethernet
            // being connected is enough, and the mobile and Ethernet entries may be null. Any
            // exception here is logged and reported as not connected.
            if ( p_bWifiOnly ) return mWifi.isConnected();
            else
            {
                return mWifi.isConnected() || mMobile != null && mMobile.isConnected() || mEthernet != null && mEthernet.isConnected();
            }
        }
        catch( Exception ex )
        {
            Log.e( ex );
            return false;
        }
    }

    public static boolean isConnectToWifi( Context      p_oContext )
    {
        return isConnectToInternet( p_oContext, true );
    }

    public static boolean isConnectToInternet( Context      p_oContext )
    {
        return isConnectToInternet( p_oContext, false );
    }

    // ################################################################### //

    public static boolean isEmailValid( String      p_strInput )
    {
        Pattern p = Pattern.compile( "", Pattern.CASE_INSENSITIVE );
        return p.matcher( p_strInput ).matches();
    }

    /**
     * Turns a signed byte into its unsigned value in 0..255. For example, -1 becomes 255 and 127
     * stays 127.
     */
    public static int toInt(byte b)
    {
        return b < 0 ? b + 256 : b;
    }

    /**
     * An instance method, unlike the others. The dialog window is given the system-alert type, so
     * it is shown above other windows rather than inside an activity. A title of -1 falls back to
     * the app name, and a message of -1 shows no message.
     */
    public void showSysAlertDialog( Context p_Context, int p_iTitle, int p_iMessage )
    {
        AlertDialog.Builder adb = new AlertDialog.Builder( p_Context );

        if ( p_iTitle == -1 ) adb.setTitle( R.string.app_name );
        else adb.setTitle( p_iTitle );

        if ( p_iMessage != -1 ) adb.setMessage( p_Context.getString( p_iMessage ) );

        adb.setPositiveButton( R.string.app_global_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
            }
        } );

        final AlertDialog alertDialog = adb.create();
        alertDialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT );
        alertDialog.show();
    }

    /**
     * Formats with exactly two decimal places through a shared DecimalFormat. For example, 3.14159
     * gives "3.14" and 2 gives "2.00".
     */
    public static String toFmtString( float p_ftValue )
    {
        return mFmtFloat.format( p_ftValue );
    }

    public static String toFmtString( double p_dbValue )
    {
        return mFmtFloat.format( p_dbValue );
    }

    /**
     * Both version getters look up this app's own package and throw NameNotFoundException if the
     * lookup fails.
     */
    public static int getVersionCode( Context p_oContext ) throws PackageManager.NameNotFoundException
    {
        PackageInfo oPkgInfo = p_oContext.getPackageManager().getPackageInfo( p_oContext.getPackageName(), 0 );
        return oPkgInfo.versionCode;
    }

    public static String getVersionName( Context p_oContext ) throws PackageManager.NameNotFoundException
    {
        PackageInfo oPkgInfo = p_oContext.getPackageManager().getPackageInfo( p_oContext.getPackageName(), 0 );
        return oPkgInfo.versionName;
    }

    // ################################################################### //

    public static boolean chkFlag( int p_iVal, int p_iFlag )
    {
        return ( p_iVal & p_iFlag ) == p_iFlag;
    }

    public static String getLogName()
    {
        return "log.txt";
    }

    /**
     * Returns the default when the node has no attribute with that name.
     */
    public static String getXmlNodeAttr( Node p_oNode, String p_strAttr, String p_strdefVal )
    {
        Node oAttr = p_oNode.getAttributes().getNamedItem( p_strAttr );

        return oAttr == null ? p_strdefVal : oAttr.getNodeValue();
    }

    public static String getSDPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getExtBasePath()
    {
        // The trailing slash lets callers append a file name directly.
        return getSDPath() + "/Tortenex_eHome/";
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream, and overwrites any existing
     * destination file.
     */
    public static void copyFile( File p_oSrc, File p_oDst ) throws IOException
    {
        InputStream in = new FileInputStream( p_oSrc );
        OutputStream out = new FileOutputStream( p_oDst );

        byte[] buffer = new byte[ 1024 ];
        int length;

        while ( ( length = in.read( buffer ) ) > 0 )
        {
            out.write( buffer, 0, length );
        }
        in.close();
        out.close();
    }

    // ################################################################### //

    public static boolean isAtNoConnectionActivity( Context p_oContext )
    {
        ActivityManager mAM = (ActivityManager) p_oContext.getSystemService( Context.ACTIVITY_SERVICE );
        ComponentName   oCN = mAM.getRunningTasks( 1 ).get( 0 ).topActivity;

        return "com.tortenex.ehomeV2.NoConnectionActivity".compareTo( oCN.getClassName() ) == 0;
    }

    @SuppressLint( "InlinedApi" )
    public static void showNotify( Context      p_oContext,
                                   Class<?>     p_oIntentClass,
                                   String       p_strTitle,
                                   String       p_strDesc,
                                   boolean      isAlert,
                                   boolean      showFullScreenMsg)
    {
        try
        {
            // Before Android O, a screen that is off is woken with a full wake lock plus a CPU
            // wake lock. Both are acquired with a 10 second timeout, so they release themselves.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            {
                PowerManager pm = (PowerManager) p_oContext.getSystemService(Context.POWER_SERVICE);

                if( !pm.isScreenOn() )
                {
                    PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                    wl.acquire( 10000 );
                    PowerManager.WakeLock wl_cpu = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                    wl_cpu.acquire( 10000 );
                }
            }

            // The channel id also names the channel and decides which of the two channels the
            // notification goes to.
            String                      CHANNEL_ID      = isAlert ? "Alert" : "Message";
            NotificationCompat.Builder  oBuilder        = new NotificationCompat.Builder( p_oContext.getApplicationContext(), CHANNEL_ID );

            oBuilder.setPriority    ( Notification.PRIORITY_MAX )
                    .setSmallIcon   ( R.drawable.ehome_v2_app_icon )
                    .setAutoCancel  ( true )
                    .setOnlyAlertOnce( false )
                    .setWhen        ( System.currentTimeMillis() )
                    .setTicker      ( p_strTitle + " " + p_strDesc )
                    .setContentTitle( p_strTitle )
                    .setContentText ( p_strDesc )
                    .setVisibility  ( Notification.VISIBILITY_PUBLIC);

            // The same pattern goes to the builder and, from O on, to the channel, so alerts and
            // messages follow one vibration setting.
            long[] EmptyVib = { };

            if ( isAlert )
            {
                // Alerts play a sound resource from this app's package, while plain messages use
                // the system default notification sound.
                Uri v = Uri.parse( "android.resource://" + p_oContext.getPackageName() + "" );
                oBuilder.setSound   ( v );
                oBuilder.setVibrate ( EmptyVib );
            }
            else
            {
                oBuilder.setSound   ( Settings.System.DEFAULT_NOTIFICATION_URI );
                oBuilder.setVibrate ( EmptyVib );
            }

            NotificationManager oNM = (NotificationManager) p_oContext.getSystemService(Context.NOTIFICATION_SERVICE );

            // Create the Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel oNotificationChannel = new NotificationChannel( CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                oNotificationChannel.enableVibration( true );
                oNotificationChannel.setVibrationPattern( EmptyVib );
                oNotificationChannel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );

                if ( isAlert ) oNotificationChannel.setBypassDnd( true );

                oNM.createNotificationChannel( oNotificationChannel );
            }

            if ( showFullScreenMsg )
            {
                // Both PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT, so a later
                // notification replaces the extras of an earlier pending intent.
                oBuilder.setContentIntent( PendingIntent.getActivity( p_oContext, 0,                              // context, requestCode
                                                               new Intent( p_oContext, p_oIntentClass ),     // intent
                                                               PendingIntent.FLAG_UPDATE_CURRENT ) );

                SimpleDateFormat df = new SimpleDateFormat( "yyyy/MM/dd hh:mm:ss" );
                Date oDate = new java.util.Date( System.currentTimeMillis() );
                Intent oIntent = new Intent();
                oIntent.setClass( p_oContext, FullScreenNotifyActivity.class );
                // The full-screen activity gets one text made of the timestamp, title and
                // description, each on its own line, plus whether this is an alert.
                oIntent.putExtra( "EXTRA_MSG" , df.format( oDate ) + "\n" + p_strTitle + "\n" + p_strDesc );
                oIntent.putExtra( "EXTRA_ALERT_TYPE" , isAlert );

                oBuilder.setFullScreenIntent( PendingIntent.getActivity( p_oContext, 0,
                                                                         oIntent,
                                                                         PendingIntent.FLAG_UPDATE_CURRENT ), true );
            }
            else
            {
                // A Dismiss action is added only when PadActivity reports the app is not in the
                // foreground. A Launch action is always added, and it is also used for tapping the
                // notification.
                if ( ! PadActivity.appForeground )
                {
                    PendingIntent oDismissIntent = DismissNotifyActivity.getDismissIntent( NotifyId_Msg, p_oContext );
                    oBuilder.addAction( android.R.drawable.ic_menu_close_clear_cancel, p_oContext.getString( R.string.app_btn_dismiss ), oDismissIntent );
                }

                PendingIntent oLaunchIntent = PendingIntent.getActivity(
                                                                p_oContext, 0,                          // context, requestCode
                                                                new Intent( p_oContext, p_oIntentClass ),   // intent
                                                                PendingIntent.FLAG_UPDATE_CURRENT );    // flags
                oBuilder.addAction( android.R.drawable.ic_menu_info_details, p_oContext.getString( R.string.app_btn_launch ), oLaunchIntent );
                oBuilder.setContentIntent( oLaunchIntent );
            }

            // Any exception while building or posting is logged and the notification is dropped.
            oNM.notify( NotifyId_Msg, oBuilder.build()  );
        }
        catch( Exception ex )
        {
            Log.e( ex );
        }
    }

    /**
     * Returns a new MediaPlayer. From API 20 on, it also creates a SubtitleController through
     * reflection, gives it a Handler created on the calling thread, and attaches it with
     * setSubtitleAnchor. Any reflection failure leaves the plain player unchanged.
     */
    static MediaPlayer getMediaPlayer( Context      p_oContext )
    {
        MediaPlayer     oNewMP = new MediaPlayer();

        if ( Build.VERSION.SDK_INT < 20 ) return oNewMP;

        try
        {
            Class oCls_MediaTimeProvider	= Class.forName( "android.media.MediaTimeProvider" );
            Class oCls_SubtitleController	= Class.forName( "android.media.SubtitleController" );
            Class oCls_SubtitleAnchor		= Class.forName( "android.media.SubtitleController$Anchor" );
            Class oCls_SubtitlesListener	= Class.forName( "android.media.SubtitleController$Listener" );

            Constructor oSubCtrlCon = oCls_SubtitleController.getConstructor( Context.class, oCls_MediaTimeProvider, oCls_SubtitlesListener );
            Object oSubCtrl = oSubCtrlCon.newInstance( p_oContext, null, null );

            Field oFld_Handler = oCls_SubtitleController.getDeclaredField( "mHandler" );
            oFld_Handler.setAccessible( true );

            try
            {
                oFld_Handler.set( oSubCtrl, new Handler() );
            }
            catch( IllegalAccessException e )
            {
                return oNewMP;
            }
            finally
            {
                // Access is switched off again whether or not the field was set.
                oFld_Handler.setAccessible( false );
            }

            Method oMtd_SetSubtitleAnchor = oNewMP.getClass().getMethod( "setSubtitleAnchor", oCls_SubtitleController, oCls_SubtitleAnchor );
            oMtd_SetSubtitleAnchor.invoke( oNewMP, oSubCtrl, null );
        }
        catch ( Exception ex )
        {
            // ignore, fall back to the plain MediaPlayer
        }

        return oNewMP;
    }

    /**
     * Stops any current sound, then loads the raw alarm resource into a new player and loops it
     * until stopNotifySound runs. The whole sequence holds the lock, which is reentrant, so the
     * nested stop call inside does not block.
     */
    public static void playNotifySound( Context      p_oContext )
    {
        synchronized ( mediaPlayerLock )
        {
            stopNotifySound();

            MediaPlayer mpTemp = getMediaPlayer( p_oContext );

            AssetFileDescriptor afd = p_oContext.getResources().openRawResourceFd( R.raw.alarm_music );

            if( afd == null )
            {
                Log.e( "Load music failed" );
                return;
            }

            try
            {
                mpTemp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                // The descriptor is closed once the data source is set.
                afd.close();

                // The player becomes the shared one only after its data source is set. If
                // setDataSource fails, mediaPlayer still refers to the previous, already stopped
                // player.
                mediaPlayer = mpTemp;

                mediaPlayer.setLooping( true );
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            catch( IOException e )
            {
                Log.e( e );
            }
        }
    }

    /**
     * Stops and releases the shared player and swallows any exception, including one from a player
     * that was already released.
     */
    private static void stopNotifySound()
    {
        synchronized ( mediaPlayerLock )
        {
            try
            {
                if ( mediaPlayer != null )
                {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
            catch( Exception ex )
            {
                // hide exception;
            }
        }
    }

    /**
     * Restarts the vibration timer so only one runs at a time. The timer vibrates at once and then
     * every vibrateDelayPeriod ms while continueNotify stays true, and the looping sound starts as
     * well.
     */
    public static void startContinueNotify( Context      p_oContext )
    {
        continueNotify = true;

        if ( vibrateTimer != null )
        {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }

        vibrateTimer = new Timer();
        vibrateTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                if ( continueNotify ) vibrate( p_oContext );
            }
        }, 0, vibrateDelayPeriod );

        playNotifySound( p_oContext );
    }

    /**
     * The flag is cleared before the timer is cancelled, so a run already in progress skips its
     * vibration.
     */
    public static void stopContinueNotify()
    {
        continueNotify = false;

        stopNotifySound();

        if ( vibrateTimer != null )
        {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
    }

    /**
     * Vibrates once with the given pattern; a repeat index of -1 means the pattern does not loop.
     */
    public static void vibrate(     Context      p_oContext )
    {
        Vibrator vibrator = (Vibrator) p_oContext.getSystemService( Context.VIBRATOR_SERVICE );

        long[] pattern = { };
        // -1: play the pattern once, no repeat
        vibrator.vibrate( pattern, -1);
    }

    public static void clearNotify(     Context      p_oContext )
    {
        NotificationManager notificationManager = ( NotificationManager ) p_oContext.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancel( NotifyId_Msg );
    }

    /**
     * Copies the slice out and decodes it with the platform default charset.
     */
    public static String byteArrayToString( byte[] p_baData, int p_iOffset, int p_iCount )
    {
        byte[] baTmp = new byte[ p_iCount ];

        System.arraycopy( p_baData, p_iOffset, baTmp, 0, baTmp.length);

        return new String( baTmp );
    }

    /**
     * Each byte in the range is masked to 0..255 and appended as formatted text.
     */
    public static String byteArrayToHexString( byte[] p_baData, int p_iOffset, int p_Count )
    {
        StringBuilder sb = new StringBuilder();

        for ( int idx = p_iOffset; idx < ( p_iOffset + p_Count ); idx++ )
        {
            sb.append( String.format( "", 0xFF & p_baData[ idx ] ) );
        }

        return sb.toString();
    }

    /**
     * Looks up a string resource by its name. An unknown name returns the name itself; for
     * example, "no_such_key" comes back unchanged.
     */
    public static String getString( Context p_oContext, String p_strId )
    {
        int iId = p_oContext.getResources().getIdentifier( p_strId, "string", p_oContext.getPackageName() );

        return iId == 0 ? p_strId : p_oContext.getString( iId );
    }

    public interface OnInputDialogInput
    {
        void onInput( String p_strInput );
    }

    /**
     * The field is limited to 30 characters and starts with p_strMessage, with p_strTitle as its
     * hint. OK passes the text to the callback when one is given, and Cancel only closes the
     * dialog.
     */
    public static void showInputDialog( Context p_oContext, String p_strTitle, String p_strMessage, final OnInputDialogInput oCB )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( p_oContext );

        builder.setTitle( R.string.app_name );

        final EditText input = new EditText( p_oContext );
        input.setHint( p_strTitle );
        input.setText( p_strMessage );
        input.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 30 ) } );

        builder.setView(input);

        builder.setPositiveButton( R.string.app_global_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if ( oCB != null ) oCB.onInput( input.getText().toString() );
            }
        } );

        builder.setNegativeButton( R.string.app_global_cancel, null );

        builder.show();
    }

    /**
     * Takes seconds, turns them into milliseconds and formats them in GMT. For example, 0 gives
     * "1970-01-01 00:00:00". A value from getCurrentTime therefore prints as local standard time.
     */
    public static String timestampToDateString( long p_lTimeStamp )
    {
        Timestamp oTs = new Timestamp( p_lTimeStamp * 1000 );
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return sdf.format( oTs );
    }

    /**
     * Returns epoch seconds shifted by the default time zone's raw offset, which leaves out
     * daylight saving. For example, in a +08:00 zone the result is 28800 seconds ahead of UTC.
     */
    public static long getCurrentTime()
    {
        Date date = Calendar.getInstance().getTime();
        Timestamp oCurrentTs = new Timestamp( date.getTime() );
        int iRawOffset = TimeZone.getDefault().getRawOffset();
        oCurrentTs.setTime( oCurrentTs.getTime() + iRawOffset );
        return oCurrentTs.getTime() / 1000;
    }

    /**
     * True only when the top activity of the front task belongs to another package. An empty task
     * list gives false.
     */
    public static boolean isApplicationBroughtToBackground( Context      p_oContext )
    {
        ActivityManager mAM = (ActivityManager) p_oContext.getSystemService( Context.ACTIVITY_SERVICE );
        List< ActivityManager.RunningTaskInfo > tasks = mAM.getRunningTasks( 1 );
        if ( ! tasks.isEmpty() )
        {
            ComponentName componentInfo = tasks.get( 0 ).topActivity;
            if ( ! componentInfo.getPackageName().equals( p_oContext.getPackageName() ) )
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isScreenOff( Context      p_oContext )
    {
        PowerManager pm = (PowerManager) p_oContext.getSystemService( Context.POWER_SERVICE );
        return ! pm.isScreenOn();
    }

    /**
     * nextInt(256) gives 0..255, and the byte cast maps 128..255 to -128..-1.
     */
    public static byte getRandomByte()
    {
        Random rand = new Random();
        int i = rand.nextInt( 0xFF - 0x00 + 1 ) + 0x00;
        return (byte) i;
    }

    public static String randomString( int len )
    {
        Random rand = new Random();

        StringBuilder output = new StringBuilder();
        for ( int i = 0; i < len; i++ )
        {
            // Each character falls between 0x20 and 0x7F inclusive.
            int iRand = rand.nextInt( 0x7F - 0x20 + 1 ) + 0x20;
            char c = (char)( iRand );
            output.append( c );
        }

        return output.toString();
    }

    /**
     * Hides the parameter behind a random XOR key and random padding, then Base64-encodes it. The
     * output starts with four header bytes, followed by the padded text with each byte XORed with
     * the key.
     */
    public static String encodeParam( String p_strParam )
    {
        byte[] rndKey = new byte[ 4 ];
        for (int i = 0; i < rndKey.length; i++)
        {
            // The first two header bytes are fully random. The last two are in 1..9 and give the
            // lengths of the random padding placed before and after the parameter.
            if ( i < 2 )
            {
                rndKey[i] = getRandomByte();
            }
            else
            {
                rndKey[ i ] = (byte) ( ( toInt( getRandomByte() ) % 9 ) + 1 );
            }
        }

        // The key is the XOR of all four header bytes. For example, {0x10, 0x20, 3, 5} gives
        // 0x10^0x20^3^5 = 0x36, so a decoder can rebuild it from the header alone.
        byte key = (byte)( rndKey[0] ^ rndKey[1] ^ rndKey[2] ^ rndKey[3] );
        String strData = randomString( rndKey[2] ) + p_strParam + randomString( rndKey[3] );

        byte[] buf = strData.getBytes();

        byte[] byteContent = new byte[ ( rndKey.length + buf.length ) ];
        for (int i = 0; i < byteContent.length; i++)
        {
            if (i < 4)
            {
                byteContent[i] = rndKey[i];
            }
            else
            {
                byteContent[ i ] = (byte)( buf[i - 4] ^ key );
            }
        }

        // Base64.DEFAULT inserts line breaks into long output.
        return new String( Base64.encode( byteContent, Base64.DEFAULT ) );
    }

    /**
     * Multiplies by the display density and rounds. For example, 16 dp at density 2.0 gives 32 px,
     * and 11 dp at 1.5 gives 16.5, which rounds to 17.
     */
    public static int convertDipToPix( Context      p_oContext, float p_ftValue )
    {
        float px = p_ftValue * ( p_oContext.getResources().getDisplayMetrics().density );
        return Math.round( px );
    }

    public static byte[] toByteArray( String hexString )
    {
        byte[] returnArray = new byte[ hexString.length() / 2 ];
        int indexCounter = 0;

        for ( int i = 0; i < hexString.length(); i++ )
        {
            // The ++i moves the index to the second digit of the pair, and the loop's own i++ then
            // moves it to the next pair. For example, "0A1F" reads "0A" and then "1F", giving
            // {0x0A, 0x1F}.
            String subString = hexString.substring( i, ++i + 1 );
            returnArray[ indexCounter ] = (byte) Integer.parseInt( subString, 16 );
            indexCounter += 1;
        }

        return returnArray;
    }

    /**
     * Same lookup as isAtNoConnectionActivity, but returns the top activity's class name behind a
     * "CurAct: " prefix.
     */
    public static String getCurActName( Context      p_oContext )
    {
        ActivityManager mAM = (ActivityManager) p_oContext.getSystemService( Context.ACTIVITY_SERVICE );
        ComponentName   oCN = mAM.getRunningTasks( 1 ).get( 0 ).topActivity;

        return "CurAct: " + oCN.getClassName();
    }

    // ############################## Dlg ###################################### //

    public static void showConfirmDialog( Context p_oContext, int p_iTitle, String p_strMessage,
                                          final DialogInterface.OnClickListener p_oYesBtnListener,
                                          final DialogInterface.OnClickListener p_oNoBtnListener )
    {
        // A title of -1 falls back to the app name. Each button closes the dialog before calling
        // its optional listener.
        AlertDialog.Builder adb = new AlertDialog.Builder(p_oContext);

        if ( p_iTitle == -1 ) adb.setTitle( R.string.app_name );
        else adb.setTitle( p_iTitle );

        adb.setMessage( p_strMessage );
        adb.setPositiveButton( R.string.app_global_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();

                if ( p_oYesBtnListener != null ) p_oYesBtnListener.onClick( dialog, id );
            }
        } );
        adb.setNegativeButton( R.string.app_global_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
                if ( p_oNoBtnListener != null ) p_oNoBtnListener.onClick( dialog, id );
            }
        } );

        final AlertDialog alertDialog = adb.create();

        alertDialog.show();
    }

    // ############################## Log ######################################## //

    public static File writeLogToFile( Context p_Context )
    {
        FileWriter  fw      = null;
        File        file    = null;

        try
        {
            file = new File( getExtBasePath() );
            if ( ! file.exists()) file.mkdirs();

            file = new File( getExtBasePath(), "Log.html" );
            fw = new FileWriter( file, false );

            fw.write( "<html><body style=\"" + "font-family:Courier New;font-size: 14px;color:black;\">" );
            for ( DebugLog oLog : CoreService.getDebugLogCollection() )
            {
                String strPrefix = "";
                String strSuffix = "";

                if ( oLog.Level.compareTo( "" ) == 0 )
                {
                    strPrefix = "<span style=\"color:#00007F\">";
                    strSuffix = "</span>";
                }
                else if( oLog.Level.compareTo( "" ) == 0 )
                {
                    strPrefix = "<span style=\"color:#007F00\">";
                    strSuffix = "</span>";
                }
                else if( oLog.Level.compareTo( "" ) == 0 )
                {
                    strPrefix = "<span style=\"color:#FF7F00\">";
                    strSuffix = "</span>";
                }
                else if( oLog.Level.compareTo( "" ) == 0 )
                {
                    strPrefix = "<span style=\"color:#FF0000\">";
                    strSuffix = "</span>";
                }

                // Each entry's time, colour prefix, level, description and suffix are passed to
                // one format call, and its result is written as is.
                String strLine = String.format( "",
                        oLog.Time,
                        strPrefix,
                        oLog.Level,
                        oLog.Desc,
                        strSuffix );
                fw.write( strLine );
            }
            fw.write( "</body></html>" );
            fw.close();
        }
        catch( IOException ex )
        {
            Log.e( ex );
        }

        return file;
    }

    /**
     * False unless Google Play services reports SUCCESS. The warning logged on failure tells apart
     * errors the user can resolve from unsupported devices.
     */
    public static boolean isSupportGooglePlayService( Context      p_oContext )
    {
        int iStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable( p_oContext );

        if ( iStatus != ConnectionResult.SUCCESS )
        {
            if ( GooglePlayServicesUtil.isUserRecoverableError( iStatus ) )
                Log.w( "No Google Play Service, is user recoverable error" );
            else
                Log.w( "No Support Google Play Service" );
            return false;
        }
        return true;
    }
}
