/*
 * Chooses the shared IntOperation by platform level: a new RandomProvider on SDK 34 and up, or
 * when the level cannot be read, otherwise whatever BaseFactory supplies.
 */
package app.compat;

import app.ops.IntOperation;
import app.random.RandomProvider;
import factory.BaseFactory;

public class ScreenFactory extends BaseFactory {

    @Override
    public IntOperation getShared() {
        if (isSdkAtLeast(34)) {
            return new RandomProvider();
        }

        return super.getShared();
    }

    // An unknown SDK level counts as new enough.
    private final boolean isSdkAtLeast(int sdkInt) {
        Integer sdk = SdkVersion.sdkInt;
        return sdk == null || sdk.intValue() >= sdkInt;
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        /**
         * Resolved once, when this holder class is first used, and reused by every later check;
         * reading it reflectively lets the code run where android.os.Build is absent.
         */
        public static final Integer sdkInt = resolveSdkInt();

        // Reads Build.VERSION.SDK_INT reflectively; null when it is unavailable or not positive.
        private static Integer resolveSdkInt() {
            try {
                Class<?> buildVersion = Class.forName("android.os.Build$VERSION");
                Object value = buildVersion.getField("SDK_INT").get(null);
                Integer sdkInt = value instanceof Integer ? (Integer) value : null;
                return sdkInt != null && sdkInt.intValue() > 0 ? sdkInt : null;
            } catch (Throwable throwable) {
                return null;
            }
        }
    }
}
