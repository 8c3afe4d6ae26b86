/*
 * The notification listener the user grants in Settings. The grant is all that is needed: it lets
 * MediaSessionManager list other apps' media sessions for NativeMusic (access(), watchSessions).
 */
package com.talmetec.app;

import android.service.notification.NotificationListenerService;

/** Has no body: NativeMusic only names this component when it asks for sessions. */
public class MediaAccessService extends NotificationListenerService {
}
