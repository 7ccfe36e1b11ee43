package com.baidu.taxicomponent.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.baidumaps.MapsActivity;
import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.taxicomponent.TaxiEntity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import taxibackend.TaxiBackend;

/**
 * What the host does before a test: the back end is up and empty, the user stands at 天安门, the
 * host activity is created. {@link #dispatch} then starts the component as the host does.
 */
@RunWith(TaxiTestRunner.class)
public abstract class TaxiTestCase {
    public static final double LAT = 39.915119;
    public static final double LNG = 116.403963;

    protected MapsActivity activity;

    @Before
    public void startHost() throws Exception {
        TaxiBackend.start();
        TaxiBackend.reset();
        LocationManager.getInstance().setCurLocation(LAT, LNG);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // the installed package is signed, as on a device (Robolectric's package info has no signature)
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Dispatches to TaxiEntity with the cloud-control version (0 legacy, 1 new) and key/value params. */
    protected void dispatch(int version, Object... params) {
        ComponentManager.getComponentManager().setComponentCloudControlContent("map.android.baidu.taxi",
                "[{\"limit\":{\"version\":" + version + "}}]");
        ComRequest request = new DefaultComRequestFactory().newComRequest("taxi", "DISPATCH");
        ComBaseParams comParams = new ComBaseParams();
        for (int i = 0; i < params.length; i += 2) {
            comParams.putBaseParameter((String) params[i], params[i + 1]);
        }
        request.setParams(comParams);
        new TaxiEntity().handleDispatch(request);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from the back end's threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected ComBasePage top() {
        return activity.getTopPage();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) top().getView().findViewById(id);
    }

    protected void click(int id) {
        click(view(id));
    }

    protected void click(View v) {
        assertTrue("not clickable: " + v, v.performClick());
        idle();
    }

    /** The first text view under root that reads text, or null. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }
}
