// Stand-in for the Landi cash-box helper that turns an implicit service intent into an explicit one.
package com.kingdeeprint3.kingdeeprint1.kingdeeprint1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class ServiceIntentUtils {

    public static final class CashBoxIntent {
        /**
         * The one service that matches the intent, as an explicit intent; null for none or several.
         */
        public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
            if (services == null || services.size() != 1) {
                return null;
            }
            ResolveInfo info = services.get(0);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            return explicitIntent;
        }
    }
}
