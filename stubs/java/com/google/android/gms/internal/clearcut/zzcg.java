// Stand-in for com.google.android.gms.internal.clearcut.zzcg (play-services-clearcut 17.0.0):
// the generated-message base class (GeneratedMessageLite) with its unknown fields.
package com.google.android.gms.internal.clearcut;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class zzcg implements zzdo {
    public zzey zzjp = zzey.zzeb();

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
    public abstract static class zzd extends zzcg {
        public zzby<zze> zzjv = new zzby<>();
    }

    // An extension's descriptor.
    public static final class zze {
        public final int number;

        public zze(int number) {
            this.number = number;
        }
    }
}
