/*
 * AppStart: a stand-in for the host side of the app's start, NOT part of the app. It starts the stub
 * server, signs in as the missing login screen would (the stub's POST /api/login, then
 * Service.TokenUpdated and the stored profile), launches the launcher activity under Robolectric and
 * saves a screenshot of its first screen. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stub;

import PelteVex.Models.Login.LoginResult;
import PelteVex.Service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.example.kostas.iqtaxi.MapActivity;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        JSONObject settings = new JSONObject(new String(context.getResources()
                .openRawResource(gr.iqs.apollon.R.raw.server_info).readAllBytes(), StandardCharsets.UTF_8))
                .put("api_url", server.baseUrl() + "api/").put("web_server_url", server.baseUrl());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_info", settings.toString()).commit();

        HttpURLConnection login = (HttpURLConnection) new URL(server.baseUrl() + "api/login?phone=6900000001").openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("ApiKey", Service.API_KEY);
        LoginResult result = new Gson().fromJson(new InputStreamReader(login.getInputStream(), StandardCharsets.UTF_8), LoginResult.class);
        Service.TokenUpdated(result);
        JSONObject info = new JSONObject().put("allowCallsForFavorDrivers", true).put("allow_calls_for_favor_drivers", true);
        JSONObject profile = new JSONObject().put("token", Service.Access_Token).put("email", "demo@example.com")
                .put("currency", "€").put("info", info);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_profile", profile.toString()).commit();

        Activity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + png);
        server.stop();
    }
}
