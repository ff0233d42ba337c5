/*
 * Drives AccountHandler against the server object from AppTestBase with the new API turned on.
 * Each test checks both what the listener received and what the server stored. A test passes a Rec
 * and waits until it records success or failure. The handler is initialised with a Robolectric
 * activity so that it has somewhere to show its progress and alert dialogs. Failure tests check
 * the title, reason and HTTP code passed to onFailure, and whether an error alert was left
 * showing.
 */
package PelteVex.Handlers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import PelteVex.Models.Account.RegisterInfo;
import PelteVex.Models.Account.RegisterResult;
import PelteVex.Models.Account.UpdateInfoResult.UpdateInfoResponse;
import PelteVex.Models.Account.UserImage;
import PelteVex.Models.UpdateResult.UpdateResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import definitions.ServerSettingHandler;

import java.util.Base64;
import java.util.Collections;

import misc.BaseServiceHandler;

import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTestBase;

public class AccountHandlerTest extends AppTestBase {
    private AccountHandler handler;

    /** Records the one outcome of a call; onFailure answers `alert`. */
    static class Rec<T> extends BaseServiceHandler.OnResultReadyListener<T> {
        /**
         * ok and failed tell which callback arrived; both callbacks write code, so it holds the
         * status from whichever came. alert starts true, matching the base class default.
         */
        T result; String title, reason; int code, resultCode; boolean ok, failed, alert = true;
        @Override public void onResultReady(T r, int c, int rc) { result = r; code = c; resultCode = rc; ok = true; }
        @Override public boolean onFailure(String t, String r, int c) { title = t; reason = r; code = c; failed = true; return alert; }
    }

    /**
     * Waits until either flag is set, then returns the same Rec so that assertions can follow on
     * it directly.
     */
    private <T> Rec<T> await(Rec<T> rec) throws InterruptedException {
        waitFor(() -> rec.ok || rec.failed);
        return rec;
    }

    @Before
    public void setUp() throws Exception {
        // Every test in this class runs against the new API.
        useNewApi(true);
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        AccountHandler.Init(Robolectric.buildActivity(Activity.class).setup().get());
        handler = AccountHandler.sharedInstance(context);
    }

    @Test
    public void registerCreatesTheAccount() throws Exception {
        Rec<RegisterResult.RegisterResponse> rec = new Rec<>();
        // A fresh email, so the server creates the account and answers 200 with result code 0; the
        // returned token must be the one the server stored.
        handler.register(new RegisterInfo("Ann", "Lee", "ann@example.com", "6900000099"), rec);
        assertTrue(await(rec).ok);
        assertEquals(200, rec.code);
        assertEquals(0, rec.resultCode);
        assertEquals(server.user("ann@example.com").get("token"), rec.result.getToken());
        assertEquals("6900000099", server.user("ann@example.com").get("phone"));
    }

    @Test
    public void updateChangesWhatInfoReturns() throws Exception {
        Rec<UpdateInfoResponse> upd = new Rec<>();
        // The update finishes before info is sent, so info reads back the changed fields.
        handler.update(new RegisterInfo("Kate", "Nash", "kate@example.com", "6900000001"), upd);
        assertTrue(await(upd).ok);
        Rec<UpdateInfoResponse> info = new Rec<>();
        handler.info(info);
        assertTrue(await(info).ok);
        assertEquals("Kate", info.result.getFirstname());
        assertEquals("Nash", info.result.getLastname());
        assertEquals("kate@example.com", info.result.getEmail());
        assertEquals("6900000001", info.result.getPhone());
    }

    @Test
    public void deleteRemovesTheAccountSoInfoFailsWith401() throws Exception {
        Rec<UpdateResponse> del = new Rec<>();
        // Deletes the signed-in account, the one for TOKEN; info with that same token then gets
        // 401, and the handler reports a generic message under the title Profile.
        handler.delete(del);
        assertTrue(await(del).ok);
        assertNull(server.user(TOKEN));
        Rec<UpdateInfoResponse> info = new Rec<>();
        handler.info(info);
        assertTrue(await(info).failed);
        assertEquals(401, info.code);
        assertEquals("Profile", info.title);
        assertEquals(context.getString(gr.iqs.apollon.R.string.generic_error_message), info.reason);
    }

    @Test
    public void forgetHandsBackTheServerCodeForKnownAndUnknownPhones() throws Exception {
        Rec<RegisterResult> known = new Rec<>();
        // Both the known and the unknown phone reach onResultReady; they differ only in the
        // result's code and in resultCode, which are 0 for a known phone and nonzero otherwise.
        handler.forget("6900000001", known);
        assertTrue(await(known).ok);
        assertEquals(0, known.result.getCode());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // progress dismissed
        Rec<RegisterResult> unknown = new Rec<>();
        handler.forget("6999999999", unknown);
        assertTrue(await(unknown).ok);
        assertNotEquals(0, unknown.result.getCode());
        assertNotEquals(0, unknown.resultCode);
    }

    @Test
    public void getAvatarReturnsWhatSetAvatarStored() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF, 7};
        Rec<UpdateResponse> set = new Rec<>();
        // setAvatar sends the bytes Base64 encoded and getAvatar returns the raw body, so equality
        // checks the whole round trip.
        handler.setAvatar(new UserImage(Base64.getEncoder().encodeToString(image)), set);
        assertTrue(await(set).ok);
        Rec<ResponseBody> get = new Rec<>();
        handler.getAvatar(get);
        assertTrue(await(get).ok);
        assertArrayEquals(image, get.result.bytes());
        // The raw body carries no result code from the server, and the handler reports -1 in its
        // place.
        assertEquals(-1, get.resultCode);
    }

    @Test
    public void gdprAcceptIsRecordedForTheSignedInUser() throws Exception {
        Rec<UpdateResponse> rec = new Rec<>();
        handler.GdprAccept(rec);
        assertTrue(await(rec).ok);
        // The consent list must hold the signed-in token exactly once and nothing else.
        assertEquals(Collections.singletonList(TOKEN), server.gdprConsents());
    }

    @Test
    public void serverErrorResultReachesOnFailureAndIsShownWhenItReturnsTrue() throws Exception {
        Rec<RegisterResult.RegisterResponse> rec = new Rec<>();
        // This email already exists on the server, so register fails with HTTP 200 and the
        // server's reason "exists".
        handler.register(new RegisterInfo("D", "U", "demo@example.com", "6900000077"), rec);
        assertTrue(await(rec).failed);
        assertEquals("Register", rec.title);
        assertEquals("exists", rec.reason);
        assertEquals(200, rec.code);
        // Rec returns true by default, so the handler must show an alert carrying the same reason.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("exists", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void transportFailureReachesOnFailureWithMinusOneAndNoAlertWhenItReturnsFalse() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_info",
                ServerSettingHandler.server_info(context).put("api_url", "http://127.0.0.1:9/api/").toString()).commit();
        Rec<RegisterResult> rec = new Rec<>();
        // onFailure returns false, so the handler must not show its error alert.
        rec.alert = false;
        handler.forget("6900000001", rec);
        assertTrue(await(rec).failed);
        // -1 is the code given for a failure that had no HTTP response.
        assertEquals(-1, rec.code);
        assertNotNull(rec.reason);
        // The only dialog is the progress, dismissed: no error alert was shown.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest instanceof ProgressDialog);
        assertFalse(latest.isShowing());
    }
}
