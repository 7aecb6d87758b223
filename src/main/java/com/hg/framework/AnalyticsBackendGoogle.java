/*
 * Sends analytics hits for the current activity: screen views, events, timed events and e-commerce
 * transactions. The constructor only checks that google.application.identifier is set and throws
 * IllegalArgumentException otherwise. init then obtains the tracker for that id and registers for
 * activity lifecycle callbacks, which onStart and onStop pass on with the current activity. Timed
 * events live in two maps keyed by event name or category: start methods record the current time,
 * and endTimedEvent removes both entries and sends the elapsed milliseconds. The sending methods
 * use the tracker without a null check, so they need init to have run and must not be called after
 * dispose.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.a_2;
import com.hg.framework.manager.AnalyticsBackend;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBackendGoogle implements IActivityLifecycleListener, AnalyticsBackend
{
	private final String backendName;
	private final boolean debugLogs;
	private final String applicationId;
	
	/**
	 * Start time in epoch milliseconds for each pending timed event; a second start under the same
	 * key replaces the first.
	 */
	private HashMap<String, Long> timedEventStartTimes;
	/**
	 * Action and label of timed events started with parameters, keyed by category just like the
	 * start times.
	 */
	private HashMap<String, TimedEventDetails> timedEventDetails;
	/**
	 * Set in init and cleared in dispose; the sending methods call it directly.
	 */
	private com.google.android.gms.analytics.d tracker;
	
	public AnalyticsBackendGoogle( String backendName, HashMap<String, String> initParams )
	{
		this.timedEventStartTimes = new HashMap<String, Long>();
		this.timedEventDetails = new HashMap<String, AnalyticsBackendGoogle.TimedEventDetails>();

		this.backendName = backendName;
		this.debugLogs = FrameworkWrapper.getBooleanProperty( "google.debug.logs", initParams, false );
		
		this.applicationId = FrameworkWrapper.getStringProperty( "google.application.identifier", initParams, null );
		if ( this.applicationId == null )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): ctor()\n" );
			builder.append( "    ERROR creating the plugin" );
			if ( this.applicationId == null )
			{
				builder.append( "\n    Missing application identifier, use " ).append( "google.application.identifier" ).append( "to set a valid identifier" );
			}
			FrameworkWrapper.logError( builder.toString() );
			throw new IllegalArgumentException( "Failed to create AnalyticsBackend-Google module: " + backendName );
		}
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#init() */
	@Override
	public void init()
	{
		// The Context cast selects which overload of a_2.a receives the activity; onStart and
		// onStop repeat this call instead of keeping the result in a field.
		final a_2 analyticsInstance = a_2.a( (Context) FrameworkWrapper.getActivity() );
		this.tracker = analyticsInstance.a( this.applicationId );
		this.tracker.a( true );
		analyticsInstance.a( FrameworkWrapper.getActivity().getApplication() );
		analyticsInstance.a( FrameworkWrapper.getActivity() );
		PluginRegistry.registerActivityLifecycleListener( this );
		
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): init()\n" );
			builder.append( "    ApplicationID: " ).append( this.applicationId ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#dispose() */
	@Override
	public void dispose()
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): dispose()\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		PluginRegistry.unregisterActivityLifecycleListener( this );
		this.tracker = null;
		this.timedEventStartTimes.clear();
		this.timedEventDetails.clear();
	}
	

	/** @see com.hg.framework.manager.AnalyticsBackend#enterView(java.lang.String) */
	@Override
	public void enterView( String view )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): enterView()\n" );
			builder.append( "    View: " ).append( view ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}

		this.tracker.a( view );
		this.tracker.a( new com.google.android.gms.analytics.b.d().a() );
		// The cast to String fixes which overload of the tracker call receives the null.
		this.tracker.a( (String) null );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logEvent(java.lang.String) */
	@Override
	public void logEvent( String eventName )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logEvent()\n" );
			builder.append( "    Event ID: " ).append( eventName ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		
		// The event name is passed to both a and b, the two calls to which logEventWithParameters
		// passes category and action.
		this.tracker.a( new com.google.android.gms.analytics.b.a().a( eventName ).b( eventName ).a() );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logEventWithValue(java.lang.String, int) */
	@Override
	public void logEventWithValue( String eventName, int value )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logEventWithValue()\n" );
			builder.append( "    Event ID: " ).append( eventName ).append( "\n" );
			builder.append( "    Event Value: " ).append( value ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		
		// Same as logEvent, with a(value) added before the final call.
		this.tracker.a( new com.google.android.gms.analytics.b.a().a( eventName ).b( eventName ).a( value ).a() );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logEventWithParameters(java.lang.String, java.lang.String, java.lang.String) */
	@Override
	public void logEventWithParameters( String category, String action, String label )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logEventWithParameters()\n" );
			builder.append( "    Event Category: " ).append( category ).append( "\n" );
			builder.append( "    Event Action: " ).append( action ).append( "\n" );
			builder.append( "    Event Label: " ).append( label ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}

		// The label goes through c, and the variant below adds a(value) as well.
		this.tracker.a( new com.google.android.gms.analytics.b.a().a( category ).b( action ).c( label ).a() );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logEventWithParametersAndValue(java.lang.String, java.lang.String, java.lang.String, int) */
	@Override
	public void logEventWithParametersAndValue( String category, String action, String label, int value )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logEventWithParametersAndValue()\n" );
			builder.append( "    Event Category: " ).append( category ).append( "\n" );
			builder.append( "    Event Action: " ).append( action ).append( "\n" );
			builder.append( "    Event Label: " ).append( label ).append( "\n" );
			builder.append( "    Event Value: " ).append( value ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		
		this.tracker.a( new com.google.android.gms.analytics.b.a().a( category ).b( action ).c( label ).a( value ).a() );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logTimedEvent(java.lang.String) */
	@Override
	public void logTimedEvent( String eventName )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logTimedEvent()\n" );
			builder.append( "    Event ID: " ).append( eventName ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		
		// Only starts the clock; nothing is sent until endTimedEvent is called with the same name.
		this.timedEventStartTimes.put( eventName, Long.valueOf( System.currentTimeMillis() ) );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#logTimedEventWithParameters(java.lang.String, java.lang.String, java.lang.String) */
	@Override
	public void logTimedEventWithParameters( String category, String action, String label )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): logTimedEventWithParameters()\n" );
			builder.append( "    Event Category: " ).append( category ).append( "\n" );
			builder.append( "    Event Action: " ).append( action ).append( "\n" );
			builder.append( "    Event Label: " ).append( label ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}

		// Both maps are keyed by category, so endTimedEvent must receive the category to find this
		// event and its stored action and label.
		this.timedEventStartTimes.put( category, Long.valueOf( System.currentTimeMillis() ) );
		this.timedEventDetails.put( category, new TimedEventDetails( action, label ) );
	}

	/** @see com.hg.framework.manager.AnalyticsBackend#endTimedEvent(java.lang.String) */
	@Override
	public void endTimedEvent( String eventName )
	{
		// Both entries are removed first, so each start is reported at most once; an end without a
		// matching start only logs, when debugging, and sends nothing.
		final Long started = this.timedEventStartTimes.remove( eventName );
		final TimedEventDetails details = this.timedEventDetails.remove( eventName );
		
		if ( started == null )
		{
			if ( this.debugLogs )
			{
				final StringBuilder builder = new StringBuilder();
				builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): endTimedEvent()\n" );
				builder.append( "    Event ID: " ).append( eventName ).append( "\n" );
				builder.append( "    Thread: " );
				builder.append( FrameworkWrapper.getThreadInfo() );
				FrameworkWrapper.logDebug( builder.toString() );
			}
		}
		else
		{
			if ( this.debugLogs )
			{
				final StringBuilder builder = new StringBuilder();
				builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): endTimedEvent()\n" );
				builder.append( "    Event ID: " ).append( eventName ).append( "\n" );
				builder.append( "    Event Action: " ).append( details != null ? details.action : null ).append( "\n" );
				builder.append( "    Event Label: " ).append( details != null ? details.label : null ).append( "\n" );
				// The log shows whole seconds by integer division, e.g. 4500 ms prints 4s, while
				// the hit below carries the full milliseconds.
				builder.append( "    Time: " ).append( ( System.currentTimeMillis() - started.longValue() ) / 1000L ).append( "s\n" );
				builder.append( "    Thread: " );
				builder.append( FrameworkWrapper.getThreadInfo() );
				FrameworkWrapper.logDebug( builder.toString() );
			}
			
			// eventName always goes through b. The second value is eventName again when no details
			// were stored, or else the stored action, followed by the label through c.
			if ( details == null )
			{
				this.tracker.a( new com.google.android.gms.analytics.b.e().b( eventName ).a( eventName ).a( System.currentTimeMillis() - started.longValue() ).a() );
			}
			else
			{
				this.tracker.a( new com.google.android.gms.analytics.b.e().b( eventName ).a( details.action ).c( details.label ).a( System.currentTimeMillis() - started.longValue() ).a() );
			}
		}
	}
	
	/** @see com.hg.framework.manager.AnalyticsBackend#trackEcommerceEvent(String, String, double, String, String, String, int) */
	@Override
	public void trackEcommerceEvent( String orderId, String store, double price, String category, String name, String currency, int quantity )
	{
		if ( this.debugLogs )
		{
			final StringBuilder builder = new StringBuilder();
			builder.append( "AnalyticsBackendGoogle(" ).append( this.backendName ).append( "): trackEcommerceEvent()\n" );
			builder.append( "    OrderID: " ).append( orderId ).append( "\n" );
			builder.append( "    Store: " ).append( store ).append( "\n" );
			builder.append( "    Price: " ).append( price ).append( "\n" );
			builder.append( "    Currency: " ).append( currency ).append( "\n" );
			builder.append( "    Quantity: " ).append( quantity ).append( "\n" );
			builder.append( "    Item: " ).append( category ).append( "\n" );
			builder.append( "    Name: " ).append( name ).append( "\n" );
			builder.append( "    Thread: " );
			builder.append( FrameworkWrapper.getThreadInfo() );
			FrameworkWrapper.logDebug( builder.toString() );
		}
		
		// The transaction total is quantity times unit price, e.g. 3 at 0.99 gives 2.97, and two
		// further amounts are fixed at 0.0; the item hit below sends the unit price and the
		// quantity separately.
		final Map<String, String> params = new com.google.android.gms.analytics.b.f().a( orderId ).b( store ).a( quantity * price ).b( 0.0 ).c( 0.0 ).c( currency ).a();
		this.tracker.a( params );

		final Map<String, String> item = new com.google.android.gms.analytics.b.c().a( orderId ).b( name ).c( category ).a( price ).d( currency ).a( quantity ).a();
		this.tracker.a( item );
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onCreate() */
	@Override
	public void onCreate()
	{
		// NOOP
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onStart() */
	@Override
	public void onStart()
	{
		// Looks up the instance for the current activity on each call and passes the activity to
		// it; onStop does the same through c.
		final Activity activity = FrameworkWrapper.getActivity();
		final a_2 analyticsInstance = a_2.a( (Context) activity );
		analyticsInstance.a( activity );
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onResume() */
	@Override
	public void onResume()
	{
		// NOOP
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onPause() */
	@Override
	public void onPause()
	{
		// NOOP	
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onStop() */
	@Override
	public void onStop()
	{
		final Activity activity = FrameworkWrapper.getActivity();
		final a_2 analyticsInstance = a_2.a( (Context) activity );
		analyticsInstance.c( activity );
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onRestart() */
	@Override
	public void onRestart()
	{
		// NOOP	
	}

	/** @see com.hg.framework.IActivityLifecycleListener#onDestroy() */
	@Override
	public void onDestroy()
	{
		// NOOP	
	}
	
	/**
	 * Extra fields of a timed event started with parameters.
	 */
	private static class TimedEventDetails
	{
		/**
		 * Filled once when the timed event starts and read only by endTimedEvent.
		 */
		String action, label;
		
		TimedEventDetails( String action, String label )
		{
			this.action = action;
			this.label = label;
		}
	}

}
