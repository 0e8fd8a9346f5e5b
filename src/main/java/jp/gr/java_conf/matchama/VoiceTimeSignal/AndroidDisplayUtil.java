/*
 * Converts between density-independent pixels and real pixels. There are two parallel sets of
 * methods: the plain set gets display metrics from an Activity's WindowManager, and the Svc_ set
 * gets them from the WINDOW_SERVICE system service, so any Context works. Each public entry point
 * chooses a helper by API level. On R and later, the density comes from the configuration's
 * densityDpi divided by 160; before R, it comes from DisplayMetrics.density.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class AndroidDisplayUtil {
    /**
     * Baseline dpi at which one dip equals one pixel; dividing the configuration's densityDpi by
     * it gives the scale factor.
     */
    final static float DEF_DENSITY_UNIT_160 = 160.0f;

    private AndroidDisplayUtil() {
    }

    /**
     * Rounds to the nearest pixel. Example: 10 dip at densityDpi 420 gives 26.25, which becomes
     * 26.
     */
    public static final int dipToPixel(Context context, int nDip) {
        int nPixcelLength = Math.round(AndroidDisplayUtil.dipToPixcelFloat(context, (float) nDip));
        return nPixcelLength;
    }

    // Dpi単位をPixelへ変換
    public static final float dipToPixcelFloat(Context context, float fDip) {
        // API R and later read densityDpi from the configuration; earlier levels read metrics from
        // the default Display.
        float ret = 0.0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ret = dipToPixcelFloat_OverR(context, fDip);
        else
            ret = dipToPixcelFloat_UnderR(context, fDip);
        return ret;
    }

    public static final float dipToPixcelFloat_OverR(Context context, float fDip) {
        float ret = 0.0f;
        int nDensityDpi = context.getResources().getConfiguration().densityDpi;
        // Example: densityDpi 480 gives a factor of 3.0, so 10 dip becomes 30.0 pixels.
        float fDensity = (float) nDensityDpi / DEF_DENSITY_UNIT_160;
        ret = fDip * fDensity;
        return ret;
    }

    public static final float dipToPixcelFloat_UnderR(Context context, float fDip) {
        float ret = 0.0f;
        DisplayMetrics displayMetrics = AndroidDisplayUtil.getDisplayMetrics(context);
        ret = fDip * displayMetrics.density;
        return ret;
    }

    /**
     * The dip result is truncated toward zero rather than rounded. Example: 100 px at a factor of
     * 3.0 gives 33.33, which becomes 33.
     */
    public static int pixelToDip(Context context, int nPixelSize) {
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ret = pixelToDip_OverR(context, nPixelSize);
        else
            ret = pixelToDip_UnderR(context, nPixelSize);
        return ret;
    }

    public static int pixelToDip_OverR(Context context, int nPixelSize) {
        int ret = 0;
        int nDensityDpi = context.getResources().getConfiguration().densityDpi;
        float fDensity = (float) nDensityDpi / DEF_DENSITY_UNIT_160;
        ret = (int) (nPixelSize / fDensity);
        return ret;
    }

    public static int pixelToDip_UnderR(Context context, int nPixelSize) {
        int ret = 0;
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        ret = (int) (nPixelSize / displayMetrics.density);
        return ret;
    }

    /**
     * Casts the context to Activity, so callers must pass an Activity; a service or application
     * context belongs with Svc_getDisplayMetrics. If the window manager or display is null, it
     * returns an unfilled DisplayMetrics.
     */
    public static final DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        Activity activity = (Activity) context;
        WindowManager windowMgr = activity.getWindowManager();
        if (windowMgr == null)
            return displayMetrics;

        Display defaultDisplay = windowMgr.getDefaultDisplay();
        if (defaultDisplay == null)
            return displayMetrics;

        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Same rounding as dipToPixel, but safe to call from non-Activity contexts because the metrics
     * come from the system service.
     */
    public static final int Svc_dipToPixel(Context context, int nDip) {
        int nPixcelLength = Math.round(AndroidDisplayUtil.Svc_dipToPixcelFloat(context, (float) nDip));
        return nPixcelLength;
    }

    // Dpi単位をPixelへ変換
    public static final float Svc_dipToPixcelFloat(Context context, float fDip) {
        float ret = 0.0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ret = Svc_dipToPixcelFloat_OverR(context, fDip);
        else
            ret = Svc_dipToPixcelFloat_UnderR(context, fDip);
        return ret;
    }

    public static final float Svc_dipToPixcelFloat_OverR(Context context, float fDip) {
        float ret = 0.0f;
        int nDensityDpi = context.getResources().getConfiguration().densityDpi;
        float fDensity = (float) nDensityDpi / DEF_DENSITY_UNIT_160;
        ret = fDip * fDensity;
        return ret;
    }

    public static final float Svc_dipToPixcelFloat_UnderR(Context context, float fDip) {
        float ret = 0.0f;
        DisplayMetrics displayMetrics = AndroidDisplayUtil.Svc_getDisplayMetrics(context);
        ret = fDip * displayMetrics.density;
        return ret;
    }

    public static final DisplayMetrics Svc_getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Uses the system service instead of an Activity cast, which is the only difference from
        // getDisplayMetrics.
        WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (windowMgr == null)
            return displayMetrics;

        Display defaultDisplay = windowMgr.getDefaultDisplay();
        if (defaultDisplay == null)
            return displayMetrics;

        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int Svc_pixelToDip(Context context, int nPixelSize) {
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ret = Svc_pixelToDip_OverR(context, nPixelSize);
        else
            ret = Svc_pixelToDip_UnderR(context, nPixelSize);
        return ret;
    }

    public static int Svc_pixelToDip_OverR(Context context, int nPixelSize) {
        int ret = 0;
        int nDensityDpi = context.getResources().getConfiguration().densityDpi;
        float fDensity = (float) nDensityDpi / DEF_DENSITY_UNIT_160;
        ret = (int) (nPixelSize / fDensity);
        return ret;
    }

    public static int Svc_pixelToDip_UnderR(Context context, int nPixelSize) {
        int ret = 0;
        DisplayMetrics displayMetrics = Svc_getDisplayMetrics(context);
        ret = (int) (nPixelSize / displayMetrics.density);
        return ret;
    }
}
