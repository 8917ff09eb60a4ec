/*
 * Shows network connectivity as an app widget icon and opens the wireless settings screen when the
 * icon is tapped. onUpdate samples connectivity into the static fields and starts WidgetService.
 * The service registers a receiver for screen on/off and connectivity broadcasts. On a state
 * change, that receiver restarts the service with an icon action. Each onStart picks an icon,
 * rebinds the click PendingIntent and pushes the views to every instance. While fgTrial is 1,
 * connection icons appear only inside the hour1..hour2 window; outside it the not-use icon is
 * shown.
 */
package jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WiFi3GCheckerTrial extends AppWidgetProvider {

	/**
	 * Last observed connected state. onUpdate and the receiver write it, the receiver compares new
	 * broadcasts against it, and clicks use it to pick the icon.
	 */
	public static boolean fgBack;
	/**
	 * Pending icon request from onUpdate: 1 means disconnected, 2 means connected, 0 means none.
	 * onStart applies it once and resets it to 0.
	 */
	public static int fgOnOff = 0;
	/**
	 * Inclusive bounds on HOUR_OF_DAY. With 21 and 22, hours 21 and 22 pass, so the window runs
	 * from 21:00 to 22:59; at hour 20 or 23 the check fails.
	 */
	public static int hour1 = 21;
	public static int hour2 = 22;
	/**
	 * When this is 1, the hour window is enforced; any other value shows connection icons at all
	 * hours.
	 */
	public static int fgTrial = 1;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			// A null active NetworkInfo counts as disconnected, so fgOnOff becomes 1.
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			Boolean fgConnected = mNetworkInfo != null
					&& mNetworkInfo.isConnected();
			if (!fgConnected) {
				fgOnOff = 1;
			} else {
				fgOnOff = 2;
			}
			fgBack = fgConnected;
			Intent lIntent = new Intent(context, WidgetService.class);
			// The intent carries no action, so in onStart only the fgOnOff value set here decides
			// the icon.
			context.startService(lIntent);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			Intent lIntent = new Intent(context, WidgetService.class);
			// The removed widgets are gone from the list by now; the service stops with the last.
			if (AppWidgetManager.getInstance(context).getAppWidgetIds(
					new ComponentName(context, WiFi3GCheckerTrial.class)).length == 0) {
				context.stopService(lIntent);
			}
		} catch (Exception e) {
			return;
		}
	}

	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	public static class WidgetService extends Service {
		static final String ACTION_CLICK8 = "jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial.WidgetService.ACTION_CLICK8";
		static final String ACTION_ICON_CHANGE_ON = "jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial.WidgetService.ACTION_ICON_CHANGE_ON";
		static final String ACTION_ICON_CHANGE_OFF = "jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial.WidgetService.ACTION_ICON_CHANGE_OFF";
		static final String ACTION_ICON_NOT_USE = "jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial.WidgetService.ACTION_ICON_NOT_USE";
		static final String ACTION_SCREENON = "android.intent.action.SCREEN_ON";
		static final String ACTION_SCREENOFF = "android.intent.action.SCREEN_OFF";
		/**
		 * Icon state codes passed to iconChangeState, where any other value falls back to the off
		 * icon.
		 */
		static final int _BACKGROUND_ON = 1;
		static final int _BACKGROUND_OFF = 0;
		static final int _NOT_USE = 9;

		@Override
		public void onCreate() {
			super.onCreate();
			try {
				// The receiver is registered here and unregistered in onDestroy, so it lives as
				// long as the service. Screen on/off broadcasts reach only receivers registered at
				// runtime.
				registIntentFilter();
				RemoteViews lRViews = new RemoteViews(getPackageName(),R.layout.main);
				checkConnection(lRViews);
			
			} catch (Exception e) {
				return;
			}
		}

		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			try {
				RemoteViews lRViews = new RemoteViews(getPackageName(),R.layout.main);
				
				if(fgTrial==1){
					// The hour is read twice with a non-short-circuit &, so both reads always run.
					// Inside the window the pending fgOnOff picks the icon; with fgOnOff 0 the
					// icon is left unset.
					if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour1
							& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= hour2) {
						//fgTrial
						if (fgOnOff == 1) {
							iconChangeState(lRViews, _BACKGROUND_OFF);
						} else if (fgOnOff == 2) {
							iconChangeState(lRViews, _BACKGROUND_ON);
						}		
					}else{
						//未使用
						iconChangeState(lRViews, _NOT_USE);
					}
				}else{
					//ずっと
					if (fgOnOff == 1) {
						iconChangeState(lRViews, _BACKGROUND_OFF);
					} else if (fgOnOff == 2) {
						iconChangeState(lRViews, _BACKGROUND_ON);
					}		
				}

				// Clearing the request keeps later receiver-driven starts from reapplying the
				// state captured by onUpdate.
				fgOnOff = 0;

				// The action step runs after the fgOnOff step, so an explicit action decides the
				// final image whenever both apply.
				if (ACTION_CLICK8.equals(intent.getAction())) {
					clickAppWidget(lRViews);
				} else if (ACTION_ICON_CHANGE_ON.equals(intent.getAction())) {
					iconChangeState(lRViews, _BACKGROUND_ON);
				} else if (ACTION_ICON_CHANGE_OFF.equals(intent.getAction())) {
					iconChangeState(lRViews, _BACKGROUND_OFF);
				} else if (ACTION_ICON_NOT_USE.equals(intent.getAction())) {
					iconChangeState(lRViews, _NOT_USE);
				}

				// The click intent names this service and the click action; each onStart
				// re-binds it because every update pushes a fresh RemoteViews to all instances.
				Intent lIntent = new Intent(this, WidgetService.class);
				lIntent.setAction(ACTION_CLICK8);
				// The intent and request code never change, so every call yields a matching
				// PendingIntent for the same click target.
				PendingIntent lPIntent = PendingIntent.getService(
						WidgetService.this, 0, lIntent, 0);
				lRViews.setOnClickPendingIntent(R.id.imageview1, lPIntent);

				ComponentName lComponentWidgetName = new ComponentName(this,
						WiFi3GCheckerTrial.class);
				AppWidgetManager lAppWgtMgr = AppWidgetManager.getInstance(this);
				// Updating by ComponentName replaces the views of every placed instance of this
				// widget at once.
				lAppWgtMgr.updateAppWidget(lComponentWidgetName, lRViews);
			} catch (Exception e) {
				return;
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			try {
				// If registration failed in onCreate, the unregister throws and the exception is
				// swallowed.
				this.unregisterReceiver(this.broadcastReceiver);
			} catch (Exception e) {
				return;
			}
		}

		/**
		 * The service is only started, never bound.
		 */
		public IBinder onBind(Intent intent) {
			return null;
		}

		public boolean onUnbind(Intent intent) {
			return false;
		}

		public void onRebind(Intent intent) {
			return;
		}

		public void onLowMemory() {
			return;
		}

		/**
		 * Only modifies the passed RemoteViews; nothing changes on screen until the caller sends
		 * them through updateAppWidget.
		 */
		public void iconChangeState(RemoteViews aRViews, int aNewState) {
			try {
				switch (aNewState) {
				case _BACKGROUND_OFF:
					aRViews.setImageViewResource(R.id.imageview1,
							R.drawable.icon_3g_trial_off);
					break;
				case _BACKGROUND_ON:
					aRViews.setImageViewResource(R.id.imageview1,
							R.drawable.icon_3g_trial_on);
					break;
				case _NOT_USE:
					aRViews.setImageViewResource(R.id.imageview1,
							R.drawable.icon_3g_trial_not_use);
					break;
				default:
					aRViews.setImageViewResource(R.id.imageview1,
							R.drawable.icon_3g_trial_off);
				}
			} catch (Exception e) {
				return;
			}
		}

		/**
		 * Inside the window, or with the window off, it opens wireless settings and sets the icon
		 * from fgBack. Outside the window it sends ACTION_ICON_NOT_USE to the service, which
		 * causes a second onStart.
		 */
		public void clickAppWidget(RemoteViews aRViews) {
			try {
				if(fgTrial==1){
					if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour1
							& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= hour2) {
						//fgTrial
						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						// Starting an activity from a non-activity context requires a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext()
								.startActivity(intent);
						iconChangeState(aRViews, fgBack ? _BACKGROUND_ON : _BACKGROUND_OFF);
					}else{
						//未使用
						Intent lIntent = new Intent(this, WidgetService.class);
						lIntent.setAction(ACTION_ICON_NOT_USE);
						getApplicationContext().startService(lIntent);						
					}
				}else{
					//ずっと
					Intent intent = new Intent(
							Settings.ACTION_WIRELESS_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext()
							.startActivity(intent);
					iconChangeState(aRViews, fgBack ? _BACKGROUND_ON : _BACKGROUND_OFF);
				}

			} catch (Exception e) {
				return;
			}
		}

		private void checkConnection(RemoteViews aRViews) {
			return;
		}

		private void registIntentFilter() {
			try {
				IntentFilter lIntentFilter = new IntentFilter();
				lIntentFilter.addAction(ACTION_SCREENON);
				lIntentFilter.addAction(ACTION_SCREENOFF);
				lIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(this.broadcastReceiver, lIntentFilter);
			} catch (Exception e) {
				return;
			}
		}

		private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					ConnectivityManager mConnectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo = mConnectivityManager
							.getActiveNetworkInfo();
					Boolean fgConnected = mNetworkInfo != null
							&& mNetworkInfo.isConnected();
					// Only a change against fgBack restarts the service, so repeated broadcasts
					// with the same state leave the icon alone. While fgTrial is 1 and the hour is
					// outside the window, the action is ACTION_ICON_NOT_USE for both directions.
					if (fgConnected != fgBack) {
						if (!fgConnected) {
							Intent lIntent = new Intent(context, WidgetService.class);
							if(fgTrial==1){
								if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour1
										& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= hour2) {
									//fgTrial
									lIntent.setAction(ACTION_ICON_CHANGE_OFF);
								}else{
									//未使用
									lIntent.setAction(ACTION_ICON_NOT_USE);						
								}
							}else{
								//ずっと
								lIntent.setAction(ACTION_ICON_CHANGE_OFF);
							}

							context.startService(lIntent);
						} else {
							Intent lIntent = new Intent(context, WidgetService.class);
							if(fgTrial==1){
								if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour1
										& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= hour2) {
									//fgTrial
									lIntent.setAction(ACTION_ICON_CHANGE_ON);
								}else{
									//未使用
									lIntent.setAction(ACTION_ICON_NOT_USE);						
								}
							}else{
								//ずっと
								lIntent.setAction(ACTION_ICON_CHANGE_ON);
							}

							context.startService(lIntent);
						}
					}
					// Updated after the comparison, so the next broadcast is compared with this
					// one.
					fgBack = fgConnected;
					// Vibration happens only while connected and only for screen on/off
					// broadcasts; connectivity broadcasts never vibrate.
					if (fgConnected) {
						if(fgTrial==1){
							if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour1
									& Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= hour2) {
								//fgTrial
								if (ACTION_SCREENON.equals(intent.getAction())
										|| ACTION_SCREENOFF.equals(intent
												.getAction())) {
									Vibrator lVibrator = (Vibrator) context
											.getSystemService(Context.VIBRATOR_SERVICE);
									// Per the Vibrator pattern format, the first entry is a 100 ms
									// delay, then on and off times alternate. That gives buzzes of
									// 150, 500, 150 and 500 ms over 1700 ms in total; -1 plays it
									// once.
									long[] vibpattern = { 100, 150, 100, 500, 100, 150, 100,
											500 };
									lVibrator.vibrate(vibpattern, -1);
								}	
							}
						}else{
							//ずっと
							if (ACTION_SCREENON.equals(intent.getAction())
									|| ACTION_SCREENOFF.equals(intent
											.getAction())) {
								Vibrator lVibrator = (Vibrator) context
										.getSystemService(Context.VIBRATOR_SERVICE);
								long[] vibpattern = { 100, 150, 100, 500, 100, 150, 100,
										500 };
								lVibrator.vibrate(vibpattern, -1);
							}	
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		};
	}
}
