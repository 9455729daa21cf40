package com.velrovia.apps.android.conference.lib.utils.image;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.velrovia.apps.android.conference.lib.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.StubServers;

import static org.junit.Assert.assertEquals;

public class DrawableManagerTest extends AppTest {

    @Test
    public void imagesLoadByUrlAreCachedInMemoryAndOnDiskAndAMissingOneKeepsThePlaceholder() throws Exception {
        String origin = StubServers.conference.getOrigin();
        ImageView png = show(origin + "/images/speaker_sp1.png");
        waitUntil(() -> Color.red(center(png)) > 200);
        ImageView wrapped = show(origin + "/images/speaker_sp3.json");
        waitUntil(() -> Color.blue(center(wrapped)) > 120 && Color.green(center(wrapped)) < 100);
        ImageView base64 = new ImageView(RuntimeEnvironment.getApplication());
        DrawableManager.getInstance().displayImage(origin + "/images/speaker_sp1.base64", base64);
        waitUntil(() -> Color.red(center(base64)) > 200);
        ImageView missing = show(origin + "/images/speaker_sp4.png");
        waitUntil(() -> requests("/images/speaker_sp4.png") == 1);
        Thread.sleep(200);
        idle();
        assertEquals(Color.rgb(150, 150, 150), center(missing) | 0xFF000000);

        ImageView again = show(origin + "/images/speaker_sp1.png");
        assertEquals(Color.red(center(png)), Color.red(center(again)));
        DrawableManager.getInstance().clearCache();
        ImageView fromDisk = show(origin + "/images/speaker_sp1.png");
        waitUntil(() -> Color.red(center(fromDisk)) > 200);
        assertEquals(1, requests("/images/speaker_sp1.png"));
    }

    private static ImageView show(String url) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        DrawableManager.getInstance().displaySpeakerImage(url, view);
        return view;
    }

    private static int center(ImageView view) {
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(48, 48);
    }

    private static int requests(String path) {
        return Collections.frequency(StubServers.conference.getRequests(), path);
    }
}
