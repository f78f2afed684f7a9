// Stand-in for androidx.core's ContextCompat (androidx core is not served as a jar): the one call
// that the build makes, on the platform's own Context.getDrawable.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
