/*
 * Each test launches MainActivity through a new Host and destroys the service afterwards. It then
 * drives the station page's WebViewClient, the back dispatcher and the permission callback
 * directly, and checks what the activity starts, finishes or toasts. The click helper stands in
 * for a tapped link: it returns whatever shouldOverrideUrlLoading decides, which is true when the
 * client takes the link over and false when the page loads it itself.
 */
package com.calrevik.fenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: the station page's links, the back key and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class PageTest
{
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host and activity.
     */
    private final Host host = new Host();
    private MainActivity activity;
    private WebView page;

    @Before
    public void launch() throws Exception
    {
        activity = host.launch();
        page = activity.findViewById(R.id.webview);
    }

    @After
    public void close()
    {
        host.close();
    }

    private boolean click(String url)
    {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The proxy answers getUrl and returns null for every other method, so the client may only
        // read the URL; a call to a boolean getter would fail when that null is unboxed.
        return client.shouldOverrideUrlLoading(page, (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null));
    }

    @Test
    public void socialLinksOpenOutsideAndOthersStayInThePage()
    {
        String[] social = {"https://www.instagram.com/fenix", "https://www.facebook.com/fenix", "https://twitter.com/fenix",
                "https://x.com/fenix", "https://www.youtube.com/@fenix", "https://www.tiktok.com/@fenix"};
        // The final count of goBack calls must equal the number of social links, so each link
        // handed outside must step the page back once, and that needs canGoBack to be true.
        shadowOf(page).setCanGoBack(true);
        // Empties the queue so that getNextStartedActivity returns only the intents sent by the
        // clicks.
        shadowOf(activity).clearNextStartedActivities();
        for (String url : social) {
            assertTrue(url, click(url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        assertEquals(social.length, shadowOf(page).getGoBackInvocations());

        // A link under the station's own address is left to the page: the click returns false and
        // no activity is started.
        assertFalse(click(activity.getString(R.string.radio_url) + "programas.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checking on, an ACTION_VIEW that nothing resolves throws
        // ActivityNotFoundException, yet the click must still return true and show the error
        // toast.
        shadowOf(host.app).checkActivities(true);
        assertTrue(click(social[0]));
        assertEquals("No es posible abrir enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageThenClosesOnASecondPressWithinTwoSeconds() throws InterruptedException
    {
        shadowOf(page).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(page).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Presiona ATRÁS de nuevo para salir", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // MainActivity times the presses with System.currentTimeMillis().
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse("a press after 2 s only shows the hint again", activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForNotificationPermission()
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Launch has already created the channel, so it is deleted first; the assertion below then
        // shows that the grant creates it again.
        manager.deleteNotificationChannel("GHStreamingHDChannel");
        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(manager.getNotificationChannel("GHStreamingHDChannel"));
        assertNull(ShadowToast.getLatestToast());

        activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permisos de notificaciones denegados. Puede activarlos manualmente...", ShadowToast.getTextOfLatestToast());
    }
}
