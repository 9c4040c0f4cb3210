// Stand-in for com.google.android.gms.internal.measurement.zzey (play-services-measurement-impl 17.0.0):
// the generated-message base class (GeneratedMessageLite) with its unknown fields.
package com.google.android.gms.internal.measurement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class zzey implements zzgi {
    public zzhs zzahz = zzhs.zzwr();

    // Calls a generated accessor by reflection.
    public static Object zza(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException("Unexpected exception thrown by generated accessor method.", cause);
        }
    }

    // A message with extensions.
    public abstract static class zzb extends zzey {
        public zzeo<Object> zzaic = new zzeo<>();
    }
}
