/*
 * Checks that the manifest registers MyFirebaseMsgService for the Firebase messaging event in this
 * package, and that a new-token intent makes the service log the token under its own tag.
 */
package com.almetia.qmzg;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMsgServiceTest {

    @Test
    public void newTokenFromFirebaseIsLogged() {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Only the first matching service is checked; an empty list makes get(0) throw.
        assertEquals(MyFirebaseMsgService.class.getName(), services.get(0).serviceInfo.name);

        MyFirebaseMsgService service = Robolectric.buildService(MyFirebaseMsgService.class).create().get();
        // FirebaseMessagingService.handleIntent routes this action to onNewToken with the token
        // extra.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "abc"));
        assertEquals("Refreshed token: abc", ShadowLog.getLogsForTag("MyFirebaseMsgService").get(0).msg);
    }
}
