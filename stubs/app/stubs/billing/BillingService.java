// Stand-in for the app store's billing service (not rebuilt here): every user is unpaid unless
// a test's own call marks one as premium.
package stubs.billing;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
    private static final Set<String> premiumUsers = new HashSet<String>();

    public static boolean isPremium(String userId) {
        return premiumUsers.contains(userId);
    }

    /** For tests only. */
    public static void setPremiumForTest(String userId, boolean premium) {
        if (premium) {
            premiumUsers.add(userId);
        } else {
            premiumUsers.remove(userId);
        }
    }
}
