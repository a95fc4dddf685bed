package net.tumu6735.tumu_tycoon;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.taptap.sdk.compliance.TapTapCompliance;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import unnamed.ActivityHolder;
import unnamed.ComplianceCallback;
import unnamed.PreferencesProvider;
import unnamed.TapTapBridgeHandler;
import unnamed.TapTapState;

/**
 * The app's start: wires the session channel and the TapTap channel. The TapTap client id and
 * token come from the app's meta-data; empty values mean this install is not configured.
 */
public class MainActivity extends ActivityHolder {
    public static final String SESSION_CHANNEL = "tumu_tycoon/session";
    public static final String TAPTAP_CHANNEL = "tumu_tycoon/taptap";
    private static final String KEY_ALIAS = "tumu_tycoon_session";

    public final PreferencesProvider preferences = new PreferencesProvider(this, "session");

    public SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle settings = null;
        try {
            settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No settings: the install counts as not configured.
        }
        TapTapState state = new TapTapState(this, setting(settings, "taptap.client_id"), setting(settings, "taptap.client_token"), new PreferencesProvider(this, "taptap"));
        channels.register(SESSION_CHANNEL, new TapTapBridgeHandler(2, this));
        channels.register(TAPTAP_CHANNEL, new TapTapBridgeHandler(1, state));
        TapTapCompliance.registerComplianceCallback(new ComplianceCallback(state));
    }

    // A numeric value in the manifest arrives as a number, so every value is read as text.
    private static String setting(Bundle settings, String name) {
        Object value = settings == null ? null : settings.get(name);
        return value == null ? "" : value.toString();
    }
}
