// Stand-in for com.google.android.gms.internal.vision.zzfy (the vision library's protobuf runtime):
// the generated-message base class (GeneratedMessageLite) with its unknown fields.
package com.google.android.gms.internal.vision;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class zzfy implements zzhf {
    public zzip zzwj = new zzip();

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

    // A message with extensions, by descriptor.
    public abstract static class zzd extends zzfy {
        public Iterable<Map.Entry<zze, Object>> zzwp = new LinkedHashMap<zze, Object>().entrySet();
    }

    // An extension's descriptor.
    public static final class zze {
        public final int number;

        public zze(int number) {
            this.number = number;
        }
    }
}
