/*
 * Tests CommodityProvider's asynchronous queries under Robolectric. Each query takes a callback,
 * and await passes it an AtomicReference's setter, then pumps the main looper until an answer
 * arrives. The first test joins the invoice host with two packages and checks the commodity names
 * returned by name, sub-commodity and super-commodity lookups, including an empty list for an
 * unknown name. The second counts live threads named "Commodity Query Task" before and after five
 * queries.
 */
package com.miribex.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miribex.bean.CommodityInfo;
import com.pelnora.bossapp.run.InvoiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CommodityProviderTest {
    /** Runs one query and waits (bounded) for its callback on the main looper. */
    private static <T> T await(Consumer<AtomicReference<T>> query) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        query.accept(result);
        // At most 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // that callbacks posted there run. A query that never answers, or answers null, fails the
        // assertion below instead of hanging.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        return result.get();
    }

    private static List<String> names(List<CommodityInfo> infos) {
        List<String> names = new ArrayList<>();
        for (CommodityInfo info : infos) {
            // The names are kept in the order the query returned them, so the assertions also
            // check order.
            names.add(info.getSPMC());
        }
        return names;
    }

    @Test
    public void everyQueryReadsTheInvoiceAppsCommodityTables() throws Exception {
        InvoiceHost.join(RuntimeEnvironment.getApplication(), "com.crv.invoice", "com.miribex.mobileposinvoice");
        CommodityProvider provider = new CommodityProvider(RuntimeEnvironment.getApplication());
        await(r -> provider.queryAll(r::set));
        assertEquals(List.of("住宿服务"), names(await(r -> provider.queryCommoditiesByName("住宿", r::set))));
        assertEquals(List.of("饮料", "瓶装饮用水"), names(await(r -> provider.querySubCommoditiesBySpecificName("食品饮料", r::set))));
        assertEquals(List.of("生活服务"), names(await(r -> provider.querySuperCommoditiesBySpecificName("餐饮服务", r::set))));
        // An unknown name must answer with an empty list and not null, because await rejects null.
        assertEquals(List.of(), names(await(r -> provider.querySubCommoditiesBySpecificName("没有这个", r::set))));
        // These two queries are checked only for a non-null answer.
        await(r -> provider.queryPreferentialPolicy(r::set));
        await(r -> provider.queryCodeVersion(r::set));
    }

    @Test
    public void queriesShareThreeWorkerThreads() throws Exception {
        InvoiceHost.join(RuntimeEnvironment.getApplication(), "com.crv.invoice");
        CommodityProvider provider = new CommodityProvider(RuntimeEnvironment.getApplication());
        long before = workers();
        for (int i = 0; i < 5; i++) {
            await(r -> provider.queryCodeVersion(r::set));
        }
        // Only threads alive at each count are seen, so five sequential queries may leave at most
        // three new workers.
        assertTrue(workers() - before <= 3);
    }

    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("Commodity Query Task")).count();
    }
}
