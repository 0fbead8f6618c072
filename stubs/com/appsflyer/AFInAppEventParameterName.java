// Stand-in for the AppsFlyer SDK (attribution; it would send traffic and is not used here).
// REGSITRATION_METHOD is spelt as the SDK spells it.
package com.appsflyer;

public final class AFInAppEventParameterName {
    public static final String CUSTOMER_USER_ID = "af_customer_user_id";
    public static final String REGSITRATION_METHOD = "af_registration_method";

    private AFInAppEventParameterName() {
    }
}
