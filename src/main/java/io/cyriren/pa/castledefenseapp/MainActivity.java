/*
 * Runs a web-based game from a folder on external storage inside a WebView, and brings that folder
 * in line with a remote server before showing it. At start-up the bundled assets are copied into
 * the folder when no version is recorded, and then a version file is downloaded. A changed version
 * leads to a file-list download, and that list is compared with the previous one to create, delete
 * and re-download files. An unchanged version leads to an MD5 integrity check that repairs or
 * fully re-copies the folder. The steps hand off through a main-thread Handler keyed by
 * Message.arg1, background threads and AsyncTask callbacks, while the version, the list text and
 * its hash are kept in SharedPreferences. Once shown, the game page uses a JavaScript bridge for
 * ads, sign-in, purchases, analytics and storage, and gets results back as javascript: URL calls.
 */
package io.cyriren.pa.castledefenseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity_Tag";

    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for the image chooser. Its value 1 is the same as
     * MY_PERMISSIONS_REQUEST_STORAGE, and the two are kept apart only because one arrives in
     * onActivityResult and the other in onRequestPermissionsResult.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Holds "file:" plus the temp photo path set by imageChooser. onActivityResult falls back to
     * it when the camera result carries no data URI.
     */
    private String mCameraPhotoPath;

    /**
     * Set by the legacy openFileChooser overloads. onActivityResult only answers
     * mFilePathCallback.
     */
    ValueCallback mUploadMessage;
    /**
     * Pending answer to a WebView file request. It is reset to null after each answer so the next
     * request starts fresh.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    /**
     * Every local path is built as external storage root + "/" + this name + "/" + entry, and
     * isInsideGameFolder rejects any entry that resolves outside it.
     */
    private static final String STORAGE_GAME_NAME = ".castle_defense"; // 게임 폴더명

    private static final String TYPE_IMAGE = "image/*";
    public static final String USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_2 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Mobile/14F89 Safari/602.1";
    public static final String LOGIN_WEBVIEW_URL = "https://dev.game-portal.example/spike/src/login.html";
    private static final String REWARDEDVIDEO_AD_ID = "YOUR_REWARDED_VIDEO_PLACEMENT_ID";
    private static final String INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID";

    /**
     * Base for game files. DownloadFileFromURL appends "V_<version>/unzip" and then the file
     * entry.
     */
    private static final String SERVER_PATH = "https://files.game-cdn.example/local_games/castle_defense/";
    /**
     * Base for the two __server__ JSON files, which are fetched without a version segment.
     */
    private static final String JSON_SERVER_PATH = "https://json.game-cdn.example/local_games/castle_defense/";
    private static final String ASSET_GAME_NAME = "castle_defense";
    private static final String SERVER_GAME_NAME = "castle_defense";
    private static final String GAME_NAME = "castle_defense";

    private static final String TYPE_DEV = "dev";
    private static final String TYPE_REAL = "real";
    private static final String TYPE_QA = "qa";
    /**
     * Passed to the page as the env query parameter of the game URL.
     */
    private static final String GAME_BUILD_TYPE = TYPE_REAL;

    private static final String VERSION_CHECK_JSON = "__server__versioncheck.json";
    private static final String GAME_DEFINE_JSON = "__server__gamedefine.json";
    private static final String SERVER_CHECK_NAME = "__server__";

    /**
     * Step codes carried in Message.arg1, not in what. COPYED_STORAGE leads to the version check,
     * CHEAT_CHECK to the integrity check, CHEAT_GAME to a full re-copy and SHOW_GAME to ShowGame.
     */
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_COPYED_STORAGE = 1;
    private static final int MESSAGE_CHEAT_CHECK = 2;
    private static final int MESSAGE_SHOW_GAME = 3;
    private static final int MESSAGE_CHEAT_GAME = 4;

    private static final int DEFAULT_VERSION = 1;
    /**
     * Version of the installed files. The value -1, which init reads when nothing is saved, means
     * no install, and SaveVersion turns -1 into DEFAULT_VERSION before saving. It is static, so
     * each DownloadFileFromURL reads the value current at its construction.
     */
    private static int gameversion = DEFAULT_VERSION;

    private static final String INDEX_HTML = "index.html";
    private static final int RC_SIGN_IN = 900;
    /**
     * Number of finished downloads in the current DownloadGameFile batch. It is reset to 0 at the
     * start of each batch.
     */
    public static int download_file_count = 0;
    /**
     * Set if any download in the batch failed. In that case the new version is not saved, so the
     * next start compares versions again.
     */
    private boolean download_file_failed = false;
    /**
     * Set by the page through orientationChange. onPageFinished applies landscape again after each
     * load while it is true.
     */
    boolean rotationRequired = false;
    SharedPreferences pref = null;
    SharedPreferences.Editor pref_editor = null;

    /**
     * Folder and file lists of the previous file-list JSON. SetLocalGameDefineJSON captures them
     * before the new list overwrites the file, and JSONArrayMerge compares them with the new
     * lists.
     */
    JSONArray default_folders = null;
    JSONArray default_files = null;

    //Popup
    private boolean isAdShow;
    private boolean isPopup = false;
    private boolean isExitPopup = false;
    Toast toast;
    private String ASSET_PATH = "file:///android_asset/";
    private FrameLayout container;
    /**
     * gameWebView shows the game page and receives all javascript: callbacks. webView gets the
     * same kind of setup in ShowGame, and webViewPop is the temporary window for sign-in pages.
     */
    public WebView gameWebView;
    public WebView webViewPop;
    public WebView webView;

    private BillingManager mBillingManager;
    private Animation anim;
    private String pushToken = "";
    private String loginInfo = "";

    private ImageView imageView;
    private View decorView;
    private int uiOption;
    private boolean isShowGame = false;
    /**
     * Set by CheckGameCheatFile when it has queued re-downloads. Callers then leave ShowGame to
     * DownloadGameFile, which calls it once the files are in.
     */
    private boolean isRepairingGameFiles = false;

    private Context context;
    private FirebaseAuth firebaseAuth;

    public static final int progress_bar_type = 0;
    public LoadingProgressDialog progressDialog;
    GameProgressDialog gameProgressDialog = null;

    CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;
    private WebViewInterface mWebViewInterface;

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;

    private  FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created as a field, so it binds to the main thread's looper. Background threads reach it
     * through mHandleMessage. Returning false also passes the message to the Handler's own
     * handleMessage, which does nothing here.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == MESSAGE_INIT) {
                init();
            } else if (msg.arg1 == MESSAGE_SHOW_GAME) {
                ShowGame();
            } else if (msg.arg1 == MESSAGE_CHEAT_CHECK){

                // The spinner stays up while the check runs off the main thread, because the check
                // hashes every listed file.
                showProgressBar(context);

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // false means the files passed. If repairs were queued,
                            // DownloadGameFile will show the game when they finish, so SHOW_GAME
                            // is not posted as well.
                            if (!CheckGameCheatFile()){
                                if (!isRepairingGameFiles) {
                                    mHandleMessage(MESSAGE_SHOW_GAME);
                                }
                                closeProgressBar();
                            } else {
                                mHandleMessage(MESSAGE_CHEAT_GAME);
                                closeProgressBar();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeProgressBar();
                        }
                    }
                }).start();

            } else if (msg.arg1 == MESSAGE_COPYED_STORAGE) {
                DownloadVersionCheckJSONFile();
            } else if (msg.arg1 == MESSAGE_CHEAT_GAME) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Full reset. The folder is deleted and filled again from the bundled
                            // assets, and the version is forced to -1 so SaveVersion stores
                            // DEFAULT_VERSION. The bundled list and its hash become the reference,
                            // and the version check then runs again, which fetches updates if the
                            // server version differs.
                            String destination_path = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/";
                            File game_folder = new File(destination_path);
                            deleteDirectory(game_folder);

                            copyAssetFileToStorage(ASSET_GAME_NAME, STORAGE_GAME_NAME);
                            gameversion = -1;

                            SaveVersion();
                            SaveGameDefineString();
                            closeProgressBar();

                            mHandleMessage(MESSAGE_COPYED_STORAGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudienceNetworkInitializeHelper.initialize(this);
        setContentView(R.layout.activity_main);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        AudienceNetworkAds.initialize(this);

        // Loaded once here, then loaded again after every dismissal and 10 seconds after any
        // error, so showInterstitialAd usually finds a loaded ad.
        interstitialAd = new InterstitialAd(this, INTERSTITIAL_AD_ID);
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.");

                if (gameWebView != null) {
                    // The page learns of ad events only through onFBAdEvent(kind, event) calls.
                    gameWebView.loadUrl("javascript:onFBAdEvent('interstitial', 'onDismissed')");
                }

                // load the next interstitial ad
                interstitialAd.loadAd();
                isAdShow = false;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());

                // Errors are forwarded only once the game is shown, because the game page is
                // loaded only by ShowGame.
                if (gameWebView != null && isShowGame) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('interstitial', 'onError')");
                }


                // A new Handler on this callback's thread retries the load after 10000 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        interstitialAd.loadAd();
                    }
                }, 10000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });
        interstitialAd.loadAd();

        // Rewarded video follows the same cycle: an initial load, a reload after each close, and a
        // retry 10 seconds after an error.
        rewardedVideoAd = new RewardedVideoAd(this, REWARDEDVIDEO_AD_ID);
        rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e(TAG, "Rewarded video ad failed to load: " + error.getErrorMessage());

                if (gameWebView != null && isShowGame) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('video', 'onError')");
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        rewardedVideoAd.loadAd();
                    }
                }, 10000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Rewarded video ad is successfully loaded
                Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Rewarded video ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Rewarded Video View Impression logged
                Log.d(TAG, "Rewarded video ad impression logged!");
            }

            @Override
            public void onRewardedVideoCompleted() {
                // Rewarded Video View Complete
                Log.d(TAG, "Rewarded video completed!");

                if (gameWebView != null) {
                    // Completion and close are separate events, so after a finished video the page
                    // gets onVideoCompleted and then onDismissed.
                    gameWebView.loadUrl("javascript:onFBAdEvent('video', 'onVideoCompleted')");
                }
            }

            @Override
            public void onRewardedVideoClosed() {
                // The Rewarded Video ad was closed
                Log.d(TAG, "Rewarded video ad closed!");

                if (gameWebView != null) {
                    gameWebView.loadUrl("javascript:onFBAdEvent('video', 'onDismissed')");
                }

                rewardedVideoAd.loadAd();
            }
        });
        rewardedVideoAd.loadAd();

        //Firebase For Android
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);

        // Hide-navigation, fullscreen and sticky-immersive flags are added by API level.
        // onWindowFocusChanged sets them again whenever focus returns.
        decorView = getWindow().getDecorView();
        uiOption = getWindow().getDecorView().getSystemUiVisibility();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOption);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        Log.d("Start! ", "start app");
        context = MainActivity.this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The push token arrives asynchronously. Until it does, getPushToken returns the empty
        // string the field starts with.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    // Get new Instance ID token
                    String instanceId = task.getResult().getId();
                    String token = task.getResult().getToken();
                    pushToken = token;
                    Log.d(TAG, "Token id : " + instanceId);
                    Log.d(TAG, "Token : " + token);
                } else {
                    Log.d(TAG, "Token Exception : " + task.getException().toString());
                }
            }
        });

        // Starts the install, version-check and repair chain, and sets up sign-in.
        init();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Replaces any open percent dialog with a new one that cannot be cancelled, so each stage
     * (version, file list, files) starts its own bar. Later progress goes through UpdatePercent or
     * UpdateDialog on gameProgressDialog, and CheckGameCheatFile and ShowGame close it, so one
     * must exist before they run.
     */
    public void showPercentProgress(String text, int percent, int max){
        if(gameProgressDialog != null) {
            gameProgressDialog.CloseDialog();
            gameProgressDialog = null;
        }

        gameProgressDialog = new GameProgressDialog(this, percent, max, text);
        gameProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        gameProgressDialog.setCancelable(false);
        gameProgressDialog.setCanceledOnTouchOutside(false);
        // 중앙정렬
        gameProgressDialog.getWindow().setGravity(Gravity.CENTER);

        gameProgressDialog.show();
    }

    /**
     * Reads the saved version (-1 if none) and, once storage permission is held, picks the path.
     * No version or no index.html in the folder means copying the bundled assets first; otherwise
     * the chain goes straight to the version check. Without permission it only requests it, and
     * onRequestPermissionsResult makes the same choice. Sign-in callbacks are set up afterwards,
     * whatever the outcome.
     */
    public void init(){
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        pref_editor = pref.edit();
        gameversion = pref.getInt("gameversion", -1);
        container = findViewById(R.id.webView_frame);

        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);

        // Handle loading progress
        showProgressBar(context);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Log.d("Permision", "permision cancel!");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            }
        } else {
            try {
                String index_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+INDEX_HTML;
                File index_in_file = new File(index_file_name);
                // For example, on a fresh install no version is saved, so gameversion is -1 and
                // startProcess runs even if an index.html is already in the folder.
                if(gameversion == -1 || !index_in_file.exists()){
                    startProcess();
                } else {
                    DownloadVersionCheckJSONFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        firebaseAuth = FirebaseAuth.getInstance();

        // Facebook 초기화
        callbackManager = CallbackManager.Factory.create();
        // Facebook results come back through callbackManager, which onActivityResult feeds.
        // Success goes on to Firebase; cancel and error end the page's loading state.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                SNSLoginCancel();
            }
            @Override
            public void onError(FacebookException error) {
                SNSLoginCancel();
            }
        });

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Tells the page to end its loading state, and signs out of Firebase and Facebook.
     */
    public void SNSLoginCancel(){
        gameWebView.loadUrl("javascript:LoadingFinished()");
        GoogleFacebookSignOut();
    }

    /**
     * Copies the bundled assets on a background thread and records the copied list and its hash as
     * the reference for later checks. It then posts COPYED_STORAGE so the version check starts on
     * the main thread. gameversion stays -1, so unless the server file also lacks a version, the
     * versions differ and a file-list download follows.
     */
    public void startProcess(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    copyAssetFileToStorage(ASSET_GAME_NAME, STORAGE_GAME_NAME);
                    Log.d("HideLoading", "HideLoading...");
                    SaveGameDefineString();
                    closeProgressBar();

                    mHandleMessage(MESSAGE_COPYED_STORAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates a spinner only when none is showing, so repeated calls reuse one dialog. Any
     * exception is swallowed.
     */
    public void showProgressBar(Context context){
        try {
            if (progressDialog == null) {
                progressDialog = LoadingProgressDialog.show(context, "", "", true, false, null);
            } else if (progressDialog.isShowing() == false) {
                progressDialog = LoadingProgressDialog.show(context, "", "", true, false, null);
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (Exception e) {
        }
    }

    public void closeProgressBar(){
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true, which sends the caller to a full re-copy, in four cases: there is no saved
     * list text, the saved hash differs from the list file's MD5, the saved text differs from the
     * file's text, or any exception occurs. Otherwise it hashes every listed file, queues the ones
     * whose MD5 differs for download on the main thread, and returns false.
     */
    private boolean CheckGameCheatFile(){
        gameProgressDialog.CloseDialog();
        isRepairingGameFiles = false;

        String sz_GameDefineString = GetGameDefineString();
        String sz_Hash = GetGameDefineHash();
        boolean error = true;

        // 로컬에 게임 DEFINE 파일이 저장이 안된 경우 file save 처리
        if(sz_GameDefineString.equals("")){
            Log.d("SaveString ", "empty!");
            return true;
        }

        String gamedefine_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+GAME_DEFINE_JSON;
        String gamedefine_file_string = readFromFile(gamedefine_file_name);

        try {
            // Both sides are uppercase hex, because SaveGameDefineString stores the MD5Check
            // result.
            if(sz_Hash.equals(MD5Check(gamedefine_file_name))){
                ArrayList<String> down_file_list = new ArrayList<String>();

                // 앱에저장된 게임 DEFINE 파일과 로컬에 다운로드 받은 파일이 같은 경우 게임 파일 무결성 체크
                if(sz_GameDefineString.equals(gamedefine_file_string)) {
                    JSONObject DefineJsonObject = new JSONObject(sz_GameDefineString);
                    JSONObject game_folder_n_files = DefineJsonObject.has("default") ? DefineJsonObject.getJSONObject("default") : null;
                    JSONArray game_files  = game_folder_n_files.has("file") ? game_folder_n_files.getJSONArray("file") : null;

                    for (int i = 0; i < game_files.length(); i++) {
                        JSONArray FileArray = game_files.getJSONArray(i);

                        // Each entry is [relative path, uppercase MD5]. A missing file makes
                        // MD5Check throw, which stops the loop and leaves the result true, so a
                        // missing file leads to a full re-copy rather than a repair.
                        String file_path = FileArray.get(0).toString();
                        String hash_name = FileArray.get(1).toString();
                        String full_path = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+file_path;

                        // .DS_Store entries are never hashed or queued.
                        if(full_path.indexOf(".DS_Store") >= 0){
                            Log.d("dot file", "Error dot file");
                        } else {
                            if (!hash_name.equals(MD5Check(full_path))){
                                down_file_list.add(file_path);
                            }
                        }
                    }

                    if(down_file_list.size() > 0) {
                        // DownloadGameFile's dialog and tasks need the main thread; it shows the game once the files are in
                        isRepairingGameFiles = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DownloadGameFile(down_file_list);
                            }
                        });
                    }
                    // Reaching this point means the list itself matched, so queued repairs do not
                    // count as an error.
                    error = false;
                }
            }
        } catch (Exception e){
        }

        return error;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Once the game is shown, any spinner or percent dialog still open is closed whenever
        // focus returns. The immersive flags are set again at the same time.
        if(hasFocus) {
            if(isShowGame) {
                closeProgressBar();
                gameProgressDialog.CloseDialog();
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Puts a step code in arg1 and queues it on handler, so callers on any thread have the step
     * run on the main thread in arrival order.
     */
    private void mHandleMessage(int what){
        Message msg = new Message();
        msg.arg1 = what;

        handler.sendMessage(msg);
    }

    /**
     * Streams the file in 1024-byte chunks into an MD5 digest and returns 32 uppercase hex digits.
     * Adding 0x100 before formatting forces three digits, and substring(1) drops the leading 1,
     * which keeps the zero padding. For example, byte 0x0a gives 0x10a, then "10a", then "0a", and
     * finally "0A". A missing or unreadable file throws.
     */
    private String MD5Check(String fullPath) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(fullPath)) {
            byte[] dataBytes = new byte[1024];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
        }

        byte[] mdbytes = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        System.out.println("MD5 : " + sb.toString());

        return ToUpperString(sb.toString());
    }

    /**
     * Uppercases only the ASCII letters a to z, one character at a time. Other characters, such as
     * the digits of an MD5 string, pass through unchanged.
     */
    private String ToUpperString(String str) {
        String temp = "";
        for (int x = 0; x < str.length(); x++) {
            char c = str.charAt(x);
            if ('a' <= c && c <= 'z') {
                temp += String.valueOf(c).toUpperCase();
            } else {
                temp += c;
            }
        }
        return temp;
    }


    /**
     * The result returns through onActivityResult into callbackManager and then reaches the
     * callback registered in init.
     */
    private void FacebookSignIn(){
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onStart() {
        super.onStart();
        String emailLoginInfo = getEmailLogin();
        try {
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            // Acts only when the page has not marked an email login and Firebase still holds a
            // user. A null photo URL throws here, and the catch absorbs it.
            if (!emailLoginInfo.equals("logined") && currentUser != null) {

                String displayName = currentUser.getDisplayName();
                String email = currentUser.getEmail();
                String userId = currentUser.getUid();
                String photoUrl = currentUser.getPhotoUrl().toString();

                Log.d("end", "end");
            }
        } catch(Exception e) {
            Log.d("StartError", "onStartError!!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView and its JavaScript timers, then tells the page through
        // onResumeWebview. Before the game is shown, nothing here runs.
        if(isShowGame) {
            if (gameWebView != null) {
                gameWebView.onResume();
                gameWebView.resumeTimers();
                gameWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        gameWebView.loadUrl("javascript:onResumeWebview()");
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isShowGame) {
            // While an interstitial is showing, the game keeps running and the page is not told to
            // pause for the ad.
            if (!isAdShow) {
                if (gameWebView != null) {
                    gameWebView.onPause();
                    gameWebView.pauseTimers();
                    gameWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            gameWebView.loadUrl("javascript:onPauseWebview()");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Runs only once the game is shown; before ShowGame, gameWebView is still null.
        if(isShowGame) {
            gameWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(isShowGame) {
            gameWebView.restoreState(savedInstanceState);
        }
    }

    /**
     * Forces a fresh ID token by passing true. On success, it passes the user's id, email, name,
     * photo URL and token to the page through sendToWebGame; on failure nothing is sent.
     */
    public void getFirebaseToken(final FirebaseUser mUser) {
        mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {

            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    String displayName = mUser.getDisplayName();
                    String email = mUser.getEmail();
                    String userId = mUser.getUid();
                    String photoUrl = mUser.getPhotoUrl().toString();

                    Log.d("idToken : ", idToken != null ? "received" : "null");
                    sendToWebGame(userId, email, displayName, photoUrl, idToken);
                }
            }
        });
    }

    /**
     * The result returns to onActivityResult under RC_SIGN_IN.
     */
    private void GoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Clears the email-login flag along with the Firebase and Facebook sessions. Errors are only
     * logged.
     */
    private void GoogleFacebookSignOut(){
        try {
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            saveEmailLogin("");
        } catch (Exception e) {
            Log.d("SignOut Error", "signout error");
        }
    }

    /**
     * Writes through the pref field, so init must have run first. commit writes synchronously
     * before returning.
     */
    public void _saveData(String key, String val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public String _getData(String key, String defaultVal) {
        // Opens the same "pref" file again instead of using the field, so reads work even before
        // init has set it.
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        return pref.getString(key, defaultVal);
    }

    private void saveEmailLogin(String key) {
        _saveData("isEmailLogin", key);
    }

    private String getEmailLogin() {
        return _getData("isEmailLogin", "");
    }

    private void sendToWebGame(String userId, String email, String nickName, String imgUrl, String idToken){
        // Builds a JSON object of the user fields and passes it to the page's setSignUp as one
        // single-quoted string argument.
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("id", userId);
            userInfo.put("email", email);
            userInfo.put("nickname", nickName);
            userInfo.put("image", imgUrl);
            userInfo.put("access_token", idToken);

            // escape for use inside a single-quoted JavaScript string
            String userInfoJs = userInfo.toString().replace("\\", "\\\\").replace("'", "\\'");
            gameWebView.loadUrl("javascript:setSignUp('" + userInfoJs + "')");
        } catch (Exception e) {
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        String googleId = acct.getId();
        String googleEmail = acct.getEmail();
        String googleName = acct.getDisplayName();
        // The photo URL is read before sign-in, so an account with no photo throws here.
        String googlePhotoUrl = acct.getPhotoUrl().toString();
        String googleIdToken = acct.getIdToken();

        Log.d("Result : getEmail", googleEmail);
        Log.d("Result : getDisplayName", googleName);
        Log.d("Result : getId", googleId);
        Log.d("Result : getIdToken", googleIdToken != null ? "received" : "null");
        Log.d("Result : getPhotoUrl", googlePhotoUrl);

        // Exchanges the Google ID token for a Firebase credential. Success goes on to
        // getFirebaseToken, and failure ends the page's loading state through SNSLoginCancel.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, send the user's information to the game
                            Log.d("Result", task.getResult().toString());
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            getFirebaseToken(user);
                        } else {
                            SNSLoginCancel();
                        }
                    }
                });
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is offered to the Facebook callbackManager first. Google sign-in and the
        // file chooser are then handled by request code.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                SNSLoginCancel();

                Log.d("Error!! ", "err :" + e);
            }
        }

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A cancelled chooser answers null, which the WebView takes as no file chosen.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // the gallery gives the picked image; the camera gives nothing back but the photo it wrote
                results = new Uri[]{intent != null && intent.getData() != null ? intent.getData() : Uri.parse(mCameraPhotoPath)};
            }
            mFilePathCallback.onReceiveValue(results);
            // Cleared so that the next onShowFileChooser does not answer a request that is already
            // done.
            mFilePathCallback = null;
        }
    }

    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        // Follows the same path as Google: the Facebook token becomes a Firebase credential, and
        // then getFirebaseToken runs. On failure a toast is shown.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, send the user's information to the game
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            getFirebaseToken(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Asks the launcher to pin a shortcut back to this activity, on API 26 and later and only
     * where pinning is supported. The "shortcutcheck" flag is saved whether or not the request was
     * made, so every later call does nothing. The launcher icon must be a BitmapDrawable for the
     * cast to succeed.
     */
    public void createDesktopIcon() {
        String check = _getData("shortcutcheck","");
        if (check.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent shortcutIntent = new Intent(context, MainActivity.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.putExtra("contentURL", "");
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                if (shortcutManager.isRequestPinShortcutSupported()) {
                    Drawable iconDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_launcher, null);

                    Bitmap iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                    Icon icon = Icon.createWithBitmap(iconBitmap);

                    ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, "CastleDefense").setShortLabel("CastleDefense")
                            .setLongLabel("long")
                            .setIcon(icon)
                            .setIntent(shortcutIntent)
                            .build();

                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                    PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, 0);

                    shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
                }
            }
        }
        _saveData("shortcutcheck","exist");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // Once storage writing is granted, this takes the same branch as init. Only the
                // first result is checked, and a denial ends the process.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted
                    try {
                        String index_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+INDEX_HTML;
                        File index_in_file = new File(index_file_name);
                        if(gameversion == -1 || !index_in_file.exists()){
                            startProcess();
                        } else {
                            DownloadVersionCheckJSONFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.exit(0);
                }
                return;
            }
        }
    }

    /**
     * Reads the whole asset in one read sized by available() and decodes it with the platform
     * default charset.
     */
    public static String AssetJSONFile (String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();

        return new String(formArray);
    }

    /**
     * Must run before the new list is downloaded, because the download overwrites the same file.
     * Both lists are reset to null first, so a missing or unparsable file leaves them null.
     */
    public void SetLocalGameDefineJSON(){
        String gamedefine_assets_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+GAME_DEFINE_JSON;
        String sz_assets_data = readFromFile(gamedefine_assets_file_name);

        default_folders = null;
        default_files = null;

        try {
            JSONObject DefineJsonObject = new JSONObject(sz_assets_data);
            JSONObject game_folder_n_files = DefineJsonObject.has("default") ? DefineJsonObject.getJSONObject("default") : null;

            default_folders = game_folder_n_files.has("folder") ? game_folder_n_files.getJSONArray("folder") : null;
            default_files = game_folder_n_files.has("file") ? game_folder_n_files.getJSONArray("file") : null;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the file list for the version just set and saves it as the new reference. It then
     * compares the old list with the new one: new folders are created, removed folders and files
     * are deleted, and changed or added files are downloaded. If there is nothing to download, it
     * runs the integrity check and shows the game, saving the version only when the list download
     * itself succeeded.
     */
    public void DownloadGameDefineJSONFile(){
        final ArrayList<String> GameDefineJsonList = new ArrayList<String>();
        GameDefineJsonList.add(GAME_DEFINE_JSON);

        SetLocalGameDefineJSON();

        showPercentProgress("Checking file list ...",  0, 1);
        DownloadFileFromURL download_file = new DownloadFileFromURL(new AsyncResponse(){
            @Override
            public void processFinish(boolean output){

                gameProgressDialog.UpdatePercent(100);

                // read the downloaded gamedefine json file and store it
                String gamedefine_storage_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+GAME_DEFINE_JSON;
                String sz_storage_data = readFromFile(gamedefine_storage_file_name);

                // Saved before the comparison, so even if the file downloads fail, the stored
                // reference already describes the new list.
                SaveGameDefineString();

                try {
                    JSONObject storageJsonObject = new JSONObject(sz_storage_data);
                    JSONObject game_folder_n_files = storageJsonObject.has("default") ? storageJsonObject.getJSONObject("default") : null;
                    JSONArray now_folders = game_folder_n_files.has("folder") ? game_folder_n_files.getJSONArray("folder") : null;
                    JSONArray now_files = game_folder_n_files.has("file") ? game_folder_n_files.getJSONArray("file") : null;

                    JSONObject folders = JSONArrayMerge(default_folders, now_folders);
                    JSONObject files = JSONArrayMerge(default_files, now_files);

                    // 리스트 중 디렉토리가 업데이트 된 경우 처리
                    SetStorageFolders(folders);
                    // 리스트가 삭제된 경우 처리
                    RemoveStorageFiles(files);

                    JSONArray now_update_files = files.has("update") ?  files.getJSONArray("update") : null;

                    ArrayList<String> down_file_list = new ArrayList<String>();

                    // Only the path at index 0 is needed. Hashes are checked later by
                    // CheckGameCheatFile.
                    for (int i = 0; i < now_update_files.length(); i++) {
                        JSONArray now_update_file = now_update_files.getJSONArray(i);
                        String file_path = now_update_file.get(0).toString();

                        down_file_list.add(file_path);
                    }

                    if(down_file_list.size() > 0) {
                        Log.d("FileList Len", down_file_list.size() + "");
                        DownloadGameFile(down_file_list);
                    } else {
                        // Runs the check on the main thread here, unlike the handler path, which
                        // uses a background thread.
                        if(!CheckGameCheatFile()){
                            // 받아야할 파일 없음, 버젼 저장, 게임화면 보여줌
                            if(!isRepairingGameFiles) {
                                if(output) {
                                    SaveVersion();
                                }
                                ShowGame();
                            }
                        } else {
                            mHandleMessage(MESSAGE_CHEAT_GAME);
                        }
                    }
                } catch( Exception e ) {
                    // Any failure, such as a list key missing from either JSON, still shows the
                    // game with whatever is on disk.
                    System.out.print("Error " + e);
                    ShowGame();
                }
            }
        });

        download_file.execute(GameDefineJsonList);
    }

    /**
     * Deletes every path in the "delete" list under the game folder, with its contents if it is a
     * folder. Paths that resolve outside the folder are skipped.
     */
    public void RemoveStorageFiles(JSONObject json){
        try {
            JSONArray update_file_list = json.has("update") ? json.getJSONArray("update") : null;
            JSONArray delete_file_list = json.has("delete") ? json.getJSONArray("delete") : null;

            for (int i = 0; i < delete_file_list.length(); i++) {
                File path = Environment.getExternalStorageDirectory();
                String filePath = delete_file_list.getJSONArray(i).get(0).toString();

                // Example: addLeadingSlash makes both "img/a.png" and "/img/a.png" give
                // <root>/.castle_defense/img/a.png.
                String pathInfo = path + "/" + STORAGE_GAME_NAME + addLeadingSlash(filePath);
                if (!isInsideGameFolder(pathInfo)) {
                    continue;
                }

                File file = new File(pathInfo);
                deleteFileOrDirectory(file);
            }
        } catch( Exception e ) {
            System.out.println("RemoveFiles Error " + e);
        }
    }

    /**
     * Resolves both paths canonically, which removes .. and symlinks, and requires the target to
     * start with the folder path plus a separator. This rejects the folder itself and siblings
     * such as .castle_defense2. For example, .castle_defense/../x resolves to <root>/x and is
     * rejected.
     */
    private static boolean isInsideGameFolder(String path) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory(), STORAGE_GAME_NAME).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Runs a recursive remove command in a child process and waits for it. It returns true
     * whenever the directory existed, whatever the command's exit status.
     */
    public static boolean deleteDirectory(File directory) throws IOException, InterruptedException {

        if (directory.exists()) {
            String cmd = "rm -rf " + directory.getAbsolutePath();
            Runtime.getRuntime().exec(cmd).waitFor();
            return true;
        }

        return false;
    }

    /**
     * Creates the folders in the "update" list, walking it from the end, and deletes the folders
     * in the "delete" list together with their contents. Each path must resolve inside the game
     * folder. createDir also makes parent folders, so nested entries work in any order.
     */
    public void SetStorageFolders(JSONObject json){
        try {
            JSONArray update_folder_list = json.has("update") ? json.getJSONArray("update") : null;
            JSONArray delete_folder_list = json.has("delete") ? json.getJSONArray("delete") : null;

            for (int i = update_folder_list.length() - 1; i >= 0; i--) {
                File path = Environment.getExternalStorageDirectory();
                String filePath = update_folder_list.getJSONArray(i).get(0).toString();
                String pathInfo = path + "/" + STORAGE_GAME_NAME + addLeadingSlash(filePath);
                if (!isInsideGameFolder(pathInfo)) {
                    continue;
                }

                File dirPath = new File(pathInfo);
                createDir(dirPath);
            }

            for (int i = 0; i < delete_folder_list.length(); i++) {
                File path = Environment.getExternalStorageDirectory();
                String filePath = delete_folder_list.getJSONArray(i).get(0).toString();
                String pathInfo = path + "/" + STORAGE_GAME_NAME + addLeadingSlash(filePath);
                if (!isInsideGameFolder(pathInfo)) {
                    continue;
                }

                File dirPath = new File(pathInfo);
                deleteFileOrDirectory(dirPath);
            }
        } catch( Exception e ) {
            System.out.println("SetFolders Error " + e);
        }
    }

    /**
     * Fetches the version file into the game folder and compares its version with the installed
     * one. Equal versions go to the integrity check. A different version, or a missing key read as
     * -1, becomes gameversion before the file-list download, so that download and its file tasks
     * build URLs from the new version. Any read or parse failure falls back to the integrity
     * check.
     */
    public void DownloadVersionCheckJSONFile(){
        final ArrayList<String> VersionCheckJSONList = new ArrayList<String>();
        VersionCheckJSONList.add(VERSION_CHECK_JSON);

        showPercentProgress("Checking version ...",  0, 1);
        DownloadFileFromURL download_file = new DownloadFileFromURL(new AsyncResponse(){
            @Override
            public void processFinish(boolean output){
                gameProgressDialog.UpdatePercent(100);

                String versioncheck_storage_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+VERSION_CHECK_JSON;
                String sz_storage_data = readFromFile(versioncheck_storage_file_name);

                try {
                    JSONObject storageJsonObject = new JSONObject(sz_storage_data);

                    int json_gameversion = -1;
                    if(storageJsonObject.has("version") ){
                        json_gameversion =  storageJsonObject.getInt("version");
                    }

                    // Example: installed 3 and server 4 sets gameversion to 4, so the list and the
                    // files come from V_4; installed 4 and server 4 runs only the integrity check.
                    if(json_gameversion == gameversion){
                        mHandleMessage(MESSAGE_CHEAT_CHECK);
                    } else {
                        // 앱 최신 버젼 아니야. 파일 업데이트 필요
                        gameversion = json_gameversion;
                        DownloadGameDefineJSONFile();
                    }
                } catch( Exception e ) {
                    System.out.print("DownloadVersionCheckJSONFile Error " + e);
                    mHandleMessage(MESSAGE_CHEAT_CHECK);
                }
            }
        });

        download_file.execute(VersionCheckJSONList);
    }

    /**
     * Shows a notice, then ends the process 2 seconds later so the toast can be seen.
     */
    private void ExitApp(){
        Toast.makeText(this, "The game file is damaged and will exit the app.", Toast.LENGTH_LONG).show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                System.exit(1);
            }
        }, 2000);
    }

    /**
     * Starts one AsyncTask per file and counts completions in the callbacks, which all run on the
     * main thread. When the last file finishes, the version is saved only if none failed, so a
     * partial update is tried again on the next start. The game is shown either way, and a null or
     * empty list shows it at once.
     */
    public void DownloadGameFile(final ArrayList<String> down_file_list){
        if(down_file_list != null && down_file_list.size() > 0){
            final int len = down_file_list.size();
            download_file_count = 0;
            download_file_failed = false;

            showPercentProgress("Updating game. Please wait...", 0, len);

            for(int i=0; i< len; i++) {
                final ArrayList<String> GameJsonList = new ArrayList<String>();
                GameJsonList.add(down_file_list.get(i));

                DownloadFileFromURL download_file = new DownloadFileFromURL(new AsyncResponse(){
                    @Override
                    public void processFinish(boolean output){
                        download_file_count++;
                        download_file_failed |= !output;

                        // 게임 전체 파일 퍼센트
                        int percent = (100 * download_file_count) / len;
                        gameProgressDialog.UpdateDialog("Updating game. Please wait...", percent, download_file_count);

                        if(download_file_count >= len) {
                            if(!download_file_failed) {
                                SaveVersion();
                            }
                            ShowGame();
                        }
                    }
                });

                download_file.execute(GameJsonList);
            }
        } else {
            ShowGame();
        }
    }

    /**
     * -1 means no server version was known, as after a full re-copy, so DEFAULT_VERSION is stored
     * instead.
     */
    private void SaveVersion(){
        if(gameversion == -1){
            gameversion = DEFAULT_VERSION;
        }

        pref_editor.putInt("gameversion", gameversion);
        pref_editor.commit();
    }

    /**
     * Stores the list file's text (with line breaks removed by readFromFile) and its MD5 as the
     * reference for CheckGameCheatFile. If hashing fails, the stored hash is empty, which never
     * equals an MD5Check result.
     */
    private void SaveGameDefineString(){
        String last_hash = "";

        String gamedefine_file_name = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/"+GAME_DEFINE_JSON;
        String sz_gamedefine = readFromFile(gamedefine_file_name);

        try {
            last_hash = MD5Check(gamedefine_file_name);
        } catch (Exception e){
        }

        pref_editor.putString("gamedefine", sz_gamedefine);
        pref_editor.putString("gamedefine_hash", last_hash);
        pref_editor.commit();
    }

    private String GetGameDefineString(){
        return pref.getString("gamedefine","");
    }

    private String GetGameDefineHash(){
        return pref.getString("gamedefine_hash","");
    }

    /**
     * Copies keys from each object in order, so a later object's value replaces an earlier one's
     * for the same key.
     */
    private static JSONObject JSONObjectMerge(JSONObject... allObject) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject object : allObject) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, object.get(key));
            }
        }
        return result;
    }

    /**
     * Compares two lists of [name, hash] entries, matched by name. An old name missing from the
     * new list goes to "delete". A name whose hash changed goes to "update" carrying the old
     * entry, whose path is all that callers use. A new name goes to "update". For example, old
     * [[a,1],[b,2]] and new [[a,1],[b,3],[c,4]] give update [[b,2],[c,4]] and delete []. A null
     * list makes the method throw.
     */
    public static JSONObject JSONArrayMerge(JSONArray json1, JSONArray json2){
        JSONObject result = new JSONObject();
        JSONArray updateJSONArray = new JSONArray();
        JSONArray deleteJSONArray = new JSONArray();

        try {
            for(int i=0; i< json1.length(); i++){
                int check = 0; // 0 del, 1 update, 2 no change

                JSONArray items1 =  json1.getJSONArray(i);

                for(int j=0; j< json2.length(); j++){
                    JSONArray items2 = json2.getJSONArray(j);

                    if(items1.get(0).equals(items2.get(0))){
                        if(items1.get(1).equals(items2.get(1))){
                            check = 2;
                        } else {
                            check = 1;
                        }
                        break;
                    }
                }

                if(check == 0){
                //del
                    deleteJSONArray.put(items1);
                } else if(check == 1){
                //update
                    updateJSONArray.put(items1);
                } else {
                // no change
                }
            }

            for(int j=0; j< json2.length(); j++) {
                JSONArray items2 = json2.getJSONArray(j);
                int check = 0; // 0 add, 1 exists
                for(int i=0; i< json1.length(); i++){
                    JSONArray items1 =  json1.getJSONArray(i);
                    if(items2.get(0).equals(items1.get(0))){
                        check = 1;
                        break;
                    }
                }
                if(check == 0){
                    //add
                    updateJSONArray.put(items2);
                }
            }

            result.put("update",updateJSONArray);
            result.put("delete",deleteJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the file's lines joined without their line breaks, or an empty string if the file is
     * missing or unreadable; callers treat the empty string as no data.
     */
    public static String readFromFile(String path) {

        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(new File(path));

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            Log.e("FileToJson", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("FileToJson", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Marks the game as shown, which turns on the resume, pause, back-key, state-saving and
     * ad-error handling, and closes both dialogs. It then loads the game page into gameWebView and
     * gives webView a matching setup and bridge. It touches views, so it must run on the main
     * thread, and calling it again reloads the page.
     */
    private void ShowGame(){
        isShowGame = true;
        // Dismiss the progress bar
        closeProgressBar();
        // 게임데이터 가져오는 다이얼로그창 삭제
        gameProgressDialog.CloseDialog();

        try {
            // Get Web view
            webView = findViewById(R.id.webView);
            // The game view is configured first, so mWebViewInterface ends up holding webView's
            // bridge, which is set last.
            loadGameWebview();

            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setJavaScriptEnabled(true);
            // load default app wide view port
            // so the page size is not super large
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setBuiltInZoomControls(false);

            String databaseDir =
                    getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setDatabaseEnabled(true);
            webViewSettings.setAppCacheEnabled(false);

            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setBuiltInZoomControls(false);
            webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webViewSettings.setAllowFileAccess(true);
            webViewSettings.setSupportZoom(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setAllowFileAccessFromFileURLs(true);
            }
            webViewSettings.setEnableSmoothTransition(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setAllowUniversalAccessFromFileURLs(true);
                webViewSettings.setAllowFileAccessFromFileURLs(true);
            }

            //Add Popup View
            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSettings.setSupportMultipleWindows(true);

            webViewSettings.setUserAgentString(USER_AGENT);

            webView.setWebChromeClient(new WebChromeClient(){
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    Log.d(TAG, "onPermissionRequest");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            Log.d(TAG, request.getOrigin().toString());
                            if(request.getOrigin().toString().equals("file:///")) {
                                Log.d(TAG, "GRANTED");
                                request.grant(request.getResources());
                            } else {
                                Log.d(TAG, "DENIED");
                                request.deny();
                            }
                        }
                    });
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                {
                    // Creates the pop-up WebView for window.open, adds it over the game in
                    // container and hands it back through the transport message.
                    // shouldOverrideUrlLoading removes it once a sign-in page moves on.
                    webViewPop = new WebView(context);
                    webViewPop.setVerticalScrollBarEnabled(false);
                    webViewPop.setHorizontalScrollBarEnabled(false);
                    webViewPop.setWebViewClient(new WebViewClientClass());
                    webViewPop.getSettings().setJavaScriptEnabled(true);
                    webViewPop.getSettings().setSavePassword(false);
                    webViewPop.getSettings().setUserAgentString(USER_AGENT);
                    webViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webViewPop.getSettings().setMixedContentMode(
                                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }

                    container.addView(webViewPop);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(webViewPop);
                    resultMsg.sendToTarget();

                    return true;
                }

                @Override
                public void onCloseWindow(WebView window) {
                    Log.d("onCloseWindow", "called");
                }

                // Legacy file chooser callbacks used by older WebView versions
                public void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"),FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback uploadMsg, String acceptType)
                {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
                }

                //For Android 5.0+
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams){
                        // Any earlier pending request is answered with null first, because the
                        // WebView expects exactly one answer per request.
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                        }
                        mFilePathCallback = filePathCallback;

                        imageChooser();
                    return true;
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    Log.d(getClass().getName(), "openFileChooser : " + acceptType + "/" + capture);
                    mUploadMessage = uploadMsg;
                    imageChooser();
                }
            });

            webView.setWebViewClient(new WebViewClientClass());
            mWebViewInterface = new WebViewInterface(this, webView);
            webView.addJavascriptInterface(mWebViewInterface, "Android");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void loadGameWebview() {
        try {
            gameWebView = findViewById(R.id.gameWebView);
            gameWebView.getSettings().setJavaScriptEnabled(true);
            WebSettings webViewSettings = gameWebView.getSettings();
            // load default app wide view port
            // so the page size is not super large
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setBuiltInZoomControls(false);

            String databaseDir =
                    getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gameWebView.getSettings().setMixedContentMode(
                        WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(gameWebView, true);
            }
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setDatabaseEnabled(true);
            webViewSettings.setAppCacheEnabled(false);

            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setBuiltInZoomControls(false);
            webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webViewSettings.setAllowFileAccess(true);
            webViewSettings.setSupportZoom(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setAllowFileAccessFromFileURLs(false);
            }
            webViewSettings.setEnableSmoothTransition(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setAllowUniversalAccessFromFileURLs(false);
                webViewSettings.setAllowFileAccessFromFileURLs(false);
            }

            //Add Popup View
            webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSettings.setSupportMultipleWindows(true);

            webViewSettings.setUserAgentString(USER_AGENT);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            String gameUrl = "file://"+Environment.getExternalStorageDirectory().getAbsolutePath()+
                    "/" + STORAGE_GAME_NAME + "/" + INDEX_HTML + "?env=" + GAME_BUILD_TYPE;
            gameWebView.loadUrl(gameUrl);

            gameWebView.setWebChromeClient(new WebChromeClient(){
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    Log.d(TAG, "onPermissionRequest");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            Log.d(TAG, request.getOrigin().toString());
                            if(request.getOrigin().toString().equals("file:///")) {
                                Log.d(TAG, "GRANTED");
                                request.grant(request.getResources());
                            } else {
                                Log.d(TAG, "DENIED");
                                request.deny();
                            }
                        }
                    });
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                {
                    // Same pop-up handling as on webView. The shared webViewPop field means only
                    // the latest pop-up is tracked.
                    webViewPop = new WebView(context);
                    webViewPop.setVerticalScrollBarEnabled(false);
                    webViewPop.setHorizontalScrollBarEnabled(false);
                    webViewPop.setWebViewClient(new WebViewClientClass());
                    webViewPop.getSettings().setJavaScriptEnabled(true);
                    webViewPop.getSettings().setSavePassword(false);
                    webViewPop.getSettings().setUserAgentString(USER_AGENT);
                    webViewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webViewPop.getSettings().setMixedContentMode(
                                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }

                    container.addView(webViewPop);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(webViewPop);
                    resultMsg.sendToTarget();

                    return true;
                }

                @Override
                public void onCloseWindow(WebView window) {
                    Log.d("onCloseWindow", "called");
                }

                // Legacy file chooser callbacks used by older WebView versions
                public void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"),FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback uploadMsg, String acceptType)
                {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
                }

                //For Android 5.0+
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams){
                    System.out.println("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");
                    // Answers any earlier pending request with null before taking the new one.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;

                    imageChooser();
                    return true;
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    Log.d(getClass().getName(), "openFileChooser : " + acceptType + "/" + capture);
                    mUploadMessage = uploadMsg;
                    imageChooser();
                }
            });

            gameWebView.setWebViewClient(new WebViewClientClass());
            mWebViewInterface = new WebViewInterface(this, gameWebView);
            gameWebView.addJavascriptInterface(mWebViewInterface, "Android");

            // the shop server is asked off the main thread; what it answers is handled back on it
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final JSONObject json = getJSONObjectFromURL("https://dev.game-portal.example/ssapi/common/n_getShopApp.php?gameid=YOUR_GAME_ID");

                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Billing is set up only when returncode is "100". Until then
                                    // mBillingManager stays null, and getSKUlist depends on it.
                                    if (json.get("returncode").equals("100")) {
                                        System.out.println("===== returncode : " + json.get("returncode"));
                                        JSONArray shopArr = json.getJSONObject("shop").getJSONArray("shopdata");
                                        mBillingManager = new BillingManager(MainActivity.this, gameWebView, shopArr);
                                    } else {
                                        toast = Toast.makeText(context, "Fail to get purchase information.", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET with a 15 s connect limit and a 10 s read limit, reads the body line by line
     * adding the newlines back, and parses it as one JSON object. Network and parse errors reach
     * the caller.
     */
    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuilder sb = new StringBuilder();

        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line+"\n");
        }
        br.close();

        String jsonString = sb.toString();
        System.out.println("JSON: " + jsonString);

        return new JSONObject(jsonString);
    }

    /**
     * Offers a gallery picker and, when a camera app exists and a temp file could be made, a
     * camera entry that writes into that file. The chooser's result returns under
     * FILECHOOSER_RESULTCODE.
     */
    private void imageChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                Log.e(getClass().getName(), "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(TYPE_IMAGE);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    private File createImageFile() throws IOException {
        // The prefix uses the timestamp pattern yyyyMMdd_HHmmss, and createTempFile adds a random
        // part before .jpg in the public Pictures folder.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    /**
     * Requests five permissions at once if any is missing, using the storage request code. The
     * result goes through onRequestPermissionsResult, which looks only at the first grant. If all
     * are already held, the game is shown directly.
     */
    public void checkVerify(){
        int permit_internet =  checkSelfPermission(Manifest.permission.INTERNET);
        int permit_network =  checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int permit_camera =  checkSelfPermission(Manifest.permission.CAMERA);
        int permit_storage_write =  checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permit_storage_read =  checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if(
                permit_internet            != PackageManager.PERMISSION_GRANTED ||
                        permit_network 		!= PackageManager.PERMISSION_GRANTED ||
                        permit_camera	   != PackageManager.PERMISSION_GRANTED ||
                        permit_storage_write != PackageManager.PERMISSION_GRANTED ||
                        permit_storage_read != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {
                            Manifest.permission.INTERNET,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_NETWORK_STATE ,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);


        } else {
            ShowGame();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes the activity. Once the game is shown, the
        // page decides through showExitPopup and answers through exitPopupPrs.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {

                    case KeyEvent.KEYCODE_BACK:

                        if (isShowGame) {
                            // javascript 함수 호출 (게임종료 팝업 출력)
                            gameWebView.loadUrl("javascript:showExitPopup()");
                        }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies an asset folder into external storage, recursing into subfolders; asset names with no
     * listed children are copied as files. For example, castle_defense/js/a.js becomes
     * <root>/.castle_defense/js/a.js through a recursive call with storage folder
     * .castle_defense/js. Returns the storage folder made at this level.
     */
    public String copyAssetFileToStorage(String assetFolderPath, String storageFolderPath) throws IOException {
        String to = Environment.getExternalStorageDirectory() +addLeadingSlash(storageFolderPath);

        File f = new File(to);
        createDir(f);

        AssetManager assetManager = getApplicationContext().getAssets();

        final String[] files = assetManager.list(assetFolderPath);

        for (int i = 0; i < files.length; i++) {
            final String fromFname = addTrailingSlash(assetFolderPath) + files[i];
            final String[] fromSub_files = assetManager.list(fromFname);

            if (fromSub_files.length == 0) {
                copyAssetFile(fromFname, addTrailingSlash(to) + files[i]);
            } else {
                copyAssetFileToStorage(fromFname, addTrailingSlash(storageFolderPath) + files[i]);
            }
        }

        return to;
    }

    /**
     * Copies in 1024-byte chunks and overwrites any existing file at the target.
     */
    public void copyAssetFile(String assetFilePath, String storageFilePath) throws IOException {
        Context context = getApplicationContext();
        InputStream in = context.getAssets().open(assetFilePath);
        OutputStream out = new FileOutputStream(storageFilePath);

        byte[] buffer = new byte[1024];
        int read = 0;

        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }

        in.close();
        out.close();
    }

    /**
     * An empty path throws StringIndexOutOfBoundsException, because the last character is read
     * directly.
     */
    public String addTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) != '/') {
            path += "/";
        }

        return path;
    }

    /**
     * An empty path throws StringIndexOutOfBoundsException. A path that already starts with a
     * slash is returned unchanged.
     */
    public String addLeadingSlash(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }

        return path;
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete removes only
     * empty directories. Delete failures are ignored.
     */
    public void deleteFileOrDirectory(File path) {
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                deleteFileOrDirectory(child);
            }
        }

        path.delete();
    }

    /**
     * Succeeds if the directory already exists or if mkdirs, which also creates parents, produces
     * it. Throws if a file sits at the path or creation fails.
     */
    public void createDir(File dir) throws IOException {
        Log.d("CreateDir ", dir + "");
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        } else {
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }

            if (!dir.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }
    }

    /**
     * Like createDir, but it never throws and ignores the result of mkdirs.
     */
    public void createOnlyDirectory(File dir) throws IOException {
        if (!dir.isDirectory()) {
            Log.d("Directory", "디렉토리가 없다.");
            dir.mkdirs();
        } else {
            Log.d("Directory", "디렉토리가 있다.");
        }
    }

    /**
     * Decodes UTF-8 in 1024-character chunks. A null stream gives an empty string, and the stream
     * is left open.
     */
    public static String StreamToString(InputStream in) throws IOException {
        if(in == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    /**
     * Downloads each relative name in the list into the game folder. server_path is fixed at
     * construction from gameversion (version 4 gives SERVER_PATH + "V_4/unzip"), and each name is
     * appended with no separator added; the two __server__ JSON files use JSON_SERVER_PATH
     * instead. A failed file marks the task failed, but later files are still tried.
     */
    class DownloadFileFromURL extends AsyncTask<ArrayList<String>, String, String> {
        String server_path = SERVER_PATH + "V_" + gameversion + "/unzip";
        public AsyncResponse response = null;
        boolean is_file_download = false;
        boolean is_download_failed = false;

        public DownloadFileFromURL(AsyncResponse _response) {
            this.response = _response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(ArrayList<String>... f_url) {
            ArrayList<String> list = f_url[0];
            // The kind is judged from the first name only. is_file_download stays false just for
            // the version file, whose bytes drive the percent bar.
            if(list.get(0).indexOf(VERSION_CHECK_JSON) >= 0) {
                server_path = JSON_SERVER_PATH;
            } else if(list.get(0).indexOf(GAME_DEFINE_JSON) >= 0) {
                server_path = JSON_SERVER_PATH;
                is_file_download = true;
            }  else {
                is_file_download = true;
            }

            for(int i=0;i<list.size();i++) {
                int count;
                try {
                    String outputPath = Environment.getExternalStorageDirectory().toString() + "/"+STORAGE_GAME_NAME + "/" + list.get(i);
                    // Names that resolve outside the game folder are rejected before any
                    // connection is made; the exception marks the download failed.
                    if (!isInsideGameFolder(outputPath)) {
                        throw new IOException("Invalid file path: " + list.get(i));
                    }

                    String path = server_path + list.get(i);
                    URL url = new URL(path);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    int lengthOfFile = connection.getContentLength();

                    // Output stream to write file
                    try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                         OutputStream output = new FileOutputStream(outputPath)) {
                        byte data[] = new byte[1024];
                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Example: 512 of 2048 bytes gives (512 * 100) / 2048 = 25.
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));
                            output.write(data, 0, count);
                        }

                        output.flush();
                    }
                }
                catch (Exception e) {
                    is_download_failed = true;
                    Log.e("Error: ", e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // Only the version check shows byte progress; the list file and game files use
            // per-file counts instead.
            if(!is_file_download){
                gameProgressDialog.UpdatePercent(Integer.parseInt(progress[0]));
            }

        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread after doInBackground. true means every file in the list was
            // written.
            response.processFinish(!is_download_failed);
        }
    }

    /**
     * 자바스크립트에서 메소드를 호출하기 위해 설정
     */
    public class WebViewInterface {
        private WebView mAppView;
        private Activity mContext;

        public WebViewInterface(Activity context, WebView appView) {
            mAppView = appView;
            mContext = context;
        }


        //Method for javascript bridge
        @JavascriptInterface
        public void orientationChange(String orientation) {
            // Example: "TRUE" or "true" chooses landscape; anything else, including "1", chooses
            // portrait.
            if(orientation.equalsIgnoreCase("true")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            rotationRequired = orientation.equalsIgnoreCase("true");
        }

        @JavascriptInterface
        public void toastLong(String msg){
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void toastShort(String msg){
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
        ///////Ad Interface
        @JavascriptInterface
        public void showInterstitialAd() {
            // Shows only an ad that is loaded and still valid. Otherwise the page gets
            // onInvalidated or onLoadFail and a reload starts. isAdShow is set before show, so the
            // pause that follows leaves the game running.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {

                if (interstitialAd.isAdInvalidated()) {
                    mAppView.post(new Runnable() {
                        @Override
                        public void run() {
                            mAppView.loadUrl("javascript:onFBAdEvent('interstitial', 'onInvalidated')");
                        }
                    });
                    interstitialAd.loadAd();
                    return;
                }

                isAdShow = true;
                interstitialAd.show();
            } else {
                mAppView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppView.loadUrl("javascript:onFBAdEvent('interstitial', 'onLoadFail')");
                    }
                });
                interstitialAd.loadAd();
            }
        }

        @JavascriptInterface
        public void showVideoAd(){
            // Same checks as the interstitial, but no reload starts here; reloads come only from
            // the listener's error and close callbacks.
            if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {

                if (rewardedVideoAd.isAdInvalidated()) {
                    mAppView.post(new Runnable() {
                        @Override
                        public void run() {
                            mAppView.loadUrl("javascript:onFBAdEvent('video', 'onInvalidated')");
                        }
                    });
                    return;
                }

                rewardedVideoAd.show();
            } else {
                mAppView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppView.loadUrl("javascript:onFBAdEvent('video', 'onLoadFail')");
                    }
                });
            }
        }

        //////InApp Interface
        //purchase the sku selected in the game
        @JavascriptInterface
        public void getSKUlist(String sku) {
            // mSkuDetailsMap maps the SKU to an index in mSkuDetailsList. Both belong to
            // BillingManager, which is created after the shop response arrives.
            Log.d("== Selected SKU ==",
                    String.valueOf(mBillingManager.mSkuDetailsList.get(mBillingManager.mSkuDetailsMap.get(sku).intValue())));

            mBillingManager.purchase(mBillingManager.mSkuDetailsList.get(mBillingManager.mSkuDetailsMap.get(sku).intValue()));
        }

        /////Popup
        @JavascriptInterface
        public void exitPopupPrs(boolean status) {
            // true ends the process at once; false only clears isExitPopup.
            if(status) {
                System.exit(0);
            } else {
                isExitPopup = false;
            }
        }

        ///////Firebase For Android
        @JavascriptInterface
        public void gaSend(String eventCategory, String eventAction, String eventLabel, String eventValue, String fieldsObject){

            Bundle params = new Bundle();

            // Null, empty and "undefined" values are dropped, so only the fields the page actually
            // filled reach the event.
            if(eventCategory != null && !eventCategory.equals("") && !eventCategory.equals("undefined")) {
                params.putString("eventCategory", eventCategory);
            }

            if(eventAction != null && !eventAction.equals("") && !eventAction.equals("undefined")) {
                params.putString("eventAction", eventAction);
            }

            if(eventLabel != null && !eventLabel.equals("") && !eventLabel.equals("undefined")) {
                params.putString("eventLabel", eventLabel);
            }

            if(eventValue != null && !eventValue.equals("") && !eventValue.equals("undefined")) {
                params.putString("eventValue", eventValue);
            }

            if(fieldsObject != null && !fieldsObject.equals("") && !fieldsObject.equals("undefined")) {
                params.putString("fieldsObject", fieldsObject);
            }

            // Every call logs under the single event name "event", with the fields as its
            // parameters.
            mFirebaseAnalytics.logEvent("event", params);
        }

        /////Local Storage
        @JavascriptInterface
        public void saveData(String key, String val) {
            // The web__ prefix keeps page keys apart from the app's own keys in the same "pref"
            // file, such as gamedefine and isEmailLogin.
            _saveData("web__" + key, val);
        }

        @JavascriptInterface
        public String getData(String key, String defaultVal) {
            return _getData("web__" +key, defaultVal);
        }

        ///////////  Show or Close Loading Progress
        @JavascriptInterface
        public void showLoadingProgress() {
            showProgressBar(mContext);
        }

        @JavascriptInterface
        public void hideLoadingProgress() {
            closeProgressBar();
        }

        //////Firebase Auth
        @JavascriptInterface
        public String getPushToken(){
            // Empty until the instance-ID request made in onCreate completes.
            return pushToken;
        }

        @JavascriptInterface
        public void loginGoogle(){
            GoogleSignIn();
        }

        @JavascriptInterface
        public void loginFacebook(){
            FacebookSignIn();
        }

        @JavascriptInterface
        public void loginEmail(){
            // Only records the flag that onStart checks; no sign-in happens here.
            saveEmailLogin("logined");
        }

        @JavascriptInterface
        public void signOut() {
            GoogleFacebookSignOut();
        }

        //////App Exit
        @JavascriptInterface
        public void gameExit() {
            System.exit(0);
        }
    }

    //Webviewclient
    private class WebViewClientClass extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any page start in a WebView that uses this client shows gameWebView and hides the
            // splash image one second later.
            super.onPageStarted(view, url, favicon);
            gameWebView.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            }, 1000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("check URL", url);
            boolean check_page = false;

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) {
                host = "";
            }

            if(host.equals("m.facebook.com") || host.equals("www.facebook.com") ||
                    host.equals("accounts.google.com") || host.indexOf("accounts.google") > -1 ||
                    host.equals("accounts.youtube.com") || host.equals("mobile.facebook.com") ) {
                check_page = true;
            }

            if(!check_page){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                return true;
            } else {
                if(url.indexOf("https://m.facebook.com/login.php") > -1 ||
                        url.indexOf("https://accounts.google.com/signin") > -1){
                    isPopup = true;
                } else {
                    if(isPopup && webViewPop != null) {
                        webViewPop.setVisibility(View.GONE);
                        container.removeView(webViewPop);
                        webViewPop = null;
                        isPopup = false;
                    }
                }

                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Applies landscape again after each load while the page has asked for it.
            if(rotationRequired) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }


}
