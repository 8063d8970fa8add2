/*
 * Stand-in for the Android SDK's RecentlyNonNull, which only the SDK's android.jar carries (not the
 * AndroidX annotation library): marks a value as never null, for tools only.
 */
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
