/*
 * Static bridge between native game code and the Android activity returned by
 * Application.getInstance(), covering dialogs, toasts, permissions, HTTP, notifications, sharing,
 * news page bookkeeping and device queries. Native callers pass an int callback object and method
 * pair, and results come back through NativeMessageHandler.fireNativeCallback as string arguments.
 * Many entry points post their work to the UI thread, but HTTP work runs on an AsyncTask
 * background thread and its callbacks fire there. Shared state lives in static caches and in
 * SharedPreferences: "frameworkData" holds news timestamps written by startup and showNewsPage and
 * read by getNewsPageUrl, "options" holds the installation ID, and the activity's preferences key
 * "alarm" tracks alarm identifiers added by scheduleNotification and cleared by
 * removeAllNotifications. Permission requests are kept under increasing request codes until
 * onRequestPermissionsResult receives the system's answer for that code.
 */
package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameworkWrapper
{
  /**
   * Adapts a native callback pair to IPermissionCallback: both outcomes go to the same native
   * method with arguments [permission, "1"] for granted or [permission, "0"] for denied, and the
   * explanation is offered in a retry dialog when the system allows a rationale.
   */
  public static class PermissionData implements IPermissionCallback
  {
    private int callbackObject;
    private int callbackMethod;
    private String explanation;
    
    public PermissionData( int cbObject, int cbMethod, String expl )
    {
      callbackObject = cbObject;
      callbackMethod = cbMethod;
      explanation    = expl;
    }
    
    public void OnPermissionDenied( String permission )
    {
      // Called with a null permission when the system interrupted the request, so the native side
      // then receives null as its first argument.
      NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { permission, "0" } );
    }

    public void OnPermissionGranted( String permission )
    {
      NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { permission, "1" } );
    }

    /**
     * Read by onRequestPermissionsResult; a null or empty explanation skips the retry dialog and
     * reports a denial straight away.
     */
    public String getExplanation()
    {
      return explanation;
    }
  };

  
  // Application
  
  private static String cachedPackageName = null;
  
  /**
   * Filled lazily by getVersionNumber; the "1.0.0" fallback is cached too, so a failed lookup is
   * not retried.
   */
  private static String cachedVersionNumber = null;
  
  
  // UI

  public static void addView( View view )
  {
    // Not posted to the UI thread, unlike setKeepScreenOn, so the caller must already be on it,
    // since Android only allows view hierarchy changes there.
    Application.getInstance().getLayout().addView( view );
  }
  
  /**
   * Fetches the counts of new news items and updates since the last visit and reports them as
   * [newsCount, updateCount]. Only the request is started on the UI thread; the response is
   * handled, and the native callback fired, on the AsyncTask background thread used by
   * executeHttpRequest.
   */
  public static void checkNewsItems( final int callbackObject, final int callbackMethod, final String platform, final String url )
  {
    getActivity().runOnUiThread( new Runnable()
    {
      @SuppressLint( "NewApi" )
      public void run()
      {
        String webUrl = getNewsPageUrl( url, platform );
        // getNewsPageUrl already opens the query with "?", so the flag is appended with "&",
        // giving for example "...&since=0&itemCount".
        webUrl += "&itemCount";
        executeHttpRequest( new HttpRequestCallback()
        {
          public void onRequestFinished( int statusCode, byte[] data )
          {
            int newNewsCount  = 0;
            int newUpdateCount = 0;
            // Non-200 statuses, network failures (status 0 with null data) and bodies of 255 bytes
            // or more all leave both counts at 0, and the callback still fires.
            if ( statusCode == 200 && data != null && data.length < 255 )
            {
              String jsonData = new String( data );
              try
              {
                // DOTALL lets the leading and trailing .* span newlines so matches() can cover the
                // whole body. Example: {"news":"3","updates":"1"} gives group 1 "3"; an unquoted
                // value such as "news":3 does not match and the count stays 0.
                Pattern newsRegex = Pattern.compile( ".*\"news\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL );
                Matcher matcher = newsRegex.matcher( jsonData );
                if ( matcher.matches() && matcher.groupCount() > 0 )
                  newNewsCount = Integer.parseInt( matcher.group( 1 ) );
              }
              catch ( Exception e )
              {
                logError( "Failed to extract news items from http response: " + e.getMessage() );
              }
              
              try
              {
                Pattern newsRegex = Pattern.compile( ".*\"updates\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL );
                Matcher matcher = newsRegex.matcher( jsonData );
                if ( matcher.matches() && matcher.groupCount() > 0 )
                  newUpdateCount = Integer.parseInt( matcher.group( 1 ) );                
              }
              catch ( Exception e )
              {
                // A failure here zeroes both counts, whereas a failure while parsing news leaves
                // the update count to be parsed normally.
                logError( "Failed to extract update items from http response: " + e.getMessage() );                
                newUpdateCount = 0;
                newNewsCount = 0;
              }
            }
            
            // Reached on every path, so the native side always gets exactly one answer per call.
            NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { String.valueOf( newNewsCount ), String.valueOf( newUpdateCount ) } );
          }
        }, webUrl );
      }
    } );
  }
  
  /**
   * Used by requestPermission and isVibraSupported to decide whether any system request is needed.
   */
  public static boolean checkPermission( String permission )
  {
    return ContextCompat.checkSelfPermission( getActivity(), permission ) == PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Reports ["1"] for the positive button and ["0"] for the negative one; a callbackObject of 0
   * means no callback is fired at all.
   */
  public static void displaySystemDialog( final int callbackObject, final int callbackMethod, final String title, final String message, final String positiveButton, final String negativeButton )
  {
    getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        // The Application instance is the activity (see getActivity), which AlertDialog needs as
        // its context.
        AlertDialog.Builder builder = new AlertDialog.Builder( Application.getInstance() );
        
        builder.setTitle( title );
        builder.setMessage( message );
        
        builder.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            if ( callbackObject != 0 )
              NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { "1" } );
          }
        } );
        
        // A null negative label gives a one-button dialog and also changes how a cancel is
        // reported below.
        if ( negativeButton != null )
        {
          builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
          {
            public void onClick( DialogInterface dialog, int which )
            {
              if ( callbackObject != 0 )
                NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { "0" } );
            }
          } );
        }
        
        builder.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
          public void onCancel( DialogInterface dialog )
          {
            // Back press or an outside touch counts as acceptance ("1") for a one-button dialog
            // and as refusal ("0") when a negative button exists.
            String success = ( negativeButton == null ) ? "1" : "0";
            if ( callbackObject != 0 )
              NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { success } );
          }
        } );
            
        builder.create();
        builder.show();
      }
    } );
  }
  
  public static void displayToast( final String message, final int duration )
  {
    getActivity().runOnUiThread( new Runnable()
    {
      public void run()
      {
        // Any value other than LENGTH_SHORT or LENGTH_LONG that is not above 2000 falls back to
        // LENGTH_SHORT.
        int dur = Toast.LENGTH_SHORT;
        // Toast.LENGTH_SHORT is 0 and Toast.LENGTH_LONG is 1, so those values pass through; other
        // values are taken as milliseconds, e.g. 3000 gives LENGTH_LONG and 1500 stays
        // LENGTH_SHORT.
        if ( duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG )
        {
          dur = duration;
        }
        else
        {
          // apply a heuristic if it seems to fit
          if ( duration > 2000 )
            dur = Toast.LENGTH_LONG;
        }
        
        Toast.makeText( FrameworkWrapper.getActivity(), message, dur ).show();
      }

    } );
  }
  
  /**
   * The timestamp is in milliseconds since the epoch, as Date expects, unlike the second-based
   * news timestamps stored in preferences; the format follows the default locale.
   */
  public static String formatTimestampToLocalizedDate( long timestamp )
  {
    return DateFormat.getDateInstance( DateFormat.SHORT ).format( new Date( timestamp ) );
  }
  
  public static String formatTimestampToLocalizedDateLong( long timestamp )
  {
    // Long date style with a short time, both in the default locale.
    return DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT ).format( new Date( timestamp ) );
  }
  
  public static void hgAssert( boolean condition, String message )
  {
    if ( !condition )
      throw new RuntimeException( message );
  }
  
  @SuppressLint( "NewApi" )
  public static long getMemorySize()
  {
    long memSize = 0;
  
    // MemoryInfo.totalMem only exists from API 16, hence the file-based path for older devices.
    if ( Build.VERSION.SDK_INT >= 16 )
    {
      ActivityManager actManager = (ActivityManager) getActivity().getSystemService( Context.ACTIVITY_SERVICE );
      ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
      actManager.getMemoryInfo( memInfo );
      memSize = memInfo.totalMem;
    }
    else
    {
      RandomAccessFile reader = null;
      try
      {
        reader = new RandomAccessFile( "/proc/meminfo", "r" );
        // The first line of /proc/meminfo has the form "MemTotal:  2048000 kB".
        String load = reader.readLine();
    
        // get the size of the installed ram
        int idxRAM = load.lastIndexOf( " " );
        // Trace for "MemTotal:  2048000 kB": idxRAM is the space before "kB", the second
        // lastIndexOf finds the space before the number, the substring is "2048000", and scaling
        // by 1024 gives 2097152000 bytes. A line with too few spaces or a null line throws and is
        // caught, leaving memSize at 0.
        String memSizeStr = load.substring( load.lastIndexOf( " ", idxRAM - 1 ) + 1, idxRAM );
        memSize = Long.parseLong( memSizeStr );
        memSize *= 1024;      // adjust to memory size in binary notation ( see getMemoryInfo documentation )
      }
      catch ( Exception e )
      {
        logError( "Failed to read memory size" );
      }
      finally
      {
        if ( reader != null )
        {
          try
          {
            reader.close();
          }
          catch ( IOException e )
          {
          }
        }
      }                
    }
    
    return memSize;
  }

  public static String getExternalStorageDirectory()
  {
    // share compares image paths against this prefix to decide whether a file must be copied and
    // exposed through the FileProvider.
    return Environment.getExternalStorageDirectory().getPath();
  }
  
  public static String getExternalImageDirectory()
  {
    return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getPath();
  }
  
  public static String getDeviceName()
  {
    return Build.MODEL;
  }
  
  public static String getVendorName()
  {
    return Build.MANUFACTURER;
  }
  
  public static int getSDKVersion()
  {
    return Build.VERSION.SDK_INT;
  }

  public static Activity getActivity()
  {
    // Nearly every method here goes through this, so they rely on the Application singleton and
    // its activity already existing.
    return Application.getInstance();
  }
  
  public static int getDisplayDensity()
  {
    DisplayMetrics metrics = getDisplayMetrics();
    // densityDpi is the density bucket in dots per inch, taken from the metrics chosen below.
    return metrics.densityDpi;
  }
  
  @SuppressLint( "NewApi" )
  public static DisplayMetrics getDisplayMetrics()
  {
    DisplayMetrics metrics = new DisplayMetrics();
    if ( Build.VERSION.SDK_INT < 17 )
    {
      getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
    }
    else
    {
      getActivity().getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
    }
    
    return metrics;
  }
  
  public static AssetManager getAssetManager()
  {
    return getActivity().getAssets();
  }
  
  /**
   * Boolean.parseBoolean never throws: any present value other than "true" (case ignored), such as
   * "yes", yields false rather than the default, which is only used when the key is absent or
   * mapped to null.
   */
  public static boolean getBooleanProperty( String name, HashMap<String, String> propertyMap, boolean defaultValue )
  {
    String stringValue = getStringProperty( name, propertyMap, null );
    if ( stringValue != null )
    {
      try
      {
        return Boolean.parseBoolean( stringValue );
      }
      catch ( NumberFormatException e )
      {
      }
    }
    
    return defaultValue;
  }
  
  public static String getCurrentLocale()
  {
    Locale locale = Locale.getDefault();
    String language = locale.getLanguage();
    
    // adjust the legacy language codes returned by java.util.Locale to their current form.
    if ( "in".equals( language ) )
      language = "id";
    else if ( "ji".equals( language ) )
      language = "yi";
    else if ( "iw".equals(language ) )
      language = "he";
    
    // Example: the legacy code "in" with country "ID" gives "id_ID".
    return language + "_" + locale.getCountry();
  }
  
  /**
   * "1.5" yields 1.5f; an unparsable value falls back to the default. propertyMap must not be
   * null, since getStringProperty reads from it directly.
   */
  public static float getFloatProperty( String name, HashMap<String, String> propertyMap, float defaultValue )
  {
    String stringValue = getStringProperty( name, propertyMap, null );
    if ( stringValue != null )
    {
      try
      {
        return Float.parseFloat( stringValue );
      }
      catch ( NumberFormatException e )
      {
      }
    }
    
    return defaultValue;    
  }
  
  /**
   * "12" yields 12, while "12.0" or a value outside the int range throws NumberFormatException and
   * returns the default.
   */
  public static int getIntegerProperty( String name, HashMap<String, String> propertyMap, int defaultValue )
  {
    String stringValue = getStringProperty( name, propertyMap, null );
    if ( stringValue != null )
    {
      try
      {
        return Integer.parseInt( stringValue );
      }
      catch ( NumberFormatException e )
      {
      }
    }
    
    return defaultValue;
  }
  
  /**
   * Same fallback rule as getIntegerProperty, with the long range.
   */
  public static long getLongProperty( String name, HashMap<String, String> propertyMap, long defaultValue )
  {
    String stringValue = getStringProperty( name, propertyMap, null );
    if ( stringValue != null )
    {
      try
      {
        return Long.parseLong( stringValue );
      }
      catch ( NumberFormatException e )
      {
      }
    }
    
    return defaultValue;
  }
  
  public static String getNewsPageUrl( String url, String platform  )
  {
    SharedPreferences data = getActivity().getSharedPreferences( "frameworkData", Context.MODE_PRIVATE );
    // "since" is in epoch seconds as written by startup or showNewsPage, and "0" when nothing is
    // stored yet.
    String lastViewedAt = data.getString( "framework.news.lastviewed", "0" );
    // The version recorded when the news page was last opened, not necessarily the running
    // version; the current version is used only when none is stored.
    String version = data.getString( "framework.news.lastviewed.version", getVersionNumber() );
    String webUrl = ( ( url == null ) || ( url.length() == 0 ) ) ? "https://www.news.example/newsletter/" : url;
    webUrl += "?webview&platform=" + ( ( ( platform == null ) || ( platform.length() == 0 ) ) ? "android" : platform );
    webUrl += "&lang=" + getCurrentLocale();
    webUrl += "&app=" + getPackageName();
    webUrl += "&version=" + version;
    webUrl += "&since=" + lastViewedAt;
    return webUrl;
  }
  
  public static String getNotificationData()
  {
    Intent intent = Application.getInstance().getLaunchIntent();
    if ( intent != null && intent.getBooleanExtra( "com.hg.framework.STARTED_FROM_NOTIFICATION", false ) )
      return intent.getStringExtra( "com.hg.framework.NOTIFICATION_PAYLOAD" );
    return null;
  }
  
  public static String getPackageName()
  {
    if ( null == cachedPackageName )
      cachedPackageName = getActivity().getPackageName();
    
    return cachedPackageName;
  }
  
  public static String getRandomUUID()
  {
    UUID uuid = UUID.randomUUID();
    return uuid.toString();
  }
  
  public static String getStringProperty( String name, HashMap<String, String> propertyMap, String defaultValue )
  {
    String result = null;
    if ( null == result )
      result = propertyMap.get( name );
    
    return ( result != null ) ? result : defaultValue;
  }
  
  public static String getThreadInfo()
  {
    if ( isRunningOnMainThread() )
    {
      return "UI Thread";
    }
    else
    {
      return Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
    }
  }
  
  public static String getUniqueInstallationID()
  {
    SharedPreferences settings = getActivity().getSharedPreferences( "options", Context.MODE_PRIVATE );
    String uniqueID = settings.getString( "UniqueIdent", null );
    if ( uniqueID == null )
    {
      uniqueID = getRandomUUID();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString( "UniqueIdent", uniqueID );
      editor.commit();
    }

    return uniqueID;
  }
  
  public static String getVersionNumber()
  {
    if ( null == cachedVersionNumber )
    {
      try
      {
        Activity act = getActivity();
        PackageInfo pinfo = act.getPackageManager().getPackageInfo( act.getPackageName(), 0 );
        cachedVersionNumber = pinfo.versionName;
      }
      catch ( PackageManager.NameNotFoundException e )
      {
        cachedVersionNumber = "1.0.0";
      }
    }
    
    return cachedVersionNumber;
  }
  
  public static void httpGetRequest( final int callbackObject, final int callbackMethod, String url )
  {
    HttpRequestCallback cb = new HttpRequestCallback()
    {
      public void onRequestFinished( int statusCode, byte[] data )
      {
        NativeMessageHandler.fireNativeCallback( callbackObject, callbackMethod, "", new String[] { String.valueOf( statusCode ) }, data );
      }
    };
    
    executeHttpRequest( cb, url );
  }
  
  public static boolean hasPendingNotification()
  {
    Intent intent = Application.getInstance().getLaunchIntent();
    return ( intent != null ) ? intent.getBooleanExtra( "com.hg.framework.STARTED_FROM_NOTIFICATION", false ) : false;
  }
  
  public static boolean isRunningOnMainThread()
  {
    // myLooper() is null on threads without a looper, so equals() returns false for them.
    return Looper.getMainLooper().equals( Looper.myLooper() );
  }

  /**
   * Computed once by isVibraSupported and never refreshed, so a permission change after the first
   * check is not seen.
   */
  private static boolean vibratorAvailable = false;
  private static boolean vibraChecked = false;
  @SuppressLint( "NewApi" )
  public static boolean isVibraSupported()
  {
    if ( !vibraChecked )
    {
      vibraChecked = true;
      // Without the VIBRATE permission vibratorAvailable stays false; before API 11 hasVibrator
      // does not exist, so a vibrator is assumed present.
      if ( checkPermission( "android.permission.VIBRATE" ) )
      {
        if ( Build.VERSION.SDK_INT >= 11 )
        {
          Vibrator vibrator = ( Vibrator ) getActivity().getSystemService( Context.VIBRATOR_SERVICE );
          vibratorAvailable = ( vibrator != null ) && vibrator.hasVibrator();
        }
        else 
          vibratorAvailable = true;
      }
    }
    
    return vibratorAvailable;
  }
 
  /**
   * The native log level rises with severity: verbose 0, debug 1, info 2, warning 3, error 4.
   */
  public static void logDebug( String msg )
  {
    FrameworkWrapperPlatform.nativeLog( 1, msg );
  }
  
  public static void logError( String msg )
  {
    FrameworkWrapperPlatform.nativeLog( 4, msg );
  }
  
  public static void logInfo( String msg )
  {
    FrameworkWrapperPlatform.nativeLog( 2, msg );
  }
  
  public static void logVerbose( String msg )
  {
    FrameworkWrapperPlatform.nativeLog( 0, msg );
  }
  
  public static void logWarning( String msg )
  {
    FrameworkWrapperPlatform.nativeLog( 3, msg );    
  }

  /**
   * Pending permission callbacks keyed by request code; an entry lives until
   * onRequestPermissionsResult receives that code. Codes only increase, which suits
   * SparseArray.append, as it is cheapest for keys above all existing ones.
   */
  private static SparseArray<IPermissionCallback> permissionCallbacks = new SparseArray<IPermissionCallback>();
  private static int permissionRequestCode = 0;
  private static int registerPermissionCallback( IPermissionCallback callback )
  {
    // Pre-increment makes the first request code 1.
    ++permissionRequestCode;
    
    int reqCode = permissionRequestCode;
    permissionCallbacks.append( reqCode, callback );
    
    return reqCode;
  }

  public static void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
  {
    IPermissionCallback callback = permissionCallbacks.get( requestCode );
    if ( callback != null )
    {
      // Removal comes before any callback, so each code is answered at most once and a retry
      // registers a fresh code.
      permissionCallbacks.remove( requestCode );
      
      // Only the first permission and result are examined, since requestPermission always asks for
      // exactly one. An interrupted request brings empty arrays and counts as a cancel, so a denial.
      if ( grantResults.length == 0 )
      {
        callback.OnPermissionDenied( null );
      }
      else if ( grantResults[0] == PackageManager.PERMISSION_GRANTED )
      {
        callback.OnPermissionGranted( permissions[0] );
      }
      else
      {
        // After a denial the system returns false here when the user chose not to be asked again,
        // or policy forbids the permission, so no retry dialog is offered.
        boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), permissions[0] );
        
        if ( bShowRationale == false )
        {
          callback.OnPermissionDenied( permissions[0] );
        }
        else
        {
          String explanation = callback.getExplanation();
          if ( ( explanation == null ) || ( explanation.length() == 0 ) )
          {
            callback.OnPermissionDenied( permissions[0] );
          }
          else
          {
            Activity act = getActivity();
            
            AlertDialog.Builder builder = new AlertDialog.Builder( Application.getInstance() );
            
            builder.setTitle( act.getString( R.string.T_ANDROIDM_PERMISSION_HEADLINE ) );
            builder.setMessage( explanation );
            
            builder.setPositiveButton( act.getString( R.string.T_ANDROIDM_PERMISSION_BUTTON_RETRY ), new DialogInterface.OnClickListener()
            {
              public void onClick( DialogInterface dialog, int which )
              {
                // requestPermission checks the permission again first, so if it was granted in the
                // meantime the callback fires immediately without a new system prompt.
                requestPermission( permissions[0], callback );
              }
            } );
            
            builder.setNegativeButton( act.getString( R.string.T_ANDROIDM_PERMISSION_BUTTON_SURE ), new DialogInterface.OnClickListener()
            {
              public void onClick( DialogInterface dialog, int which )
              {
                callback.OnPermissionDenied( permissions[0] );
              }
            } );
            
            builder.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
              public void onCancel( DialogInterface dialog )
              {
                callback.OnPermissionDenied( permissions[0] );
              }
            } );
            
            builder.create();
            builder.show();
          }
        }
      }
    }
  }
  
  public static void openRateMe( String uri )
  {
    if ( uri == null )
      uri = "";
    
    if ( uri.isEmpty() )
      uri = "market://details?id=" + getPackageName();
    
    getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( uri.toString() ) ) );
  }
  
  public static void openURL( final String url )
  {
    final Activity activity = getActivity();
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        boolean success = false;

        try
        {
          Intent action = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
          ComponentName cmp = action.resolveActivity( Application.getInstance().getPackageManager() );
          boolean isAmazonFireTablet = Build.MANUFACTURER.equals( "Amazon" ) && Build.MODEL.startsWith( "AFT" );
          // The WebView path is taken when the force_webview resource is true, when no activity
          // resolves the intent (cmp null), when the resolved component's name contains
          // "BrowserStub", or on one manufacturer's devices whose model starts with "AFT".
          boolean useWebviewWorkaround = activity.getResources().getBoolean( R.bool.force_webview ) || ( cmp == null ) || ( cmp.toShortString().contains( "BrowserStub" ) ) || isAmazonFireTablet;
          if ( !useWebviewWorkaround )
          {
            activity.startActivity( action );
            success = true;
          }
        }
        catch ( Exception e )
        {
        }
        
        if ( !success )
        {
          // Kept as "Ok" if the system OK string cannot be loaded.
          String buttonText = "Ok";
          try
          {
            buttonText = activity.getResources().getString( android.R.string.ok );
          }
          catch ( Resources.NotFoundException e )
          {
          }
          showUrlDialog( null, url.toString(), buttonText );
        }
      }
    } );
  }
  
  public static void removeAllNotifications()
  {
    final Activity activity = getActivity();
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        Context context = Application.getInstance();
        NotificationManager notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancelAll();
        AlarmManager manager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        SharedPreferences prefs = Application.getInstance().getPreferences( Context.MODE_PRIVATE );
        String alarmsTracked = prefs.getString( "alarm", "" );
        // The stored form is "id;id;"; split drops the trailing empty string, and an empty
        // preference splits to [""], which the length check skips. Negative hash identifiers such
        // as "-123" parse normally.
        String[] alarms = alarmsTracked.split( ";" );
        
        for ( int i = 0; i < alarms.length; ++i )
        {
          try
          {
            if ( alarms[i].length() == 0 )
              continue;
            
            int id = Integer.parseInt( alarms[i] );
            
            Intent notificationIntent = new Intent( activity.getApplicationContext(), NotificationReceiver.class );
            // Intent matching ignores extras, so the same NotificationReceiver component with the
            // same request code id finds the PendingIntent scheduled earlier; both the intent and
            // its alarm are cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast( activity, id, notificationIntent, 0 );
            pendingIntent.cancel();
            manager.cancel( pendingIntent );
          }
          catch ( NumberFormatException e )
          {
            logError( "Error Unscheduling alarm: " + alarms[i] );
          }
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "alarm", "" );
        editor.commit();
      }
    } );  
  }
  
  public static void removeView( View view )
  {
    Application.getInstance().getLayout().removeView( view );
  }
  
  public static void requestPermission( int callbackObject, int callbackMethod, String permission, String explanation )
  {
    requestPermission( permission, new PermissionData( callbackObject, callbackMethod, explanation ) );
  }
  
  public static void requestPermission( String permission, IPermissionCallback callback )
  {
    boolean bPermissionGranted = true;

    if ( checkPermission( permission ) == false )
    {
      bPermissionGranted = false;
    }

    if ( bPermissionGranted )
    {
      callback.OnPermissionGranted( permission );
    }
    else
    {
      // ask the system for the permission; the result arrives in onRequestPermissionsResult
      ActivityCompat.requestPermissions( getActivity(), new String[] { permission }, registerPermissionCallback( callback ) );
    }
  }
  
  public static void scheduleNotification( final String title, final String message, final String sound, final String icon, final boolean repeat, final int delay, final String payload )
  {
    final Activity activity = getActivity();
    activity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        // Wall-clock time in milliseconds, used both for the displayed time and as part of the
        // identifier.
        long atTime = System.currentTimeMillis() + 1000L * delay;

        // FOR NOW NO DISTINCTION HAPPENS BASED ON repeat
        int identifier = 0;
        if ( message != null )
        {
          // Example: message "Hi" at atTime 1234 hashes "Hi1234". A null message gives identifier
          // 0, so all such notifications share one request code and, through FLAG_UPDATE_CURRENT,
          // replace each other.
          identifier = ( message + atTime ).hashCode();
        }
        
        int smallIcon = 0;
        Context context = Application.getInstance();

        String activityClass = Application.getInstance().getComponentName().flattenToString();
        
        if ( icon != null )
        {
          Resources resources = context.getResources();
          // getIdentifier returns 0 when no drawable of that name exists in the package, which
          // triggers the app icon fallback below.
          smallIcon = resources.getIdentifier( icon, "drawable", context.getPackageName() );
        }
        
        if ( smallIcon == 0 )
        {
          ApplicationInfo info = context.getApplicationInfo();
          smallIcon = info.icon;
        }
        
        Intent notificationIntent = new Intent( Intent.ACTION_MAIN );
        // Relaunches the running activity's component with the launcher category and the markers
        // later read by hasPendingNotification and getNotificationData.
        notificationIntent.setComponent( ComponentName.unflattenFromString( activityClass ) );
        notificationIntent.addCategory( Intent.CATEGORY_LAUNCHER );
        notificationIntent.putExtra( "com.hg.framework.STARTED_FROM_NOTIFICATION", true );
        if ( payload != null )
          notificationIntent.putExtra( "com.hg.framework.NOTIFICATION_PAYLOAD", payload );
        
        // The identifier is the request code, so each notification keeps its own payload.
        PendingIntent contentIntent = PendingIntent.getActivity( context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );   

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
        builder.setContentTitle( title )
        .setContentText( message )
        .setSmallIcon( smallIcon )
        .setAutoCancel( true )
        .setContentIntent( contentIntent );
        
        // A named sound is loaded from res/raw and only lights are taken from the defaults, since
        // DEFAULT_SOUND would override it; otherwise both default sound and lights apply.
        if ( ( sound != null ) && !sound.equals( "" ) )
        {
          builder.setSound( Uri.parse( "android.resource://" + context.getPackageName() + "/raw/" + sound ) );
          builder.setDefaults( Notification.DEFAULT_LIGHTS );
        }
        else
        {
          builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS );
        }
        
        builder.setWhen( atTime );
        
        // We need to supply a custom pending intent that broadcasts the notification data (via NotificationReceiver)
        Intent notificationReceiverIntent = new Intent( context.getApplicationContext(), NotificationReceiver.class );
        notificationReceiverIntent.putExtra( "com.hg.framework.NOTIFICATION_IDENTIFIER", identifier );
        // The built Notification is Parcelable, so it travels in the broadcast extras for
        // NotificationReceiver to post.
        notificationReceiverIntent.putExtra( "com.hg.framework.NOTIFICATION_DATA", builder.build() );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, identifier, notificationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // set the pending intent to invoke after delay seconds.
        long executeAt = SystemClock.elapsedRealtime() + delay * 1000L;
        
        // Elapsed realtime counts from boot and is not moved by wall-clock changes, so the delay
        // holds even if the user changes the clock; atTime only sets the displayed time.
        int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        
        AlarmManager manager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
        manager.set( alarmType, executeAt, pendingIntent );
        
        
        // register the alarm to the storage so we can cancel it(them) later
        String alarmRegistration = identifier + ";";
        SharedPreferences prefs = Application.getInstance().getPreferences( Context.MODE_PRIVATE );
        String alarmsTracked = prefs.getString( "alarm", "" );
        // Prefixing ";" keeps identifier 12 from matching inside "312;": ";312;" does not contain
        // ";12;", so "12;" is appended.
        if ( !( ";" + alarmsTracked ).contains( ";" + alarmRegistration ) )
        {
          SharedPreferences.Editor editor = prefs.edit();
          alarmsTracked += alarmRegistration;
          editor.putString( "alarm", alarmsTracked );
          editor.commit();
        }        
      }
    } );  
  }

  public static void setKeepScreenOn( final boolean keepOn )
  {
    getActivity().runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        Application.getInstance().getLayout().setKeepScreenOn( keepOn );
      }
    } );
  }

  public static void share( int callbackObject, int callbackMethod, String title, String text, String image )
  {
    if ( title != null || text != null || image != null )
    {
      final Intent intent = new Intent( Intent.ACTION_SEND );
      File file = null;
      
      if ( image != null )
      {
        Uri iconLocation = null;
        Activity activity = getActivity();
        
        // Backslashes are normalised so the path comparisons and lastIndexOf("/") below work.
        image = image.replace( "\\", "/" );
        String sdcardPath = getExternalStorageDirectory();
        // Paths outside external storage are treated as app-private: e.g. a screenshot under the
        // app's data directory is copied to cache/hgutil_shared under its own name, overwriting
        // any earlier copy, and shared through the FileProvider.
        boolean isInteralAssetsCall = sdcardPath != null && !image.startsWith( sdcardPath );
        
        if( isInteralAssetsCall )
        {         
          File cacheDir = new File( activity.getCacheDir(), "hgutil_shared" );
          if ( !cacheDir.exists() )
          {
            cacheDir.mkdirs();
          }
          
          String fileName = image.substring( image.lastIndexOf( "/" ) + 1 );
          File srcFile = new File( image );
          file = new File( cacheDir, fileName );
          copyFile( srcFile, file );
          iconLocation = FileProvider.getUriForFile( activity, activity.getResources().getString( R.string.contentprovider_authority ), file );
          // Lets the receiving app read the content URI; setFlags replaces any flags set earlier
          // on this intent.
          intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
        else
        {
          iconLocation = Uri.fromFile( new File( image ) );
        }
        
        intent.setType( "image/*" );
        intent.putExtra( Intent.EXTRA_STREAM, iconLocation );
      }
      else
      {
        intent.setType( "text/plain" );
      }
  
      if ( title != null )
        intent.putExtra( Intent.EXTRA_SUBJECT, title );
      
  
      if ( text != null )
        intent.putExtra( Intent.EXTRA_TEXT, text );
      
      ShareActivityCallback callback = new ShareActivityCallback( callbackObject, callbackMethod, file );
      // A null chooser title leaves the system's default heading.
      callback.startActivity( Intent.createChooser( intent, null ) );
    }
  }
  
  public static void showNewsPage( final int callbackObject, final int callbackMethod, final String platform, final String url )
  {
    getActivity().runOnUiThread( new Runnable()
    {
      public void run()
      {
        Intent intent = new Intent( getActivity(), NewsPageActivity.class );
        intent.putExtra( "com.hg.news.extra.callbackObject", callbackObject );
        intent.putExtra( "com.hg.news.extra.callbackMethod", callbackMethod );
        intent.putExtra( "com.hg.news.extra.platform", platform );
        intent.putExtra( "com.hg.news.extra.url", url );
        getActivity().startActivity( intent );
        
  
        // Stored in epoch seconds, matching the "since" parameter built by getNewsPageUrl.
        String since = String.valueOf( System.currentTimeMillis() / 1000 );
        SharedPreferences data = getActivity().getSharedPreferences( "frameworkData", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = data.edit();
        editor.putString( "framework.news.lastviewed", since );
        editor.putString( "framework.news.lastviewed.version", getVersionNumber() );
        editor.commit();        
      }
    } );
  }
  
  public static void startup()
  {
    // register news page lastviewed timestamp, if there is none set yet, with the current time.
    SharedPreferences data = getActivity().getSharedPreferences( "frameworkData", Context.MODE_PRIVATE );
    String since = data.getString( "framework.news.lastviewed", "-1" );
    if ( since.equals( "-1" ) )
    {
      since = String.valueOf( System.currentTimeMillis() / 1000 );
      SharedPreferences.Editor editor = data.edit();
      editor.putString( "framework.news.lastviewed", since );
      editor.commit();
    }

    // if there is no lastviewed version entry yet, store the current app version.
    String version = data.getString( "framework.news.lastviewed.version", null );
    if ( version == null )
    {
      version = getVersionNumber();
      SharedPreferences.Editor editor = data.edit();
      editor.putString( "framework.news.lastviewed.version", version );
      editor.commit();
    }
  }
  
  public static void updateDeviceGallery( String file )
  {
    File imgFile = new File( file );
    Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( imgFile ) );
    getActivity().sendBroadcast( mediaScanIntent );
  }
  
  public static void vibrate( float interval )
  {
    if ( vibraChecked == false )
      isVibraSupported();
    
    if ( vibratorAvailable )
    {
      Vibrator vibrator = ( Vibrator ) getActivity().getSystemService( Context.VIBRATOR_SERVICE );
      vibrator.vibrate( (long)( interval * 1000.0f ) );
    }
  }
  
  
  // IO
  
  public static AssetFileDescriptor openAssetFileDescriptor( String name )
  {
    // openFd fails for missing and for compressed assets, so either case returns null.
    AssetFileDescriptor afd = null;
    try
    {
      afd = getActivity().getAssets().openFd( name );
    }
    catch ( IOException e )
    {
    }
    
    return afd;
  }
  

  // PRIVATE
  
  private static boolean copyFile( File src, File dst )
  {
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    boolean success = false;

    try
    {
      inputStream = new FileInputStream( src );
      outputStream = new FileOutputStream( dst, false );
      
      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at end of file, which ends the loop.
      while ( ( length = inputStream.read( buffer ) ) > 0 )
      {
        outputStream.write( buffer, 0, length );
      }
      
      success = true;
    }
    catch ( IOException e )
    {
    }        
    finally
    {
      if ( inputStream != null )
      {
        try
        {
          inputStream.close();
        }
        catch ( IOException e )
        {
        }
      }
      
      if ( outputStream != null )
      {
        try
        {
          outputStream.close();
        }
        catch ( IOException e )
        {
        }
      }
    }
    
    return success;
  }
  
  private static void executeHttpRequest( final HttpRequestCallback cb, final String url )
  {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground( Void... params )
      {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try
        {
          String fullUrlString = url;
          if ( !fullUrlString.contains( "://" ) )
            fullUrlString = "http://" + fullUrlString;
          
          URL fullUrl = new URL( fullUrlString );
          
          HttpURLConnection conn = ( HttpURLConnection ) fullUrl.openConnection();
          conn.setReadTimeout( 10000 /* milliseconds */ );
          conn.setConnectTimeout( 15000 /* milliseconds */ );
          conn.setRequestMethod( "GET" );
          conn.setDoInput( true );
          // HttpURLConnection only follows redirects that keep the same protocol, so an http to
          // https redirect is returned as its 3xx status instead.
          conn.setInstanceFollowRedirects( true );
          
          conn.connect();


          int statusCode = conn.getResponseCode();
          
          // HttpURLConnection throws from getInputStream for error statuses (4xx/5xx), so their
          // body is read from the error stream.
          byte[] data = null;
          is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
          // getErrorStream can be null when the response has no body, in which case data stays
          // null.
          if ( is != null )
          {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            
            int count = 0;
            while ( ( count = is.read( buffer, 0, buffer.length ) ) != -1 )
              baos.write( buffer, 0, count );
            
            baos.flush();
            
            data = baos.toByteArray();
          }
          
          cb.onRequestFinished( statusCode, data );
        }
        catch ( MalformedURLException e )
        {
          e.printStackTrace();
          cb.onRequestFinished( 0, null );
        }
        catch ( IOException e )
        {
          e.printStackTrace();
          cb.onRequestFinished( 0, null );
        }
        finally
        {
          // baos only exists when is was non-null, so both are closed inside this one check.
          if ( is != null )
          {
            try
            {
              is.close();
            }
            catch ( IOException e )
            {
            }
            
            try
            {
              baos.close();
            }
            catch ( IOException e )
            {
            }
          }
        }
        
        return null;
      }
    };
    
    // From API 11 execute() uses AsyncTask's serial executor, so requests from this class run one
    // after another.
    task.execute();
  }
  
  private static void showUrlDialog( String title, final String url, String buttonText )
  {
    final Activity activity = getActivity();
    activity.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
        if ( title != null )
        {
          dialog.setTitle( title );
        }
       
        WebView webview = new WebView( activity );
        webview.loadUrl( url );
        webview.setWebViewClient( new WebViewClient()
        {
          
          // automatically load the page if webview level jumps are detected
          @Override
          public boolean shouldOverrideUrlLoading( WebView view, String url )
          {
            // Returning true after loading in the same view keeps followed links inside the dialog
            // instead of handing them to another app.
            view.loadUrl( url );
            return true;
          }
        } );
        
        dialog.setView( webview );
        
        dialog.setNegativeButton( buttonText, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick( DialogInterface dialog, int which )
          {
            dialog.dismiss();
          }
        } );
        
        dialog.show();      
      }
    } );
  }
  
}
