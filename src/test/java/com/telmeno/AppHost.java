package com.telmeno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telmeno.naologger.views.AuthenticationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.cloud.CloudStub;

/**
 * The app's start on this machine: the cloud stand-in and its MQTT broker, the settings pointed at them, and the
 * launcher activity in Robolectric. Prints the screen's texts and saves a screenshot.
 * Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        CloudStub cloud = AppSupport.cloud();
        AuthenticationView screen = AppSupport.launch(cloud);
        AppSupport.await("layout", () -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("Cloud stand-in: " + AppSupport.root(cloud) + " (sign in as " + AppSupport.EMAIL + " / "
                + AppSupport.PASSWORD + ")");
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + AppSupport.texts(root));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
