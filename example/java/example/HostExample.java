package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.baidumaps.MapsActivity;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.taxicomponent.TaxiEntity;
import com.baidu.taxicomponent.testsupport.TaxiTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import taxibackend.TaxiBackend;

/**
 * The host's part, and no more: back end up, host activity created, cloud control and location set, one
 * dispatch to the taxi component, then what the page shows is printed and saved as target/taxi-start.png.
 * mvn test -Pstart -Dtaxi.version=0|1 [-Dtaxi.route=true] [-Dtaxibackend.minVersion=9.9.9]
 */
@RunWith(TaxiTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    @Test
    public void start() throws Exception {
        TaxiBackend.start();
        LocationManager.getInstance().setCurLocation(39.915119, 116.403963);
        ComponentManager.getComponentManager().setComponentCloudControlContent("map.android.baidu.taxi",
                "[{\"limit\":{\"version\":" + System.getProperty("taxi.version", "0") + "}}]");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // the installed package is signed, as on a device (Robolectric's package info has no signature)
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(activity.getPackageManager()).installPackage(info);

        ComRequest request = new DefaultComRequestFactory().newComRequest("taxi", "DISPATCH");
        ComBaseParams params = new ComBaseParams();
        if (Boolean.getBoolean("taxi.route")) {
            params.putBaseParameter("taxi_from_where_loc_lat", 39.915119);
            params.putBaseParameter("taxi_from_where_loc_lng", 116.403963);
            params.putBaseParameter("taxi_from_where_text", "天安门");
            params.putBaseParameter("taxi_go_where_loc_lat", 39.910431);
            params.putBaseParameter("taxi_go_where_loc_lng", 116.433478);
            params.putBaseParameter("taxi_go_where_text", "北京站");
        }
        request.setParams(params);
        new TaxiEntity().handleDispatch(request);
        for (int i = 0; i < 300; i++) { // three seconds for the back end's answers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("Page shown: " + activity.getTopPage().getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/taxi-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/taxi-start.png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
