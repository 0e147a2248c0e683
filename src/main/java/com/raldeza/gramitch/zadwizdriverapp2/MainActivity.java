/*
 * Hosts the driver portal in a WebView and turns certain portal pages into native actions.
 * onCreate asks for contacts, location and SMS permissions, shows a local loading page, and loads
 * the portal start page, which may come from a notification's extras. When a portal page finishes
 * loading, its path and query decide whether to open the contact search or SMS screen, post a
 * notification, or open a map. The pages to go to afterwards are kept in ok_pag and cancl_pag,
 * which onActivityResult later reads to reload the portal. Only URLs on the portal's own scheme,
 * host and port trigger these actions.
 */
package com.raldeza.gramitch.zadwizdriverapp2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Date;

public class MainActivity extends AppCompatActivity {
    WebView web;
    public static final int REQUEST_CODE_SEND_SMS=101;
    private static final int ACCESS_FINE_LOCATION=111;
    private static final int SEND_SMS=114;
    /**
     * Portal page to load after a native action succeeds; onPageFinished sets it from the current
     * URL's query before starting the child activity, and onActivityResult reads it when that
     * activity returns.
     */
    String ok_pag;
    /**
     * Relative page to open first; onCreate fills it from the "ok_pag" extra that shownotification
     * puts in its tap intent, and empty means default.aspx.
     */
    String start_pag="";
    /**
     * Portal page to load when a native action is cancelled or fails, set the same way as ok_pag.
     */
    String cancl_pag;
    public static final int REQUEST_CODE_SEARCH_CONTACT=100;
    /**
     * Base for every relative page load and the reference that isPortalUrl compares against.
     */
    String urlc="https://driverportal.example/driver2";
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The batch asks for READ_CONTACTS, ACCESS_FINE_LOCATION and SEND_SMS in that order,
            // so index 1 holds the location result and index 2 the SMS result; a shorter array
            // counts as denied.
            case ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "The app was not allowed to get your location. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();

                }
            }
            case SEND_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 2
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "The app was not allowed to Send SMS. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();

                }
            }
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.imageLoading1).setVisibility(View.VISIBLE);
        findViewById(R.id.web).setVisibility(View.GONE);
        String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.SEND_SMS };
        // The location request code is used for the whole batch, so its results arrive under the
        // ACCESS_FINE_LOCATION case.
        int PERMISSION_ALL = ACCESS_FINE_LOCATION;
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
        // imageLoading1 is a WebView showing a bundled page; it stays visible and the portal view
        // stays hidden until the portal's first onPageFinished.
        WebView loading = (WebView) findViewById(R.id.imageLoading1);
        loading.getSettings().setUseWideViewPort(true);
        loading.getSettings().setLoadWithOverviewMode(true);
        loading.getSettings().setJavaScriptEnabled(true);
        loading.loadUrl("file:///android_asset/burger.html");
        // Connectivity is checked only once here; without a connected, available network the
        // portal is never loaded, so the loader stays on screen.
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean connected=false;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            connected=true;
        } else {
            connected=false;
        }
        web = (WebView) findViewById(R.id.web);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setGeolocationEnabled(true);
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // An absent extra makes getString return null and length() throw; the catch maps that,
            // like any other failure, to an empty start page.
            try{
                // Throws when the extra is missing
                extras.getString("ok_pag").length();

                this.start_pag =extras.getString("ok_pag");

            }catch(Exception a)
            {
                this.start_pag ="";

            }
        }else
        {this.start_pag ="";}
        // Example: a start_pag of trip.aspx loads urlc + "/trip.aspx"; an empty one loads
        // default.aspx.
        if(connected) {
            if(this.start_pag.isEmpty())
                web.loadUrl("https://driverportal.example/driver2/default.aspx");
            else
                web.loadUrl("https://driverportal.example/driver2/"+this.start_pag);
        }else {
            Toast.makeText(MainActivity.this, "no intenet.", Toast.LENGTH_SHORT).show();
        }
        web.setPadding(0,0,0,0);
        web.getSettings().setLoadWithOverviewMode(true);
        // These later settings override the earlier ones on this view, so wide viewport ends up
        // false.
        web.getSettings().setUseWideViewPort(false);
        web.getSettings().setSupportZoom(false);
        web.getSettings().setDisplayZoomControls(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted to portal origins only, and the grant is not retained, so
                // each request is decided again.
                callback.invoke(origin, isPortalUrl(origin), false);
            }
        });
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MainActivity.this, "No Internet Connection found.", Toast.LENGTH_SHORT).show();
                // about:blank fails isPortalUrl, so its onPageFinished only swaps the loader for
                // the blank view and starts no action.
                web.loadUrl("about:blank");
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Then loader will be gone
                super.onPageFinished(view, url);
                findViewById(R.id.imageLoading1).setVisibility(View.GONE);
                findViewById(R.id.web).setVisibility(View.VISIBLE);
                // Pages outside the portal only reveal the view; they never trigger native
                // actions.
                if (!isPortalUrl(web.getUrl())) {
                    return;
                }
                // load_contact.aspx: remembers the cancel and return pages, then opens the contact
                // search, whose result comes back in onActivityResult under
                // REQUEST_CODE_SEARCH_CONTACT.
                if (web.getUrl().contains("load_contact.aspx")) {
                    Uri uri = Uri.parse(web.getUrl());

                    cancl_pag= uri.getQueryParameter("cancel");
                    ok_pag= uri.getQueryParameter("return");
                    Intent i = new Intent(getApplicationContext(),srch_contact.class);
                    i.putExtra("var1","sd");
                    startActivityForResult(i,REQUEST_CODE_SEARCH_CONTACT);
                }else if (web.getUrl().contains("sms_sender.aspx")) {
                    Uri uri = Uri.parse(web.getUrl());
                    // sms_sender.aspx: msg and contact go to send_sms_to_cont as var2 and var1;
                    // contact may hold several numbers separated by commas.
                    String message= uri.getQueryParameter("msg");
                    String phonenu= uri.getQueryParameter("contact");
                    cancl_pag= uri.getQueryParameter("cancel");
                    ok_pag= uri.getQueryParameter("return");
                    Intent i = new Intent(getApplicationContext(),send_sms_to_cont.class);
                    i.putExtra("var1",phonenu);
                    i.putExtra("var2",message);
                    startActivityForResult(i,REQUEST_CODE_SEND_SMS);
                }else if (web.getUrl().contains("mobile_not.aspx")) {
                    Uri uri = Uri.parse(web.getUrl());
                    // mobile_not.aspx: "$" in these parameters stands for a space, so a title of
                    // Trip$ready becomes "Trip ready"; the return page travels inside the
                    // notification and the portal goes back to the cur page.
                    String tap= uri.getQueryParameter("tap").replace("$"," ");

                    String title= uri.getQueryParameter("title").replace("$"," ");
                    String body= uri.getQueryParameter("body").replace("$"," ");
                    String cur_pag= uri.getQueryParameter("cur").replace("$"," ");
                    ok_pag= uri.getQueryParameter("return");
                    shownotification(title,body,tap,ok_pag);
                    web.loadUrl(urlc+"/"+cur_pag);
                }else if (web.getUrl().contains("navigate.aspx")) {
                    Uri uri = Uri.parse(web.getUrl());
                    String lat= uri.getQueryParameter("lat");
                    String lng= uri.getQueryParameter("lang");
                    String slat= uri.getQueryParameter("clat");
                    String slng= uri.getQueryParameter("clang");
                    String lan= uri.getQueryParameter("lan");
                    // navigate.aspx: both outcomes point at the return page, which is loaded right
                    // after the map opens instead of waiting for a result.
                    cancl_pag= uri.getQueryParameter("return");
                    ok_pag= uri.getQueryParameter("return");
                    // With lan "en" the route starts from the device's own location, otherwise
                    // from clat/clang; for example, lat 1.5 and lang 2.5 give daddr=1.5,2.5.
                    if("en".equals(lan)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=Your location&daddr="+lat+","+lng));

                        startActivity(intent);
                        web.loadUrl(urlc+"/"+ok_pag);
                    }else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr="+slat+","+slng+"&daddr="+lat+","+lng));

                        startActivity(intent);
                        web.loadUrl(urlc+"/"+ok_pag);
                    }
                }
            }
        });
    }

    private boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(urlc);
        return base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * list all yield true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Maps each child result to a portal page using the ok_pag and cancl_pag saved by
     * onPageFinished; any other request code loads the cancel page.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {

        if(requestCode==REQUEST_CODE_SEARCH_CONTACT)
        {
            //Result From search phone
            if(resultCode== Activity.RESULT_OK)
            {
                String number=data.getStringExtra("var1");
                // Example: ok_pag trip.aspx and number 555 load urlc + "/trip.aspx?id=555".
                web.loadUrl(urlc+"/"+ok_pag+"?id="+number);
            }
            else {
                web.loadUrl(urlc+"/"+cancl_pag);}
        } else if(requestCode==REQUEST_CODE_SEND_SMS) {
            //Result From sending message
            if(resultCode==Activity.RESULT_OK)
            {
                web.loadUrl(urlc+"/"+ok_pag);
            }else {
                web.loadUrl(urlc+"/"+cancl_pag);}
        }else {
            web.loadUrl(urlc+"/"+cancl_pag);}
        super.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * Posts a notification whose tap relaunches MainActivity with ok_pag as an extra, which
     * onCreate then uses as the start page.
     */
    public void shownotification(String title, String body,String tap,String ok_pag){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        Intent notificationIntent = new Intent(getApplicationContext(),MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("ok_pag",ok_pag);
        notificationIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())); // A terrible hack to ensure the extras persist

        // Request code and flags are the same on every call; the unique data URI set above is what
        // keeps each PendingIntent distinct.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,notificationIntent, 0);
        // Set the content for Notification
        builder.setContentIntent(pi);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setSubText(tap);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(4);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);

        // Get an instance of the Notification manager
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Build the notification and issues it with notification manager.
        long time = new Date().getTime();
        // keeps the id within int range
        int notificationId = (int) ((time / 1000L) % Integer.MAX_VALUE);
        // Example: 5,000,000 ms gives 5000 s and id 5100; notifications in different seconds get
        // separate ids, while a second one within the same second replaces the first.
        notificationManager.notify(notificationId+100, builder.build());
    }
    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only Yes runs the default back handling, and No just
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Driver APP")
                .setMessage("Do you really want to Exit Fleetline Driver APP?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
}
