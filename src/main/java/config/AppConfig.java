package config;

/** Build settings. The fraud-check merchant id is issued per deployment. */
public class AppConfig {
    public static final String MERCHANT_ID = "KOUNT_MERCHANT_ID_PLACEHOLDER";
}
