// Stand-in for Huawei Mobile Services' HuaweiApiAvailability: no registry here serves the HMS
// libraries. HMS counts as available (0) when the HMS Core app (package com.huawei.hwid) is
// installed, as the PackageManager says; otherwise 1 (missing).
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
