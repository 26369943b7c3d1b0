package billing;

/**
 * Stand-in for an app-store billing service, which cannot be had here. It never takes a payment:
 * every purchase answers unpaid. Only a test can make the next purchase answer complete, through
 * completeNextPurchaseForTest().
 */
public class BillingService {

    public interface PurchaseListener {
        void onPurchaseResult(boolean complete);
    }

    private static boolean nextPurchaseComplete = false;

    /**
     * For tests only: the next purchase reports complete.
     */
    public static void completeNextPurchaseForTest() {
        nextPurchaseComplete = true;
    }

    public void purchase(PurchaseListener listener) {
        boolean complete = nextPurchaseComplete;
        nextPurchaseComplete = false;
        listener.onPurchaseResult(complete);
    }
}
