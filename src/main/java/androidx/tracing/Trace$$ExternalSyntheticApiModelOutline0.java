/*
 * Holds static one-line helpers; most forward to a single Android or library call, such as
 * building a NotificationChannel, PlaybackParams or JobInfo.TriggerContentUri, or saving styleable
 * attribute data on a view. They share no state and need no call order.
 */
package androidx.tracing;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Takes no arguments and does nothing, as does m$1 below.
     */
    public static void m_2() {
    }

    public static void m$1() {
    }

    public static java.lang.String m(android.media.MediaPlayer.NoDrmSchemeException noDrmSchemeException) {
        return noDrmSchemeException.getMessage();
    }

    public static android.app.job.JobInfo.TriggerContentUri m(android.net.Uri uri, int i) {
        return new android.app.job.JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * Passes every argument unchanged and in order; the ViewPager2 overload below does the same.
     */
    public static void m(androidx.recyclerview.widget.RecyclerView recyclerView, android.content.Context context, int[] iArr, android.util.AttributeSet attributeSet, android.content.res.TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(androidx.viewpager2.widget.ViewPager2 viewPager2, android.content.Context context, int[] iArr, android.util.AttributeSet attributeSet, android.content.res.TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static android.media.PlaybackParams m() {
        return new android.media.PlaybackParams();
    }

    /**
     * The String is the channel id, the CharSequence its user-visible name and the int its
     * importance level.
     */
    public static android.app.NotificationChannel m(java.lang.String str, java.lang.CharSequence charSequence, int i) {
        return new android.app.NotificationChannel(str, charSequence, i);
    }

    /**
     * Returns the service as an untyped Object, so callers cast it to the class they passed.
     */
    public static Object m(com.google.android.gms.cast.CastRemoteDisplayLocalService castRemoteDisplayLocalService, java.lang.Class cls) {
        return castRemoteDisplayLocalService.getSystemService(cls);
    }
}
