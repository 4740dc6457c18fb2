/*
 * Thin wrapper around the system notification manager, fetched once at construction from the
 * application context. It also creates notification builders tied to that same context.
 */
package com.ey.performance.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ey.performance.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
	private NotificationManager _notificationManager = null;

	@Inject
	public NotificationHelper()
	{
		_notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public Notification.Builder getNewBuilder()
	{
		return new Notification.Builder(MainApplication.getAppContext());
	}

	/**
	 * Posting again with an id already shown replaces that notification; managerCancel removes it
	 * by the same id.
	 */
	public void managerNotify(int notificationId, Notification notification)
	{
		_notificationManager.notify(notificationId, notification);
	}

	public void managerCancel(int notificationId)
	{
		_notificationManager.cancel(notificationId);
	}
}
