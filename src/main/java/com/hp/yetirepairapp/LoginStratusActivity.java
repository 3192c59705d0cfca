/*
 * Runs an OAuth authorization-code sign-in inside a WebView, then either opens the main screen or
 * registers the user's account with an account service and forces a fresh login. onCreate builds
 * an authorize URL carrying a random state value and loads it. shouldOverrideUrlLoading catches
 * the redirect to the custom scheme, checks the state and hands a token POST to TokenExchangeTask.
 * That task stores the expiry, access token and ID token in encrypted shared preferences, then
 * decodes the access token's payload and checks it with validateTenantId. A passing check opens
 * MainActivity; a failing one sends an account-creation POST through CreateAccountTask, whose
 * success restarts this activity.
 */
package com.hp.yetirepairapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.hp.yetirepairapp.onsite.R;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStratusActivity extends AppCompatActivity {
    static {
        // The static initializer runs when the class is initialized, before any instance exists,
        // so the native methods are bound before the field initializers below call them.
        System.loadLibrary("api-keys");
    }

    /**
     * The client id and secret come from native code and are read once per instance while fields
     * initialize, before onCreate runs; both feed the authorize URL and the Basic auth header.
     */
    String clientId = getKeys();
    String clientSecret = getSec();
    /**
     * The random value sent as the OAuth state parameter; the redirect handler accepts a code only
     * when the returned state equals this field, so it must not change between loading the
     * authorize URL and the redirect.
     */
    private String authState;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private WebView webView;
    /**
     * Assigned only inside TokenExchangeTask.doInBackground on its success path, and read in its
     * onPostExecute, which runs after doInBackground has returned.
     */
    private SharedPreferences securePrefs;

    /**
     * Used only in the version log line written when the redirect arrives.
     */
    private int appVersionCode = 69;
    private String appVersionName = "3.3.9 With NDK rev7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_stratus);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // buildAuthorizeUrl replaces this value before the page loads, so the state that is
        // actually sent is the one from that method.
        authState = UUID.randomUUID().toString();

        progressBar = findViewById(R.id.progressbar);
        webView = findViewById(R.id.loginhpid_activity_web_view);

        webView.requestFocus(View.FOCUS_DOWN);
        // JavaScript and DOM storage are turned on for the sign-in pages; configureWebSettings
        // then turns off file, content, plugin and geolocation access.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        configureWebSettings();

        // The bar stays visible until the first page finishes loading and onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Loading a blank page replaces the failed page's error content before the alert
                // is shown.
                webView.loadUrl("about:blank");    //Clear all the pages from cache
                Log.e("OnRecieve Error ", errorCode + "  failing URL  " + failingUrl);
                showAlert(ResourceStrings.getString(R.string.attention),
                        ResourceStrings.getString(R.string.internet_connection_error) + errorCode);
            }

            // On API 23 and later WebView calls this overload; it forwards only main-frame
            // failures to the older one, so a failed subresource does not blank the page or raise
            // an alert.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions. That one
                // is called for the page alone, so a failed image or script is left to the page.
                if (request.isForMainFrame()) onReceivedError(
                        view,
                        error.getErrorCode(),
                        error.getDescription().toString(),
                        request.getUrl().toString()
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // The redirect URI uses a custom scheme that the WebView cannot load, so it is
                // caught here and always consumed by returning true, whether or not a code is
                // exchanged.
                if(request.getUrl().toString().startsWith("exampleapp://appsettings")) {
                    Log.i("Yeti App Version", appVersionCode + " - " + appVersionName);
                    Uri uri = Uri.parse(request.getUrl().toString());
                    //record the fact that the app has been authorized
                    String stateToken = uri.getQueryParameter("state");
                    // A missing or different state means the redirect does not answer this
                    // activity's own request, so nothing is exchanged and only an error is logged.
                    if (stateToken != null && stateToken.equals(authState)) {
                        String authCode = uri.getQueryParameter("code");
                        // The provider sends no code when sign-in fails or consent is refused;
                        // returning true leaves the WebView on its current page.
                        if (authCode == null) {
                            //The end user didn't allow authorization
                            //or unsuccessful login
                            Log.e("Authorization", "The end user didn't allow authorization" +
                                    "or unsuccessful login");
                            return true;
                        }

                        // Exchange the authorization code for tokens with a POST request
                        RequestBody tokenRequest = buildTokenRequest(authCode);
                        // The token request carries the client credentials as HTTP Basic auth and
                        // the code as a form body, and it runs in TokenExchangeTask because a
                        // blocking network call cannot run on the UI thread.
                        Request.Builder builder = new Request.Builder();
                        builder.addHeader("Authorization", "Basic " + buildBasicAuthHeader());
                        builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                        builder.url("https://login.service.example/openid/v1/token")
                                .post(tokenRequest);

                        Request request1 = builder.build();
                        TokenExchangeTask tokenExchangeTask = new TokenExchangeTask();
                        tokenExchangeTask.execute(request1);
                    } else {
                        Log.e("Authorization", "State token doesn't match. CSRF likely");
                    }
                    return true;
                }


                // Every other navigation is filtered by its registrable domain, taken as the last
                // two host labels.
                String host = Uri.parse(request.getUrl().toString()).getHost();
                Log.i("Authorization", "Host: " + host);

                //get the top level domain names of the url
                String domain = "";
                if (host != null) {
                    // Example: host login.service.example splits into login, service and example,
                    // so domain becomes service.example. A one-label host such as localhost leaves
                    // domain empty, which fails the check below.
                    String[] domainPair = host.split("[.]");
                    if (domainPair.length > 1) {
                        domain = domainPair[domainPair.length-2] + "." + domainPair[domainPair.length-1];
                    }

                    Log.i("Authorization", "Domain: " + domain);
                }
                // A null host, such as from a data or about URL, also leaves domain empty and is
                // refused here.
                if (domain.equals("service.example")) {
                    // If the redirect host is part of the accepted domain just redirect the page.
                    webView.loadUrl(request.getUrl().toString());
                } else {
                    // If not part of the accepted domain don't redirect.
                    Log.e("Authorization", "WebView trying to redirect to site not on service.example domain.");
                    showAlert(ResourceStrings.getString(R.string.attention),
                            ResourceStrings.getString(R.string.unauthorized_load_1) + "\"" + request.getUrl().toString() + "\"" + ResourceStrings.getString(R.string.unauthorized_load_2));
                    // Returning true stops the WebView from loading the refused URL; the alert
                    // names the URL that was blocked.
                    return true;
                }
                // Returning false lets the WebView go on handling the allowed URL itself.
                return false;
            }
        });

        String authorizeUrl = buildAuthorizeUrl();
        webView.loadUrl(authorizeUrl);
    }

    /**
     * The redirect_uri here must equal the one sent in the authorize URL, because the token
     * endpoint compares the two during an authorization-code exchange.
     */
    private static RequestBody buildTokenRequest(String authCode) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("grant_type", "authorization_code");
        builder.add("redirect_uri", "exampleapp://appsettings");
        builder.add("code", authCode);
        return builder.build();
    }

    /**
     * Builds the value for the Basic scheme from id:secret.
     */
    private String buildBasicAuthHeader() {
        final String credentials  = clientId + ":" + clientSecret;
        // NO_WRAP keeps the Base64 output on one line; a line break inside an HTTP header value
        // would make the header invalid.
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Called from onCreate after JavaScript is enabled and before any URL is loaded, so these
     * limits are in place for the first page.
     */
    private void configureWebSettings() {
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webView.getSettings().setGeolocationEnabled(false);
    }

    /**
     * Each call draws a fresh state and stores it in authState, so only the redirect for the most
     * recent authorize request passes the state check.
     */
    private String buildAuthorizeUrl() {
        // A new state token is generated for every authorization request.
        authState = java.util.UUID.randomUUID().toString();
        // prompt=consent asks the provider to show consent again, and max_age=0 asks it to
        // re-authenticate the user instead of reusing a session, so the restart after account
        // creation signs in anew.
        return Uri.parse("https://login.service.example/openid/v1/authorize")
                .buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", "exampleapp://appsettings")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("prompt", "consent")
                .appendQueryParameter("state", authState)
                .appendQueryParameter("max_age", "0")
                .build()
                .toString();
    }

    /**
     * Shown when the token exchange fails; both the OK button and cancelling finish the activity,
     * so the user leaves the login screen either way.
     */
    private void showUnauthorizedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Touching outside does not close it, so the user has to pick OK or use back, and both
        // paths end in finish().
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.attention_unauthorized);
        dialog.setMessage(ResourceStrings.getString(R.string.attention_unauthorized_text));

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceStrings.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Safe from any thread: the dialog is made and shown on the UI thread.
     */
    public void showAlert(String title, String message) {
        // The background tasks call this from doInBackground, so the dialog is posted to the UI
        // thread rather than built on the caller's thread.
        runOnUiThread(() -> {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // The OK button has an empty listener, so pressing it only closes the dialog and the
            // activity stays open.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, GlobalClass.getInstance().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
        });
    }

    /**
     * Returns true when the slice of the decoded token payload that begins one character after the
     * fq_tenant_id key and ends at the next comma holds two or more slashes.
     */
    public boolean validateTenantId(String message){
        //get the part of the message from the fq_tenant_id entry up to the next comma
        int indexOfSubstring = message.indexOf("fq_tenant_id");
            // Example: in {"fq_tenant_id":"a/b/c","x":1} the slice runs from q_tenant_id up to the
            // comma and holds two slashes. If the key is absent, indexOf gives -1 and the slice
            // starts at the beginning of the message. If no comma follows, substring throws, and
            // the caller's catch leaves its flag false.
            String input = message.substring(indexOfSubstring+1, message.indexOf(",",indexOfSubstring));
            Log.i("input log tag", "input: " + input);
        //find the number of "/"s in the input string and store it into the variable count
        int count = 0;
        // Each slash in the slice is counted; with a count of 2 or more the method returns true,
        // and with 0 or 1 it returns false.
        for (int i = 0; i<input.length(); i++){
            if(input.charAt(i)=='/'){
                count++;
            }
        }
        //if there are at least 2 "/"s return true
        if(count>1){
            // This log line is written only on the true path.
            Log.i("count log tag", "count = " + count);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the token POST built in the redirect handler on a background thread, stores the tokens,
     * and then chooses between opening the main screen and creating an account.
     */
    private class TokenExchangeTask extends AsyncTask<Request, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Request... params) {
            // execute is called with exactly one request, so the empty-varargs branch only logs
            // and returns false.
            if (params.length > 0) {

                Request request = params[0];

                // A new default client is made for each exchange; it has no custom timeouts,
                // unlike the account-creation client.
                OkHttpClient tokenClient = new OkHttpClient();
                try {
                    Response response = tokenClient.newCall(request).execute();

                    Log.i("Access Token", "Post call to exe request");

                    // isSuccessful covers every 2xx code, but tokens are read only for 200; any
                    // other 2xx goes to the else branch below and ends with false.
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            Log.i("Access Token", "Response code was successful = 200");
                            String json = response.body().string();
                            Log.i("Access Token", "Response received");
                            JSONObject responseObject = new JSONObject(json);
                            // Missing fields stay at 0 or null instead of throwing, and the check
                            // further down decides whether the response can be used.
                            int expiresIn = 0;
                            if (responseObject.has("expires_in")) {
                                expiresIn = responseObject.getInt("expires_in");
                            }

                            String accessToken = null;
                            if (responseObject.has("access_token")) {
                                accessToken = responseObject.getString("access_token");
                            }
                            String refreshToken = null;
                            if (responseObject.has("refresh_token")) {
                                refreshToken = responseObject.getString("refresh_token");
                            }
                            String idToken = null;
                            if (responseObject.has("id_token")) {
                                idToken = responseObject.getString("id_token");
                            }
                            String scope = null;
                            if (responseObject.has("scope")) {
                                scope = responseObject.getString("scope");
                            }
                            Log.i("Access Token", "Expires in: " + expiresIn);
                            Log.i("Access Token", "Access Token: " + (accessToken != null ? "received" : "null"));
                            Log.i("Access Token", "Scope: " + scope);
                            Log.i("Access Token", "ID Token: " + (idToken != null ? "received" : "null"));
                            Log.i("Access Token", "Refresh Token: " + (refreshToken != null ? "received" : "null"));

                            // Tokens are stored and true is returned only when both a positive
                            // lifetime and an access token came back; otherwise the method falls
                            // through to false and the unauthorized dialog follows.
                            if (expiresIn > 0 && accessToken != null) {
                                //get the time
                                Calendar c = Calendar.getInstance();
                                //add the seconds
                                c.add(Calendar.SECOND, expiresIn);
                                //get the new time with the seconds added
                                long expires = c.getTimeInMillis();

                                // Get or create the master key object
                                String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                                // The preference file is opened with a master key kept in the
                                // Android keystore, so keys and values are written encrypted; the
                                // field is set here so onPostExecute can read the tokens back.
                                securePrefs = EncryptedSharedPreferences.create("secret_shared_prefs", masterKeyAlias, getApplicationContext(),
                                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                                // Three entries are written: the expiry as epoch milliseconds, the
                                // access token and the ID token. Example: expires_in 3600 stores a
                                // time one hour after the moment of the exchange.
                                SharedPreferences.Editor editor = securePrefs.edit();

                                //Keys used: expires, access_token, id_token
                                editor.putLong(getString(R.string.expires), expires);
                                editor.putString(getString(R.string.access_token), accessToken);
                                editor.putString(getString(R.string.id_token), idToken);

                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the reads in onPostExecute already
                                // see these values.
                                editor.apply();

                                return true;
                            }
                        }
                        else {
                            Log.i("Access Token", "Response code was 300. Not expected according to IdP documentation but still a successful HTTP response. No clear path of action for more than one response ");
                        }
                    } else {
                        Log.e("Access Token", "Request was unsuccessful. Response code  not 200 or 300: " +
                                response.toString());
                    }
                } catch (IOException e) {
                    Log.e("Access Token", "HTTP Response Error: " + e.getLocalizedMessage());
                } catch (ParseException e) {
                    Log.e("Access Token", "Error Parsing HTTP response: " + e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Access Token", "Error Parsing JSON response: " + e.getLocalizedMessage());
                } catch (Exception e) {
                    // This catch-all also covers runtime errors, so any failure in the exchange
                    // ends in false and the unauthorized dialog instead of crashing the task.
                    Log.e("Access Token", "There was an exception trying to post the request to IdP: " + e.getLocalizedMessage());
                }
            } else {
                Log.e("Access Token", "There was not request passed to the AsyncTask");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);

            // A true result means securePrefs was set and holds the tokens written in
            // doInBackground.
            if (result) {
                //go on with the app usage
                String access_token = securePrefs.getString(getString(R.string.access_token), null);
                String id_token = securePrefs.getString(getString(R.string.id_token), null);
                Boolean TokenOK = false;

                // decodeJwtPayload and validateTenantId can throw on a null or malformed token;
                // the catch leaves TokenOK false, which leads to account creation.
                try {
                    String message = JwtDecoder.decodeJwtPayload(access_token);
                    TokenOK = validateTenantId(message);
                    Log.i("TokenOK log tag", " TokenOK: " + TokenOK);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exactly one of the two branches runs: a valid tenant opens MainActivity and
                // closes the login screen, otherwise the account-creation request is sent.
                if (TokenOK) {
                    Intent myIntent = new Intent(LoginStratusActivity.this, MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }

                if (TokenOK == false) {
                    createUcdeAccount(access_token, id_token);
                }

            } else {
                //failed to get access token alert user somehow
                Log.e("Access Token", "There was an error trying to post the request to Stratus");
                showUnauthorizedDialog();
            }
        }
    }

    /**
     * Builds a JSON POST that registers the signed-in user with the account service, authorized by
     * the new access token, and sends it on CreateAccountTask.
     */
    private void createUcdeAccount(String access_token, String id_token) {
        try {
            // The country set is a one-element list turned into a JSON array, giving ["US"] in the
            // body.
            List<String> countrySet = new ArrayList<>();
            countrySet.add(0, "US");
            JSONArray countrySetJsonArray = new JSONArray();
            for(int i = 0; i < countrySet.size(); i++) {
                countrySetJsonArray.put(countrySet.get(i));
            }

            // The ID token identifies the user to the service; the role and type fields are fixed
            // values sent with every request.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idToken", id_token);
            jsonObject.put("language", "en");
            jsonObject.put("parentAccountResourceId", "YOUR_PARENT_ACCOUNT_RESOURCE_ID");
            jsonObject.put("roleName", "Support-FieldTech");
            jsonObject.put("type", "SupportFieldTech");
            jsonObject.put("countrySet", countrySetJsonArray);
            MediaType myJSON = MediaType.parse("application/json");

            // RequestBody.create takes the JSON text and its media type; the Content-Type header
            // below gives the same type.
            RequestBody body = RequestBody.create(jsonObject.toString(), myJSON);

            Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", "Bearer " + access_token);
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("Accept", "application/json");

            builder.url("https://accounts.service.example/ucde/ucde/v2/ecosystem/accountmgtsvc/accounts");
            builder.post(body);
            Request request = builder.build();  // UCDE Account Builder

            // Once the task has started the method returns; the catches below cover only failures
            // while building the request, and those show an alert on the UI thread.
            CreateAccountTask createAccountTask = new CreateAccountTask();
            createAccountTask.execute(request);
            return;
        } catch (JSONException e) {
            Log.e("UCDE Create Account Post Request Log Tag","There was an error trying to construct the JSON object" + e.getLocalizedMessage());

            showAlert(AppConstants.messageDialogTitle,
                    ResourceStrings.getString(R.string.error_create_ucde_account_json_object));
        } catch (Exception e) {
            Log.e("UCDE Create Account Post Request Log Tag","There was an error trying to Post the Create UCDE Account Request. " + e.getLocalizedMessage());

            showAlert(AppConstants.messageDialogTitle,
                    ResourceStrings.getString(R.string.error_execute_create_ucde_account_post_request));
        }
    }

    /**
     * Decodes the middle, payload part of a JWT without checking its signature; the result is used
     * only for the tenant check.
     */
    public static class JwtDecoder {
        public static String decodeJwtPayload(String idToken) {
            try {
                // A JWT is three Base64url parts joined by dots: header, payload and signature. A
                // token with fewer than two parts throws an index error here, which is not caught
                // in this method and reaches the caller.
                String[] split = idToken.split("\\.");
                Log.d("JWT_DECODED", "Header: " + getJson(split[0]));
                Log.d("JWT_DECODED", "Body: " + getJson(split[1]));
                // On success the method returns the decoded payload JSON text; only an
                // UnsupportedEncodingException makes it return the input unchanged.
                idToken = getJson(split[1]);
            } catch (UnsupportedEncodingException e) {
                // fall back to returning the undecoded input
            }
            return idToken;
        }

        private static String getJson(String strEncoded) throws UnsupportedEncodingException {
            // URL_SAFE decodes the Base64url alphabet that JWT parts use, where '-' and '_' take
            // the place of '+' and '/'.
            byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
            return new String(decodedBytes, "UTF-8");
        }
    }

    /**
     * Sends the account-creation POST on a background thread; a true result restarts the login,
     * and false shows an error alert and a toast.
     */
    private class CreateAccountTask extends AsyncTask<Request, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Request... params) {
            if (params.length > 0) {
                Request request = params[0];
                // All three timeouts are set to 30 seconds, so a stalled service ends in an
                // IOException and the method returns false.
                OkHttpClient createAccountClient = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                try {
                    Response response = createAccountClient.newCall(request).execute();
                    Log.i("UCDE Create Account Post Request Log Tag", "response = " + response.code());
                    // Both 200, meaning the account already exists, and 201, meaning it was just
                    // created, count as success and lead to a fresh login.
                    if (response.isSuccessful()){
                        if (response.code() == 200) {
                            Log.i("UCDE Create Account Post Request Log Tag","Response code was successful = 200. The account already exists");
                            if (response.body() != null) {
                                String json = response.body().string();
                                Log.i("UCDE Create Account Post Request Log Tag","Response: " + json);
                            } else {
                                Log.i("UCDE Create Account Post Request Log Tag","Response is NULL");
                            }
                            return true;
                        } else if (response.code() == 201) {
                            Log.i("UCDE Create Account Post Request Log Tag","Response code was successful = 201. The account has been created");
                            if (response.body() != null) {
                                String json = response.body().string();
                                Log.i("UCDE Create Account Post Request Log Tag","Response: " + json);
                            } else {
                                Log.i("UCDE Create Account Post Request Log Tag","Response is NULL");
                            }
                            return true;
                        } else {
                            // Any other 2xx shows an alert and then falls through to return false
                            // at the end of the method.
                            Log.i("UCDE Create Account Post Request Log Tag","Response code " + response.code() + " indicates the request was successful but not expected according to UCDE API");
                            showAlert(AppConstants.messageDialogTitle,
                                    ResourceStrings.getString(R.string.ucde_account_response_successful_unexpected));
                        }
                    } else {
                        Log.e("UCDE Create Account Post Request Log Tag","Request was unsuccessful. Response code not 200 or 300: " +
                                response.toString());
                        // The status code is read before the body is consumed, because the
                        // code-specific alerts below still need it.
                        int code = response.code();
                        if (response.body() != null) {
                            String json = response.body().string();
                            Log.e("UCDE Create Account Post Request Log Tag","Request was unsuccessful.  In if statement checking for null");

                            // A non-JSON error body throws JSONException here, which skips the
                            // alerts below and ends the method with false.
                            JSONObject responseObject = new JSONObject(json);
                            JSONArray errorsArray = null;
                            if(responseObject.has(ResourceStrings.getString(R.string.errors))) {
                                errorsArray = responseObject.getJSONArray(ResourceStrings.getString(R.string.errors));
                            }

                            if (errorsArray != null){
                                String errorsAggregatedString = "";
                                Log.e("UCDE Create Account Post Request Log Tag","Request was unsuccessful.  In if statement checking for errors");
                                for(int i = 0; i < errorsArray.length(); i++){
                                    JSONObject errorObj = errorsArray.getJSONObject(i);
                                    String errorCode = errorObj.getString(ResourceStrings.getString(R.string.code));
                                    String errorMessage = errorObj.getString(ResourceStrings.getString(R.string.message));
                                    errorsAggregatedString = errorsAggregatedString + errorCode + ": " + errorMessage + "\n";
                                }
                                Log.e("UCDE Create Account Post Request Log Tag","Request was unsuccessful.  In if statement checking for errors after loop:    " +
                                        errorsAggregatedString);
                                // When the body has an errors array, the messages are only logged
                                // and no code-specific alert is shown; onPostExecute then shows
                                // its own failure alert.
                                return false;
                            }
                        }

                        // Show a message matching the HTTP error code
                        if(code == 502) {
                            showAlert(AppConstants.messageDialogTitle, "502" + ": " +
                                    ResourceStrings.getString(R.string.bad_gateway));
                        } else if(code == 500) {
                            showAlert(AppConstants.messageDialogTitle, "500" + ": " +
                                    ResourceStrings.getString(R.string.server_error));
                        } else if(code == 403) {
                            showAlert(AppConstants.messageDialogTitle, "403" + ": " +
                                    ResourceStrings.getString(R.string.forbidden_operation));
                        } else if(code == 401) {
                            showAlert(AppConstants.messageDialogTitle, "401" + ": " +
                                    ResourceStrings.getString(R.string.unauthorized_access));
                        } else if(code == 400) {
                            showAlert(AppConstants.messageDialogTitle, "400" + ": " +
                                    ResourceStrings.getString(R.string.bad_request_ucde_acc));
                        } else {
                            // Codes without their own message show the raw code followed by a
                            // general account-creation error text.
                            showAlert(AppConstants.messageDialogTitle, code + ": " +
                                    ResourceStrings.getString(R.string.create_ucde_acc_error));
                        }
                    }
                } catch (IOException e) {
                    // Exceptions are logged with their first stack frame, and the method then
                    // returns false below.
                    Log.e("UCDE Create Account Post Request Log Tag", "HTTP Response Error: " + e.getLocalizedMessage() + " - " + e.getStackTrace()[0]);
                } catch (ParseException e) {
                    Log.e("UCDE Create Account Post Request Log Tag", "Error Parsing HTTP response: " + e.getLocalizedMessage() + " - " + e.getStackTrace()[0]);
                } catch (JSONException e) {
                    Log.e("UCDE Create Account Post Request Log Tag", "Error Parsing JSON response: " + e.getLocalizedMessage() + " - " + e.getStackTrace()[0]);
                } catch (Exception e) {
                    Log.e("UCDE Create Account Post Request Log Tag", "There was an exception trying to post the create UCDE account request to the service: " + e.getLocalizedMessage() + " - " + e.getStackTrace()[0]);
                }
            } else {
                Log.e("UCDE Create Account Post Request Log Tag", "There was no Create UCDE account request passed to the AsyncTask");
            }
            // Every path that does not return true in the 200 or 201 branches ends here.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress bar is hidden on both outcomes before the result is handled.
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result) {
                Log.i("UCDE Create Account Post Request Log Tag", "The UCDE account for this userwas created successfully. Proceeding with token exchange.");

                Toast.makeText(getApplicationContext(), "UCDE account created. Re-Login required", Toast.LENGTH_LONG).show();

                // Restart the login so the user signs in again
                Intent myIntent = new Intent(LoginStratusActivity.this, LoginStratusActivity.class);
                // Starting a new instance of this activity builds a fresh state and authorize URL,
                // so the user signs in again and the new token can pass the tenant check.
                startActivity(myIntent);

                // The current instance is finished so the old login screen does not stay on the
                // back stack.
                finish();
            } else {
                Log.e("UCDE Create Account Post Request Log Tag", "There was an error trying to post the request to the service. The UCDE account couldn't be created successfully");

                // On failure the activity stays open with an alert and a toast, so the user can
                // read the message on the login screen.
                showAlert(AppConstants.messageDialogTitle, ResourceStrings.getString(R.string.ucde_create_acc_unsuccessful));

                Toast.makeText(getApplicationContext(), "UCDE account error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implemented in the native library loaded in the static block; the result becomes clientId.
     */
    public native String getKeys();

    /**
     * Implemented in the same native library; the result becomes clientSecret, which is used only
     * in the Basic auth header.
     */
    public native String getSec();

}
