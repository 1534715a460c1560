// Stand-in for the Play Store's in-app billing service (IInAppBillingService, here named a):
// no Play Store runs here, so it answers as for a user who has paid for nothing: owned items are
// those a test put in a_2.ownedSkus (none otherwise), and a purchase cannot be started.
package com.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface a {

    /** Owned items. */
    Bundle a(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Buy intent. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    class a_2 {
        /** Skus the user owns. Only tests add to it; the app never does. */
        public static final ArrayList<String> ownedSkus = new ArrayList<>();

        /** The service behind a binder; here always the stand-in (Robolectric binds with null). */
        public static a a(IBinder binder) {
            return new a() {
                @Override
                public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
                    ArrayList<String> owned;
                    synchronized (ownedSkus) {
                        owned = new ArrayList<>(ownedSkus);
                    }
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", 0);
                    // Only the item list is returned; the real getPurchases also returns purchase
                    // data and signature lists.
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
                    return answer;
                }

                @Override
                public Bundle a(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) {
                    Bundle answer = new Bundle();
                    // 3: billing unavailable, and no BUY_INTENT.
                    answer.putInt("RESPONSE_CODE", 3);
                    return answer;
                }
            };
        }
    }
}
