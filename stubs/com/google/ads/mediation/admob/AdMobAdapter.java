// Stand-in for the AdMob mediation adapter (no ad server here): only its class is used, as a key.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
