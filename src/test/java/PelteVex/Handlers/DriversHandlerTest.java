/*
 * Checks DriversHandler against the stub server on the new API. Each test sends one request
 * through the shared handler and blocks on a recorder until it reports success or failure. The
 * tests read the answer, or the failure's reason and code, from that recorder. The marking test
 * also checks the stub's legacy store, then reads the marked drivers back, so a mark written one
 * way must show up the other way.
 */
package PelteVex.Handlers;

import static org.junit.Assert.*;

import PelteVex.Models.DriverInfo;
import PelteVex.Models.Drivers.DriversFromCallResult.DriverFromCall_Response;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult.MarkedDrivers_Response;
import PelteVex.Models.Drivers.RestrictType;
import PelteVex.Models.UpdateResult.UpdateResponse;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTestBase;

public class DriversHandlerTest extends AppTestBase {
    private DriversHandler handler;

    @Before
    public void setUp() throws Exception {
        // The API choice is set before Init, so the handler built next starts with the new API.
        useNewApi(true);
        // Init needs a live activity, so one is built and set up through Robolectric before
        // sharedInstance hands out the handler.
        DriversHandler.Init(Robolectric.buildActivity(Activity.class).setup().get());
        handler = DriversHandler.sharedInstance(context);
    }

    /**
     * Blocks until the recorder reports either outcome, then returns the same recorder so a call
     * can be written as await(rec).ok.
     */
    private <T> AccountHandlerTest.Rec<T> await(AccountHandlerTest.Rec<T> rec) throws InterruptedException {
        waitFor(() -> rec.ok || rec.failed);
        return rec;
    }

    /**
     * Fetches the marked drivers, fails the test unless the request succeeds, and returns the
     * array in the order the server sent it.
     */
    private MarkedDriverInfo[] marked() throws InterruptedException {
        AccountHandlerTest.Rec<MarkedDrivers_Response> rec = new AccountHandlerTest.Rec<>();
        handler.getMarkedDrivers(rec);
        assertTrue(await(rec).ok);
        return rec.result.getDrivers();
    }

    @Test
    public void getDriversFromCallGivesTheCallsDriversWithTheirRates() throws Exception {
        AccountHandlerTest.Rec<DriverFromCall_Response> rec = new AccountHandlerTest.Rec<>();
        // Call 1003 is seeded with drivers 5 (taxi 7) and 6 (taxi 21).
        handler.getDriversFromCall(1003, rec);
        assertTrue(await(rec).ok);
        DriverInfo[] d = rec.result.getDriverInfos();
        assertEquals(2, d.length);
        assertEquals(5, d[0].getDriverId());
        assertEquals(7, d[0].getTaxiNo());
        assertEquals("Ioannou", d[0].getLastname());
        assertEquals(6, d[1].getDriverId());
        assertEquals("Eleni", d[1].getFirstname());
        assertEquals(21, d[1].getTaxiNo());
        assertEquals(2.0, d[1].getAvgRateDrv(), 1e-9);
        assertEquals(4.0, d[1].getAvgRateTaxi(), 1e-9);
        // A rate of 0 means driver 6 has not yet been rated on this call, even though he has
        // averages from other calls.
        assertEquals(0, d[1].getRateForSpecificCall());
    }

    @Test
    public void unknownCallReachesOnFailureWithTheServerMessage() throws Exception {
        AccountHandlerTest.Rec<DriverFromCall_Response> rec = new AccountHandlerTest.Rec<>();
        rec.alert = false;
        handler.getDriversFromCall(9999, rec);
        assertTrue(await(rec).failed);
        assertEquals("unknown call", rec.reason);
        // The HTTP exchange itself answers 200, yet the server's error text still reaches
        // onFailure with that code.
        assertEquals(200, rec.code);
    }

    @Test
    public void getMarkedDriversGivesTheSeededMarks() throws Exception {
        MarkedDriverInfo[] m = marked();
        assertEquals(2, m.length);
        assertEquals(3, m[0].getDriverId());
        assertEquals(RestrictType.blocked, m[0].getMarkType());
        // The seeded marks map blocked to id 10 and favorite to id 11.
        assertEquals(10, m[0].getMarkType().getId());
        assertEquals(12, m[0].getTaxiNo());
        assertEquals("Nikos", m[0].getFirstName());
        assertEquals("12_night", m[0].getAlias());
        assertEquals(4, m[1].getDriverId());
        assertEquals(RestrictType.favorite, m[1].getMarkType());
        assertEquals(11, m[1].getMarkType().getId());
    }

    @Test
    public void markDriverShowsInMarkedDriversAndTheLegacyStore() throws Exception {
        MarkDriverRequest req = new MarkDriverRequest();
        req.setMarkType(RestrictType.favorite);
        req.setDriverId(5);
        req.setAlias("7_day");
        req.setComments("polite");
        AccountHandlerTest.Rec<UpdateResponse> rec = new AccountHandlerTest.Rec<>();
        handler.markDriver(req, rec);
        assertTrue(await(rec).ok);
        // The mark is read straight from the stub's legacy store under the test token: 11 is the
        // favourite id seen above.
        assertEquals(11, server.markType(TOKEN, 5));
        assertEquals("7_day", server.markAlias(TOKEN, 5));
        assertEquals("polite", server.markComment(TOKEN, 5));
        MarkedDriverInfo[] m = marked();
        // The new mark is added after the two seeded ones (drivers 3 and 4), so it is the third
        // entry.
        assertEquals(3, m.length);
        assertEquals(5, m[2].getDriverId());
        assertEquals(RestrictType.favorite, m[2].getMarkType());
        assertEquals("7_day", m[2].getAlias());
    }
}
