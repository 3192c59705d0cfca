/*
 * Checks the sign-in screen as the WebView and the sign-in service see it. The tests cover the
 * authorize page it loads, which links it keeps, how it handles load errors, when it sends the
 * token request, and where a successful, unauthorized or tenant-less sign-in leads. Most tests
 * launch through Host and read the WebView's last loaded URL and Robolectric's latest dialog and
 * toast. SignInService.tenants, emptied before each test, decides whether the technician already
 * has a tenant. The last tests call validateTenantId and JwtDecoder directly.
 */
package com.hp.yetirepairapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.hp.yetirepairapp.onsite.R;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.List;

import host.Host;
import host.HostRunner;
import stubs.SignInService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class LoginStratusActivityTest {

    @Before
    public void newTechnician() {
        // With no tenants, a sign-in yields a token without a tenant, which leads to account
        // creation.
        SignInService.tenants.clear();
    }

    private static String loaded(LoginStratusActivity signIn) {
        return shadowOf(Host.webView(signIn)).getLastLoadedUrl();
    }

    private static String state(LoginStratusActivity signIn) {
        // The redirect must echo back this state value, which the activity put in the page URL.
        return Uri.parse(loaded(signIn)).getQueryParameter("state");
    }

    private static int progress(LoginStratusActivity signIn) {
        return signIn.findViewById(R.id.progressbar).getVisibility();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void opensTheSignInPageWithTheProgressBarUntilItFinishes() {
        LoginStratusActivity signIn = Host.launch();
        Uri page = Uri.parse(loaded(signIn));
        // clearQuery leaves only the scheme, host and path to compare.
        assertEquals("https://login.service.example/openid/v1/authorize", page.buildUpon().clearQuery().toString());
        // When API_CLIENT_ID is unset, both sides are null and the check still passes.
        assertEquals(System.getenv("API_CLIENT_ID"), page.getQueryParameter("client_id"));
        assertEquals("exampleapp://appsettings", page.getQueryParameter("redirect_uri"));
        assertNotNull(state(signIn));
        assertEquals("openid email profile", page.getQueryParameter("scope"));
        assertEquals("Onsite Repair", signIn.getSupportActionBar().getTitle());
        // The bar shows from launch until the client's onPageFinished runs.
        assertEquals(View.VISIBLE, progress(signIn));
        WebView webView = Host.webView(signIn);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(signIn));
        assertEquals(View.GONE, progress(signIn));
    }

    @Test
    public void loadsLinksOnTheSignInDomainAndRefusesOthers() {
        LoginStratusActivity signIn = Host.launch();
        // False means the WebView loads the link itself, so the last loaded URL moves to it.
        assertFalse(Host.open(signIn, "https://login.service.example/help"));
        assertEquals("https://login.service.example/help", loaded(signIn));
        // Each outside URL is refused: the client returns true, the page stays on the help link,
        // and an Attention dialog quotes the URL.
        for (String outside : new String[] {"https://service.example.other.net/x", "https://example/x"}) {
            assertTrue(Host.open(signIn, outside));
            assertEquals("https://login.service.example/help", loaded(signIn));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Attention", shadowOf(alert).getTitle().toString());
            assertTrue(message(alert).contains("\"" + outside + "\""));
        }
    }

    // A failed image or script leaves the page as it is
    @Test
    public void blanksAFailedPageAndGivesTheErrorCode() {
        LoginStratusActivity signIn = Host.launch();
        WebView webView = Host.webView(signIn);
        String page = loaded(signIn);
        // The proxy answers getUrl with the logo's URL and false for every other method, so the
        // request reads as one that is not the main frame.
        WebResourceRequest logo = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://login.service.example/logo.png") : false);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, logo, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup failed"; }
        });
        // An error reported through the request-based callback for such a request changes neither
        // the page nor the dialogs.
        assertEquals(page, loaded(signIn));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The four-argument callback blanks the page and reports the error code in a dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", loaded(signIn));
        assertEquals("about:blank", loaded(signIn));
        assertEquals("The page could not be loaded. Error code: -2", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void sendsTheTokenRequestOnlyForTheRequestsStateWithACode() {
        LoginStratusActivity signIn = Host.launch();
        WebView webView = Host.webView(signIn);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(signIn));
        // The three redirects each lack something: the right state, any state, or a code. The
        // client takes each one, yet the bar stays hidden, so no token request starts.
        for (String redirect : new String[] {"?code=c&state=other", "?code=c", "?state=" + state(signIn)}) {
            assertTrue(Host.open(signIn, "exampleapp://appsettings" + redirect));
            assertEquals(View.GONE, progress(signIn));
        }
        // A code with the matching state shows the bar while the token request runs.
        assertTrue(Host.open(signIn, "exampleapp://appsettings?code=c&state=" + state(signIn)));
        assertEquals(View.VISIBLE, progress(signIn));
    }

    @Test
    public void storesTheTokensEncryptedAndOpensTheMainScreenForATenant() throws Exception {
        // Mapping the technician to a tenant path makes the issued access token carry that path.
        SignInService.tenants.put(SignInService.technician(), "/tenants/t1/fieldtech");
        LoginStratusActivity signIn = Host.launch();
        Host.signIn(signIn);
        assertTrue(signIn.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // The file is opened again with the same name, master key and schemes in order to read the
        // values back.
        SharedPreferences stored = EncryptedSharedPreferences.create("secret_shared_prefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                RuntimeEnvironment.getApplication(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        assertTrue(LoginStratusActivity.JwtDecoder.decodeJwtPayload(stored.getString("access_token", null)).contains("/tenants/t1/fieldtech"));
        assertNotNull(stored.getString("id_token", null));
        // expires is stored in epoch milliseconds and must lie in the future.
        assertTrue(stored.getLong("expires", 0) > System.currentTimeMillis());
        // Read as plain preferences, the same file holds no key named access_token, because the
        // key names are encrypted too.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("secret_shared_prefs", 0).getAll().containsKey("access_token"));
    }

    // OK, or cancel, closes the screen
    @Test
    public void aFailedTokenExchangeShowsTheUnauthorizedDialog() throws Exception {
        // Pressing OK and cancelling must each close the screen.
        for (boolean ok : new boolean[] {true, false}) {
            LoginStratusActivity signIn = Host.launch();
            // A code the service never issued makes the token exchange fail.
            assertTrue(Host.open(signIn, "exampleapp://appsettings?code=never-issued&state=" + state(signIn)));
            Host.idleUntil(() -> progress(signIn) == View.GONE);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Unauthorized", shadowOf(dialog).getTitle().toString());
            if (ok) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            } else {
                dialog.cancel();
            }
            Host.idleUntil(signIn::isFinishing);
        }
    }

    @Test
    public void createsTheAccountOfATokenWithoutTenantAndSignsInAgain() throws Exception {
        // Without a tenant, the sign-in shows a toast, finishes, starts the sign-in screen again
        // and leaves a tenant registered for the technician.
        LoginStratusActivity signIn = Host.launch();
        Host.signIn(signIn);
        assertEquals("UCDE account created. Re-Login required", ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.isFinishing());
        assertEquals(LoginStratusActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SignInService.tenants.containsKey(SignInService.technician()));
    }

    // Each error status gives its alert, then the generic one; a body that lists errors, the generic one only
    @Test
    public void anAccountErrorGivesItsAlertThenTheGenericOne() throws Exception {
        // Each row gives a status, a body, and the specific alert's message, or null when only the
        // generic alert appears. Even an unexpected 202 counts as a failure.
        Object[][] cases = {
                {400, "{}", "400: Bad account request"}, {401, "{}", "401: Unauthorized access"},
                {403, "{}", "403: Forbidden operation"}, {500, "{}", "500: Server error"}, {502, "{}", "502: Bad gateway"},
                {418, "{}", "418: Account creation error"}, {202, "{}", "Unexpected answer from the account service."},
                {400, "{\"errors\":[{\"code\":\"E1\",\"message\":\"bad\"}]}", null}};
        HttpsServer server = SignInService.start();
        try {
            for (Object[] answer : cases) {
                // The accounts handler is replaced for each row, so every sign-in gets that row's
                // answer.
                server.removeContext(SignInService.ACCOUNTS);
                server.createContext(SignInService.ACCOUNTS, exchange -> {
                    byte[] body = ((String) answer[1]).getBytes();
                    exchange.sendResponseHeaders((int) answer[0], body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                // The dialogs already shown are counted first, so only this sign-in's dialogs are
                // compared.
                int before = ShadowDialog.getShownDialogs().size();
                LoginStratusActivity signIn = Host.launch();
                Host.signIn(signIn);
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                assertEquals(answer[2] == null ? 1 : 2, shown.size() - before);
                if (answer[2] != null) {
                    // The first new dialog is the specific alert, and the last is always the
                    // generic one.
                    assertEquals(answer[2], message(shown.get(before)));
                }
                assertEquals("Account creation was unsuccessful.", message(shown.get(shown.size() - 1)));
                // After any account error the sign-in screen stays open.
                assertFalse(signIn.isFinishing());
            }
        } finally {
            // The normal accounts handler is put back whatever happened, so later tests get the
            // normal answers.
            server.removeContext(SignInService.ACCOUNTS);
            server.createContext(SignInService.ACCOUNTS, SignInService::accounts);
        }
    }

    @Test
    public void theTenantRuleWantsTwoSlashesBeforeTheNextComma() {
        LoginStratusActivity signIn = new LoginStratusActivity();
        // A tenant path with two slashes passes and one with a single slash fails. A payload
        // without the claim fails, and one where the claim is followed by no comma throws.
        assertTrue(signIn.validateTenantId("{\"sub\":\"t\",\"fq_tenant_id\":\"/a/b\",\"exp\":1}"));
        assertFalse(signIn.validateTenantId("{\"sub\":\"t\",\"fq_tenant_id\":\"/a\",\"exp\":1}"));
        assertFalse(signIn.validateTenantId("{\"sub\":\"t\",\"exp\":1}"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> signIn.validateTenantId("{\"fq_tenant_id\":\"/a/b\"}"));
    }

    @Test
    public void theJwtPayloadIsDecodedFromUrlSafeBase64WithoutPadding() {
        // The assert below checks that this payload's encoding uses URL-safe characters.
        String payload = "{\"sub\":\"??>>~\"}";
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes());
        assertTrue(encoded.contains("_") || encoded.contains("-"));
        // The token has three dot-separated parts, and the decoder returns the middle one decoded.
        assertEquals(payload, LoginStratusActivity.JwtDecoder.decodeJwtPayload("e30." + encoded + ".sig"));
        // Without dots there is no second part, so the decoder throws an index error.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> LoginStratusActivity.JwtDecoder.decodeJwtPayload("no-dots"));
    }
}
