// Stand-in for an ad network's interstitial (ads are not rebuilt here): after the delay it shows
// a plain placeholder toast in place of the ad.
package stubs.ads;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class InterstitialAd {
    public static void show(final Context context, int delay) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Advertisement", Toast.LENGTH_LONG).show();
            }
        }, delay);
    }
}
