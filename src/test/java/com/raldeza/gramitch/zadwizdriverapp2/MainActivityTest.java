/*
 * Runs MainActivity under Robolectric and checks its launch, its permission handling, and the
 * portal pages that trigger native actions. When a page under PORTAL finishes loading, the page
 * name decides the action: load_contact opens the contact picker, sms_sender sends texts,
 * mobile_not posts a notification and navigate opens maps. After the action the activity loads a
 * return page or a cancel page. The helpers start the activity, report a page as finished through
 * the activity's own WebViewClient, and feed a child activity's result back by calling
 * onActivityResult directly. Every test starts with all three permissions granted, and some tests
 * then deny them.
 */
package com.raldeza.gramitch.zadwizdriverapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import contacts.ContactsProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected URL is this prefix plus a page name; the same page path under another host
     * triggers nothing.
     */
    static final String PORTAL = "https://driverportal.example/driver2/";
    /**
     * The order matters: permission results are passed as arrays in this order, so index 1 is
     * location and index 2 is SEND_SMS.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS};

    @Before
    public void grantPermissions() {
        // Runs before each test, so a test that needs a refusal must deny permissions after this
        // and before start().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the load that onCreate
        // makes has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() {
        // A plain launcher intent carries no "ok_pag" extra, so the activity loads default.aspx.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebView web(MainActivity a) {
        return (WebView) a.findViewById(R.id.web);
    }

    static void finishPage(MainActivity a, String url) {
        web(a).loadUrl(url);
        // loadUrl only records the URL, and no real page loads, so the test calls onPageFinished
        // by hand on the client that MainActivity installed; that call is what triggers the action
        // for the page.
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url);
    }

    static String loaded(MainActivity a) {
        // Gives the URL of the latest load; after finishPage, a result equal to the finished URL
        // means the activity loaded nothing more.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** Hands the result of the activity MainActivity started back to it, as Android does. */
    static void answer(MainActivity main, ShadowActivity.IntentForResult started, android.app.Activity child) {
        // A child that set no result reports RESULT_CANCELED and a null intent; this is how the
        // cancel paths reach the activity.
        main.onActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The portal opens sms_sender.aspx with this query; send_sms_to_cont runs and answers MainActivity. */
    static MainActivity sendSms(String query) {
        MainActivity a = start();
        finishPage(a, PORTAL + "sms_sender.aspx?" + query);
        // Returns null if the page started no activity for result, and the next line then throws.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        answer(a, started, Robolectric.buildActivity(send_sms_to_cont.class, started.intent).setup().get());
        return a;
    }

    @Test
    public void startOnlineShowsLoaderAsksPermissionsAndLoadsDefaultPage() {
        // Denying only SEND_SMS is enough to cause a request, yet the request names all three
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        MainActivity a = start();
        // While the portal is hidden, the loader is itself a WebView that shows the burger.html
        // asset.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.GONE, web(a).getVisibility());
        assertEquals("file:///android_asset/burger.html",
                shadowOf((WebView) a.findViewById(R.id.imageLoading1)).getLastLoadedUrl());
        assertEquals(PORTAL + "default.aspx", loaded(a));
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void startOfflineToastsAndLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case; the toast text is checked exactly as the app
        // spells it.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start();
        assertEquals("no intenet.", ShadowToast.getTextOfLatestToast());
        assertNull(loaded(a));
    }

    @Test
    public void noPermissionRequestWhenAllGranted() {
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void reopenFromNotificationLoadsItsPage() {
        // The "ok_pag" extra names the page to open; the notification test shows taps reopen the
        // app with this extra.
        MainActivity a = start(new Intent().putExtra("ok_pag", "trips.aspx"));
        assertEquals(PORTAL + "trips.aspx", loaded(a));
    }

    @Test
    public void eachPermissionWarningReadsItsOwnAnswer() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        MainActivity a = start();
        int requestCode = shadowOf(a).getLastRequestedPermission().requestCode;
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // With results {granted, granted, denied}, only SEND_SMS is refused, so exactly one toast
        // appears; the second call refuses location and raises the count to 2.
        a.onRequestPermissionsResult(requestCode, PERMISSIONS, new int[]{granted, granted, denied});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to Send SMS."));
        assertEquals(1, ShadowToast.shownToastCount());
        a.onRequestPermissionsResult(requestCode, PERMISSIONS, new int[]{granted, denied, granted});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to get your location."));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pageFinishedShowsPortalAndOffPortalPageTriggersNothing() {
        MainActivity a = start();
        // Finishing any page still swaps the loader for the portal view, but a foreign host starts
        // no activity.
        finishPage(a, "https://elsewhere.example/driver2/load_contact.aspx?return=R&cancel=C");
        assertEquals(View.GONE, a.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.VISIBLE, web(a).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pickContactSearchesAndReturnsNumberOrCancel() {
        // Registers the in-memory provider under the contacts authority, so srch_contact's query
        // reaches it; "display_name" and "data1" are the column names behind Phone.DISPLAY_NAME
        // and Phone.NUMBER.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann Lee");
        ann.put("data1", "555-1001");
        provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ann);
        ContentValues bob = new ContentValues();
        bob.put("display_name", "Bob Roy");
        bob.put("data1", "555-2002");
        provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, bob);

        MainActivity a = start();
        finishPage(a, PORTAL + "load_contact.aspx?return=R.aspx&cancel=C.aspx");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        srch_contact s = Robolectric.buildActivity(srch_contact.class, started.intent).setup().get();
        ListView list = (ListView) s.findViewById(R.id.contacts);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) s.findViewById(R.id.search)).setText("bo");
        // The search "bo" becomes "%bo%", which leaves only Bob Roy, so position 0 on the next
        // line is his row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        answer(a, started, s);
        // The chosen number is appended to the return page as the id parameter: R.aspx plus
        // "?id=555-2002".
        assertEquals(PORTAL + "R.aspx?id=555-2002", loaded(a));

        finishPage(a, PORTAL + "load_contact.aspx?return=R.aspx&cancel=C.aspx");
        started = shadowOf(a).getNextStartedActivityForResult();
        s = Robolectric.buildActivity(srch_contact.class, started.intent).setup().get();
        // Back finishes the picker without a result, so the cancel page C.aspx loads.
        s.onBackPressed();
        answer(a, started, s);
        assertEquals(PORTAL + "C.aspx", loaded(a));
    }

    @Test
    public void sendSmsTextsEachNumberThenLoadsReturnPage() {
        // The list "111,222" is texted one number at a time, so the last message goes to 222. The
        // "$" signs stay in the SMS text, whereas the notification test turns them into spaces.
        MainActivity a = sendSms("msg=On$my$way&contact=111,222&return=R.aspx&cancel=C.aspx");
        assertEquals("222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On$my$way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(PORTAL + "R.aspx", loaded(a));
    }

    @Test
    public void sendSmsWithoutContactFailsAndLoadsCancelPage() {
        // With no contact parameter, the send fails and the cancel page loads instead of the
        // return page.
        MainActivity a = sendSms("msg=Hi&return=R.aspx&cancel=C.aspx");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SMS faild, please try again later!"));
        assertEquals(PORTAL + "C.aspx", loaded(a));
    }

    @Test
    public void notifyPostsNotificationThatReopensReturnPage() {
        MainActivity a = start();
        // "$" in tap, title and body becomes a space (for example "Trip$12" shows as "Trip 12").
        // cur is loaded now, and return is stored in the notification's tap intent.
        finishPage(a, PORTAL + "mobile_not.aspx?tap=New$trip&title=Trip$12&body=Pick$up&cur=K.aspx&return=R.aspx");
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Trip 12", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick up", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New trip", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // getSavedIntent unwraps the Intent held inside the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("R.aspx", tap.getStringExtra("ok_pag"));
        assertEquals(PORTAL + "K.aspx", loaded(a));
    }

    @Test
    public void navigateOpensMapsFromLocationOrGivenStart() {
        MainActivity a = start();
        // With lan=en the maps start is "Your location"; with any other language, such as ar
        // below, the start is clat,clang. The destination is always lat,lang.
        finishPage(a, PORTAL + "navigate.aspx?lat=1&lang=2&clat=3&clang=4&lan=en&return=R.aspx");
        Intent maps = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=Your location&daddr=1,2", maps.getDataString());
        assertEquals(PORTAL + "R.aspx", loaded(a));
        finishPage(a, PORTAL + "navigate.aspx?lat=1&lang=2&clat=3&clang=4&lan=ar&return=S.aspx");
        assertEquals("http://maps.google.com/maps?saddr=3,4&daddr=1,2", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(PORTAL + "S.aspx", loaded(a));
    }

    @Test
    public void loadErrorToastsAndBlanksPortal() {
        MainActivity a = start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; any load error here shows a toast and blanks the
        // view.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "net", PORTAL + "default.aspx");
        assertEquals("No Internet Connection found.", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", loaded(a));
    }

    @Test
    public void onlyPortalGetsGeolocation() {
        MainActivity a = start();
        boolean[] allowed = {false};
        // Each callback records the allow flag, so the test sees true for the portal origin and
        // false for another origin.
        shadowOf(web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL,
                (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        shadowOf(web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity a = start();
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Driver APP", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you really want to Exit Fleetline Driver APP?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's button handlers run through the main looper, so the test idles it before
        // checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
