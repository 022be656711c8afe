/*
 * Main screen that keeps three repeating timers running: one checks the network every 2 s to
 * update the status labels, one queries the server balance every 30 s, and one checks every 1 s
 * whether any ad is ready and enables or disables the boost button to match. Ads come from two
 * interstitial slots and one rewarded video. Slot 1 loads at start, and its first successful load
 * starts slot 2. Errors in slot 1 before that first load also start the rewarded video. Every
 * interstitial impression and every reward sends a "boost" request to the balance endpoint. A
 * reply marking the user inactive or unregistered replaces the task with the terms screen. The
 * ready flags are the state shared between the ad callbacks, the button timer and boost().
 */
package freewifi.emirates.pages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import freewifi.emirates.R;
import freewifi.emirates.support.cache_initializer;
import freewifi.emirates.support.functions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class home extends AppCompatActivity implements RewardedVideoAdListener {


    /**
     * Guards the jump to the terms screen so that several balance replies arriving close together
     * start it and finish this activity only once.
     */
    boolean left = false;
    ConnectivityManager cm;
    NetworkInfo activeNetwork;
    TextView balance, connectionStatus, pleaseConnect;
    Button boost;
    /**
     * Rewarded video ad. It is loaded only through loadAdMobAd, never directly in onCreate.
     */
    private RewardedVideoAd mAd;
    private String MACAddress;
    functions function;
    private AdView adView;
    private InterstitialAd interstitialAd1, interstitialAd2;
    /**
     * Each ready flag is set by its slot's load callback and cleared on error or dismissal;
     * readyInterstitialTimer and boost() read all three.
     */
    boolean adIntersReady1 = false;
    boolean adIntersReady2 = false;
    boolean adMobReady = false;
    /**
     * Latched to true by the first successful load of slot 1. After that, slot 1 errors no longer
     * load the rewarded video, and later slot 1 loads do not start slot 2 again.
     */
    boolean activateOtherInterstitial = false;
    int networkType;

    /**
     * Each timer is built with Long.MAX_VALUE ms and restarts itself in onFinish, so it keeps
     * ticking until onDestroy cancels it.
     */
    CountDownTimer checkNetworkTimer, checkBalanceTimer, readyInterstitialTimer;
    int networkCheckPeriod = 2000;
    int balanceCheckPeriod = 30 * 1000;
    int readyInterstitialPeriod = 1000;
    /**
     * Retry rule shared by the three ad slots. With maxErrors 5, failures 1 to 4 retry at once.
     * The fifth failure schedules a retry after errorPeriod (20 s), which first resets that slot's
     * counter.
     */
    int maxErrors = 5;
    int errorPeriod =   20 * 1000;
    /**
     * errorCounter1, errorCounter2 and errorCounter3 count failures for slot 1, slot 2 and the
     * rewarded video. Each is reset only inside its delayed retry.
     */
    int errorCounter1 = 0;
    int errorCounter2 = 0;
    int errorCounter3 = 0;
    /**
     * Every delayed ad retry is posted through this one handler, so onDestroy can drop all pending
     * retries with a single call.
     */
    Handler retryHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        function = new functions(this);

        //initialize ads
        AudienceNetworkAds.initialize(this);
        interstitialAd1 = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID_1");
        interstitialAd2 = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID_2");
        adView = new AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        // The banner view is attached to the layout before anything is loaded; adBanner() fills
        // it.
        adContainer.addView(adView);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        boost = findViewById(R.id.boost);
        // Boost starts disabled, and readyInterstitialTimer enables it once any ad reports ready.
        function.boostEnable(boost, false);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        balance = findViewById(R.id.balance);
        connectionStatus = findViewById(R.id.connectionStatus);
        pleaseConnect = findViewById(R.id.pleaseConnect);
        // The MAC address is read once here and reused in every balance request from this screen.
        MACAddress = functions.getMACAddress();
        balance("query");
        // Only slot 1 is loaded here; slot 2 and the rewarded video are started from slot 1's
        // callbacks.
        adInterstitial1();
        adBanner();


        // On Wi-Fi, shows wifiConnected. It upgrades to freeWifiConnected and clears the connect
        // prompt only when the supplicant is connected or obtaining an IP and the SSID matches. On
        // mobile data it shows mobileConnected, and with no active network it shows notConnected.
        checkNetworkTimer = new CountDownTimer(Long.MAX_VALUE, networkCheckPeriod) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        networkType = activeNetwork.getType();
                        if (networkType == ConnectivityManager.TYPE_WIFI) {
                            connectionStatus.setText(R.string.wifiConnected);
                            pleaseConnect.setText(R.string.pleaseConnect);
                            WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                            if (wifiInfo != null) {
                                // Mapping the supplicant state to a detailed state limits the SSID
                                // check to a network that is associated or getting an address.
                                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                                if (state == NetworkInfo.DetailedState.CONNECTED ||
                                        state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                                    // WifiInfo.getSSID returns a UTF-8 name wrapped in double
                                    // quotes, so the literal includes the quotes.
                                    if ("\"Free WiFi\"".equals(wifiInfo.getSSID())) {
                                        connectionStatus.setText(R.string.freeWifiConnected);
                                        pleaseConnect.setText("");
                                    }
                                }
                            }
                        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                            connectionStatus.setText(R.string.mobileConnected);
                            pleaseConnect.setText(R.string.pleaseConnect);
                        }
                    } else {
                        connectionStatus.setText(R.string.notConnected);
                        pleaseConnect.setText(R.string.pleaseConnect);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                // Restarting here keeps the poll going if the very long countdown ever ends.
                start();
            }
        };
        checkNetworkTimer.start();

        // Refreshes the balance label every 30 s with a "query" request.
        checkBalanceTimer = new CountDownTimer(Long.MAX_VALUE, balanceCheckPeriod) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    balance("query");
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        checkBalanceTimer.start();

        // Each second, boost is enabled when any of the three ready flags is true and disabled
        // otherwise.
        readyInterstitialTimer = new CountDownTimer(Long.MAX_VALUE, readyInterstitialPeriod) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    if (adIntersReady1 || adIntersReady2 || adMobReady) {
                        function.boostEnable(boost, true);
                    } else {
                        function.boostEnable(boost, false);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        readyInterstitialTimer.start();

    }


    /**
     * Sets an empty listener and loads the same AdView. It is called at start and again on every
     * boost tap.
     */
    private void adBanner() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        adView.loadAd();
    }


    /**
     * Attaches slot 1's listener and starts a load. It runs at start, after each dismissal and on
     * each error retry, so a new listener replaces the old one every time.
     */
    private void adInterstitial1() {
        interstitialAd1.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adIntersReady1 = false;
                // The rewarded video is loaded as a fallback only while slot 1 has never loaded
                // successfully.
                if (!activateOtherInterstitial) {
                    loadAdMobAd();
                }
                errorCounter1++;
                if (errorCounter1 < maxErrors) {
                    adInterstitial1();
                } else {
                    retryHandler.postDelayed(new Runnable() {
                        public void run() {
                            errorCounter1 = 0;
                            adInterstitial1();
                        }
                    }, errorPeriod);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adIntersReady1 = true;
                // The first successful slot 1 load starts slot 2 exactly once; the latched flag
                // skips this on later loads.
                if (!activateOtherInterstitial) {
                    activateOtherInterstitial = true;
                    adInterstitial2();

                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Each counted impression asks the server to add to the balance.
                balance("boost");

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A dismissed ad is marked not ready and a new one is loaded, so boost can use
                // this slot again.
                adIntersReady1 = false;
                adInterstitial1();
            }
        });

        interstitialAd1.loadAd();
    }

    /**
     * Follows the same load, retry and reload pattern as slot 1, using errorCounter2. It has no
     * rewarded fallback and does not chain to another slot.
     */
    private void adInterstitial2() {
        interstitialAd2.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adIntersReady2 = false;
                errorCounter2++;
                if (errorCounter2 < maxErrors) {
                    adInterstitial2();
                } else {
                    retryHandler.postDelayed(new Runnable() {
                        public void run() {
                            errorCounter2 = 0;
                            adInterstitial2();
                        }
                    }, errorPeriod);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adIntersReady2 = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                balance("boost");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                adIntersReady2 = false;
                adInterstitial2();
            }
        });

        interstitialAd2.loadAd();
    }


    /**
     * Shows the first ready ad in the order slot 1, slot 2, rewarded video. If none is ready,
     * nothing is shown, but the banner still reloads.
     */
    public void boost(View view) {
        adBanner();
        if (adIntersReady1) {
            interstitialAd1.show();
        } else if (adIntersReady2) {
            interstitialAd2.show();
        } else if (adMobReady) {
            mAd.show();
        }
    }


    /**
     * Posts the user id, MAC address and request ("query" or "boost") to balance.php. An
     * "accepted" result puts the returned balance in the label. Other results, unparsable replies
     * and network errors leave the screen as it is.
     */
    private void balance(final String request) {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.website) + "balance.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("result");

                            if ("accepted".equals(result)) {

                                balance.setText(jsonObject.getString("balance"));
                            } else if ("inactive".equals(result) || "unregistered".equals(result)) {
                                if (!left) {
                                    left = true;
                                    Intent intent = new Intent(home.this, terms.class);
                                    // Clearing the task means back navigation cannot return to
                                    // this screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }


                        } catch (Exception e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            //adding parameters to send
            @Override
            protected Map<String, String> getParams() {
                // The user id is read from preferences each time the request body is built. If it
                // was never stored, null is sent.
                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("id", userInfo.getString("user_id", null));
                parameters.put("macAddress", MACAddress);
                parameters.put("request", request);
                return parameters;
            }
        };
        // Sets an initial timeout of 0 ms, at most one retry and the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //adding request to queue
        cache_initializer.getInstance().addToRequestQueue(stringRequest);

    }


    @Override
    protected void onDestroy() {
        // Timers and pending retry runnables are stopped before the ads are destroyed, so no tick
        // or retry touches a destroyed ad.
        checkNetworkTimer.cancel();
        checkBalanceTimer.cancel();
        readyInterstitialTimer.cancel();
        retryHandler.removeCallbacksAndMessages(null);
        interstitialAd1.destroy();
        interstitialAd2.destroy();
        mAd.destroy(this);
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Starts a rewarded video load. Its outcome arrives through the RewardedVideoAdListener
     * methods below.
     */
    void loadAdMobAd() {
        mAd.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        adMobReady = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // After closing, the rewarded slot is marked not ready and reloaded so it can be offered
        // again.
        adMobReady = false;
        loadAdMobAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The balance is credited only when the reward callback fires, not when the video is
        // opened or completed.
        balance("boost");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Same retry rule as the interstitials, counted in errorCounter3: four immediate retries,
        // then a 20 s pause.
        adMobReady = false;
        errorCounter3++;
        if (errorCounter3 < maxErrors) {
            loadAdMobAd();

        } else {
            retryHandler.postDelayed(new Runnable() {
                public void run() {
                    errorCounter3 = 0;
                    loadAdMobAd();
                }
            }, errorPeriod);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
